/*
 * Computes growth reference values and percentiles from LMS tables. lms picks the table for
 * category 1700 (weight), 1800 (length) or 1900 (head) and interpolates L, M and S linearly
 * between whole months. valueAt turns a percentile into a measure, and getPercentileForCategory
 * turns a measure into a percentile through a z-score and normalCdf. getWeight, getLength and
 * getHeadSize clamp the age into 0..24 months, while getValue and getPercentileForCategory return
 * no result outside that range.
 */
package com.ralmelor.bc.utils;

import com.ralmelor.bc.core.BCKid;

import java.util.Date;

/**
 * Growth references by sex and age (0-24 months) from the WHO Child Growth Standards (L, M, S
 * by month). The CDC setting uses the same table: the CDC recommends the WHO standards under 2.
 * Weight in kg, length and head circumference in cm.
 */
public class GrowthPercentiles {
	/**
	 * The tables have MAX_MONTH + 1 rows, month 0 through month 24.
	 */
	private static final int MAX_MONTH = 24;

	// {L, M, S} per month 0..24
	private static final double[] WEIGHT_BOY = {
		0.3487,3.3464,0.14602, 0.2297,4.4709,0.13395, 0.197,5.5675,0.12385, 0.1738,6.3762,0.11727,
		0.1553,7.0023,0.11316, 0.1395,7.5105,0.1108, 0.1257,7.934,0.10958, 0.1134,8.297,0.10902,
		0.1021,8.6151,0.10882, 0.0917,8.9014,0.10881, 0.082,9.1649,0.10891, 0.073,9.4122,0.10906,
		0.0644,9.6479,0.10925, 0.0563,9.8749,0.10949, 0.0487,10.0953,0.10976, 0.0413,10.3108,0.11007,
		0.0343,10.5228,0.11041, 0.0275,10.7319,0.11079, 0.0211,10.9385,0.11119, 0.0148,11.143,0.11164,
		0.0087,11.3462,0.11211, 0.0029,11.5486,0.11261, -0.0028,11.7504,0.11314, -0.0083,11.9514,0.11369,
		-0.0137,12.1515,0.11426 };
	private static final double[] WEIGHT_GIRL = {
		0.3809,3.2322,0.14171, 0.1714,4.1873,0.13724, 0.0962,5.1282,0.13, 0.0402,5.8458,0.12619,
		-0.005,6.4237,0.12402, -0.043,6.8985,0.12274, -0.0756,7.297,0.12204, -0.1039,7.6422,0.12178,
		-0.1288,7.9487,0.12181, -0.1507,8.2254,0.12199, -0.17,8.48,0.12223, -0.1872,8.7192,0.12247,
		-0.2024,8.9481,0.12268, -0.2158,9.1699,0.12283, -0.2278,9.387,0.12294, -0.2384,9.6008,0.12299,
		-0.2478,9.8124,0.12303, -0.2562,10.0226,0.12306, -0.2637,10.2315,0.12309, -0.2703,10.4393,0.12315,
		-0.2762,10.6464,0.12323, -0.2815,10.8534,0.12335, -0.2862,11.0608,0.1235, -0.2903,11.2688,0.12369,
		-0.2941,11.4775,0.1239 };
	// {M, S} per month 0..24, L = 1
	private static final double[] LENGTH_BOY = {
		49.8842,0.03795, 54.7244,0.03557, 58.4249,0.03424, 61.4292,0.03328, 63.886,0.03257,
		65.9026,0.03204, 67.6236,0.03165, 69.1645,0.03139, 70.5994,0.03124, 71.9687,0.03117,
		73.2812,0.03118, 74.5388,0.03125, 75.7488,0.03137, 76.9186,0.03154, 78.0497,0.03174,
		79.1458,0.03197, 80.2113,0.03222, 81.2487,0.0325, 82.2587,0.03279, 83.2418,0.0331,
		84.1996,0.03342, 85.1348,0.03376, 86.0477,0.0341, 86.941,0.03445, 87.8161,0.03479 };
	private static final double[] LENGTH_GIRL = {
		49.1477,0.0379, 53.6872,0.0364, 57.0673,0.03568, 59.8029,0.0352, 62.0899,0.03486,
		64.0301,0.03463, 65.7311,0.03448, 67.2873,0.03441, 68.7498,0.0344, 70.1435,0.03444,
		71.4818,0.03452, 72.771,0.03464, 74.015,0.03479, 75.2176,0.03496, 76.3817,0.03514,
		77.5099,0.03534, 78.6055,0.03555, 79.671,0.03576, 80.7079,0.03598, 81.7182,0.0362,
		82.7036,0.03643, 83.6654,0.03666, 84.604,0.03688, 85.5202,0.03711, 86.4153,0.03734 };
	private static final double[] HEAD_BOY = {
		34.4618,0.03686, 37.2759,0.03133, 39.1285,0.02997, 40.5135,0.02918, 41.6317,0.02868,
		42.5576,0.02837, 43.3306,0.02817, 43.9803,0.02804, 44.53,0.02796, 44.9998,0.02792,
		45.4051,0.0279, 45.7573,0.02789, 46.0661,0.02789, 46.3395,0.02789, 46.5844,0.02791,
		46.806,0.02792, 47.0088,0.02795, 47.1962,0.02797, 47.3711,0.028, 47.5357,0.02803,
		47.6919,0.02806, 47.8408,0.0281, 47.9833,0.02813, 48.1201,0.02817, 48.2515,0.02821 };
	private static final double[] HEAD_GIRL = {
		33.8787,0.03496, 36.5463,0.0321, 38.2521,0.03168, 39.5328,0.0314, 40.5817,0.03119,
		41.459,0.03102, 42.1995,0.03087, 42.829,0.03075, 43.3671,0.03063, 43.83,0.03053,
		44.2319,0.03044, 44.5844,0.03035, 44.8965,0.03027, 45.1752,0.03019, 45.4265,0.03012,
		45.6551,0.03006, 45.865,0.02999, 46.0598,0.02993, 46.2424,0.02987, 46.4152,0.02982,
		46.5801,0.02977, 46.7384,0.02972, 46.8913,0.02967, 47.0391,0.02962, 47.1822,0.02957 };

