/*
 * Shows a scrolling, self-refreshing summary of the active kid's logged activity: one row per
 * category (sleep, nursing, diapers, potty, bottle, pumping), each with an icon, today's totals
 * and how long ago the last entry was. refresh() clears the panel and builds today's BCKidSummary
 * from the kid's local info. In extended mode only, it also builds summaries for yesterday and a
 * running sum over the last seven days. Each category is then emitted through the two
 * addSummaryRow overloads: the five-argument one creates the row and returns its text column, and
 * the four-argument one appends the yesterday and average lines into that column. Every completed
 * refresh posts itself again after 15 seconds until the panel is detached, and in compact mode the
 * whole panel is a button that opens SummaryActivity.
 */
package com.ralmelor.bc.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralmelor.bc.R;
import com.ralmelor.bc.app.BCPreferences;
import com.ralmelor.bc.app.BCTimer;
import com.ralmelor.bc.core.BCKid;
import com.ralmelor.bc.core.BCKidLocalInfo;
import com.ralmelor.bc.core.BCKidSummary;
import com.ralmelor.bc.core.BCStatus;
import com.ralmelor.bc.utils.BCDateUtils;
import com.ralmelor.bc.utils.BCTimeStamp;
import com.ralmelor.bc.utils.BCUtils;

import java.util.Calendar;
import java.util.Date;

public class SummaryPanel extends ScrollView {

	/**
	 * Sole child of the ScrollView; refresh() empties and refills it, so every summary row lives
	 * here.
	 */
	LinearLayout mainLayout;
	/**
	 * Chooses compact or extended rendering. init() reads it once for the click handler and
	 * background, while refresh() and addSummaryRow() read it on each call, so changing it after
	 * construction only alters rows built later.
	 */
	public boolean extended = false;
	/**
	 * Icon side in dp for each mode; both are 40, so the icon has the same size whichever mode is
	 * active.
	 */
	public static final int BMP_SIZE_COMPACT = 40;
	public static final int BMP_SIZE_EXTENDED = 40;
	/**
	 * Looked up once in init() so each refresh reuses them instead of fetching the labels again.
	 */
	String _labelNone;
	String _labelLast;
	/**
	 * The refresh currently waiting on the view's message queue; kept so it can be cancelled
	 * before a new one is posted and when the panel is detached.
	 */
	Runnable task;

	public SummaryPanel(Context context) {
		super(context);
		init();
	}

	public SummaryPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	/**
	 * extended must be assigned before init() runs, because init() decides on the click handler
	 * and background from it; the other two constructors leave it false.
	 */
	public SummaryPanel(Context context, boolean ext) {
		super(context);
		extended = ext;
		init();
	}
	
