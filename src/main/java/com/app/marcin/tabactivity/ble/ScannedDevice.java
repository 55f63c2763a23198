package com.app.marcin.tabactivity.ble;

import android.bluetooth.BluetoothDevice;

/**
 * A device found by the scan, with the signal strength it was last seen at.
 */
public class ScannedDevice {

    private BluetoothDevice mDevice;
    private int mRssi;

    public ScannedDevice(BluetoothDevice device, int rssi) {
        mDevice = device;
        mRssi = rssi;
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    public int getRssi() {
        return mRssi;
    }

    /**
     * Only the RSSI changes after creation; DeviceAdapter.update sets it when the same address is
     * seen again.
     */
    public void setRssi(int rssi) {
        mRssi = rssi;
    }
}
