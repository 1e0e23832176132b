/*
 * Supplies list rows for BCStatus entries in one of three modes: a single day read from a
 * MonthEntriesLocalInfo (setDay), a recent or category-filtered list that refreshInternal builds
 * from the active kid's local info, or placeholder lists where a null element stands for a message
 * row. getCount reports the precomputed day count until getItem lazily loads that day's entries.
 * getView inflates a fresh row on each call and fills in text, icon, photo, times, age or
 * percentile. For category 3000 rows it also adds a checkbox that queues the edited status for
 * sending. refresh and getMore reset or widen the day and entry limits before rebuilding through
 * refreshInternal.
 */
package com.ralmelor.bc.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralmelor.bc.BCApplication;
import com.ralmelor.bc.R;
import com.ralmelor.bc.app.BCPreferences;
import com.ralmelor.bc.app.BCSynchronizer;
import com.ralmelor.bc.core.BCKid;
import com.ralmelor.bc.core.BCKidLocalInfo;
import com.ralmelor.bc.core.BCStatus;
import com.ralmelor.bc.core.BCUser;
import com.ralmelor.bc.core.MonthEntriesLocalInfo;
import com.ralmelor.bc.ui.post.PostBehaviorLayout;
import com.ralmelor.bc.utils.BCDateUtils;
import com.ralmelor.bc.utils.BCTimeStamp;
import com.ralmelor.bc.utils.BCUtils;
import com.ralmelor.bc.utils.GrowthPercentiles;
import com.ralmelor.bc.utils.ImageLoaderViewHolder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class StatusListDayAdapter extends BaseAdapter
{
/**
 * refresh restores these defaults, and getMore adds 60 days and 20 entries to them.
 */
public static final int DEFAULT_MAXENTRIES_INLIST=20;
public static final int DEFAULT_MAXDAYS_INLIST=30;

	/**
	 * Static and shared by all instances; each constructor reassigns it from its own context.
	 */
	private static LayoutInflater inflater=null;

	Context context;
	long dayTS;
	MonthEntriesLocalInfo monthEntries;
	/**
	 * -1 means no category filter, so refreshInternal collects recent entries of all kinds; a
	 * value of 0 or more selects one normalized category and adds dates to the time column.
	 */
	int filter=-1;
	/**
	 * Stays null until getItem loads a day or a list is built; null elements are placeholder rows
	 * rather than statuses.
	 */
	ArrayList<BCStatus> entries;
	/**
	 * Set by setDay and used by getCount only while entries is null, so the list can be sized
	 * before any entries are loaded.
	 */
	int countEntries=0;
	public boolean isSmallList=false;
	public int maxEntriesInList=DEFAULT_MAXENTRIES_INLIST;
	public int maxDaysInList=DEFAULT_MAXDAYS_INLIST;
	public boolean isGetPreviousList=false;
	/**
	 * Set by refreshInternal to the current time minus 24 hours; small-list entries that end
	 * before it show only a date.
	 */
	public long dayBeforeMS;
	
	/**
	 * Created on the constructing thread; getView posts to it so line counts are read after the
	 * text has been laid out.
	 */
	private Handler handler=new Handler();


	public StatusListDayAdapter(Context con)
	{
		context=con;
		inflater = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * getItem loads the day's entries only while entries is null, so this sets the day source and
	 * count but does not load the list itself.
	 */
	public void setDay(MonthEntriesLocalInfo monthEntries2,long dayTS2) {
		isGetPreviousList=false;
		dayTS=dayTS2;
		monthEntries=monthEntries2;
		countEntries=monthEntries.countEntriesForDay(dayTS2);
	}

	/**
	 * Drops the day source; entries are rebuilt for the new filter only when refresh or
	 * refreshInternal runs.
	 */
	public void setFilter(int cat)
	{
		isGetPreviousList=false;
		dayTS=0;
		monthEntries=null;
		filter=cat;
	}

	/**
	 * Replaces all content with one null row; at position 0 with isGetPreviousList false, getView
	 * turns it into the no-entry message.
	 */
	public void setNoEntryAddedList()
	{
		isGetPreviousList=false;
		if(entries==null)
			entries=new ArrayList<BCStatus>();
		else
			entries.clear();
		entries.add(null);
	}
	
	/**
	 * Appends a null row without clearing, and the flag makes every null row show the
	 * previous-entries label.
	 */
	public void setPreviousMonthAddedList()
	{
		isGetPreviousList=true;
		if(entries==null)
			entries=new ArrayList<BCStatus>();
		entries.add(null);
	}

	@Override
	public int getCount() 
	{		
		// For example, after setDay on a day with 5 entries this returns 5 before any getItem
		// call.
		return entries==null?countEntries:entries.size();
	}

	@Override
	public Object getItem(int position) 
	{
		// Lazy load on first access when a day source was set.
		if(entries==null && monthEntries!=null)
			entries=monthEntries.getForDay(dayTS);

		// An out-of-range position yields null, which getView draws as a placeholder row.
		return entries!=null && position<entries.size()?entries.get(position):null;
	}

	@Override
	public long getItemId(int position) 
	{		
		return position;
	}

	public int getItemViewType(int position)
	{
		BCStatus stat=(BCStatus)getItem(position);
		// Type 0 for placeholders and 1 for statuses, matching the two types declared by
		// getViewTypeCount.
		return stat==null?0:1; 
	}

	public int getViewTypeCount()
	{
		return 2;//one type for placeholder rows, one for status items
	}

	@Override
	public boolean isEnabled(int position)
	{
		// Only a null item at position 0 (the no-entry message) is disabled; the other placeholder
		// rows stay clickable.
		return position != 0 || getItem(position) != null;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		final BCStatus status=(BCStatus)getItem(position);
		// A new row is inflated on every call, so nothing set on a recycled view can carry over
		// into this one.
		final View retval = inflater.inflate(isSmallList?R.layout.listitem_status1:R.layout.listitem_status2, null);
		
		final TextView text1 = (TextView) retval.findViewById(R.id.text1);
		final TextView text2 = (TextView) retval.findViewById(R.id.text2);
		ImageView image = (ImageView) retval.findViewById(R.id.image);
		ImageView photo = (ImageView) retval.findViewById(R.id.photo);
		FrameLayout photoLayout = (FrameLayout)retval.findViewById(R.id.photoLayout);
		final Button buttonShowMore = (Button)retval.findViewById(R.id.buttonShowMore);

		if(isSmallList)
		{
			// The note indicator exists only in the compact layout and shows when the status has
			// non-empty notes.
			retval.findViewById(R.id.hasnoteindicator).setVisibility(status!=null && status.notes!=null && status.notes.length()>0?View.VISIBLE:View.GONE);
		}

		if(status==null)
		{
			text1.setTextColor(Color.BLACK);
			text1.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
			text1.setGravity(Gravity.CENTER_VERTICAL);
			// The first null row of a non-previous list is the empty-list message, given a 100dp
			// height; the text differs while a sync is running.
			if(position==0 && !isGetPreviousList)
			{
				text1.setText(BCSynchronizer.getSynchronizer().isSynchronizing()?R.string.noEntrySynchronizing:R.string.noEntryAdded);
				text1.setHeight(BCUtils.dpToPixel(100));
			}
			else
			{
				text1.setText(isGetPreviousList?R.string.entryListPrevious:R.string.entryListMore);
				if(isGetPreviousList)
					text1.setHeight(BCUtils.dpToPixel(40));

				if(photoLayout!=null)
					photoLayout.setVisibility(View.GONE);//default hidden
			}
			image.setImageBitmap(null);
			text2.setText("");
			text1.setVisibility(View.VISIBLE);
		}
		else
		{
			// Category 106 rows collapse to an empty row when the change-room feature is
			// unavailable.
			if(!BCPreferences.isChangeRoomFeatureAvailable() && status.category==106){
					return inflater.inflate(R.layout.empty_row, null);
				}
		
			
			
			// A category 3100 status whose params start with "1" is all-day, so it shows no start
			// time and is never greyed as a future entry.
			boolean isStatusAllDay=(status.category==3100 && status.params.startsWith("1"));
			BCUser activeuser=BCUser.getActiveUser();
			// Tints the row when the poster differs from the active user.
			retval.setBackgroundColor(status!=null && activeuser!=null && status.postedById!=activeuser.userId?Color.argb(100,227,235,255):Color.WHITE);//highlight entries posted by another user
			// Entries with statusId 0 get a blue text colour instead of black.
			text1.setTextColor(status.statusId!=0?Color.BLACK:Color.rgb(42,100, 145)); 
			text1.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
			image.setVisibility(View.VISIBLE);
		
		// A category 3100 icon is the blank drawable tinted with MULTIPLY using the colour parsed
		// from params, unless that colour is "NONE". mutate keeps the tint from affecting other
		// users of the drawable.
		if(status.category == 3100)
		{
			//tint the blank icon with the color stored in params
			if(!"NONE".equals(PostBehaviorLayout.getColorFromParam(status.params)))
			{
				Drawable mDrawable = context.getResources().getDrawable(R.drawable.blank).mutate();
				mDrawable.setColorFilter(new PorterDuffColorFilter(Color.parseColor(
						PostBehaviorLayout.getColorFromParam(status.params)),PorterDuff.Mode.MULTIPLY));

				image.setBackgroundDrawable(mDrawable);
			}
			else
			{
				image.setImageBitmap(BCStatus.getIcon(status.category));
			}
			
		}else{
				image.setImageBitmap(BCStatus.getIcon(status.category));
		
		}
		
			// In the big layout the photo frame is hidden first and shown again only when the
			// status has a photo, which the image loader fetches asynchronously.
			if(!isSmallList)
				photoLayout.setVisibility(View.GONE);//default hidden
			if(!isSmallList && status.hasPhoto())
			{
				String url=status.photoGetImageUrl();
				BCApplication.getImageLoader().DisplayImage(url,new ImageLoaderViewHolder(photo));
				photoLayout.setVisibility(View.VISIBLE);
			}

			ImageView imageNotApproval = (ImageView) retval.findViewById(R.id.photoApprovalImage);
			// The approval image appears only when na is greater than 0 and the status has a
			// photo.
			if(status.na>0 && status.hasPhoto()){
				imageNotApproval.setVisibility(View.VISIBLE);
			}else{
				imageNotApproval.setVisibility(View.GONE);
			}
			// Statuses without text fall back to their category label.
			text1.setText(status.text==null?BCStatus.getCategoryLabel(status.category):status.text);

			// A start time later than now greys the text, except for all-day entries.
			if(!isStatusAllDay && status.getStartTime()!=null && status.getStartTime().after(new BCTimeStamp(new Date())))
				text1.setTextColor(Color.GRAY);

			if(BCPreferences.isListActivityShowMoreAvailable() && buttonShowMore!=null)
			{
				// Posted so getLineCount is valid after layout; text over 4 lines is capped at 4
				// and the show-more button is revealed. Without this feature the text is limited
				// to 2 lines.
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						int lineCnt=text1.getLineCount();
						if(lineCnt>4 && buttonShowMore!=null){
							buttonShowMore.setVisibility(View.VISIBLE);//show or hide get more button
							text1.setMaxLines(4);
						}
						text1.setVisibility(View.VISIBLE);//display when height is calculated
					}
				});
			}
			else
			{
				text1.setMaxLines(2);
				text1.setVisibility(View.VISIBLE);
			}

			BCTimeStamp lastTs;

			// With a duration the end time is the reference stamp, otherwise the start time; it
			// drives the date shown and the age of small-list entries.
			if(status.duration>0)
				lastTs=status.getEndTime();
			else	
				lastTs=status.getStartTime();

			//prepare text2 content (dates/time)
			boolean showAge=false;
			boolean showPercentile=false;
			// Filters that add the kid's age to the row; those at 282 show a growth percentile
			// instead.
			if(filter==1300 ||
					filter==2000 ||
					filter==1600 ||
					filter==1400 ||
					filter==1000 ||
					filter==2600 || 
					filter==1500 ||
					filter==2000
					)
				showAge=true;
			if(filter==1900 ||
					filter==1800 ||
					filter==1700)
				showPercentile=true;

			String stime;
			// In the small list, an entry whose reference stamp is over a day old shows only its
			// short date.
			if(isSmallList && lastTs!=null && lastTs.getTimeInMillis()<dayBeforeMS)
				stime=BCDateUtils.formatDateShort(lastTs.getDateTS());//entries older than one day show only the date
			else
			{
				// A timed entry with a duration shows the start time, then a new line with the
				// "to" label and end time. A percentile filter replaces this with the date alone;
				// any other filter puts the date on a line above the times, or shows only the date
				// for all-day entries.
				stime=isStatusAllDay?"":BCDateUtils.formatTime(status.getStartTime());
				if(status.duration>0)
				{
					stime=stime+"\n"+BCUtils.getLabel(R.string.to)+" "+BCDateUtils.formatTime(lastTs);
				}
				if(showPercentile && lastTs!=null)
					stime=BCDateUtils.formatDateShort(lastTs.getDateTS());
				else if(filter>=0 && lastTs!=null)
				{
					//add the date, if a filter is set
					if(!isStatusAllDay)
						stime=BCDateUtils.formatDateShort(lastTs.getDateTS())+"\n"+stime;//show more "important" date, when a filter is set
					else
						stime=BCDateUtils.formatDateShort(lastTs.getDateTS());//show more "important" date, when a filter is set
				}
			}
			text2.setText(stime);
			//prepare text2 content END

			if(!isSmallList)
			{
				TextView percentileview=(TextView)retval.findViewById(R.id.percentile);
				BCKid kid=null;
				if(showAge || showPercentile )
				{
					// The status's kid is looked up on the active user, with the active kid as a
					// fallback.
					kid=BCUser.getActiveUser().getKid(status.kidId);
					if(kid==null)
						kid=BCKid.getActiveKid();
				}

				if(showPercentile)
				{
					int perc;
					try{
						// params must parse as a number; a NumberFormatException hides the
						// percentile view, and a missing reported date or kid gives percentile 0.
						double value=BCUtils.extractDouble(status.params);
						BCTimeStamp dt=status.getReportedDate();
						if(dt==null || kid==null)
							perc=0;
						else
							perc=GrowthPercentiles.getPercentileForCategory(filter,dt.getDate(),kid,kid.isBoy,value);
						String spercentile=BCUtils.getPercentileText(perc);
						percentileview.setVisibility(View.VISIBLE);
						percentileview.setText(spercentile==null?"":"("+spercentile+")");
					} catch (NumberFormatException nfe){percentileview.setVisibility(View.GONE);}
				}
				else
					percentileview.setVisibility(View.GONE);

				final TextView textn=(TextView)retval.findViewById(R.id.textn);
				// Notes follow the same post-and-measure rule as text1 and share its show-more
				// button.
				if(status!=null && status.notes!=null && status.notes.length()>0)
				{
					textn.setText(status.notes);
					if(BCPreferences.isListActivityShowMoreAvailable() && buttonShowMore!=null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								int lineCnt=textn.getLineCount();								
								if(lineCnt>4)
								{
									buttonShowMore.setVisibility(View.VISIBLE);//show or hide get more button
									textn.setMaxLines(4);
								}
								textn.setVisibility(View.VISIBLE);//display when height is calculated
							}
						});
					}
					else
					{
						textn.setMaxLines(2);
						textn.setVisibility(View.VISIBLE);
					}
				}
				else
					textn.setVisibility(View.GONE);


				// Show-more lifts the line limits on both text and notes, then hides itself.
				buttonShowMore.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						textn.setMaxLines(Integer.MAX_VALUE);
						text1.setMaxLines(Integer.MAX_VALUE);
						buttonShowMore.setVisibility(View.GONE);//now that everything is displayed, hide the show more button
					}
				});


				TextView text3 = (TextView) retval.findViewById(R.id.text3);
				// The third line shows the kid's age at the reported date when an age or
				// percentile filter is active, otherwise the poster's name when known.
				if((showAge || showPercentile) && kid!=null && status.getReportedDate()!=null)
					text3.setText(kid.getFormattedAge(status.getReportedDate().getDate(), false,false));
				else
				{
					String by=status.getPostedBy();
					if(by!=null)
						text3.setText(BCUtils.getLabel(R.string.by)+" "+by);
				}
				
				// On API level 18 and below, ellipsizing is turned off for the text and notes.
				if (Build.VERSION.SDK_INT <= 18) {
					
					text1.setEllipsize(null);
					textn.setEllipsize(null);
				}
				

			}//end of big list test


			//next code is for no-need / checkbox test
			if(status.category==3000)
			{
				// params "0" shows a red row with a checkbox in place of the time. Clicking
				// re-reads the status by its tagged position, stamps the current day and time,
				// sets params to "1" and queues it through the active kid's local info.
				if("0".equals(status.params))
				{
					text1.setTextColor(Color.RED);
					text2.setVisibility(View.GONE);
					retval.findViewById(R.id.noNeedLayout).setVisibility(View.VISIBLE);

					CheckBox checkBox = (CheckBox)retval.findViewById(R.id.noNeedCheckbox);
					
					checkBox.setTag(position);
					checkBox.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v){
							if(v.getTag()!=null){
								BCStatus status=(BCStatus)getItem((Integer)v.getTag());
								if(status != null){
									BCKid kid = BCKid.getActiveKid();
									status.startDate = BCDateUtils.getDayTimeStampFromDate(new Date());
									status.startTime = BCDateUtils.getTimeTimeStampFromDate(new Date());
									status.params="1";
									kid.getLocalInfo().addEntryToSend(status, 0L ,0L);
								}
							}
						}
					});
				}
				else if("1".equals(status.params))
				{
					retval.findViewById(R.id.checkNeedImage).setVisibility(View.VISIBLE);
					text1.setPaintFlags(text1.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
					text1.setTextColor(Color.LTGRAY);
				}
			}
		}			
		return retval;
	}

	/**
	 * Day-based adapters are left unchanged; the other lists are rebuilt with the default limits,
	 * discarding any widening from getMore.
	 */
	public void refresh()
	{
		//only refresh the small list or a filtered list
		if(isSmallList || filter>=0)
		{
			maxDaysInList=DEFAULT_MAXDAYS_INLIST;
			maxEntriesInList=DEFAULT_MAXENTRIES_INLIST;
			refreshInternal();
		}
	}

	void refreshInternal()
	{
		// Without an active kid or local info, nothing is rebuilt and the current entries remain.
		BCKid kid=BCKid.getActiveKid();
		BCKidLocalInfo kidinfo=kid==null?null:kid.getLocalInfo();
		
		if(kidinfo==null)
			return;

		// Unfiltered: the day-0 entries come first, then whole days from today backward for
		// maxDaysInList+1 days. The walk stops once the size exceeds maxEntriesInList. With the
		// defaults, 21 entries after 3 days stop the walk, and a trailing null "more" row makes 22
		// rows.
		if(filter==-1)
		{
			entries=new ArrayList<BCStatus>();
			Calendar dt=Calendar.getInstance();
			dayBeforeMS=dt.getTimeInMillis()-86400000L;
			
			ArrayList<BCStatus> specialentries=kidinfo.getEntriesForDay(0);
			if(specialentries!=null && specialentries.size() > 0)
				entries.addAll(specialentries);
			
			for(int i=0;i<=maxDaysInList;i++)
			{
				if(entries.size() > maxEntriesInList)
					break; //too many entries
				
				long ts=BCDateUtils.getDayTimeStampFromCalendar(dt);
				ArrayList<BCStatus> ar2=kidinfo.getEntriesForDay(ts);
				if(ar2!=null && ar2.size() > 0)
					entries.addAll(ar2);
				dt.add(Calendar.DAY_OF_MONTH, -1);//get previous day
			}
			if(entries.size()>=maxEntriesInList) 
				entries.add(null);//add an extra row if the list is too big
		}
		else//filter is set
		{
			// Filtered: a list from getListForCategory is used as is. Otherwise days are walked
			// back from today until a stamp falls before the first entry or the size exceeds the
			// limit, keeping entries whose normalized category equals the filter.
			entries=kidinfo.getListForCategory(filter,true);
			if(entries==null)
			{
				entries=new ArrayList<BCStatus>();
				Calendar dt=Calendar.getInstance();
				
				// Flooring the first-entry stamp at 100101 bounds the backward walk even when the
				// stored value is lower.
				long firstEntryTimeStamp=kidinfo.firstEntryTimeStamp<100101L?100101L:kidinfo.firstEntryTimeStamp;
				
				ArrayList<BCStatus> specialentries=kidinfo.getEntriesForDay(0);
				if(specialentries!=null && specialentries.size() > 0)
					entries.addAll(specialentries);
								
				while(entries.size() <= maxEntriesInList)
				{
					long ts=BCDateUtils.getDayTimeStampFromCalendar(dt);
					if(ts < firstEntryTimeStamp)
						break;
					
					ArrayList<BCStatus> ar2=kidinfo.getEntriesForDay(ts);
					if(ar2!=null)
					{
						for(BCStatus entry:ar2)
						{
							if(BCStatus.normalizeCategory(entry.category)==filter)
								entries.add(entry);
						}
					}
					dt.add(Calendar.DAY_OF_MONTH, -1);//get previous day
				}
				
				if(entries.size()>=maxEntriesInList) 
					entries.add(null);
			}
		}
		// An empty result becomes the single no-entry placeholder row.
		if(entries.size()==0)
		{
			setNoEntryAddedList();
		}
		notifyDataSetChanged();
	}

	public void getMore()
	{
		// Widens the limits without resetting them, for example from 30 days and 20 entries to 90
		// and 40, then rebuilds.
		maxDaysInList+=60;
		maxEntriesInList+= 20;

		refreshInternal();
	}

}
