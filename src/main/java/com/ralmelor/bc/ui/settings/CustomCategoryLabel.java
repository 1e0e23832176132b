/*
 * Keeps per-category custom titles in a lazily created single instance. When BCPreferences reports
 * the new customization enabled, reads and writes go through its per-category title calls.
 * Otherwise they use an in-memory map, which is parsed once from the "CustomLabel" JSON preference
 * and written back in full on every put.
 */
package com.ralmelor.bc.ui.settings;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ralmelor.bc.app.BCPreferences;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class CustomCategoryLabel
{
	private static CustomCategoryLabel INSTANCE = null;

	private HashMap<Integer, String> mapCatergoryLabel;

	private CustomCategoryLabel()
	{
	    String jsonLabels = BCPreferences.getStringSettings("CustomLabel", null);
        if (jsonLabels != null && !jsonLabels.equals("")) {
            Gson gson = new Gson();
            Type type = new TypeToken<Map<Integer, String>>(){}.getType();
            // The TypeToken makes keys come back as Integer, so lookups with an int category id
            // match after autoboxing.
            mapCatergoryLabel = gson.fromJson(jsonLabels, type);
        } else {
            mapCatergoryLabel = new HashMap<Integer, String>();
        }
	}



    public static CustomCategoryLabel getInstance()
	{
		if(INSTANCE == null)
			INSTANCE = new CustomCategoryLabel();
		
		return INSTANCE;
	}

	/**
	 * Returns null when no custom label was stored for the category.
	 */
	public String getCustomLabel(int catId)
	{
		return BCPreferences.hasNewCustomizationEnable() ? BCPreferences.getCustoTitleForCategory(catId)
				: mapCatergoryLabel.get(catId);
	}

	public void putCustomLabel(int catId, String label)
	{
		if(BCPreferences.hasNewCustomizationEnable()){
			BCPreferences.setCustoTitleForCategory(catId, label);
		}else {
			mapCatergoryLabel.put(catId, label);
			Gson gson = new Gson();
			// The whole map is serialized on each put; JSON object keys are strings, so
			// {3200:"Skills"} is stored as {"3200":"Skills"}.
			String jsonCategories = gson.toJson(mapCatergoryLabel);
			BCPreferences.setStringSettings("CustomLabel", jsonCategories);
		}
	}
}
