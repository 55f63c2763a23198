/*
 * Two static lookups on a context: whether the package manager reports the Bluetooth LE feature,
 * and the system BluetoothManager; the private constructor blocks instances.
 */
package com.app.marcin.tabactivity.ble;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Bluetooth LE helpers.
 */
public class BleUtil {

    private BleUtil() {
    }

    public static boolean isBLESupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public static BluetoothManager getManager(Context context) {
        return (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    }
}
