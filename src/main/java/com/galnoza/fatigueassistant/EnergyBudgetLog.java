/*
 * Shows a dialog for browsing stored daily energy figures for the current user: budget, kcals
 * used, extra stress kcals and feeling. showDialog builds the dialog, or shows a held one again,
 * and showStatsForDay fills it for today. Each call of showStatsForDay also rewires the previous
 * and next buttons from findPreviousDate and findNextDate, so each click calls showStatsForDay
 * again for the new day. The dialog and listener sit in the shared instance, and Done or cancel
 * clears the dialog and fires the listener. The listener is then dropped, so a later close reports
 * nothing unless setOkCancelListener is called again.
 */
package com.galnoza.fatigueassistant;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.galnoza.fatigueassistant.utils.AppPrefs;
import com.galnoza.fatigueassistant.utils.AppUtils;

import java.text.DateFormat;
import java.util.Date;

/**
 * Process-wide singleton that keeps at most one budget log dialog. That dialog is reused by its
 * activity until Done or the back key closes it.
 */
public class EnergyBudgetLog
{
    /**
     * Created by the first getInstance call and kept for the life of the process, together with
     * any dialog and listener it holds.
     */
    private static EnergyBudgetLog sInstance;

    // Resources
    private AlertDialog _energyBudgetLogDialog = null;

    // Data
    private FitBitInterface _fitbitInterface = null;
    private FADataManager _dataManager = null;
    private AppPrefs _appPrefs = null;
    private AppUtils _appUtils = null;
    private OkCancelResultListener  _okCancelListener;

    /**
     * Caches the shared helper instances, and showStatsForDay fetches the FitBit interface and
     * data manager again if they are null.
     */
    private EnergyBudgetLog()
    {
        _appPrefs = AppPrefs.getInstance();
        _appUtils = AppUtils.getInstance();
        _fitbitInterface = FitBitInterface.getInstance();
        _dataManager = FADataManager.getInstance();
    }

    public static EnergyBudgetLog getInstance()
    {
        if (sInstance == null)
        {
            sInstance = new EnergyBudgetLog();
        }
        return sInstance;
    }

    //------------------------------------
    // listener interface
    public interface OkCancelResultListener
    {
        /**
         * success is true when Done closes the dialog and false when it is cancelled, for example
         * by the back key.
         */
        void onOkCancelResult(boolean success);
    }
    public void setOkCancelListener(OkCancelResultListener cancelListener)
    {
        this._okCancelListener = cancelListener;
    }

