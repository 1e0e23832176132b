/*
 * Supplies the rows for a category picker: getCategories builds an Integer array holding the
 * sentinel -1 followed by the status categories, and getViewWithImage draws one row per entry. The
 * -1 row shows the label passed to the constructor, in bold and without an icon. Every other row
 * shows that category's icon and label in the normal typeface.
 */
package com.ralmelor.bc.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralmelor.bc.R;
import com.ralmelor.bc.app.BCPreferences;
import com.ralmelor.bc.core.BCStatus;
import com.ralmelor.bc.utils.BCUtils;

public class AdapterCategoriesBase extends ArrayAdapter<Integer>
{
	LayoutInflater mInflater;
	
	/**
	 * Only a default, because the constructor always overwrites it with labelFirstRow.
	 */
	public int labelZero = R.string.labelsAllFilter;
	
	public AdapterCategoriesBase(Activity owner,int labelFirstRow, Integer[] objects)
	{
		super(owner, R.layout.listitem_category, R.id.name, objects);
		labelZero = labelFirstRow;
		mInflater = (LayoutInflater)owner.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	static public Integer[] getCategories()
	{
		int[] allCats=BCStatus.getAllCategoriesWithNew(BCStatus.ALL_STATUS_CATEGORIES);
		
		int nbCats=allCats.length;
		// the last category is left out for languages other than english and french
		if(!BCPreferences.lg.equals("en") && !BCPreferences.lg.equals("fr"))
			nbCats--;
		// One extra slot holds the -1 sentinel at index 0. For example, 10 categories in French
		// give an array of 11, while another language drops the last category and gives 9 plus the
		// sentinel, so 10.
		Integer[] categories = new Integer[nbCats+1];
		categories[0]=-1;
		for(int i=0;i<nbCats;i++)
			categories[i+1]=allCats[i];
		
		return categories;
	}
	
	public View getViewWithImage(int position, View convertView, ViewGroup parent)
	{
        View vi=convertView;       
        // A recycled row is reused as is, and a new one is inflated only when none is passed in.
        if(convertView==null)
            vi = mInflater.inflate(R.layout.listitem_category, parent,false);
        
        Integer category=getItem(position);
        
        TextView tv = (TextView)vi.findViewById(R.id.name);
        ImageView iv = (ImageView) vi.findViewById(R.id.icon);
        // The typeface is set in both branches because a recycled view may still carry the style
        // of the other kind of row.
        if(category==-1)
        {
        		iv.setImageBitmap(null);
            tv.setText(BCUtils.getLabel(labelZero));
            tv.setTypeface(Typeface.DEFAULT_BOLD);
        }
        else
        {
        	iv.setImageBitmap(BCStatus.getIcon(category));
        	tv.setText(BCStatus.getCategoryLabel(category));
        	tv.setTypeface(Typeface.DEFAULT);
        }
        
        return vi;
	}
}
