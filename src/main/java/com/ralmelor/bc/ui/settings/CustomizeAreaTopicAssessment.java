/*
 * Edits one level of the assessment tree for one age entry: that entry's "Areas" array holds
 * objects with a "name" and a "Topics" string array. In AREA state the rows are areas, and tapping
 * one opens this same activity in TOPIC state with that area's index. In TOPIC state the rows are
 * topic strings edited through a dialog, and the title field renames the area. Every rename, add,
 * swap or delete changes the in-memory datas and then calls doSend, which stores the age object's
 * JSON for category 3200 and, when the new customization is enabled, also queues it for the
 * synchronizer. onResume reloads from storage, so edits made in a child screen appear on return.
 */
package com.ralmelor.bc.ui.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ralmelor.bc.R;
import com.ralmelor.bc.app.BCPreferences;
import com.ralmelor.bc.app.BCSynchronizer;
import com.ralmelor.bc.app.CategoryLabels;
import com.ralmelor.bc.ui.BCActivity;
import com.ralmelor.bc.utils.AssesmentStatus;
import com.ralmelor.bc.utils.BCUtils;
import com.ralmelor.bc.utils.CustomizationHelper;
import com.ralmelor.bc.utils.PreferencesAssessementAdapter;
import com.ralmelor.widgets.TouchListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomizeAreaTopicAssessment extends BCActivity implements TouchListView.DropListener, TouchListView.RemoveListener, CustomizeAssessmentListener
{
	TouchListView listView;
	/**
	 * The JSON object of the age entry whose "id" equals age; replaced on every reload in
	 * initView.
	 */
	JSONObject datas;
	String age;
	AssesmentStatus currentState;
	 /**
	  * Area position within "Areas" in TOPIC state; the parent screen passes -1 for AREA state.
	  */
	 int index;
	 /**
	  * True when this screen was opened to create an area that does not exist yet at index.
	  */
	 boolean newArea;
	 
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.customizeassessmentareatopic);
		
		Bundle extras = getIntent().getExtras();
		if(extras!=null){
			age = extras.getString("age"); 
			index = extras.getInt("index");			
			currentState = (AssesmentStatus) extras.get("currentState");
			newArea = extras.getBoolean("newArea");
		}
		// There is no area name to edit at the AREA level, so the title row is hidden.
		if(currentState!= null && currentState==AssesmentStatus.AREA){
			findViewById(R.id.editCategoryTitleLayout).setVisibility(View.GONE);
		}
		
		listView = (TouchListView) findViewById(R.id.touch_list_assessment_datas);		
		listView.setDropListener(this);
		listView.setRemoveListener(this);
		
		EditText txtEdit = (EditText)findViewById(R.id.categorieLabelEdit);
		txtEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {				
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus) {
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
    protected void onResume()
    {
		super.onResume();
        // initView must run first, because updateCategoryLabel reads the area name from the
        // freshly loaded datas.
        initView();
        updateCategoryLabel();

    }
	private void initView()
	{
		try {
			// Linear search by "id"; if no entry matches, datas keeps its previous value.
			JSONArray assessmentAges = CategoryLabels.loadAssessementDatas(this).getJSONArray("Ages");
			for (int i = 0; i < assessmentAges.length(); i++) {
				JSONObject currentAge = assessmentAges.getJSONObject(i);
				if (currentAge.getString("id").equals(age)) {
					datas = currentAge;
					break;
				}
			}
			// An index at or past the end marks a slot still to be created. For example, with 3
			// areas and index 3, an empty area is appended at position 3. It exists only in memory
			// until a rename or topic edit calls doSend. Clearing newArea stops a later resume
			// from appending a second one.
			if(newArea && datas.getJSONArray("Areas").length() <= index){
				JSONObject newAreaObject = new JSONObject();
				newAreaObject.put("name", "");
				newAreaObject.put("Topics", new JSONArray());
				datas.getJSONArray("Areas").put(newAreaObject);
				newArea = false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
			
		Button addButton = (Button)findViewById(R.id.ButtonAddNew);
		addButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// In TOPIC state -1 tells the dialog to append a new topic. In AREA state a child
				// screen is opened at index equal to the current area count, so its initView
				// appends the new area.
				if(currentState==AssesmentStatus.TOPIC){
					showTopicDialog(-1);
				}else {
					try {
						Intent intent = new Intent(CustomizeAreaTopicAssessment.this , CustomizeAreaTopicAssessment.class);
						intent.putExtra("age",age);
						intent.putExtra("index" , datas.getJSONArray("Areas").length());
						intent.putExtra("newArea",true);
						intent.putExtra("currentState",  AssesmentStatus.TOPIC);		
						startActivity(intent);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

			}
		});
		
		resetList();
	}
	
	protected void resetList()
	{
		// Rebuilt from the current datas after every change so the list matches the JSON.
		PreferencesAssessementAdapter adapter = new PreferencesAssessementAdapter(this,this, datas, currentState, index);
		listView.setAdapter(adapter);
	}
	
	@Override
	public void onClick(int row)
	{
		if(currentState==AssesmentStatus.AREA){
			Intent intent = new Intent(CustomizeAreaTopicAssessment.this , CustomizeAreaTopicAssessment.class);
			intent.putExtra("age",age);
			intent.putExtra("index" , row);
			intent.putExtra("currentState",  AssesmentStatus.TOPIC);		
			startActivity(intent);
		}else {
			showTopicDialog(row);
		}

	}
	
	@Override
	public void onRemove(int which)
	{
		remove(which);
	}
	
	/**
	 * A position of 0 or more edits that topic in place; a negative position appends a new one.
	 */
	private void showTopicDialog(final int position)
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		final EditText edittext = new EditText(getApplicationContext());
		edittext.setTextColor(Color.BLACK);
		
		if(position >=0) {
			try {
				JSONArray topicsJS = datas.getJSONArray("Areas").getJSONObject(index).getJSONArray("Topics");
				edittext.setText(topicsJS.getString(position));	
			} catch (JSONException e) {
				e.printStackTrace();
			}	
		}
		alert.setTitle(R.string.Name_Topic);
		
		alert.setView(edittext);
		
		alert.setPositiveButton(R.string.Save, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				try {
					String newTopic = edittext.getText().toString();
					
					if(position >=0) {
						// put(position, value) overwrites the existing entry, while put(value)
						// appends at the end.
						datas.getJSONArray("Areas").getJSONObject(index).getJSONArray("Topics").put(position,newTopic);
					}else {
						datas.getJSONArray("Areas").getJSONObject(index).getJSONArray("Topics").put(newTopic);
					}
					 doSend();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// The list is refreshed even if the JSON update failed.
				resetList();
			}
		});
		alert.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		alert.show();
	}
	
	private void updateCategoryLabel() {
        if(currentState==AssesmentStatus.TOPIC){
			try {
				((TextView)findViewById(R.id.categorieLabelEdit)).setText(datas.getJSONArray("Areas").getJSONObject(index).getString("name"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
	}
	
	/**
	 * Only acts in TOPIC state with a valid area index: in AREA state index is -1 and the range
	 * check skips everything. Blank text and an unchanged name are ignored, so no save is sent.
	 */
	public void saveTitleIfNeeded(){
		EditText txtEdit = (EditText)findViewById(R.id.categorieLabelEdit);
		String newLabel = txtEdit.getText().toString();
		 try {
			JSONArray jsAreas = datas.getJSONArray("Areas");
			if (index >= 0 && index < jsAreas.length()) {
				String lastLabel = jsAreas.getJSONObject(index).getString("name");
			 	if (newLabel != null && !newLabel.trim().equals("") && !newLabel.equals(lastLabel))
				{
					jsAreas.getJSONObject(index).put("name", newLabel);
					doSend();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}       
	}
	
	private void sendNewCustomizationToServer()
    {
		CustomizationHelper helper = new CustomizationHelper();
		
		String[] datasArray = new String[1];
		datasArray[0] = datas.toString();
		
        // The age object is sent as a one-element text array under category 3200, with no title.
        JSONObject custo = helper.buildNewCategoryCustomization(null, null, datasArray , 3200);

        BCSynchronizer.getSynchronizer().addCustoEntryToSend(custo);
    }
	
	/**
	 * The local save runs whatever the flag says; the server queue is only added when the new
	 * customization is enabled.
	 */
	private void doSend() {
		 if(BCPreferences.hasNewCustomizationEnable()){
			 sendNewCustomizationToServer();
		 }
		String[] datasArray = new String[1];
		datasArray[0] = datas.toString();
		CategoryLabels.saveLabelsTitleAndText(3200,null, datasArray);
	}
	@Override
	public void drop(int from, int to)
	{
		// Drops swap the two entries rather than shifting the others: for [A,B,C], drop(0,2) gives
		// [C,B,A], not [B,C,A].
		switch (currentState) {
		case AREA:
			moveArea(from,to);
			break;
		case TOPIC:
			moveTopic(from,to);
			break;
		default :
			break;
		}
		doSend();
		resetList();
	}
	
	@Override
	public void remove(final int which)
	{
		// The list is changed only when the positive button is pressed; any other answer just
		// closes the dialog.
		BCUtils.showYesNoAlert(this,
				BCUtils.getLabel(R.string.ConfirmDeleteRow), BCUtils
						.getLabel(R.string.Confirm), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						dialog.cancel();
						if(id == DialogInterface.BUTTON_POSITIVE)
						{
							try {
								switch (currentState) {
								case AREA:
									// The whole "Areas" array is replaced by a copy that leaves
									// out the chosen entry.
									datas.put("Areas", removeArea(which));
									break;
								case TOPIC:
									datas.getJSONArray("Areas").getJSONObject(index).put("Topics", removeTopic(which));
									break;

								default:
									break;
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							doSend();
							resetList();
						}
					}
		});
	}
	
	/**
	 * The parameter index hides the field of the same name; here it is the area row to drop.
	 */
	private JSONArray removeArea(int index)
	{
		JSONArray datasAreasTab = new JSONArray();
		try {
			for (int i = 0; i < datas.getJSONArray("Areas").length(); i++)
			{
				if(i != index){
					datasAreasTab.put(datas.getJSONArray("Areas").getJSONObject(i));
				}
			}	
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return datasAreasTab;
	}
	
	private void moveArea(int from, int to)
	{		
		try {
			JSONObject fromJS = datas.getJSONArray("Areas").getJSONObject(from);
			JSONObject toJS = datas.getJSONArray("Areas").getJSONObject(to);
			datas.getJSONArray("Areas").put(from, toJS);
			datas.getJSONArray("Areas").put(to, fromJS);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	private void moveTopic(int from, int to)
	{		
		try {
			String fromJS = datas.getJSONArray("Areas").getJSONObject(index).getJSONArray("Topics").getString(from);
			String toJS = datas.getJSONArray("Areas").getJSONObject(index).getJSONArray("Topics").getString(to);
			
			datas.getJSONArray("Areas").getJSONObject(index).getJSONArray("Topics").put(from, toJS);
			datas.getJSONArray("Areas").getJSONObject(index).getJSONArray("Topics").put(to, fromJS);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The parameter index is the topic row to drop, while this.index picks the area whose topics
	 * are rebuilt.
	 */
	private JSONArray removeTopic(int index)
	{
		JSONArray datasTopicsTab = new JSONArray();
		try {
			for (int i = 0; i < datas.getJSONArray("Areas").getJSONObject(this.index).getJSONArray("Topics").length(); i++)
			{
				if(i != index){
					datasTopicsTab.put(datas.getJSONArray("Areas").getJSONObject(this.index).getJSONArray("Topics").getString(i));
				}
			}	
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return datasTopicsTab;
	}
	

}
