/*
 * Shows a static about screen from its layout and gives its single text view a
 * ScrollingMovementMethod, so text taller than the view scrolls inside it.
 */
package com.app.marcin.tabactivity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class FragmentAboutApp extends Fragment {

    private TextView textView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View viewAbout = inflater.inflate(R.layout.fragment_about_app, container, false);

        textView = (TextView) viewAbout.findViewById(R.id.textView_read);
        textView.setMovementMethod(new ScrollingMovementMethod());

        return viewAbout;
    }

}
