/*
 * Feeds a list view with one level of assessment data held in a JSONObject, with the level chosen
 * by an AssesmentStatus value. For AGE the rows are the names of the objects in "Ages". For AREA
 * and TOPIC, row 0 is an underlined, link-coloured entry showing the object's own "name" after a
 * "<". The remaining rows come from "Areas" (objects with a name) or "Topics" (plain strings). The
 * row whose text equals the stored age, area or topic gets a light blue background.
 */
package com.ralmelor.bc.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralmelor.bc.R;

import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssessementAdapter extends BaseAdapter{

	private AssesmentStatus type;
	private Context context;
	private static LayoutInflater inflater=null;
	/**
	 * The current level's data: an object with "Ages", or one with "name" plus "Areas" or
	 * "Topics".
	 */
	private JSONObject datas;
	
	private String age;
	private String area;
	private String topic;
	
	public AssessementAdapter(Context context,JSONObject datas,AssesmentStatus type,String agE,String arE,String topiC) {
		this.datas=datas;
		this.type=type;
		this.context=context;
		this.age=agE;
		this.area=arE;
		this.topic=topiC;
	}

	@Override
	public int getCount() {
		// Stays 0 when the expected array is missing, since getJSONArray then throws and the catch
		// only logs.
		int count=0;
		try {
			JSONArray list=null;
			switch (type) {
			case AGE:
				list=datas.getJSONArray("Ages");
				if(list!=null){
					count=list.length();	
				}
				break;
			case AREA:
				list=datas.getJSONArray("Areas");
				if(list!=null){
					// One extra row for the back link at position 0, so three areas give a count
					// of 4.
					count=list.length() + 1;	
				}
				break;
			case TOPIC:
				list=datas.getJSONArray("Topics");
				if(list!=null){
					count=list.length() + 1;	
				}

				break;
			}
		} catch (JSONException e) {
			BCUtils.log(Level.SEVERE, e.getMessage());
		}
		
		return count;
	}

	@Override
	public Object getItem(int position) {
		// The position itself is the item; no JSON value is returned.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated on every call; convertView is not reused.
		View assessView = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.assessment_datas_dialog_item, null);
		
		TextView comment=(TextView)assessView.findViewById(R.id.text_assessment);
		try {
			switch (type) {
			case AGE:
				String textAge=datas.getJSONArray("Ages").getJSONObject(position).getString("name");
				comment.setText(textAge);
				comment.setTextColor(Color.BLACK);
				
				if(textAge.equals(age)){
					assessView.setBackgroundColor(Color.parseColor("#d9eefe"));
				}
				break;
			case AREA:
				// first row links back to the parent level
				if(0==position){
					comment.setText("< "+datas.getString("name"));	
					comment.setTextColor(Color.parseColor("#0000EE"));
					comment.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
				}else{
					// Rows after the back link are shifted by one, so position 1 shows Areas[0].
					String textArea=datas.getJSONArray("Areas").getJSONObject(position-1).getString("name");
					comment.setText(textArea);
					comment.setTextColor(Color.BLACK);
					if(textArea.equals(area)){
						assessView.setBackgroundColor(Color.parseColor("#d9eefe"));
					}
					
				}
				
				break;
			case TOPIC:
				if(0==position){
					comment.setText("< "+datas.getString("name"));
					comment.setTextColor(Color.parseColor("#0000EE"));
					comment.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
				}else{
					// Topics are read as plain strings, unlike Ages and Areas, which are objects
					// with a name.
					String textTopic=datas.getJSONArray("Topics").getString(position - 1);

					comment.setText(textTopic);
					comment.setTextColor(Color.BLACK);
					if(textTopic.equals(topic)){
						assessView.setBackgroundColor(Color.parseColor("#d9eefe"));
					}
					
				}
			
				
				break;
			}
		} catch (JSONException e) {
			BCUtils.log(Level.SEVERE, e.getMessage());
			e.printStackTrace();
			// A row whose data cannot be read is shown blank instead of breaking the list.
			comment.setText("");
		}
		
		return assessView;
	}

}
