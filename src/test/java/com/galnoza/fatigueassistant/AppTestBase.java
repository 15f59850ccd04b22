package com.galnoza.fatigueassistant;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** Shared set-up: the app's singletons start afresh for each test, as in a new process. */
public abstract class AppTestBase {

    @Before
    public void freshProcess() throws Exception {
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
                {"com.galnoza.fatigueassistant.utils.KcalUtils", "sKcalUtilsInterface"},
        };
        for (String[] singleton : singletons) {
            Class<?> type = Class.forName(singleton[0]);
            for (int i = 1; i < singleton.length; i++) {
                Field field = type.getDeclaredField(singleton[i]);
                field.setAccessible(true);
                field.set(null, null);
            }
        }
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void setPref(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString(key, value).commit();
    }

    static void grantPermissions() {
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.BODY_SENSORS);
    }

    static MainActivity startMain() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    /** The next VIEW intent the app started (the sign-in tab), passing over permission requests. */
    static Intent nextSignInTab() {
        Intent intent;
        do {
            intent = shadowOf(app()).getNextStartedActivity();
        } while (intent != null && !Intent.ACTION_VIEW.equals(intent.getAction()));
        return intent;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background threads post to it). */
    static boolean idleUntil(BooleanSupplier condition) {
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