	public static double getWeight(Date date, BCKid kid, boolean isBoy, double percentile) {
		// The age is clamped, so a kid past 24 months gets the 24-month value; with no kid or no
		// origin date, ageInMonths returns -1, which clamps to month 0.
		return valueAt(lms(1700, isBoy, clampedAge(date, kid)), percentile);
	}

	public static double getLength(Date date, BCKid kid, boolean isBoy, double percentile) {
		return valueAt(lms(1800, isBoy, clampedAge(date, kid)), percentile);
	}

	public static double getHeadSize(Date date, BCKid kid, boolean isBoy, double percentile) {
		return valueAt(lms(1900, isBoy, clampedAge(date, kid)), percentile);
	}

	/** Reference value (kg or cm) at percentile (0..1), or -1 when there is none for that age. */
	public static double getValue(int category, Date date, BCKid kid, boolean isBoy, double percentile) {
		double[] lms = lms(category, isBoy, ageInMonths(date, kid));
		// Example: boy weight at month 0 and percentile 0.5 gives z 0 and so M, 3.3464 kg.
		return lms == null ? -1 : valueAt(lms, percentile);
	}

	/** Percentile (1..99) of a measure in stored units (weight oz, length and head cm), 0 when unknown. */
	public static int getPercentileForCategory(int category, Date date, BCKid kid, boolean isBoy, double value) {
		double[] lms = lms(category, isBoy, ageInMonths(date, kid));
		if (lms == null || value <= 0)
			return 0;
		// Weight is stored in ounces and converted to kg at 28.4 g per ounce: 176 oz give about
		// 5.0 kg.
		double x = (category == 1700) ? value * 28.4 / 1000 : value;
		double l = lms[0], m = lms[1], s = lms[2];
		// Box-Cox z-score, using the log form when L is 0; a measure equal to M gives z 0 and so
		// the 50th percentile.
		double z = (l == 0) ? Math.log(x / m) / s : (Math.pow(x / m, l) - 1) / (l * s);
		long p = Math.round(normalCdf(z) * 100);
		// Clamped to 1..99 so that extreme measures never report 0 or 100, which keeps 0 free to
		// mean unknown.
		return (int) Math.max(1, Math.min(99, p));
	}

