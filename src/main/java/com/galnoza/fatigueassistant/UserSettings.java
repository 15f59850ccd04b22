/*
 * Shows a profile dialog for measurement system, gender, age, height and weight, reads and writes
 * those values through AppPrefs, and tells a listener once whether the user finished or backed
 * out. The singleton keeps the dialog and the error label in fields; showDialog builds the view,
 * wires the handlers and calls populateDataFields, which fills the inputs from stored values
 * converted into the chosen units. Height and weight are stored in centimeters and kilograms, and
 * the imperial screens convert on the way in and out. Done validates field by field, stops at the
 * first error it shows, and only closes the dialog and calls the listener once every check passes.
 */
package com.galnoza.fatigueassistant;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.galnoza.fatigueassistant.utils.AppPrefs;
import com.galnoza.fatigueassistant.utils.AppUtils;

public class UserSettings {

    public interface OkCancelResultListener {
        void onOkCancelResult(boolean okCancelResult);
    }

    private AppPrefs _appPrefs = null;
    private AppUtils _appUtils = null;
    /**
     * Shared by validation and by the text watchers, which blank it as soon as any filled field is
     * edited.
     */
    private TextView _errorMsgView;

    /**
     * One-shot, like the dialog field: nulled after it fires once.
     */
    private OkCancelResultListener _okCancelListener;

    private AlertDialog _userSettingsDialog = null;

    private static UserSettings sInstance = null;

    private UserSettings() {
        _appPrefs = AppPrefs.getInstance();
        _appUtils = AppUtils.getInstance();
    }

    public static UserSettings getInstance() {
        if (sInstance == null) {
            sInstance = new UserSettings();
        }
        return sInstance;
    }

    public void setOkCancelListener(OkCancelResultListener qListener) {
        _okCancelListener = qListener;
    }

