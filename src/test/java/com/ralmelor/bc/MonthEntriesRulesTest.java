/*
 * Saves one entry for kid 7 through one loaded BCKidLocalInfo, then loads the kid again and checks
 * the per-day count and the entry's text. The second loadForKid call shows that the entry is still
 * there outside the instance that saved it.
 */
package com.ralmelor.bc;

import static org.junit.Assert.assertEquals;

import com.ralmelor.bc.core.BCKidLocalInfo;
import com.ralmelor.bc.core.BCStatus;

import java.util.List;

import org.junit.Test;

/** A kid's entries are kept per day (MonthEntriesLocalInfo) and read back after a restart. */
public class MonthEntriesRulesTest extends JobTestBase {

    @Test
    public void aSavedDayIsCountedAndReadBackByTheNextLoadOfTheKid() {
        BCStatus s = new BCStatus(7);
        s.category = 700;
        // The same value serves as the key for the month lookup and for the day count. The next
        // value, 240316, must count zero.
        s.startDate = 240315;
        s.startTime = 1000;
        s.text = "Played outside";
        BCKidLocalInfo.loadForKid(7).preAddEntryToSend(s, 0, 0);

        BCKidLocalInfo reloaded = BCKidLocalInfo.loadForKid(7);
        assertEquals(1, reloaded.getEntriesForMonthYear(240315).countEntriesForDay(240315));
        assertEquals(0, reloaded.getEntriesForMonthYear(240316).countEntriesForDay(240316));
        List<BCStatus> day = reloaded.getEntriesForDay(240315);
        assertEquals(1, day.size());
        assertEquals("Played outside", day.get(0).text);
    }
}
