/*
 * Drives the settings, next-morning feeling, stress event, budget log and warning dialogs through
 * their buttons. It checks both what each dialog shows and what FADataManager or AppPrefs store
 * afterwards. Every test signs in through AppTestBase with two served days, mostly after saving
 * metric settings for a 40-year-old, 165 cm, 62 kg woman, whose basal metabolic rate the app takes
 * as 1293. Because middayZone moves the default zone before any day() call, served and checked
 * dates follow the moved zone.
 */
package com.galnoza.fatigueassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.galnoza.fatigueassistant.utils.AppPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

/** The settings, next-morning feeling, stress event, budget log and warning dialogs. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest extends AppTestBase {
    /**
     * Saved at construction, before middayZone changes the default, so restoreZone can put the
     * original zone back.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private final FADataManager data = FADataManager.getInstance();

    /** The feeling question is asked only after 6:00: run in a zone where it is now about noon. */
    @Before
    public void middayZone() {
        useZoneWhereItIsNoon();
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        // Idles so that anything the click posted has run before the caller checks the dialog.
        idle();
    }

    private static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    @Test
    public void settingsAreCheckedConvertedAndStored() throws Exception {
        serve(day(1) + ",2300,9000,30", day(0) + ",1200,4000,10");
        MainActivity main = startAndSignIn();
        // No settings were saved, so sign-in opens the settings dialog, and its Cancel button is
        // disabled until settings exist.
        Dialog dialog = shownDialog(R.id.userSettingsDoneButton);
        assertFalse(dialog.findViewById(R.id.userSettingsCancelButton).isEnabled());

        click(dialog, R.id.userSettingsDoneButton);
        // Each Done with something missing shows a single error; they appear in the order gender,
        // age, weight, height.
        assertEquals(main.getString(R.string.errMsgSelectUserGender), text(dialog, R.id.userSettingsDialogError));
        click(dialog, R.id.femaleRadioButton);
        click(dialog, R.id.userSettingsDoneButton);
        assertEquals(main.getString(R.string.errMsgInvalidAge), text(dialog, R.id.userSettingsDialogError));
        // 121 falls outside the accepted age range and gives the same error as an empty age.
        type(dialog, R.id.ageField, "121");
        click(dialog, R.id.userSettingsDoneButton);
        assertEquals(main.getString(R.string.errMsgInvalidAge), text(dialog, R.id.userSettingsDialogError));
        type(dialog, R.id.ageField, "40");
        click(dialog, R.id.userSettingsDoneButton);
        assertEquals(main.getString(R.string.errMsgInvalidWeight), text(dialog, R.id.userSettingsDialogError));
        type(dialog, R.id.weightField, "165");
        click(dialog, R.id.userSettingsDoneButton);
        assertEquals(main.getString(R.string.errMsgInvalidHeight), text(dialog, R.id.userSettingsDialogError));

        // Imperial is the default: feet and inches, pounds; stored as whole cm and kg.
        assertEquals(main.getString(R.string.lbs), text(dialog, R.id.weightMeasurement));
        // 5 ft 10 in is 177.8 cm and is stored as 177; 165 lb is about 74.8 kg and is stored as
        // 75.
        type(dialog, R.id.feetField, "5");
        type(dialog, R.id.inchesField, "10");
        click(dialog, R.id.userSettingsDoneButton);
        assertFalse(dialog.isShowing());
        AppPrefs prefs = AppPrefs.getInstance();
        assertEquals("177", prefs.loadString("userHeightCms"));
        assertEquals("75", prefs.loadString("userWeightKgs"));
        // The budget shown matches yesterday's 2300 kcals out.
        assertEquals("2300", text(main, R.id.energy_budget));

        // Reopened and done again unchanged, the settings stay as they were.
        main.findViewById(R.id.imageButtonSettings).performClick();
        dialog = shownDialog(R.id.userSettingsDoneButton);
        // 75 kg is shown back as 165 lb. Saving again leaves 177 and 75, rather than converting
        // once more to different numbers.
        assertEquals("165", text(dialog, R.id.weightField));
        click(dialog, R.id.userSettingsDoneButton);
        assertEquals("177", prefs.loadString("userHeightCms"));
        assertEquals("75", prefs.loadString("userWeightKgs"));

        main.findViewById(R.id.imageButtonSettings).performClick();
        dialog = shownDialog(R.id.userSettingsDoneButton);
        // Now that settings exist, Cancel is enabled.
        assertTrue(dialog.findViewById(R.id.userSettingsCancelButton).isEnabled());
        click(dialog, R.id.metricRadioButton);
        assertEquals(View.GONE, dialog.findViewById(R.id.feetField).getVisibility());
        assertEquals(main.getString(R.string.centimeters), text(dialog, R.id.heightMeasurement));
        // In metric mode, the inches field holds the height in centimetres and the weight field
        // holds kilograms, filled from the stored 177 and 75.
        assertEquals("177", text(dialog, R.id.inchesField));
        assertEquals("75", text(dialog, R.id.weightField));
        type(dialog, R.id.inchesField, "180");
        click(dialog, R.id.userSettingsDoneButton);
        assertEquals("metric", prefs.loadString("measurementSystem"));
        assertEquals("180", prefs.loadString("userHeightCms"));
    }

    @Test
    public void theNextMorningFeelingSetsTodaysBudget() throws Exception {
        // Basal metabolic rate 1293, so the floor is 1260; yesterday 1800 kcals were used.
        saveSettings("female", 40, 165, 62);
        serve(day(1) + ",1800,9000,30", day(0) + ",1200,4000,10");
        MainActivity main = startAndSignIn();
        Dialog question = shownDialog(R.id.nextDayQueryDoneButton);
        click(question, R.id.nextDayQueryDoneButton);
        // Done without an answer leaves the question open.
        assertTrue(question.isShowing());
        // Closed with the back key, it stores nothing, and the next refresh asks again.
        question.onBackPressed();
        idle();
        assertNull(data.FetchUserFeelingForDateAndUserAtIndex(day(1), "fitbit", USER, 0));
        refresh(main);
        // A new dialog object appears, so the one closed with back is not reused.
        assertNotSame(question, shownDialog(R.id.nextDayQueryDoneButton));

        // The rows must run in this order. The "well" row stores a good day of 1800 kcals used,
        // which the later "ok" row with a 2000 budget takes as today's budget; the earlier "ok"
        // row ran before any such day existed. In the floor row, 1000 is below 97.5% of 1293, so
        // 1260 is used instead.
        Object[][] cases = {
                // answer, its word, yesterday's budget, today's budget
                {R.id.nextDayQueryTiredButton, "tired", 2000, 1800},        // underspent: 90%
                {R.id.nextDayQueryTiredButton, "tired", 1700, 1700},        // overspent: kept
                {R.id.nextDayQueryExhaustedButton, "exhausted", 2000, 1293}, // basal metabolic rate
                {R.id.nextDayQueryOkButton, "ok", 2000, 2000},              // no good-day average yet
                {R.id.nextDayQueryOkButton, "ok", 1000, 1260},              // the 97.5% floor
                {R.id.nextDayQueryWellButton, "well", 2000, 2000},          // a good day: average 1800
                {R.id.nextDayQueryOkButton, "ok", 2000, 1800},              // the good-day average
                {R.id.nextDayQueryGreatButton, "great", 2000, 2200},        // 10% more
        };
        for (Object[] c : cases) {
            // Yesterday's budget and an empty feeling are reset each round, so the refresh asks
            // the question again and the answer is worked out from c[2].
            data.SetDailyEnergyBudget(day(1), "fitbit", USER, (Integer) c[2]);
            data.SetUserFeeling(day(1), "fitbit", USER, "");
            refresh(main);
            question = shownDialog(R.id.nextDayQueryDoneButton);
            click(question, (Integer) c[0]);
            click(question, R.id.nextDayQueryDoneButton);
            assertFalse(question.isShowing());
            assertEquals(c[1], data.FetchUserFeelingForDateAndUserAtIndex(day(1), "fitbit", USER, 0));
            assertEquals(c[1] + " after " + c[2], c[3], data.FetchEnergyBudgetForDateAndUserAtIndex(day(0), "fitbit", USER, 0));
            // The adjustment stored on yesterday is today's budget minus yesterday's. For example,
            // great gives 2200 - 2000 = 200, and exhausted gives 1293 - 2000 = -707.
            assertEquals((Integer) c[3] - (Integer) c[2], data.FetchIntegerFieldForDateAndUserAtIndex(day(1), "fitbit", USER, 0, "kcalAdjustment"));
        }
    }

    @Test
    public void aLoggedStressEventAddsToTodaysStressKcals() throws Exception {
        saveSettings("female", 40, 165, 62);
        serve(day(1) + ",2300,9000,30", day(0) + ",1200,4000,10");
        MainActivity main = startAndSignIn();
        data.SetDailyEnergyBudget(day(0), "fitbit", USER, 2000);
        refresh(main);
        // Today's 2000 budget less the 1200 kcals served for today leaves 800.
        assertEquals("800", text(main, R.id.energy_remaining));

        main.findViewById(R.id.imageButtonAdd).performClick();
        Dialog dialog = shownDialog(R.id.stressEventDoneButton);
        assertEquals(main.getString(R.string.log_stress_event), text(dialog, R.id.stressEventTitle));
        // Done with no level chosen keeps the dialog open.
        click(dialog, R.id.stressEventDoneButton);
        assertTrue(dialog.isShowing());
        // The stress dialog reuses the feeling question's button ids. Tired adds 200 stress kcals,
        // so 600 remain.
        click(dialog, R.id.nextDayQueryTiredButton);
        click(dialog, R.id.stressEventDoneButton);
        assertFalse(dialog.isShowing());
        assertEquals(200, data.FetchAdditionalStressKcalsSpentForDateAndUserAtIndex(day(0), "fitbit", USER, 0));
        assertEquals("600", text(main, R.id.energy_remaining));

        main.findViewById(R.id.imageButtonAdd).performClick();
        dialog = shownDialog(R.id.stressEventDoneButton);
        click(dialog, R.id.nextDayQueryExhaustedButton);
        click(dialog, R.id.stressEventDoneButton);
        // Exhausted adds 500 more: 200 + 500 = 700 stress kcals, and 2000 - 1200 - 700 = 100
        // remain.
        assertEquals(700, data.FetchAdditionalStressKcalsSpentForDateAndUserAtIndex(day(0), "fitbit", USER, 0));
        assertEquals("100", text(main, R.id.energy_remaining));

        main.findViewById(R.id.imageButtonAdd).performClick();
        dialog = shownDialog(R.id.stressEventDoneButton);
        click(dialog, R.id.nextDayQueryTiredButton);
        // Cancel after choosing a level stores nothing, so the total stays at 700.
        click(dialog, R.id.stressEventCancelButton);
        assertFalse(dialog.isShowing());
        assertEquals(700, data.FetchAdditionalStressKcalsSpentForDateAndUserAtIndex(day(0), "fitbit", USER, 0));
    }

    @Test
    public void theBudgetLogStepsThroughStoredDays() throws Exception {
        saveSettings("female", 40, 165, 62);
        serve(day(1) + ",2300,9000,30", day(0) + ",1200,4000,10");
        MainActivity main = startAndSignIn();
        // day(3) gets a cached activity and a budget while day(2) gets nothing. The log goes from
        // day(1) straight to day(3), so it steps only through days with stored data.
        data.CacheActivity(day(3), "fitbit", USER, "{\"summary\":{\"caloriesOut\":2100,\"steps\":7000,\"veryActiveMinutes\":20}}");
        data.SetDailyEnergyBudget(day(3), "fitbit", USER, 1900);
        data.SetDailyEnergyBudget(day(1), "fitbit", USER, 2100);
        data.SetKcalsUsed(day(1), "fitbit", USER, 2300);
        data.SetUserFeeling(day(1), "fitbit", USER, "tired");
        data.SetDailyEnergyBudget(day(0), "fitbit", USER, 2000);
        data.SetAdditionalStressKcalsSpent(day(0), "fitbit", USER, 150);

        main.findViewById(R.id.imageButtonLog).performClick();
        Dialog log = shownDialog(R.id.budgetLogDoneButton);
        // Burned shows only a stored kcals-used value, which only day(1) has, not the cached
        // caloriesOut; stress and feeling are blank wherever nothing was stored.
        assertLogShows(log, day(0), "2000", "", "150", "");
        // Today is the newest day, so Next is disabled; later, day(3), the oldest day, disables
        // Previous.
        assertFalse(log.findViewById(R.id.budgetLogNextDayButton).isEnabled());
        click(log, R.id.budgetLogPrevDayButton);
        assertLogShows(log, day(1), "2100", "2300", "", "tired");
        click(log, R.id.budgetLogPrevDayButton);
        assertLogShows(log, day(3), "1900", "", "", "");
        assertFalse(log.findViewById(R.id.budgetLogPrevDayButton).isEnabled());
        click(log, R.id.budgetLogNextDayButton);
        assertLogShows(log, day(1), "2100", "2300", "", "tired");
        assertTrue(log.findViewById(R.id.budgetLogPrevDayButton).isEnabled());
        assertTrue(log.findViewById(R.id.budgetLogNextDayButton).isEnabled());
        click(log, R.id.budgetLogDoneButton);
        assertFalse(log.isShowing());
    }

    private static void assertLogShows(Dialog log, String day, String budget, String burned, String stress, String feeling) throws Exception {
        // The label is the day in the default locale's long date format, parsed in the moved
        // default zone so it names the same day.
        String label = DateFormat.getDateInstance(DateFormat.LONG).format(new SimpleDateFormat("yyyy-MM-dd").parse(day));
        assertEquals(label, text(log, R.id.budgetLogDateLabel));
        assertEquals(budget, text(log, R.id.budgetKcalsText));
        assertEquals(burned, text(log, R.id.burnedKcalsText));
        assertEquals(stress, text(log, R.id.stressKcalsText));
        assertEquals(feeling, text(log, R.id.resultFeelingText));
    }

    /** Back closes a dialog for good, and a recreated screen gets its own dialogs, not the old screen's. */
    @Test
    public void eachDialogBelongsToTheScreenThatShowsIt() throws Exception {
        saveSettings("female", 40, 165, 62);
        serve(day(1) + ",2300,9000,30", day(0) + ",1200,4000,10");
        startAndSignIn();
        // 0 stands for a refresh, which opens the next-morning question because yesterday has no
        // feeling stored.
        int[] openers = {0, R.id.imageButtonSettings, R.id.imageButtonLog, R.id.imageButtonAdd, R.id.energy_budget_warning_button};
        for (int opener : openers) {
            Dialog first = open(opener);
            first.onBackPressed();
            idle();
            assertFalse(first.isShowing());
            Dialog second = open(opener);
            assertNotSame(first, second);
            // recreate replaces the screen with a new MainActivity in the same controller, so open
            // then clicks the new screen's buttons.
            mainController.recreate();
            idle();
            Dialog third = open(opener);
            assertNotSame(second, third);
            assertTrue(third.isShowing());
        }
    }

    /** Opens a dialog with the given button of the current screen, or with a refresh (0). */
    private Dialog open(int button) {
        MainActivity main = mainController.get();
        if (button == 0) {
            refresh(main);
        } else {
            main.findViewById(button).performClick();
            idle();
        }
        // The newest dialog, whether or not it is showing.
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void aBudgetUnderTheBasalRateShowsTheWarning() throws Exception {
        saveSettings("female", 40, 165, 62);
        serve(day(1) + ",2300,9000,30", day(0) + ",800,4000,10");
        MainActivity main = startAndSignIn();
        View warning = main.findViewById(R.id.energy_budget_warning_button);
        // Hidden while today's budget is not below the basal rate.
        assertEquals(View.GONE, warning.getVisibility());
        data.SetDailyEnergyBudget(day(0), "fitbit", USER, 1200);
        refresh(main);
        // A 1200 budget is below the 1293 basal rate, so the refresh shows the warning button.
        assertEquals(View.VISIBLE, warning.getVisibility());

        warning.performClick();
        Dialog dialog = shownDialog(R.id.energyWarningDoneButton);
        // The message names the basal rate, 1293, through the format string.
        assertEquals(String.format(main.getString(R.string.energy_warning_message_format), 1293), text(dialog, R.id.energyWarningMessage));
        click(dialog, R.id.energyWarningDoneButton);
        assertFalse(dialog.isShowing());
    }
}
