/*
 * Activity for editing one category's labels. onCreate turns the intent action into a numeric
 * category code and loads the parallel `titles` and `texts` arrays from CategoryLabels. For codes
 * 400 and 2500 it shows a segmented control instead of the list, and only when the language is
 * "en". List reorders, deletions, segmented choices and the category name field write back through
 * CategoryLabels or CustomCategoryLabel. When new customization is enabled, they also queue a JSON
 * entry on BCSynchronizer. Tapping a row or Add New opens CustomizeRow, and onResume reloads both
 * arrays so changes made there show up.
 */
package com.ralmelor.bc.ui.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ralmelor.bc.R;
import com.ralmelor.bc.app.BCPreferences;
import com.ralmelor.bc.app.BCSynchronizer;
import com.ralmelor.bc.app.CategoryLabels;
import com.ralmelor.bc.core.BCStatus;
import com.ralmelor.bc.ui.BCActivity;
import com.ralmelor.bc.ui.HomeActivity;
import com.ralmelor.bc.utils.BCUtils;
import com.ralmelor.bc.utils.CustomizationHelper;
import com.ralmelor.widgets.SegmentedButton;
import com.ralmelor.widgets.TouchListView;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class CustomizeCategory extends BCActivity implements View.OnClickListener, TouchListView.DropListener, TouchListView.RemoveListener{
	TouchListView list;
	/**
	 * Parallel arrays indexed by row: titles[i] is shown on the row, and texts[i] holds the row's
	 * extra value. texts may be null, so every use of it checks for null first.
	 */
	String[] titles, texts;
	int category;
	private SegmentedButton segmentedButtons;
	
	public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customizecategory);
        
        // An action of the form "<appId>.cup" is reduced to "cup" before matching, so both
        // prefixed and bare actions select the same category.
        String action = getIntent().getAction();
        String appIdPlusDot = BCPreferences.getAppID() + ".";
        if(action != null && action.startsWith(appIdPlusDot)){
        	action = action.substring(appIdPlusDot.length());
        }
        // A null or unrecognised action falls back to 300, the same code as "bottle".
        category = 300;
        if(action == null)category = 300;
        else if(action.equals("bottle"))category = 300;
        else if(action.equals("cup"))category = 2700;
        else if(action.equals("solid"))category = 200;
        else if(action.equals("mood"))category = 600;
        else if(action.equals("activity"))category = 700;
        else if(action.equals("milestone"))category = 1300;
        else if(action.equals("sleep"))category = 500;
        else if(action.equals("health"))category = 1400;
        else if(action.equals("medicine"))category = 1500;
        else if(action.equals("vaccine"))category = 1600;
        else if(action.equals("diaper"))category = 400;
        else if(action.equals("potty"))category = 2500;
        else if(action.equals("need"))category = 3000;
        else if(action.equals("behavior"))category = 3100;
        else if(action.equals("consistency"))category = 401;
        
        // Category 401 gets no editable category title, so its title layout is hidden.
        if(category == 401) {
        	findViewById(R.id.editCategoryTitleLayout).setVisibility(View.GONE);
            }
        
        
        titles = CategoryLabels.getLabelsTitle(category, this,true);
        texts  = CategoryLabels.getLabelsText(category, this,true);
        list = (TouchListView)findViewById(R.id.list);
        // Categories 400 and 2500 hide the row list, the add button and the list title. Outside
        // "en", the segmented control is hidden as well, which leaves only the category name
        // field.
        if(category == 400 || category == 2500) {
        	list.setVisibility(View.GONE);
        	((Button)findViewById(R.id.ButtonAddNew)).setVisibility(View.GONE);
        	((TextView)findViewById(R.id.title)).setVisibility(View.GONE);
        	if(BCPreferences.lg.equals("en")) {
        		
        		TextView titleSegmented = ((TextView)findViewById(R.id.titleSegmented));
            	titleSegmented.setVisibility(View.VISIBLE);
            	
        		//title of the segmented control depends on the category
            	if(category == 400)
            		titleSegmented.setText(BCUtils.getLabel(R.string.CustoPoopyDiaperLabel));
            	else if(category == 2500) 
            		titleSegmented.setText(BCUtils.getLabel(R.string.CustoPoopyPottyLabel));
            	//init the segmented control
                initSegmentedControl();
        	}else {
        		TextView titleSegmented = ((TextView)findViewById(R.id.titleSegmented));
            	titleSegmented.setVisibility(View.GONE);
        		
        		segmentedButtons = (SegmentedButton)findViewById(R.id.segmentedControlCustom);
        		segmentedButtons.setVisibility(View.GONE);
        	}
        } else {
	        // Drag and remove listeners are only attached for categories that show the list.
	        list.setDropListener(this);
	        list.setRemoveListener(this);
	        
	        
	        
	        resetList();
        }
        
        updateCategoryLabel();
        EditText txtEdit = (EditText) findViewById(R.id.categorieLabelEdit);
        // Losing focus saves the typed name, so leaving the field commits it without a save
        // button.
        txtEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                	saveTitleIfNeeded();
                }
            }
        });
        
        if(findViewById(R.id.ButtonAddNew) != null)
        	findViewById(R.id.ButtonAddNew).setOnClickListener(this);
	}
	
	/**
	 * Saves before leaving, because pressing back does not always make the field lose focus first.
	 */
	public void onBackPressed () {
		saveTitleIfNeeded();
        super.onBackPressed();
	}
	
	protected void onResume(){
		super.onResume();
		// Reloads from storage because CustomizeRow may have added or changed rows while this
		// screen was paused.
		titles = CategoryLabels.getLabelsTitle(category, this,true);
        texts  = CategoryLabels.getLabelsText(category, this,true);
		resetList();
	}
	
	protected void resetList(){
		// Each row's content view is a Button bound to titles[position]. Listeners are rebuilt on
		// every getView call, because recycled views would otherwise keep another row's index.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.listitem_customize, R.id.content, titles){
			public View getView(int position, View convertView, ViewGroup parent){
				View vi = super.getView(position, convertView, parent);
				
				final int row = position;
				if(category == 400){
					vi.findViewById(R.id.delete).setVisibility(View.GONE);
				}else vi.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener(){
					public void onClick(View v) {
						CustomizeCategory.this.remove(row);
					}
				});
				
				final Button button = ((Button)vi.findViewById(R.id.content));
				
				// For category 3100, texts[position] is a colour string handed to
				// Color.parseColor, which throws on a string it cannot parse. "NONE" selects the
				// empty drawable instead. mutate() keeps the tint from reaching other users of the
				// shared blank drawable.
				if(CustomizeCategory.this.category == 3100){
					if(!CustomizeCategory.this.texts[position].equals("NONE")){
						Drawable mDrawable = (CustomizeCategory.this.getResources().getDrawable(R.drawable.blank)).mutate();
						mDrawable.setColorFilter(new PorterDuffColorFilter(Color.parseColor(CustomizeCategory.this.texts[position]), PorterDuff.Mode.MULTIPLY));
						button.setCompoundDrawablesWithIntrinsicBounds(mDrawable,null, null, null);
					}else{
						Drawable mDrawable = CustomizeCategory.this.getResources().getDrawable(R.drawable.empty);
						button.setCompoundDrawablesWithIntrinsicBounds(mDrawable,null, null, null);
					}
					
					button.setCompoundDrawablePadding(-150);
					button.setPadding(10, 0, 0, 0);
				    button.setGravity(Gravity.CENTER);
				}	
				
				// Opens CustomizeRow for this row's index; onResume picks up any change when the
				// user returns.
				button.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v) {
						Intent intent = new Intent(CustomizeCategory.this, CustomizeRow.class);
						intent.putExtra("Category", CustomizeCategory.this.category);
						intent.putExtra("Row", row);
						CustomizeCategory.this.startActivity(intent);
					}
				});
				
								
				return vi;
			}
		};
		list.setAdapter(adapter);
	}

	private void initSegmentedControl() {
		segmentedButtons = (SegmentedButton)findViewById(R.id.segmentedControlCustom);
		segmentedButtons.setVisibility(View.VISIBLE);
		
		// Clears any existing buttons so that the labels from the string array are the only
		// buttons shown.
		segmentedButtons.clearButtons();
		
		if(category == 400) {
			segmentedButtons.addButtons(getResources().getStringArray(R.array.prefCustoPoopyDiaper));
			
			// The pushed index is an index into the same string array, so the array order and the
			// stored index must agree.
			segmentedButtons.setPushedButtonIndex(getPushedButtonIndexForCategory(400) );
		} else if(category == 2500) {
			segmentedButtons.addButtons(getResources().getStringArray(R.array.prefCustoPoopyPotty));
			
			segmentedButtons.setPushedButtonIndex(getPushedButtonIndexForCategory(2500) );
		}
			
		segmentedButtons.setOnClickListener(new SegmentedButton.OnClickListenerSegmentedButton() {
			
			@Override
			public void onClick(int indexButton) {
				saveCustoLabelFromSegmentedButton(indexButton);
			}
		});
	}
	
	/**
	 * Row -1 is passed instead of an existing row index (0 upward) for a new entry.
	 */
	public void onClick(View view) {
		switch(view.getId()) {
    		case R.id.ButtonAddNew:
    			Intent intent = new Intent(this, CustomizeRow.class);
				intent.putExtra("Category", category);
				intent.putExtra("Row", -1);
				startActivity(intent);	
    			break;
    	}
	}
	
	/**
	 * Deletion only happens once the dialog is confirmed. The id -1 is
	 * DialogInterface.BUTTON_POSITIVE. The loops copy every element except index `which`: titles
	 * [A,B,C] with which=1 become [A,C]. texts is shrunk the same way, which requires it to be at
	 * least as long as titles.
	 */
	public void remove(final int which) {
		BCUtils.showYesNoAlert(this,
				BCUtils.getLabel(R.string.ConfirmDeleteRow),BCUtils.getLabel(R.string.Confirm),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						if (id == -1) {
							String[] newtitles = new String[titles.length - 1];
							String[] newtexts = null;
							if(texts == null)newtexts = null;
							else newtexts = new String[texts.length - 1];
							for(int i = 0; i < which; i++){
								newtitles[i] = titles[i];
								if(newtexts != null)newtexts[i] = texts[i];
							}
							for(int i = which + 1; i < titles.length; i++){
								newtitles[i-1] = titles[i];
								if(newtexts != null)newtexts[i-1] = texts[i];
							}
							
							titles = newtitles;
							texts = newtexts;
							saveLabelsAndTexts();
						}
					}
				});
	}

	/**
	 * Swaps the two positions rather than shifting the rows between them: [A,B,C] with drop(0,2)
	 * becomes [C,B,A]. texts is swapped too so it stays aligned with titles.
	 */
	public void drop(int from, int to) {
		String tmp;
		if(titles.length > 0){
			tmp = titles[from];
			titles[from] = titles[to];
			titles[to] = tmp;
		}
		if(texts != null && texts.length > 0){
			tmp = texts[from];
			texts[from] = texts[to];
			texts[to] = tmp;
		}
		saveLabelsAndTexts();
	}
	
	/**
	 * The server entry is built from the in-memory arrays before they are written locally.
	 * resetList then rebuilds the adapter, because the arrays may have been replaced.
	 */
	private void saveLabelsAndTexts() {
		
		if(BCPreferences.hasNewCustomizationEnable()) {
			sendNewCustomizationToServer();
		}
		
		CategoryLabels.saveLabelsTitleAndText(category, titles, texts);
		resetList();
		
		
	}
	
	private void updateCategoryLabel() {
        EditText txtEdit = (EditText) findViewById(R.id.categorieLabelEdit);
        txtEdit.setText(BCStatus.getCategoryLabel(category));
	}
	
	/**
	 * Saves only when the name is non-blank and differs from the current label, so unchanged or
	 * emptied text is ignored. The server entry reads the field directly and so carries the new
	 * name. Clearing enabled_buttons on the home activity discards its cached copy.
	 */
	public void saveTitleIfNeeded() {
		EditText txtEdit = (EditText) findViewById(R.id.categorieLabelEdit);
		String newLabel = txtEdit.getText().toString();
		
		if ((newLabel != null) && (!newLabel.trim().equals(""))
				&& (!newLabel.equals(BCStatus.getCategoryLabel(category))))
        {
			
			if(BCPreferences.hasNewCustomizationEnable()) {
				sendNewCustomizationToServer();
			}
			
        	CustomCategoryLabel.getInstance().putCustomLabel(category, newLabel);
        	updateCategoryLabel();
        	if(HomeActivity.gMainActivity != null)
        		HomeActivity.gMainActivity.enabled_buttons = null;
        }
	}
	

		
	
	/**
	 * With new customization, the chosen label becomes the category's only title and texts is
	 * dropped. For example, index 2 stores titles = {array[2]} and texts = null. Otherwise only
	 * the index is kept, as a string under a settings key for that category.
	 */
	private void saveCustoLabelFromSegmentedButton(int index) {
		//with the new customization, the chosen label becomes the only title of the category
		if(BCPreferences.hasNewCustomizationEnable()) {
			
			texts = null;
			titles = new String[1];
			if(category == 400)
				titles[0] = getResources().getStringArray(R.array.prefCustoPoopyDiaper)[index];
			else if(category == 2500)
				titles[0] = getResources().getStringArray(R.array.prefCustoPoopyPotty)[index];
			CategoryLabels.saveLabelsTitleAndText(category, titles, texts);
			resetList();
			sendNewCustomizationToServer();
			
		} else {
			//not new, save the value to the old settings.
			if(category == 400)
				BCPreferences.setStringSettings("CustoPoopyLabel" , String.valueOf(index));
			else if(category == 2500)
				BCPreferences.setStringSettings("CustoPoopyPottyLabel" , String.valueOf(index));
		}
		
	}
	
	/**
	 * New mode: the first stored label is looked up in the category's string array, and a null
	 * label list or an unmatched label gives 0. Old mode: the stored string is parsed, defaulting
	 * to "0", and a non-numeric value makes Integer.valueOf throw NumberFormatException.
	 */
	private int getPushedButtonIndexForCategory(int pCategory) {
		
		int index = 0;
		
		if(BCPreferences.hasNewCustomizationEnable()) {
			String[] labels = BCPreferences.getCustoLabelsForCategory(pCategory);
			if(labels == null)
				index = 0;
			else {
				String value = labels[0];
				int arrayId = (pCategory == 2500) ? R.array.prefCustoPoopyPotty : R.array.prefCustoPoopyDiaper;
				List<String> listLabels = Arrays.asList(getResources().getStringArray(arrayId));
				int indexLabel = listLabels.indexOf(value);
				if(indexLabel == -1) {
					index = 0;
				} else {
					index = indexLabel;
				}
			}
			
		} else {
			if(pCategory == 400)
				index = Integer.valueOf(BCPreferences.getStringSettings("CustoPoopyLabel", "0"));
			else if(pCategory == 2500)
				index = Integer.valueOf(BCPreferences.getStringSettings("CustoPoopyPottyLabel", "0"));
		}
		
		return index;
	}
	
	/* 
	 * Queue the current customization of this category to be sent to the server
	 */
	private void sendNewCustomizationToServer() {
		// Uses whatever the field currently holds, even if it has not been saved yet or is blank.
		EditText txtEdit = (EditText) findViewById(R.id.categorieLabelEdit);
		String newLabel = txtEdit.getText().toString();
		
		//send to server customization modification for the current profil
		CustomizationHelper helper = new CustomizationHelper();
		JSONObject custo = helper.buildNewCategoryCustomization(newLabel, titles, texts, category);
		BCSynchronizer.getSynchronizer().addCustoEntryToSend(custo);
	}

}
