/*
 * Edits the home-screen layout for one kid, or for all kids when customization is shared: the
 * order and checked state of category buttons, the number of rows, and the background and button
 * colours. Categories are int codes whose sign carries the checked state (positive shown, negative
 * hidden), stored as a ';'-joined string. The static getters pick either the newer BCPreferences
 * customization store or legacy per-kid keys. Each setter first records the change in the current*
 * fields and then calls sendCustomizationToServer, which reads those fields to queue a JSON entry
 * on BCSynchronizer. getCategories also sets the static hideBottle/hideFeed flags that resetList
 * later reads.
 */
package com.ralmelor.bc.ui.settings;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralmelor.bc.BCApplication;
import com.ralmelor.bc.R;
import com.ralmelor.bc.app.BCPreferences;
import com.ralmelor.bc.app.BCSynchronizer;
import com.ralmelor.bc.core.BCKid;
import com.ralmelor.bc.core.BCStatus;
import com.ralmelor.bc.core.BCUser;
import com.ralmelor.bc.ui.BCActivity;
import com.ralmelor.bc.ui.HomeActivity;
import com.ralmelor.bc.ui.enums.ColorPickerType;
import com.ralmelor.bc.utils.BCUtils;
import com.ralmelor.bc.utils.CustomizationHelper;
import com.ralmelor.widgets.ColorPickerDialog;
import com.ralmelor.widgets.ColorPickerListener;
import com.ralmelor.widgets.TouchListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class CustomizeHome extends BCActivity implements TouchListView.DropListener, ColorPickerListener 
{
	/**
	 * Values for currentAction; they select which JSON builder sendCustomizationToServer uses.
	 */
	private static final int ACTION_BACKGROUND = 0;
	private static final int ACTION_BUTTON = 1;
	private static final int ACTION_NBOFROW = 2;	
	private static final int ACTION_CATEGORIES = 3;
	private static final int ACTION_SAME_CUSTO = 4;
	
	
	/**
	 * Set by getCategories from the relative order of codes 300 and 2400, and read by resetList to
	 * hide one of the two rows; being static, they keep the result of the last getCategories call.
	 */
	static boolean hideBottle = false;
	static boolean hideFeed = false;
	
	/**
	 * Defaults used when the new home-page customization is off. A negative entry starts
	 * unchecked.
	 */
	static final int[] defaultCustoOld = {
									300, 350, 400,
									500, 700, 2300,
									1300, 1100, 2600,
									600, 2200, 200,
									100, 900, 1000,
									1200, 2500, 2700,
									-800, -2000, -1400,
									-1500, -1600,
									-1700, -1800, -1900 };

	/**
	 * Defaults passed to BCStatus.getAllCategoriesWithNew for a parent user, or when there is no
	 * active user. It holds the same 26 codes as the nanny list, in a different order, with 350
	 * and 2200 checked.
	 */
	static final int[] defaultCustoParent = {
									300, 350, 400,
									500, 600, 700,
									2300, 1100, 1300,
									1000, 2600, 2200,
									1200, 900, 200,
									2500, 2700, 100,
									-800, -1400, -1500,
									-1600, -1700,
									-1800, -1900, -2000 };
	
	/**
	 * Nanny defaults: the same codes as the parent list, but with 350 and 2200 unchecked.
	 */
	static final int[] defaultCustoNanny = {
										300, 	200, 		400,
										500, 		600, 				700,
										2300, 		1100, 			100,
										1000, 		2600, 	1200,
										900, 	1300, 				2500,
										2700, 	-350, 	-2200,
										-800, 	-1400, 		-1500,
										-1600, 		-1700, 			-1800,
										-1900, -2000
									};
	LayoutInflater mInflater;

	/**
	 * True until the spinner's first selection callback, so the initial selection made during
	 * setup is not saved.
	 */
	boolean firstSpinnerSelection;
	BCKid kid;
	Spinner spinnerNrOfRows;
    /**
     * The categories of the edited kid in display order, signed as checked or unchecked. The
     * adapter, the checkbox listeners, drop and save all index into this same array.
     */
    Integer[] categories;
    TouchListView list;
    
    /**
     * The last change made, captured just before sendCustomizationToServer reads it.
     */
    int currentAction, currentColor, currentNbOfRow;
    String currentCategories;
    
    /**
     * Passes the kid id as the "kid" query parameter of the intent's data URI, which initKid
     * parses back. With a null kid there is no URI, and the activity edits the shared settings.
     */
    public static void startActivity(Context context, BCKid pKid)
    {
    	Intent intent = new Intent(context, CustomizeHome.class);
    	
    	if (pKid != null)
    	{
    		intent.setData(Uri.parse("content://editkid?kid="+pKid.kidId));
		}
    	
    	context.startActivity(intent);    	
    }
    
    /**
     * Returns null when there is no data URI or no kid parameter. A non-numeric parameter makes
     * Long.parseLong throw NumberFormatException.
     */
    protected BCKid initKid()
	{
		BCKid result = null;

		Intent intent = getIntent();
		Uri intentUri = (intent != null) ? intent.getData() : null;
		String param = (intentUri == null) ? null : intentUri.getQueryParameter("kid");

		if (param != null)
		{
			long kidId = Long.parseLong(param);
			result = BCUser.getActiveUser().getKid(kidId);
		}

		return result;
	}    
	
	/**
	 * Rejects a code only when its feature is unavailable: 900 or -900 without map, 1000 or -1000
	 * without photo, and only positive 1200 without call. Every other code passes.
	 */
	public static boolean canAdd(boolean map, boolean photo, boolean call, int cat)
    {
    	boolean canAdd = true;
    	
    	if (!map && (cat == 900 || cat == -900))
    	{
    		canAdd = false;
    	}
    	else if (!photo && (cat == 1000 || cat == -1000))
    	{
    		canAdd = false;
    	}
    	else if (!call && (cat == 1200))
    	{
    		canAdd = false;
    	}
    	else
    	{
    		canAdd = true;
		}
    	
    	return canAdd;
    }
	
	/**
	 * Builds the ordered, signed category list. It starts from the stored string if there is one,
	 * else from the defaults filtered by canAdd. With canModifyServerPref it then removes
	 * unavailable or retired codes and merges 2400 into 300.
	 */
	public static Integer[] getCategories(BCKid kid, boolean canModifyServerPref)
    {
		boolean hasMap = BCApplication.hasMap();
		boolean hasPhoto = BCApplication.hasPhoto();
		boolean canCall = BCApplication.canCall();
		
		BCUser user = BCUser.getActiveUser();
		boolean userIsParent = (user == null || user.userType == 1);
		

		int[] fullList;
		if (BCPreferences.isNewHomePageCusto())
		{
			fullList = BCStatus.getAllCategoriesWithNew(userIsParent ? defaultCustoParent : defaultCustoNanny);
		}
		else
		{
			fullList = defaultCustoOld;
		}
		
    	// max is the number of entries expected from the defaults after the unavailable features
    	// are removed. For example, the 26 old defaults without map give 25.
    	int max = fullList.length;
    	if (!hasMap)
    		--max;
    	if (!hasPhoto)
    		--max;
    	if (!canCall)
    		--max;

    	String stored = CustomizeHome.getCategoriesForKid(kid);
    	String[] settings = (stored != null) ? stored.split(";") : null;
    	// A stored list shorter than max gets 1200 appended, unless 1200 or -1200 is already in
    	// it. For example, "300;350" with max 25 becomes 300, 350, 1200.
    	if (settings != null && settings.length < max)
    	{
    		String[] tmp = new String[settings.length + 1];
    		for (int i = 0; i < settings.length; ++i)
    		{
    			tmp[i] = settings[i];
    			int cat = Integer.valueOf(settings[i]);
    			if (cat == 1200 || cat == -1200)
    			{
    				tmp = null;
    				break;
    			}
    		}
    		if (tmp != null)
    		{
    			tmp[tmp.length-1] = Integer.toString(1200);
    			settings = tmp;
    		}
    	}
    	
    	// Stored codes that fail canAdd are dropped. Codes missing from the stored list are
    	// appended unchecked. Continuing the example, 300, 350, 1200 becomes 300, 350, 1200,
    	// -2600, -2000, -2700, plus the feature-gated codes.
    	List<Integer> list = new ArrayList<Integer>();
    	if (settings != null)
    	{
    		boolean hasNotes=false, hasCup=false, hasCall = false, hasIncident=false, hasHealthNeeds=false, hasBehaviors=false, hasAssessment = false;
    		for (int i = 0; i < settings.length; ++i)
    		{
    			int cat = Integer.valueOf(settings[i]);
    			if (canAdd(hasMap, hasPhoto, canCall, cat))
    			{
    				list.add(cat);
    			}
    			
    			if (cat == 2600 || cat == -2600)
    				hasNotes = true;
    			if (cat == 2700 || cat == -2700)
    				hasCup = true;
    			if (cat == 1200 || cat == -1200)
    				hasCall = true;
    			if (cat == 2900 || cat == -2900)
    				hasIncident = true;
    			if (cat == 3000 || cat == -3000)
    				hasHealthNeeds = true;
    			if (cat == 3100 || cat == -3100)
    				hasBehaviors = true;
    			if (cat == 3200 || cat == -3200)
    				hasAssessment = true;
    		}

    		// -2000 is appended only together with -2600, driven by the notes flag alone.
    		if (!hasNotes)
    		{
    			list.add(-2600);
    			list.add(-2000);
    		}
    		if (!hasCup)
    			list.add(-2700);
    		if (!hasCall)
    			list.add(-1200);
    		
    		if (BCPreferences.isNewCategoriesFeatureAvailable())
    		{
    			if (!hasIncident)
    				list.add(-2900);
    			if (!hasHealthNeeds)
    				list.add(-3000);
    			if (!hasBehaviors)
    				list.add(-3100);
    		}
    		
    		if (BCPreferences.isAssessmentFeatureAvailable())
    		{
        		if (!hasAssessment)
        			list.add(-3200);
    		}
    	}
    	else
    	{
        	for (int i = 0; i < fullList.length; ++i)
        	{
        		if (canAdd(hasMap, hasPhoto, canCall, fullList[i]))
        		{
        			list.add(fullList[i]);
        		}
        	}
    	}
    	
    	// Only the positive codes are searched. Whichever of 300 and 2400 comes later is marked
    	// hidden: with 300 at index 1 and 2400 at index 5, hideFeed becomes true.
    	if (list.indexOf(300) != -1 && list.indexOf(2400) != -1)
    	{
    		if (list.indexOf(300) < list.indexOf(2400))
    		{
    			hideFeed = true;
    			hideBottle = false;
    		}
    		else
    		{
    			hideBottle = true;
    			hideFeed = false;
    		}
    	}
    	
    	if (canModifyServerPref)
    	{
    		// indexOf returns an int, so these calls remove by position and not by Integer value.
    		// Each check runs once, so only the first occurrence of a code is removed.
    		if (!canCall && list.indexOf(1200) != -1)
    			list.remove(list.indexOf(1200));
    		
        	if (!hasPhoto && list.indexOf(1000) != -1)
        		list.remove(list.indexOf(1000));

    		if (!hasMap && list.indexOf(900) != -1)
        		list.remove(list.indexOf(900));

    		if (list.indexOf(1) != -1)
        		list.remove(list.indexOf(1));

			if (list.indexOf(2800) != -1)
        		list.remove(list.indexOf(2800));

			if (list.indexOf(1010) != -1)
        		list.remove(list.indexOf(1010));

    		if (list.indexOf(1020) != -1)
        		list.remove(list.indexOf(1020));

    		if (hideBottle && list.indexOf(300) != -1)
        		list.remove(list.indexOf(300));

    		if (hideFeed && list.indexOf(2400) != -1)
        		list.remove(list.indexOf(2400));

    		// Puts 300 into 2400's position and then deletes 2400. After the insertion, indexOf
    		// finds 2400 one slot further along. A 2400 at index 0 is left unchanged.
    		if (list.indexOf(2400) > 0)
    		{
    			list.add(list.indexOf(2400), 300);
    			list.remove(list.indexOf(2400));
    		}
    	}	
    	
    	return (Integer[])list.toArray(new Integer[list.size()]);
    }
	
	/**
	 * The legacy flag is stored inverted, so a missing "HomeCustoDiffForEachKid" (default false)
	 * means the customization is shared.
	 */
	static public boolean isSameCustoForAllKids()
	{
		boolean result = false;
		if (BCPreferences.hasNewCustomizationEnable())
		{
			result = BCPreferences.getCustoSameCusto();
		}
		else
		{
			result = BCPreferences.getBooleanSettings("HomeCustoDiffForEachKid", false) == false;
		}
		
		return result;
	}
	
	public static void setSameCustoForAllKids(boolean state)
	{
		if (BCPreferences.hasNewCustomizationEnable())
		{
			BCPreferences.setCustoSameCusto(state);
		}
		else
		{
			BCPreferences.setBooleanSettings("HomeCustoDiffForEachKid", !state);
		}
	}
	
	/**
	 * Kid id 0 stands for the shared settings: ("HomeCustomization", 42) gives
	 * "HomeCustomization-42", while id 0 gives the bare key.
	 */
	static public String getPrefKeyForKid(String key, long kidId)
	{
		return (kidId != 0) ? key+"-"+kidId : key; 
	}

	/**
	 * Per-kid keys are read only when customization is not shared. A missing per-kid value falls
	 * back to the shared key and then to defaultValue.
	 */
	static public String getStringSettingsForKid(String key, long kidId, String defaultValue)
	{
		String result = null;

		if (!isSameCustoForAllKids())
		{
			String kidKey = getPrefKeyForKid(key, kidId);
			result = BCPreferences.getStringSettings(kidKey, null);
		}

		if (result == null)
		{
			result = BCPreferences.getStringSettings(key, defaultValue);
		}

		return result;
	}

	/**
	 * Uses the per-kid key only if it exists in the preferences, and otherwise reads the shared
	 * key.
	 */
	static public long getLongSettingsForKid(String key, long kidId, long defaultValue)
	{
		String kidKey = isSameCustoForAllKids() ? key : getPrefKeyForKid(key, kidId);
		if  (!BCPreferences.hasSettings(kidKey))
		{
			kidKey = key;
		}
		return BCPreferences.getLongSettings(kidKey, defaultValue);
	}

	/**
	 * Returns null when nothing is stored under the legacy key. getCategories then uses the
	 * defaults.
	 */
	static public String getCategoriesForKid(BCKid kid)
	{
		long kidId = (isSameCustoForAllKids() || kid == null) ? 0 : kid.kidId;
		
		String result;
		if (BCPreferences.hasNewCustomizationEnable())
		{
			result = BCPreferences.getCustoCategoriesForKid(kidId);
		}
		else
		{
			result = getStringSettingsForKid("HomeCustomization", kidId, null);
		}
		
		return result;
	}

	/**
	 * In the new store, the server entry is queued from currentCategories, which save sets before
	 * calling this.
	 */
	public void setCategoriesForKid(String value, BCKid kid)
	{
		long kidId = (isSameCustoForAllKids() || kid == null) ? 0 : kid.kidId;
		if (BCPreferences.hasNewCustomizationEnable())
		{
			sendCustomizationToServer();

			BCPreferences.setCustoCategoriesForKid(value, kidId);
		}	
		else
		{
			BCPreferences.setStringSettings(getPrefKeyForKid("HomeCustomization", kidId), value);
		}
	}

	static public int getNbOfRowsForKid(BCKid kid)
	{
		int result;
		long kidId = (isSameCustoForAllKids() || kid == null) ? 0 : kid.kidId;
		if (BCPreferences.hasNewCustomizationEnable())
		{
			result = BCPreferences.getCustoNbOfRowsForKid(kidId);
		}
		else
		{
			result = (int)getLongSettingsForKid("HomeCustoNrOfRows", kidId, 2);
		}
		return result; 
	}
	/**
	 * currentAction and currentNbOfRow must be set before sendCustomizationToServer, because it
	 * reads them to build the JSON.
	 */
	public void setNbOfRowsForKid(int value, BCKid kid)
	{
		currentAction = ACTION_NBOFROW;
		currentNbOfRow = value;
		
		long kidId = (isSameCustoForAllKids() || kid == null) ? 0 : kid.kidId;
		if (BCPreferences.hasNewCustomizationEnable())
		{
			sendCustomizationToServer();

			BCPreferences.setCustoNbOfRowsForKid(value, kidId);
		}
		else
		{
			BCPreferences.setLongSettings(getPrefKeyForKid("HomeCustoNrOfRows", kidId), value);
		}
	}

	/**
	 * A negative result means no colour was chosen: the legacy default is -1, and initColor then
	 * shows the default label.
	 */
	static public int getBackgroundColorForKid(BCKid kid)
	{
		int result;
		long kidId = (isSameCustoForAllKids() || kid == null) ? 0 : kid.kidId;
		if (BCPreferences.hasNewCustomizationEnable())
		{
			result = BCPreferences.getCustoBackgroundColorForKid(kidId);
		}
		else
		{
			result = (int)getLongSettingsForKid("HomeCustoBackground", kidId, -1);
		}
		return result; 
	}
	/**
	 * Updates the fields that sendCustomizationToServer reads before calling it, then stores the
	 * value.
	 */
	public void setBackgroundColorForKid(int value, BCKid kid)
	{
		currentAction = ACTION_BACKGROUND;
		currentColor = value;
		
		long kidId = (isSameCustoForAllKids() || kid == null) ? 0 : kid.kidId;
		if (BCPreferences.hasNewCustomizationEnable())
		{
			sendCustomizationToServer();

			BCPreferences.setCustoBackgroundColorForKid(value, kidId);
		}	
		else
		{
			BCPreferences.setLongSettings(getPrefKeyForKid("HomeCustoBackground", kidId), value);
		}
	}

	static public int getButtonsColorForKid(BCKid kid)
	{
		int result;
		long kidId = (isSameCustoForAllKids() || kid == null) ? 0 : kid.kidId;
		if (BCPreferences.hasNewCustomizationEnable())
		{
			result = BCPreferences.getCustoButtonsColorForKid(kidId);
		}
		else
		{
			result = (int)getLongSettingsForKid("HomeCustoButton", kidId, -1);
		}
		return result; 
	}
	/**
	 * Same order as the background setter: record the action and colour, queue the server entry,
	 * then store locally.
	 */
	public void setButtonsColorForKid(int value, BCKid kid)
	{
		currentAction = ACTION_BUTTON;
		currentColor = value; 
		
		long kidId = (isSameCustoForAllKids() || kid == null) ? 0 : kid.kidId;
		if (BCPreferences.hasNewCustomizationEnable())
		{
			sendCustomizationToServer();

			BCPreferences.setCustoButtonsColorForKid(value, kidId);
		}
		else
		{
			BCPreferences.setLongSettings(getPrefKeyForKid("HomeCustoButton", kidId), value);
		}
	}

	 @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.customizehome);
		
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Set before the listener is attached, so the first callback Android delivers for the
		// initial selection is ignored.
		firstSpinnerSelection = true;
		
		kid = initKid();
		
		((TextView)findViewById(R.id.backgroundColorLabel)).setText(BCUtils.getLabel(R.string.BackgroundColor)+":");
		((TextView)findViewById(R.id.buttonColorLabel)).setText(BCUtils.getLabel(R.string.ButtonColor)+":");

		initColor();
		
		list = (TouchListView)findViewById(R.id.list);
        list.setDropListener(this);
        list.setDivider(null);
      
    	// false keeps the unavailable and retired codes in the array; resetList renders those rows
    	// as invisible so that positions still match the stored order.
    	this.categories = CustomizeHome.getCategories(this.kid, false);
        
        resetList();

		spinnerNrOfRows = (Spinner) findViewById(R.id.nrOfRows);
        
		// A fourth row is only offered on tall screens
		Display display = getWindowManager().getDefaultDisplay();
		int height = display.getHeight();
		// display.getHeight() is in pixels, so the 800dp limit is converted to pixels before
		// comparing.
		int hlimit = BCUtils.dpToPixel(800);
		
		String[] levels = { "1", "2", "3"};
		List<String> levelList = new ArrayList<String>(Arrays.asList(levels));
		
		
		if (height > hlimit)
		{
			levelList.add("4");
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, levelList);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerNrOfRows.setAdapter(adapter);
		
		// The stored row count is 1-based, and the spinner position is 0-based. A stored 4 on a
		// shorter screen is out of range, so the spinner keeps position 0 without saving.
		int pos = getNbOfRowsForKid(kid) - 1;
		if (pos >= 0 && pos < levelList.size())
		{
			spinnerNrOfRows.setSelection(pos);
		}
		
		spinnerNrOfRows.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) 
				{
					if (!firstSpinnerSelection)
					{
						// Position 0 maps to one row. HomeActivity's enabled_buttons is then reset
						// to null so that the change is picked up.
						setNbOfRowsForKid(position+1, kid);
						if (HomeActivity.gMainActivity != null)
							HomeActivity.gMainActivity.enabled_buttons = null;
					}
					firstSpinnerSelection = false;
				}

			public void onNothingSelected(AdapterView<?> parentView) {}
		});
	
	}
	 
	/**
	 * Refreshes both colour buttons from the stored values. It is called at creation and after
	 * each colour pick.
	 */
	private void initColor()
	{
		int lColor;
		TextView lTextView;
		lColor = getBackgroundColorForKid(kid);
		lTextView = (TextView)findViewById(R.id.backgroundColorLabelDefault);
		if (lColor < 0)
		{
			lTextView.setVisibility(View.VISIBLE);
			((ImageButton)findViewById(R.id.backgroundColorButton)).setImageResource(R.drawable.white_bgnd);
		}
		else
		{
			lTextView.setVisibility(View.GONE);
			((ImageButton)findViewById(R.id.backgroundColorButton)).setImageDrawable(new ColorDrawable(BCPreferences.getColorNavBar(lColor)));
		}
		
		lColor = getButtonsColorForKid(kid);
		lTextView = (TextView)findViewById(R.id.buttonColorLabelDefault);
		// A negative value shows the "Default" label, and the MULTICOLOR index shows "Multicolor".
		// In both cases a white background image replaces a colour swatch.
		if (lColor < 0 || lColor == TypeButtonColor.MULTICOLOR.colorIndex)
		{
			
			lTextView.setVisibility(View.VISIBLE);
			lTextView.setText(lColor < 0 ? R.string.Default : R.string.Multicolor);
			((ImageButton)findViewById(R.id.buttonColorButton)).setImageResource(R.drawable.white_bgnd);
		}
		else
		{
			lTextView.setVisibility(View.GONE);
			((ImageButton)findViewById(R.id.buttonColorButton)).setImageDrawable(new ColorDrawable(BCPreferences.getColorButton(lColor)));
		}
	}
	
	/**
	 * Returns the unsigned code, or 0 for an out-of-range row or a null entry.
	 */
	protected int getCategoryForRow(int row)
	{
		int result = (row >= 0 && row < categories.length && categories[row] != null) ? categories[row] : 0;
		return (result > 0) ? result : -result;
	}
	protected boolean isRowChecked(int row)
	{
		return (row >= 0 && row < categories.length && categories[row] > 0);
	}	

	/**
	 * Rebuilds the adapter over the categories array, so it must be called again after the array
	 * is reordered.
	 */
	protected void resetList()
	{
    	ArrayAdapter<Integer> adapter = new ArrayAdapter<Integer>(this, R.layout.listitem_customizehome, R.id.content, categories)
        {
    		public View getView(int position, View convertView, ViewGroup parent)
			{
    			final int row = position;
				if (convertView == null)
				{
					mInflater.inflate(R.layout.listitem_customizehome, parent, false);
				}
				
    			int category = getCategoryForRow(row);
    			
    			View vi;
    			// Retired codes and the hidden one of 300/2400 still occupy a position but are
    			// inflated as GONE rows, so adapter positions stay equal to array indexes for drop
    			// and the checkbox listeners.
    			if (category == 1 || category == 2800 || category == 1010 || category == 1020
    				|| (category == 300 && hideBottle)
    				|| (category == 2400 && hideFeed) )
    			{
    				vi=mInflater.inflate(R.layout.listitem_customizehome_empty, parent, false);
    				vi.setVisibility(View.GONE);
    			}
    			else
    			{
    				// A visible 2400 is displayed with the icon and label of 300.
    				if (category == 2400)
    					category = 300;

    				vi=mInflater.inflate(R.layout.listitem_customizehome, parent, false);
    				
    				// setting the icon
    				((ImageView)vi.findViewById(R.id.icon)).setImageBitmap(BCStatus.getIcon(category));
    				
    				// setting the label
    				((TextView)vi.findViewById(R.id.name)).setText(BCStatus.getCategoryLabel(category));
    				
    				CheckBox check = (CheckBox) vi.findViewById(R.id.check);
    				check.setChecked(isRowChecked(row));
    				check.setOnClickListener(new View.OnClickListener()
    		        {
    		            public void onClick(View v)
    		            {
    		            	// Flipping the sign toggles the checked state in the array, and save
    		            	// persists it at once without rebuilding the list.
    		            	categories[row] = -categories[row];
    		            	save();
    		            }
    		        }
    		      );
    			}
    			
    			return vi;
			}
        };
        list.setAdapter(adapter);
	}

	/**
	 * Joins the signed codes with ';'; for example, {300, -350, 1200} gives "300;-350;1200". An
	 * empty array leaves value null.
	 */
	public void save()
	{
		
		currentAction = ACTION_CATEGORIES;
		
		String value = null;
		for (int category: categories)
		{
			if (value == null)
			{
				value = ((Integer)category).toString();
			}
			else
			{
				value += ";"+((Integer)category).toString();
			}
		}
		currentCategories = value;
		
		this.setCategoriesForKid(value, kid);
		if (HomeActivity.gMainActivity != null)
    		HomeActivity.gMainActivity.enabled_buttons = null;
	}    
    
    /**
     * Swaps the two entries rather than shifting the rows between them: dropping row 0 onto row 2
     * exchanges those two only. It saves before rebuilding the list.
     */
    public void drop(int from, int to)
	{
		Integer lCat = categories[from];
		categories[from] = categories[to];
		categories[to] = lCat;
		
		save();
		
		resetList();
	}
    
    public void onColorClick(View v)
    {
    	// Any view other than the background button opens the button-colour picker.
    	if (v == findViewById(R.id.backgroundColorButton))
    	{
    		Dialog lDialog = new ColorPickerDialog(this, ColorPickerType.BACKGROUND_COLOR, this);
    		lDialog.show();
    	}
    	else
    	{
    		Dialog lDialog = new ColorPickerDialog(this, ColorPickerType.BUTTON_COLOR, this);
    		lDialog.show();
    	}
    }

	/**
	 * Called back by ColorPickerDialog with the picked index. Only a button-colour change resets
	 * HomeActivity's enabled_buttons.
	 */
	@Override
	public void onReturnColor(int colorId, ColorPickerType widget)
	{
		switch (widget)
		{
			case BACKGROUND_COLOR:
				setBackgroundColorForKid(colorId, kid);
				break;
			case BUTTON_COLOR:
				setButtonsColorForKid(colorId, kid);
				if (HomeActivity.gMainActivity != null)
		    		HomeActivity.gMainActivity.enabled_buttons = null;
				break;
			default:
			    break;
		}
		
		initColor();
	}


	/**
	 * A null kid in the JSON means the setting applies to all kids. Colours are sent as the name
	 * of the enum constant for the stored index, not as the index.
	 */
	private void sendCustomizationToServer()
	{
		CustomizationHelper helper = new CustomizationHelper();
		BCKid myKid = isSameCustoForAllKids()?null:kid;
		JSONObject json = null;
		switch (currentAction)
		{
		case ACTION_CATEGORIES:
			  json = helper.buildHomeCategoriesForKid(myKid, currentCategories);
			break;
		case ACTION_NBOFROW:
			  json = helper.buildHomeNrOfRowsForKid(myKid,  currentNbOfRow);
			break;
		case ACTION_BACKGROUND:
			  json = helper.buildHomeBackgroundColorForKid(myKid,  TypeBackgroundColor.getColorForIndex(currentColor).name());
			break;
		case ACTION_BUTTON:
			  json = helper.buildHomeButtonColorForKid(myKid,  TypeButtonColor.getColorForIndex(currentColor).name());
			break;
		case ACTION_SAME_CUSTO:
			break;
		}

		 BCSynchronizer.getSynchronizer().addCustoEntryToSend(json);
	}

}
