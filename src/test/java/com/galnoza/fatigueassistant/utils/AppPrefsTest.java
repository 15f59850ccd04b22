/*
 * Round-trips each value type through AppPrefs on the Robolectric application context, using one
 * instance throughout. It covers defaults for missing keys, removal, writing to disk and deleting
 * the stored files. setContext must come first, because every later call needs the context.
 */
package com.galnoza.fatigueassistant.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** Preferences. */
@RunWith(RobolectricTestRunner.class)
public class AppPrefsTest {

    @Test
    public void storesEachKindRemovesAndClearsAll() {
        Context context = RuntimeEnvironment.getApplication();
        AppPrefs prefs = new AppPrefs();
        prefs.setContext(context);

        // A missing string reads as an empty string, not null.
        assertEquals("", prefs.loadString("name"));
        prefs.saveString("name", "Ada");
        // Saving null does not overwrite the stored value, so "Ada" survives.
        prefs.saveString("name", null);
        assertEquals("Ada", prefs.loadString("name"));
        prefs.saveInteger("age", 36);
        assertEquals(36, prefs.loadInteger("age").intValue());
        prefs.saveBoolean("metric", true);
        assertTrue(prefs.loadBoolean("metric"));
        prefs.savePoint("spot", new Point(12, -3));
        assertEquals(new Point(12, -3), prefs.loadPoint("spot"));
        // A missing point reads as null, unlike a missing string.
        assertNull(prefs.loadPoint("nowhere"));

        assertTrue(prefs.removePreference("age"));
        assertFalse(prefs.preferenceExists("age"));
        // Removing returns true only when the key existed, so the second removal returns false.
        assertFalse(prefs.removePreference("age"));

        // Forces the save to disk so the shared_prefs folder holds a file before
        // clearAllPreferences is checked for deleting it.
        prefs.forceSave();
        File sharedPrefs = new File(context.getApplicationInfo().dataDir, "shared_prefs");
        assertTrue(sharedPrefs.listFiles().length > 0);
        prefs.clearAllPreferences();
        assertEquals(0, sharedPrefs.listFiles().length);
    }
}
