/*
 * Builds the overall summary panel for the active kid. refresh reloads the kid's overall totals
 * and rebuilds mainLayout with one row per activity that has data, each row carrying a second
 * detail line. formatBigQuantity turns bottle and pumping volumes into display strings and
 * switches to a larger unit once the amount is big. init sets the inherited extended flag before
 * running the parent setup.
 */
package com.ralmelor.bc.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralmelor.bc.R;
import com.ralmelor.bc.app.BCPreferences;
import com.ralmelor.bc.app.BCTimer;
import com.ralmelor.bc.core.BCKid;
import com.ralmelor.bc.core.BCKidSummary;
import com.ralmelor.bc.core.BCStatus;
import com.ralmelor.bc.utils.BCDateUtils;
import com.ralmelor.bc.utils.BCUtils;

public class SummaryPanelOverall extends SummaryPanel
{
	public SummaryPanelOverall(Context context)
	{
        super (context);
    }

    public void init()
    {
    	// The flag is set before the parent init runs, so anything that setup reads from it is
    	// already true.
    	extended = true;
    	super.init();
    }
    
    /**
     * Formats a volume given in ounces: sizeUnit 1 gives metric output and any other value keeps
     * ounces. Metric amounts of 2000 ml or more switch to liters, e.g. 2500 ml becomes 2.5 liters.
     * Ounce amounts of 256 or more switch to gallons at 128 oz each, e.g. 384 oz becomes 3
     * gallons.
     */
    public String formatBigQuantity(double qty, int sizeUnit)
    {
    	String result;
    	
    	if (sizeUnit == 1)
    	{
    		double qtyML = BCUtils.OZ2ML(qty);
    		if (qtyML >= 2000)
    		{
    			double qtyL = qtyML / 1000;
    			String label = BCUtils.getLabel(qtyL == 1 ? R.string.Liter : R.string.Liters);
    			// Under the "ru" language setting, a liter amount whose value modulo 10 lies
    			// between 1 and 4 takes a separate plural label. For example 3.0 gives remainder 3
    			// and uses liters234, and 2.5 gives remainder 2.5 and also uses liters234. Only an
    			// exact remainder of 1 keeps the singular label.
    			if (BCPreferences.lg.equals("ru") && (qtyL % 10) >= 1 && (qtyL % 10) <= 4)
    				label = BCUtils.getLabel((qtyL % 10) == 1 ? R.string.Liter : R.string.liters234);
    			result = BCUtils.formatNumber(qtyL,1) + " " + label;
    		}
    		else
    			result = BCUtils.formatNumber(qtyML,1) + " " + BCUtils.getLabel(R.string.ml);
    	}
    	else
    	{
    		if (qty >= 256)
    		{
    			double qtyG = qty / 128;
    			String label = BCUtils.getLabel(R.string.Gallons);
    			result = BCUtils.formatNumber(qtyG,1) + " " + label;
    		}
    		else
    			result = BCUtils.formatNumber(qty,1) + " " + BCUtils.getLabel(R.string.oz);
    	}
    	
    	return result;
    }
    
