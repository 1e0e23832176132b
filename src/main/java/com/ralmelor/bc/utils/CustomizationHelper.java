/*
 * Converts home-screen and category-label customization between locally stored settings and JSON
 * payloads, and copies it into BCPreferences. The build methods read CustomizeHome settings for
 * the user (kid id 0) and each kid of the active user. They also read titles and labels for every
 * number in categoriesDefault, producing {"home":{...},"labels":{"categories":[...]}}. The
 * buildHome*ForKid methods and buildNewCategoryCustomization produce the same shape holding one
 * change. updateNewCustomizarion reads that shape back and writes each field present through
 * BCPreferences and CategoryLabels, while copyAllCustomization writes current settings into
 * BCPreferences without JSON.
 */
package com.ralmelor.bc.utils;

import com.ralmelor.bc.app.BCPreferences;
import com.ralmelor.bc.app.CategoryLabels;
import com.ralmelor.bc.core.BCKid;
import com.ralmelor.bc.core.BCUser;
import com.ralmelor.bc.ui.HomeActivity;
import com.ralmelor.bc.ui.settings.CustomCategoryLabel;
import com.ralmelor.bc.ui.settings.CustomizeHome;
import com.ralmelor.bc.ui.settings.TypeBackgroundColor;
import com.ralmelor.bc.ui.settings.TypeButtonColor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomizationHelper {
	
	public static final String PARAM_CUSTO = "custo";
	
	public static final String PARAM_LASTCUSTO = "lastCusto";
	public static final String PARAM_NEWCUSTO = "newcusto";
	
	/**
	 * Top-level keys of the payload: "home" holds the shared flag and per-kid entries, "labels"
	 * wraps the array of category entries.
	 */
	private static final String PARAM_HOME = "home";
	private static final String PARAM_LABELS = "labels";
	
	/**
	 * Keys inside "home": a boolean applied to all kids and the array of per-kid entries.
	 */
	private static final String PARAM_SAME = "same";
	private static final String PARAM_KIDS = "kids";
	
	/**
	 * Keys of one kid entry; id 0 stands for the user's own settings rather than a kid.
	 */
	private static final String PARAM_ID = "id";
	private static final String PARAM_BACKGROUND_COLOR = "background_color";
	private static final String PARAM_BUTTON_COLOR = "button_color";
	private static final String PARAM_NR_OF_ROW = "nb_of_row";
	private static final String PARAM_CATEGORIES = "categories";
	
	/**
	 * Keys of one category entry; "values" holds objects whose fields ("t", "d", "c") depend on
	 * the category number.
	 */
	private static final String PARAM_CATEGORY = "category";
	private static final String PARAM_TITLE = "title";
	private static final String PARAM_VALUES = "values";
	
	/**
	 * Category numbers walked, in this order, when building labels, copying, and filling in hidden
	 * home categories; the labels array follows this order.
	 */
	int[] categoriesDefault = {300,400,500,600,700,2300,1100,1300,1000,2600,2200,1200,900,200,350,2500,2700,100,800,1400,1500,1600,1700,1800,1900,2000,3000,3100,3200};
	
	/**
	 * The result may be partial: if an exception occurs after "home" is set, "home" stays and the
	 * error is only logged. "labels" is left out when no category produced any content.
	 */
	public JSONObject buildAllCustomization() {
		JSONObject result = new JSONObject();
		try {
			result.put(PARAM_HOME, buildHomeForActiveUser());
			JSONObject categories;
			categories = new JSONObject();
			JSONArray arrayCategories = buildAllTitleAndLabel();
			if (arrayCategories != null && arrayCategories.length() > 0) {
				categories.put(PARAM_CATEGORIES, arrayCategories);
				result.put(PARAM_LABELS, categories);
			}
		} catch (Exception e) {
			BCUtils.log(Level.SEVERE, "Error buildAllCustomization : ", e);
		}
		return result;
	}
	
	//HOME
	private JSONObject buildHomeForActiveUser() {
		JSONObject result = new JSONObject();
		try {
			
			boolean same = CustomizeHome.isSameCustoForAllKids();
			result.put(PARAM_SAME, same);
			
			JSONArray kidsArray = new JSONArray();
			
			//For User
			JSONObject kid0Result = buildKid(null);
			if (kid0Result != null) {
				kidsArray.put(kid0Result);
			}
			
			// BCUser.getActiveUser() must return a user; otherwise the exception is logged and the
			// result lacks the kids array.
			if (BCUser.getActiveUser().kids != null) {
				
				for (int i = 0; i < BCUser.getActiveUser().kids.size(); i++) {
					BCKid kid = BCUser.getActiveUser().kids.get(i);
					
					JSONObject kidResult = buildKid(kid);
					if (kidResult != null) {
						kidsArray.put(kidResult);
					}
				}
			}
			result.put(PARAM_KIDS, kidsArray);
		} catch (Exception e) {
			BCUtils.log(Level.SEVERE, "Error buildHomeForActiveUser : ", e);
		}
		return result;
	}
	
	
	private JSONObject buildKid(BCKid kid) {
		JSONObject kidResult = new JSONObject();
		try {
			long kidId;
			if (kid == null) {
				kidId = 0;
			}
			else {
				kidId = kid.kidId;
			}
			// -1 is the default meaning "not stored", so each field is added only when a value
			// exists.
			long nbOfRows = CustomizeHome.getLongSettingsForKid("HomeCustoNrOfRows", kidId, -1L);
			if (nbOfRows != -1L) {
				kidResult.put(PARAM_NR_OF_ROW, nbOfRows);
			}
			
			long backgroundColor = CustomizeHome.getLongSettingsForKid("HomeCustoBackground", kidId, -1L);
			if (backgroundColor != -1L) {
				// Stored values are indexes; the payload carries the color strings from
				// getColorForIndex, which updateNewHome maps back with getIndexForColor.
				kidResult.put(PARAM_BACKGROUND_COLOR, TypeBackgroundColor.getColorForIndex((int) backgroundColor));
			}
			
			long buttonsColors = CustomizeHome.getLongSettingsForKid("HomeCustoButton", kidId, -1L);
			if (buttonsColors != -1L) {
				kidResult.put(PARAM_BUTTON_COLOR, TypeButtonColor.getColorForIndex((int) buttonsColors));
			}
			
			
			String categories = CustomizeHome.getStringSettingsForKid("HomeCustomization", kidId, null);
			if (categories != null) {
				
				List<String> listCategories = new ArrayList<String>();
				listCategories.addAll(Arrays.asList(categories.split(";")));
				
				// Keeps only positive numbers, e.g. "300;-400;;500" becomes "300;500"; a
				// non-numeric entry makes parseInt throw, which the catch below logs.
				CollectionUtils.filter(listCategories, new Predicate<String>() {
					public boolean evaluate(String object) {
						return (object != null && !object.isEmpty() && Integer.parseInt(object)>0);
					}
				});
					
				if (listCategories != null && listCategories.size() > 0) {
					
					String categoriesFiltered = 	StringUtils.join(listCategories,";");
					
					kidResult.put(PARAM_CATEGORIES, categoriesFiltered);
				}
				
			}
			
			// The id is added last and only when some setting exists, so a kid with nothing stored
			// yields null instead of an entry holding only an id.
			if (kidResult.length() > 0) {
				kidResult.put(PARAM_ID, kidId);
			}
			else {
				kidResult = null;
			}
		} catch (Exception e) {
			BCUtils.log(Level.SEVERE, "Error buildKid : ", e);
		}
		return kidResult;
	}
	
	//LABEL
	private JSONArray buildAllTitleAndLabel() {
		JSONArray result = new JSONArray();
		for (int i = 0; i < categoriesDefault.length; i++) {
			JSONObject titleAndLabel = buildTitleAndLabel(categoriesDefault[i]);
			// Categories that yield an empty object (no title and no values) are skipped.
			if (titleAndLabel != null && titleAndLabel.length() > 0) {
				result.put(titleAndLabel);
			}
		}
		return result;
	}
	
	private JSONObject buildTitleAndLabel(int status) {
		String title = CustomCategoryLabel.getInstance().getCustomLabel(status);
		String[] labels = CategoryLabels.getLabels(status, true, true);
		String[] texts = CategoryLabels.getLabels(status, false, true);
		return buildTitleAndLabel(title, labels, texts, status);
	}
	
	private JSONObject buildTitleAndLabel(String title, String[] newLabels, String[] newTexts, int status) {
		JSONObject result = new JSONObject();
		try {
			
			// A null title falls back to the stored custom label, so callers of
			// buildNewCategoryCustomization may pass null.
			if (title == null) {
				title = CustomCategoryLabel.getInstance().getCustomLabel(status);
			}
			
			if (title != null) {
				result.put(PARAM_TITLE, title);
			}
			
			JSONArray custoLabels = new JSONArray();
			
			// "values" is written only for a non-negative category with labels or texts; a number
			// not listed in the switch gets an empty values array.
			if (status >= 0 && (newLabels != null || newTexts != null)) {
				switch (status) {
				// Category 100 sends only the texts, each as {"t": text}.
				case 100: {
					for (int i = 0; i < newTexts.length; i++) {
						JSONObject labels = new JSONObject();
						labels.put("t", newTexts[i]);
						custoLabels.put(labels);
					}
					break;
				}
				case 200:
				case 500:
				case 600:
				case 700:
				case 1300:
				case 1400:
				case 1500:
				// Labels and texts are sent as "t" and "d" pairs, the layout updateNewLabels reads
				// back for the same numbers.
				case 1600:{
					// Labels and texts are paired by index; a label without a matching text is
					// sent without "d".
					for (int i = 0; i < newLabels.length; i++) {
						JSONObject labels = new JSONObject();
						labels.put("t", newLabels[i]);
						if (i < newTexts.length) {
							labels.put("d", newTexts[i]);
						}
						custoLabels.put(labels);
					}
					break;
				}
				// These categories send labels only, each as {"t": label}.
				case 300:
				case 401:
				case 2700:
				case 3000: {
					for (int i = 0; i < newLabels.length; i++) {
						JSONObject labels = new JSONObject();
						labels.put("t", newLabels[i]);
						custoLabels.put(labels);
					}
					break;
				}
				// Only the first label is sent, capitalized unless it is "BM", e.g. "abc" becomes
				// "Abc"; updateNewLabels lowercases it again for 400 but not for 2500.
				case 400:
				case 2500: {
					JSONObject labels = new JSONObject();
					String tempString = newLabels[0];
					if (!tempString.equals("BM")) {
						tempString = StringUtils.capitalize(tempString);
					}
					labels.put("t", tempString);
					custoLabels.put(labels);
					break;
				}
				// Each label is paired with the text at the same index under "c"; texts must have
				// at least as many entries as labels, otherwise the exception goes to the catch
				// below.
				case 3100: {
					for (int i = 0; i < newLabels.length; i++) {
						JSONObject labels = new JSONObject();
						labels.put("t", newLabels[i]);
						labels.put("c", newTexts[i]);
						custoLabels.put(labels);
					}
					break;
				}
				// Each text must itself be JSON object text; it is parsed so the object is
				// embedded, and updateNewLabels turns it back into a string.
				case 3200:
					for (int i = 0; i < newTexts.length; i++) {
						custoLabels.put(new JSONObject(newTexts[i]));
					}
					break;
				}
				result.put(PARAM_VALUES, custoLabels);
			}
		} catch (Exception e) {
			BCUtils.log(Level.SEVERE, "Error buildTitleAndLabel : ", e);
			String custo = buidJSonError(title, newLabels, newTexts, status);
			BCUtils.showErrorAndAskToSendReport("Error when saving the customization : "+custo, HomeActivity.gMainActivity, e);
		}
		// "category" is added only to a non-empty result, so an empty object means there is
		// nothing to send for this number.
		if (result.length() > 0) {
			try {
				result.put(PARAM_CATEGORY, status);
			} catch (JSONException e) {
				BCUtils.log(Level.SEVERE, "Error buildTitleAndLabel : ", e);
				String custo = buidJSonError(title, newLabels, newTexts, status);
				BCUtils.showErrorAndAskToSendReport("Error when saving the customization : "+custo, HomeActivity.gMainActivity, e);
			}
		}
		return result;
	}
	
	public JSONObject buildNewCategoryCustomization(String title, String[] labels, String[] texts, int status) {
		JSONObject result = new JSONObject();
		try {
			
			JSONObject categories = new JSONObject();
			
			JSONArray categoryArray = new JSONArray();
			// Wraps one category entry in the same "labels" shape as buildAllCustomization; the
			// entry is added even if it came back empty.
			categoryArray.put(buildTitleAndLabel(title, labels, texts, status));
			
			categories.put(PARAM_CATEGORIES, categoryArray);
			
			result.put(PARAM_LABELS, categories);
			
		} catch (Exception e) {
			BCUtils.log(Level.SEVERE, "Error buildNewCategoryCustomization : ", e);
			String custo = buidJSonError(title, labels, texts, status);
			BCUtils.showErrorAndAskToSendReport("Error when saving the customization : "+custo, HomeActivity.gMainActivity, e);	
		}
		return result;
	}
	
	public JSONObject buildHomeNrOfRowsForKid(BCKid kid, int nbOfRows) {
		JSONObject result = new JSONObject();
		try {
			JSONObject home = new JSONObject();
			
			// A null kid maps to id 0, the user's own settings; the three methods below use the
			// same rule.
			long kidId;
			if (kid == null) {
				kidId = 0;
			}
			else {
				kidId = kid.kidId;
			}
			
			JSONArray kidsArray = new JSONArray();
			
			JSONObject kidResult = new JSONObject();
			// Produces {"home":{"kids":[{"id":...,"nb_of_row":...}]}}, a one-field change that
			// updateNewHome applies without touching other settings.
			kidResult.put(PARAM_ID, kidId);
			kidResult.put(PARAM_NR_OF_ROW, nbOfRows);
			kidsArray.put(kidResult);

			home.put(PARAM_KIDS, kidsArray);
			
			result.put(PARAM_HOME, home);
		} catch (Exception e) {
			BCUtils.log(Level.SEVERE, "Error buildHomeNrOfRowsForKid : ", e);
		}
		return result;
	}
	
	public JSONObject buildHomeBackgroundColorForKid(BCKid kid, String color) {
		JSONObject result = new JSONObject();
		try {
			JSONObject home = new JSONObject();
			
			long kidId;
			if (kid == null) {
				kidId = 0;
			}
			else {
				kidId = kid.kidId;
			}
			
			JSONArray kidsArray = new JSONArray();
			
			JSONObject kidResult = new JSONObject();
			kidResult.put(PARAM_ID, kidId);
			// The color string is sent as given; updateNewHome turns it into an index with
			// getIndexForColor.
			kidResult.put(PARAM_BACKGROUND_COLOR, color);
			kidsArray.put(kidResult);

			home.put(PARAM_KIDS, kidsArray);
			
			result.put(PARAM_HOME, home);
			
		} catch (Exception e) {
			BCUtils.log(Level.SEVERE, "Error buildHomeBackgroundColorForKid : ", e);
		}
		return result;
	}
	
	public JSONObject buildHomeButtonColorForKid(BCKid kid, String color) {
		JSONObject result = new JSONObject();
		try {
			JSONObject home = new JSONObject();
			
			long kidId;
			if (kid == null) {
				kidId = 0;
			}
			else {
				kidId = kid.kidId;
			}
			
			JSONArray kidsArray = new JSONArray();
			
			JSONObject kidResult = new JSONObject();
			kidResult.put(PARAM_ID, kidId);
			// Sent as a color string, turned into an index by TypeButtonColor.getIndexForColor on
			// update.
			kidResult.put(PARAM_BUTTON_COLOR, color);
			kidsArray.put(kidResult);

			home.put(PARAM_KIDS, kidsArray);
			
			result.put(PARAM_HOME, home);
			
		} catch (Exception e) {
			BCUtils.log(Level.SEVERE, "Error buildHomeButtonColorForKid : ", e);
		}
		return result;
	}
	
	public JSONObject buildHomeCategoriesForKid(BCKid kid, String categories) {
		JSONObject result = new JSONObject();
		try {
			JSONObject home = new JSONObject();
			
			long kidId;
			if (kid == null) {
				kidId = 0;
			}
			else {
				kidId = kid.kidId;
			}
			
			JSONArray kidsArray = new JSONArray();
			
			JSONObject kidResult = new JSONObject();
			kidResult.put(PARAM_ID, kidId);
			
			List<String> listCategories = new ArrayList<String>();
			// categories must be non-null; the same positive-number filter as buildKid applies,
			// and the kid entry is still sent with only its id when nothing remains.
			listCategories.addAll(Arrays.asList(categories.split(";")));
			
			CollectionUtils.filter(listCategories, new Predicate<String>() {
				public boolean evaluate(String object) {
					return (object != null && !object.isEmpty() && Integer.parseInt(object)>0);
				}
			});
				
			if (listCategories != null && listCategories.size() > 0) {
				
				String categoriesFiltered = 	StringUtils.join(listCategories,";");
				
				kidResult.put(PARAM_CATEGORIES, categoriesFiltered);
			}
			
			kidsArray.put(kidResult);

			home.put(PARAM_KIDS, kidsArray);
			result.put(PARAM_HOME, home);
			
		} catch (Exception e) {
			BCUtils.log(Level.SEVERE, "Error buildHomeCategoriesForKid : ", e);
		}
		return result;
	}
	
	public JSONObject buildHomeSame(boolean same) {
		JSONObject result = new JSONObject();
		try {
			JSONObject home = new JSONObject();
			
			// Carries only the shared flag, with no kids array.
			home.put(PARAM_SAME, same);
			
			result.put(PARAM_HOME, home);
			
		} catch (Exception e) {
			BCUtils.log(Level.SEVERE, "Error buildHomeSame : ", e);
		}
		return result;
	}
	
	public void updateNewCustomizarion(JSONObject newCusto) throws JSONException {
		// Home is applied before labels; an absent key is skipped, while a value of the wrong type
		// throws JSONException to the caller, possibly after home settings were already written.
		if (newCusto != null) {
			//HOME
			if (newCusto.has(PARAM_HOME)){
				JSONObject home = newCusto.getJSONObject(PARAM_HOME);
				updateNewHome(home);
			}
			
			//LABELS
			if (newCusto.has(CustomizationHelper.PARAM_LABELS)){
				JSONObject newLabels = newCusto.getJSONObject(CustomizationHelper.PARAM_LABELS);
				updateNewLabels(newLabels);
			}
		}
	}
	
	private void updateNewHome(JSONObject newHome) throws JSONException {
		if (newHome != null) {
			// Each field is written only when present, so partial payloads from the
			// buildHome*ForKid methods change just that setting.
			if (newHome.has(PARAM_SAME)) {
				BCPreferences.setCustoSameCusto(newHome.getBoolean(PARAM_SAME));
			}
			
			if (newHome.has(PARAM_KIDS)) {
				JSONArray kids = newHome.getJSONArray(PARAM_KIDS);
				for (int i = 0; i < kids.length(); i++) {
					JSONObject kid = kids.getJSONObject(i);
					// Every kid entry must have an id; getLong throws JSONException otherwise,
					// which stops the remaining entries.
					long kidId = kid.getLong(PARAM_ID);
					
					if (kid.has(PARAM_NR_OF_ROW)) {
						BCPreferences.setCustoNbOfRowsForKid(kid.getInt(PARAM_NR_OF_ROW), kidId);
					}
					
					if (kid.has(PARAM_BACKGROUND_COLOR)) {
						BCPreferences.setCustoBackgroundColorForKid(TypeBackgroundColor.getIndexForColor(kid.getString(PARAM_BACKGROUND_COLOR)), kidId);
					}
					
					if (kid.has(PARAM_BUTTON_COLOR)) {
						BCPreferences.setCustoButtonsColorForKid(TypeButtonColor.getIndexForColor(kid.getString(PARAM_BUTTON_COLOR)), kidId);
					}
					
					if (kid.has(PARAM_CATEGORIES)) {
						String categories  = kid.getString(PARAM_CATEGORIES);
						List<String> categoriesInArray = new ArrayList<String>();
						categoriesInArray.addAll(Arrays.asList(categories.split(";")));
						
						// Drops empty pieces that split leaves, e.g. from a leading or doubled
						// separator.
						categoriesInArray.removeAll(Arrays.asList(null,""));
						
						// Categories missing from the list are stored as hidden (negative)
						for (int j = 0; j < categoriesDefault.length; j++) {
							// For input "300;500" the stored string starts
							// "300;500;-400;-600;-700;-2300" and goes on with every other default
							// negated, in categoriesDefault order.
							if (!categoriesInArray.contains(String.valueOf(categoriesDefault[j]))) {
								categoriesInArray.add(String.valueOf(-categoriesDefault[j]));
							}
						}
						BCPreferences.setCustoCategoriesForKid(StringUtils.join(categoriesInArray, ";"), kidId);
					}
				}
			}
		}
	}
	
	private void updateNewLabels(JSONObject newLabels) throws JSONException {
		if (newLabels != null) {
			if (newLabels.has(CustomizationHelper.PARAM_CATEGORIES)){
				JSONArray categories = newLabels.getJSONArray(PARAM_CATEGORIES);
				for (int j = 0; j < categories.length(); j++) {
					JSONObject categorie = categories.getJSONObject(j);
					// Every category entry must carry its number; the switch below mirrors the
					// layout buildTitleAndLabel writes for it.
					int status = categorie.getInt(PARAM_CATEGORY);
					if (categorie.has(PARAM_TITLE)){
						BCPreferences.setCustoTitleForCategory(status, categorie.getString(PARAM_TITLE));
					}
					if (categorie.has(PARAM_VALUES)){
						
						JSONArray arrayValues = categorie.getJSONArray(PARAM_VALUES);
						List<String> labels = new ArrayList<String>();
						List<String> texts = new ArrayList<String>();
						switch (status) {
						case 100: {
							for (int i = 0; i < arrayValues.length(); i++) {
								texts.add(arrayValues.getJSONObject(i).getString("t"));
							}
							break;
						}
						case 200:
						case 500:
						case 600:
						case 700:
						case 1300:
						case 1400:
						case 1500:
						case 1600:{
							for (int i = 0; i < arrayValues.length(); i++) {
								JSONObject dictValue = arrayValues.getJSONObject(i);
								labels.add(dictValue.getString("t"));
								// "d" is optional, so texts can end up shorter than labels.
								if (dictValue.has("d")) {
									texts.add(dictValue.getString("d"));
								}
							}
							break;
						}
						case 300:
						case 401:
						case 2700:
						case 3000: {
							for (int i = 0; i < arrayValues.length(); i++) {
								labels.add(arrayValues.getJSONObject(i).getString("t"));
							}
							break;
						}
						// Unlike 2500, category 400 is lowercased unless it is "BM", undoing the
						// capitalization applied when building.
						case 400: {
							String value = arrayValues.getJSONObject(0).getString("t");
							if (!value.equals("BM")) {
								value = value.toLowerCase();
							}
							labels.add(value);
							break;
						}
						case 2500: {
							String value = arrayValues.getJSONObject(0).getString("t");
							labels.add(value);
							break;
						}
						case 3100: {
							for (int i = 0; i < arrayValues.length(); i++) {
								JSONObject dictValue = arrayValues.getJSONObject(i);
								labels.add(dictValue.getString("t"));
								texts.add(dictValue.getString("c"));
							}
							break;
						}
						case 3200:
							for (int i = 0; i < arrayValues.length(); i++) {
								// The embedded objects are stored back as JSON text, the form
								// buildTitleAndLabel parses.
								texts.add(arrayValues.getJSONObject(i).toString());
							}
							break;
						}
						// Both arrays are always passed, empty for fields the category does not
						// use or for a number not listed in the switch.
						CategoryLabels.saveLabelsTitleAndText(status, labels.toArray(new String[labels.size()]), texts.toArray(new String[texts.size()]));
					}
				}
			}
		}
	}
	
	public void copyAllCustomization() {
		// Copies stored settings straight into BCPreferences with no JSON step: home settings
		// first, then titles and labels.
		copyHomeForActiveUser();
		copyAllTitleAndLabel();
	}
	
	private void copyHomeForActiveUser() {
		boolean same = CustomizeHome.isSameCustoForAllKids();
		BCPreferences.setCustoSameCusto(same);
		
		// The user's own settings (id 0) are copied before each kid's.
		copyKid(null);

		if (BCUser.getActiveUser().kids != null) {
			for (BCKid kid : BCUser.getActiveUser().kids) {
				copyKid(kid);
			}
		}
	}
	
	private void copyKid(BCKid kid) {
		long kidId;
		if (kid == null) {
			kidId = 0;
		}
		else {
			kidId = kid.kidId;
		}
		
		// Same -1 "not stored" rule as buildKid, but colors are copied as raw indexes instead of
		// color strings.
		long nbOfRows = CustomizeHome.getLongSettingsForKid("HomeCustoNrOfRows", kidId, -1L);
		if (nbOfRows != -1L) {
			BCPreferences.setCustoNbOfRowsForKid((int)nbOfRows, kidId);
		}
		
		long backgroundColor = CustomizeHome.getLongSettingsForKid("HomeCustoBackground", kidId, -1L);
		if (backgroundColor != -1L) {
			BCPreferences.setCustoBackgroundColorForKid((int)backgroundColor, kidId);
		}
		
		long buttonsColors = CustomizeHome.getLongSettingsForKid("HomeCustoButton", kidId, -1L);
		if (buttonsColors != -1L) {
			BCPreferences.setCustoButtonsColorForKid((int)buttonsColors, kidId);
		}
		
		String categories = CustomizeHome.getStringSettingsForKid("HomeCustomization", kidId, null);
		if (categories != null) {
			// The category string is copied unfiltered, including its negative (hidden) entries.
			BCPreferences.setCustoCategoriesForKid(categories, kidId);
		}
	}

	private void copyAllTitleAndLabel() {
		for (int i = 0; i < categoriesDefault.length; i++) {
			String title = CustomCategoryLabel.getInstance().getCustomLabel(categoriesDefault[i]);
			// Only non-null titles and non-empty label or text arrays are copied.
			if (title != null) {
				BCPreferences.setCustoTitleForCategory(categoriesDefault[i], title);
			}
			String[] labels = CategoryLabels.getLabels(categoriesDefault[i], true, true);
			String[] texts = CategoryLabels.getLabels(categoriesDefault[i], false, true);
			if (labels != null && labels.length > 0) {
				BCPreferences.setCustoLabelsForCategory(categoriesDefault[i], labels);
			}
			if (texts != null && texts.length > 0) {
				BCPreferences.setCustoTextsForCategory(-categoriesDefault[i], texts);
			}
		}
	}
	
	private String buidJSonError(String title, String[] labels, String[] texts, int status) {
		JSONObject error = new JSONObject();
		// JSONException is only printed, so a string, possibly partial, is always returned for the
		// error message.
		try {
			error.put("title", title);
			error.put("labels", labels);
			error.put("texts", texts);
			error.put("category", status);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return error.toString();
	}
}
