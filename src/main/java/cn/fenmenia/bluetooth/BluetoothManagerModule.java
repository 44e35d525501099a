package cn.fenmenia.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BluetoothManagerModule extends NativeBluetoothManagerSpec {
    static final String EVENT_CONNECTION_LOST = "EVENT_CONNECTION_LOST";

    private final BluetoothConnection connection;

    BluetoothManagerModule(ReactApplicationContext context, BluetoothConnection connection) {
        super(context);
        this.connection = connection;
    }

    @Override
    protected Map<String, Object> getTypedExportedConstants() {
        Map<String, Object> constants = new HashMap<>();
        constants.put("DEVICE_NAME", "name");
        for (String event : new String[]{"EVENT_DEVICE_ALREADY_PAIRED", "EVENT_DEVICE_FOUND", "EVENT_DEVICE_DISCOVER_DONE",
                "EVENT_CONNECTED", EVENT_CONNECTION_LOST, "EVENT_UNABLE_CONNECT", "EVENT_BLUETOOTH_NOT_SUPPORT"}) {
            constants.put(event, event);
        }
        return constants;
    }

    /**
     * The adapter, or null after emitting EVENT_BLUETOOTH_NOT_SUPPORT and rejecting.
     */
    private BluetoothAdapter adapter(Promise promise) {
        BluetoothAdapter adapter = getReactApplicationContext().getSystemService(BluetoothManager.class).getAdapter();
        if (adapter == null) {
            connection.emit("EVENT_BLUETOOTH_NOT_SUPPORT", null);
            promise.reject("NOT_SUPPORT", "Bluetooth is not supported");
        }
        return adapter;
    }

    /**
     * The device at a Bluetooth address, or null after rejecting.
     */
    private BluetoothDevice device(String address, Promise promise) {
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            promise.reject("INVALID_ADDRESS", "Not a Bluetooth address: " + address);
            return null;
        }
        BluetoothAdapter adapter = adapter(promise);
        return adapter == null ? null : adapter.getRemoteDevice(address);
    }

    private static WritableMap device(BluetoothDevice device) {
        WritableMap map = Arguments.createMap();
        map.putString("name", device.getName());
        map.putString("address", device.getAddress());
        return map;
    }

    private static WritableArray devices(Collection<BluetoothDevice> devices) {
        WritableArray array = Arguments.createArray();
        for (BluetoothDevice device : devices) {
            array.pushMap(device(device));
        }
        return array;
    }

    @Override
    public void isBluetoothEnabled(Promise promise) {
        BluetoothAdapter adapter = adapter(promise);
        if (adapter != null) {
            promise.resolve(adapter.isEnabled());
        }
    }

    @Override
    public void enableBluetooth(Promise promise) {
        BluetoothAdapter adapter = adapter(promise);
        if (adapter != null) {
            adapter.enable();
            promise.resolve(devices(adapter.getBondedDevices()));
        }
    }

    @Override
    public void disableBluetooth(Promise promise) {
        BluetoothAdapter adapter = adapter(promise);
        if (adapter != null) {
            promise.resolve(adapter.disable());
        }
    }

    @Override
    public void scanDevices(Promise promise) {
        BluetoothAdapter adapter = adapter(promise);
        if (adapter == null) {
            return;
        }
        if (!adapter.isEnabled()) {
            promise.reject("NOT_ENABLED", "Bluetooth is not enabled");
            return;
        }
        connection.emit("EVENT_DEVICE_ALREADY_PAIRED", devices(adapter.getBondedDevices()));
        List<BluetoothDevice> found = new ArrayList<>();
        ReactApplicationContext context = getReactApplicationContext();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    found.add(device);
                    connection.emit("EVENT_DEVICE_FOUND", device(device));
                    return;
                }
                context.unregisterReceiver(this);
                connection.emit("EVENT_DEVICE_DISCOVER_DONE", devices(found));
                WritableMap result = Arguments.createMap();
                result.putArray("paired", devices(adapter.getBondedDevices()));
                result.putArray("found", devices(found));
                promise.resolve(result);
            }
        };
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        context.registerReceiver(receiver, filter);
        adapter.cancelDiscovery();
        if (!adapter.startDiscovery()) {
            context.unregisterReceiver(receiver);
            promise.reject("DISCOVERY_FAILED", "Discovery did not start");
        }
    }

    @Override
    public void connect(String address, Promise promise) {
        BluetoothDevice device = device(address, promise);
        if (device == null) {
            return;
        }
        try {
            connection.connect(device);
        } catch (IOException e) {
            connection.emit("EVENT_UNABLE_CONNECT", device(device));
            promise.reject(e);
            return;
        }
        connection.emit("EVENT_CONNECTED", device(device));
        promise.resolve(address);
    }

    @Override
    public void disconnect(String address, Promise promise) {
        if (device(address, promise) != null) {
            if (address.equals(connection.getAddress())) {
                connection.disconnect();
            }
            promise.resolve(address);
        }
    }

    @Override
    public void getConnectedDeviceAddress(Promise promise) {
        promise.resolve(connection.getAddress());
    }

    @Override
    public void isDeviceConnected(Promise promise) {
        promise.resolve(connection.getAddress() != null);
    }

    @Override
    public void unpaire(String address, Promise promise) {
        BluetoothDevice device = device(address, promise);
        if (device == null) {
            return;
        }
        try {
            if (!(Boolean) device.getClass().getMethod("removeBond").invoke(device)) {
                throw new IOException("The bond was not removed");
            }
            promise.resolve(address);
        } catch (Exception e) {
            promise.reject(e);
        }
    }
}
