/*
 * Saved-data screen that inflates its layout, finds the refresh button and the text view for the
 * saved data, and lets that text scroll inside the view.
 */
package com.app.marcin.tabactivity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

public class FragmentSavedData extends Fragment {


    TextView tSavedData;
    Spinner spinner;
    Button bRefresh;

    public FragmentSavedData() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_saved_data, container, false);

        // The layout has no parent yet, so getRootView() is the layout itself and both lookups
        // search only this fragment's views.
        bRefresh = (Button) layout.getRootView().findViewById(R.id.buttonRefreshData);
        tSavedData = (TextView) layout.getRootView().findViewById(R.id.textViewSavedData);
        tSavedData.setMovementMethod(new ScrollingMovementMethod());

        return layout;
    }
}
