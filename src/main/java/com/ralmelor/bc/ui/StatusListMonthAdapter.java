package com.ralmelor.bc.ui;

import android.content.Context;
import android.widget.ListView;

import com.ralmelor.bc.core.BCKid;
import com.ralmelor.bc.core.BCKidLocalInfo;
import com.ralmelor.bc.core.BCStatus;
import com.ralmelor.bc.core.MonthEntriesLocalInfo;
import com.ralmelor.bc.utils.BCDateUtils;
import com.ralmelor.widgets.SeparatedListAdapter;

import java.util.Date;

/**
 * Builds one section per non-empty day of the chosen month, newest day first.
 */
public class StatusListMonthAdapter extends SeparatedListAdapter
{
	Context context;
	Date date;
	
	public StatusListMonthAdapter(Context context) 
	{
        super(context);
        this.context=context;
    }
	
	/**
	 * date must be set before refresh, which reads it.
	 */
	public void changeDate(Date dt,ListView list)
	{
		date=dt;
		refresh(list);
	}
	
    public void refresh(ListView list) 
    {
    	BCKid kid = BCKid.getActiveKid();
	    BCKidLocalInfo kidinfo = kid==null?null:kid.getLocalInfo();
    	
    	// Without kid info, neither the sections nor the list's adapter change.
    	if(kidinfo!=null)
	    {
	    	sections.clear();
	    	headers.clear();
	    	
	    	long ts=BCDateUtils.getDayTimeStampFromDate(date);
	    	
	    	MonthEntriesLocalInfo entries=kidinfo.getEntriesForMonthYear(ts);
	    	
	    	// The day sits in the last two digits (see originTS+i), so dividing by 100 keeps the
	    	// month part for comparison.
	    	Long monthyear=ts/100L;
	    	Long currentMonthYear=BCDateUtils.getDayTimeStampFromDate(new Date())/100L;
	    	
	    	if(monthyear.compareTo(currentMonthYear)==0)
	    	{
	    		//this is current month, so add a section for specific entries (not date related) if there are any
	    		MonthEntriesLocalInfo specialentries=kidinfo.getEntriesForMonthYear(0);
	    		if(specialentries.countEntriesForDay(0)>0)
	    		{
	    			StatusListDayAdapter adapter=new StatusListDayAdapter(context);
	    			adapter.setDay(specialentries,0);
	    			addSection(BCStatus.getCategoryLabel(3000),adapter);
	    		}
	    	}
	    	
	    	// Clears the day digits, for example a ts of 12317 gives 12300. ts is cast to int
	    	// first, so it must fit in an int.
	    	long originTS=(int)ts/100;
	    	originTS*=100;
	    	
	    	//now iterate all possible day for the current month (up to 31) and add a section for each not empty day
	    	for(int i=31;i>0;i--)
	    	{
	    		long dayTS=originTS+i;
	    			
		    	Integer countforday=entries.countEntriesForDay(dayTS);
		    	if(countforday>0)
		    	{
			    	StatusListDayAdapter adapter=new StatusListDayAdapter(context);
			    	adapter.setDay(entries,dayTS);
			    	String sday = BCDateUtils.formatDate(BCDateUtils.getDateWithDayTimeStamp(dayTS,0));
			    	addSection(sday,adapter);
		    	}
	    	}
	    	


	    	if(sections.size()==0)
	    	{
	    		StatusListDayAdapter adapter=new StatusListDayAdapter(context);
		    	adapter.setNoEntryAddedList();
	    		addSection("",adapter);
	    	}

			//Now add an extra section with only an empty row to display the "Get previous month entries)
	    	StatusListDayAdapter adapter=new StatusListDayAdapter(context);
			adapter.setPreviousMonthAddedList();
			addSection("",adapter);

			
			list.setAdapter(this);
			notifyDataSetChanged();
		}        
    }
}
