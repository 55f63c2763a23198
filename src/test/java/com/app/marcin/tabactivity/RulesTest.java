/*
 * Each test sets up one edge case and then checks what the app shows, stores or sends. Most do so
 * by making the probe reply differently with replyWith, go silent or leave reach, or by writing
 * the options preferences before connecting. Two tests use app classes directly, the measurement
 * step flags and FileSave, without going through the screen.
 */
package com.app.marcin.tabactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The rules and error paths the app's jobs rest on. */
public class RulesTest extends AppDriver {

    private SharedPreferences options() {
        // The options preferences file: tests read it to see what the options tab stored and write
        // it to set options before connecting.
        return activity.getSharedPreferences("Measurement options", Context.MODE_PRIVATE);
    }

    @Test
    public void withoutBluetoothLeTheAppSaysSoAndCloses() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        // Only create is run: without the Bluetooth LE feature the activity is expected to toast
        // and finish there.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        assertEquals(activity.getString(R.string.toast_BLE_not_supported), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void measureWithNoStoredProbeOpensTheScanDialog() {
        start("HBET0001");
        // No address is stored yet, so starting toasts that there is nothing to connect to, and
        // Measure then opens the scan dialog without sending a command.
        assertEquals(activity.getString(R.string.toast_no_devices_to_connect), ShadowToast.getTextOfLatestToast());
        click(R.id.buttonMeasure);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(probe.commands.isEmpty());
    }

    @Test
    public void measurementIsDoneOnceEveryRequestedStepIsDone() {
        start("HBET0001");
        // An inner class, so it is built on the activity; with these options the measurement
        // counts as done as soon as the battery and temperature flags are both set.
        MainActivity.MeasurementOptions steps = activity.new MeasurementOptions();
        steps.setMeasurementOptions(false, "MM", false, true, false, 1);
        assertFalse(steps.isMeasurementDone());
        steps.BatteryLevelReaded = true;
        assertFalse(steps.isMeasurementDone());
        steps.TemperatureMeasured = true;
        assertTrue(steps.isMeasurementDone());
    }

    @Test
    public void batteryIsRedUnderElevenClampedAndLeftAsItIsWhenUnreadable() {
        start("HBET0001");
        connect();
        TextView battery = (TextView) activity.findViewById(R.id.textBatteryPercent);
        // A reading of -3 shows as 0% in red and 105 as 100% in black, so the shown value is held
        // between 0 and 100.
        probe.battery = -3;
        measure();
        assertEquals("0%", battery.getText().toString());
        assertEquals(Color.RED, battery.getCurrentTextColor());

        probe.battery = 105;
        measure();
        assertEquals("100%", battery.getText().toString());
        assertEquals(Color.BLACK, battery.getCurrentTextColor());

        // An unreadable battery reply leaves the last percent in place, and the measurement still
        // goes on to moisture.
        probe.replyWith("MB1", "--");
        probe.moisture = 30.5f;
        measure();
        assertEquals("100%", battery.getText().toString());
        assertEquals("30.5 %", text(R.id.value_moisture));
    }

    @Test
    public void errorRepliesAreShownAndSavedAsTheyAreAndAnUnreadableTemperatureIsZero() {
        start("HBET0001");
        connect();
        // An unreadable temperature shows as 0.0, while an ER04 reply to the salinity command is
        // shown and saved as the text itself.
        probe.replyWith("MT", "t?");
        probe.replyWith("MS", "ER04");
        measure();
        assertEquals("0.0 \u2103", text(R.id.value_temperature));
        assertEquals("ER04", text(R.id.value_salinity));
        assertTrue(savedData().endsWith(";1;23.5 %;0.0 \u2103;ER04\n"));
    }

    @Test
    public void reflectogramWithTheWrongSampleCountIsNotDrawn() {
        start("HBET0001");
        connect();
        // A 20-character reply to the reflectogram command leaves the chart with 2 entries and its
        // progress bar visible, and no further command is sent.
        probe.replyWith("RR", "twenty bytes, 10 val");
        click(R.id.buttonMeasure);
        until(() -> probe.commands.contains("RR08"));
        Phone.run(500);
        FomLineChart chart = (FomLineChart) activity.findViewById(R.id.line_graph);
        assertEquals(2, chart.getData().getDataSets().get(0).getEntryCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.graphProgressBar).getVisibility());
        assertEquals(Arrays.asList("MB1", "MM1", "RR08"), probe.commands);
    }

    @Test
    public void moistureIsShownOnlyForItsOwnKindAndTdrTimeInPicoseconds() {
        start("HBET0001");
        // Written before connect, these pick TDR time over moisture, the RI command in place of
        // RR08, and no graph.
        options().edit().putBoolean("moistureRadioButton", false).putBoolean("TDRtimeRadioButton", true)
                .putString("moistureOptions", "RI").putBoolean("showGraphCheckBox", false).commit();
        connect();
        probe.replyWith("MM", "55,5");
        measure();
        assertEquals(Arrays.asList("MB1", "MM1", "RI", "MT1", "MS1"), probe.commands);
        // The MM reply 55,5 is not shown; the value carries a ps unit and is saved the same way.
        assertEquals("1234 ps", text(R.id.value_moisture));
        assertTrue(savedData().contains(";1;1234 ps;"));
    }

    @Test
    public void aNameNotStartingWithHIsAskedFromTheProbe() {
        start("XBET0001");
        connect();
        // For a name not starting with H the field keeps its placeholder after connecting; the
        // first measurement then sends B before anything else and shows the name.
        assertEquals("- - - - - - - -", text(R.id.textViewDeviceName));
        measure();
        assertEquals("B", probe.commands.get(0));
        assertEquals("MB1", probe.commands.get(1));
        assertEquals("XBET0001", text(R.id.textViewDeviceName));
    }

    @Test
    public void fileSaveWritesOneLineASaveAndResetsItsValues() {
        FileSave fileSave = new FileSave();
        assertEquals("", fileSave.readFromFile());

        fileSave.setDataAndTime("01", "02", "2026", "03", "04", "05");
        fileSave.addMoistureToSave("20.5 %");
        fileSave.addTemperatureToSave("19.0 \u2103");
        fileSave.addSalinityToSave("80.0 mS/m");
        fileSave.saveDataToFile("HBET0009", 2);
        fileSave.saveDataToFile("HBET0009", 4);
        // Worked through: the first save writes the date, 2 and the three values; the second,
        // given no new values, writes an empty date and empty fields around 4, so each save clears
        // what it wrote.
        assertEquals("01.02.2026 03:04:05;2;20.5 %;19.0 \u2103;80.0 mS/m\n;4;;;\n", fileSave.readFromFile());
    }

    @Test
    public void uncheckingMoistureTurnsTheGraphOffAndOnlyTheCheckedChannelIsStored() {
        start("HBET0001");
        selectTab(1);
        click(R.id.check_moisture);
        CheckBox graph = (CheckBox) activity.findViewById(R.id.check_show_graph);
        // Unchecking moisture unchecks and disables the graph box and stores false for it.
        assertFalse(graph.isChecked());
        assertFalse(graph.isEnabled());
        assertFalse(options().getBoolean("showGraphCheckBox", true));

        click(R.id.radioCh5);
        // Picking channel 5 stores its number and sets only its own radio flag, clearing channel
        // 1's.
        assertEquals(5, options().getInt("channelNo", 1));
        assertTrue(options().getBoolean("ch5RadioButton", false));
        assertFalse(options().getBoolean("ch1RadioButton", true));
    }

    @Test
    public void failedCalibrationStepsToastAndStayEnabled() {
        start("HBET0001");
        connect();
        selectTab(2);
        click(R.id.buttonStartNewCalibration);
        View air = activity.findViewById(R.id.bProbeInAir);
        View confirm = activity.findViewById(R.id.bConfirm);
        View startNew = activity.findViewById(R.id.buttonStartNewCalibration);

        probe.replyWith("CA", "ER07");
        click(R.id.bProbeInAir);
        // The toast joins the error reply and the failure text with nothing between; a failed step
        // keeps its button enabled and gets no colour background.
        until(() -> ShadowToast.showedToast("ER07" + activity.getString(R.string.toast_calibration_air_failure)));
        until(startNew::isEnabled);
        assertTrue(air.isEnabled());
        assertFalse(air.getBackground() instanceof ColorDrawable);

        // A CC reply of 0000 counts as failed: the try-again toast shows and confirm stays
        // enabled.
        probe.replyWith("CC", "0000");
        click(R.id.bConfirm);
        until(() -> ShadowToast.showedToast(activity.getString(R.string.toast_calibration_try_again)));
        until(startNew::isEnabled);
        assertTrue(confirm.isEnabled());
    }

    @Test
    public void aSilentProbeIsNotRespondingAfterSevenSecondsOfCalibration() {
        start("HBET0001");
        connect();
        selectTab(2);
        click(R.id.buttonStartNewCalibration);
        probe.setSilent(true);
        View cable = activity.findViewById(R.id.bCableLength);
        click(R.id.bCableLength);
        // The button is still disabled after 6.5 s and is enabled again within the next 5 s of
        // until, with the not-responding toast.
        Phone.run(6500);
        assertFalse(cable.isEnabled());
        until(cable::isEnabled);
        assertEquals(activity.getString(R.string.toast_FOM_not_responding), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void measuringEndsAfterTenSecondsWithASilentOrALostProbe() {
        start("HBET0001");
        connect();
        View measure = activity.findViewById(R.id.buttonMeasure);
        probe.setSilent(true);
        measure.performClick();
        // After 9.5 s the button is still disabled; it comes back within until's 5 s, with the
        // device-error toast and the moisture progress bar hidden.
        Phone.run(9500);
        assertFalse(measure.isEnabled());
        until(measure::isEnabled);
        Phone.run(50);
        assertEquals(activity.getString(R.string.toast_device_error), ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.moistureProgressBar).getVisibility());

        probe.setSilent(false);
        measure.performClick();
        // Losing the probe after the press ends the measurement with the connection-lost toast
        // instead.
        probe.goOutOfReach();
        Phone.run(9500);
        until(measure::isEnabled);
        Phone.run(50);
        assertEquals(activity.getString(R.string.toast_connection_lost), ShadowToast.getTextOfLatestToast());
    }
}
