/*
 * Measurement options screen that stores the states of its checkboxes, radio buttons and switch in
 * the "Measurement options" preferences read by other screens. Every control shares one click
 * listener that first saves all states and then reloads every control from the saved values, so
 * the stored preferences decide what is shown and the derived rules take effect at once: turning
 * moisture off clears and disables the graph option and disables the moisture-type choices.
 * onResume reloads from preferences and onPause saves. Besides one boolean per control, it stores
 * a derived "moistureOptions" code for the chosen moisture type and a "channelNo" from 1 to 8.
 */
package com.app.marcin.tabactivity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.Toast;

public class FragmentMeasurementsOptions extends Fragment {

    private CheckBox moistureCheckBox;
    private CheckBox tempCheckBox;
    private CheckBox salinityCheckBox;
    private CheckBox showGraphCheckBox;

    private RadioButton moistureRadioButton;
    private RadioButton permittivityRadioButton;
    private RadioButton TDRtimeRadioButton;

    private Switch saveDataSwitch;

    private RadioButton ch1, ch2, ch3, ch4, ch5, ch6, ch7, ch8;

    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Private to the app; the measurement screen opens the same file by this exact name.
        sharedPreferences = getActivity().getSharedPreferences("Measurement options", Context.MODE_PRIVATE);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs after onCreateView, so every control field is already bound.
        setControlsState();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving on pause keeps the latest control states stored when the screen is left.
        saveMeasurementOptionsConfiguration();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View viewSettings = inflater.inflate(R.layout.fragment_measurements_options, container, false);

