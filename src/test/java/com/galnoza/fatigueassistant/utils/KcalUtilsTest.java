/*
 * Pins the calorie formulas to fixed numbers for age 30, height 180 and weight 80, given in that
 * argument order. Each formula is checked for male, female and any other gender string.
 */
package com.galnoza.fatigueassistant.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Calorie formulas, with the worked examples of their comments. */
public class KcalUtilsTest {
    private final KcalUtils kcal = new KcalUtils();

    @Test
    public void basalMetabolicRateByGender() {
        assertEquals(1781.6, kcal.basalMetabolicRate("male", 30, 180, 80), 1e-9);
        // Female comes out 166 lower than male (5 plus 161), and any other gender only 5 lower.
        assertEquals(1781.6 - 5 - 161, kcal.basalMetabolicRate("female", 30, 180, 80), 1e-9);
        assertEquals(1781.6 - 5, kcal.basalMetabolicRate("other", 30, 180, 80), 1e-9);
    }

    @Test
    public void restingMetabolicRateByGender() {
        assertEquals(2049.52, kcal.restingMetabolicRate("male", 30, 180, 80), 1e-9);
        // Female resting rate is (80×9.56 + 180×1.85 − 30×4.68 + 655) × 1.1 = 1612.4 × 1.1 =
        // 1773.64.
        assertEquals(((80 * 9.56) + (180 * 1.85) - (30 * 4.68) + 655) * 1.1, kcal.restingMetabolicRate("female", 30, 180, 80), 1e-9);
        // For any gender other than male or female, the resting rate is exactly 0.
        assertEquals(0, kcal.restingMetabolicRate("other", 30, 180, 80), 0);
    }
}
