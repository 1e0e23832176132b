/*
 * Top-level screen for customizing assessments: lists the age entries from the loaded assessment
 * JSON and lets the user rename category 3200. Tapping an age opens CustomizeAreaTopicAssessment
 * in AREA state for that age's id with index -1. The title is saved when its field loses focus or
 * on back press.
 */
package com.ralmelor.bc.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralmelor.bc.R;
import com.ralmelor.bc.app.BCPreferences;
import com.ralmelor.bc.app.BCSynchronizer;
import com.ralmelor.bc.app.CategoryLabels;
import com.ralmelor.bc.core.BCStatus;
import com.ralmelor.bc.ui.BCActivity;
import com.ralmelor.bc.ui.HomeActivity;
import com.ralmelor.bc.utils.AssesmentStatus;
import com.ralmelor.bc.utils.CustomizationHelper;
import com.ralmelor.bc.utils.PreferencesAssessementAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomizeAssessment extends BCActivity implements
		CustomizeAssessmentListener
{
	ListView listView;
	JSONObject datas;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.customizeassessment);

		
		datas =  CategoryLabels.loadAssessementDatas(this);
		listView = (ListView) findViewById(R.id.list_assessment_datas);
		resetList();
		updateCategoryLabel();
		EditText txtEdit = (EditText) findViewById(R.id.categorieLabelEdit);
		txtEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					saveTitleIfNeeded();
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		saveTitleIfNeeded();
		super.onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();	
		// Reloaded on every resume so edits saved by the area and topic screens are shown.
		datas = CategoryLabels.loadAssessementDatas(this);
		resetList();
	}

	protected void resetList() {
		PreferencesAssessementAdapter adapter = new PreferencesAssessementAdapter(this, this, datas, AssesmentStatus.AGE,-1);
		listView.setAdapter(adapter);
	}

	@Override
	public void onRemove(int which) {

	}

	private void updateCategoryLabel() {
		((TextView)findViewById(R.id.categorieLabelEdit)).setText(BCStatus.getCategoryLabel(3200));
	}

	public void saveTitleIfNeeded() {
		EditText txtEdit = (EditText) findViewById(R.id.categorieLabelEdit);
		String newLabel = txtEdit.getText().toString();
		// Saves only non-blank text that differs from the current category label.
		if (newLabel != null && !newLabel.trim().equals("")
				&& !newLabel.equals(BCStatus.getCategoryLabel(3200))) {
			 // The server entry is queued before the local store. CustomCategoryLabel then picks
			 // where to store the label, based on the same flag.
			 if(BCPreferences.hasNewCustomizationEnable()){
				 sendNewCustomizationToServer();
			 }
			 CustomCategoryLabel.getInstance().putCustomLabel(
	                 3200, newLabel);
			updateCategoryLabel();
			if (HomeActivity.gMainActivity!=null) {
				HomeActivity.gMainActivity.enabled_buttons = null;
			}
		}
	}
	
	private void sendNewCustomizationToServer()
    {
        EditText txtEdit = (EditText)findViewById(R.id.categorieLabelEdit);
        String newLabel = txtEdit.getText().toString();
        CustomizationHelper helper = new CustomizationHelper();
        JSONObject custo = helper.buildNewCategoryCustomization(newLabel, null, null, 3200);

        BCSynchronizer.getSynchronizer().addCustoEntryToSend(custo);
        
    }


	@Override
	public void onClick(int row) {
		Intent intent = new Intent(CustomizeAssessment.this , CustomizeAreaTopicAssessment.class);
		try {
			// If the lookup throws, the activity is still started, but without an "age" extra.
			intent.putExtra("age", datas.getJSONArray("Ages").getJSONObject(row).getString("id"));
			intent.putExtra("index" , -1);
			intent.putExtra("currentState",  AssesmentStatus.AREA);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		startActivity(intent);

	}

}
