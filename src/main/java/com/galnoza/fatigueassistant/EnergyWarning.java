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

/**
 * Process-wide singleton that keeps at most one energy warning dialog until Done or the back key
 * closes it.
 */
public class EnergyWarning
{
    private static EnergyWarning sInstance = null;

    // App Data
    private AppPrefs _appPrefs = null;
    private AppUtils _appUtils = null;

    // Resources
    private AlertDialog _energyWarningDialog = null;
    private TextView _warningMessageTextView = null;

    // Listeners
    private OkCancelResultListener _okCancelListener;

    // Construction
    private EnergyWarning()
    {
        _appPrefs = AppPrefs.getInstance();
        _appUtils = AppUtils.getInstance();
    }

    public static EnergyWarning getInstance()
    {
        if (sInstance == null)
        {
            sInstance = new EnergyWarning();
        }
        return sInstance;
    }

    /**
     * Set the listener for this view.
     *
     * @param cancelListener Listener that will be called when the dialog is dismissed.
     */
    public void setOkCancelListener(OkCancelResultListener cancelListener)
    {
        this._okCancelListener = cancelListener;
    }

    /**
     * kcalRemainder is formatted into the message resource, so the resource's placeholder must
     * accept an int. For example, 350 is inserted as the text "350".
     */
    public void showDialog(final Context context, final Activity parentActivity, int kcalRemainder)
    {
        // insert the message string argument with the remainder to spend
        String message = String.format(context.getResources().getString(R.string.energy_warning_message_format), kcalRemainder);

        // If a dialog of this activity is still held, it is shown again with only its message text
        // replaced. The Done handler set when it was built stays in place.
        if (_energyWarningDialog != null && _energyWarningDialog.getOwnerActivity() == parentActivity)
        {
            _energyWarningDialog.show();
            if (_warningMessageTextView != null && message != null)
            {
                _warningMessageTextView.setText(message);
            }
            return;
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        LayoutInflater factory = LayoutInflater.from(context);
        final View rootView = factory.inflate(R.layout.dialog_energy_warning, null);
        alertDialogBuilder.setView(rootView);

        _energyWarningDialog = alertDialogBuilder.create();
        _energyWarningDialog.setOwnerActivity(parentActivity);
        // The back key closes the warning as Done does
        _energyWarningDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                energyWarningDonePressed(parentActivity, rootView, null);
            }
        });
        _energyWarningDialog.show();
        _energyWarningDialog.setCanceledOnTouchOutside(false); // user must press Done or OK button to dismiss

        // set the message
        _warningMessageTextView = rootView.findViewById(R.id.energyWarningMessage);
        // findViewById returns null if the layout has no view with this id. In that case the
        // dialog shows without the message.
        if (_warningMessageTextView != null && message != null)
        {
            _warningMessageTextView.setText(message);
        }

        // set button click handlers
        Button doneButton = rootView.findViewById(R.id.energyWarningDoneButton);
        doneButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                energyWarningDonePressed(parentActivity, rootView, v);
            }
        });
    }

    private void energyWarningDonePressed(Activity activity, View rootView, View v)
    {
        _energyWarningDialog.dismiss();
        // Clearing the reference makes the next showDialog inflate a new dialog.
        _energyWarningDialog = null;

        if (_okCancelListener != null)
        {
            // This dialog has no result text, so it always reports success with null. The listener
            // is then cleared and must be set again.
            _okCancelListener.onOkCancelResult(true, null);
            _okCancelListener = null; // dont want to call listener again
        }
    }

    public interface OkCancelResultListener
    {
        void onOkCancelResult(boolean success, String result);
    }
}
