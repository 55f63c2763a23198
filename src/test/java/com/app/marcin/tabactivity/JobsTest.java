/*
 * Each test starts MainActivity with a probe named HBET0001 (the first test sets the phone up
 * itself) and walks one job through the views. It then checks what the screen, the stored
 * preferences, the saved file and the probe's received commands show. Tests that talk to the probe
 * call connect first, and those that read results call measure, which also waits for the
 * measurement to end.
 */
package com.app.marcin.tabactivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.TabLayout;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** One test for each of the app's jobs, driven as its user does. */
public class JobsTest extends AppDriver {

    @Test
    public void startShowsTheTabsAndClosesWhenANeededPermissionIsRefused() {
        probe = Phone.prepare("HBET0001");
        // Background location is denied before launch so that the activity asks for it in its
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        launch();

        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tab_layout);
        String[] titles = new String[tabs.getTabCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = tabs.getTabAt(i).getText().toString();
        }
        assertArrayEquals(new String[]{"Measure", "Measurement options", "Probe calibration", "Saved data", "About"}, titles);
        // Before any connection the name field shows its dash placeholder.
        assertEquals("- - - - - - - -", text(R.id.textViewDeviceName));

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(200, request.requestCode);
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.ACCESS_BACKGROUND_LOCATION));
        // Five results: with only the fifth refused the activity stays open, and with the fourth
        // refused as well it finishes.
        activity.onRequestPermissionsResult(200, request.requestedPermissions, new int[]{
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertFalse(activity.isFinishing());
        activity.onRequestPermissionsResult(200, request.requestedPermissions, new int[]{
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
    }

    @Test
    public void findAndConnectListsTheProbeOnceAndStoresItsAddress() {
        start("HBET0001");
        click(R.id.buttonSearchDevice);
        // A short press only shows a hint toast; the scan dialog is opened by the long press
        // below.
        assertEquals(activity.getString(R.string.search_button), ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.buttonSearchDevice).performLongClick();
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.scan_list);
        // After 5.2 s the test expects the scan to be over, with its button enabled again for a
        // rescan.
        Phone.run(5200);
        Button rescan = (Button) ShadowDialog.getLatestDialog().findViewById(R.id.bScanStopScan);
        assertTrue(rescan.isEnabled());
        rescan.performClick();
        Phone.run(1200);
        // The probe is found by both scans but listed once, since the list keys devices by
        // address.
        assertEquals(1, list.getAdapter().getCount());

        list.performItemClick(null, 0, 0);
        until(() -> text(R.id.textViewDeviceName).equals("HBET0001"));
        // The connected address is kept in the preferences file LastConnectedDevice under the key
        // Last connected device.
        assertEquals(Phone.PROBE_ADDRESS, activity.getSharedPreferences("LastConnectedDevice", Context.MODE_PRIVATE)
                .getString("Last connected device", null));
    }

    @Test
    public void measureShowsTheProbesValuesAndReflectogram() {
        start("HBET0001");
        connect();
        measure();

        // The default options send these five commands, in this order.
        assertEquals(Arrays.asList("MB1", "MM1", "RR08", "MT1", "MS1"), probe.commands);
        assertEquals("85%", text(R.id.textBatteryPercent));
        assertEquals("23.5 %", text(R.id.value_moisture));
        assertEquals("21.5 \u2103", text(R.id.value_temperature));
        assertEquals("150.75 mS/m", text(R.id.value_salinity));
        ILineDataSet graph = ((FomLineChart) activity.findViewById(R.id.line_graph)).getData().getDataSets().get(0);
        // The graph holds 128 points: point i sits at x = i * 0.08 with every eighth reflectogram
        // sample, so point 3 is at x 0.24 with sample 24.
        assertEquals(128, graph.getEntryCount());
        for (int i = 0; i < 128; i++) {
            Entry entry = graph.getEntryForIndex(i);
            assertEquals(i * 0.08f, entry.getX(), 1e-4);
            assertEquals(probe.reflectogram[i * 8], entry.getY(), 0);
        }
    }

    @Test
    public void savedMeasurementIsReadBackFromItsFile() {
        start("HBET0001");
        connect();
        measure();

        // One line per measurement: the date as dd.MM.yyyy and time as HH:mm:ss, then the number
        // 1, moisture, temperature and salinity, separated by semicolons.
        assertTrue(savedData().matches("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d:\\d\\d;1;23\\.5 %;21\\.5 \u2103;150\\.75 mS/m\n"));
    }

    @Test
    public void changedOptionsAreRestoredShownAndUsedByTheNextMeasurement() {
        start("HBET0001");
        connect();
        selectTab(1);
        click(R.id.radioCh3);
        click(R.id.radio_dielectric_constant);

        // recreate destroys and rebuilds the activity, so the field must be read again; the wait
        // on the name shows that the new activity reconnects without a scan.
        controller.recreate();
        activity = controller.get();
        until(() -> text(R.id.textViewDeviceName).equals("HBET0001"));
        Phone.run(300);
        selectTab(1);
        // Both radio choices come back from the stored options, and the measure tab's label
        // follows the permittivity choice.
        assertTrue(((RadioButton) activity.findViewById(R.id.radioCh3)).isChecked());
        assertFalse(((RadioButton) activity.findViewById(R.id.radioCh1)).isChecked());
        assertTrue(((RadioButton) activity.findViewById(R.id.radio_dielectric_constant)).isChecked());
        selectTab(0);
        assertEquals("Permittivity", text(R.id.label_moisture));

        probe.commands.clear();
        measure();
        // Channel 3 changes the numbered commands to 3, permittivity adds RN before RR08, and the
        // value is then shown with no unit.
        assertEquals(Arrays.asList("MB1", "MM3", "RN", "RR08", "MT3", "MS3"), probe.commands);
        assertEquals("12.25", text(R.id.value_moisture));
    }

    @Test
    public void calibrationStepsThatSucceedTurnGreenAndStayDisabled() {
        start("HBET0001");
        connect();
        selectTab(2);
        click(R.id.buttonStartNewCalibration);

        int[] steps = {R.id.bCableLength, R.id.bProbeInAir, R.id.bProbeInWater};
        for (int step : steps) {
            Button button = (Button) activity.findViewById(step);
            assertTrue(button.isEnabled());
            click(step);
            // A step is over when its button has a plain colour background and the start button is
            // enabled again; success means green and disabled.
            until(() -> button.getBackground() instanceof ColorDrawable
                    && activity.findViewById(R.id.buttonStartNewCalibration).isEnabled());
            assertEquals(Color.GREEN, ((ColorDrawable) button.getBackground()).getColor());
            assertFalse(button.isEnabled());
        }
        click(R.id.bConfirm);
        until(() -> activity.findViewById(R.id.buttonStartNewCalibration).isEnabled());
        // Each step and the confirmation sent one command, in the order pressed.
        assertEquals(Arrays.asList("CL1", "CA1", "CW1", "CC1"), probe.commands);
        assertEquals(activity.getString(R.string.toast_calibration_done), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.findViewById(R.id.bConfirm).isEnabled());
    }

    @Test
    public void longPressOnBatteryStateShowsTheChargeState() {
        start("HBET0001");
        // Before connecting the long press is not handled and returns false; once connected it is
        // handled, sends MB2 alone, and the percent field then reads Charging.
        assertFalse(activity.findViewById(R.id.textBatteryState).performLongClick());
        connect();
        assertTrue(activity.findViewById(R.id.textBatteryState).performLongClick());
        until(() -> text(R.id.textBatteryPercent).equals("Charging"));
        assertEquals(Arrays.asList("MB2"), probe.commands);
    }

    @Test
    public void aboutPageShowsItsText() {
        start("HBET0001");
        selectTab(4);
        assertEquals(activity.getString(R.string.about_text), text(R.id.textView_read));
        // Checks both the resource text and its opening words, so an edit to the about text must
        // keep that start.
        assertTrue(text(R.id.textView_read).startsWith("This app measures soil"));
    }
}
