/*
 * Activity for editing category 100: the category name plus five texts. These are the drop-off
 * label and message, the pick-up label and message, and a note. updateCategoryLabel fills the
 * fields from CategoryLabels into titleLabel, slots 0–4. The save button copies each non-blank
 * field into its slot and keeps the old value for blank ones. It then stores the name, queues a
 * server entry when new customization is enabled, saves the texts with null titles and closes.
 */
package com.ralmelor.bc.ui.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.ralmelor.bc.R;
import com.ralmelor.bc.app.BCPreferences;
import com.ralmelor.bc.app.BCSynchronizer;
import com.ralmelor.bc.app.CategoryLabels;
import com.ralmelor.bc.core.BCStatus;
import com.ralmelor.bc.ui.BCActivity;
import com.ralmelor.bc.ui.HomeActivity;
import com.ralmelor.bc.utils.CustomizationHelper;

import org.json.JSONObject;

public class CustomizeDropOff extends BCActivity {
	/**
	 * Slots 0–4 hold the drop-off label, drop-off message, pick-up label, pick-up message and
	 * note. The array returned by CategoryLabels must have at least five elements.
	 */
	private String[] titleLabel;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.customizedropoff);
		updateCategoryLabel();
		findViewById(R.id.save_button).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				onSaveButtonClic(view);
			}
		});
	}
	
	/**
	 * Fields are filled only in onCreate, and nothing is reloaded on resume.
	 */
	protected void onResume(){
		super.onResume();
	}
	
	private void updateCategoryLabel() {
        EditText txtEdit = (EditText) findViewById(R.id.categorieLabelEdit);
        txtEdit.setText(BCStatus.getCategoryLabel(100));
        
        titleLabel = CategoryLabels.getLabelsText(100,this,false);
        ((EditText) findViewById(R.id.dropOffLabelEdit)).setText(titleLabel[0]);
        ((EditText) findViewById(R.id.dropOffMessageEdit)).setText(titleLabel[1]);
        ((EditText) findViewById(R.id.pickUpLabelEdit)).setText(titleLabel[2]);
        ((EditText) findViewById(R.id.pickUpMessageEdit)).setText(titleLabel[3]);
        ((EditText) findViewById(R.id.dropOffNoteEdit)).setText(titleLabel[4]);
	}
	
	public void onSaveButtonClic(View view) {
		EditText newCategoryLabel = (EditText) findViewById(R.id.categorieLabelEdit);
		String newCategory = newCategoryLabel.getText().toString();
		//if a category label was entered
		if ((newCategory != null) && (!newCategory.trim().equals("")))
        {
        	CustomCategoryLabel.getInstance().putCustomLabel(100, newCategory);
        	if(HomeActivity.gMainActivity != null)
        		HomeActivity.gMainActivity.enabled_buttons = null;
        }
		
		//try to get each element from the view
		EditText newDropOffLabel = (EditText) findViewById(R.id.dropOffLabelEdit);
		EditText newDropOffMessage = (EditText) findViewById(R.id.dropOffMessageEdit);
		EditText newPickUpLabel = (EditText) findViewById(R.id.pickUpLabelEdit);
		EditText newPickUpMessage = (EditText) findViewById(R.id.pickUpMessageEdit);
		EditText newDropOffNote = (EditText) findViewById(R.id.dropOffNoteEdit);
		
		// Blank fields do not overwrite their slot, so clearing a field keeps its previous text.
		if (newDropOffLabel.getText().toString() != null && !newDropOffLabel.getText().toString().trim().equals("")) {
			titleLabel[0] = newDropOffLabel.getText().toString();
		}
		if (newDropOffMessage.getText().toString() != null && !newDropOffMessage.getText().toString().trim().equals("")) {
			titleLabel[1] = newDropOffMessage.getText().toString();
		}
		if (newPickUpLabel.getText().toString() != null && !newPickUpLabel.getText().toString().trim().equals("")) {
			titleLabel[2] = newPickUpLabel.getText().toString();
		}
		if (newPickUpMessage.getText().toString() != null && !newPickUpMessage.getText().toString().trim().equals("")) {
			titleLabel[3] = newPickUpMessage.getText().toString();
		}
		if (newDropOffNote.getText().toString() != null && !newDropOffNote.getText().toString().trim().equals("")) {
			titleLabel[4] = newDropOffNote.getText().toString();
		}
		
		// The server entry is built after titleLabel has been updated, so it carries the new
		// texts.
		if(BCPreferences.hasNewCustomizationEnable()) {
			sendNewCustomizationToServer();
		}
		
		// Titles are null because this category stores only texts.
		CategoryLabels.saveLabelsTitleAndText(100,null,titleLabel);
		updateCategoryLabel();

		// Closes the screen once everything is saved.
		finish();
	}
	
	
	/**
	 * Sends the name field as typed, even when blank, although a blank name was not stored
	 * locally.
	 */
	private void sendNewCustomizationToServer() {
		EditText txtEdit = (EditText) findViewById(R.id.categorieLabelEdit);
		String newLabel = txtEdit.getText().toString();
		
		//send to server customization modification for the current profil
		CustomizationHelper helper = new CustomizationHelper();
		JSONObject custo = helper.buildNewCategoryCustomization(newLabel, null, titleLabel, 100);
		BCSynchronizer.getSynchronizer().addCustoEntryToSend(custo);
	}

}
