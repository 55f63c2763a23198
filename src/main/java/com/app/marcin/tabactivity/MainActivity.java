/*
 * Drives a Bluetooth Low Energy probe from a tabbed screen: it scans for devices advertising one
 * service UUID, connects over GATT, and exchanges short ASCII commands through one writable and
 * one notifying characteristic. The field flag records the command last written, and
 * onCharacteristicChanged uses it to decide how to read the notification that answers it. A
 * measurement is a chain: the measure button fills MeasurementOptions and calls nextCommand once,
 * and each reply handler calls nextCommand again while a watcher thread polls isMeasurementDone
 * for about 10 s. Calibration uses the same write-then-notify pattern, timed by
 * runnableCalibrationThread.
 */
package com.app.marcin.tabactivity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.app.marcin.tabactivity.ble.BleUtil;
import com.app.marcin.tabactivity.ble.DeviceAdapter;
import com.app.marcin.tabactivity.ble.ScannedDevice;
import com.github.mikephil.charting.data.Entry;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

/**
 * Implements the legacy LeScanCallback so this activity can be handed to startLeScan below
 * LOLLIPOP; onLeScan then feeds the same device list that the newer ScanCallback feeds.
 */
public class MainActivity extends AppCompatActivity implements BluetoothAdapter.LeScanCallback {
    public static final String EXTRA_BLUETOOTH_DEVICE = "BT_DEVICE";

    /**
     * Filled by onServicesDiscovered from the custom service. characteristicWritable carries every
     * command, and characteristicNotificable is the characteristic whose replies arrive in
     * onCharacteristicChanged.
     */
    private BluetoothGattService mCustomService;
    private BluetoothGatt mConnGatt;
    private BluetoothGattCharacteristic characteristicWritable;
    private BluetoothGattCharacteristic characteristicNotificable;

    /**
     * Holds a BluetoothProfile STATE_* value. It starts at 0, which equals STATE_DISCONNECTED, so
     * the first initConnection opens a new GATT. initConnection sets it to CONNECTING, and the
     * GATT callback later sets it to CONNECTED or DISCONNECTED from a Bluetooth thread. The
     * measure button, the calibration buttons and onResume all branch on it.
     */
    private int mBluetoothConnectionState;
    /**
     * Stops startScan from starting a second scan on top of a running one; stopScan clears it
     * whether or not a scan was running.
     */
    private boolean mIsScanning;

    /**
     * Created in onCreate on the main thread, so the scan timeouts and the delayed notification
     * setup posted to it run on the main thread.
     */
    private Handler mHandler;

    private BluetoothAdapter mBTAdapter;
    private BluetoothDevice mSelectedDevice;

    private ScanCallback mScanCallback;
    private BluetoothLeScanner mLEScanner;
    /**
     * Recreated each time the scan dialog is shown, so every scan starts with an empty list.
     */
    private DeviceAdapter mDeviceAdapter;

    private FomViewPager fomViewPager;
    private FomTabLayout fomTabLayout;

    private ImageButton ibSearchDevice;
    private TextView tDeviceName;
    private TextView textMoisture;
    private TextView textTemperature;
    private TextView textSalinity;
    private AlertDialog alertDialog;
    private AlertDialog.Builder alertDialogBuilder;
    private TextView tBatteryLevel;
    private TextView tBatteryState;
    private ProgressBar moistureProgressBar;
    private ProgressBar temperatureProgressBar;
    private ProgressBar salinityProgressBar;
    private ProgressBar graphProgressBar;
    private ProgressBar pCalibrationProgressBar;
    private FomLineChart fomLineChart;
    private Button bMeasureConnect;
    private Button bCableLength;
    private Button bProbeInAir;
    private Button bProbeInWater;
    private Button bConfirmCalibration;
    private Button bStartNewCalibration;

    private SharedPreferences.Editor sharedPreferencesEditor;
    private SharedPreferences sharPrefMeasOptions;
    private SharedPreferences sharedPreferences;
    /**
     * Handshake with runnableCalibrationThread: the thread sets it false and waits, and any CL,
     * CA, CW or CC reply sets it true so the wait ends early.
     */
    private boolean calibEnd = true;
    /**
     * Result of each calibration step. onClickStartNewCalibration clears all four, and each step's
     * click handler clears its own before sending. Only a reply that does not start with ER sets
     * one true.
     */
    private boolean calibCableSuccess = false;
    private boolean calibAirSuccess = false;
    private boolean calibWaterSuccess = false;
    private boolean calibConfirmSuccess = false;

    /**
     * Shown in tDeviceName and saved in onPause. The dashed placeholder does not start with HBET,
     * so once canBeProblemWithName is set, nextCommand will ask the device for its name.
     */
    private String nameOfSelectedDevice;
    /**
     * Text of the last battery reply. After an MB1 reply that parses as an integer, it is replaced
     * by the value clamped to 0 to 100.
     */
    private String battLevelOfSelectedDevice;
    /**
     * Command last written and the key onCharacteristicChanged switches on. It must be set before
     * each write, because replies are routed only by this value. Name and calibration replies
     * reset it to empty and a manual disconnect sets it to 0; both fall into the default branch,
     * which only logs.
     */
    private String flag;
    /**
     * Number of reflectogram notifications received for the current RR08 request. nextCommand
     * resets it before sending the request, and so does the measure button.
     */
    private int counter;
    /**
     * The number of notifications carrying a full 10 samples. With lastCharacteristicDataAmount
     * and reflectogramDataAmount it is derived from reflectogramDensity in nextCommand and read by
     * the RR08 branch.
     */
    private int fullCharacteristicAmount;
    private int lastCharacteristicDataAmount;
    private int reflectogramDensity;
    private int reflectogramDataAmount;
    /**
     * Set when the connected device reports no name or one not starting with H. The next
     * nextCommand call then sends B to read the name from the device and clears it.
     */
    private boolean canBeProblemWithName;

    /**
     * Two-letter command codes. MM, MT and MS are sent with the channel number appended, so
     * channel 1 gives MM1; RN, RI and the reflectogram request go without it. The same strings are
     * the switch labels for the replies.
     */
    private static final String MOISTURE_MEASURE = "MM";
    private static final String TEMPERATURE_MEASURE = "MT";
    private static final String SALINITY_MEASURE = "MS";
    private static final String TDR_TIME_MEASURE = "RT";
    private static final String DIELECTRIC_CONSTANT_MEASURE = "RN";
    private static final String GET_REFLECTOGRAM = "RR";
    private Calendar calendar;
    /**
     * Collects values from the reply handlers through its add methods. The measurement watcher
     * writes them to storage only after every step is done and the saveData preference is on.
     */
    private FileSave fileSave;

    /**
     * Pairs each requested step with a done flag. nextCommand picks the first requested step whose
     * done flag is still false, and isMeasurementDone reports when every pair agrees.
     */
    class MeasurementOptions {
        public boolean Moisture, MoistureMeasured, MoistureParameterMeasured, ReflectogramReaded, BatteryLevel, BatteryLevelReaded;
        public boolean Temperature, TemperatureMeasured, Salinity, SalinityMeasured, ShowGraph, SaveData;
        public String MoistureParameter;
        public int Channel_no;

