/*
 * Shows and edits the user's settings. Each control reads its current value from saved preferences
 * when the screen is created and writes it back on every change. The graphs switch also updates
 * the shared App flag, so other screens see the change at once. The measurement system, wheel
 * circumference and preferred sensors go only through the preferences helper. Each preferred
 * sensor row can be cleared, which stores an empty string and shows a placeholder.
 */
package com.cyrevik.ceeclo;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.cyrevik.ceeclo.services.SharedPreferencesHelper;

public class SettingsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // The two state values are ORed, and 1 | 2 gives 3, which is the value of
        // SOFT_INPUT_STATE_ALWAYS_HIDDEN, so the keyboard stays hidden when the window gains
        // focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        final Switch switchGraphs = findViewById(R.id.switchGraphs);
        // The saved value is set before the listener is attached, so loading it doesn't trigger a
        // write back.
        switchGraphs.setChecked(App.isGraphsEnabled);
        switchGraphs.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean value) {
                App.isGraphsEnabled = value;
                SharedPreferencesHelper.writeBoolean(SettingsActivity.this, SharedPreferencesHelper.IS_GRAPHS_ENABLED, value);
            }
        });

        final LinearLayout measurementSystemLayout = findViewById(R.id.measurementSystemLayout);
        measurementSystemLayout.setClickable(true);
        measurementSystemLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialog dialog = new AlertDialog.Builder(SettingsActivity.this)
                        .setTitle("Measurement system")
                        .setItems(App.MEASUREMENT_SYSTEMS, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which is the index of the tapped item in the same array used for
                                // the items, so the stored string is always one of the App
                                // constants.
                                String measurementSystem = App.MEASUREMENT_SYSTEMS[which];
                                SharedPreferencesHelper.setMeasurementSystem(SettingsActivity.this, measurementSystem);
                                // The view is looked up again here; it is the same label that the
                                // end of onCreate fills from preferences.
                                TextView measurementSystemValue = findViewById(R.id.measurementSystemValue);
                                measurementSystemValue.setText(measurementSystem);
                            }
                        })
                        .create();
                dialog.show();
            }
        });

        final EditText wheelCircumferenceInMillimeters = findViewById(R.id.wheelCircumferenceInMillimeters);
        // 1960 is only a display default for this read, and nothing is stored until the text
        // changes.
        final int wheelCircumferencePref = SharedPreferencesHelper.readInt(this, SharedPreferencesHelper.WHEEL_CIRCUMFERENCE, 1960);
        // The text is filled before the watcher is added, so this initial value is not saved back.
        wheelCircumferenceInMillimeters.setText(String.valueOf(wheelCircumferencePref));
        wheelCircumferenceInMillimeters.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                // An empty field is saved as 0. Text that is not a valid int, such as 9999999999,
                // makes parseInt throw NumberFormatException, and nothing here catches it.
                int wheelCircumference = (text.equals("")) ? 0 : Integer.parseInt(text);

                SharedPreferencesHelper.setWheelCircumference(SettingsActivity.this, wheelCircumference);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        final TextView preferredHRSensorDisplay = findViewById(R.id.preferredHRSensorValue);
        // A sensor that was never stored reads as the "--" default.
        preferredHRSensorDisplay.setText(SharedPreferencesHelper.getPreferredHeartRateSensor(this, "--"));
        View removeHRSensorBtn = findViewById(R.id.removeHRSensorBtn);
        removeHRSensorBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // An empty string marks that no sensor is preferred, and the label falls back to
                // "--"; the speed and cadence rows below work the same way.
                SharedPreferencesHelper.setPreferredHeartRateSensor(SettingsActivity.this, "");
                preferredHRSensorDisplay.setText("--");
            }
        });

        final TextView preferredSpeedSensorDisplay = findViewById(R.id.preferredSpeedSensorValue);
        preferredSpeedSensorDisplay.setText(SharedPreferencesHelper.getPreferredSpeedSensor(this, "--"));
        View removeSpeedSensorBtn = findViewById(R.id.removeSpeedSensorBtn);
        removeSpeedSensorBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferencesHelper.setPreferredSpeedSensor(SettingsActivity.this, "");
                preferredSpeedSensorDisplay.setText("--");
            }
        });

        final TextView preferredCadenceSensor = findViewById(R.id.preferredCadenceSensorValue);
        preferredCadenceSensor.setText(SharedPreferencesHelper.getPreferredCadenceSensor(this, "--"));
        View removeCadenceSensorBtn = findViewById(R.id.removeCadenceSensorBtn);
        removeCadenceSensorBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferencesHelper.setPreferredCadenceSensor(SettingsActivity.this, "");
                preferredCadenceSensor.setText("--");
            }
        });

        // Settings - Measurement system group
        TextView measurementSystemValue = findViewById(R.id.measurementSystemValue);

        // The label is filled from preferences on every creation, so it shows the stored value
        // before the dialog is ever used.
        String measurementSystem = SharedPreferencesHelper.getMeasurementSystem(this);
        measurementSystemValue.setText(measurementSystem);
    }

}
