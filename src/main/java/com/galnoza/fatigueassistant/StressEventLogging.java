/*
 * Shows a dialog asking how the user feels, lets them pick one of three answers, and reports the
 * result once to a listener. A singleton keeps the dialog, its three labels and the pending
 * selection in fields. The Done, Cancel and back-key paths each dismiss the dialog, drop the field
 * and hand the caller either the chosen string or false with null. The listener is cleared after
 * it fires, so it has to be set again before each showing whose result matters.
 */
package com.galnoza.fatigueassistant;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.galnoza.fatigueassistant.utils.AppPrefs;
import com.galnoza.fatigueassistant.utils.AppUtils;

/**
 * Holds one stress-event dialog at a time. The same dialog object is shown again to its activity
 * until Done, Cancel or the back key closes it and clears the field.
 */
public class StressEventLogging {

    /**
     * Receives true with "ok", "tired" or "exhausted" after Done, or false with null after Cancel
     * or the back key.
     */
    public interface OkCancelResultListener {
        void onOkCancelResult(boolean okCancelResult, String selection);
    }

    private AppPrefs _appPrefs = null;
    private AppUtils _appUtils = null;

    /**
     * One-shot: nulled right after it is called, so each showing needs its own setOkCancelListener
     * call.
     */
    private OkCancelResultListener _okCancelListener;

    private AlertDialog _stressEventDialog = null;
    private TextView _okLabel = null;
    private TextView _tiredLabel =  null;
    private TextView _exhaustedLabel = null;
    /**
     * Null until an icon is tapped, otherwise one of "ok", "tired" or "exhausted". It is kept
     * after Done, so userSelection still returns it until the next newly built dialog clears it.
     */
    private String _selection = null;
    private TextView _titleTextView = null;

    private static StressEventLogging sInstance = null;

    private StressEventLogging() {
        _appPrefs = AppPrefs.getInstance();
        _appUtils = AppUtils.getInstance();
    }

    /**
     * Creates the shared instance on the first call and returns that same object afterwards.
     */
    public static StressEventLogging getInstance() {
        if (sInstance == null) {
            sInstance = new StressEventLogging();
        }
        return sInstance;
    }

    public void setOkCancelListener(OkCancelResultListener qListener) {
        _okCancelListener = qListener;
    }

    public void showDialog(Context context, Activity parentActivity, String dialogTitle) {
        // A dialog still open from an earlier call of the same activity is shown again with its old
        // selection; only the title is refreshed.
        if (_stressEventDialog != null && _stressEventDialog.getOwnerActivity() == parentActivity) {
            _stressEventDialog.show();
            if (dialogTitle != null && _titleTextView != null) {
                _titleTextView.setText(dialogTitle);
            }
            return;
        }

        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        LayoutInflater li = LayoutInflater.from(context);
        final View promptsView = li.inflate(R.layout.dialog_stress_event, null);
        alertDialogBuilder.setView(promptsView);
        // A new dialog is built only when none is open for this activity; recording the owner is
        // what lets the check above reuse it.
        _stressEventDialog = alertDialogBuilder.create();
        _stressEventDialog.setOwnerActivity(parentActivity);
        // The back key lands here and is handled like Cancel, with a null button view.
        _stressEventDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                stressEventCancelPressed(parentActivity, promptsView, null);
            }
        });
        _stressEventDialog.show();
        _stressEventDialog.setCanceledOnTouchOutside(false);

        _titleTextView = promptsView.findViewById(R.id.stressEventTitle);
        if (dialogTitle != null) {
            _titleTextView.setText(dialogTitle);
        }

        final Button exeButton = promptsView.findViewById(R.id.stressEventDoneButton);
        exeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                stressEventDonePressed(parentActivity, promptsView, v);
            }
        });

        final Button cancelButton = promptsView.findViewById(R.id.stressEventCancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                stressEventCancelPressed(parentActivity, promptsView, v);
            }
        });

        _okLabel = promptsView.findViewById(R.id.nextDayQueryOkText);
        final ImageButton okButton = promptsView.findViewById(R.id.nextDayQueryOkButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each icon clears the others first, so at most one label is visible and
                // _selection holds one value.
                clearSelection();
                _selection = "ok";
                _okLabel.setVisibility(View.VISIBLE);
            }
        });

        _tiredLabel = promptsView.findViewById(R.id.nextDayQueryTiredText);
        final ImageButton tiredButton = promptsView.findViewById(R.id.nextDayQueryTiredButton);
        tiredButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clearSelection();
                _selection = "tired";
                _tiredLabel.setVisibility(View.VISIBLE);
            }
        });

        _exhaustedLabel = promptsView.findViewById(R.id.nextDayQueryExhaustedText);
        final ImageButton exhaustedButton = promptsView.findViewById(R.id.nextDayQueryExhaustedButton);
        exhaustedButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clearSelection();
                _selection = "exhausted";
                _exhaustedLabel.setVisibility(View.VISIBLE);
            }
        });

        // Starts with nothing chosen; this has to come after all three labels are looked up, since
        // clearSelection touches each one.
        clearSelection();
    }

    public String userSelection() {
        return _selection;
    }

    private void clearSelection() {
        _selection = null;
        _okLabel.setVisibility(View.GONE);
        _tiredLabel.setVisibility(View.GONE);
        _exhaustedLabel.setVisibility(View.GONE);
    }

    private void stressEventDonePressed(Activity parentActivity, View promptsView, View v) {

        // Done with nothing chosen is ignored and the dialog stays open.
        if (_selection == null || _selection.length() == 0)
            return;

        // Clearing the field before the callback means a showDialog call made from inside the
        // listener builds a fresh dialog.
        _stressEventDialog.dismiss();
        _stressEventDialog = null;
        if (_okCancelListener != null) {
            _okCancelListener.onOkCancelResult(true, _selection);
            _okCancelListener = null;
        }
    }

    private void stressEventCancelPressed(Activity parentActivity, View promptsView, View v) {
        _stressEventDialog.dismiss();
        _stressEventDialog = null;
        if (_okCancelListener != null) {
            _okCancelListener.onOkCancelResult(false, null);
            _okCancelListener = null;
        }
    }
}