        /**
         * Called once per measurement before the chain starts. It clears every done flag so
         * results from the previous run cannot count, and it always requests the battery level
         * whatever the preferences say.
         */
        public void setMeasurementOptions(boolean Moisture, String MoistureParameter, boolean ShowGraph,
                                          boolean Temperature, boolean Salinity, int Channel_no) {
            this.Moisture = Moisture;
            this.MoistureParameter = MoistureParameter;
            this.ShowGraph = ShowGraph;
            this.Temperature = Temperature;
            this.Salinity = Salinity;
            this.Channel_no = Channel_no;
            this.BatteryLevel = true;
            this.MoistureMeasured = false;
            this.MoistureParameterMeasured = false;
            this.ReflectogramReaded = false;
            this.TemperatureMeasured = false;
            this.SalinityMeasured = false;
            this.BatteryLevelReaded = false;
        }

        // Return true if all measurements are done
        public boolean isMeasurementDone() {
            // A step counts as finished when its done flag equals its requested flag. A step that
            // was not requested stays false on both sides, so it does not hold up completion.
            if (this.BatteryLevel == this.BatteryLevelReaded &&
                    this.Moisture == this.MoistureMeasured &&
                    (this.Moisture && (DIELECTRIC_CONSTANT_MEASURE.equals(this.MoistureParameter) ||
                            "RI".equals(this.MoistureParameter))) == this.MoistureParameterMeasured &&
                    this.ShowGraph == this.ReflectogramReaded &&
                    this.Temperature == this.TemperatureMeasured &&
                    this.Salinity == this.SalinityMeasured)
                return true;
            else return false;
        }
    }
    /**
     * Created in onCreate with only Channel_no restored from preferences. Its request flags stay
     * false until the first measurement calls setMeasurementOptions.
     */
    private MeasurementOptions measurementOptions;

    /**
     * Chart points built on the GATT callback thread when the last reflectogram notification
     * arrives, then passed to the chart on the main thread.
     */
    ArrayList<Entry> values;
    /**
     * Decoded reflectogram samples. A new list is made before each request, so its size climbs
     * from 0 to exactly reflectogramDataAmount.
     */
    private ArrayList<Integer> receivedData;
    private List<ScanFilter> filters;
    private ScanSettings settings;