    /**
     * context is used to build and inflate the dialog, and parentActivity is recorded as its
     * owner. A held dialog owned by a different activity is not reused; a new one replaces it in
     * the field.
     */
    public void showDialog(Context context, Activity parentActivity)
    {
        // A dialog of this activity that is still held is shown again as it is. Its day and stats
        // are not reloaded.
        if (_energyBudgetLogDialog != null && _energyBudgetLogDialog.getOwnerActivity() == parentActivity)
        {
            _energyBudgetLogDialog.show();
            return;
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        LayoutInflater factory = LayoutInflater.from(context);
        final View rootView = factory.inflate(R.layout.dialog_budget_log, null);
        alertDialogBuilder.setView(rootView);

        _energyBudgetLogDialog = alertDialogBuilder.create();
        // Recording the owner lets the reuse check at the top of showDialog match this activity on
        // the next call.
        _energyBudgetLogDialog.setOwnerActivity(parentActivity);
        _energyBudgetLogDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                // Cancelling reports false, while Done reports true.
                energyBudgetLogCancelPressed(parentActivity, rootView, null);
            }
        });
        _energyBudgetLogDialog.show();
        // This is set after show(); it only stops outside touches, and the back key still cancels
        // through the listener above.
        _energyBudgetLogDialog.setCanceledOnTouchOutside(false); // user must press Done or OK button to dismiss

        // set button click handlers
        Button doneButton = rootView.findViewById(R.id.budgetLogDoneButton);
        doneButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                energyBudgetLogDonePressed(parentActivity, rootView, v);
            }
        });

        // start with current date
        showStatsForDay(rootView, new Date());
    }

    /**
     * Show statistics for the given date on the dialog.
     */
    private void showStatsForDay(final View rootView, Date date)
    {
        // create FitBit date string from Date instance
        if (_fitbitInterface == null) {
            _fitbitInterface = FitBitInterface.getInstance();
        }
        // This FitBit-format string, not the Date, is the key for every stats lookup and for
        // finding the neighbouring entries.
        final String fitbitDate = _fitbitInterface.fitbitDateFromDate(date);

        // create description date string
        DateFormat df = DateFormat.getDateInstance(DateFormat.LONG);
        final String description = df.format(date);

        // set date description label
        TextView dateLabel = rootView.findViewById(R.id.budgetLogDateLabel);
        dateLabel.setText(description);

        // load statistics for this date
        if (_dataManager == null)
        {
            _dataManager = FADataManager.getInstance();
        }
        // Every lookup uses the source "fitbit", the current user id and index 0, so the dialog
        // only shows that one user's records.
        int kcalBudget = _dataManager.FetchEnergyBudgetForDateAndUserAtIndex(fitbitDate, "fitbit", _fitbitInterface.userIdGet(), 0);
        int kcalUsed = _dataManager.FetchKcalsUsedForDateAndUserAtIndex(fitbitDate, "fitbit", _fitbitInterface.userIdGet(), 0);
        int stressKcals = _dataManager.FetchAdditionalStressKcalsSpentForDateAndUserAtIndex(fitbitDate, "fitbit", _fitbitInterface.userIdGet(), 0);
        String userFeeling = _dataManager.FetchUserFeelingForDateAndUserAtIndex(fitbitDate, "fitbit", _fitbitInterface.userIdGet(), 0);

        // populate the text fields and enable/disable handlers for prev/next day
        // budget
        TextView budget = rootView.findViewById(R.id.budgetKcalsText);
        // Zero or negative values show as blank, so a day with a budget of 0 shows an empty field,
        // not "0".
        budget.setText((kcalBudget > 0) ? Integer.toString(kcalBudget) : "");
        // used
        TextView used = rootView.findViewById(R.id.burnedKcalsText);
        used.setText((kcalUsed > 0) ? Integer.toString(kcalUsed) : "");
        // stress
        TextView stress = rootView.findViewById(R.id.stressKcalsText);
        stress.setText((stressKcals > 0) ? Integer.toString(stressKcals) : "");
        // feeling
        TextView feeling = rootView.findViewById(R.id.resultFeelingText);
        feeling.setText((userFeeling == null) ? "" : userFeeling);
        // previous day button
        final String prevDate = findPreviousDate(fitbitDate);
        Button prevDayButton = rootView.findViewById(R.id.budgetLogPrevDayButton);
        // A null prevDate means no earlier entry exists, so the button is disabled. A disabled
        // button does not fire the listener left over from an earlier day.
        if (prevDate != null)
        {
            prevDayButton.setEnabled(true);
            // Every refresh replaces the listener, so a click always steps from the day currently
            // shown, not from the day the dialog opened on.
            prevDayButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The stored date string is turned back into a Date because showStatsForDay
                    // takes a Date and builds its own FitBit string and label from it.
                    Date prevDateObj = _fitbitInterface.dateFromFitBitDate(prevDate);
                    showStatsForDay(rootView, prevDateObj);
                }
            });
        }
        else
        {
            prevDayButton.setEnabled(false);
        }
        // next day button
        final String nextDate = findNextDate(fitbitDate);
        Button nextDayButton = rootView.findViewById(R.id.budgetLogNextDayButton);
        if (nextDate != null)
        {
            nextDayButton.setEnabled(true);
            nextDayButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Date nextDateObj = _fitbitInterface.dateFromFitBitDate(nextDate);
                    showStatsForDay(rootView, nextDateObj);
                }
            });
        }
        else
        {
            nextDayButton.setEnabled(false);
        }
    }

    private String findPreviousDate(String date)
    {
        String prevDate = _dataManager.FetchPreviousEntryFromDateAndUserAtIndex(
                date,
                "fitbit",
                _fitbitInterface.userIdGet(),
                0);

        // An empty string is treated like null, so both disable the previous-day button.
        return (prevDate != null && prevDate.length() > 0) ? prevDate : null;
    }

    private String findNextDate(String date)
    {
        String nextDate = _dataManager.FetchNextEntryFromDateAndUserAtIndex(
                date,
                "fitbit",
                _fitbitInterface.userIdGet(),
                0);

        // As with findPreviousDate, an empty or null result becomes null and disables the next-day
        // button.
        return (nextDate != null && nextDate.length() > 0) ? nextDate : null;
    }

    private void energyBudgetLogDonePressed(Activity activity, View rootView, View v)
    {
        // The reference is cleared after dismissing, so the next showDialog builds a fresh dialog
        // that starts again on today instead of reusing this one.
        _energyBudgetLogDialog.dismiss();
        _energyBudgetLogDialog = null;

        if (_okCancelListener != null)
        {
            _okCancelListener.onOkCancelResult(true);
            _okCancelListener = null; // dont want to call listener again
        }
    }

    private void energyBudgetLogCancelPressed(Activity activity, View rootView, View v)
    {
        // This runs from the cancel listener; clearing the field here means showDialog will not
        // reuse a dialog that was cancelled.
        _energyBudgetLogDialog.dismiss();
        _energyBudgetLogDialog = null;

        if (_okCancelListener != null)
        {
            _okCancelListener.onOkCancelResult(false);
            _okCancelListener = null; // dont want to call listener again
        }
    }
}
