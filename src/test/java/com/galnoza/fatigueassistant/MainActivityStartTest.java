/*
 * Checks what starting MainActivity does. With permissions granted, it shows the main screen and
 * opens the Fitbit sign-in tab. Without them, it asks for notifications first, then body sensors,
 * and signs in only once both are granted. It also checks that an existing database with the older
 * Activities table gains the stress columns. Each test points the API URL at a loopback address
 * before starting the activity, and the shared sign-in checks live in assertSignInTabLaunched.
 */
package com.galnoza.fatigueassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;

import androidx.browser.customtabs.CustomTabsIntent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/** Starting the app, and the sign-in tab it opens. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest extends AppTestBase {

    @Test
    public void withPermissionsTheMainScreenShowsAndSignInStarts() throws Exception {
        // Points the Fitbit API at the local machine, so a start never reaches the real service.
        setPref("FitBitApiUrl", "http://127.0.0.1:9");
        grantPermissions();
        MainActivity main = startMain();

        // The version label is the installed package's versionName with " ver " in front, read
        // back from the package manager rather than hard-coded.
        String versionName = app().getPackageManager().getPackageInfo(app().getPackageName(), 0).versionName;
        assertEquals(" ver " + versionName, text(main, R.id.versionStringText));
        for (int id : new int[]{R.id.energy_budget, R.id.energy_remaining, R.id.remaining_label, R.id.gauge_needle,
                R.id.imageButtonSettings, R.id.imageButtonLog, R.id.imageButtonRefresh, R.id.imageButtonAdd}) {
            assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
        }
        // With no budget problem on a fresh start, the warning button stays hidden even though the
        // gauge and every button around it are shown.
        assertEquals(View.GONE, main.findViewById(R.id.energy_budget_warning_button).getVisibility());
        // Starting the activity must also have registered the notification channel with this id.
        assertNotNull(app().getSystemService(NotificationManager.class).getNotificationChannel("19940129"));

        assertSignInTabLaunched();
    }

    @Test
    public void withoutPermissionsItAsksAndWaitsUntilTheyAreGranted() {
        setPref("FitBitApiUrl", "http://127.0.0.1:9");
        // No permissions are granted here, so the first request must contain only
        // POST_NOTIFICATIONS and no sign-in tab may open yet.
        MainActivity main = startMain();
        assertEquals(Arrays.asList(Manifest.permission.POST_NOTIFICATIONS),
                Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions));
        assertNull(nextSignInTab());

        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Granting notifications alone moves the flow on to asking for BODY_SENSORS, but sign-in
        // still waits.
        assertTrue(idleUntil(() -> Manifest.permission.BODY_SENSORS.equals(shadowOf(main).getLastRequestedPermission().requestedPermissions[0])));
        assertNull(nextSignInTab());

        shadowOf(app()).grantPermissions(Manifest.permission.BODY_SENSORS);
        // Only after the second grant does an activity start, and it must be the sign-in tab.
        assertTrue(idleUntil(() -> shadowOf(app()).peekNextStartedActivity() != null));
        assertSignInTabLaunched();
    }

    @Test
    public void aDatabaseFromBeforeTheStressColumnsGetsEachOfThem() {
        // The database is placed in the FatigueAssistant folder under the files directory, so the
        // data manager opens this file instead of making a new one.
        File folder = new File(app().getFilesDir(), "FatigueAssistant");
        folder.mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(new File(folder, FADataManager.kDatabaseFileName), null);
        // The table has the older columns only, with none for elevated heart rate minutes, last
        // time checked or extra stress kcals.
        old.execSQL("CREATE TABLE Activities (date TEXT, typeID TEXT, userID TEXT, serverData TEXT, kcalsBudget INTEGER,"
                + " finalKcalsUsed INTEGER, resultFeeling TEXT, kcalAdjustment INTEGER, stepsOnDate INTEGER);");
        old.close();
        setPref("FitBitApiUrl", "http://127.0.0.1:9");
        grantPermissions();
        startMain();

        FADataManager data = FADataManager.getInstance();
        // Each setter is followed by a fetch at index 0 of the cached row, so any column that
        // startup failed to add would make its round trip fail.
        data.CacheActivity("2026-01-02", "fitbit", USER, "{}");
        data.SetElevatedHeartRateMinutes("2026-01-02", "fitbit", USER, 7);
        data.SetLastTimeChecked("2026-01-02", "fitbit", USER, "2026-01-02-10-00-00");
        data.SetAdditionalStressKcalsSpent("2026-01-02", "fitbit", USER, 150);
        assertEquals(7, data.FetchElevatedHeartRateMinutesForDateAndUserAtIndex("2026-01-02", "fitbit", USER, 0));
        assertEquals("2026-01-02-10-00-00", data.FetchLastTimeCheckedForDateAndUserAtIndex("2026-01-02", "fitbit", USER, 0));
        assertEquals(150, data.FetchAdditionalStressKcalsSpentForDateAndUserAtIndex("2026-01-02", "fitbit", USER, 0));
    }

    /**
     * Shared by both sign-in tests. It reads the next started intent, so it must run only after
     * the tab has been launched.
     */
    private static void assertSignInTabLaunched() {
        Intent tab = nextSignInTab();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals("com.android.chrome", tab.getPackage());
        // The URL asks for an implicit token grant and redirects to the app's own facb scheme, and
        // the intent is pinned to the Chrome package.
        assertTrue(tab.getDataString().startsWith("https://www.fitbit.com/oauth2/authorize?response_type=token&"));
        assertTrue(tab.getDataString().contains("redirect_uri=facb://fatigueassistant.app&"));

        // The "Close" menu item starts CustomTabReceiver, which brings MainActivity back.
        List<Bundle> menuItems = tab.getParcelableArrayListExtra(CustomTabsIntent.EXTRA_MENU_ITEMS, Bundle.class);
        assertEquals("Close", menuItems.get(0).getString(CustomTabsIntent.KEY_MENU_ITEM_TITLE));
        // Resolves the first menu item's pending intent to its saved intent, which must target
        // CustomTabReceiver.
        PendingIntent close = menuItems.get(0).getParcelable(CustomTabsIntent.KEY_PENDING_INTENT, PendingIntent.class);
        assertEquals(CustomTabReceiver.class.getName(), shadowOf(close).getSavedIntent().getComponent().getClassName());
    }
}
