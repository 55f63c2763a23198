/*
 * Base of the Robolectric tests: start readies the phone and its probe and then launches
 * MainActivity, and the helpers act on its views the way a user would. Each helper ends with
 * Phone.run so the main looper and the app's waiting threads can catch up. The fields are set by
 * start or launch and read by the subclasses, and after recreating the activity a test must
 * reassign activity itself.
 */
package com.app.marcin.tabactivity;

import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import probe.SoilProbe;

/** Drives MainActivity as its user does, with the stand-in probe near the phone. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppDriver {

    protected SoilProbe probe;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    protected void start(String probeName) {
        probe = Phone.prepare(probeName);
        launch();
    }

    protected void launch() {
        // setup takes the activity through create, start and resume, so its views can be found
        // right after.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Phone.run(50);
    }

    /** Finds the probe in the scan dialog and connects to it. */
    protected void connect() {
        activity.findViewById(R.id.buttonSearchDevice).performLongClick();
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.scan_list);
        until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // A null view and position 0 click the first row, the first device the scan listed.
        list.performItemClick(null, 0, 0);
        until(() -> ShadowToast.showedToast(activity.getString(R.string.toast_FOM_connected)));
        Phone.run(300);
    }

    /** Presses Measure and waits until the measurement ends (the button is enabled again). */
    protected void measure() {
        selectTab(0);
        View button = activity.findViewById(R.id.buttonMeasure);
        button.performClick();
        until(button::isEnabled);
        Phone.run(50);
    }

    protected void selectTab(int position) {
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(position, false);
        Phone.run(20);
    }

    protected void click(int id) {
        // performClick returns true only when a click listener ran, so this fails on a view with
        // none.
        assertTrue(activity.findViewById(id).performClick());
        Phone.run(20);
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected String savedData() {
        selectTab(3);
        click(R.id.buttonRefreshData);
        return text(R.id.textViewSavedData);
    }

    /** Runs the app until the condition holds; fails after 5 s. */
    protected static void until(BooleanSupplier condition) {
        // 250 rounds of 20 ms make the 5 s limit; the assert checks once more, so a condition met
        // during the last round still passes.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Phone.run(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
