/*
 * Checks GrowthPercentiles against known reference points for a boy and a girl with a fixed
 * birthday. Ages are given in months and turned into dates by at(). The category-based getters and
 * the direct getters are both checked, as is getPercentileForCategory, which turns a stored
 * measure back into a whole percentile.
 */
package com.ralmelor.bc;

import static org.junit.Assert.assertEquals;

import com.ralmelor.bc.core.BCKid;
import com.ralmelor.bc.utils.GrowthPercentiles;

import java.util.Date;

import org.junit.Test;

/** The growth references (WHO child growth standards) as the post screens and the growth chart read them. */
public class GrowthPercentilesRulesTest extends JobTestBase {
    /**
     * Milliseconds in one day.
     */
    private static final long DAY = 86400000L;

    private static BCKid kid(boolean boy) {
        BCKid kid = new BCKid();
        kid.isBoy = boy;
        kid.birthday = new Date(123, 0, 1);
        return kid;
    }

    private static Date at(BCKid kid, double months) {
        // Converts a month count to a date using 30.4375 days per month; 12 months is about 365
        // days after the birthday.
        return new Date(kid.birthday.getTime() + Math.round(months * 30.4375 * DAY));
    }

    @Test
    public void referenceValuesMatchThePublishedWhoTables() {
        BCKid boy = kid(true), girl = kid(false);
        assertEquals(3.3, GrowthPercentiles.getWeight(at(boy, 0), boy, true, 0.5), 0.05);
        assertEquals(2.6, GrowthPercentiles.getValue(1700, at(boy, 0), boy, true, 0.05), 0.05);
        assertEquals(4.2, GrowthPercentiles.getValue(1700, at(boy, 0), boy, true, 0.95), 0.05);
        assertEquals(74.0, GrowthPercentiles.getLength(at(girl, 12), girl, false, 0.5), 0.05);
        assertEquals(48.3, GrowthPercentiles.getHeadSize(at(boy, 24), boy, true, 0.5), 0.05);
        // For category 1800 at 30 months, getValue answers -1.
        assertEquals(-1, GrowthPercentiles.getValue(1800, at(girl, 30), girl, false, 0.5), 0);
    }

    @Test
    public void theScreensGetThePercentileOfAMeasureInItsStoredUnit() {
        BCKid boy = kid(true), girl = kid(false);
        // The median weight in kilograms is turned into ounces at 28.4 g each, the unit the
        // screens store, and must map to percentile 50.
        double medianWeightInOz = 9.6479 * 1000 / 28.4;
        assertEquals(50, GrowthPercentiles.getPercentileForCategory(1700, at(boy, 12), boy, true, medianWeightInOz));
        // 1.881 is the standard normal score of the 97th percentile. The median times (1 + 1.881 ×
        // coefficient) must map to 97, and the minus form below must map to 3.
        assertEquals(97, GrowthPercentiles.getPercentileForCategory(1800, at(girl, 12), girl, false, 74.015 * (1 + 1.881 * 0.03479)));
        assertEquals(3, GrowthPercentiles.getPercentileForCategory(1900, at(girl, 6), girl, false, 42.1995 * (1 - 1.881 * 0.03087)));
    }
}
