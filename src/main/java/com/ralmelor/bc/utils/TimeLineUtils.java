/*
 * Supplies the timeline's status categories, a display color for each, the active child's recent
 * statuses grouped by those categories, and a legend list that merges categories normalizing to
 * 400.
 */
package com.ralmelor.bc.utils;

import android.graphics.Color;

import com.ralmelor.bc.core.BCKid;
import com.ralmelor.bc.core.BCStatus;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/***
 * Helper methods for the timeline display.
 */
public class TimeLineUtils {
	
	/**
	 * The order here sets the key order of the grouped map built in
	 * getMapStatusForXDaysAndActiveKid.
	 */
	public static final int[] statusAllowed = {
		502, 
		350,
		404,
		403,
		400,
		300,
		200,
		1500,
		2200,
		700,
		2500,
		2700};
	
	public static int getColorForcategory(int category) {
		
		// Unlisted categories fall back to this grey; 403 and 404 share a color, as do 400, 401
		// and 402.
		int cole = Color.rgb(55, 55, 55);

		switch (category) {
		case 502:
			cole = Color.rgb(0, 46, 184);
			break;
		case 350:
			cole = Color.rgb(197, 76, 187);
			break;
		case 403:
			cole =Color.rgb(89, 133, 145);
			break;
		case 404:
		cole =Color.rgb(89, 133, 145);
			break;
		case 2200:
			cole = Color.rgb(209, 199, 117);
			break;
		case 200:
			cole = Color.rgb(70, 196, 8);
			break;
		case 300:
			cole = Color.rgb(255, 204, 51);
			break;
		case 2500:
			cole = Color.rgb(51, 64, 30);
			break;
		case 2700:
			cole = Color.rgb(179, 220, 29);
			break;
		case 1500:
			cole = Color.rgb(255, 0, 0);
			break;
		case 700:
			cole = Color.rgb(255, 128, 100);
			break;
		case 400:
		case 401:
		case 402:
			cole = Color.rgb(55, 14, 3);
			break;            
		default:
			cole = Color.rgb(55, 55, 55);
		}
		return cole;
	}
   
    public static Map<Integer, List<BCStatus>> getMapStatusForXDaysAndActiveKid(int nbDays){
        // LinkedHashMap keeps keys in statusAllowed order, and categories with no statuses in the
        // period are left out, so an empty map means there is nothing to show.
        Map<Integer, List<BCStatus>> result = new LinkedHashMap<Integer, List<BCStatus>>();
        for (int i = 0 ; i < statusAllowed.length ; i++){
            List<BCStatus> listStatus = BCKid.getActiveKid().getLocalInfo().getAllStatusOfCategory(statusAllowed[i],nbDays);
            if (listStatus != null && !listStatus.isEmpty()){
                result.put(statusAllowed[i], listStatus);
            }
        }
        
        return result;
    }
    
    public static List<Integer> normalizeLegendItem(Set<Integer> listCategories){
        List<Integer> result = new ArrayList<Integer>();
        for(Integer category : listCategories){
            // All categories that normalize to 400 collapse into a single 400 entry, while the
            // others are kept as given rather than normalized. For example, if 401 and 402 both
            // normalize to 400 and 200 does not, {401, 200, 402} gives 400 and 200 in the set's
            // iteration order.
            if (BCStatus.normalizeCategory(category) == 400 && !result.contains(400)){
                result.add(400);
            }else if(BCStatus.normalizeCategory(category) != 400){
                result.add(category);
            }
        }
        return result;
    }

}
