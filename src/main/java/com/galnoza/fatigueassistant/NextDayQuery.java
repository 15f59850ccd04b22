/*
 * Shows a shared dialog that asks the user to pick one of five feelings. Tapping a choice image
 * stores its keyword and reveals only that choice's label. Done reports the keyword to the
 * registered listener only once a choice has been made, while cancelling reports false with no
 * selection. The listener is cleared after either result, so callers must set it again before each
 * showDialog. The dialog reference lives in the singleton, so an unfinished dialog for the same
 * activity is shown again instead of being rebuilt.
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

public class NextDayQuery {
    private static NextDayQuery sInstance = null;
    private AppPrefs _appPrefs = null;
    private AppUtils _appUtils = null;

    /**
     * Non-null from the time a dialog is built until Done or cancel finishes it; both result paths
     * reset it, so the next showDialog builds a fresh dialog.
     */
    private AlertDialog _nextDayQueryDialog = null;
    private TextView _greatLabel = null;
    private TextView _wellLabel = null;
    private TextView _okLabel = null;
    private TextView _tiredLabel = null;
    private TextView _exhaustedLabel = null;
    /**
     * Keyword of the tapped choice, or null; it is reset whenever the labels are hidden.
     */
    private String _selection = null;

    public interface OkCancelResultListener {
        void onOkCancelResult(boolean success, String selected);
    };

    private OkCancelResultListener _okCancelListener;

    public static NextDayQuery getInstance() {
        if (sInstance == null) {
            sInstance = new NextDayQuery();
        }
        return sInstance;
    }

    private NextDayQuery() {
        _appPrefs = AppPrefs.getInstance();
        _appUtils = AppUtils.getInstance();
    }

    public void setOkCancelListener(OkCancelResultListener l) {
        _okCancelListener = l;
    }

    public void showDialog(Context context, Activity parentActivity, String queryDate) {
        // Only a dialog of this activity that is still open is shown again
        if (_nextDayQueryDialog != null && _nextDayQueryDialog.getOwnerActivity() == parentActivity) {
            // Shown again as is, so a choice made before it was hidden stays selected.
            _nextDayQueryDialog.show();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with no parent because the dialog hosts the view; the listeners below capture
        // this view and parentActivity.
        View addLayoutView = inflater.inflate(R.layout.dialog_next_day_query, null);
        builder.setView(addLayoutView);

        _nextDayQueryDialog = builder.create();
        _nextDayQueryDialog.setOwnerActivity(parentActivity);
        // Back press or a touch outside the dialog goes through the cancel path and reports false.
        _nextDayQueryDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                nextDayQueryCancelPressed(parentActivity, addLayoutView, null);
            }
        });
        _nextDayQueryDialog.show();

        Button doneButtonRef = addLayoutView.findViewById(R.id.nextDayQueryDoneButton);
        doneButtonRef.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nextDayQueryDonePressed(parentActivity, addLayoutView, view, queryDate);
            }
        });

        _greatLabel = addLayoutView.findViewById(R.id.nextDayQueryGreatText);
        ImageButton greatButton = addLayoutView.findViewById(R.id.nextDayQueryGreatButton);
        // Each choice hides all labels first, so exactly one label is visible after a tap.
        greatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearSelection();
                _selection = "great";
                _greatLabel.setVisibility(View.VISIBLE);
            }
        });

        _wellLabel = addLayoutView.findViewById(R.id.nextDayQueryWellText);
        ImageButton wellButton = addLayoutView.findViewById(R.id.nextDayQueryWellButton);
        wellButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearSelection();
                _selection = "well";
                _wellLabel.setVisibility(View.VISIBLE);
            }
        });

        _okLabel = addLayoutView.findViewById(R.id.nextDayQueryOkText);
        ImageButton okButton = addLayoutView.findViewById(R.id.nextDayQueryOkButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearSelection();
                _selection = "ok";
                _okLabel.setVisibility(View.VISIBLE);
            }
        });

        _tiredLabel = addLayoutView.findViewById(R.id.nextDayQueryTiredText);
        ImageButton tiredButton = addLayoutView.findViewById(R.id.nextDayQueryTiredButton);
        tiredButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearSelection();
                _selection = "tired";
                _tiredLabel.setVisibility(View.VISIBLE);
            }
        });

        _exhaustedLabel = addLayoutView.findViewById(R.id.nextDayQueryExhaustedText);
        ImageButton exhaustedButton = addLayoutView.findViewById(R.id.nextDayQueryExhaustedButton);
        exhaustedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearSelection();
                _selection = "exhausted";
                _exhaustedLabel.setVisibility(View.VISIBLE);
            }
        });

        // Must run after all five labels are looked up, since clearSelection dereferences each
        // one; a fresh dialog starts with nothing selected.
        clearSelection();
    }

    private void clearSelection() {
        _selection = null;
        _greatLabel.setVisibility(View.GONE);
        _wellLabel.setVisibility(View.GONE);
        _okLabel.setVisibility(View.GONE);
        _tiredLabel.setVisibility(View.GONE);
        _exhaustedLabel.setVisibility(View.GONE);
    }

    /**
     * Done is ignored until a choice is set, keeping the dialog open. Prefs are flushed before
     * dismissing, and the listener is called and then dropped so a second result cannot reach it.
     */
    private void nextDayQueryDonePressed(Activity parentActivity, View addLayoutView, View view, String queryDate) {
        if (_selection != null && _selection.length() != 0) {
            _appPrefs.forceSave();
            _nextDayQueryDialog.dismiss();
            _nextDayQueryDialog = null;
            if (_okCancelListener != null) {
                this._okCancelListener.onOkCancelResult(true, this._selection);
                _okCancelListener = null;
            }
        }
    }

    /**
     * Dismisses the dialog and reports false with a null selection; runs when the dialog is
     * cancelled.
     */
    private void nextDayQueryCancelPressed(Activity parentActivity, View addLayoutView, View view) {
        _nextDayQueryDialog.dismiss();
        _nextDayQueryDialog = null;
        if (_okCancelListener != null) {
            this._okCancelListener.onOkCancelResult(false, null);
            _okCancelListener = null;
        }
    }
}