	private static double ageInMonths(Date date, BCKid kid) {
		Date origin = (kid == null) ? null : kid.dateForGrowthPercentile();
		if (origin == null || date == null)
			return -1;
		// Converts milliseconds to days, then divides by 30.4375 days per month (365.25 / 12);
		// 45.66 days give 1.5 months.
		return (date.getTime() - origin.getTime()) / (86400000.0 * 30.4375);
	}

	private static double clampedAge(Date date, BCKid kid) {
		return Math.max(0, Math.min(MAX_MONTH, ageInMonths(date, kid)));
	}

	/** {L, M, S} interpolated at the age, or null outside 0..24 months or for another category. */
	private static double[] lms(int category, boolean isBoy, double age) {
		// Ages outside 0..24, including the -1 of an unknown age, have no reference.
		if (age < 0 || age > MAX_MONTH)
			return null;
		double[] table;
		switch (category) {
			case 1700: table = isBoy ? WEIGHT_BOY : WEIGHT_GIRL; break;
			case 1800: table = isBoy ? LENGTH_BOY : LENGTH_GIRL; break;
			case 1900: table = isBoy ? HEAD_BOY : HEAD_GIRL; break;
			default: return null;
		}
		// Weight rows hold L, M and S; length and head rows hold only M and S, so they fill r[1]
		// and r[2] and leave L at 1.
		int n = (category == 1700) ? 3 : 2;
		// At exactly 24 months i is 23 and f is 1, so row i + 1 stays inside the table. For
		// example, boy length at 1.5 months gives M = (54.7244 + 58.4249) / 2 = 56.57465.
		int i = Math.min((int) age, MAX_MONTH - 1);
		double f = age - i;
		double[] r = new double[3];
		r[0] = 1;
		for (int k = 0; k < n; k++)
			r[3 - n + k] = table[i * n + k] * (1 - f) + table[(i + 1) * n + k] * f;
		return r;
	}

	private static double valueAt(double[] lms, double percentile) {
		double z = inverseNormalCdf(percentile);
		double l = lms[0], m = lms[1], s = lms[2];
		// Inverse of the z-score: the log-normal form when L is 0, the power form otherwise.
		return (l == 0) ? m * Math.exp(s * z) : m * Math.pow(1 + l * s * z, 1 / l);
	}

	private static double normalCdf(double z) {
		// Abramowitz and Stegun 7.1.26
		double x = Math.abs(z) / Math.sqrt(2);
		// Works on |z| and mirrors the result, so normalCdf(-z) equals 1 - normalCdf(z).
		double t = 1 / (1 + 0.3275911 * x);
		double erf = 1 - t * (0.254829592 + t * (-0.284496736 + t * (1.421413741 + t * (-1.453152027 + t * 1.061405429)))) * Math.exp(-x * x);
		return z >= 0 ? (1 + erf) / 2 : (1 - erf) / 2;
	}

	private static double inverseNormalCdf(double p) {
		// Bisection on z within -6..6: 50 halvings shrink the interval to 12 / 2^50. Percentiles 0
		// and 1 therefore end at the bounds -6 and 6 rather than at infinity.
		double lo = -6, hi = 6;
		for (int k = 0; k < 50; k++) {
			double mid = (lo + hi) / 2;
			// normalCdf rises with z, so when its value at mid is below p, the answer lies above
			// mid.
			if (normalCdf(mid) < p)
				lo = mid;
			else
				hi = mid;
		}
		return (lo + hi) / 2;
	}
}
