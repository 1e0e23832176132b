/*
 * Checks the stamp rules on plain objects, with no screens involved. A status's start day and time
 * stamps give an end stamp, a split of its minutes per day and a reported day. BCDateUtils turns
 * stamps into 12-hour text and an "ago" pair. BCKidLocalInfo returns the queued entries of a
 * category newest first. Times are HHMM numbers, so 2300 is 11 PM and 30 is half past midnight.
 */
package com.ralmelor.bc;

import static org.junit.Assert.assertEquals;

import com.ralmelor.bc.core.BCKidLocalInfo;
import com.ralmelor.bc.core.BCStatus;
import com.ralmelor.bc.utils.BCDateUtils;
import com.ralmelor.bc.utils.BCTimeStamp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;

/** The day and time stamps of BCTimeStamp as BCStatus, BCDateUtils and BCKidLocalInfo use them. */
public class TimeStampRulesTest extends JobTestBase {

    @Test
    public void aSleepPastMidnightEndsOnTheNextDayAndSplitsItsMinutesBetweenTheDays() {
        BCStatus sleep = new BCStatus(1);
        sleep.category = 500;
        sleep.startDate = 240229;
        sleep.startTime = 2300;
        sleep.duration = 90;
        // 2300 plus 90 minutes passes midnight, so the end carries the next day's stamp with time
        // 30. The millisecond gap between start and end stays exactly 90 minutes even across the
        // month end.
        BCTimeStamp end = sleep.getEndTime();
        assertEquals(240301, end.getDateTS());
        assertEquals(30, end.getTimeTS());
        assertEquals(90 * 60000L, end.getTimeInMillis() - sleep.getStartTime().getTimeInMillis());
        // The 90 minutes split as 60 before midnight and 30 after. The entry is reported on its
        // end day, not its start day.
        assertEquals(60, sleep.getDurationForDay(240229));
        assertEquals(30, sleep.getDurationForDay(240301));
        assertEquals(240301, sleep.getReportedDayTS());
    }

    @Test
    public void theLastEntryShowsItsTimeAndHowLongAgoItWas() {
        assertEquals("09:05 PM", BCDateUtils.formatTime(new BCTimeStamp(240301, 2105)));
        // The stamp is taken from the real clock 90 minutes back, so formatLast's first string is
        // the elapsed 1h30. Its second string is formatTime of the same stamp.
        BCTimeStamp before = new BCTimeStamp(new Date(System.currentTimeMillis() - 90 * 60000L));
        String[] last = BCDateUtils.formatLast(before);
        assertEquals("1h30 ago", last[0]);
        assertEquals("at " + BCDateUtils.formatTime(before), last[1]);
    }

    @Test
    public void aCategoryHistoryListsTheNewestEntryFirstAcrossDays() {
        BCKidLocalInfo info = BCKidLocalInfo.loadForKid(5);
        // The entries are queued out of order. The list comes back by day and then time,
        // descending, so the later day's 800 comes before the earlier day's 2100.
        info.preAddEntryToSend(weight(240314, 2100), 0, 0);
        info.preAddEntryToSend(weight(240315, 800), 0, 0);
        info.preAddEntryToSend(weight(240314, 900), 0, 0);
        List<String> history = new ArrayList<>();
        for (BCStatus s : info.getListForCategory(1700, false))
            history.add(s.startDate + " " + s.startTime);
        assertEquals(Arrays.asList("240315 800", "240314 2100", "240314 900"), history);
    }

    private static BCStatus weight(long day, long time) {
        BCStatus s = new BCStatus(5);
        s.category = 1700;
        s.startDate = day;
        s.startTime = time;
        s.params = "10";
        return s;
    }
}
