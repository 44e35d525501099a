/*
 * React Native module spec for Bluetooth device management. Calls for connecting, pairing,
 * scanning and switching the adapter on or off are left abstract for a subclass. Each takes a
 * Promise that the implementation settles. getConstants applies the same debug-only key check as
 * the printer spec, against eight required keys.
 */
package cn.fenmenia.bluetooth;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.common.build.ReactBuildConfig;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class NativeBluetoothManagerSpec extends ReactContextBaseJavaModule implements TurboModule {
    public static final String NAME = "BluetoothManager";

    public NativeBluetoothManagerSpec(ReactApplicationContext reactApplicationContext) {
        super(reactApplicationContext);
    }

    @Override
    public final Map<String, Object> getConstants() {
        Map<String, Object> typedExportedConstants = getTypedExportedConstants();
        if (ReactBuildConfig.DEBUG || ReactBuildConfig.IS_INTERNAL_BUILD) {
            // The map must hold exactly these eight keys, DEVICE_NAME plus seven EVENT_ names; in
            // checked builds a missing key or any extra key throws.
            Set<String> obligatoryConstants = new HashSet<>(Arrays.asList("DEVICE_NAME", "EVENT_BLUETOOTH_NOT_SUPPORT", "EVENT_CONNECTED", "EVENT_CONNECTION_LOST", "EVENT_DEVICE_ALREADY_PAIRED", "EVENT_DEVICE_DISCOVER_DONE", "EVENT_DEVICE_FOUND", "EVENT_UNABLE_CONNECT"));
            Set<String> optionalConstants = new HashSet<>();
            Set<String> setKeySet = typedExportedConstants.keySet();
            Set<String> undeclaredConstants = new HashSet<>(setKeySet);
            undeclaredConstants.removeAll(obligatoryConstants);
            undeclaredConstants.removeAll(optionalConstants);
            if (!undeclaredConstants.isEmpty()) {
                throw new IllegalStateException(String.format("Native Module Flow doesn't declare constants: %s", undeclaredConstants));
            }
            // Mutates only the local set of required names, leaving the map's keys untouched.
            obligatoryConstants.removeAll(setKeySet);
            if (!obligatoryConstants.isEmpty()) {
                throw new IllegalStateException(String.format("Native Module doesn't fill in constants: %s", obligatoryConstants));
            }
        }
        return typedExportedConstants;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @ReactMethod
    public abstract void connect(String address, Promise promise);

    @ReactMethod
    public abstract void disableBluetooth(Promise promise);

    @ReactMethod
    public abstract void disconnect(String address, Promise promise);

    @ReactMethod
    public abstract void enableBluetooth(Promise promise);

    @ReactMethod
    public abstract void getConnectedDeviceAddress(Promise promise);

    /**
     * Provides the constants map; its keys are checked in getConstants only when DEBUG or
     * IS_INTERNAL_BUILD is set.
     */
    protected abstract Map<String, Object> getTypedExportedConstants();

    @ReactMethod
    public abstract void isBluetoothEnabled(Promise promise);

    @ReactMethod
    public abstract void isDeviceConnected(Promise promise);

    @ReactMethod
    public abstract void scanDevices(Promise promise);

    @ReactMethod
    public abstract void unpaire(String address, Promise promise);
}