        // on click listener to save state and set controls enable state accordingly
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saving must come first because setControlsState overwrites every control from
                // preferences; in the other order each click would be undone by the old stored
                // values.
                saveMeasurementOptionsConfiguration();
                setControlsState();
            }
        };

        moistureCheckBox = (CheckBox) viewSettings.findViewById(R.id.check_moisture);
        moistureCheckBox.setOnClickListener(onClickListener);

        tempCheckBox = (CheckBox) viewSettings.findViewById(R.id.check_temperature);
        tempCheckBox.setOnClickListener(onClickListener);

        salinityCheckBox = (CheckBox) viewSettings.findViewById(R.id.check_salinity);
        salinityCheckBox.setOnClickListener(onClickListener);

        showGraphCheckBox = (CheckBox) viewSettings.findViewById(R.id.check_show_graph);
        showGraphCheckBox.setOnClickListener(onClickListener);

        moistureRadioButton = (RadioButton) viewSettings.findViewById(R.id.radio_moisture);
        moistureRadioButton.setOnClickListener(onClickListener);

        permittivityRadioButton = (RadioButton) viewSettings.findViewById(R.id.radio_dielectric_constant);
        permittivityRadioButton.setOnClickListener(onClickListener);

        TDRtimeRadioButton = (RadioButton) viewSettings.findViewById(R.id.radio_TDR_time);
        TDRtimeRadioButton.setOnClickListener(onClickListener);

        ch1 = (RadioButton) viewSettings.findViewById(R.id.radioCh1);
        ch1.setOnClickListener(onClickListener);
        ch2 = (RadioButton) viewSettings.findViewById(R.id.radioCh2);
        ch2.setOnClickListener(onClickListener);
        ch3 = (RadioButton) viewSettings.findViewById(R.id.radioCh3);
        ch3.setOnClickListener(onClickListener);
        ch4 = (RadioButton) viewSettings.findViewById(R.id.radioCh4);
        ch4.setOnClickListener(onClickListener);
        ch5 = (RadioButton) viewSettings.findViewById(R.id.radioCh5);
        ch5.setOnClickListener(onClickListener);
        ch6 = (RadioButton) viewSettings.findViewById(R.id.radioCh6);
        ch6.setOnClickListener(onClickListener);
        ch7 = (RadioButton) viewSettings.findViewById(R.id.radioCh7);
        ch7.setOnClickListener(onClickListener);
        ch8 = (RadioButton) viewSettings.findViewById(R.id.radioCh8);
        ch8.setOnClickListener(onClickListener);

        saveDataSwitch = (Switch) viewSettings.findViewById(R.id.saveDataSwitch);
        saveDataSwitch.setOnClickListener(onClickListener);

        return viewSettings;
    }

    private void saveMeasurementOptionsConfiguration() {

        // A fresh editor is taken on each save, and nothing is stored until apply is called at the
        // end.
        editor = sharedPreferences.edit();

        editor.putBoolean("moistureCheckBox", moistureCheckBox.isChecked());

        // Unchecking moisture also unchecks the graph option before its state is stored, so a
        // saved graph setting is never on while moisture is off; for example, unchecking moisture
        // with the graph checked saves showGraphCheckBox as false.
        if (moistureCheckBox.isChecked() == false) {
            showGraphCheckBox.setChecked(false);
        }

        editor.putBoolean("tempCheckBox", tempCheckBox.isChecked());
        editor.putBoolean("salinityCheckBox", salinityCheckBox.isChecked());
        editor.putBoolean("showGraphCheckBox", showGraphCheckBox.isChecked());

        editor.putBoolean("moistureRadioButton", moistureRadioButton.isChecked());
        // Each checked radio writes its own two-letter code under one key; if none of the three is
        // checked, the code stored earlier stays unchanged.
        if (moistureRadioButton.isChecked()) {
            editor.putString("moistureOptions", "MM");
        }
        editor.putBoolean("permittivityRadioButton", permittivityRadioButton.isChecked());
        if (permittivityRadioButton.isChecked()) {
            editor.putString("moistureOptions", "RN");
        }
        editor.putBoolean("TDRtimeRadioButton", TDRtimeRadioButton.isChecked());
        if (TDRtimeRadioButton.isChecked()) {
            editor.putString("moistureOptions", "RI");
        }

        // Stored under "saveData", not under the control's name, so readers must use this key.
        editor.putBoolean("saveData", saveDataSwitch.isChecked());

        // channelNo follows the same pattern, so with ch5 checked it becomes 5, and with no
        // channel checked the value stored earlier stays.
        editor.putBoolean("ch1RadioButton", ch1.isChecked());
        if (ch1.isChecked()) {
            editor.putInt("channelNo", 1);
        }
        editor.putBoolean("ch2RadioButton", ch2.isChecked());
        if (ch2.isChecked()) {
            editor.putInt("channelNo", 2);
        }
        editor.putBoolean("ch3RadioButton", ch3.isChecked());
        if (ch3.isChecked()) {
            editor.putInt("channelNo", 3);
        }
        editor.putBoolean("ch4RadioButton", ch4.isChecked());
        if (ch4.isChecked()) {
            editor.putInt("channelNo", 4);
        }
        editor.putBoolean("ch5RadioButton", ch5.isChecked());
        if (ch5.isChecked()) {
            editor.putInt("channelNo", 5);
        }
        editor.putBoolean("ch6RadioButton", ch6.isChecked());
        if (ch6.isChecked()) {
            editor.putInt("channelNo", 6);
        }
        editor.putBoolean("ch7RadioButton", ch7.isChecked());
        if (ch7.isChecked()) {
            editor.putInt("channelNo", 7);
        }
        editor.putBoolean("ch8RadioButton", ch8.isChecked());
        if (ch8.isChecked()) {
            editor.putInt("channelNo", 8);
        }

        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the setControlsState call right after a save already reads the new values.
        editor.apply();

    }

    /**
     * Reloads every control from preferences; keys never saved fall back to moisture, temperature,
     * salinity, graph and data saving all on, the moisture quantity selected and channel 1.
     */
    private void setControlsState() {

        // show info
        if (!moistureCheckBox.isChecked() &&
                !salinityCheckBox.isChecked() &&
                !tempCheckBox.isChecked()) {
            // Reads the controls before they are reloaded and only warns; the all-off state is
            // still saved and shown.
            Toast.makeText(getActivity(), "You must check\nat least one parameter", Toast.LENGTH_SHORT).show();
        }

        // Moisture is restored first because the enable block below depends on it.
        moistureCheckBox.setChecked(sharedPreferences.getBoolean("moistureCheckBox", true));

        // disable available options to choose if moisture is not selected too
        if (moistureCheckBox.isChecked()) {
            moistureRadioButton.setEnabled(true);
            permittivityRadioButton.setEnabled(true);
            TDRtimeRadioButton.setEnabled(true);
            showGraphCheckBox.setEnabled(true);
        } else {
            // Disabled controls keep their checked state but cannot be clicked until moisture is
            // turned back on.
            moistureRadioButton.setEnabled(false);
            permittivityRadioButton.setEnabled(false);
            TDRtimeRadioButton.setEnabled(false);
            showGraphCheckBox.setEnabled(false);
        }

        tempCheckBox.setChecked(sharedPreferences.getBoolean("tempCheckBox", true));
        salinityCheckBox.setChecked(sharedPreferences.getBoolean("salinityCheckBox", true));
        showGraphCheckBox.setChecked(sharedPreferences.getBoolean("showGraphCheckBox", true));

        moistureRadioButton.setChecked(sharedPreferences.getBoolean("moistureRadioButton", true));
        permittivityRadioButton.setChecked(sharedPreferences.getBoolean("permittivityRadioButton", false));
        TDRtimeRadioButton.setChecked(sharedPreferences.getBoolean("TDRtimeRadioButton", false));

        // Channel 1 is checked by default, although "channelNo" itself is only written on the next
        // save.
        ch1.setChecked(sharedPreferences.getBoolean("ch1RadioButton", true));
        ch2.setChecked(sharedPreferences.getBoolean("ch2RadioButton", false));
        ch3.setChecked(sharedPreferences.getBoolean("ch3RadioButton", false));
        ch4.setChecked(sharedPreferences.getBoolean("ch4RadioButton", false));
        ch5.setChecked(sharedPreferences.getBoolean("ch5RadioButton", false));
        ch6.setChecked(sharedPreferences.getBoolean("ch6RadioButton", false));
        ch7.setChecked(sharedPreferences.getBoolean("ch7RadioButton", false));
        ch8.setChecked(sharedPreferences.getBoolean("ch8RadioButton", false));

        saveDataSwitch.setChecked(sharedPreferences.getBoolean("saveData", true));
    }
}
