/*
 * Exercises the app's Fitbit side against the local server from AppTestBase. It covers sign-in
 * through the redirect, what a refresh puts on the main screen, the timed refresh, a refused
 * token, the once-a-day notification and stress detection from very-active minutes. The server
 * records each request as its path followed by the bearer token, and the tests match those strings
 * to see what the app asked for. Calling serve mid-test replaces the served days, and the next
 * refresh reads them.
 */
package com.galnoza.fatigueassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsIntent;

import com.galnoza.fatigueassistant.utils.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Date;

/** Sign-in, refresh, the energy notification and stress detection. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowActivityStartIfNeeded.class)
public class FitBitTest extends AppTestBase {

    @Test
    public void signInStoresTheTokenAndFetchesTodayAndYesterday() throws Exception {
        serve(day(1) + ",2300,9000,30", day(0) + ",1200,4000,10");
        startAndSignIn();

        AppPrefs prefs = AppPrefs.getInstance();
        // The token and user id come from the redirect's fragment.
        assertEquals(TOKEN, prefs.loadString("FitBitOAuthToken"));
        assertEquals(USER, prefs.loadString("FitBitUserID"));
        assertBroughtBackToFront();
        assertTrue(server.requests().contains("/1/user/-/activities/date/" + day(0) + ".json Bearer " + TOKEN));
        assertTrue(server.requests().contains("/1/user/-/activities/date/" + day(1) + ".json Bearer " + TOKEN));
        assertTrue(cached(day(1)).contains("\"caloriesOut\":2300"));
        assertTrue(cached(day(0)).contains("\"caloriesOut\":1200"));
    }

    @Test
    public void closingTheSignInTabReturnsToTheApp() throws Exception {
        // With no days served and no stored token, MainActivity opens the sign-in tab.
        serve();
        grantPermissions();
        startMain();
        Intent tab = nextSignInTab();
        // The tab's first menu item is Close. Sending its PendingIntent starts CustomTabReceiver,
        // which the test then runs by hand.
        PendingIntent close = tab.getParcelableArrayListExtra(CustomTabsIntent.EXTRA_MENU_ITEMS, Bundle.class)
                .get(0).getParcelable(CustomTabsIntent.KEY_PENDING_INTENT, PendingIntent.class);
        close.send();
        Intent receiver = shadowOf(app()).getNextStartedActivity();
        Robolectric.buildActivity(CustomTabReceiver.class, receiver).setup();
        assertBroughtBackToFront();
    }

    /** The activity started last is MainActivity, brought back to the front. */
    private static void assertBroughtBackToFront() {
        // Consumes the recorded start it reads.
        Intent back = shadowOf(app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // Compares the whole flag set, so any extra flag fails the check.
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, back.getFlags());
    }

    @Test
    public void refreshShowsTheBudgetAndWhatRemainsOrIsOver() throws Exception {
        saveSettings("female", 40, 165, 62);
        serve(day(1) + ",2300,9000,30", day(0) + ",1200,4000,10");
        MainActivity main = startAndSignIn();
        refresh(main);

        TextView remainingLabel = main.findViewById(R.id.remaining_label);
        assertEquals("2300", text(main, R.id.energy_budget));
        // The 2300 budget less today's 1200 leaves 1100.
        assertEquals("1100", text(main, R.id.energy_remaining));
        assertEquals(main.getString(R.string.remaining), remainingLabel.getText().toString());
        assertEquals(main.getColor(R.color.white), remainingLabel.getCurrentTextColor());
        // round(45 - 1200 / 2300 * 90)
        assertEquals(-2f, main.findViewById(R.id.gauge_needle).getRotation(), 0f);

        // With today's 2500 over the 2300 budget, 200 shows as over in red. The needle rests at
        // -45 rather than at 45 - 2500 / 2300 * 90, which is about -52.8; the earlier case gives
        // 45 - 46.96 = -1.96, rounded to -2.
        serve(day(1) + ",2300,9000,30", day(0) + ",2500,9000,40");
        refresh(main);
        assertEquals("200", text(main, R.id.energy_remaining));
        assertEquals(main.getString(R.string.over), remainingLabel.getText().toString());
        assertEquals(main.getColor(R.color.red), remainingLabel.getCurrentTextColor());
        assertEquals(-45f, main.findViewById(R.id.gauge_needle).getRotation(), 0f);

        // Resumed once laid out, the needle turns about its own middle, 27.5% of its height above its foot.
        mainController.pause().resume();
        refresh(main);
        View needle = main.findViewById(R.id.gauge_needle);
        assertEquals(needle.getWidth() / 2, needle.getPivotX(), 0f);
        // For example, a needle 200 px high has its pivot at 200 - 55 = 145 px from its top.
        assertEquals(needle.getHeight() - (int) (needle.getHeight() * 0.275), needle.getPivotY(), 0f);

        // The 5-minute auto refresh asks the server again, until the screen is destroyed.
        int seen = server.requests().size();
        // idleFor advances the looper's clock five minutes and runs the refresh posted for then.
        // The fetch itself runs off the main thread, hence idleUntil.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertTrue(idleUntil(() -> server.requests().size() > seen));
        mainController.pause().stop().destroy();
        int atDestroy = server.requests().size();
        // After destroy, ten more minutes bring no new request, so the timed refresh has been
        // removed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        Thread.sleep(500);
        assertEquals(atDestroy, server.requests().size());
    }

    @Test
    public void aRefusedTokenCachesNothing() throws Exception {
        serve(day(0) + ",1200,4000,10");
        // A token the server does not accept, stored together with a user id so MainActivity
        // fetches at once without a sign-in.
        setPref("FitBitOAuthToken", "expired-token");
        setPref("FitBitUserID", USER);
        grantPermissions();
        startMain();
        assertTrue(idleUntil(() -> server.requests().contains("/1/user/-/activities/date/" + day(0) + ".json Bearer expired-token")));
        // Gives the refused answer time to be handled before checking that nothing was cached.
        Thread.sleep(300);
        assertNull(cached(day(0)));
    }

    @Test
    public void oneNotificationADayOnceThreeQuartersOfTheBudgetIsSpent() throws Exception {
        // Basal metabolic rate 1293, so 900 stays under 75% whichever budget applies.
        saveSettings("female", 40, 165, 62);
        serve(day(1) + ",2000,9000,30", day(0) + ",900,4000,10");
        MainActivity main = startAndSignIn();
        NotificationManager notifications = app().getSystemService(NotificationManager.class);
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());

        serve(day(1) + ",2000,9000,30", day(0) + ",1600,6000,20");
        refresh(main);
        // 1600 of a 2000 budget is 80%, past three quarters, so one notification is posted.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        assertEquals(main.getString(R.string.notification_remaining_energy_text),
                shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText());

        notifications.cancelAll();
        // After cancelAll, the same spending posts nothing again, because one notification was
        // already sent today.
        refresh(main);
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void aStressEpisodeOpensTheDetectedDialogWhenItEnds() throws Exception {
        saveSettings("female", 40, 165, 62);
        serve(day(1) + ",2300,9000,30", day(0) + ",1200,4000,10");
        MainActivity main = startAndSignIn();
        refresh(main);
        FADataManager data = FADataManager.getInstance();
        // The first refresh stores today's last check time, which the next refresh compares
        // against.
        assertTrue(idleUntil(() -> data.FetchLastTimeCheckedForDateAndUserAtIndex(day(0), "fitbit", USER, 0) != null));

        // An hour later: 6 more very-active minutes but only 100 more steps.
        Date anHourAgo = new Date(System.currentTimeMillis() - 3600 * 1000);
        // Backdating the last check makes the next reading span an hour.
        data.SetLastTimeChecked(day(0), "fitbit", USER, FitBitInterface.getInstance().fitbitDateFromDate(anHourAgo, true));
        serve(day(1) + ",2300,9000,30", day(0) + ",1300,4100,16");
        refresh(main);
        // The 16 very-active minutes are stored as today's elevated heart-rate minutes. The
        // episode is still running, so no dialog is shown yet.
        assertTrue(idleUntil(() -> data.FetchElevatedHeartRateMinutesForDateAndUserAtIndex(day(0), "fitbit", USER, 0) == 16));
        assertNull(shownDialog(R.id.stressEventDoneButton));

        // No new minutes: the episode is over, and the app asks about it.
        refresh(main);
        // A refresh with unchanged counts ends the episode and opens the stress dialog with the
        // detected title.
        assertTrue(idleUntil(() -> shownDialog(R.id.stressEventDoneButton) != null));
        Dialog dialog = shownDialog(R.id.stressEventDoneButton);
        assertEquals(main.getString(R.string.stress_event_detected),
                text(dialog, R.id.stressEventTitle));
    }
}