	@Override
    public void refresh()
    {
		// Each refresh rebuilds the panel from scratch, so rows from an earlier call are cleared
		// first. If the reload returns null, the panel stays empty and no placeholder text is
		// shown.
		mainLayout.removeAllViews();
		
		BCKidSummary summary = BCKidSummary.reloadOverallData(BCKid.getActiveKid());
		
		if (summary != null)
		{
			LinearLayout currentRow;
			String st;
			String xtimes = BCUtils.getLabel(R.string.xtimes);
			
	        BCKid kid = BCKid.getActiveKid();
	        BCTimer tSleep = kid.getLocalInfo().getTimer(BCTimer.TIMERID_SLEEP);
	        
	        // sleep
	        long l = summary.getTotalSleepDuration(tSleep);
	        // Sleep appears only when the total duration, computed with the active kid's sleep
	        // timer, is positive. The count comes from getNrOfSleep called with a null argument.
	        if (l > 0)
	        {
        		// addSummaryRow with an icon starts a new row and returns it, and the
        		// four-argument overload appends a second line to that row. The category value
        		// passed to getCategoryLabel fills the label's %1 placeholder.
        		currentRow = addSummaryRow(R.drawable.sleep,
        				BCUtils.getLabel(R.string.SleepCount).replace("%1",BCStatus.getCategoryLabel(500))+":",
        				Long.toString(summary.getNrOfSleep(null)), null, null);
	        	addSummaryRow(currentRow,
	        			BCUtils.getLabel(R.string.SleepDuration).replace("%1",BCStatus.getCategoryLabel(500))+":",
	        			BCDateUtils.formatDuration(l, true), null);
	        }
	        
	        // nursing
	        if (summary.totalNursingDuration > 0)
	        {
	        	st = BCDateUtils.formatDuration(summary.totalNursingDuration,true) + " (" + summary.nrOfNursing + xtimes + ")";
        		currentRow = addSummaryRow(R.drawable.nursing,
        				BCUtils.getLabel(R.string.Nursing_overall) + ":", st, null, null);
        		
    			// The detail line always shows both the left and right durations, even zero ones,
    			// but adds a side's count only when that side has at least one session.
    			st = BCDateUtils.formatDuration(summary.totalNursingL,true) + " " + BCUtils.getLabel(R.string.LeftShort);
    			if (summary.nrOfNursingL > 0)
    				st += " (" + summary.nrOfNursingL + xtimes + ")";
	        	st += ", " + BCDateUtils.formatDuration(summary.totalNursingR,true) + " " + BCUtils.getLabel(R.string.RightShort);
    			if (summary.nrOfNursingR > 0)
    				st += " (" + summary.nrOfNursingR + xtimes + ")";
        		addSummaryRow(currentRow, "", st, null);
	        }
	        
	        // diaper
	        if (summary.nrOfDiapers > 0)
	        {
        		currentRow = addSummaryRow(R.drawable.diapers,
        				BCUtils.getLabel(R.string.DiaperCount).replace("%1",BCPreferences.getDiaperLabel(true,false))+":",
        				Long.toString(summary.nrOfDiapers), null, null);
        		
        		// The second line splits the diaper total into BM and wet counts, and both are
        		// shown even when zero.
        		st = Long.toString(summary.nrOfBMDiapers) + " " + BCUtils.getLabel(R.string.BM_overall);
        		st += ", " + Long.toString(summary.nrOfWetDiapers) + " " + BCUtils.getLabel(R.string.Wet_overall);
        		addSummaryRow(currentRow, "", st, null);
	        }
	        
	        // potty
	        if (summary.nrOfPotty > 0)
	        {
        		currentRow = addSummaryRow(R.drawable.potty,
        				BCUtils.getLabel(R.string.PottyCount).replace("%1",BCStatus.getCategoryLabel(2500))+":",
        				Long.toString(summary.nrOfPotty), null, null);
        		
        		st = Long.toString(summary.nrOfBMPotty) + " " + BCUtils.getLabel(R.string.Poo);
        		st += ", " + Long.toString(summary.nrOfWetPotty) + " " + BCUtils.getLabel(R.string.Pee);
        		addSummaryRow(currentRow, "", st, null);
	        }
            
	        // The unit is read once and shared by the bottle and pumping sections, so both volumes
	        // use the same unit.
	        int sizeUnit = BCPreferences.getBibUnit();
            // bottle
            if (summary.nrOfBottle > 0)
            {
            	double size = summary.totalBottleSize;
        		currentRow = addSummaryRow(R.drawable.bib,
        				BCUtils.getLabel(R.string.BottleCount).replace("%1",BCStatus.getCategoryLabel(300))+": ",
        				Long.toString(summary.nrOfBottle), null, null);
        		
        		addSummaryRow(currentRow, BCUtils.getLabel(R.string.Quantity), formatBigQuantity(size, sizeUnit), null);
            }
            
            // pumping
            if (summary.nrOfPumping > 0)
            {
        		st = formatBigQuantity(summary.totalPumpingSize, sizeUnit);
        		st += " (" + summary.nrOfPumping + xtimes + ")";

        		currentRow = addSummaryRow(R.drawable.pump, BCUtils.getLabel(R.string.Pumping) + ": ", st, null, null);
        		
				// Unlike the other durations here, the pumping total goes through the
				// single-argument formatDuration.
				addSummaryRow(currentRow, BCUtils.getLabel(R.string.Duration) + ": ",
                        BCDateUtils.formatDuration(summary.totalPumpingDuration), null);
            }
            
            // A child count of zero means no section above had data, so a single italic
            // placeholder message fills the panel instead.
            if (mainLayout.getChildCount() == 0)
            {
            	 TextView tv = new TextView(getContext()); 
            	 tv.setTypeface(Typeface.DEFAULT, Typeface.ITALIC); 
                 tv.setText(R.string.noEntryAdded);  
                 tv.setTextColor(Color.BLACK);
                 tv.setGravity(Gravity.CENTER_VERTICAL);
                 tv.setPadding(BCUtils.dpToPixel(5), BCUtils.dpToPixel(20), 0, BCUtils.dpToPixel(20));
                 mainLayout.addView(tv);
            }
		}
    }
}
