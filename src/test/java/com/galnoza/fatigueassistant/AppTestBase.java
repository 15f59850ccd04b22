/*
 * Base for the app's Robolectric tests: it resets the app's singletons before each test, runs a
 * local FitbitApiServer on demand, and drives the app the way a user and the browser would. Tests
 * usually call saveSettings and serve first, so preferences and served days are in place before
 * startMain or startAndSignIn creates MainActivity. The helpers idle and idleUntil pump the main
 * looper, which is how answers from the app's background threads reach the views. The shared state
 * is mainController, replaced by each startMain, and server, which lives until stopServer after
 * the test.
 */
package com.galnoza.fatigueassistant;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import browser.BrowserCustomTabsService;
import fitbitapi.FitbitApiServer;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

/** Shared set-up: the app's singletons start afresh for each test, as in a new process. */
public abstract class AppTestBase {
    static final String TOKEN = "test-token";
    static final String USER = "TESTUSER";

    FitbitApiServer server;
    Path activityFile;

    @Before
    public void freshProcess() throws Exception {
        // Each row holds a class name followed by its static fields. All of those fields are set
        // to null, so the next getInstance builds a fresh object, because static fields outlive a
        // single test in the same Robolectric sandbox. FADataManager also drops its database
        // handle.
        String[][] singletons = {
                {"com.galnoza.fatigueassistant.FADataManager", "_sharedSelfInstance", "_sqlDatabase"},
                {"com.galnoza.fatigueassistant.FitBitInterface", "sFitBitInterface"},
                {"com.galnoza.fatigueassistant.UserSettings", "sInstance"},
                {"com.galnoza.fatigueassistant.NextDayQuery", "sInstance"},
                {"com.galnoza.fatigueassistant.StressEventLogging", "sInstance"},
                {"com.galnoza.fatigueassistant.EnergyBudgetLog", "sInstance"},
                {"com.galnoza.fatigueassistant.EnergyWarning", "sInstance"},
                {"com.galnoza.fatigueassistant.utils.AppPrefs", "sAppPrefs"},
                {"com.galnoza.fatigueassistant.utils.AppUtils", "sAppUtils"},
                {"com.galnoza.fatigueassistant.utils.KcalUtils", "sKcalUtils"},
        };
        for (String[] singleton : singletons) {
            Class<?> type = Class.forName(singleton[0]);
            for (int i = 1; i < singleton.length; i++) {
                // If a field is renamed, getDeclaredField throws NoSuchFieldException, and every
                // test then fails at set-up.
                Field field = type.getDeclaredField(singleton[i]);
                field.setAccessible(true);
                field.set(null, null);
            }
        }
        // The browser's custom-tabs service, bound by the sign-in (FitBitInterface.login)
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(BrowserCustomTabsService.PACKAGE, BrowserCustomTabsService.class.getName()),
                new BrowserCustomTabsService().onBind(null));
    }

    @After
    public void stopServer() {
        if (server != null) {
            // Only tests that called serve have a server to stop.
            server.stop();
        }
    }

    /** Serves these days (yyyy-MM-dd,caloriesOut,steps,veryActiveMinutes) from the API stand-in. */
    void serve(String... days) throws Exception {
        // The first call creates the file and the server and points the app at the server. Later
        // calls only rewrite the file that the same server was built with.
        if (server == null) {
            activityFile = Files.createTempFile("activity", ".csv");
            server = new FitbitApiServer(0, activityFile, TOKEN);
            setPref("FitBitApiUrl", server.url());
        }
        // Overwrites rather than appends, so each call replaces all the served days.
        Files.write(activityFile, Arrays.asList(days));
    }

    static String day(int daysAgo) {
        // Uses the default time zone, so a test that changes the zone first gets dates in the new
        // zone.
        return LocalDate.now().minusDays(daysAgo).toString();
    }

    static void saveSettings(String gender, int age, int heightCms, int weightKgs) {
        // Metric, so height and weight are stored exactly as given, in centimetres and kilograms.
        setPref("measurementSystem", "metric");
        setPref("userGender", gender);
        setPref("userAge", String.valueOf(age));
        setPref("userHeightCms", String.valueOf(heightCms));
        setPref("userWeightKgs", String.valueOf(weightKgs));
    }

    static String cached(String date) {
        // Null until the app has cached that day's activity for USER; index 0 is the first stored
        // row.
        return FADataManager.getInstance().FetchActivityForDateAndUserAtIndex(date, "fitbit", USER, 0);
    }

    /** Starts the app and plays the browser's sign-in redirect; waits for today and yesterday. */
    MainActivity startAndSignIn() throws Exception {
        grantPermissions();
        MainActivity main = startMain();
        Uri redirect = Uri.parse("facb://fatigueassistant.app#access_token=" + TOKEN + "&user_id=" + USER
                + "&scope=activity&token_type=Bearer&expires_in=2592000");
        Robolectric.buildActivity(RedirectActivity.class, new Intent(Intent.ACTION_VIEW, redirect)).setup();
        // Waits at most ten seconds and ignores the result, so a missed fetch only shows in a
        // later assertion. The sleep and idle then give the last response time to be posted and
        // handled.
        idleUntil(() -> cached(day(0)) != null && cached(day(1)) != null);
        Thread.sleep(300);
        idle();
        return main;
    }

    /** Clicks refresh and waits until the answer is on the main screen (the icon idle again). */
    void refresh(MainActivity main) {
        // Counted before the click, so only requests made by this refresh end the wait; the icon
        // check on its own could pass before the refresh had begun.
        int seen = server.requests().size();
        ImageButton button = main.findViewById(R.id.imageButtonRefresh);
        button.performClick();
        idleUntil(() -> server.requests().size() > seen
                && shadowOf(button.getDrawable()).getCreatedFromResId() == R.drawable.refresh_icon_64_white);
    }

    /** Makes the default zone one in which it is now between 12:00 and 13:00. */
    public static void useZoneWhereItIsNoon() {
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Sets the offset to 12 minus the current UTC hour and keeps the minutes. At 03:40 UTC the
        // zone becomes GMT+09:00, where it is 12:40; at 20:10 UTC it becomes GMT-08:00. Offsets
        // therefore run from GMT-11:00 to GMT+12:00.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 12 - utcHour)));
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void setPref(String key, String value) {
        // commit writes synchronously, so the app can read the value as soon as this returns.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString(key, value).commit();
    }

    static void grantPermissions() {
        // Granted up front, so the app's checks for these permissions pass.
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.BODY_SENSORS);
    }

    /** The controller of the MainActivity that startMain started last. */
    static ActivityController<MainActivity> mainController;

    static MainActivity startMain() {
        // setup runs create, start, postCreate, resume and visible; idle then runs whatever those
        // steps posted.
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return mainController.get();
    }

    /** The latest VIEW intent the app started (the sign-in tab), passing over permission requests. */
    static Intent nextSignInTab() {
        Intent intent;
        do {
            // Each call removes one recorded start, so any non-VIEW intents passed over here are
            // consumed and lost to later checks. Returns null when none is left.
            intent = shadowOf(app()).getNextStartedActivity();
        } while (intent != null && !Intent.ACTION_VIEW.equals(intent.getAction()));
        return intent;
    }

    /** The showing dialog that holds the given view, or null. */
    static Dialog shownDialog(int viewId) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // A dismissed dialog stays in the shown list, so isShowing is checked as well as the
            // view.
            if (dialog.isShowing() && dialog.findViewById(viewId) != null) {
                return dialog;
            }
        }
        return null;
    }

    /** The text of the TextView with this id in a dialog or an activity. */
    static String text(Object dialogOrActivity, int id) {
        // Anything that is not a Dialog is cast to MainActivity, and the view found must be a
        // TextView.
        View view = dialogOrActivity instanceof Dialog ? ((Dialog) dialogOrActivity).findViewById(id) : ((MainActivity) dialogOrActivity).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background threads post to it). */
    static boolean idleUntil(BooleanSupplier condition) {
        // Ten-second limit, polled every 20 ms. Returns false on timeout or interruption, and
        // callers that ignore the result carry on regardless.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }
}