    /*
     * Calibration thread
     */
    private Runnable runnableCalibrationThread = new Runnable() {
        @Override
        public void run() {
            // One instance is shared by all four calibration clicks, each starting a new Thread on
            // it. The thread locks navigation and the calibration buttons, waits in 100 ms steps
            // until a reply sets calibEnd or 70 steps (7 s) pass, then unlocks whatever is still
            // allowed. wait needs this Runnable's monitor, hence the synchronized block; nothing
            // calls notify, so each wait simply times out after 100 ms.
            synchronized (this) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //disable ViewPager swiping, TextView and calibration buttons
                        fomViewPager.setPagingEnabled(false);
                        fomTabLayout.setScrollingEnabled(false);
                        tDeviceName.setEnabled(false);
                        pCalibrationProgressBar.setVisibility(View.VISIBLE);
                        bStartNewCalibration.setEnabled(false);
                        bCableLength.setEnabled(false);
                        bProbeInAir.setEnabled(false);
                        bProbeInWater.setEnabled(false);
                        bConfirmCalibration.setEnabled(false);
                    }
                });
                // Cleared so the loop below waits; any CL, CA, CW or CC reply handler sets it back
                // to true.
                calibEnd = false;
                short i = 0;
                // A reply after about 1.2 s ends the loop with i near 12. With no reply i reaches
                // 70, and the timeout check after the loop looks for exactly that.
                while (!calibEnd && i < 70) {  // 100ms * 70 iteration = 7s
                    i++;
                    try {
                        wait(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Forced true after the loop, so the flag ends true whether the loop stopped on a
                // reply or on the 70-step limit.
                calibEnd = true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (pCalibrationProgressBar != null) {
                            pCalibrationProgressBar.setVisibility(View.INVISIBLE);
                        }

                        //enable ViewPager swiping, TextView and calibration buttons
                        fomViewPager.setPagingEnabled(true);
                        fomTabLayout.setScrollingEnabled(true);
                        tDeviceName.setEnabled(true);
                        bStartNewCalibration.setEnabled(true);

                        // Enable only not done calibration parameters
                        if (!calibCableSuccess) {
                            bCableLength.setEnabled(true);
                        }
                        if (!calibAirSuccess) {
                            bProbeInAir.setEnabled(true);
                        }
                        if (!calibWaterSuccess) {
                            bProbeInWater.setEnabled(true);
                        }
                        bConfirmCalibration.setEnabled(true);

                        //If Confirmation was success
                        if (calibConfirmSuccess) {
                            if (bCableLength != null) {
                                bCableLength.setEnabled(false);
                                bCableLength.setBackgroundResource(android.R.drawable.btn_default);
                            }
                            if (bProbeInAir != null) {
                                bProbeInAir.setEnabled(false);
                                bProbeInAir.setBackgroundResource(android.R.drawable.btn_default);
                            }
                            if (bProbeInWater != null) {
                                bProbeInWater.setEnabled(false);
                                bProbeInWater.setBackgroundResource(android.R.drawable.btn_default);
                            }
                            if (bConfirmCalibration != null) {
                                bConfirmCalibration.setEnabled(false);
                                bConfirmCalibration.setBackgroundResource(android.R.drawable.btn_default);
                            }
                        }
                    }
                });
                // A dropped link gets the out-of-reach message. A device that stays connected but
                // uses all 70 steps gets the not-responding message.
                if (mBluetoothConnectionState != BluetoothGatt.STATE_CONNECTED) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MainActivity.this, R.string.toast_FOM_out_of_reach, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                if (mBluetoothConnectionState == BluetoothGatt.STATE_CONNECTED) {
                    // Timeout
                    if (i >= 70) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(MainActivity.this, R.string.toast_FOM_not_responding, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Builds the tabs, the scan dialog and the device controls, then checks Bluetooth.
        // Connecting is left to onResume, which the platform calls after onCreate.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Request permissions
        if (checkPermission()) {
            requestPermissionAndContinue();
        }

        //Swipe between tabs
        fomViewPager = (FomViewPager)findViewById(R.id.view_pager);
        // Create an adapter that knows which fragment should be shown on each page
        SimpleFragmentPageAdapter adapter = new SimpleFragmentPageAdapter(getSupportFragmentManager(),this);
        // Set the adapter onto the view pager
        fomViewPager.setAdapter(adapter);
        // Give the TabLayout the ViewPager
        fomTabLayout = (FomTabLayout)findViewById(R.id.tab_layout);
        fomTabLayout.setupWithViewPager(fomViewPager);

        mHandler = new Handler();
        // Two preference files. LastConnectedDevice holds the last address and the last name and
        // battery text. Measurement options holds the items, moisture parameter, channel and save
        // setting read at each measurement.
        sharedPreferences = getSharedPreferences("LastConnectedDevice", Context.MODE_PRIVATE);
        sharPrefMeasOptions = getSharedPreferences("Measurement options", Context.MODE_PRIVATE);

        /*
         * Set up AlertDialog
         */
        alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(R.layout.ble_scan_list);
        alertDialogBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                stopScan();
            }
        });
        alertDialog = alertDialogBuilder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {

                //Start scanning after AlertDialog is shown
                final ListView lv = (ListView) alertDialog.findViewById(R.id.scan_list);
                final Button bScanStopScan = (Button)alertDialog.findViewById(R.id.bScanStopScan);
                // Disabled during the scan and enabled again by the 5 s timeout, so the user
                // cannot start a second scan on top of the first.
                bScanStopScan.setEnabled(false);
                mDeviceAdapter = new DeviceAdapter(getApplicationContext(), R.layout.listitem_device, new ArrayList<ScannedDevice>());
                lv.setAdapter(mDeviceAdapter);
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        final ScannedDevice item = mDeviceAdapter.getItem(position);

                        if(item!=null) {
                            // The scan is stopped before connecting. initConnection gets the
                            // chosen device directly and, when no GATT is open, saves its address
                            // for later reconnects.
                            mSelectedDevice = item.getDevice();
                            //Get ready to initiate connection
                            stopScan();
                            initConnection(mSelectedDevice);
                            alertDialog.cancel();
                        }
                    }
                });
                startScan();
                // Posted on mHandler, so the scan stops 5000 ms after the dialog opens even if no
                // device is picked.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        stopScan();
                        bScanStopScan.setEnabled(true);
                    }
                }, 5*1000);
            }
        });
        ibSearchDevice = (ImageButton)findViewById(R.id.buttonSearchDevice);
        tDeviceName = (TextView)findViewById(R.id.textViewDeviceName);
        tBatteryLevel = (TextView)findViewById(R.id.textBatteryPercent);
        tBatteryState = (TextView)findViewById(R.id.textBatteryState);
        tBatteryState.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Long press sends "MB2" directly. The reply handler shows the returned text as
                // the battery value. Before a device is connected there is nothing to send it to.
                if (mConnGatt == null || characteristicWritable == null) return false;
                flag = "MB2";
                characteristicWritable.setValue(flag);
                mConnGatt.writeCharacteristic(characteristicWritable);
                measurementOptions.BatteryLevelReaded=true;
                return true;
            }
        });

        // Starts from the placeholder name; the connect callback or a B reply replaces it.
        canBeProblemWithName=false;
        nameOfSelectedDevice = "- - - - - - - -";
        tDeviceName.setText(nameOfSelectedDevice);
        // A short press only shows a hint; the long press below does the work.
        ibSearchDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getApplicationContext(), R.string.search_button, Toast.LENGTH_SHORT).show();
            }
        });
        //Terminate current connection and show the scan dialog
        ibSearchDevice.setOnLongClickListener(new View.OnLongClickListener() {
            // Long press drops the current connection and resets the state to STATE_DISCONNECTED,
            // so initConnection will open a new GATT.
            @Override
            public boolean onLongClick(View v) {
                Log.i("Scan", "Start AlertDialog");
                if (mConnGatt != null) {
                    mConnGatt.disconnect();
                    mConnGatt.close();
                }
                // 0 matches no reply case, so a late notification from the old link is only
                // logged.
                flag = "0";
                mConnGatt = null;
                mBluetoothConnectionState = BluetoothGatt.STATE_DISCONNECTED;
                nameOfSelectedDevice = "- - - - - - - -";
                tDeviceName.setText(nameOfSelectedDevice);
                // show fires the OnShowListener, which starts the scan.
                alertDialog.show();
                checkIfBleIsSupportedAndEnabled();
                return true;
            }
        });

        // Only the channel is restored here. The request flags stay false until a measurement
        // calls setMeasurementOptions.
        measurementOptions = new MeasurementOptions();
        measurementOptions.Channel_no = sharPrefMeasOptions.getInt("channelNo", 1);
        checkIfBleIsSupportedAndEnabled();
        tBatteryState = (TextView)findViewById(R.id.textBatteryState);

        fileSave = new FileSave();
    }

    /**
     * True when storage is missing (write and read both denied), when location is missing (coarse
     * and fine both denied), or when background location is denied. Within each of the first two
     * pairs, one granted permission is enough.
     */
    private boolean checkPermission() {
        return ((ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) && (
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.READ_EXTERNAL_STORAGE))!= PackageManager.PERMISSION_GRANTED) ||
                ((ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) &&
                        (ContextCompat.checkSelfPermission(this,
                                Manifest.permission.ACCESS_FINE_LOCATION))!= PackageManager.PERMISSION_GRANTED) ||
                ((ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED));

    }

    private void requestPermissionAndContinue() {
        // Asks for all five at once with request code 200, the code onRequestPermissionsResult
        // handles.
        ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION
        }, 200);
        Log.e("", "permission denied, show dialog");
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 200:
                // If any requested permission is denied, or the request is cancelled and returns
                // empty arrays, the activity closes. Background location is left out: scans run
                // only while the app is open, and most platform versions never grant it here.
                if (permissions.length > 0 && grantResults.length > 0) {

                    Log.i("Scan", "Request code "+ requestCode + " Permissions  " + permissions.length + "  Grant results " + grantResults.length);
                    // This local flag shadows the command field flag and only tracks whether a
                    // needed permission was refused. Example: with fine location denied the
                    // activity finishes; with only background location denied it carries on.
                    boolean flag = true;
                    for (int g = 0; g < grantResults.length; g++) {
                        if (grantResults[g] != PackageManager.PERMISSION_GRANTED &&
                                !Manifest.permission.ACCESS_BACKGROUND_LOCATION.equals(permissions[g])) {
                            Log.i("Scan", "Request" + g);
                            flag = false;

                        }
                    }
                    if (!flag) {
                        finish();
                    }

                } else {
                    finish();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reconnects whenever the activity comes to the front without a live or pending link.
        // initConnection(null) falls back to the saved address and only shows a toast when there
        // is none.
        if (mBluetoothConnectionState != BluetoothGatt.STATE_CONNECTED &&
                mBluetoothConnectionState != BluetoothGatt.STATE_CONNECTING)
            initConnection(null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // apply writes in the background. Name and battery text go under their own keys, separate
        // from the saved address.
        sharedPreferencesEditor = sharedPreferences.edit();
        sharedPreferencesEditor.putString("DeviceName", nameOfSelectedDevice);
        sharedPreferencesEditor.putString("DeviceBatteryLevel", battLevelOfSelectedDevice);
        sharedPreferencesEditor.apply();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // disconnect is skipped when the link is already down or going down, but close runs
        // whenever a GATT exists, and the field is cleared after it.
        if (mConnGatt != null) {
            if (mBluetoothConnectionState != BluetoothGatt.STATE_DISCONNECTING &&
                    mBluetoothConnectionState != BluetoothGatt.STATE_DISCONNECTED)
                mConnGatt.disconnect();
            mConnGatt.close();
            mConnGatt = null;
        }
    }

    //BleUtil Connector

    private void checkIfBleIsSupportedAndEnabled() {
        // A device without BLE closes the activity. Otherwise, if the adapter is unknown or off,
        // the system enable request is started with request code 1, and no result handler for it
        // appears here. The adapter is then fetched through BleUtil, and the activity closes if
        // there is none.
        if (!BleUtil.isBLESupported(this)) {
            Toast.makeText(this, R.string.toast_BLE_not_supported, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        if(mBTAdapter == null || !mBTAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 1);
        }

        BluetoothManager manager = BleUtil.getManager(this);
        if (manager != null) {
            mBTAdapter = manager.getAdapter();
        }
        if(mBTAdapter == null) {
            finish();
            return;
        }
    }


    /**
     * Picks the target: the given device, otherwise the address saved under Last connected device;
     * with neither it shows a toast and returns. With no GATT in the disconnected state, it opens
     * a new GATT with autoConnect false and saves the address. Otherwise it asks the existing GATT
     * to reconnect and rediscover services.
     */
    private void initConnection(BluetoothDevice showenDevice) {

        // mBTAdapter is set by checkIfBleIsSupportedAndEnabled, which onCreate calls before
        // onResume reaches here.
        if(!mBTAdapter.isEnabled()) {
            Toast.makeText(this, R.string.toast_bluetooth_disabled, Toast.LENGTH_SHORT).show();
            return;
        }


        if (sharedPreferences.getString("Last connected device", null) != null || showenDevice != null) {
            if (showenDevice == null) {
                mSelectedDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(sharedPreferences.getString("Last connected device", null));
            } else {
                mSelectedDevice = showenDevice;
            }
        } else {
            Toast.makeText(this, R.string.toast_no_devices_to_connect, Toast.LENGTH_SHORT).show();
            return;
        }


        if(mConnGatt == null && mBluetoothConnectionState == BluetoothGatt.STATE_DISCONNECTED) {

            mConnGatt = mSelectedDevice.connectGatt(this, false, mGattcallback);
            // Set to CONNECTING immediately, so onResume and the measure button do not start
            // another connect before the callback reports.
            mBluetoothConnectionState = BluetoothGatt.STATE_CONNECTING;
            sharedPreferencesEditor = sharedPreferences.edit();
            sharedPreferencesEditor.putString("Last connected device", mSelectedDevice.getAddress());
            sharedPreferencesEditor.apply();
        } else {
            // Neither a fresh connect nor a reconnect is possible from this state, so the activity
            // closes.
            if (mConnGatt == null) {
                finish();
                return;
            }
            mConnGatt.connect();
            mConnGatt.discoverServices();
        }

    }

    //BleUtil Scanner
    private void startScan() {
        // Starts one scan at a time. On LOLLIPOP and later, results arrive in onScanResult; below
        // it they arrive in onLeScan. Both paths filter by the custom service UUID, except at
        // KITKAT and below, where the legacy call is made without a filter.
        if (mBTAdapter != null && !mIsScanning) {
            mIsScanning = true;
            //if the system is too old for a new version, use the SDK version .LEGACY callback
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                mScanCallback = new ScanCallback() {
                    @Override
                    public void onScanResult(int callbackType, ScanResult result) {
                        super.onScanResult(callbackType, result);
                        mDeviceAdapter.update(result.getDevice(), result.getRssi());
                        Log.i("Scan", "Scan Result onScanResult!!!!!!");
                    }

                    @Override
                    public void onBatchScanResults(List<ScanResult> results) {
                        Log.i("Scan", "Scan Batch Results!!!!!!");
                    }

                    @Override
                    public void onScanFailed(int errorCode) {
                        Log.i("Scan", "Scan FAILED!!!!!!");
                    }
                };
                Log.i("Scan","Start scan!!!!!!!!!");
                if(mScanCallback == null){
                    Log.i("Scan","NOT NULL!!!!!!!!!");
                }
                mLEScanner = mBTAdapter.getBluetoothLeScanner();
                // Low-latency mode suits the short 5 s scan windows.
                settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
                filters = new ArrayList<>();
                final ScanFilter filter = new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString("00010203-0405-0607-0809-0a0b0c0d0e0f")).build();
                filters.add(filter);
                // The callback and scanner are kept in fields because stopScan must pass the same
                // callback object to stop this scan.
                mLEScanner.startScan(filters, settings, mScanCallback);
            } else {
                //use .LEGACY callback, provide a UUID filter
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT)
                {
                    mBTAdapter.startLeScan(new UUID[] {UUID.fromString("00010203-0405-0607-0809-0a0b0c0d0e0f")}, this);
                }
                else
                {
                    mBTAdapter.startLeScan(this); //no filter
                }
            }
        }
    }


    @Override
    public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
        // The update is posted to the main thread before the list adapter is touched.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDeviceAdapter.update(device, rssi);
                Log.i("Scan","OnLeScan!!!!!!");
            }
        });
    }

    private void stopScan() {
        // Stops whichever API startScan used. mIsScanning is cleared in every case, so the cancel
        // button, a list click and the 5 s timeout can each call this.
        if (mBTAdapter != null) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                //use the latest version of .scan()
                mLEScanner.stopScan(mScanCallback);
                Log.i("Scan","STOP scan!!!!!!");
            }
            else {
                //SDK version .LEGACY if supported
                mBTAdapter.stopLeScan(this);
            }
        }
        mIsScanning = false;
    }

    private void setCharacteristicNotification(boolean enable) {
        BluetoothGattCharacteristic characteristic = mConnGatt.getService(UUID.fromString("00010203-0405-0607-0809-0a0b0c0d0e0f")).getCharacteristic(UUID.fromString("08010203-0405-0607-0809-0a0b0c0d0e0f"));
        // Two steps are needed. This call turns on local delivery, and the descriptor write below
        // tells the device to send notifications; without both, no reply reaches
        // onCharacteristicChanged.
        mConnGatt.setCharacteristicNotification(characteristic, enable);

        // Client Characteristic Configuration descriptor
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
        if (enable)
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        else
            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        mConnGatt.writeDescriptor(descriptor);
    }

    /**
     * Raw bytes of the latest reflectogram notification, read as up to 10 big-endian 16-bit
     * samples.
     */
    byte [] charakterystyka ;

    /**
     * GATT callbacks run on a Bluetooth binder thread, which is why every view change here goes
     * through runOnUiThread.
     */
    private final BluetoothGattCallback mGattcallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Only CONNECTED and DISCONNECTED update mBluetoothConnectionState; other states leave
            // the last value in place.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mBluetoothConnectionState = newState;
                mConnGatt=gatt;
                // Service discovery starts here. The characteristics are only usable once
                // onServicesDiscovered has cached them.
                mConnGatt.discoverServices();
                runOnUiThread(new Runnable() {
                    public void run() {
                        // A name starting with H is shown at once. A missing or other name sets
                        // canBeProblemWithName, so the next measurement first asks the device for
                        // its name with B.
                        if (mConnGatt.getDevice().getName()!=null)
                            if (mConnGatt.getDevice().getName().startsWith("H")) {
                                nameOfSelectedDevice = mConnGatt.getDevice().getName();
                                tDeviceName.setText(nameOfSelectedDevice);
                            }
                            else canBeProblemWithName = true;
                        else canBeProblemWithName = true;

                        Toast.makeText(getApplicationContext(), R.string.toast_FOM_connected, Toast.LENGTH_SHORT).show();
                    }});
            }  else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                mBluetoothConnectionState = newState;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Finds the custom service by comparing UUID strings case-insensitively, caches the
            // writable and notifying characteristics, and enables notifications 200 ms later on
            // the main-thread handler. If the service is not present, nothing is cached.
            List<BluetoothGattService> gattServices;

            gattServices=gatt.getServices();
            for (BluetoothGattService x:gattServices) {
                if (x != null) {
                    if (x.getUuid() != null) {
                        if ("00010203-0405-0607-0809-0a0b0c0d0e0f".equalsIgnoreCase(x.getUuid().toString())) {
                            mCustomService = mConnGatt.getService(UUID.fromString("00010203-0405-0607-0809-0a0b0c0d0e0f"));
                            characteristicWritable = mCustomService.getCharacteristic(UUID.fromString("10010203-0405-0607-0809-0a0b0c0d0e0f"));
                            characteristicNotificable = mCustomService.getCharacteristic(UUID.fromString("08010203-0405-0607-0809-0a0b0c0d0e0f"));
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                        setCharacteristicNotification(true);
                                }
                            }, 200);

                        }
                    }
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {

        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        }



        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            // Routes each notification by flag, the command last written, not by the
            // characteristic. Values are read as strings except for RR08, which is binary. Most
            // branches post to the main thread, update a view, mark their step done and call
            // nextCommand, so each reply triggers the next request.
            switch (flag) {

                // Device name
                case "B":
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The whole reply is the device name. flag is cleared before
                            // nextCommand picks the next command.
                            nameOfSelectedDevice = characteristic.getStringValue(0);
                            tDeviceName.setText(nameOfSelectedDevice);
                            flag = "";
                            nextCommand();
                        }
                    });
                    break;

                // Battery Percent Level
                case "MB1":
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            battLevelOfSelectedDevice = characteristic.getStringValue(0);

                            // Example: 105 shows 100% in black, 7 shows 7% in red, and -3 shows 0%
                            // in red, because the colour is chosen before clamping. Text that does
                            // not parse leaves the label unchanged, but the battery step is still
                            // marked done.
                            int batt=0;
                            boolean success=true;
                            try {
                                batt = Integer.parseInt(battLevelOfSelectedDevice);
                            } catch (NumberFormatException e) {
                                success=false;
                            } catch (NullPointerException e) {
                                success=false;
                            }
                            if (success) {
                                if (batt < 11) {
                                    tBatteryLevel.setTextColor(Color.RED);
                                } else {
                                    tBatteryLevel.setTextColor(Color.BLACK);
                                }

                                if (batt < 0) batt = 0;
                                if (batt > 100) batt = 100;

                                battLevelOfSelectedDevice = String.valueOf(batt);
                                tBatteryLevel.setText(battLevelOfSelectedDevice+"%");
                            }

                            measurementOptions.BatteryLevelReaded=true;
                            nextCommand();
                        }
                    });
                    break;

                //Battery carge state
                case "MB2":
                    // MB2 and MB3 replies are shown as raw text, with no percent sign and no
                    // clamping.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            battLevelOfSelectedDevice = characteristic.getStringValue(0);
                            tBatteryLevel.setText(battLevelOfSelectedDevice);
                            measurementOptions.BatteryLevelReaded=true;
                            nextCommand();
                        }
                    });
                    break;

                //Battery Voltage Level
                case "MB3":
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            battLevelOfSelectedDevice = characteristic.getStringValue(0);
                            tBatteryLevel.setText(battLevelOfSelectedDevice);
                            measurementOptions.BatteryLevelReaded=true;
                            nextCommand();
                        }
                    });
                    break;

                case "RR08":
                    // Each notification holds up to 20 bytes, read as unsigned big-endian 16-bit
                    // words; each word is stored as 65536 minus its value. Example: bytes 0x01 and
                    // 0x00 give 256, stored as 65280.
                    charakterystyka=null;
                    charakterystyka=characteristic.getValue();
                    int iter;

                    // counter is raised before the test, so notification 12 still counts as full.
                    // With density 8, notifications 1 to 12 add 10 samples each and the 13th adds
                    // the remaining 8.
                    counter++;
                    if (counter <= fullCharacteristicAmount) {
                        for (iter = 0; iter < 10; iter++)
                            receivedData.add((65536 - (((charakterystyka[iter * 2] << 8) & 0xFF00) | (charakterystyka[1 + iter * 2] & 0xFF))));
                    } else {
                        for (iter = 0; iter < lastCharacteristicDataAmount; iter++)
                            receivedData.add((65536 - (((charakterystyka[iter * 2] << 8) & 0xFF00) | (charakterystyka[1 + iter * 2] & 0xFF))));
                    }

                    // The chart is built only when the count is exact. x steps by 0.08 per sample,
                    // so sample 127 sits at 10.16.
                    if (receivedData.size() == (reflectogramDataAmount)) {
                        values = new ArrayList<>();
                        for (iter = 0; iter < reflectogramDataAmount; iter++) {
                            float addingVal = (float) (iter * 0.08);
                            Entry entry = new Entry(addingVal, receivedData.get(iter));
                            values.add(iter,entry);
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                graphProgressBar.setVisibility(View.INVISIBLE);
                                fomLineChart.setData1(values);
                                measurementOptions.ReflectogramReaded=true;
                                nextCommand();
                            }
                        });
                    }
                    break;

                case MOISTURE_MEASURE:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            moistureProgressBar.setVisibility(View.INVISIBLE);
                            textMoisture.setVisibility(View.VISIBLE);

                            // The value is shown only when the moistureRadioButton preference is
                            // true (default true), but the step is marked done either way. Commas
                            // become dots before parsing, so 23,5 shows as 23.5 %.
                            if (sharPrefMeasOptions.getBoolean("moistureRadioButton",true)) {
                                if (characteristic.getStringValue(0).startsWith("ER")) {
                                    textMoisture.setText(characteristic.getStringValue(0));
                                    if (sharPrefMeasOptions.getBoolean("saveData",true)) fileSave.addMoistureToSave(characteristic.getStringValue(0));
                                } else {
                                    textMoisture.setText(Float.valueOf(characteristic.getStringValue(0).replace(",", "."))+" %");
                                    if (sharPrefMeasOptions.getBoolean("saveData",true)) fileSave.addMoistureToSave(Float.valueOf(characteristic.getStringValue(0).replace(",", "."))+" %");
                                }
                            }

                            measurementOptions.MoistureMeasured=true;
                            nextCommand();
                        }
                    });
                    break;

                case DIELECTRIC_CONSTANT_MEASURE:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            moistureProgressBar.setVisibility(View.INVISIBLE);
                            textMoisture.setVisibility(View.VISIBLE);

                            // A dielectric-constant reply is shown with no unit but saved with the
                            // suffix u.
                            if (characteristic.getStringValue(0).startsWith("ER")) {
                                textMoisture.setText(characteristic.getStringValue(0));
                                if (sharPrefMeasOptions.getBoolean("saveData",true)) fileSave.addMoistureToSave(characteristic.getStringValue(0));
                            } else {
                                textMoisture.setText(Float.valueOf(characteristic.getStringValue(0).replace(",", ".")) + "");
                                if (sharPrefMeasOptions.getBoolean("saveData",true)) fileSave.addMoistureToSave(Float.valueOf(characteristic.getStringValue(0).replace(",", "."))+" u");
                            }
                            measurementOptions.MoistureParameterMeasured =true;
                            nextCommand();
                        }
                    });
                    break;

                case "RI":
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            moistureProgressBar.setVisibility(View.INVISIBLE);
                            textMoisture.setVisibility(View.VISIBLE);

                            // The RI reply is not parsed as a number. It is shown with ps
                            // appended, and only the on-screen copy has commas turned into dots.
                            if (characteristic.getStringValue(0).startsWith("ER")) {
                                textMoisture.setText(characteristic.getStringValue(0));
                                if (sharPrefMeasOptions.getBoolean("saveData",true)) fileSave.addMoistureToSave(characteristic.getStringValue(0));
                            } else {
                                textMoisture.setText(characteristic.getStringValue(0).replace(",", ".") + " ps");
                                if (sharPrefMeasOptions.getBoolean("saveData",true)) fileSave.addMoistureToSave(characteristic.getStringValue(0) + " ps");
                            }
                            measurementOptions.MoistureParameterMeasured =true;
                            nextCommand();
                        }
                    });
                    break;

                // Temperature
                case TEMPERATURE_MEASURE:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            temperatureProgressBar.setVisibility(View.INVISIBLE);
                            textTemperature.setVisibility(View.VISIBLE);

                            if (characteristic.getStringValue(0).startsWith("ER")) {
                                textTemperature.setText(characteristic.getStringValue(0));
                                if (sharPrefMeasOptions.getBoolean("saveData",true)) fileSave.addTemperatureToSave(characteristic.getStringValue(0));
                            } else {
                                // A value that fails to parse leaves temp at 0, so it is shown and
                                // saved as 0.0 with the degree sign.
                                float temp=0;
                                try {
                                    temp = Float.valueOf(characteristic.getStringValue(0).replace(",", "."));
                                } catch (NumberFormatException e) {
                                    Log.e("Scan", "Blad zamiany temperatury na float (FORMAT)");
                                } catch (NullPointerException e) {
                                    Log.e("Scan", "Blad zamiany temperatury na float (POINTER)");
                                }
                                textTemperature.setText(temp+" \u2103");
                                if (sharPrefMeasOptions.getBoolean("saveData",true)) fileSave.addTemperatureToSave(temp+" \u2103");
                            }
                            measurementOptions.TemperatureMeasured =true;
                            nextCommand();
                        }
                    });
                    break;

                // Salinity
                case SALINITY_MEASURE:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            salinityProgressBar.setVisibility(View.INVISIBLE);
                            textSalinity.setVisibility(View.VISIBLE);

                            // Parsed like moisture: commas become dots and the unit mS/m is
                            // appended.
                            if (characteristic.getStringValue(0).startsWith("ER")) {
                                textSalinity.setText(characteristic.getStringValue(0));
                                if (sharPrefMeasOptions.getBoolean("saveData",true)) fileSave.addSalinityToSave(characteristic.getStringValue(0));
                            } else {
                                textSalinity.setText(Float.valueOf(characteristic.getStringValue(0).replace(",", "."))+" mS/m");
                                if (sharPrefMeasOptions.getBoolean("saveData",true)) fileSave.addSalinityToSave(Float.valueOf(characteristic.getStringValue(0).replace(",", "."))+" mS/m");
                            }
                            measurementOptions.SalinityMeasured=true;
                            nextCommand();
                        }
                    });
                    break;

                case "CL":
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Ends the wait in runnableCalibrationThread. Only a reply not
                            // starting with ER marks the cable step done and turns its button
                            // green. Otherwise the button is enabled again and the reply text is
                            // shown with the failure message.
                            calibEnd = true;
                            if (!characteristic.getStringValue(0).startsWith("ER")) {
                                calibCableSuccess = true;
                            }
                            if (bCableLength != null) {
                                if (calibCableSuccess) {
                                    bCableLength.setBackgroundColor(Color.GREEN);
                                }
                            }
                            if (bCableLength != null) {
                                if (!calibCableSuccess) {
                                    bCableLength.setEnabled(true);
                                    Toast.makeText(MainActivity.this, characteristic.getStringValue(0)+getString(R.string.toast_calibration_failure),
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                            flag = "";
                            nextCommand();
                        }
                    });
                    break;

                case "CA":
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Same pattern as CL, for the probe-in-air step.
                            calibEnd=true;
                            if (!characteristic.getStringValue(0).startsWith("ER")) {
                                calibAirSuccess = true;
                            }
                            if (bProbeInAir != null) {
                                if (calibAirSuccess) {
                                    bProbeInAir.setBackgroundColor(Color.GREEN);
                                }
                            }
                            if (bProbeInAir != null) {
                                if (!calibAirSuccess) {
                                    bProbeInAir.setEnabled(true);
                                    Toast.makeText(MainActivity.this, characteristic.getStringValue(0) + getString(R.string.toast_calibration_air_failure),
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                            flag = "";
                            nextCommand();
                        }
                    });
                    break;

                case "CW":
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Same pattern as CL, for the probe-in-water step.
                            calibEnd = true;
                            if (!characteristic.getStringValue(0).startsWith("ER")) {
                                calibWaterSuccess = true;
                            }
                            if (bProbeInWater != null) {
                                if (calibWaterSuccess) {
                                    bProbeInWater.setBackgroundColor(Color.GREEN);
                                }
                            }
                            if (bProbeInWater != null) {
                                if (!calibWaterSuccess) {
                                    bProbeInWater.setEnabled(true);
                                    Toast.makeText(MainActivity.this, characteristic.getStringValue(0) + getString(R.string.toast_calibration_water_failure),
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                            flag = "";
                            nextCommand();
                        }
                    });
                    break;

                // Calibration confirmation
                case "CC":
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            calibEnd=true;
                            // Success needs the button to exist and a reply that neither starts
                            // with ER nor equals 0000, ignoring case. The calibration thread then
                            // sees calibConfirmSuccess and locks all four step buttons.
                            if (bConfirmCalibration != null &&
                                    !characteristic.getStringValue(0).startsWith("ER") &&
                                    !characteristic.getStringValue(0).equalsIgnoreCase("0000")) {
                                calibConfirmSuccess = true;
                                Toast.makeText(MainActivity.this, R.string.toast_calibration_done, Toast.LENGTH_SHORT).show();
                            } else {
                                bConfirmCalibration.setEnabled(true);
                                Toast.makeText(MainActivity.this, R.string.toast_calibration_try_again, Toast.LENGTH_SHORT).show();
                            }
                            flag = "";
                            nextCommand();
                        }
                    });
                    break;

                default: {
                    // Any other flag, including empty and 0, only logs the reply text.
                    Log.e("Scan",characteristic.getStringValue(0));
                }
            }
        }
    };

    /**
     * When connected, runs a measurement: locks navigation, shows progress for each requested
     * item, loads options from preferences, starts a watcher thread, and sends the first command.
     * When not connected and not mid-transition: with no saved address it opens the scan dialog;
     * otherwise it reconnects and warns if the link is still down after about 1.1 s.
     */
    public void onClickMeasureScanButton(View view) {
        if (mBluetoothConnectionState == BluetoothGatt.STATE_CONNECTED) {
            if (characteristicWritable == null) return;
            fomViewPager.setPagingEnabled(false);
            fomTabLayout.setScrollingEnabled(false);
            tDeviceName.setEnabled(false);
            counter = 0;

            // Looked up from the clicked view's root and cached in fields that the reply handlers
            // and the watcher thread use.
            fomLineChart = ((FomLineChart)view.getRootView().findViewById(R.id.line_graph));
            textMoisture = ((TextView)view.getRootView().findViewById(R.id.value_moisture));
            textTemperature = ((TextView)view.getRootView().findViewById(R.id.value_temperature));
            textSalinity = ((TextView)view.getRootView().findViewById(R.id.value_salinity));

            moistureProgressBar = ((ProgressBar)view.getRootView().findViewById(R.id.moistureProgressBar));
            temperatureProgressBar = ((ProgressBar)view.getRootView().findViewById(R.id.temperatureProgressBar));
            salinityProgressBar = ((ProgressBar)view.getRootView().findViewById(R.id.salinityProgressBar));
            graphProgressBar = ((ProgressBar)view.getRootView().findViewById(R.id.graphProgressBar));
            bMeasureConnect = ((Button)view.getRootView().findViewById(R.id.buttonMeasure));

            bMeasureConnect.setEnabled(false);
            ibSearchDevice.setEnabled(false);

            if (sharPrefMeasOptions.getBoolean("moistureCheckBox",true)) {
                moistureProgressBar.setVisibility(View.VISIBLE);
                textMoisture.setText("");
            }

            if (sharPrefMeasOptions.getBoolean("tempCheckBox", true)) {
                temperatureProgressBar.setVisibility(View.VISIBLE);
                textTemperature.setText("");
            }

            if (sharPrefMeasOptions.getBoolean("salinityCheckBox",true)) {
                salinityProgressBar.setVisibility(View.VISIBLE);
                textSalinity.setText("");
            }

            if (sharPrefMeasOptions.getBoolean("showGraphCheckBox",true)) {
                graphProgressBar.setVisibility(View.VISIBLE);
            }
            fomLineChart.setData();

            // The moisture parameter defaults to MM, which matches neither RN nor RI, so no
            // follow-up moisture command is sent unless this preference names one.
            measurementOptions.setMeasurementOptions(
                    sharPrefMeasOptions.getBoolean("moistureCheckBox",true),
                    sharPrefMeasOptions.getString("moistureOptions",MOISTURE_MEASURE),
                    sharPrefMeasOptions.getBoolean("showGraphCheckBox",true),
                    sharPrefMeasOptions.getBoolean("tempCheckBox",true),
                    sharPrefMeasOptions.getBoolean("salinityCheckBox",true),
                    sharPrefMeasOptions.getInt("channelNo",1));

            // Thread controlling measurement
            new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (this) {
                        short i = 0;
                        // Polls every 100 ms. i runs from 0 to 100 inclusive, so it gives up after
                        // 101 polls, about 10.1 s.
                        while (i <= 100 && !measurementOptions.isMeasurementDone()) {   // 100ms * 100 iteration = 10s
                            i++;
                            try {
                                wait(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                bMeasureConnect.setEnabled(true);
                                ibSearchDevice.setEnabled(true);
                                fomViewPager.setPagingEnabled(true);
                                fomTabLayout.setScrollingEnabled(true);
                                tDeviceName.setEnabled(true);
                            }
                        });
                        // Checked again after the loop. Not done means the time ran out: this is
                        // reported as a lost connection if the link dropped, otherwise as a device
                        // error.
                        if (!measurementOptions.isMeasurementDone()) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    moistureProgressBar.setVisibility(View.INVISIBLE);
                                    temperatureProgressBar.setVisibility(View.INVISIBLE);
                                    salinityProgressBar.setVisibility(View.INVISIBLE);
                                    graphProgressBar.setVisibility(View.INVISIBLE);
                                    if (mBluetoothConnectionState != BluetoothGatt.STATE_CONNECTED) {
                                        Toast.makeText(getApplicationContext(), R.string.toast_connection_lost, Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(getApplicationContext(), R.string.toast_device_error, Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        } else {
                            // SAVE DATA
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (sharPrefMeasOptions.getBoolean("saveData", true)) {
                                        calendar = Calendar.getInstance();
                                        String day, month, year, hour, minute, second;

                                        // Each part is padded to two digits, and Calendar.MONTH is
                                        // 0-based, hence the +1. Example: 5 March at 9:07:03 gives
                                        // 05, 03, 09, 07 and 03.
                                        day = (calendar.get(Calendar.DAY_OF_MONTH) < 10) ?
                                                String.format("%02d", calendar.get(Calendar.DAY_OF_MONTH)) :
                                                String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
                                        month = (calendar.get(Calendar.MONTH) + 1 < 10) ?
                                                String.format("%02d", calendar.get(Calendar.MONTH) + 1) :
                                                String.valueOf(calendar.get(Calendar.MONTH) + 1);
                                        year = String.valueOf(calendar.get(Calendar.YEAR));
                                        hour = (calendar.get(Calendar.HOUR_OF_DAY) < 10) ?
                                                String.format("%02d", calendar.get(Calendar.HOUR_OF_DAY)) :
                                                String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));
                                        minute = (calendar.get(Calendar.MINUTE) < 10) ?
                                                String.format("%02d", calendar.get(Calendar.MINUTE)) :
                                                String.valueOf(calendar.get(Calendar.MINUTE));
                                        second = (calendar.get(Calendar.SECOND) < 10) ?
                                                String.format("%02d", calendar.get(Calendar.SECOND)) :
                                                String.valueOf(calendar.get(Calendar.SECOND));
                                        fileSave.setDataAndTime(day, month, year, hour, minute, second);
                                        fileSave.saveDataToFile(nameOfSelectedDevice, measurementOptions.Channel_no);
                                    }
                                }
                            });
                        }
                    }
                }
            }).start();

            // Sends the first command of the chain; each reply handler calls nextCommand again
            // until nothing is pending.
            nextCommand();
        } else if (mBluetoothConnectionState != BluetoothGatt.STATE_CONNECTING &&
                mBluetoothConnectionState != BluetoothGatt.STATE_DISCONNECTING) {
            // With no saved address there is nothing to reconnect to, so the scan dialog opens
            // instead.
            if (sharedPreferences.getString("Last connected device", null) == null) {
                alertDialog.show();
                checkIfBleIsSupportedAndEnabled();
            } else {
                initConnection(null);
                final boolean[] connectionSuccess = {false};
                final short[] i = {0};
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (this) {
                            // Runs 11 polls of 100 ms, as i counts from 0 to 10 inclusive, about
                            // 1.1 s, then checks the state once.
                            while (!connectionSuccess[0] && i[0] <= 10) {  // 100ms * 10 iteration = 1s
                                i[0]++;
                                try {
                                    wait(100);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (mBluetoothConnectionState == BluetoothGatt.STATE_CONNECTED) connectionSuccess[0] = true;
                            else runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(MainActivity.this, R.string.toast_FOM_out_of_reach, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                }).start();
            }
        }
    }

    public void dismissAlerdDialog(View view) {
        // Starts another 5 s scan and disables bScanStopScan, found under the clicked view, until
        // the timeout enables it again. The list adapter is not recreated here, so earlier results
        // stay listed.
        final Button bScanStopScan = (Button)view.findViewById(R.id.bScanStopScan);
        bScanStopScan.setEnabled(false);
        startScan();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopScan();
                bScanStopScan.setEnabled(true);
            }
        }, 5*1000);
    }


    public void onClickStartNewCalibration(View view) {

        // Caches the calibration views that runnableCalibrationThread and the calibration reply
        // handlers update. It then clears all four step results and enables their buttons with the
        // default background.
        bStartNewCalibration = ((Button)(view.getRootView().findViewById(R.id.buttonStartNewCalibration)));
        bCableLength = ((Button)view.getRootView().findViewById(R.id.bCableLength));
        bProbeInAir = ((Button)view.getRootView().findViewById(R.id.bProbeInAir));
        bProbeInWater = ((Button)view.getRootView().findViewById(R.id.bProbeInWater));
        bConfirmCalibration = ((Button)view.getRootView().findViewById(R.id.bConfirm));
        pCalibrationProgressBar = ((ProgressBar) view.getRootView().findViewById(R.id.calibrationProgressBar));

        calibCableSuccess = false;
        calibAirSuccess = false;
        calibWaterSuccess = false;
        calibConfirmSuccess = false;

        if (bCableLength != null) {
            bCableLength.setEnabled(true);
            bCableLength.setBackgroundResource(android.R.drawable.btn_default);
        }
        if (bProbeInAir != null) {
            bProbeInAir.setEnabled(true);
            bProbeInAir.setBackgroundResource(android.R.drawable.btn_default);
        }
        if (bProbeInWater != null) {
            bProbeInWater.setEnabled(true);
            bProbeInWater.setBackgroundResource(android.R.drawable.btn_default);
        }
        if (bConfirmCalibration != null) {
            bConfirmCalibration.setEnabled(true);
            bConfirmCalibration.setBackgroundResource(android.R.drawable.btn_default);
        }
    }

    public void onClickCalibrateCableLength(View view) {

        // Sends CL plus the channel, so CL1 for channel 1, then starts the waiting thread. The
        // cable result is cleared first, so only the coming reply can set it. Without a ready
        // link, an existing GATT is asked to reconnect, or the user is asked to pick a device when
        // there is no GATT.
        if (mConnGatt != null && characteristicWritable != null &&
                mBluetoothConnectionState == BluetoothGatt.STATE_CONNECTED) {
            flag = "CL";
            calibCableSuccess = false;
            characteristicWritable.setValue(flag + measurementOptions.Channel_no);

            mConnGatt.writeCharacteristic(characteristicWritable);
            new Thread(runnableCalibrationThread).start();
        } else {
            if (mConnGatt != null) {
                Toast.makeText(this, R.string.toast_FOM_try_reconnect, Toast.LENGTH_SHORT).show();
                mConnGatt.connect();
            } else {
                Toast.makeText(this, R.string.toast_select_device, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void onClickProbeInAir(View view) {

        // Same flow as the cable step: sends CA plus the channel and clears the air result before
        // waiting.
        if (mConnGatt != null && characteristicWritable != null &&
                mBluetoothConnectionState == BluetoothGatt.STATE_CONNECTED) {
            flag = "CA";
            calibAirSuccess = false;
            characteristicWritable.setValue(flag + measurementOptions.Channel_no);

            mConnGatt.writeCharacteristic(characteristicWritable);
            new Thread(runnableCalibrationThread).start();
        } else {
            if (mConnGatt != null) {
                Toast.makeText(this, R.string.toast_FOM_try_reconnect, Toast.LENGTH_SHORT).show();
                mConnGatt.connect();
            } else {
                Toast.makeText(this, R.string.toast_select_device, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void onClickProbeInWater(View view) {

        // Same flow as the cable step: sends CW plus the channel and clears the water result
        // before waiting.
        if (mConnGatt != null && characteristicWritable != null &&
                mBluetoothConnectionState == BluetoothGatt.STATE_CONNECTED) {
            flag = "CW";
            calibWaterSuccess = false;
            characteristicWritable.setValue(flag + measurementOptions.Channel_no);

            mConnGatt.writeCharacteristic(characteristicWritable);
            new Thread(runnableCalibrationThread).start();
        } else {
            if (mConnGatt != null) {
                Toast.makeText(this, R.string.toast_FOM_try_reconnect, Toast.LENGTH_SHORT).show();
                mConnGatt.connect();
            } else {
                Toast.makeText(this, R.string.toast_select_device, Toast.LENGTH_SHORT).show();
            }
        }
    }


    // Confirming calibration sending 'CC' service
    public void onClickCalibrationConfirm(View view) {

        // Sends CC plus the channel. A successful reply makes the calibration thread lock every
        // step until a new calibration starts.
        if (mConnGatt != null && characteristicWritable != null &&
                mBluetoothConnectionState == BluetoothGatt.STATE_CONNECTED) {
            flag = "CC";
            calibConfirmSuccess = false;
            characteristicWritable.setValue(flag + measurementOptions.Channel_no);

            mConnGatt.writeCharacteristic(characteristicWritable);
            new Thread(runnableCalibrationThread).start();
        } else {
            if (mConnGatt != null) {
                Toast.makeText(this, R.string.toast_FOM_try_reconnect, Toast.LENGTH_SHORT).show();
                mConnGatt.connect();
            } else {
                Toast.makeText(this, R.string.toast_select_device, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void onClickReadData(View view) {
        ((TextView)view.getRootView().findViewById(R.id.textViewSavedData)).setText(fileSave.readFromFile());
    }

    /**
     * Sends at most one command: the first pending step in the order name, battery, moisture,
     * dielectric constant or RI, reflectogram, temperature, salinity. The measure button calls it
     * once and each reply handler calls it again, so each answer triggers the next request. With
     * nothing pending it sends nothing, and the chain stops.
     */
    private void nextCommand() {
        // Checked first, so a missing name is fixed before the measurement; the flag is cleared at
        // once so B is sent only once per connect callback.
        if (nameOfSelectedDevice != null && !nameOfSelectedDevice.startsWith("HBET") && canBeProblemWithName) {
            flag = "B";
            characteristicWritable.setValue(flag);
            mConnGatt.writeCharacteristic(characteristicWritable);
            canBeProblemWithName = false;
        }
        else if (measurementOptions.BatteryLevel && !measurementOptions.BatteryLevelReaded) {
            flag = "MB1";
            characteristicWritable.setValue(flag);
            mConnGatt.writeCharacteristic(characteristicWritable);
            // Marked read when sent, so isMeasurementDone does not wait for the MB1 reply.
            measurementOptions.BatteryLevelReaded = true;
        }
        else if (measurementOptions.Moisture && !measurementOptions.MoistureMeasured) {
            flag = MOISTURE_MEASURE;
            characteristicWritable.setValue(flag+measurementOptions.Channel_no);
            mConnGatt.writeCharacteristic(characteristicWritable);
        } // read moisture value
        else if (measurementOptions.Moisture && measurementOptions.MoistureParameter.equals(DIELECTRIC_CONSTANT_MEASURE) && !measurementOptions.MoistureParameterMeasured) {
            flag = DIELECTRIC_CONSTANT_MEASURE;
            characteristicWritable.setValue(flag);
            mConnGatt.writeCharacteristic(characteristicWritable);
        } // ex. read dielectric constant
        else if (measurementOptions.Moisture && measurementOptions.MoistureParameter.equals("RI") && !measurementOptions.MoistureParameterMeasured) {
            flag = "RI";
            characteristicWritable.setValue(flag);
            mConnGatt.writeCharacteristic(characteristicWritable);
        } // ex. read TDR time
        else if (measurementOptions.Moisture && measurementOptions.ShowGraph && !measurementOptions.ReflectogramReaded) {
            // adapting list for values -----------------------
            receivedData=new ArrayList<>();
            // ------------------------------------------------

            // reset values for calculation
            flag = GET_REFLECTOGRAM;
            // Example with density 8: 1024 / 8 = 128 samples, 128 / 10 = 12 full notifications,
            // and 128 - 120 = 8 samples in the last one.
            counter=0;

            // reflectogram "density"
            reflectogramDensity = 8; // default: 8

            // one characteristic data carries 20B = 10 values
            // amount of characteristic notifications
            fullCharacteristicAmount = 1024/reflectogramDensity /10;
            // amount of values in the last characteristic notification
            lastCharacteristicDataAmount = (1024/reflectogramDensity)-(fullCharacteristicAmount)*10;
            // amount of all data
            reflectogramDataAmount=1024/reflectogramDensity;

            // preparing flag length to include reflectogram density
            if (reflectogramDensity<10) flag= flag +"0"+ reflectogramDensity;
            else flag= flag +reflectogramDensity;

            // Density is sent as two digits, so 8 becomes RR08, the label onCharacteristicChanged
            // expects for reflectogram replies.
            characteristicWritable.setValue(flag);
            mConnGatt.writeCharacteristic(characteristicWritable);
        }
        else if (measurementOptions.Temperature && !measurementOptions.TemperatureMeasured) {
            // Temperature and salinity come after all moisture steps, each with the channel number
            // appended.
            flag = TEMPERATURE_MEASURE;
            characteristicWritable.setValue(flag+measurementOptions.Channel_no);
            mConnGatt.writeCharacteristic(characteristicWritable);
        } // read temperature value
        else if (measurementOptions.Salinity && !measurementOptions.SalinityMeasured) {
            flag = SALINITY_MEASURE;
            characteristicWritable.setValue(flag+measurementOptions.Channel_no);
            mConnGatt.writeCharacteristic(characteristicWritable);
        } // read salinity value
    }

}
