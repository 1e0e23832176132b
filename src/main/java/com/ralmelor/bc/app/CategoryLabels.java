/*
 * Resolves the label arrays shown for each event category, preferring user customizations and
 * falling back to Android string-array resources. Customizations live in one static map, keyed by
 * the category for titles and by the negated category for texts. The map is filled from the
 * BCLabelCustomization file or, when BCPreferences reports the new customization enabled, reloaded
 * from preferences on each Context lookup. Saving writes back to whichever store is active.
 * Category 3200 texts are JSON objects that are merged by id into the assessment data read from
 * assets/assessment.json.
 */
package com.ralmelor.bc.app;

import android.app.Activity;
import android.content.Context;

import com.ralmelor.bc.R;
import com.ralmelor.bc.core.BCStatus;
import com.ralmelor.bc.utils.BCUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CategoryLabels
{
    /**
     * Positions within a category 100 label array. Lookups accept a customized array there only
     * when it has exactly five entries, one past DROPOFF_LAST_INDEX.
     */
    public static final int DROPOFF_TITLE_INDEX = 0;
    public static final int DROPOFF_MESSAGE_INDEX = 1;
    public static final int PICKUP_TITLE_INDEX = 2;
    public static final int PICKUP_MESSAGE_INDEX = 3;
    public static final int DROPOFF_LAST_INDEX = 4;

    static final String FILE_NAME = "BCLabelCustomization";
    
    /**
     * Null until init or a lookup fills it. Positive keys hold titles and negative keys hold
     * texts, e.g. 500 for sleep titles and -500 for sleep texts.
     */
    static HashMap<Integer, String[]> s_titlesAndText = null;
    
    /**
     * Reads the file only while the map is null, and leaves an empty map when the file yields
     * nothing, so later lookups can index it without null checks.
     */
    public static void init()
    {
        if (s_titlesAndText == null)
        {
            s_titlesAndText = (HashMap<Integer, String[]>)BCUtils.readFromFile(FILE_NAME);
        }
        if (s_titlesAndText == null)
        {
            s_titlesAndText = new HashMap<Integer, String[]>();
        }
    }
    
    public static String[] getLabelsTitle(int category, Context context, boolean isEdit)
    {
        return getLabels(category, context, true, isEdit);
    }
    
    public static String[] getLabelsText(int category, Context context, boolean isEdit)
    {
        return getLabels(category, context, false, isEdit);
    }
    
    /**
     * Returns only a customized array or null, never resource defaults. Unlike the Context
     * overload, it does not reload the map from preferences.
     */
    public static String[] getLabels(int category, boolean isTitle, boolean isEdit)
    {
        if (s_titlesAndText == null)
        {
            init();
        }
        int normalizeCategory = BCStatus.normalizeCategory(category);
        if (normalizeCategory != 400)
        {
            // categories normalized to 400 keep their own labels
            category = normalizeCategory;
        }
        String[] array = s_titlesAndText.get(isTitle ? category : (-category));
        // Rejects a missing array, an empty one unless editing, and a category 100 array whose
        // length is not 5. Example: a customized drop-off array with 4 entries gives null.
        if (array == null || (array.length <= 0 && !isEdit) || (category == 100 && array.length != 5))
        {
            array = null;
        }
        return array;
    }

    /**
     * Returns the stored assessment texts, kept under key -3200, each a JSON object string with an
     * id field.
     */
    private static String[] getCustoAssessment()
    {
        if (BCPreferences.hasNewCustomizationEnable())
        {
            s_titlesAndText = BCPreferences.getCustoLabelsTexts();
            if (s_titlesAndText == null)
            {
                s_titlesAndText = new HashMap<Integer, String[]>();
            }
        }
        if (s_titlesAndText == null)
        {
            init();
        }
        return s_titlesAndText.get(-3200);
    }

    /**
     * When the new customization is enabled, the map is replaced from preferences on every call,
     * discarding anything loaded from the file.
     */
    private static String[] getLabels(int category, Context context, boolean isTitle, boolean isEdit)
    {
        if (BCPreferences.hasNewCustomizationEnable())
        {
            s_titlesAndText = BCPreferences.getCustoLabelsTexts();
            if (s_titlesAndText == null)
            {
                s_titlesAndText = new HashMap<Integer, String[]>();
            }
        }
        if (s_titlesAndText == null)
        {
            init();
        }
        int normalizeCategory = BCStatus.normalizeCategory(category);
        if (normalizeCategory != 400)
        {
            // categories normalized to 400 keep their own labels
            category = normalizeCategory;
        }
        String[] array = s_titlesAndText.get(isTitle ? category : (-category));
        
        if (array == null || (array.length <= 0 && !isEdit) || (category == 100 && array.length != 5))
        {
            // Fallback arrays come from resources. Cases 3000, 2700, 403, 401, 300 and 100 use one
            // array for titles and texts alike, and text lookups for 3100 use a colour array.
            switch (category)
            {
                case 3000:
    				array = context.getResources().getStringArray(R.array.LabelsNeed);
                    break;

                // Any category without its own case falls back to the activity labels.
                default:
    				array = context.getResources().getStringArray(isTitle ? R.array.LabelsActivityTitle : R.array.LabelsActivityText);
                    break;
                    
                case 2700:
                {
                    array = context.getResources().getStringArray(R.array.LabelsCupTitle);
                    break;
                }
                    
                case 1400:
                {
                    array = context.getResources().getStringArray(isTitle ? R.array.LabelsSicknessTitle : R.array.LabelsSicknessText);
                    break;
                }

                case 1500:
                {
                    array = context.getResources().getStringArray(isTitle ? R.array.LabelsMedicineTitle : R.array.LabelsMedicineText);
                    break;
                }

                case 1600:
                {
                    array = context.getResources().getStringArray(isTitle ? R.array.LabelsVaccineTitle : R.array.LabelsVaccineText);
                    break;
                }

                case 3100:
                {
                    array = context.getResources().getStringArray(isTitle ? R.array.LabelsBehaviorTitle : R.array.LabelsBehaviorColor);
                    break;
                }

                case 600:
    				array = context.getResources().getStringArray(isTitle ? R.array.LabelsMoodTitle : R.array.LabelsMoodText);
                    break;
                
                case 500:
    				array = context.getResources().getStringArray(isTitle ? R.array.LabelsSleepTitle : R.array.LabelsSleepText);
                    break;
                    
                case 1300:
    				array = context.getResources().getStringArray(isTitle ? R.array.LabelsMilestoneTitle : R.array.LabelsMilestoneText);
                    break;

                case 403:
    				array = context.getResources().getStringArray(R.array.LabelsDiaperColor);
                    break;
                    
                case 401:
    				array = context.getResources().getStringArray(R.array.LabelsDiaperConsistency);
                    break;
                    
                case 200:
    				array = context.getResources().getStringArray(isTitle ? R.array.LabelsSolidTitle : R.array.LabelsSolidText);
                    break;
                    
                case 300:
    				array = context.getResources().getStringArray(R.array.LabelsBibTitle);
                    break;
                    
                case 100:
    				array = context.getResources().getStringArray(R.array.LabelsDropOff);
                    break;
                    
            }
        }
        return array;
    }
    
    /**
     * For category 3200, the single new entry in labels_text[0] is merged by id into the stored
     * list before saving: a stored entry with the same id is removed and the new one is appended.
     * Example: stored ids a, b plus a new b give a followed by the new b.
     */
    public static void saveLabelsTitleAndText(int category, String[] labels_title, String[] labels_text)
    {
    	if(category == 3200)
    	{
			try
			{
		    	// getCustoAssessment may replace the map from preferences as a side effect.
		    	String[] array = getCustoAssessment();
		    	JSONObject newJsonAge = new JSONObject(labels_text[0]);
		    	if(array != null && array.length >0)
		    	{
		    		List<String> list = new ArrayList<String>(Arrays.asList(array));
		    		int indexOf = -1;
		    		// The loop does not stop at a match, so when several entries share the id, the
		    		// last one is the one removed.
		    		for(int index =0; index < list.size(); index++)
		    		{
		    			if(new JSONObject(list.get(index)).getString("id").equals(newJsonAge.getString("id")))
		    			{
		    				indexOf = index;
		    			}
		    		}
		    		if(indexOf >=0)
		    		{
		    			list.remove(indexOf);
		    		}
		    		list.add(labels_text[0]);
		    		labels_text = list.toArray(labels_text);
		    	}
		    	
			}
			catch (JSONException e)
			{
				// On a JSON error, labels_text keeps its unmerged value and is still saved below.
				e.printStackTrace();
			}

    	}
        // Storage follows the active mode: preferences when the new customization is enabled,
        // otherwise the in-memory map plus the file.
        if (BCPreferences.hasNewCustomizationEnable())
        {
            if (s_titlesAndText == null)
            {
                s_titlesAndText = new HashMap<Integer, String[]>();
            }
            if (labels_title != null)
            {
                BCPreferences.setCustoLabelsForCategory(category, labels_title);
            }
            if (labels_text != null)
            {
                BCPreferences.setCustoTextsForCategory(-category, labels_text);
            }
        }
        else
        {
            if (s_titlesAndText == null)
            {
                init();
            }
            if (labels_title != null)
            {
                s_titlesAndText.put(category, labels_title);//titles
            }
            if (labels_text != null)
            {
                s_titlesAndText.put(-category, labels_text);//text
                // The file is rewritten only when texts are given, so a titles-only call changes
                // the map in memory alone.
                BCUtils.writeToFile(FILE_NAME, s_titlesAndText);
            }
        }
    }
    
    /**
     * Returns the asset JSON with each Ages entry replaced by the customized entry that shares its
     * id. Any JSON error yields null.
     */
    public static JSONObject loadAssessementDatas(Activity context)
    {
        JSONObject obj;
        try
        {
            obj = new JSONObject(loadJSONFromAsset(context));
            
            String[] array = getCustoAssessment();
            if(array != null && array.length >0)
            {
            	//Merge custo
    	    	for (int i = 0; i < obj.getJSONArray("Ages").length(); i++)
                {
    	    		JSONObject currentFileAge = obj.getJSONArray("Ages").getJSONObject(i);
    	    		for (int j = 0; j < array.length; j++)
    	            {
    	    			JSONObject currentLabelAge = new JSONObject(array[j]);
    	    			if(currentLabelAge.getString("id").equals(currentFileAge.getString("id")))
    	    			{
    	    				// put at index i replaces the entry in place, so the length and order
    	    				// of Ages are kept.
    	    				obj.getJSONArray("Ages").put(i, currentLabelAge);
    	    			}
                    }
    	    	}
            	
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            obj = null;
        }
        return obj;
    }
    
    /**
     *  Load the file assessment.json in the directory assets
     */
    public static String loadJSONFromAsset(Activity context) 
    {
        String json = null;
        try 
        {
            InputStream is = context.getAssets().open("assessment.json");
            // The buffer is sized from available() and filled by one read call before the bytes
            // are decoded as UTF-8.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            
            json = new String(buffer, "UTF-8");
            
        } 
        catch (IOException ex) 
        {
            ex.printStackTrace();
            
            return null;
        }
        return json;
    }
}
