/*
 * Creates or edits one label of a category's label list: a title plus a text, which for some
 * categories is a message template, a "dose;unit;description" triple or a color. The intent extras
 * "Category" and "Row" choose the list and the entry, and a negative row means a new label.
 * onCreate sets up the fields per category and fills them from CategoryLabels. While typing,
 * recalcDesc rewrites the message to follow the title and recalcSample refreshes the example. On
 * save, the lists are read again, updated or grown, optionally queued for the server, then stored
 * with CategoryLabels.saveLabelsTitleAndText.
 */
package com.ralmelor.bc.ui.settings;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.OnColorSelectedListener;
import com.flask.colorpicker.builder.ColorPickerClickListener;
import com.flask.colorpicker.builder.ColorPickerDialogBuilder;
import com.ralmelor.bc.BCApplication;
import com.ralmelor.bc.R;
import com.ralmelor.bc.app.BCPreferences;
import com.ralmelor.bc.app.BCSynchronizer;
import com.ralmelor.bc.app.CategoryLabels;
import com.ralmelor.bc.core.BCKid;
import com.ralmelor.bc.core.BCStatus;
import com.ralmelor.bc.ui.BCActivity;
import com.ralmelor.bc.utils.BCUtils;
import com.ralmelor.bc.utils.CustomizationHelper;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

public class CustomizeRow extends BCActivity implements AdapterView.OnItemSelectedListener 
{
	EditText editTitle, editMessage, editDefaultDose;
	
	TextView txtMessageLabel;
	TextView txtDesc, txtExample;
	TextView txtTitle;

	/**
	 * These defaults apply when there are no extras: 300 is one of the categories whose message
	 * fields are hidden, and -1 means a new label.
	 */
	int category = 300;
	int row = -1;
	
	/**
	 * Prefix that recalcDesc keeps at the start of the message. It stays empty for categories that
	 * set no default.
	 */
	String defaultMsg = "";
	/**
	 * Holds either one digit "0" to "4", which is an index into the predefined units, or a custom
	 * unit text. It is saved as the middle field of the medicine text.
	 */
	String unitTxt = "";
	
	String[] texts, titles;
	String exampleLabel;
	
	int unitIndex;

	ImageButton colorButton;
	/**
	 * Either "NONE" or a "#"-prefixed hex color. For category 3100 it is saved as the label text.
	 */
	String currentColor = "NONE";

