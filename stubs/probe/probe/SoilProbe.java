/*
 * Stand-in for the soil probe, a Bluetooth LE device that cannot be had here. It is not the
 * probe's firmware: it plays the probe's side through Robolectric's Bluetooth shadows, so that the
 * app's own code runs against it, and answers each command with the values its caller set.
 */
package probe;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A probe with a name and an address. Once switched on it advertises its service every second to
 * the scans the app runs, accepts the app's GATT connections, and answers every command it is
 * written from its own thread after a short delay, as notifications of its notifying
 * characteristic. It can go out of reach (it drops its connections and stops advertising) and can
 * stay silent (it takes commands but answers none).
 */
public class SoilProbe {

    public static final UUID SERVICE = UUID.fromString("00010203-0405-0607-0809-0a0b0c0d0e0f");
    public static final UUID WRITABLE = UUID.fromString("10010203-0405-0607-0809-0a0b0c0d0e0f");
    public static final UUID NOTIFYING = UUID.fromString("08010203-0405-0607-0809-0a0b0c0d0e0f");
    public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final long ADVERTISING_INTERVAL_MS = 1000;
    private static final long ANSWER_DELAY_MS = 30;
    private static final int SAMPLES = 1024;
    private static final int SAMPLES_PER_NOTIFICATION = 10;

    // What the replies are built from.
    public volatile int battery = 85;
    public volatile String chargeState = "Charging";
    public volatile float moisture = 23.5f;
    public volatile float permittivity = 12.25f;
    public volatile int tdrTime = 1234;
    public volatile float temperature = 21.5f;
    public volatile float salinity = 150.75f;
    public volatile int rssi = -60;
    /** The full trace; a command RR<dd> sends every dd-th sample. */
    public final int[] reflectogram = new int[SAMPLES];

    /** Every command written to the probe, in order. */
    public final List<String> commands = new CopyOnWriteArrayList<>();

    private final Map<String, String> fixedReplies = new ConcurrentHashMap<>();
    private final List<BluetoothGatt> connections = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String name;
    private final String address;
    private final BluetoothDevice device;
    private volatile boolean on;
    private volatile boolean inReach = true;
    private volatile boolean silent;

    public SoilProbe(String name, String address) {
        this.name = name;
        this.address = address;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        // A trace with a dip where the pulse enters the probe and a rise at the rods' end.
        for (int i = 0; i < SAMPLES; i++) {
            reflectogram[i] = (int) (30000 - 6000 * Math.exp(-Math.pow((i - 200) / 30.0, 2))
                    + 12000 / (1 + Math.exp(-(i - 520) / 25.0)));
        }
    }

    public void switchOn() {
        on = true;
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        mainHandler.post(advertising);
    }

    /** Drops every connection and stops advertising and answering. */
    public void goOutOfReach() {
        inReach = false;
        for (BluetoothGatt gatt : connections) {
            if (shadowOf(gatt).isConnected()) {
                shadowOf(gatt).notifyDisconnection(address);
            }
        }
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    /**
     * Answers the command with the given text from now on; the command is named without its
     * channel ("MT", "CA"), or whole where it has no channel ("MB1", "B").
     */
    public void replyWith(String command, String text) {
        fixedReplies.put(command, text);
    }

    private final Runnable advertising = new Runnable() {
        @Override
        public void run() {
            if (inReach) {
                advertise();
            }
            mainHandler.postDelayed(this, ADVERTISING_INTERVAL_MS);
        }
    };

    private void advertise() {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scanner == null) {
            return;
        }
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), rssi,
                SystemClock.elapsedRealtimeNanos());
        for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(scanner).getActiveScans()) {
            boolean matches = scan.scanFilters().isEmpty();
            for (ScanFilter filter : scan.scanFilters()) {
                matches |= filter.matches(result);
            }
            if (matches && scan.scanCallback() != null) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    /** Advertising data: flags, the service's 128-bit UUID (little-endian) and the name. */
    private byte[] advertisement() {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(new byte[]{2, 0x01, 0x06}, 0, 3);
        byte[] uuid = ByteBuffer.allocate(16).putLong(SERVICE.getMostSignificantBits())
                .putLong(SERVICE.getLeastSignificantBits()).array();
        data.write(17);
        data.write(0x07);
        for (int i = 15; i >= 0; i--) {
            data.write(uuid[i]);
        }
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        data.write(nameBytes.length + 1);
        data.write(0x09);
        data.write(nameBytes, 0, nameBytes.length);
        return data.toByteArray();
    }

    /** Offers the service to a new GATT client and reports the connection once it is made. */
    private void accept(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic writable = new BluetoothGattCharacteristic(WRITABLE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notifying = new BluetoothGattCharacteristic(NOTIFYING,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notifying.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(writable);
        service.addCharacteristic(notifying);

        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(notifying);
        shadowGatt.setGattCallback(new Link(shadowGatt.getGattCallback(), notifying));
        connections.add(gatt);
        later(() -> {
            if (on && inReach) {
                shadowGatt.notifyConnection(address);
            }
        });
    }

    private static void later(Runnable radio) {
        new Thread(() -> {
            try {
                Thread.sleep(ANSWER_DELAY_MS);
            } catch (InterruptedException e) {
                return;
            }
            radio.run();
        }).start();
    }

    /** The notifications that answer a command. */
    private List<byte[]> replies(String command) {
        String key = command.startsWith("MB") ? command : command.substring(0, Math.min(2, command.length()));
        List<byte[]> replies = new ArrayList<>();
        String fixed = fixedReplies.get(key);
        if (fixed == null && key.equals("RR")) {
            int density = Integer.parseInt(command.substring(2));
            ByteBuffer chunk = null;
            for (int i = 0; i < SAMPLES / density; i++) {
                if (i % SAMPLES_PER_NOTIFICATION == 0) {
                    chunk = ByteBuffer.allocate(2 * Math.min(SAMPLES_PER_NOTIFICATION, SAMPLES / density - i));
                    replies.add(chunk.array());
                }
                chunk.putShort((short) (65536 - reflectogram[i * density]));
            }
            return replies;
        }
        String text;
        switch (key) {
            case "B":
                text = name;
                break;
            case "MB1":
                text = String.valueOf(battery);
                break;
            case "MB2":
                text = chargeState;
                break;
            case "MM":
                text = decimal(moisture);
                break;
            case "RN":
                text = decimal(permittivity);
                break;
            case "RI":
                text = String.valueOf(tdrTime);
                break;
            case "MT":
                text = decimal(temperature);
                break;
            case "MS":
                text = decimal(salinity);
                break;
            case "CL":
            case "CA":
            case "CW":
            case "CC":
                text = "OK";
                break;
            default:
                text = "ER00";
        }
        replies.add((fixed != null ? fixed : text).getBytes(StandardCharsets.UTF_8));
        return replies;
    }

    private static String decimal(float value) {
        return String.valueOf(value).replace('.', ',');
    }

    /** Hands every call on to the app's callback and answers each command written. */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback app;
        private final BluetoothGattCharacteristic notifying;

        Link(BluetoothGattCallback app, BluetoothGattCharacteristic notifying) {
            this.app = app;
            this.notifying = notifying;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            app.onCharacteristicWrite(gatt, characteristic, status);
            final String command = characteristic.getStringValue(0);
            commands.add(command);
            later(() -> {
                if (silent || !inReach) {
                    return;
                }
                for (byte[] reply : replies(command)) {
                    notifying.setValue(reply);
                    app.onCharacteristicChanged(gatt, notifying);
                }
            });
        }
    }
}
