package cn.fenmenia.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.IOException;
import java.util.UUID;

// the link to the one connected printer, shared by the three modules
final class BluetoothConnection {
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final ReactApplicationContext context;
    private BluetoothSocket socket;
    private String address;

    BluetoothConnection(ReactApplicationContext context) {
        this.context = context;
    }

    String getAddress() {
        return address;
    }

    void connect(BluetoothDevice device) throws IOException {
        disconnect();
        BluetoothSocket opened = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
        opened.connect();
        socket = opened;
        address = device.getAddress();
    }

    void disconnect() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
            // dropped either way
        }
        socket = null;
        address = null;
    }

    void write(byte[] data, Promise promise) {
        if (socket == null) {
            promise.reject("NOT_CONNECTED", "No printer is connected");
            return;
        }
        try {
            socket.getOutputStream().write(data);
            promise.resolve(null);
        } catch (IOException e) {
            disconnect();
            emit("EVENT_CONNECTION_LOST", null);
            promise.reject(e);
        }
    }

    void emit(String event, Object payload) {
        if (context.hasActiveReactInstance()) {
            context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(event, payload);
        }
    }
}
