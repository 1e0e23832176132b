/*
 * Builds activity summaries for one kid from that kid's logged entries and formats them as per-day
 * averages. recalc walks one day's entries oldest first. It counts and sums each category,
 * measures intervals between consecutive entries of a category, and splits each sleep between the
 * day itself and the days before and after. recalcForWeek, recalcForMonth and reloadOverallData
 * merge day or month summaries through add, which also counts the days that hold data per category
 * so the format methods can divide totals by days. writeObject and readObject persist a fixed,
 * versioned list of fields. A summary loaded from an older version, or computed under a different
 * interval preference, reports needsRecalc.
 */
package com.ralmelor.bc.core;

import com.ralmelor.bc.R;
import com.ralmelor.bc.app.BCPreferences;
import com.ralmelor.bc.app.BCTimer;
import com.ralmelor.bc.utils.BCDateUtils;
import com.ralmelor.bc.utils.BCTimeStamp;
import com.ralmelor.bc.utils.BCUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class BCKidSummary implements Serializable {

	
	private static final long serialVersionUID = 1L;
	/**
	 * Written first by writeObject; readObject compares the stored number against it to decide
	 * which later fields are present and whether the loaded totals are stale.
	 */
	private static final long version = 12;
	/**
	 * Equals the current version for summaries built in memory; readObject replaces it with the
	 * number read from the stream.
	 */
	public long savedVersion = BCKidSummary.version;
	
	/**
	 * Set only by recalcForMonth; it makes getTotalSleepDuration borrow spill-over sleep from the
	 * neighbouring months instead of the neighbouring days.
	 */
	boolean isForMonth = false;
	boolean isForWeek = false;
	/**
	 * Raised by readObject for an older stored version and cleared by recalc. Like kid, dayTS,
	 * untilTime and the two period flags, it is not written by writeObject, so a deserialized
	 * summary starts with these at false, null or 0.
	 */
	boolean needRecalc = false;
	public BCKidLocalInfo kid;
	/**
	 * Day timestamp of the summarised day, or of the first day of a week summary; dividing it by
	 * 100 gives the month key used by recalcForMonth and reloadOverallData.
	 */
	public long dayTS;
	/**
	 * Cut-off time for recalc: entries reported later are ignored. 0 means no cut-off.
	 */
	long untilTime;
	
	
	/**
	 * Minutes between each pick-up and the drop-off before it, summed.
	 */
	public long totalStartStopDuration;
	
	// diapers
	public long nrOfDiapers;
	public long nrOfBMDiapers;
	public long nrOfWetDiapers;
	/**
	 * Reported time of the latest diaper entry, or -1 after recalc when the day has none; the
	 * other timeOfLast fields follow the same rule.
	 */
	public long timeOfLastDiaper;
	/**
	 * Sum of the counted intervals in seconds; dividing by 60 times intervalDiapersNr gives the
	 * average in minutes shown by formatDiapers.
	 */
	public long intervalDiapersTotal;
	public long intervalDiapersNr;
	
	// potty
	public long nrOfPotty;
	public long nrOfBMPotty;
	public long nrOfWetPotty;
	public long timeOfLastPotty;
	public long intervalPottyTotal;
	public long intervalPottyNr;
	/**
	 * 1 in a day summary whose day has potty entries; in a merged summary, the number of such
	 * days. The other countDay fields work the same way.
	 */
	public long countDayPotty;

	// sleep
	private long nrOfSleep;
	/**
	 * Sleep minutes of this day's entries that fall on this day; getTotalSleepDuration adds the
	 * parts that neighbouring days' entries place on it.
	 */
	private long totalSleepDuration;
	/**
	 * End time of the latest sleep, raised by 2400 when the sleep ends on the next day.
	 */
	public long timeOfLastWakeup;
	public long longuestSleepDuration;
	/**
	 * 0 means no sleep has been seen yet, so the first positive duration always replaces it.
	 */
	public long shortestSleepDuration;
	/**
	 * Sleep of this day's entries that falls on the previous day (sleepDurationPrevDay) or on the
	 * next day (sleepDurationNextDay), kept apart so merges and neighbours can place it on the
	 * right day.
	 */
	public long sleepDurationPrevDay;
	public long sleepDurationNextDay;
	public long intervalSleepTotal;
	public long intervalSleepNr;
	
	// nursing
	public long nrOfNursingL;
	public long nrOfNursingR;
	public long nrOfNursing;
	public long totalNursingDuration;
	public long totalNursingL;
	public long totalNursingR;
	public long timeOfLastNursing;
	public boolean nursingIsLastSideLeft;
	public boolean nursingIsLastSideRight;
	public long intervalNursingTotal;
	public long intervalNursingNr;
	
	// bottle
	public long nrOfBottle;
	/**
	 * Kept in ounces: recalc converts millilitre entries on the way in, and formatBottles converts
	 * back when the preference asks for millilitres.
	 */
	public double totalBottleSize;
	public long timeOfLastBottle;
	public long intervalBottleTotal;
	public long intervalBottleNr;
	
	// cup
	public long nrOfCup;
	public double totalCupSize;
	public long timeOfLastCup;
	public long intervalCupTotal;
	public long intervalCupNr;
	
	public long nrOfSolidFood; // Solid food support was added at version 7
	public long timeOfLastSolid;
	public long countDayCup;
	/**
	 * Keyed by food unit, or by the quantity text when no unit was given; values are summed
	 * amounts or entry counts.
	 */
	public Map<String, Double> totalSolidFoodSizeMap;
	public Map<String, Integer> nrOfBottleMap; // Begin support From version 7, should always be null for previous ones
	public Map<String, Double> totalBottleSizeMap;
	public Map<String, Integer> nrOfCupMap;
	public Map<String, Double> totalCupSizeMap; 
	
	// Pumping
	public long nrOfPumping;
	public double totalPumpingSize;
	public long timeOfLastPumping;
	public long intervalPumpingTotal;
	public long totalPumpingDuration;
	public long intervalPumpingNr;

	// number of day with data for category
	public long countDayDiapers;
	public long countDaySleep;
	public long countDayNursing;
	public long countDayBottle;
	public long countDayPumping;
	
	/**
	 * Taken from the preference at construction and persisted. true measures each interval from
	 * the previous entry's start, false from its end; needsRecalc compares it with the current
	 * preference.
	 */
	boolean intervalFromStart;

	/**
	 * Creates an empty accumulator for add to fill; no entries are read.
	 */
	public BCKidSummary(BCKidLocalInfo kid) {
		this.kid = kid;
		
		intervalFromStart = BCPreferences.isIntervalCalcFromStart();
	}
	
	/**
	 * Builds the summary for day dayts at once, counting only entries reported no later than until
	 * (0 for the whole day).
	 */
	public BCKidSummary(BCKidLocalInfo kid, long dayts, long until) {
		this.kid = kid;
		this.dayTS = dayts;
		this.untilTime = until;
		
		intervalFromStart = BCPreferences.isIntervalCalcFromStart();

		recalc();
	}
	
	/**
	 * true when loaded from an older version or when the interval preference has changed since
	 * this summary was computed.
	 */
	public boolean needsRecalc() {
		return (needRecalc || (intervalFromStart != BCPreferences.isIntervalCalcFromStart()));
	}
	
	
	/**
	 * Merges the stored day summaries of the month into this one, one day at a time. monthTS * 100
	 * + 1 is the day timestamp of the month's first day, and the loop ends when setDate rolls into
	 * the next month.
	 */
	public void recalcForMonth(long monthTS) {
		Date dt = BCDateUtils.getDateWithDayTimeStamp(monthTS * 100 + 1, 0);
		int month = dt.getMonth();
		while (dt.getMonth() == month) {
			BCKidSummary sum = kid.getSummaryForDay(dt, false);
			
			if (sum != null) {
				// sleepNextDay is added to total sleep
				totalSleepDuration += sleepDurationNextDay;
				sleepDurationNextDay = 0;

				// The same summary is passed as both arguments, so each category is added whole
				// whenever that day has data for it.
				add(sum, sum);
				
				// sleep calculation are handled different way, we don't add directly but prepare them to be added
				if (dt.getDate() > 1) 
					totalSleepDuration += sum.sleepDurationPrevDay;
				else
					// on the first day, the sleep spilling over from the previous day is kept apart
					sleepDurationPrevDay = sum.sleepDurationPrevDay;
				
				// Held back until the next day is merged; after the last day it stays here as the
				// spill into the following month.
				sleepDurationNextDay = sum.sleepDurationNextDay;

			}
			dt.setDate(dt.getDate() + 1);
		}
		isForMonth = true;
	}
	
	
	/**
	 * Merges each day from weekTS to the last day of its week. Sleep carry-over follows
	 * recalcForMonth, except that the first day is detected by getDay() == 0, which java.util.Date
	 * returns only for Sunday.
	 */
	public void recalcForWeek(long weekTS) {
		Date dt = BCDateUtils.getDateWithDayTimeStamp(weekTS);
		Date last = BCDateUtils.getDateWithDayTimeStamp(BCDateUtils.getLastDayTSOfWeek(dt));
		while (dt.getTime() <= last.getTime()) {
			BCKidSummary sum = kid.getSummaryForDay(dt, false);
			
			if (sum != null) {
				// sleepNextDay is added to total sleep
				totalSleepDuration += sleepDurationNextDay;
				sleepDurationNextDay = 0;

				add(sum, sum);
				
				// sleep calculation are handled different way, we don't add directly but prepare them to be added
				if (dt.getDay() > 0) 
					totalSleepDuration += sum.sleepDurationPrevDay; 
				else
					// on the first day of the week, the sleep spilling over from the previous day is kept apart
					sleepDurationPrevDay = sum.sleepDurationPrevDay;
				
				sleepDurationNextDay = sum.sleepDurationNextDay;

			}
			dt.setDate(dt.getDate() + 1);
		}
		// getTotalSleepDuration starts its neighbour lookup from dayTS, so it must point at the
		// week's first day.
		dayTS = weekTS;

		isForWeek = true;
	}
	
	
	/**
	 * Accumulates into the current counters and resets only the timeOfLast fields. Setting those
	 * to -1 lets the first entry of each category pass its postDate >= check. Because entries are
	 * taken oldest first, each later entry also passes, so the last one processed becomes the
	 * latest.
	 */
	public void recalc() {
		
		timeOfLastBottle = -1;
		timeOfLastCup = -1;
		timeOfLastNursing = -1;
		timeOfLastSolid = -1;
		timeOfLastWakeup = -1;
		timeOfLastDiaper = -1;
		timeOfLastPotty = -1;
		timeOfLastPumping = -1;
		
		needRecalc = false;
		savedVersion = BCKidSummary.version;
		
		Date dt = BCDateUtils.getDateWithDayTimeStamp(dayTS, 0);

		// Date.setDate normalises overflow. For the 1st of a month, the previous day is the last
		// day of the month before, and adding 2 lands on the 2nd.
		dt.setDate(dt.getDate() - 1);
		long prevDayTS = BCDateUtils.getDayTimeStampFromDate(dt);
		dt.setDate(dt.getDate() + 2);
		long nextDayTS = BCDateUtils.getDayTimeStampFromDate(dt);
		
		// we walk the list in reverse order to get the oldest first
		ArrayList<BCStatus> statusList = kid.getEntriesForDay(dayTS);
		int count = statusList.size();
		
		for (int i = count - 1; i >= 0 ; i--) {
			BCStatus status = statusList.get(i);
			
			long postDate = status.getReportedDate().getTimeTS();

			// The walk is in ascending time, so once one entry passes the cut-off all later ones
			// do too.
			if ((untilTime > 0) && untilTime < postDate)
				// passed last entry time, we can leave now
				break;
			
			// Subcategories share a normalised code: for example 351 and 353 fall into the 350
			// branch, and 401 to 403 fall into the 400 branch, which then checks the raw category.
			int cat = BCStatus.normalizeCategory(status.category);
			if (cat == 300) { // bottle
				
				// Only a per-day flag; add turns these flags into day counts when summaries are
				// merged.
				countDayBottle = 1;
				double qty = status.drinkGetQty();
				int unit = status.drinkGetUnit();
				// A negative quantity is counted by its absolute value.
				if (qty < 0) 
					qty = -qty;

				nrOfBottle++;
				double currentBottleSize;
				// Unit 0 is taken as ounces; any other unit is converted with ML2OZ, so all bottle
				// totals share one unit.
				if (unit == 0) 
					currentBottleSize = qty;
				else
					currentBottleSize = BCUtils.ML2OZ(qty);
				totalBottleSize += currentBottleSize;


				// Created lazily, so a day without bottle entries keeps a null map; add and
				// writeObject both accept null.
				if (nrOfBottleMap == null)
					nrOfBottleMap = new HashMap<String, Integer>();
				
				String typeBottle = status.drinkGetDrinkType();
				
				if (nrOfBottleMap.containsKey(typeBottle)) {
					Integer nrOfBottleValue = nrOfBottleMap.get(typeBottle);
					nrOfBottleValue++;
					nrOfBottleMap.put(typeBottle, nrOfBottleValue);
				} else 
					nrOfBottleMap.put(typeBottle, 1);

				if (totalBottleSizeMap == null)
					totalBottleSizeMap = new HashMap<String, Double>();
				
				if (totalBottleSizeMap.containsKey(typeBottle)) {
					Double totalBottleSizeValue = totalBottleSizeMap.get(typeBottle);
					totalBottleSizeValue += currentBottleSize;
					totalBottleSizeMap.put(typeBottle, totalBottleSizeValue);
				} else {
					totalBottleSizeMap.put(typeBottle, currentBottleSize);
				}
				
				// lastBottle is null on the first bottle of the walk, so the latest bottle of one
				// of the two previous days seeds the interval; later bottles chain from the one
				// before.
				if (postDate >= timeOfLastBottle) {
					if (lastBottle == null)
						lastBottle = findLastStatusForCategory(300);
					
					// 0 when there is no previous bottle, when the gap is not positive, or when it
					// reaches a day; such gaps are left out of both the total and the count.
					long interval = calcInterval(status, lastBottle);
					
					if (interval > 0) {					
						intervalBottleTotal += interval;
						intervalBottleNr++;
					}

					lastBottle = status;
					timeOfLastBottle = postDate;
				}
				
			}else if (cat == 2700) { // cup
				countDayCup = 1;
				double qty = status.drinkGetQty();
				int unit = status.drinkGetUnit();
				if (qty < 0) 
					qty = -qty;

				nrOfCup++;
				double currentCupSize;
				if (unit == 0) 
					currentCupSize = qty;
				else
					currentCupSize = BCUtils.ML2OZ(qty);
				totalCupSize += currentCupSize; 


				if (nrOfCupMap == null)
					nrOfCupMap = new HashMap<String, Integer>();
				
				String typeCup = status.drinkGetDrinkType();

				if (nrOfCupMap.containsKey(typeCup)) {
					Integer nrOfCupValue = nrOfCupMap.get(typeCup);
					nrOfCupValue++;
					nrOfCupMap.put(typeCup, nrOfCupValue);
				} else 
					nrOfCupMap.put(typeCup, 1);

				if (totalCupSizeMap == null)
					totalCupSizeMap = new HashMap<String, Double>();

				if (totalCupSizeMap.containsKey(typeCup)) {
					Double totalCupSizeValue = totalCupSizeMap.get(typeCup);
					totalCupSizeValue += currentCupSize;
					totalCupSizeMap.put(typeCup, totalCupSizeValue);
				} else {
					totalCupSizeMap.put(typeCup, currentCupSize);
				}

				
				if (postDate >= timeOfLastCup) {
					if (lastCup == null)
						lastCup = findLastStatusForCategory(2700);
					
					long interval = calcInterval(status, lastCup);					
					
					if (interval > 0) {
						intervalCupTotal += interval;
						intervalCupNr++;
					}
					
					lastCup = status;
					timeOfLastCup = postDate;
				}
				
			} else if (cat == 350) { // nursing
				
				// Nursing follows the same counting and interval pattern as bottles; only the side
				// counters differ.
				countDayNursing = 1;
				long duration = status.duration;
				boolean isLeft = status.nursingIsLastLeft();
				boolean isRight = status.nursingIsLastRight();
				long ldur = status.nursingGetLeftDurationInMn();
				long rdur = status.nursingGetRightDurationInMn();
				
				nrOfNursing++;
				// A side is counted when it has minutes or when the subcategory names it. A plain
				// 350 entry with 10 left minutes and 0 right minutes counts once on the left only.
				if ((ldur > 0) || status.category == 351) {
					totalNursingL += ldur;
					nrOfNursingL++;
				}
				if ((rdur > 0) || status.category == 353) {
					totalNursingR += rdur;
					nrOfNursingR++;
				}
				
				if (rdur == 0 && ldur == 0 && status.category == 350) {
					// the nursing has neither rdur nor ldur, both sides are counted
					nrOfNursingR++;
					nrOfNursingL++;
				}
				
				// duration is added as stored, separately from the per-side minutes, so the total
				// need not equal totalNursingL plus totalNursingR.
				totalNursingDuration += duration;
				
				if (postDate >= timeOfLastNursing) {
					if (lastNursing == null) {
						lastNursing = findLastStatusForCategory(350);
					}
					
					long interval = calcInterval(status, lastNursing);	

					if (interval > 0) {
						intervalNursingTotal += interval;
						intervalNursingNr++;
					}
					
					lastNursing = status;
					timeOfLastNursing = postDate;
					nursingIsLastSideLeft = isLeft;
					nursingIsLastSideRight = isRight;
				}
			} else if (cat == 200) { // solid food
				// Solid food records only its last time and counts; it has no day flag or
				// interval.
				if (postDate >= timeOfLastSolid) {
					timeOfLastSolid = postDate;
				}

				nrOfSolidFood++;
				
				String statusSolidQty = "";
				String statusSolidUnit = "";
				
				// params holds "quantity;unit". "2;jar" adds 2 under "jar", while "apple" with no
				// unit adds 1.0 under "apple", counting entries of that name.
				if (status.params != null) {
					String [] params = status.params.split(";");
					if (params.length > 0)
						statusSolidQty = params[0];
					if (params.length > 1)
						statusSolidUnit = params[1];
				
					if (statusSolidUnit != null && statusSolidQty != null) {
						if (totalSolidFoodSizeMap == null)
							totalSolidFoodSizeMap = new HashMap<String, Double>();

						String typeSolid;
						double value;

						if (statusSolidUnit == null || statusSolidUnit.equals("")) {
							typeSolid = statusSolidQty;
							value = 1.0;
						} else {
							typeSolid = statusSolidUnit;
							// extractDouble parses the quantity text, because the quantity is
							// stored as free text.
							value = BCUtils.extractDouble(statusSolidQty);
						}

						if (totalSolidFoodSizeMap.containsKey(typeSolid)) {
							Double totalValue = totalSolidFoodSizeMap.get(typeSolid);
							totalValue += value;
							totalSolidFoodSizeMap.put(typeSolid, totalValue);
						} else {
							totalSolidFoodSizeMap.put(typeSolid, value);
						}
					}
				}
				
				
			} else if (cat == 500) { // sleep
				
				countDaySleep = 1;
				long duration = status.duration;
				
				// A 501 entry still marks the day as having sleep, but it takes no part in wake-up
				// time, intervals, durations or counts.
				if (status.category != 501) {
					
    				if (postDate >= timeOfLastWakeup) {
    					BCTimeStamp end = status.getEndTime();
    					timeOfLastWakeup = end.getTimeTS(); 
    					// Adding 2400 keeps a wake-up after midnight ordered after same-day times
    					// on the 0 to 2400 scale.
    					if (end.getDateTS() == nextDayTS)
    						timeOfLastWakeup += 2400; // in various places we represent minute of the day between 0 and 2400 

    					// Seeded from lastSleepStatus through findLastStatusForCategory, which
    					// also skips 501 entries.
    					if (lastSleep == null)
    						lastSleep = findLastStatusForCategory(500);
    					
    					long interval = calcInterval(status, lastSleep);	

    					if (interval > 0) {
    						intervalSleepTotal += interval;
    						intervalSleepNr++;
    					}
    					
    					lastSleep = status;
    				}
				
    				// we don't add duration for sleep wake up
					if (duration > 0) {
						// Each of the three days gets the portion of the sleep that
						// getDurationForDay assigns to it, so a sleep crossing midnight is split
						// rather than counted twice.
						totalSleepDuration += status.getDurationForDay(dayTS);
						sleepDurationNextDay += status.getDurationForDay(nextDayTS); 
						sleepDurationPrevDay += status.getDurationForDay(prevDayTS);
						nrOfSleep++;

						// longest and shortest use the whole duration, not the day portion.
						// Durations 90, 30 and 120 give 120 and 30.
						if (duration > longuestSleepDuration) {
							longuestSleepDuration = duration;
						}
						
						if (shortestSleepDuration == 0 || duration < shortestSleepDuration)
							shortestSleepDuration = duration;
					}
				}
				
			} else if (cat == 400) { // diapers
				countDayDiapers = 1;
				
				// Diapers and potty store the time before computing the interval; the order does
				// not matter because calcInterval reads the entries, not these fields.
				if (postDate >= timeOfLastDiaper) {
					timeOfLastDiaper = postDate;
					if (lastDiaper == null)
						lastDiaper = findLastStatusForCategory(400);

					long interval = calcInterval(status, lastDiaper);					
					
					if (interval > 0) {
						intervalDiapersTotal += interval;
						intervalDiapersNr++;
					}

					lastDiaper = status;
				}

				// Subcategory 401 adds to BM, 402 to both BM and wet, and 403 to wet; any other
				// diaper entry adds only to nrOfDiapers.
				nrOfDiapers++;
				if (status.category == 401) 
					nrOfBMDiapers++;
				else if (status.category == 402) {
					nrOfBMDiapers++;
					nrOfWetDiapers++;
				} else if (status.category == 403) {
					nrOfWetDiapers++;
				}
			}  else if (cat == 2500) { // potty
				countDayPotty = 1;
				
				if (postDate >= timeOfLastPotty) {
					timeOfLastPotty = postDate;
					if (lastPotty == null)
						lastPotty = findLastStatusForCategory(2500);

					long interval = calcInterval(status, lastPotty);					
					
					if (interval > 0) {
						intervalPottyTotal += interval;
						intervalPottyNr++;
					}
					
					lastPotty = status;
				}

				nrOfPotty++;
				// With params "3" data is 3, so both the BM and wet counters rise; "2" counts only
				// wet.
				int data = 0;
				if (status.params != null && status.params.length() != 0)
					// first character of params is a digit whose bits flag BM (1) and wet (2)
					data = ((int)status.params.charAt(0) - '0'); 

	            if ((data & 1) != 0) 
	            	nrOfBMPotty++; 

	            if ((data & 2) != 0)
	            	nrOfWetPotty++; 
			} else if (cat == 2200) { // pumping
				countDayPumping = 1;
				
				double qty = status.pumpGetQtyValue();
				int unit = status.pumpGetUnit();

				nrOfPumping++;
				// Pumped amounts are kept in ounces, converted like bottles.
				totalPumpingSize += unit == 0 ? qty : BCUtils.ML2OZ(qty);
				totalPumpingDuration += status.duration;

				
				if (postDate >= timeOfLastPumping) {
					if (lastPumping == null)
						lastPumping = findLastStatusForCategory(2200);
					
					long interval = calcInterval(status, lastPumping);	

					if (interval > 0) { 
						intervalPumpingTotal += interval;
						intervalPumpingNr++;
					}
					
					lastPumping = status;
					timeOfLastPumping = postDate;
				}
				
			} else if (cat == 100 && status.category == 102) { // pick-up

				// Only a pick-up (102) is measured, against the drop-off that kid returns for its
				// start date. The result is used only when that entry really is a drop-off (101).
				BCStatus lastDropOff = kid.lastDropOffStatusForSummary(status.startDate);
				if (lastDropOff != null && lastDropOff.category == 101) {
					// time between the last drop-off and this pick-up
					long duration = (status.getReportedDate().getDate().getTime() - lastDropOff.getReportedDate().getDate().getTime()) / (1000) ;
					
					// Seconds are turned into whole minutes. A drop-off at 08:00 and a pick-up at
					// 17:30 give 34200 s, which adds 570.
					if (duration > 0) 
						totalStartStopDuration += duration / 60;
				}
				
			}
		}
		
	}

	/**
	 * Returns null for a null kid. Otherwise it merges every month summary from the current month
	 * back to the month of the kid's first entry into a fresh accumulator.
	 */
	public static BCKidSummary reloadOverallData(BCKid kid) {
		BCKidSummary overallSummary = null;
		
		if (kid == null) {
			overallSummary = null;
		} else {
			BCKidLocalInfo kinfo = kid.getLocalInfo();
			overallSummary = new BCKidSummary(kinfo);
			
			Date day = new Date();
			
			// Pinning the day to the 1st keeps setMonth from rolling over. Starting on the 31st
			// and stepping into a 30-day month would otherwise skip or repeat a month.
			day.setDate(1);
			
			// Dividing day timestamps by 100 compares whole months, so the loop still covers the
			// month of the first entry.
			while ((BCDateUtils.getDayTimeStampFromDate(day) / 100) >= (kinfo.firstEntryTimeStamp / 100) ) {
				BCKidSummary newSummary = kinfo.getSummaryForMonth(day);
				
				if (newSummary != null) {
					overallSummary.add(newSummary, newSummary);
				}
				day.setMonth(day.getMonth() - 1);
			}
			
			// After the loop, day points to the month before the first entry's month, and that
			// month is merged as well.
			BCKidSummary newSummary = kinfo.getSummaryForMonth(day);
			if (newSummary != null) {
				overallSummary.add(newSummary, newSummary);
			}
			
			kinfo.saveSummaryIfNeeded();
		}
		
		return overallSummary;
	}
	
	// we keep track of last entry for all category, field is not persisted and used when adding new entries 
	BCStatus lastBottle, lastCup, lastDiaper, lastNursing, lastPotty, lastSleep, lastPumping;
	
	/**
	 * Finds the latest entry of a category on the day before dayTS, or failing that two days
	 * before, to seed the first interval of recalc. The lastBottle, lastCup and similar fields
	 * hold the previous entry during a walk; recalc calls this only while such a field is null.
	 * Returns null when neither day has one.
	 */
	BCStatus findLastStatusForCategory(int category) {
	
		Date dt = BCDateUtils.getDateWithDayTimeStamp(dayTS, 0);
		dt.setDate(dt.getDate() - 1);
		
		BCStatus status;
		
		if (category == 500) 
			status = lastSleepStatus(dt);
		else
			status = lastStatusOfCategory(category, dt);
		
		if (status == null) {
			dt.setDate(dt.getDate() - 1);
			if (category == 500) 
				status = lastSleepStatus(dt);
			else
				status = lastStatusOfCategory(category, dt);
		}
		
		return status;
	}
	
	/**
	 * Entry lists come newest first, so the first entry whose normalised category matches is the
	 * latest of that day.
	 */
	BCStatus lastStatusOfCategory(int category, Date date) {
		ArrayList<BCStatus> statusList = kid.getEntriesForDay(BCDateUtils.getDayTimeStampFromDate(date));
		int count = statusList.size();
		BCStatus status;

		int normalizeCategory = BCStatus.normalizeCategory(category);
		
		for (int ii = 0; ii < count; ii++) {
			status = statusList.get(ii);
			if (BCStatus.normalizeCategory(status.category) == normalizeCategory)
				return status;
		}
		
		return null;
	}
	
	BCStatus lastSleepStatus(Date date) {
		ArrayList<BCStatus> statusList = kid.getEntriesForDay(BCDateUtils.getDayTimeStampFromDate(date));
		int count = statusList.size();
		BCStatus status;

		for (int ii = 0; ii < count; ii++) {
			status = statusList.get(ii);
			// Integer division keeps categories 500 to 509, and the 501 check removes that one
			// subcategory.
			if (status.category / 10 == 50 && status.category != 501)
				return status;
		}
		
		return null;
	}
	
	/**
	 * Returns seconds from the previous entry's start or end, depending on intervalFromStart, to
	 * this entry's start. The previous entry running 08:00 to 08:20 and this one starting at 11:00
	 * gives 10800 from start or 9600 from end.
	 */
	long calcInterval(BCStatus status, BCStatus lastStatus) {
		long interval = 0;
		
		if (lastStatus != null && status != null) {
			BCTimeStamp stamp = intervalFromStart ? lastStatus.getStartTime() : lastStatus.getEndTime();
			
			// interval in seconds between the previous entry and the start of this one
			interval = (status.getStartTime().getDate().getTime() - stamp.getDate().getTime()) / 1000;
			// 86400 is one day in seconds.
			if (interval <= 0 || interval >= 86400) // intervals of a day or more are not counted
				interval = 0;
		}
		
		return interval;
	}
	
	/**
	 * Writes fields positionally without defaultWriteObject, so only the values listed here
	 * survive, and readObject must read them in exactly this order. A new field belongs at the end
	 * of both methods, guarded by a version check on read.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		// The static version goes first so readObject knows which optional fields follow.
		out.writeLong(BCKidSummary.version);
		out.writeLong(nrOfDiapers);
		out.writeLong(nrOfBMDiapers);
		out.writeLong(nrOfWetDiapers);
		out.writeLong(timeOfLastDiaper);
		out.writeLong(intervalDiapersTotal);
		out.writeLong(intervalDiapersNr);
		out.writeBoolean(intervalFromStart);
		out.writeLong(nrOfSleep);
		out.writeLong(totalSleepDuration);
		out.writeLong(timeOfLastWakeup);
		out.writeLong(longuestSleepDuration);
		out.writeLong(shortestSleepDuration);
		out.writeLong(sleepDurationPrevDay);
		out.writeLong(sleepDurationNextDay);
		out.writeLong(intervalSleepTotal);
		out.writeLong(intervalSleepNr);
		
		out.writeLong(nrOfNursingL);
		out.writeLong(nrOfNursingR);
		out.writeLong(nrOfNursing);
		out.writeLong(totalNursingDuration);
		out.writeLong(totalNursingL);
		out.writeLong(totalNursingR);
		out.writeLong(timeOfLastNursing);
		out.writeBoolean(nursingIsLastSideLeft);
		out.writeBoolean(nursingIsLastSideRight);
		out.writeLong(intervalNursingTotal);
		out.writeLong(intervalNursingNr);
		
		out.writeLong(nrOfBottle);
		out.writeDouble(totalBottleSize);
		out.writeLong(timeOfLastBottle);
		out.writeLong(intervalBottleTotal);
		out.writeLong(intervalBottleNr);
		
		// Written even when null; the stream then carries a null object, which readObject casts
		// back to null.
		out.writeObject(nrOfBottleMap);
		out.writeObject(totalBottleSizeMap);

		
		out.writeLong(nrOfCup);
		out.writeDouble(totalCupSize);
		out.writeLong(timeOfLastCup);
		out.writeLong(intervalCupTotal);
		out.writeLong(intervalCupNr);
		
		out.writeObject(nrOfCupMap);
		out.writeObject(totalCupSizeMap);
		
		out.writeLong(timeOfLastSolid);
		out.writeLong(nrOfSolidFood);
		out.writeObject(totalSolidFoodSizeMap);
		
		out.writeLong(nrOfPumping);
		out.writeDouble(totalPumpingSize);
		out.writeLong(timeOfLastPumping);
		out.writeLong(intervalPumpingTotal);
		out.writeLong(totalPumpingDuration);
		out.writeLong(intervalPumpingNr);
		
		
		out.writeLong(countDayDiapers);
		out.writeLong(countDaySleep);
		out.writeLong(countDayNursing);
		out.writeLong(countDayBottle);
		out.writeLong(countDayCup);
		out.writeLong(countDayPumping);

		out.writeLong(nrOfPotty);
		out.writeLong(nrOfBMPotty);
		out.writeLong(nrOfWetPotty);
		out.writeLong(timeOfLastPotty);
		out.writeLong(intervalPottyTotal);
		out.writeLong(intervalPottyNr);
		out.writeLong(countDayPotty);
  
		out.writeLong(totalStartStopDuration);

	}

	/**
	 * Reads the fields in writeObject's order. Fields added at versions 4 and 7 are read only when
	 * the stored version is at least that, and they keep their defaults otherwise.
	 */
	@SuppressWarnings("unchecked")
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		
		savedVersion = in.readLong();
		// Older data loads, but needRecalc flags it so needsRecalc tells the owner to rebuild it
		// with recalc.
		if (savedVersion < BCKidSummary.version)
			needRecalc = true;

		nrOfDiapers = in.readLong();
		nrOfBMDiapers = in.readLong();
		nrOfWetDiapers = in.readLong();
		timeOfLastDiaper = in.readLong();
		intervalDiapersTotal = in.readLong();
		intervalDiapersNr = in.readLong();
		intervalFromStart = in.readBoolean();
		nrOfSleep = in.readLong();
		totalSleepDuration = in.readLong();
		timeOfLastWakeup = in.readLong();
		longuestSleepDuration = in.readLong();
		shortestSleepDuration = in.readLong();
		sleepDurationPrevDay = in.readLong();
		sleepDurationNextDay = in.readLong();
		intervalSleepTotal = in.readLong();
		intervalSleepNr = in.readLong();
		
		nrOfNursingL = in.readLong();
		nrOfNursingR = in.readLong();
		nrOfNursing = in.readLong();
		totalNursingDuration = in.readLong();
		totalNursingL = in.readLong();
		totalNursingR = in.readLong();
		timeOfLastNursing = in.readLong();
		nursingIsLastSideLeft = in.readBoolean();
		nursingIsLastSideRight = in.readBoolean();
		intervalNursingTotal = in.readLong();
		intervalNursingNr = in.readLong();
		
		nrOfBottle = in.readLong();
		totalBottleSize = in.readDouble();
		timeOfLastBottle = in.readLong();
		intervalBottleTotal = in.readLong();
		intervalBottleNr = in.readLong();

		// Before version 7 these maps were never written, so they stay null.
		if (savedVersion >= 7) {
			
			nrOfBottleMap = (HashMap<String, Integer>) in.readObject();
			totalBottleSizeMap = (HashMap<String, Double>) in.readObject();
			
		}

		
		if (savedVersion >= 7) {
		
			nrOfCup = in.readLong();
			totalCupSize = in.readDouble();
			timeOfLastCup = in.readLong();
			intervalCupTotal = in.readLong();
			intervalCupNr = in.readLong();
			
			nrOfCupMap = (HashMap<String, Integer>) in.readObject();
			totalCupSizeMap = (HashMap<String, Double>) in.readObject();
			
		}
		
		// timeOfLastSolid is read at every version, but its count and map only from version 7.
		timeOfLastSolid = in.readLong();
		if (savedVersion >= 7) {
			nrOfSolidFood = in.readLong();
			totalSolidFoodSizeMap = (HashMap<String, Double>) in.readObject();
		}
		
		nrOfPumping = in.readLong();
		totalPumpingSize = in.readDouble();
		timeOfLastPumping = in.readLong();
		intervalPumpingTotal = in.readLong();
		totalPumpingDuration = in.readLong();
		intervalPumpingNr = in.readLong();
		
		
		countDayDiapers = in.readLong();
		countDaySleep = in.readLong();
		countDayNursing = in.readLong();
		countDayBottle = in.readLong();
		if (savedVersion >= 7) {
			countDayCup = in.readLong();
		}
		countDayPumping = in.readLong();

		if (savedVersion >= 4) {
			nrOfPotty = in.readLong();
			nrOfBMPotty = in.readLong();
			nrOfWetPotty = in.readLong();
			timeOfLastPotty = in.readLong();
			intervalPottyTotal = in.readLong();
			intervalPottyNr = in.readLong();
			countDayPotty = in.readLong();
		}
		
		if (savedVersion >= 7) {
			totalStartStopDuration = in.readLong();
		}

	}
	//Function to add all the details from kinfo to our current variable 
	public void add(BCKidSummary kidSummary, BCKidSummary summaryFullDay) {
		
		// if no summaryFullDay we add full summary, this is done to make easier to use function in more place like summary list
		
		if (summaryFullDay == null)
			summaryFullDay = kidSummary;
			
			// day counters are incremented when the full day summary has entries for the category
			if (summaryFullDay.nrOfDiapers > 0) {
				// add merges kidSummary into this summary. Each category's counts and totals, and
				// one extra day in its day counter, are taken only when summaryFullDay has data
				// for that category, so a partial-day summary can be gated by its full day.
				// Intervals, solid food and start-stop minutes are added from kidSummary without
				// that gate. The bottle and cup maps come from summaryFullDay.
				countDayDiapers += 1;
				nrOfDiapers += kidSummary.nrOfDiapers;
				nrOfBMDiapers += kidSummary.nrOfBMDiapers;
				nrOfWetDiapers += kidSummary.nrOfWetDiapers;
			}
			// Interval totals are added even when the day gate fails; a day without diapers
			// carries no diaper intervals anyway.
			intervalDiapersTotal += kidSummary.intervalDiapersTotal;
			intervalDiapersNr += kidSummary.intervalDiapersNr;

			
			if (summaryFullDay.nrOfPotty > 0) {
				countDayPotty += 1;
				nrOfPotty += kidSummary.nrOfPotty;
				nrOfBMPotty += kidSummary.nrOfBMPotty;
				nrOfWetPotty += kidSummary.nrOfWetPotty;
			}
			intervalPottyTotal += kidSummary.intervalPottyTotal;
			intervalPottyNr += kidSummary.intervalPottyNr;

			// Sleep is gated on the day's own sleep minutes, so a day whose only sleep spills into
			// neighbours adds no day to countDaySleep.
			if (summaryFullDay.totalSleepDuration > 0) {
				countDaySleep += 1;
				nrOfSleep += kidSummary.nrOfSleep;
				totalSleepDuration += kidSummary.totalSleepDuration; 
				
				if (kidSummary.longuestSleepDuration > longuestSleepDuration)
					longuestSleepDuration = kidSummary.longuestSleepDuration;
				
				// 0 means unset. With 0 the incoming value is taken; with 45 and an incoming 30,
				// 30 is kept.
				if (shortestSleepDuration == 0 || shortestSleepDuration > kidSummary.shortestSleepDuration)
					shortestSleepDuration = kidSummary.shortestSleepDuration;
			}
			
			// sleepDurationPrevDay, sleepDurationNextDay are not added here
			intervalSleepTotal += kidSummary.intervalSleepTotal;
			intervalSleepNr += kidSummary.intervalSleepNr;
			
			// A nursing day counts when it has any duration or any entry, so entries logged
			// without a duration still add a day.
			if (summaryFullDay.totalNursingDuration > 0 || summaryFullDay.nrOfNursing > 0) {
				countDayNursing += 1;
				nrOfNursingL += kidSummary.nrOfNursingL;
				nrOfNursingR += kidSummary.nrOfNursingR;
				nrOfNursing += kidSummary.nrOfNursing;
				totalNursingDuration += kidSummary.totalNursingDuration;
				totalNursingL += kidSummary.totalNursingL;
				totalNursingR += kidSummary.totalNursingR;
			}
			intervalNursingTotal += kidSummary.intervalNursingTotal;
			intervalNursingNr += kidSummary.intervalNursingNr;

			if (summaryFullDay.totalBottleSize > 0 || summaryFullDay.nrOfBottle > 0) {
				countDayBottle += 1;
				nrOfBottle += kidSummary.nrOfBottle;
				totalBottleSize += kidSummary.totalBottleSize;
			}
			
			// The per-type maps are merged from summaryFullDay, not kidSummary; the two are the
			// same object in every merge path in this class.
			if (summaryFullDay.nrOfBottleMap != null) {
				if (nrOfBottleMap == null)
					nrOfBottleMap = new HashMap<String, Integer>();
				
				for (String key : summaryFullDay.nrOfBottleMap.keySet()) {
					// instanceof is false for a null value, so a missing count adds 0.
					Integer value = 0;
					if (summaryFullDay.nrOfBottleMap.get(key) instanceof Integer)
						value = summaryFullDay.nrOfBottleMap.get(key);

					if (nrOfBottleMap.containsKey(key)) {
						Integer summaryValue = nrOfBottleMap.get(key);
						summaryValue = summaryValue + value;
						nrOfBottleMap.put(key, summaryValue);
					}
					else {
						nrOfBottleMap.put(key, value);
					}
				}
			}
			
			if (summaryFullDay.totalBottleSizeMap != null) {
				if (totalBottleSizeMap == null)
					totalBottleSizeMap = new HashMap<String, Double>();
				
				for (String key : summaryFullDay.totalBottleSizeMap.keySet()) {
					Double value = summaryFullDay.totalBottleSizeMap.get(key);
					
					if (totalBottleSizeMap.containsKey(key)) {
						Double summaryValue = totalBottleSizeMap.get(key);
						summaryValue = summaryValue + value;
						totalBottleSizeMap.put(key, summaryValue);
					}
					else {
						totalBottleSizeMap.put(key, value);
					}
				}
			}
			
			intervalBottleTotal += kidSummary.intervalBottleTotal;
			intervalBottleNr += kidSummary.intervalBottleNr;
			
			if (summaryFullDay.totalCupSize > 0 || summaryFullDay.nrOfCup > 0) {
				countDayCup += 1;
				nrOfCup += kidSummary.nrOfCup;
				totalCupSize += kidSummary.totalCupSize;
			}

			if (summaryFullDay.nrOfCupMap != null) {
				if (nrOfCupMap == null)
					nrOfCupMap = new HashMap<String, Integer>();
				
				for (String key : summaryFullDay.nrOfCupMap.keySet()) {
					Integer value = 0;
					if (summaryFullDay.nrOfCupMap.get(key) instanceof Integer)
						value = summaryFullDay.nrOfCupMap.get(key);

					if (nrOfCupMap.containsKey(key)) {
						Integer summaryValue = nrOfCupMap.get(key);
						summaryValue = summaryValue + value;
						nrOfCupMap.put(key, summaryValue);
					}
					else {
						nrOfCupMap.put(key, value);
					}
				}
			}
			
			if (summaryFullDay.totalCupSizeMap != null) {
				if (totalCupSizeMap == null)
					totalCupSizeMap = new HashMap<String, Double>();
				
				for (String key : summaryFullDay.totalCupSizeMap.keySet()) {
					Double value = summaryFullDay.totalCupSizeMap.get(key);
					
					if (totalCupSizeMap.containsKey(key)) {
						Double summaryValue = totalCupSizeMap.get(key);
						summaryValue = summaryValue + value;
						totalCupSizeMap.put(key, summaryValue);
					}
					else {
						totalCupSizeMap.put(key, value);
					}
				}
			}

			
			intervalCupTotal += kidSummary.intervalCupTotal;
			intervalCupNr += kidSummary.intervalCupNr;
			
			// we are more tolerant for total, even added full summary we add it if value > 0
			if (kidSummary.nrOfSolidFood > 0) { 
				nrOfSolidFood += kidSummary.nrOfSolidFood;
			}
			
			if (kidSummary.totalSolidFoodSizeMap != null) {
				if (totalSolidFoodSizeMap == null)
					totalSolidFoodSizeMap = new HashMap<String, Double>();
				
				for (String key : kidSummary.totalSolidFoodSizeMap.keySet()) {
					Double value = kidSummary.totalSolidFoodSizeMap.get(key);
					
					if (totalSolidFoodSizeMap.containsKey(key)) {
						Double summaryValue = totalSolidFoodSizeMap.get(key);
						summaryValue = summaryValue + value;
						totalSolidFoodSizeMap.put(key, summaryValue);
					}
					else {
						totalSolidFoodSizeMap.put(key, value);
					}
				}
			}
			
			if (summaryFullDay.totalPumpingSize > 0 || summaryFullDay.totalPumpingDuration > 0 || summaryFullDay.nrOfPumping > 0) {
				countDayPumping += 1;
				nrOfPumping += kidSummary.nrOfPumping;
				totalPumpingSize += kidSummary.totalPumpingSize;
				totalPumpingDuration += kidSummary.totalPumpingDuration;
			}

			intervalPumpingTotal += kidSummary.intervalPumpingTotal;
			intervalPumpingNr += kidSummary.intervalPumpingNr;
			
			if (kidSummary.totalStartStopDuration > 0) 
				totalStartStopDuration += kidSummary.totalStartStopDuration;
			
	}
	
	/**
	 * Counts a sleep timer that is still running as one more sleep, but only when this summary is
	 * for today and the timer started today.
	 */
	public long getNrOfSleep(BCTimer timer) {
		if (timer == null || timer.startDate == null)
			return nrOfSleep;
		
		long todayTS = BCDateUtils.getDayTimeStampFromDate(new Date());		
		
		if ((dayTS == todayTS) && (BCDateUtils.getDayTimeStampFromDate(timer.startDate) == todayTS))
			return nrOfSleep + 1;
		else
			return nrOfSleep;
	}

	public long getTotalSleepDuration(BCTimer timer) {

		long total = getTotalSleepDuration();
		
		if (timer == null || timer.startDate == null)
			return total;
		
		long todayTS = BCDateUtils.getDayTimeStampFromDate(new Date());		
		
		if ((dayTS == todayTS) && (BCDateUtils.getDayTimeStampFromDate(timer.startDate) == todayTS)) {
			// Dividing by 60 turns the timer's seconds into the minutes the stored totals use.
			total += timer.getDuration() / 60;
		}
		return total;

	}
	
	/**
	 * Adds to the stored total the sleep that neighbouring periods' entries place inside this one.
	 * A day takes the previous day's sleepDurationNextDay and the next day's sleepDurationPrevDay;
	 * a month uses the neighbouring months.
	 */
	public long getTotalSleepDuration() {
		Date aday = BCDateUtils.getDateWithDayTimeStamp(dayTS, 0);
		
		if (isForMonth)
			aday.setMonth(aday.getMonth() - 1);
		else
			aday.setDate(aday.getDate() - 1);
		
		BCKidSummary summPreviousDay;
		if (isForMonth)
			summPreviousDay = kid.getSummaryForMonth(aday);
		else
			summPreviousDay = kid.getSummaryForDay(aday, true);
		
		
		long durationFromPrevDay;
		if (summPreviousDay == null)
			durationFromPrevDay = 0;
		else
			durationFromPrevDay = summPreviousDay.sleepDurationNextDay;
		
		// aday was moved one step back, so +2 reaches the next day or month. For a week, +8 from
		// the day before its start reaches the seventh day after the start.
		if (isForMonth)
			aday.setMonth(aday.getMonth() + 2);
		else
		if (isForWeek)
			aday.setDate(aday.getDate() + 8);
		else
			aday.setDate(aday.getDate() + 2);
		
		BCKidSummary summNextDay;
		if (isForMonth)
			summNextDay = kid.getSummaryForMonth(aday);
		else
			summNextDay = kid.getSummaryForDay(aday, true);
		
		
		long durationFromNextDay;
		if (summNextDay == null)
			durationFromNextDay = 0;
		else
			durationFromNextDay = summNextDay.sleepDurationPrevDay;

		
		// With a cut-off, spill from the next day is reduced by the minutes between the cut-off
		// and midnight. A cut-off of 20:00 removes 240 minutes, so 300 minutes becomes 60 and 200
		// becomes 0.
		if (untilTime > 0 && durationFromNextDay > 0) {
			long untilTimeInMn = 1440 - (BCDateUtils.HourFromTimeStamp(untilTime) * 60 + BCDateUtils.MnFromTimeStamp(untilTime));
			durationFromNextDay -= untilTimeInMn;
			if (durationFromNextDay < 0)
				durationFromNextDay = 0;
		}
		
		
		return totalSleepDuration + durationFromPrevDay + durationFromNextDay;
	}
	
	public String formatSleep(BCTimer timer) {
		String label;
		
		// Returns the None label when no day in the summary has sleep.
		if (countDaySleep == 0)
			label = BCUtils.getLabel(R.string.None);
		else {
			long stotal = getTotalSleepDuration(timer);
			
			if (stotal > 0) {
				String sAvg = "";
				String sLonguest = "";
				String s = "";
				long snr = getNrOfSleep(timer);
				
				if (snr > 1 && longuestSleepDuration > 0)
					sLonguest = ", " + BCUtils.getLabel(R.string.max) + ": " + BCDateUtils.formatDuration(longuestSleepDuration);
				
				if (intervalSleepNr > 0) 
					s = ", " + BCUtils.getLabel(R.string.intervalAbbrev) + ": " + BCDateUtils.formatDuration(intervalSleepTotal / ( 60 * intervalSleepNr)); 
				
				// Shows per-day averages using integer division. 1800 minutes and 5 sleeps over 2
				// days show 900 minutes and 2x. The interval part averages seconds into minutes
				// first.
				label = BCDateUtils.formatDuration(stotal / countDaySleep) + " (" + snr / countDaySleep + "x" + sAvg + sLonguest + s +")";
			}
			else 
				label = BCUtils.getLabel(R.string.None);
		}
		
		return label;
	}
	
	/**
	 * Shows average minutes per side per day, adding a count for a side only when integer division
	 * gives at least one per day. longFormat only selects the full or short side labels.
	 */
	public String formatNursing(boolean longFormat) {
		String title;
		
		if (countDayNursing == 0) {
			title = BCUtils.getLabel(R.string.None);
		} else {
			String left;
			String right;
			
			if (longFormat) {
				left = BCUtils.getLabel(R.string.Left);
				right = BCUtils.getLabel(R.string.Right);
			} else {
				left = BCUtils.getLabel(R.string.LeftShort);
				right = BCUtils.getLabel(R.string.RightShort);
			}
			
			// Per-side minutes are averaged over nursing days, so a day with entries on one side
			// still lowers the other side's average.
			title = BCDateUtils.formatDuration(totalNursingL / countDayNursing) + " " + left;
			if (nrOfNursingL / countDayNursing > 0)
				title += " (" + (int)(nrOfNursingL / countDayNursing) + "x)";
			
			title += ", " + BCDateUtils.formatDuration(totalNursingR / countDayNursing) + " " + right;
			if (nrOfNursingR / countDayNursing > 0)
				title += " (" + (int)(nrOfNursingR / countDayNursing) + "x)";
			
			if (intervalNursingNr > 0) 
				title += ", " + BCUtils.getLabel(R.string.intervalAbbrev) + ": " + BCDateUtils.formatDuration(intervalNursingTotal / (60 * intervalNursingNr));
		}
		
		return title;
	}
	
	public String formatDiapers() {
		String txt;

		if (countDayDiapers == 0) {
			txt = BCUtils.getLabel(R.string.None);
		} else {
			// The per-day average picks the plural label when it exceeds one; 5 diapers over 2
			// days shows 2 and the plural.
			txt = Long.toString(nrOfDiapers / countDayDiapers) + " " + BCPreferences.getDiaperLabel(false, ((nrOfDiapers / countDayDiapers > 1)));
			if (nrOfDiapers > 0) {
				String s = "";
				if (intervalDiapersNr > 0) 
					s = ", " + BCUtils.getLabel(R.string.intervalAbbrev) + ": " + BCDateUtils.formatDuration(intervalDiapersTotal / (60 * intervalDiapersNr));
				// BM and wet counts are also per-day averages truncated by integer division, so 3
				// BM over 2 days shows 1.
				txt = txt + " (" + ((int)nrOfBMDiapers / countDayDiapers) + " " + BCUtils.getLabel(R.string.BM) + ", " + ((int)nrOfWetDiapers / countDayDiapers) + " " + BCUtils.getLabel(R.string.Wet) + s + ")";
			}
		}
		
		return txt;
	}

	public String formatPotty() {
		String txt;

		if (countDayPotty == 0) {
			txt = BCUtils.getLabel(R.string.None);
		} else {
			// Potty follows formatDiapers with a plain count instead of a label.
			txt = Long.toString(nrOfPotty / countDayPotty) + "x";
			if (nrOfPotty > 0) {
				String s = "";
				if (intervalPottyNr > 0) 
					s = ", " + BCUtils.getLabel(R.string.intervalAbbrev) + ": " + BCDateUtils.formatDuration(intervalPottyTotal / (60 * intervalPottyNr));
				txt = txt + " (" + ((int)nrOfBMPotty / countDayPotty) + " " + BCUtils.getLabel(R.string.Poo) + ", " + ((int)nrOfWetPotty / countDayPotty) + " " + BCUtils.getLabel(R.string.Pee) + s + ")";
			}
		}
		
		return txt;

	}
	
	/**
	 * Averages the ounce total per bottle day and converts to millilitres when getBibUnit returns
	 * 1. 24 oz over 3 days shows 8 oz, followed by the per-day count and the average interval.
	 */
	public String formatBottles() {
		String sqty;
		
		if (countDayBottle == 0) {
			sqty = BCUtils.getLabel(R.string.None);
		} else {
			int sizeUnit = BCPreferences.getBibUnit();
			double qty = totalBottleSize;
			if (sizeUnit == 1)
				qty = BCUtils.OZ2ML(qty);
			sqty = BCUtils.formatNumber(qty / countDayBottle, 2) + " " + (sizeUnit == 0 ? BCUtils.getLabel(R.string.oz) : BCUtils.getLabel(R.string.ml));

			String s = "";
			if (intervalBottleNr > 0) 
				s = ", " + BCUtils.getLabel(R.string.intervalAbbrev) + ": " + BCDateUtils.formatDuration(intervalBottleTotal / (60 * intervalBottleNr));
			
			sqty = sqty + " (" + (nrOfBottle / countDayBottle) + "x" + s + ")";
		}
		
		return sqty;
	}

	/**
	 * Same layout as formatBottles, using the cup totals and cup days.
	 */
	public String formatCups() {
		String sqty;
		
		if (countDayCup == 0) {
			sqty = BCUtils.getLabel(R.string.None);
		} else {
			int sizeUnit = BCPreferences.getBibUnit();
			double qty = totalCupSize;
			if (sizeUnit == 1)
				qty = BCUtils.OZ2ML(qty);
			sqty = BCUtils.formatNumber(qty / countDayCup, 2) + " " + (sizeUnit == 0 ? BCUtils.getLabel(R.string.oz) : BCUtils.getLabel(R.string.ml));
			
			String s = "";
			if (intervalCupNr > 0) 
				s = ", " + BCUtils.getLabel(R.string.intervalAbbrev) + ": " + BCDateUtils.formatDuration(intervalCupTotal / (60 * intervalCupNr));
			
			sqty = sqty + " (" + (nrOfCup / countDayCup) + "x" + s + ")";
		}
		
		return sqty;
	}

	/**
	 * Same layout as formatBottles. The average pumping duration per day is inserted before the
	 * count only when some duration was recorded.
	 */
	public String formatPumping() {
		String sqty;
		
		if (countDayPumping == 0) {
			sqty = BCUtils.getLabel(R.string.None);
		} else {
			int sizeUnit = BCPreferences.getBibUnit();
			double qty = totalPumpingSize;
			if (sizeUnit == 1)
				qty = BCUtils.OZ2ML(qty);
			sqty = BCUtils.formatNumber(qty / countDayPumping, 2) + " " + (sizeUnit == 0 ? BCUtils.getLabel(R.string.oz) : BCUtils.getLabel(R.string.ml));
			
			String s = "";
			if (intervalPumpingNr > 0) 
				s = ", " + BCUtils.getLabel(R.string.intervalAbbrev) + ": " + BCDateUtils.formatDuration(intervalPumpingTotal / (60 * intervalPumpingNr));
			
			
			// No recorded duration leaves out the duration part, so entries without one do not
			// show a zero duration.
			if (totalPumpingDuration <= 0) 
				sqty = sqty + " (" + (nrOfPumping / countDayPumping) + "x" + s + ")";
			else {
				sqty += ", " + BCDateUtils.formatDuration(totalPumpingDuration / countDayPumping) + " (" + (nrOfPumping / countDayPumping) + "x" + s + ")";
			}

		}
		
		return sqty;
	}
	
}
