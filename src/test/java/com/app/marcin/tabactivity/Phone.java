package com.app.marcin.tabactivity;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import probe.SoilProbe;

/** The phone the app runs on, in its start and its tests: Bluetooth LE on, permissions granted. */
final class Phone {

    static final String PROBE_ADDRESS = "00:11:22:33:44:55";
    static final String[] PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION
    };

    private Phone() {
    }

    /** Sets the phone up and switches on a probe with the given name near it. */
    static SoilProbe prepare(String probeName) {
        Application application = RuntimeEnvironment.getApplication();
        // Permissions are granted before the activity starts; a test that wants a refusal denies
        // one afterwards, as JobsTest does.
        shadowOf(application).grantPermissions(PERMISSIONS);
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        SoilProbe probe = new SoilProbe(probeName, PROBE_ADDRESS);
        probe.switchOn();
        return probe;
    }

    /**
     * Lets ms of real time pass, running the main looper and moving its clock along: the app's
     * waiting threads and the probe's answers take real time.
     */
    static void run(long ms) {
        long now = System.currentTimeMillis();
        long end = now + ms;
        // This sleeps in 10 ms steps and moves the looper on by the real time that passed, so its
        // clock keeps up with the wall clock that the app's threads see.
        while (now < end) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt fails the test rather than ending the wait early.
                throw new AssertionError(e);
            }
            long then = now;
            now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - then));
        }
    }
}
