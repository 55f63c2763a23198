/*
 * Builds the scan list's rows from ScannedDevice items. Scan results enter through update, which
 * keys devices by address so each shows once, changes the shared list in place and then asks the
 * list view to redraw.
 */
package com.app.marcin.tabactivity.ble;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.app.marcin.tabactivity.R;

import java.util.List;

/**
 * Scan list rows: one per device, showing its name (its address when it has none), address and
 * the latest RSSI.
 */
public class DeviceAdapter extends ArrayAdapter<ScannedDevice> {

    private int mResId;
    /**
     * The same list object handed to ArrayAdapter, so entries added here are what getCount and
     * getItem return.
     */
    private List<ScannedDevice> mList;
    private LayoutInflater mInflater;

    public DeviceAdapter(Context context, int resId, List<ScannedDevice> objects) {
        super(context, resId, objects);
        mResId = resId;
        mList = objects;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ScannedDevice item = getItem(position);

        // A row is inflated only when no recycled one is passed in; a reused row gets all three
        // texts overwritten below.
        if (convertView == null) {
            convertView = mInflater.inflate(mResId, parent, false);
        }
        String name = item.getDevice().getName();
        String address = item.getDevice().getAddress();
        ((TextView) convertView.findViewById(R.id.device_name)).setText(name != null ? name : address);
        ((TextView) convertView.findViewById(R.id.device_address)).setText(address);
        ((TextView) convertView.findViewById(R.id.device_rssi)).setText(item.getRssi() + " dBm");

        return convertView;
    }

    /**
     * Adds a newly found device, or updates the RSSI of one already listed, and refreshes the
     * list.
     */
    public void update(BluetoothDevice newDevice, int rssi) {
        boolean contains = false;
        for (ScannedDevice device : mList) {
            // Matching by address keeps one row per device: seen at -70 and then at -62, it stays
            // one entry showing -62 dBm.
            if (newDevice.getAddress().equals(device.getDevice().getAddress())) {
                contains = true;
                device.setRssi(rssi);
                break;
            }
        }
        if (!contains) {
            mList.add(new ScannedDevice(newDevice, rssi));
        }
        // Needed because adding to mList directly bypasses ArrayAdapter's own change notice.
        notifyDataSetChanged();
    }
}
