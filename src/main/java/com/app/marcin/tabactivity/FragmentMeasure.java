/*
 * Measurement screen showing labels and values for moisture, temperature and salinity, styled from
 * the "Measurement options" preferences written by the options screen. setControlsState runs once
 * the views are found in onCreateView and again on every resume, so changes made on the options
 * tab show when this tab returns. An enabled parameter gets a blue label and a black value, while
 * a disabled one has both greyed. The moisture label names whichever moisture quantity is
 * selected, even when that parameter is greyed.
 */
package com.app.marcin.tabactivity;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class FragmentMeasure extends Fragment {


    private TextView tLabelMoisture, tValueMoisture,
            tLabelTemperature, tValueTemperature,
            tLabelSalinity, tValueSalinity;

    private Button bScanMeasure;

    private SharedPreferences sharedPreferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The file name must match the one the options screen writes, or this screen only ever
        // sees the defaults.
        sharedPreferences = getActivity().getSharedPreferences("Measurement options", Context.MODE_PRIVATE);
    }

    @Override
    public void onResume() {
        super.onResume();

        // onResume runs after onCreateView, so the text views already exist here.
        setControlsState();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_measure, container, false);

        // The inflated layout has no parent yet, so getRootView() returns the layout itself and
        // lookups search only this fragment's views.
        tLabelMoisture = (TextView) layout.getRootView().findViewById(R.id.label_moisture);
        tValueMoisture = (TextView) layout.getRootView().findViewById(R.id.value_moisture);
        tLabelTemperature = (TextView) layout.getRootView().findViewById(R.id.label_temperature);
        tValueTemperature = (TextView) layout.getRootView().findViewById(R.id.value_temperature);
        tLabelSalinity = (TextView) layout.getRootView().findViewById(R.id.label_salinity);
        tValueSalinity = (TextView) layout.getRootView().findViewById(R.id.value_salinity);

        // Styling here makes the first display match the preferences before onResume runs.
        setControlsState();

        return layout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private void setControlsState() {

        // set color
        int FOM_color = Color.argb(255, 47, 84, 150);

        // Moisture checkbox
        if (sharedPreferences.getBoolean("moistureCheckBox", true)) {
            tLabelMoisture.setTextColor(ColorStateList.valueOf(FOM_color));
            tValueMoisture.setTextColor(ColorStateList.valueOf(Color.BLACK));

            // The three checks run in order and a later match overwrites an earlier one; with no
            // saved values only the moisture default is true, giving the soil moisture label, and
            // if all three are stored false the label keeps its layout text.
            if (sharedPreferences.getBoolean("moistureRadioButton", true)) {
                tLabelMoisture.setText(R.string.tv_soil_moisture);
            }

            if (sharedPreferences.getBoolean("permittivityRadioButton", false)) {
                tLabelMoisture.setText(R.string.tv_permittivity);
            }

            if (sharedPreferences.getBoolean("TDRtimeRadioButton", false)) {
                tLabelMoisture.setText(R.string.tv_TDR_time);
            }
        } else {
            tLabelMoisture.setTextColor(ColorStateList.valueOf(Color.LTGRAY));
            tValueMoisture.setTextColor(ColorStateList.valueOf(Color.LTGRAY));

            // Label text is chosen as in the enabled branch, so the greyed label still names the
            // selected quantity.
            if (sharedPreferences.getBoolean("moistureRadioButton", true)) {
                tLabelMoisture.setText(R.string.tv_soil_moisture);
            }

            if (sharedPreferences.getBoolean("permittivityRadioButton", false)) {
                tLabelMoisture.setText(R.string.tv_permittivity);
            }

            if (sharedPreferences.getBoolean("TDRtimeRadioButton", false)) {
                tLabelMoisture.setText(R.string.tv_TDR_time);
            }
        }


        // Temperature checkbox
        if (sharedPreferences.getBoolean("tempCheckBox", true)) {
            tLabelTemperature.setTextColor(ColorStateList.valueOf(FOM_color));
            tValueTemperature.setTextColor(ColorStateList.valueOf(Color.BLACK));
        } else {
            // Label and value are both greyed, the same way as a disabled moisture parameter.
            tLabelTemperature.setTextColor(ColorStateList.valueOf(Color.LTGRAY));
            tValueTemperature.setTextColor(ColorStateList.valueOf(Color.LTGRAY));
        }


        // Salinity checkbox
        if (sharedPreferences.getBoolean("salinityCheckBox", true)) {
            tLabelSalinity.setTextColor(ColorStateList.valueOf(FOM_color));
            tValueSalinity.setTextColor(ColorStateList.valueOf(Color.BLACK));
        } else {
            tLabelSalinity.setTextColor(ColorStateList.valueOf(Color.LTGRAY));
            tValueSalinity.setTextColor(ColorStateList.valueOf(Color.LTGRAY));
        }
    }
}