	public void init(){
		// Fills its parent and paints white behind the rows.
		setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		setBackgroundColor(0xffffffff);
		
		// Wraps its content in height so the ScrollView can scroll once the rows exceed the
		// screen; padding is 5dp sideways and 2dp vertically.
		mainLayout = new LinearLayout(getContext());
		FrameLayout.LayoutParams wParam=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		mainLayout.setLayoutParams(wParam);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		mainLayout.setPadding(BCUtils.dpToPixel(5), BCUtils.dpToPixel(2),BCUtils.dpToPixel(5) , BCUtils.dpToPixel(2));
		addView(mainLayout);
		
		// Only compact panels act as a button: tapping anywhere on the rows starts SummaryActivity
		// from this view's context.
		if(extended == false) {
			mainLayout.setBackgroundResource(R.drawable.action_item_btn);
			mainLayout.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					getContext().startActivity(new Intent(getContext(), SummaryActivity.class));
				}
			});
		}
		_labelNone = BCUtils.getLabel(R.string.None);
		_labelLast = BCUtils.getLabel(R.string.Last);
	}
	
	/**
	 * Rebuilds every row from scratch on each call. Without an active kid or its local info, it
	 * leaves the panel empty, shows no placeholder and schedules nothing further, so updates
	 * resume only when refresh() is called again from outside.
	 */
	public void refresh(){
		String yesterday;
		BCKidSummary yday_summary;
		BCKidSummary yday_summaryFullDay;
		BCKidSummary avg_summary;
		
		mainLayout.removeAllViews();
		
		BCKid kid = BCKid.getActiveKid();
		if(kid != null)
		{
			BCKidLocalInfo info = kid.getLocalInfo();
			if(info != null) {
				// summary covers today. The calendar is then moved back one day, so date becomes
				// yesterday at the current clock time; for example, a refresh at 14:30 gives
				// yesterday at 14:30.
				Calendar cal = Calendar.getInstance();
				BCKidSummary summary = info.getSummaryForDay(cal.getTime(), true);
				cal.add(Calendar.DATE, -1);
				Date date = cal.getTime();
				
				// Yesterday's data is gathered only in extended mode. yday_summary is built from
				// yesterday's day and time-of-day stamps, while yday_summaryFullDay is the summary
				// for the whole of yesterday. Below, the full-day one decides whether a yesterday
				// line appears, and yday_summary supplies the figures shown on it.
				if( extended ) {
					yday_summary = new BCKidSummary(info, BCDateUtils.getDayTimeStampFromDate(date), BCDateUtils.getTimeTimeStampFromDate(date));
				} else {
					yday_summary = null;
				}
				
				if( extended ) {
					yday_summaryFullDay = info.getSummaryForDay(date, true); // yesterday's summary
				} else {
					yday_summaryFullDay = null;
				}
				
				if( extended ) {
					// The average accumulator adds yesterday and then six earlier days, seven days
					// in all, each as the same pair of time-stamped and full-day summaries. Its
					// countDay fields become the divisors for every average below. After the loop,
					// date points seven days back at the same clock time.
					avg_summary = new BCKidSummary(info);
				} else {
					avg_summary = null;
				}
				
				if( avg_summary != null ) {
					avg_summary.add(yday_summary, yday_summaryFullDay);	
					
					for( int i = 0 ; i < 6 ; i++ ) {
						cal.add(Calendar.DATE, -1);
						date = cal.getTime();
						BCKidSummary tmp_summary = new BCKidSummary(info, BCDateUtils.getDayTimeStampFromDate(date), BCDateUtils.getTimeTimeStampFromDate(date));
						BCKidSummary tmp_summaryFullDay = info.getSummaryForDay(date, true);
						avg_summary.add(tmp_summary, tmp_summaryFullDay);
					}
				}
			
				info.saveSummaryIfNeeded();
				BCStatus lastSleep = info.lastStatusOfCategory(500, 3);
				// date has only moved back by whole days, so formatTime(date) gives the current
				// time of day in both modes, and the average labels below reuse it the same way.
				yesterday = BCUtils.getLabel(R.string.Yesterday_at_summary).replace("%1", BCDateUtils.formatTime(date));
				// A category row is added only when the kid has a last status in that category,
				// even if today's totals are zero; a zero total then reads as the None label.
				if(lastSleep!=null){
					BCTimer timer = info.getTimer(BCTimer.TIMERID_SLEEP);
					// While the sleep timer runs, the "ago" text is measured from the timer's
					// start and the label reads as a sleep start. Otherwise it is measured from
					// the end of the last sleep entry and reads as waking up.
					boolean sleeping = (timer != null && timer.isStarted());
					String labelago[] = sleeping ? BCDateUtils.formatLast(new BCTimeStamp(timer.startDate)) : BCDateUtils.formatLast(lastSleep.getEndTime());
					String labelsummary;
					// Only today's total is given the timer; the yesterday and average lines pass
					// null instead.
					long totalSleep = summary.getTotalSleepDuration(timer);
					if(totalSleep>0){
						labelsummary = BCUtils.getLabel(R.string.SleepSummary);
						labelsummary = labelsummary.replace("%1", BCDateUtils.formatDuration(totalSleep, true)).replace("%2", Long.toString(summary.getNrOfSleep(null)));
					} else labelsummary=_labelNone;
					String labelSleep = BCStatus.replaceGenderString(BCUtils.getLabel(sleeping ? R.string.SleepStart : R.string.SleepWokeUp), kid);
					// Keeps the returned text column so the yesterday and average lines stack
					// under the same sleep icon.
					LinearLayout lv = addSummaryRow(R.drawable.sleep, BCUtils.getLabel(R.string.Sleep)+":", labelsummary, labelSleep, labelago);
					
					if( yday_summary != null && yday_summaryFullDay != null) {
						if( yday_summaryFullDay.countDaySleep > 0 ) {
							long totalYSleep = yday_summary.getTotalSleepDuration(null);
							labelsummary = BCUtils.getLabel(R.string.SleepSummary);
							labelsummary = labelsummary.replace("%1", BCDateUtils.formatDuration(totalYSleep, true)).replace("%2", Long.toString(yday_summary.getNrOfSleep(null)));
							addSummaryRow(lv, yesterday+":", labelsummary, null);
						}
					}
					if( avg_summary != null ) {
						// An average line needs more than one counted day, which also keeps the
						// divisor from being zero. The sums are integral and the division
						// truncates: 25 sleeps over 3 days prints 8.
						if( avg_summary.countDaySleep > 1 ) {
							long totalSleepd = avg_summary.getTotalSleepDuration(null);
							String avgday = BCUtils.getLabel(R.string.Avg_at_summary).replace("%1", Long.toString(avg_summary.countDaySleep)).replace("%2", BCDateUtils.formatTime(date));
							labelsummary = BCUtils.getLabel(R.string.SleepSummary); 
							labelsummary = labelsummary.replace("%1", BCDateUtils.formatDuration(totalSleepd/avg_summary.countDaySleep, true)).replace("%2", Long.toString(avg_summary.getNrOfSleep(null)/avg_summary.countDaySleep));
							addSummaryRow(lv, avgday+":", labelsummary, null);		
						}
					}
					
				}
				
				BCStatus lastNursing = info.lastStatusOfCategory(350, 3);
				if(lastNursing!=null){
					// Unlike sleep, the "ago" text comes from the last entry's reported date
					// through formatlast.
					String labelago[] = formatlast(lastNursing);
					String labelsummary;
					if(summary.totalNursingDuration>0){
						labelsummary = BCUtils.getLabel(R.string.NursingSummary);
						String totalLeft = BCDateUtils.formatDuration(summary.totalNursingL, true);
						String totalRight = BCDateUtils.formatDuration(summary.totalNursingR, true);
						// An empty string from formatDuration for either side is shown as "0" so
						// the template never has a blank slot.
						labelsummary = labelsummary.replace("%1", BCDateUtils.formatDuration(summary.totalNursingDuration, true)).replace("%2", totalLeft.length()!=0?totalLeft:"0").replace("%3", totalRight.length()!=0?totalRight:"0");	
						// The count suffix is appended only when at least one nursing is counted,
						// independently of the durations.
						if(summary.nrOfNursing>0) labelsummary = labelsummary + " (" + Long.toString(summary.nrOfNursing) + BCUtils.getLabel(R.string.xtimes) + ")";
					} else labelsummary=_labelNone;
					// The side used last is appended only when the "ago" text exists; when neither
					// left nor right is flagged, nothing is added.
					if(labelago[0] != null) {
						if(lastNursing.nursingIsLastLeft()) labelago[0] = labelago[0] + " (" + BCUtils.getLabel(R.string.Last) + ": " + BCUtils.getLabel(R.string.Left) + ")";
						else if(lastNursing.nursingIsLastRight()) labelago[0] = labelago[0] + " (" + BCUtils.getLabel(R.string.Last) + ": " + BCUtils.getLabel(R.string.Right) + ")"; 
					}
					LinearLayout lv = addSummaryRow(R.drawable.nursing, BCUtils.getLabel(R.string.Nursing)+":", labelsummary, _labelLast, labelago);
					
					if( yday_summary != null && yday_summaryFullDay != null ) {
						if( yday_summaryFullDay.countDayNursing > 0 ) {
							labelsummary = BCUtils.getLabel(R.string.NursingSummary);
							String totalLeft = BCDateUtils.formatDuration(yday_summary.totalNursingL, true);
							String totalRight = BCDateUtils.formatDuration(yday_summary.totalNursingR, true);
							labelsummary = labelsummary.replace("%1", BCDateUtils.formatDuration(yday_summary.totalNursingDuration, true)).replace("%2", totalLeft.length()!=0?totalLeft:"0").replace("%3", totalRight.length()!=0?totalRight:"0");
							addSummaryRow(lv, yesterday+":", labelsummary, null);
						}
					}	
					if( avg_summary != null) {
						if ( avg_summary.countDayNursing > 1 ) {
							String avgday = BCUtils.getLabel(R.string.Avg_at_summary).replace("%1", Long.toString(avg_summary.countDayNursing)).replace("%2", BCDateUtils.formatTime(date));
							labelsummary = BCUtils.getLabel(R.string.NursingSummary);
							// Each side and the total are divided by the days that had nursing
							// before formatting, so all three parts are per-day figures.
							String totalLeft = BCDateUtils.formatDuration(avg_summary.totalNursingL/avg_summary.countDayNursing, true);
							String totalRight = BCDateUtils.formatDuration(avg_summary.totalNursingR/avg_summary.countDayNursing, true);
							labelsummary = labelsummary.replace("%1", BCDateUtils.formatDuration(avg_summary.totalNursingDuration/avg_summary.countDayNursing, true)).replace("%2", totalLeft.length()!=0?totalLeft:"0").replace("%3", totalRight.length()!=0?totalRight:"0");
							addSummaryRow(lv, avgday+":", labelsummary, null);
						}
					}
					
						
				}
					
				BCStatus lastDiaper = info.lastStatusOfCategory(400, 3);
				if(lastDiaper!=null){
					String labelago[] = formatlast(lastDiaper);
					String labelsummary;
					if(summary.nrOfDiapers>0){
						labelsummary = BCUtils.getLabel(R.string.DiaperSummary);
						labelsummary = labelsummary.replace("%1", Long.toString(summary.nrOfDiapers)).replace("%2", Long.toString(summary.nrOfBMDiapers)).replace("%3", Long.toString(summary.nrOfWetDiapers));
					} else labelsummary=_labelNone;
					// The diaper title comes from BCPreferences; compact mode labels the
					// last-entry line as Changed, extended mode as Last.
					LinearLayout lv = addSummaryRow(R.drawable.diapers, BCPreferences.getDiaperLabel(true, true)+":", labelsummary, extended ? _labelLast : BCUtils.getLabel(R.string.Changed), labelago);
					
					if( yday_summary != null && yday_summaryFullDay != null ) {
						if( yday_summaryFullDay.countDayDiapers > 0) {
							labelsummary =  BCUtils.getLabel(R.string.DiaperSummary);
							labelsummary = labelsummary.replace("%1", Long.toString(yday_summary.nrOfDiapers)).replace("%2", Long.toString(yday_summary.nrOfBMDiapers)).replace("%3", Long.toString(yday_summary.nrOfWetDiapers ));
							addSummaryRow(lv, yesterday+":", labelsummary, null);
						}
					}	
					
					if( avg_summary != null) {
						if( avg_summary.countDayDiapers > 1) {
							String avgday = BCUtils.getLabel(R.string.Avg_at_summary).replace("%1", Long.toString(avg_summary.countDayDiapers)).replace("%2", BCDateUtils.formatTime(date));
							labelsummary =  BCUtils.getLabel(R.string.DiaperSummary);
							// Each of the three counts is divided separately with truncation, so
							// the parts may not match the shown total: 6, 3 and 3 over 2 days
							// print 3, 1 and 1.
							labelsummary = labelsummary.replace("%1", Long.toString((avg_summary.nrOfDiapers/avg_summary.countDayDiapers))).replace("%2", Long.toString((avg_summary.nrOfBMDiapers/avg_summary.countDayDiapers))).replace("%3", Long.toString((avg_summary.nrOfWetDiapers/avg_summary.countDayDiapers)));
							addSummaryRow(lv, avgday+":", labelsummary, null);
						}
					}
					
				}
				
				BCStatus lastPotty = info.lastStatusOfCategory(2500, 3);
				if(lastPotty!=null){
					String labelago[] = formatlast(lastPotty);
					String labelsummary;
					if(summary.nrOfPotty>0){
						labelsummary = BCUtils.getLabel(R.string.PottySummary);
						labelsummary = labelsummary.replace("%1", Long.toString(summary.nrOfPotty)).replace("%2", Long.toString(summary.nrOfBMPotty)).replace("%3", Long.toString(summary.nrOfWetPotty));
					} else labelsummary=_labelNone;
					// Potty repeats the diaper layout with its own fields; compact mode uses the
					// LastPotty label, extended mode the shorter Last.
					LinearLayout lv = addSummaryRow(R.drawable.potty, BCUtils.getLabel(R.string.Potty)+":", labelsummary, extended ? _labelLast : BCUtils.getLabel(R.string.LastPotty), labelago);
				
					if( yday_summary != null && yday_summaryFullDay != null ) {
						if( yday_summaryFullDay.countDayPotty > 0) {
							labelsummary =  BCUtils.getLabel(R.string.PottySummary);
							labelsummary = labelsummary.replace("%1", Long.toString(yday_summary.nrOfPotty)).replace("%2", Long.toString(yday_summary.nrOfBMPotty)).replace("%3", Long.toString(yday_summary.nrOfWetPotty ));
							addSummaryRow(lv, yesterday+":", labelsummary, null);
						}
					}	
					if( avg_summary != null) {
						if( avg_summary.countDayPotty > 1) {
							String avgday = BCUtils.getLabel(R.string.Avg_at_summary).replace("%1", Long.toString(avg_summary.countDayPotty)).replace("%2", BCDateUtils.formatTime(date));
							labelsummary =  BCUtils.getLabel(R.string.PottySummary);
							labelsummary = labelsummary.replace("%1", Long.toString((avg_summary.nrOfPotty/avg_summary.countDayPotty))).replace("%2", Long.toString((avg_summary.nrOfBMPotty/avg_summary.countDayPotty))).replace("%3", Long.toString((avg_summary.nrOfWetPotty/avg_summary.countDayPotty)));
							addSummaryRow(lv, avgday+":", labelsummary, null);
						}
					}
				}
				
				BCStatus lastBottle = info.lastStatusOfCategory(300, 3);
				if(lastBottle!=null){
					String labelago[] = formatlast(lastBottle);
					// The bottle unit preference is read on every refresh. When it is 1, the
					// stored size is passed through OZ2ML and labelled ml; any other value shows
					// the stored size unchanged, labelled oz, with one decimal.
					int sizeUnit = BCPreferences.getBibUnit();
					String labelsummary;
					if(summary.nrOfBottle>0){
						double total = summary.totalBottleSize;
						if(sizeUnit==1) total=BCUtils.OZ2ML(total);
						labelsummary = BCUtils.getLabel(R.string.BibSummary);
						labelsummary = labelsummary.replace("%1", BCUtils.formatNumber(total, 1)).replace("%2", BCUtils.getLabel((sizeUnit == 1) ? R.string.ml : R.string.oz)).replace("%3", Long.toString(summary.nrOfBottle));
					} else labelsummary=_labelNone;
					LinearLayout lv = addSummaryRow(R.drawable.bib, BCUtils.getLabel(R.string.Bib)+": ", labelsummary, extended ? _labelLast : BCUtils.getLabel(R.string.LastBib), labelago);
				
					if( yday_summary != null && yday_summaryFullDay != null ) {
						if( yday_summaryFullDay.countDayBottle > 0) {
							double total = yday_summary.totalBottleSize;
							if(sizeUnit==1) total=BCUtils.OZ2ML(total);
							labelsummary =  BCUtils.getLabel(R.string.BibSummary);
							labelsummary = labelsummary.replace("%1", BCUtils.formatNumber(total, 1)).replace("%2", BCUtils.getLabel((sizeUnit == 1) ? R.string.ml : R.string.oz)).replace("%3", Long.toString(yday_summary.nrOfBottle ));
							addSummaryRow(lv, yesterday+":", labelsummary, null);
						}
					}
					if( avg_summary != null) {
						if( avg_summary.countDayBottle > 1) {
							String avgday = BCUtils.getLabel(R.string.Avg_at_summary).replace("%1", Long.toString(avg_summary.countDayBottle)).replace("%2", BCDateUtils.formatTime(date));
							// The per-day division happens before the unit conversion, and the
							// bottle count is divided separately with truncation.
							double total = avg_summary.totalBottleSize / avg_summary.countDayBottle;
							if(sizeUnit==1) total=BCUtils.OZ2ML(total);
							labelsummary =  BCUtils.getLabel(R.string.BibSummary);
							labelsummary = labelsummary.replace("%1", BCUtils.formatNumber(total, 1)).replace("%2", BCUtils.getLabel((sizeUnit == 1) ? R.string.ml : R.string.oz)).replace("%3", Long.toString(avg_summary.nrOfBottle/avg_summary.countDayBottle ));
							addSummaryRow(lv, avgday+":", labelsummary, null);
						}
					}
				}
				
				BCStatus lastPumping = info.lastStatusOfCategory(2200, 3);
				if(lastPumping!=null){
					String labelago[] = formatlast(lastPumping);
					// Pumping reads the unit preference again and converts and labels its sizes
					// the same way as the bottle row.
					int sizeUnit = BCPreferences.getBibUnit();
					String labelsummary;
					if(summary.nrOfPumping>0){
						labelsummary = BCUtils.getLabel(R.string.PumpingSummary);
						double total = summary.totalPumpingSize; 
						if(sizeUnit==1) total=BCUtils.OZ2ML(total);
						labelsummary = labelsummary.replace("%1", BCUtils.formatNumber(total, 1)).replace("%2", BCUtils.getLabel((sizeUnit == 1) ? R.string.ml : R.string.oz)).replace("%3",Long.toString(summary.nrOfPumping));
					} else labelsummary=_labelNone;
					LinearLayout lv =addSummaryRow(R.drawable.pump, BCUtils.getLabel(R.string.Pumping)+":", labelsummary, extended ? _labelLast : BCUtils.getLabel(R.string.LastPumping), labelago);
					
					if( yday_summary != null && yday_summaryFullDay != null ) {
						if( yday_summaryFullDay.countDayPumping > 0) {
							labelsummary = BCUtils.getLabel(R.string.PumpingSummary);
							double total = yday_summary.totalPumpingSize;
							if(sizeUnit==1) total=BCUtils.OZ2ML(total);
							labelsummary = labelsummary.replace("%1", BCUtils.formatNumber(total, 1)).replace("%2", BCUtils.getLabel((sizeUnit == 1) ? R.string.ml : R.string.oz)).replace("%3", Long.toString(yday_summary.nrOfPumping));
							addSummaryRow(lv, yesterday+":", labelsummary, null);
						}
					}
					if( avg_summary != null) {
						if( avg_summary.countDayPumping > 1) {
							String avgday = BCUtils.getLabel(R.string.Avg_at_summary).replace("%1", Long.toString(avg_summary.countDayPumping)).replace("%2", BCDateUtils.formatTime(date));
							
							labelsummary = BCUtils.getLabel(R.string.PumpingSummary);
							// As with bottles, the size is averaged first and then converted,
							// while the count uses truncating division.
							double total = (avg_summary.totalPumpingSize/avg_summary.countDayPumping); 
							if(sizeUnit==1) total=BCUtils.OZ2ML(total);
							labelsummary = labelsummary.replace("%1", BCUtils.formatNumber(total, 1)).replace("%2", BCUtils.getLabel((sizeUnit == 1) ? R.string.ml : R.string.oz)).replace("%3", Long.toString(avg_summary.nrOfPumping/avg_summary.countDayPumping));
							addSummaryRow(lv, avgday+":", labelsummary, null);
						}
					}
				}
				
				// No child here means no category had any last status, so a single italic
				// placeholder replaces the empty panel.
				if(mainLayout.getChildCount() == 0){
					TextView tv = new TextView(getContext());
					tv.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
					tv.setText(R.string.noEntryAdded);
					tv.setTextColor(0xff000000);
					tv.setGravity(Gravity.CENTER_VERTICAL);
					tv.setPadding(BCUtils.dpToPixel(5),BCUtils.dpToPixel(20),0 , BCUtils.dpToPixel(20));
					mainLayout.addView(tv);
				}
				//refresh every 15sec
				removeCallbacks(task);
				// If refresh() is called from outside while a refresh is pending, the pending one
				// is cancelled, so the 15-second wait restarts from the latest rebuild.
				task = new Runnable(){
		            public void run(){
		            	refresh();
		            }
		        };
		        // Each completed call replaces the pending refresh with one 15 seconds later, so the
		        // panel keeps updating itself with a single chain. The chain stops when there is no
		        // active kid or no local info, or when the panel leaves its window.
		        postDelayed(task, 15 * 1000);
			}
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		// Cancels the pending refresh so a detached panel does no more work; nothing in this class
		// restarts the chain on reattachment, so refresh() must be called again.
		removeCallbacks(task);
		super.onDetachedFromWindow();
	}

	/**
	 * Returns null for a null status; the callers here only pass non-null ones. Element 0 becomes
	 * the "ago" cell and element 1 the smaller third cell of the last-entry line.
	 */
	public String[] formatlast(BCStatus status){
		return status==null ? null : BCDateUtils.formatLast(status.getReportedDate());
	}
	
	/**
	 * Adds one category block to mainLayout, with an icon on the left and a vertical text column
	 * on the right. The column gets a headline from s1 and s2, then a last-entry line from s3 and
	 * the two parts of s4. The column is returned so callers can append more lines beneath the
	 * same icon.
	 */
	public LinearLayout addSummaryRow(int resId, String s1, String s2, String s3, String[] s4){
		LinearLayout lh = new LinearLayout(getContext());
		lh.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams wpParamh = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		// Extended blocks are separate bordered cards 10dp apart. Compact blocks are stacked and
		// divided by a bottom border, with a bottom padding of 5 raw pixels rather than dp.
		if(extended==true){
			lh.setPadding(0, BCUtils.dpToPixel(5), BCUtils.dpToPixel(5) , 0);
			wpParamh.topMargin = BCUtils.dpToPixel(10);
			lh.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_border));
		} else {
			lh.setPadding(0, BCUtils.dpToPixel(5), BCUtils.dpToPixel(5) , 5);
			lh.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottom_border));
		}
		lh.setLayoutParams(wpParamh);
		
		ImageView iv = new ImageView(getContext());
		iv.setImageResource(resId);
		// The icon is square, sized in dp from the mode's constant.
		FrameLayout.LayoutParams paramsImg = new FrameLayout.LayoutParams(BCUtils.dpToPixel(extended?BMP_SIZE_EXTENDED:BMP_SIZE_COMPACT), BCUtils.dpToPixel(extended ? BMP_SIZE_EXTENDED:BMP_SIZE_COMPACT));
		iv.setLayoutParams(paramsImg);
		lh.addView(iv);
		
		LinearLayout lv = new LinearLayout(getContext());
		FrameLayout.LayoutParams wpParamv=new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		lv.setLayoutParams(wpParamv);
		lv.setOrientation(LinearLayout.VERTICAL);
		if(s1!=null) addSummaryRow(lv, s1, s2, null);
		// Without s4, the last-entry line is skipped. In extended mode s3 must also be non-null;
		// in compact mode the line is added even with a null s3, and that cell is then left out.
		if(s3!=null || extended==false) if( s4 != null ) addSummaryRow(lv, s3, s4[0], s4[1]);
		lh.addView(lv);
		mainLayout.addView(lh);
		return lv;
	}
	
	/**
	 * Appends one horizontal line of up to three text cells to addTo: a grey label, a bold 14sp
	 * value and a 12sp single-line extra. Any null argument drops its cell, so passing null for s3
	 * gives the two-cell line that the yesterday and average lines use.
	 */
	public void addSummaryRow(LinearLayout addTo, String s1, String s2, String s3){
		LinearLayout l1 = new LinearLayout(getContext());
		l1.setOrientation(LinearLayout.HORIZONTAL);
		FrameLayout.LayoutParams wpParam0=new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		l1.setLayoutParams(wpParam0);
		// Shared by all three cells: width fits the text, and height fills the line so vertical
		// centering lines the cells up.
		FrameLayout.LayoutParams wpParam=new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
		
		if(s1!=null){
			TextView tv = new TextView(getContext());
			tv.setLayoutParams(wpParam);
			tv.setText(s1);
			tv.setTextColor(0xff444444);
			tv.setGravity(Gravity.CENTER_VERTICAL);
			// The left padding is 5dp, but the bottom padding of 10 is in raw pixels, as in the
			// other two cells.
			tv.setPadding(BCUtils.dpToPixel(5), 0, 0, 10);
			l1.addView(tv);
		}
		if(s2!=null){
			TextView tv = new TextView(getContext());
			tv.setLayoutParams(wpParam);
			tv.setText(s2);
			tv.setTextColor(0xFF000000);
			tv.setGravity(Gravity.CENTER_VERTICAL);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			tv.setTypeface(Typeface.DEFAULT_BOLD);
			tv.setPadding(BCUtils.dpToPixel(5), 0, 0, 10);
			l1.addView(tv);
		}
		if(s3!=null){
			TextView tv = new TextView(getContext());
			tv.setLayoutParams(wpParam);
			tv.setText(s3);
			tv.setMaxLines(1);
			tv.setTextColor(0xFF000000);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			tv.setGravity(Gravity.CENTER_VERTICAL);
			tv.setPadding(BCUtils.dpToPixel(5), 0, 0, 10);
			l1.addView(tv);
		}
		addTo.addView(l1);
	}

}
