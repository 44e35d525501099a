/*
 * Handles the Bluetooth side for the React bridge: adapter checks, paired and discovered device
 * reports, and one RFCOMM connection at a time. socket and address are set together after a
 * successful connect and cleared together by close, so address != null means connected. Device
 * calls check the address format first and then require an adapter. Results go out both as events,
 * emitted only while a React instance is active, and as promise outcomes. Device lists travel as
 * JSON strings built by device and devices.
 */
package cn.fenmenia.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.json.JSONObject;

// also the link to the connected printer, which the printer modules write through
public class BluetoothManagerModule extends NativeBluetoothManagerSpec {
    /**
     * UUID of the service record that the RFCOMM socket connects to.
     */
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private BluetoothSocket socket;
    private String address;

    BluetoothManagerModule(ReactApplicationContext context) {
        super(context);
    }

    private void close() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
            // dropped either way
        }
        // Runs even when closing the socket fails, so the module always ends up disconnected.
        socket = null;
        address = null;
    }

    // a failed write drops the connection
    void write(byte[] data, Promise promise) {
        // Checked first so that a missing connection rejects the promise instead of throwing.
        if (socket == null) {
            promise.reject("NOT_CONNECTED", "No printer");
            return;
        }
        try {
            socket.getOutputStream().write(data);
            promise.resolve(null);
        } catch (IOException e) {
            // The link is cleared before the event and the rejection, so isDeviceConnected already
            // reads false when listeners run.
            close();
            emit("EVENT_CONNECTION_LOST", null);
            promise.reject(e);
        }
    }

    private void emit(String event, Object payload) {
        // Without an active React instance the event is dropped silently.
        if (getReactApplicationContext().hasActiveReactInstance()) {
            getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(event, payload);
        }
    }

    @Override
    protected Map<String, Object> getTypedExportedConstants() {
        // Copied into a HashMap because Map.of is immutable. DEVICE_NAME maps to "name" and each
        // event name maps to itself, eight keys in all.
        Map<String, Object> constants = new HashMap<>(Map.of("DEVICE_NAME", "name"));
        for (String event : new String[]{"EVENT_DEVICE_ALREADY_PAIRED", "EVENT_DEVICE_FOUND", "EVENT_DEVICE_DISCOVER_DONE",
                "EVENT_CONNECTED", "EVENT_CONNECTION_LOST", "EVENT_UNABLE_CONNECT", "EVENT_BLUETOOTH_NOT_SUPPORT"}) {
            constants.put(event, event);
        }
        return constants;
    }

    private void withAdapter(Promise promise, Consumer<BluetoothAdapter> action) {
        BluetoothAdapter adapter = getReactApplicationContext().getSystemService(BluetoothManager.class).getAdapter();
        // When there is no adapter the action never runs, and the event goes out before the
        // rejection.
        if (adapter != null) {
            action.accept(adapter);
            return;
        }
        emit("EVENT_BLUETOOTH_NOT_SUPPORT", null);
        promise.reject("NOT_SUPPORT", "No Bluetooth");
    }

    private void withDevice(String address, Promise promise, Consumer<BluetoothDevice> action) {
        // A malformed address rejects without touching the adapter.
        if (BluetoothAdapter.checkBluetoothAddress(address)) {
            withAdapter(promise, adapter -> action.accept(adapter.getRemoteDevice(address)));
        } else {
            promise.reject("INVALID_ADDRESS", "Not a Bluetooth address");
        }
    }

    private static String device(BluetoothDevice device) {
        // Builds one JSON object by hand: the name is escaped by JSONObject.quote, while the
        // address is inserted as it is.
        return "{\"name\":" + JSONObject.quote(device.getName()) + ",\"address\":\"" + device.getAddress() + "\"}";
    }

    private static String devices(Collection<BluetoothDevice> devices) {
        // An empty collection gives "[]".
        return devices.stream().map(BluetoothManagerModule::device).collect(Collectors.joining(",", "[", "]"));
    }

    @Override
    public void isBluetoothEnabled(Promise promise) {
        withAdapter(promise, adapter -> promise.resolve(adapter.isEnabled()));
    }

    @Override
    public void enableBluetooth(Promise promise) {
        withAdapter(promise, adapter -> {
            // Resolves with the paired devices right after the enable request, without waiting for
            // the adapter to turn on.
            adapter.enable();
            promise.resolve(devices(adapter.getBondedDevices()));
        });
    }

    @Override
    public void disableBluetooth(Promise promise) {
        withAdapter(promise, adapter -> promise.resolve(adapter.disable()));
    }

    @Override
    public void scanDevices(Promise promise) {
        withAdapter(promise, adapter -> {
            if (!adapter.isEnabled()) {
                promise.reject("NOT_ENABLED", "Bluetooth is off");
                return;
            }
            // Paired devices are reported before discovery starts.
            emit("EVENT_DEVICE_ALREADY_PAIRED", devices(adapter.getBondedDevices()));
            // Each scan call gets its own list, which the receiver below fills.
            List<BluetoothDevice> found = new ArrayList<>();
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Only the found and finished actions are registered, so any other action here
                    // means discovery has finished. The receiver then unregisters itself, and
                    // later found broadcasts reach no one.
                    if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                        found.add(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
                        emit("EVENT_DEVICE_FOUND", device(found.get(found.size() - 1)));
                        return;
                    }
                    getReactApplicationContext().unregisterReceiver(this);
                    emit("EVENT_DEVICE_DISCOVER_DONE", devices(found));
                    promise.resolve("{\"paired\":" + devices(adapter.getBondedDevices()) + ",\"found\":" + devices(found) + "}");
                }
            };
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            getReactApplicationContext().registerReceiver(receiver, filter);
            // The receiver is registered before discovery starts, and cancelling first restarts
            // any scan that is already running.
            adapter.cancelDiscovery();
            adapter.startDiscovery();
        });
    }

    @Override
    public void connect(String address, Promise promise) {
        withDevice(address, promise, device -> {
            try {
                // The old connection is dropped before the attempt, so a failed connect leaves
                // nothing connected.
                close();
                BluetoothSocket opened = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
                opened.connect();
                // The fields are set only after connect succeeds.
                socket = opened;
                this.address = address;
                emit("EVENT_CONNECTED", device(device));
                promise.resolve(address);
            } catch (IOException e) {
                emit("EVENT_UNABLE_CONNECT", device(device));
                promise.reject(e);
            }
        });
    }

    @Override
    public void disconnect(String address, Promise promise) {
        withDevice(address, promise, device -> {
            // Only the connected address closes the link; any other valid address still resolves
            // without changing anything.
            if (address.equals(this.address)) {
                close();
            }
            promise.resolve(address);
        });
    }

    @Override
    public void getConnectedDeviceAddress(Promise promise) {
        // Resolves null when not connected.
        promise.resolve(address);
    }

    @Override
    public void isDeviceConnected(Promise promise) {
        promise.resolve(address != null);
    }

    @Override
    public void unpaire(String address, Promise promise) {
        withDevice(address, promise, device -> {
            try {
                // removeBond is called by reflection. A false result becomes an IOException, so it
                // and any reflection failure both reject the promise.
                if (!(Boolean) device.getClass().getMethod("removeBond").invoke(device)) {
                    throw new IOException("Bond not removed");
                }
                promise.resolve(address);
            } catch (Exception e) {
                promise.reject(e);
            }
        });
    }
}
