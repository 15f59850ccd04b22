/*
 * Checks that AppVersionString parses "major.minor.fix (build)" text into four integers, with
 * missing parts set to zero. It also checks that comparisons look at major, then minor, then fix,
 * then build number.
 */
package com.ixvotec.usbcamera.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Version strings. */
public class AppVersionStringTest {

    /**
     * Passing the text as the assertion message names the input that failed.
     */
    private static void assertParsed(String text, int major, int minor, int fix, int build) {
        AppVersionString version = new AppVersionString(text);
        assertEquals(text, major, version.majorVersion());
        assertEquals(text, minor, version.minorVersion());
        assertEquals(text, fix, version.fixVersion());
        assertEquals(text, build, version.buildNumber());
    }

    @Test
    public void parsesEachForm() {
        assertParsed("1.2.3 (45)", 1, 2, 3, 45);
        // Missing fix and build fields parse as 0.
        assertParsed("1.2", 1, 2, 0, 0);
        assertParsed("1.2 (7)", 1, 2, 0, 7);
        // The space before the parenthesised build number is optional.
        assertParsed("1.2(7)", 1, 2, 0, 7);
        assertParsed("3.4.5", 3, 4, 5, 0);
        // A lone number without a dot is not read as a major version, so every field is 0.
        assertParsed("12", 0, 0, 0, 0);
    }

    @Test
    public void comparesFieldByFieldFromTheMajor() {
        AppVersionString v15 = new AppVersionString("1.5");
        AppVersionString v20 = new AppVersionString("2.0");
        assertTrue(v15.isLessThan(v20));
        assertFalse(v20.isLessThan(v15));
        assertTrue(v20.isGreaterThan(v15));
        assertFalse(v15.isGreaterThan(v20));

        assertTrue(new AppVersionString("1.2.3").isLessThan(new AppVersionString("1.2.4")));
        // Build numbers compare as integers, so 9 is less than 10 even though "10" sorts first as
        // text.
        assertTrue(new AppVersionString("1.2.3 (9)").isLessThan(new AppVersionString("1.2.3 (10)")));
        assertTrue(new AppVersionString("1.2.3 (10)").isGreaterThan(new AppVersionString("1.2.3 (9)")));

        // "1.2" and "1.2.0" are equal because a missing fix counts as 0. A build number of 1
        // against a missing one still makes two versions unequal.
        assertTrue(new AppVersionString("1.2").isEqualTo(new AppVersionString("1.2.0")));
        assertFalse(new AppVersionString("1.2").isLessThan(new AppVersionString("1.2.0")));
        assertFalse(new AppVersionString("1.2 (1)").isEqualTo(new AppVersionString("1.2")));
    }
}
