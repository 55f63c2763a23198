/*
 * Shows the probe calibration layout and nothing else, holding no state and setting no listeners;
 * the empty public constructor lets the system recreate the fragment.
 */
package com.app.marcin.tabactivity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class FragmentProbeCalibration extends Fragment {

    public FragmentProbeCalibration() {
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_probe_calibration, container, false);
    }
}