	@Override 
    public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.customizerow);
		
		editTitle = (EditText)this.findViewById(R.id.title);
		editMessage = (EditText)this.findViewById(R.id.message);
		txtMessageLabel = (TextView)this.findViewById(R.id.messageLabel);
		txtDesc = (TextView)this.findViewById(R.id.descLabel);
		txtExample = (TextView)this.findViewById(R.id.exLabel);
		txtTitle = (TextView)this.findViewById(R.id.titleLabel);
		exampleLabel = BCUtils.getLabel(R.string.settingsCustomizeRowEx);
		
		editDefaultDose = (EditText)this.findViewById(R.id.defaultDose);
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			category = extras.getInt("Category");
			row = extras.getInt("Row");
			
			switch (category) {
			// The trailing space lets the prefix and the title read as separate words once
			// recalcDesc joins them.
			case 200: defaultMsg = BCUtils.getLabel(R.string.settingsCustomizeDefaultEating)+" "; break;
			case 500: defaultMsg = BCUtils.getLabel(R.string.settingsCustomizeDefaultSleep)+" "; break;
			case 600: 
			case 700: defaultMsg = BCUtils.getLabel(R.string.settingsCustomizeDefaultActivity)+" "; break;
			case 1300: defaultMsg = BCUtils.getLabel(R.string.settingsCustomizeDefaultMilestone)+" "; break;
			case 1400: defaultMsg = BCUtils.getLabel(R.string.settingsCustomizeDefaultSickness)+" "; break;
			case 1500:
			case 1600:
				txtTitle.setText(R.string.settingsCustomizeRowNameTitle);
				editTitle.setHint(category == 1600 ? R.string.settingsCustomizeRowVaccine : R.string.settingsCustomizeRowMedicine);
				break;
			case 3100:
				findViewById(R.id.colorLayout).setVisibility(View.VISIBLE);
				// colorButton is only created for 3100, and every later use of it is inside a
				// category == 3100 check.
				colorButton = (ImageButton)findViewById(R.id.colorImage);

				colorButton.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View view) {
						showColorPickerDialog();
					}
				});

				Button noColorBtn = (Button)findViewById(R.id.noColorButton);
				noColorBtn.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View view) {
						currentColor = "NONE";
						colorButton.setBackgroundResource(R.drawable.nocolor);
					}
				});
				noColorBtn.setTextColor(getResources().getColorStateList(R.color.button_alarm_blue));

		    break;
			}
		}
		
		if (category == 1500) {
			setTitle(BCUtils.getLabel(row < 0 ? R.string.settingsCustomizeRowNewMedicineTitle : R.string.settingsCustomizeRowEditMedicineTitle));
			
			//unite de dose
			editDefaultDose.setVisibility(View.VISIBLE);
			findViewById(R.id.defaultDoseGroup).setVisibility(View.VISIBLE);
			
			Spinner spinner = (Spinner) findViewById(R.id.defaultDoseUnit);
			spinner.setOnItemSelectedListener(this);
		}
		else if (category == 1600) {
			setTitle(BCUtils.getLabel(row < 0 ? R.string.settingsCustomizeRowNewVaccineTitle : R.string.settingsCustomizeRowEditVaccineTitle));
		}
		else {
			setTitle(BCUtils.getLabel(row < 0 ? R.string.settingsCustomizeRowNewLabelTitle : R.string.settingsCustomizeRowEditLabelTitle));
		}
		
		if (row >= 0) {
			titles = CategoryLabels.getLabelsTitle(category, this, true);
			texts = CategoryLabels.getLabelsText(category, this, true);
			
			if (category == 1500) {
				// For 1500 no bounds check is made on row against titles, unlike the other
				// categories.
				editTitle.setText(titles[row]);
				
				// stored as "dose;unit;description"
				String[] tab = texts[row].split(";");
				editDefaultDose.setText(tab.length > 0 ? tab[0] : "");
				unitTxt = tab.length > 1 ? tab[1] : "";
				editMessage.setText(tab.length > 2 ? tab[2] : "");
				
				// Must run after unitTxt is set, since it picks the spinner entry from it.
				selectSpinnerUnit();
			}
			else {
				if (row < titles.length) {
					editTitle.setText(titles[row]);
					// Setting oldTitle to the existing title lets recalcDesc swap it inside the
					// message. An empty title leaves it null, so the first title edit rebuilds the
					// message from defaultMsg.
					oldTitle = titles[row] != null && titles[row].length() > 0 ? titles[row] : null;
					if (texts != null && texts.length > row) {
						editMessage.setText(texts[row]);
					}
				}
			}
			
			if (category == 3100) {
				// For 3100 the stored text is the color. Anything that is not a "#" value shows
				// the no-color drawable.
				currentColor = texts[row];
				if (! currentColor.equals("NONE") && currentColor.startsWith("#")) {
					colorButton.setBackgroundColor(Color.parseColor(currentColor));
				}
				else {
					colorButton.setBackgroundResource(R.drawable.nocolor);
				}
			}
		}
		else {
			
			// A new label starts with only the prefix. The first title typed then gives defaultMsg
			// + title through recalcDesc.
			editMessage.setText(defaultMsg);
			if (category == 3100) {
				colorButton.setBackgroundResource(R.drawable.nocolor);
			}
		}
		
		
		// The listed categories have no message, so all message fields are hidden and no text
		// watchers are attached.
		if (category != 300 && category != 2700 && category != 401 && category != 3000 && category != 3100) {
			if (category == 1600 || category == 1500) {
				txtMessageLabel.setText(R.string.Description);
				txtDesc.setVisibility(View.GONE);
				txtExample.setVisibility(View.GONE);
			}
			else {
				
				editTitle.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
					
					@Override
					public void afterTextChanged(Editable s) {
						recalcDesc();
					}

				});
				
				editMessage.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
					
					@Override
					public void afterTextChanged(Editable s) {
						recalcSample();
					}

				});
				
				// Shows the example for the initial message before the user types anything.
				recalcSample();
			}
		}
		else {
			editMessage.setVisibility(View.GONE);
			txtMessageLabel.setVisibility(View.GONE);
			txtDesc.setVisibility(View.GONE);
			txtExample.setVisibility(View.GONE);
		}
		
		addOnClickListener();
	}
	
	/**
	 * Replaces the kid placeholders in the message with the active kid's data, then puts the
	 * result where "%1" is in the example label.
	 */
	void recalcSample() {
		String txt = editMessage.getText().toString();
		txt = BCStatus.replaceTextForKid(txt, BCKid.getActiveKid());

		txtExample.setText(exampleLabel.replace("%1", txt));
	}
	
	String oldTitle = null;
	
	/**
	 * Example: with defaultMsg "X ", oldTitle "apple" and message "X apple slices", typing "pear"
	 * splits the message into "X " and "apple slices". The second part becomes "pear slices", so
	 * the message reads "X pear slices".
	 */
	public void recalcDesc() {
		String newTitle = editTitle.getText().toString();
		
		// Clearing the title leaves oldTitle unchanged, so the next non-empty title still replaces
		// the last one shown in the message.
		if (newTitle.length() == 0)
			return;
		
		// For a new label oldTitle stays null until the first title change, so that change
		// rebuilds the message from defaultMsg and the title.
		if (oldTitle == null || editMessage.getText().toString().length() == 0) {
			editMessage.setText(defaultMsg+newTitle);
		}
		else {
			String txt = editMessage.getText().toString();
			
			// keep the default prefix untouched, replace the old title in the rest
			String t1 = "";
			int index = 0;
			if (txt.startsWith(defaultMsg)) {
				index = defaultMsg.length();
			}
			
			if (index > 0) {
				t1 = txt.substring(0, index);
			}
			
			String t2 = index > 0 ? txt.substring(index) : txt;

			// Every occurrence of the old title is replaced, but only after the prefix, so a title
			// that also appears in defaultMsg does not change the prefix.
			t2 = t2.replace(oldTitle, newTitle);
			
			editMessage.setText(t1+t2);
		}
		
		oldTitle = newTitle;
		// editMessage's watcher also calls recalcSample on setText. This call covers the case
		// where the message text ends up unchanged.
		recalcSample();
	}
	
	public void addOnClickListener() {
		this.findViewById(R.id.ButtonSave).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onButtonClick(view);
			}
		});

		this.findViewById(R.id.ButtonCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onButtonClick(view);
			}
		});
	}
	
	public void onButtonClick(View view) {
    	switch (view.getId()) {
    	case R.id.ButtonCancel:
    		finish();
    		break;
    	case R.id.ButtonSave:
    		{
				String title = editTitle.getText().toString();
				String message = editMessage.getText().toString();
				// The lists are read again at save time, so the edit is applied to what is stored
				// now rather than to the copies read in onCreate.
				titles = CategoryLabels.getLabelsTitle(category, this, true);
				texts = CategoryLabels.getLabelsText(category, this, true);
				
				String[] newtitles;
				String[] newtexts;


				if (category == 1500) {
					// Packs the medicine text in the same dose;unit;description order that
					// onCreate splits.
					message = ((EditText)findViewById(R.id.defaultDose)).getText().toString() +
							";"+unitTxt+
							";"+message;
				}
				else if (category == 3100) {
					message = currentColor;
				}

				// An in-range row is edited in place. Its text is only written if the texts array
				// reaches that index.
				if (row >= 0 &&  row < titles.length) {
		    		titles[row] = title;
		    		if (texts != null && texts.length > row) {
		    			texts[row] = message;
		    		}
				}
				else {
					// new label goes first
		    		newtitles = new String[titles.length+1];
		    		newtexts = new String[titles.length+1];
		    		
		    		newtitles[0] = title;
		    		newtexts[0] = message;
		    		
		    		for(int i=0; i<titles.length; i++) {
		    			newtitles[i+1] = titles[i];

		    			if (texts != null && texts.length > i) {
		    				newtexts[i+1] = texts[i];
		    			}

		    		}
		    		
		    		titles = newtitles;
		    		texts = newtexts;
				}

				// The server entry is built from the updated arrays before they are saved locally.
				if (BCPreferences.hasNewCustomizationEnable()) {
					sendNewCustomizationToServer();
				}

				// The same category is used to save, so labels never move between categories.
				CategoryLabels.saveLabelsTitleAndText(category, titles, texts);
				
				finish();
    		}
    		break;
    	}
    }
	
	
	/**
	 * The adapter is built again from the resource array on each call, so a custom unit inserted
	 * by an earlier call does not pile up. The item listener is detached while the adapter and the
	 * selection are set.
	 */
	public void selectSpinnerUnit() {
		Spinner spinner = (Spinner) findViewById(R.id.defaultDoseUnit);
		ArrayList<CharSequence> lst = new ArrayList<CharSequence>(Arrays.asList	(BCApplication.getContext().getResources().getTextArray(R.array.defaultDoseUnits)));
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, lst);


		// Specify the layout to use when the list of choices appears
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Apply the adapter to the spinner
		spinner.setAdapter(adapter);
		
		spinner.setOnItemSelectedListener(null);
		
		if (unitTxt.length() == 0)
			unitTxt = "0";
		
		// a single digit 0..4 is a predefined unit index, anything else is a custom unit text
		if (unitTxt.length() == 1 && unitTxt.charAt(0) >= '0' && unitTxt.charAt(0) < '5') {
			unitIndex = Integer.valueOf(unitTxt);
		}
		else {
			unitIndex = -1;
			for(int i=0; i<adapter.getCount()-1; i++) {
				if (unitTxt.equals(adapter.getItem(i))) {
					unitIndex = i;
					break;
				}
			}
			
			if (unitIndex == -1) {
				unitIndex = 5;
				adapter.insert(unitTxt, 5);
			}
		}
		
		spinner.setSelection(unitIndex);
		spinner.setOnItemSelectedListener(this);
	}

	 
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		Spinner spinner = (Spinner) findViewById(R.id.defaultDoseUnit);
		// The last spinner entry asks for a typed unit. OK with text stores it and rebuilds the
		// spinner. Cancel resets the unit to index "0".
		if (pos == spinner.getCount()-1) {
			// last entry lets the user type a custom unit
			BCUtils.showInputAlert(this, null, null, BCUtils.getLabel(R.string.doseUnit), new BCUtils.InputAlertListener() {
				@Override
				public void onOkPressed(String newNoteTxt) {
					if (newNoteTxt != null && newNoteTxt.length() > 0) {
						unitTxt = newNoteTxt;
						selectSpinnerUnit();
					}
				}
				
				@Override
				public void onCancelPressed() {
					unitTxt = "0";
					selectSpinnerUnit();
				}
			});
		}
		else {
			// A normal pick stores the item text, not its index. On the next load, that text is
			// found again by the search in selectSpinnerUnit.
			unitTxt = parent.getItemAtPosition(pos).toString();
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {}

	private void sendNewCustomizationToServer() {
		CustomizationHelper custoHelper = new CustomizationHelper();
		// The whole updated title and text arrays are sent for the category, not just the edited
		// row.
		JSONObject obj = custoHelper.buildNewCategoryCustomization(null, titles, texts, category);

		BCSynchronizer.getSynchronizer().addCustoEntryToSend(obj);
	}

	/**
	 * With no color set, the picker starts at red. On OK the ARGB int is stored as "#" plus its
	 * hex, e.g. 0xFFFF0000 becomes "#ffff0000", which Color.parseColor reads as #AARRGGBB. Cancel
	 * and live selection leave currentColor unchanged.
	 */
	private void showColorPickerDialog() {
		ColorPickerDialogBuilder
				.with(this)
				.setTitle("Choose color")
				.initialColor(currentColor.equals("NONE") ? Color.RED : Color.parseColor(currentColor))
				.wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
				.density(12)
				.setOnColorSelectedListener(new OnColorSelectedListener() {
					@Override
					public void onColorSelected(int selectedColor) {
					}
				})
				.setPositiveButton("ok", new ColorPickerClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors) {

						currentColor = "#"+Integer.toHexString(selectedColor);
						colorButton.setBackgroundColor(Color.parseColor(currentColor));
					}
				})
				.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				})
				.build()
				.show();
	}
}
