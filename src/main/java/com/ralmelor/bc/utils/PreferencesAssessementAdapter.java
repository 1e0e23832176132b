/*
 * Adapts one level of an assessment preferences JSON tree to a list of buttons. The type chooses
 * whether the rows are the areas, the ages, or the topics of the area at the given index. Row taps
 * and delete taps report the row position to the listener, which owns any change to the data.
 */
package com.ralmelor.bc.utils;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.ralmelor.bc.R;
import com.ralmelor.bc.ui.settings.CustomizeAssessmentListener;

import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

public class PreferencesAssessementAdapter extends BaseAdapter {

	private JSONObject datas;
	private AssesmentStatus type;
	private static LayoutInflater inflater = null;
	private int index;
	private Context context;
	private CustomizeAssessmentListener listener;

	public PreferencesAssessementAdapter(Context context, CustomizeAssessmentListener listener, JSONObject datas, AssesmentStatus type, int index) {
		this.datas = datas;
		this.type = type;
		this.context = context;
		this.index = index;
		this.listener = listener;
	}

	/**
	 * Any JSON error, such as a missing key or an out-of-range index, is logged and yields 0 rows;
	 * a type with no case also gives 0.
	 */
	public int getCount() {
		int count = 0;
		try{
			switch (type) {
			case TOPIC:
				count = datas.getJSONArray("Areas").getJSONObject(index).getJSONArray("Topics").length();
				break;
			case AGE:
				count = datas.getJSONArray("Ages").length();
				break;
			case AREA:
				count = datas.getJSONArray("Areas").length();
				break;
			default:
				break;
			}
		}catch(JSONException e){
			BCUtils.log(Level.SEVERE, e.getMessage());
		}
		return count;
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, final ViewGroup parent) {

		// A new row is inflated on every call, so convertView is never reused; "layout_inflater"
		// is the value of Context.LAYOUT_INFLATER_SERVICE.
		View vi = ((LayoutInflater)context.getSystemService("layout_inflater")).inflate(R.layout.listitem_customize, null);
        Button tv = (Button)vi.findViewById(R.id.content);
        tv.setTextSize(15);
		try {
			switch (type) {
			case TOPIC:
				// Topics are plain strings, whereas ages and areas are objects whose label is
				// their "name" field.
				String textTopic = datas.getJSONArray("Areas").getJSONObject(index).getJSONArray("Topics").getString(position);
				tv.setText(textTopic);
				tv.setTextColor(Color.BLACK);
				break;
			case AGE:
				String textAge = datas.getJSONArray("Ages").getJSONObject(position).getString("name");
				tv.setText(textAge);
				tv.setTextColor(Color.BLACK);
				// Age rows cannot be removed or dragged, so the delete and grabber views are
				// hidden.
				vi.findViewById(R.id.delete).setVisibility(View.GONE);
				vi.findViewById(R.id.grabber).setVisibility(View.GONE);

				break;
			case AREA:
				String textArea = datas.getJSONArray("Areas").getJSONObject(position).getString("name");
				tv.setText(textArea);
				tv.setTextColor(Color.BLACK);
				break;
			default:
				break;
			}
			// Listeners are attached only after the text lookup has succeeded; on a JSON error the
			// row is returned blank and without click handling.
			tv.setOnClickListener(new View.OnClickListener(){

				public void onClick(View v) {
					listener.onClick(position);
				}
				
			});
			
			vi.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener(){

				public void onClick(View v) {
					listener.onRemove(position);
				}
				
			});
		} catch (JSONException e) {
			BCUtils.log(Level.SEVERE, e.getMessage());
			e.printStackTrace();
			tv.setText("");
		}
		return vi;
	}
}
