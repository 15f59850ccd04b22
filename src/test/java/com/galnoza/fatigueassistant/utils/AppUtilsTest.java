/*
 * Checks the shared AppUtils instance and its static helpers. The areas covered are percent
 * decoding and encoding, file extensions and MIME types, path joining, time-of-day and date
 * checks, and unit conversions. One test changes the default time zone, so the zone is saved when
 * the test object is created and put back after every test.
 */
package com.galnoza.fatigueassistant.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galnoza.fatigueassistant.AppTestBase;

import org.junit.After;
import org.junit.Test;

import java.io.File;
import java.util.Date;
import java.util.TimeZone;

/** Utilities. */
public class AppUtilsTest {
    private final AppUtils utils = AppUtils.getInstance();
    /**
     * Captured per test instance before any test runs, so restoreZone can undo
     * useZoneWhereItIsNoon.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void unencodedStringDecodesDoubleEncodingFirst() {
        String nl = System.getProperty("line.separator");
        // Decoding runs twice: "%253D" first becomes "%3D" and then "=".
        assertEquals("=", utils.UnencodedString("%253D"));
        assertEquals("a:/b c&+/:=?", utils.UnencodedString("a%253A%252Fb%20c%26%2B%2F%3A%3D%3F"));
        // An encoded CR LF pair decodes to the platform line separator, while EscapedString turns
        // "\r\n" back into "%0D%0A".
        assertEquals("a" + nl + "b", utils.UnencodedString("a%0D%0Ab"));
        assertEquals("a%0D%0Ab", utils.EscapedString("a\r\nb"));
        assertEquals("a" + nl + "b", utils.UnescapedString("a%0D%0Ab"));
    }

    @Test
    public void fileExtensionAndMimeType() {
        assertEquals("gz", AppUtils.fileExtension("a.tar.gz"));
        // When nothing follows the last dot, or there is no dot at all, the result is the name
        // itself rather than an empty string.
        assertEquals("a", AppUtils.fileExtension("a."));
        assertEquals("README", AppUtils.fileExtension("README"));
        // The extension is matched regardless of case, and unknown extensions fall back to
        // application/binary.
        assertEquals("image/png", AppUtils.mimeTypeForFile("Shot.PNG"));
        assertEquals("application/pdf", AppUtils.mimeTypeForFile("doc.pdf"));
        assertEquals("application/binary", AppUtils.mimeTypeForFile("data.xyz"));
    }

    @Test
    public void fileWithAppendedPathJoinsWithOneSeparator() {
        assertEquals(new File("/sdcard/app/a.txt"), utils.FileWithAppendedPath(new File("/sdcard/app"), "a.txt"));
        // A trailing separator on the folder does not produce a doubled slash.
        assertEquals(new File("/sdcard/app/a.txt"), utils.FileWithAppendedPath(new File("/sdcard/app/"), "a.txt"));
    }

    @Test
    public void timeOfDayAndToday() {
        AppTestBase.useZoneWhereItIsNoon();
        // The hour is given as a fraction of a day's hours: with local time at noon, 11.99 has
        // passed and 13 has not.
        assertTrue(utils.isItAfterTime(11.99));
        assertFalse(utils.isItAfterTime(13));

        assertTrue(utils.isBeforeToday(utils.yesterdayDate()));
        assertFalse(utils.isBeforeToday(new Date()));
        assertFalse(utils.isBeforeToday(utils.todayDateOnly()));
        // The first ten characters of the date-time stamp are the same yyyy-MM-dd as the date-only
        // stamp.
        assertEquals(utils.dateOnlyStampFormat8601(new Date()), utils.dateTimeStampFormat8601().substring(0, 10));
    }

    @Test
    public void unitConversions() {
        assertEquals(2.54, utils.centimetersFromInches(1), 1e-6);
        assertEquals(1, utils.inchesFromCentimeters(2.54), 1e-6);
        assertEquals(4.536, utils.kilogramsFromPounds(10), 1e-3);
        // Converting pounds to kilograms and back returns the start value within 1e-9.
        assertEquals(10, utils.poundsFromKilograms(utils.kilogramsFromPounds(10)), 1e-9);
    }
}
