/*
 * Activity where the user chooses and orders the categories shown on the dashboard. The categories
 * array, loaded from and saved to BCPreferences, stores each category code with its sign as the
 * checked flag: positive means shown, negative means hidden. Ticking a row flips the sign, saves,
 * and recounts. Once three entries are positive, every unticked box is disabled. Dragging swaps
 * two entries and saves. A master checkbox turns the feature on and off and shows or hides the
 * list.
 */
package com.ralmelor.bc.ui.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralmelor.bc.R;
import com.ralmelor.bc.app.BCPreferences;
import com.ralmelor.bc.core.BCStatus;
import com.ralmelor.bc.ui.BCActivity;
import com.ralmelor.widgets.TouchListView;

public class CustomizeDashboard extends BCActivity implements View.OnClickListener, TouchListView.DropListener{
	private Integer[] categories;
	private TouchListView list;
	private LayoutInflater mInflater;
	/**
	 * Set by recalcIndexLimit. getView reads it to disable unticked boxes once the limit is
	 * reached.
	 */
	private boolean maxItemsChecked;
	private CheckBox custoEnable;
	
	public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customizedashboardlayout);
        
        mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        list = (TouchListView)findViewById(R.id.customizeDashboardEnableList);
        list.setDropListener(this);
        custoEnable = (CheckBox) findViewById(R.id.customizeDashboardEnableCheckbox);
        custoEnable.setChecked(BCPreferences.isDashBoardCustomizationEnable());
        
        initCategories();
        recalcIndexLimit();
        resetList();
        updateListVisibility();

	}
	
	private void initCategories(){
		categories = BCPreferences.getDashBoardCustomizationItems();
	}
	
	protected void resetList(){
		// Reuses convertView when there is one. Every field and listener is reset each call, so
		// recycled rows never keep another row's state.
		ArrayAdapter<Integer> adapter = new ArrayAdapter<Integer>(this, R.layout.listitem_customizehome, R.id.content, categories){
			public View getView(int position, View convertView, ViewGroup parent){
				View vi = convertView;
				if(convertView == null){
					vi = mInflater.inflate(R.layout.listitem_customizehome, parent, false);
				}
				
				final int row = position;
				
				int category = getCategoryForRow(row);
				
				((ImageView)vi.findViewById(R.id.icon)).setImageBitmap(BCStatus.getIcon(category));
				((TextView)vi.findViewById(R.id.name)).setText(BCStatus.getCategoryLabel(category));
				((TextView)vi.findViewById(R.id.name)).setTextColor(0xFF000000);
				
				CheckBox check = ((CheckBox)vi.findViewById(R.id.check));
				check.setChecked(isRowChecked(row));
				// Ticked boxes stay enabled when the limit is reached, so the user can still
				// untick one to make room.
				if(!check.isChecked() && maxItemsChecked)check.setEnabled(false);
				else check.setEnabled(true);
				
				((CheckBox)vi.findViewById(R.id.check)).setOnClickListener(new View.OnClickListener(){
					public void onClick(View v) {
						// a negative value marks a category as unchecked
						categories[row] = -categories[row];
						save();
						// recalcIndexLimit ends with resetList, so every row's enabled state is
						// refreshed after the toggle.
						recalcIndexLimit();
					}
				});
				
				
				return vi;
			}
		};
		list.setAdapter(adapter);
	}
	
	protected boolean isRowChecked(int row) {
		if(row >= 0 && row < categories.length && categories[row] > 0)return true;
		else return false;
	}

	/**
	 * Returns the code without its sign. A row out of range or null gives 0.
	 */
	protected int getCategoryForRow(int row) {
		int category;
		if(row >= 0 && row < categories.length && categories[row] != null)category = categories[row];
		else category = 0;
		if(category > 0)return category;
		else return -category;
	}

	/**
	 * Swaps the two entries, keeping their signs, so a category's checked state moves with it.
	 */
	public void drop(int from, int to) {
		Integer tmp = categories[from];
		categories[from] = categories[to];
		categories[to] = tmp;
		save();
		resetList();
	}

	/**
	 * Only clicks on the master checkbox do anything here.
	 */
	public void onClick(View v){
		if(v.equals(custoEnable)){
			BCPreferences.setDashBoardCustomizationEnable(custoEnable.isChecked());
	        updateListVisibility();
		}
	}
	
	protected void updateListVisibility() {
		if(custoEnable.isChecked())list.setVisibility(View.VISIBLE);
		else list.setVisibility(View.GONE);
	}
	
	/**
	 * Counts positive entries. For example, [300,-200,400,500] gives 3, which reaches max and
	 * locks the unticked rows.
	 */
	protected void recalcIndexLimit(){
		final int max = 3;
		int count = 0;
		for(int i = 0; i < categories.length; i++){
			if(categories[i] > 0)count++;
		}
		if(count >= max)maxItemsChecked = true;
		else maxItemsChecked = false;
		resetList();
	}

	protected void save() {
		BCPreferences.setDashBoardCustomizationItems(categories);
	}
}