    public void showDialog(Context appContext, Activity parentActivity) {
        // A dialog of this activity that was never closed through Done, Cancel or the back key is
        // reshown as is, without reloading the fields.
        if (_userSettingsDialog != null && _userSettingsDialog.getOwnerActivity() == parentActivity) {
            _userSettingsDialog.show();
            return;
        }

        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(appContext);

        LayoutInflater li = LayoutInflater.from(appContext);
        final View promptsView = li.inflate(R.layout.dialog_user_settings, null);

        alertDialogBuilder.setView(promptsView);
        _userSettingsDialog = alertDialogBuilder.create();
        _userSettingsDialog.setOwnerActivity(parentActivity);
        // The back key takes the same path as the Cancel button.
        _userSettingsDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                userSettingsCancelPressed(parentActivity, promptsView, null);
            }
        });
        // setCanceledOnTouchOutside only blocks taps outside the dialog; the back key still
        // reaches the cancel listener.
        _userSettingsDialog.show();
        _userSettingsDialog.setCanceledOnTouchOutside(false);

        _errorMsgView = promptsView.findViewById(R.id.userSettingsDialogError);

        _errorMsgView.setText("");

        final Button exeButton = promptsView.findViewById(R.id.userSettingsDoneButton);
        exeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                userSettingsDonePressed(parentActivity, promptsView, v);
            }
        });

        final Button cancelButton = promptsView.findViewById(R.id.userSettingsCancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                userSettingsCancelPressed(parentActivity, promptsView, v);
            }
        });

        // The Cancel button is enabled only once all five settings are stored with non-empty
        // values.
        final boolean settingsExist = userSettingsExist();
        cancelButton.setEnabled(settingsExist);

        final RadioGroup measurementRadioGroup = promptsView.findViewById(R.id.measurementRadioGroup);
        // Cleared before the listener is attached, so this reset writes nothing;
        // populateDataFields later checks the stored button, and that does fire the listener.
        measurementRadioGroup.clearCheck();
        // Tapping a system saves it lowercased and refills the fields in the new units. When
        // populateDataFields itself checks a button, this listener runs and calls it once more; in
        // that inner call the button is already checked, and RadioGroup does not report a check of
        // the id it already holds, so the recursion ends there.
        measurementRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                                                             @Override
                                                             public void onCheckedChanged(RadioGroup group, int checkedId) {
                                                                 if (checkedId == R.id.imperialRadioButton) {
                                                                     _appPrefs.saveString("measurementSystem", appContext.getString(R.string.imperial).toLowerCase());
                                                                 }
                                                                 if (checkedId == R.id.metricRadioButton) {
                                                                     _appPrefs.saveString("measurementSystem", appContext.getString(R.string.metric).toLowerCase());
                                                                 }

                                                                 // -1 means the group was cleared, so there is
                                                                 // nothing to refill.
                                                                 if (checkedId != -1) {
                                                                     populateDataFields(appContext, promptsView);
                                                                 }
                                                             }
                                                         }
        );

        final RadioGroup genderRadioGroup = promptsView.findViewById(R.id.genderRadioGroup);
        genderRadioGroup.clearCheck();
        // Gender is saved on each tap without touching any other field.
        genderRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    if (checkedId == R.id.maleRadioButton) {
                        _appPrefs.saveString("userGender", "male");
                    }
                    if (checkedId == R.id.femaleRadioButton) {
                        _appPrefs.saveString("userGender", "female");
                    }
                }
            }
        );

        // With no stored system this writes the imperial default, so the system check in Done then
        // passes.
        populateDataFields(appContext, promptsView);
    }

    /**
     * Shows stored values in the units of the stored system: imperial uses feet plus inches and
     * pounds, while metric hides the feet field and reuses the inches field for centimeters.
     */
    private void populateDataFields(Context appContext, View promptsView) {
        String measSystem = AppUtils.MEASUREMENT_SYSTEM_IMPERIAL;
        if (_appPrefs.preferenceExists("measurementSystem")) {
            measSystem = _appPrefs.loadString("measurementSystem");
        } else {
            _appPrefs.saveString("measurementSystem", AppUtils.MEASUREMENT_SYSTEM_IMPERIAL);
        }

        final TextView weightMeasurement = promptsView.findViewById(R.id.weightMeasurement);
        final RadioGroup measurementRadioGroup = promptsView.findViewById(R.id.measurementRadioGroup);
        final RadioGroup genderRadioGroup = promptsView.findViewById(R.id.genderRadioGroup);

        if (_appPrefs.preferenceExists("userGender")) {
            String gender = _appPrefs.loadString("userGender");
            if (gender.equals("male")) {
                genderRadioGroup.check(R.id.maleRadioButton);
            }
            if (gender.equals("female")) {
                genderRadioGroup.check(R.id.femaleRadioButton);
            }
        }

        setFieldWithPreference(promptsView, "userAge", R.id.ageField);

        // The radio listener stores a lowercased resource label, so the stored value is lowercased
        // before comparing.
        if (measSystem.toLowerCase().equals(AppUtils.MEASUREMENT_SYSTEM_IMPERIAL)) {
            measurementRadioGroup.check(R.id.imperialRadioButton);
            weightMeasurement.setText(appContext.getString(R.string.lbs));

            final EditText feetField = promptsView.findViewById(R.id.feetField);
            feetField.setVisibility(View.VISIBLE);

            TextView feetLabel = promptsView.findViewById(R.id.feetLabel);
            feetLabel.setVisibility(View.VISIBLE);

            TextView inchesMeasurement = promptsView.findViewById(R.id.heightMeasurement);
            inchesMeasurement.setVisibility(View.VISIBLE);
            inchesMeasurement.setText(appContext.getString(R.string.inches));

            // A blank stored height leaves both boxes empty instead of parsing it.
            if (_appPrefs.preferenceExists("userHeightCms") && _appPrefs.loadString("userHeightCms").length() > 0) {
                int cms = Integer.parseInt(_appPrefs.loadString("userHeightCms"));
                // Centimeters become whole inches, then feet and remaining inches: if the
                // conversion gives 70.87 for 180 cm, that rounds to 71, shown as 5 feet and 11
                // inches.
                int totalInches = (int) Math.round(_appUtils.inchesFromCentimeters(cms));
                int feet = totalInches / 12;
                setFieldWithValue(promptsView, String.valueOf(feet), R.id.feetField);
                setFieldWithValue(promptsView, String.valueOf(totalInches - (feet * 12)), R.id.inchesField);
            } else {
                setFieldWithValue(promptsView, "", R.id.feetField);
                setFieldWithValue(promptsView, "", R.id.inchesField);
            }

            if (_appPrefs.preferenceExists("userWeightKgs") && _appPrefs.loadString("userWeightKgs").length() > 0) {
                int kgs = Integer.parseInt(_appPrefs.loadString("userWeightKgs"));
                // Stored kilograms are shown as pounds rounded to the nearest whole number.
                int pounds = (int) Math.round(_appUtils.poundsFromKilograms(kgs));
                setFieldWithValue(promptsView, String.valueOf(pounds), R.id.weightField);
            } else {
                // With no usable stored weight the field is filled straight from the preference,
                // without conversion.
                setFieldWithPreference(promptsView, "userWeightKgs", R.id.weightField);
            }
        } else {
            measurementRadioGroup.check(R.id.metricRadioButton);
            weightMeasurement.setText(appContext.getString(R.string.kgs));

            final EditText feetField = promptsView.findViewById(R.id.feetField);
            feetField.setVisibility(View.GONE);

            TextView feetLabel = promptsView.findViewById(R.id.feetLabel);
            feetLabel.setVisibility(View.GONE);

            TextView cmsMeasurement = promptsView.findViewById(R.id.heightMeasurement);
            cmsMeasurement.setVisibility(View.VISIBLE);
            cmsMeasurement.setText(appContext.getString(R.string.centimeters));

            // In metric the inches field holds centimeters, and stored values are shown
            // unconverted.
            setFieldWithPreference(promptsView, "userHeightCms", R.id.inchesField);
            setFieldWithPreference(promptsView, "userWeightKgs", R.id.weightField);
        }
    }

    /**
     * Fills a field from a stored string with no unit conversion.
     */
    private void setFieldWithPreference(View promptsView, String pref, int fieldID) {
        String value = _appPrefs.loadString(pref);
        if (value.isEmpty()) {
            value = "";
        }
        setFieldWithValue(promptsView, value, fieldID);
    }

    private void setFieldWithValue(View promptsView, String val, int fieldID) {
        EditText field = promptsView.findViewById(fieldID);
        field.setText(val);
        // Every edit clears the error line, so correcting a field drops the old message.
        field.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                _errorMsgView.setText("");
            }

            public void afterTextChanged(Editable s) { }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        });
    }

    /**
     * Checks run in this order: system, gender, age, weight, height; each failure shows its
     * message and returns with the dialog open. Age and weight are written as soon as they pass,
     * before height is checked, while forceSave and the listener are reached only when height
     * passes too.
     */
    private void userSettingsDonePressed(Activity parentActivity, View promptsView, View v) {

        if (!_appPrefs.preferenceExists("measurementSystem")) {
            _errorMsgView.setText(parentActivity.getString(R.string.errMsgNoMeasurementSystem));
            return;
        }

        String measSystem = _appPrefs.loadString("measurementSystem");

        if (!_appPrefs.preferenceExists("userGender")) {
            _errorMsgView.setText(parentActivity.getString(R.string.errMsgSelectUserGender));
            return;
        }

        EditText ageField = promptsView.findViewById(R.id.ageField);
        String val = ageField.getText().toString();
        // A blank age or one above 120 is rejected; 0 passes.
        if (val.isEmpty() ||
                Integer.parseInt(val) > 120) {
            _errorMsgView.setText(parentActivity.getString(R.string.errMsgInvalidAge));
            return;
        }

        _appPrefs.saveString("userAge", val);

        EditText weightField = promptsView.findViewById(R.id.weightField);
        val = weightField.getText().toString();
        if (val.isEmpty()) {
            _errorMsgView.setText(parentActivity.getString(R.string.errMsgInvalidWeight));
            return;
        }

        // Imperial input is rounded to the nearest whole kilogram, so the pounds shown again give
        // the same kilograms. If the conversion gives 74.84 for 165 lb, 75 is stored.
        if (measSystem.equals(AppUtils.MEASUREMENT_SYSTEM_IMPERIAL)) {
            int lbs = Integer.parseInt(val);
            int kgs = (int) Math.round(_appUtils.kilogramsFromPounds(lbs));
            val = String.valueOf(kgs);
        }

        _appPrefs.saveString("userWeightKgs", val);

        final EditText feetField = promptsView.findViewById(R.id.feetField);
        EditText inchesField = promptsView.findViewById(R.id.inchesField);

        String feetSaved = feetField.getText().toString();
        val = inchesField.getText().toString();

        // Metric needs the centimeter box filled; imperial needs feet, since inches may be blank.
        if (measSystem.equals(AppUtils.MEASUREMENT_SYSTEM_METRIC) && val.isEmpty()) {
            _errorMsgView.setText(parentActivity.getString(R.string.errMsgInvalidHeight));
            return;
        } else if (measSystem.equals(AppUtils.MEASUREMENT_SYSTEM_IMPERIAL) && feetSaved.isEmpty()) {
            _errorMsgView.setText(parentActivity.getString(R.string.errMsgInvalidHeight));
            return;
        }

        String cmsStr;

        if (measSystem.equals(AppUtils.MEASUREMENT_SYSTEM_IMPERIAL)) {
            // Only feet are required in imperial; blank inches count as zero
            int inches = val.isEmpty() ? 0 : Integer.parseInt(val);
            // Feet times twelve plus inches: 5 feet with blank inches gives 60.
            int totalInches = (Integer.parseInt(feetSaved) * 12) + inches;
            // The cast drops the fraction, so height is truncated rather than rounded: 5 ft 11 in
            // is 71 inches, and if that converts to 180.34 cm, 180 is stored.
            int cms = (int) _appUtils.centimetersFromInches(totalInches);
            cmsStr = String.valueOf(cms);
        } else {
            // Parsing and reformatting turns input such as 0180 into 180.
            cmsStr = String.valueOf(Integer.parseInt(val));
        }

        _appPrefs.saveString("userHeightCms", cmsStr);
        _appPrefs.forceSave();

        _userSettingsDialog.dismiss();
        // Nulling before the callback lets the listener open a new dialog.
        _userSettingsDialog = null;
        if (_okCancelListener != null) {
            _okCancelListener.onOkCancelResult(true);
            _okCancelListener = null;
        }
    }

    private void userSettingsCancelPressed(Activity parentActivity, View promptsView, View v) {
        _userSettingsDialog.dismiss();
        _userSettingsDialog = null;
        if (_okCancelListener != null) {
            _okCancelListener.onOkCancelResult(false);
            _okCancelListener = null;
        }
    }

    /**
     * Static, so callers can use it without showing the dialog; true only when all five keys exist
     * and hold non-empty strings.
     */
    public static boolean userSettingsExist() {
        if (!preferenceExists("measurementSystem")) {
            return false;
        }

        if (!preferenceExists("userGender")) {
            return false;
        }

        if (!preferenceExists("userAge")) {
            return false;
        }

        if (!preferenceExists("userHeightCms")) {
            return false;
        }

        if (!preferenceExists("userWeightKgs")) {
            return false;
        }

        return true;
    }

    /**
     * A key that is stored but empty counts as missing, so a blank saved value makes the settings
     * incomplete.
     */
    private static boolean preferenceExists(String key) {
        AppPrefs appPrefs = AppPrefs.getInstance();
        if (!appPrefs.preferenceExists(key)) {
            return false;
        }

        String val = appPrefs.loadString(key);
        if (val.isEmpty()) {
            return false;
        }

        if (val.length() == 0) {
            return false;
        }

        return true;
    }
}
