/*
 * React Native module spec for label printing with a single JavaScript-callable method,
 * printLabel, which takes an options map and a Promise. It does not override getConstants, so
 * unlike the other two specs it runs no constant-key check.
 */
package cn.fenmenia.bluetooth;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

public abstract class NativeBluetoothTscPrinterSpec extends ReactContextBaseJavaModule implements TurboModule {
    public static final String NAME = "BluetoothTscPrinter";

    public NativeBluetoothTscPrinterSpec(ReactApplicationContext reactApplicationContext) {
        super(reactApplicationContext);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @ReactMethod
    public abstract void printLabel(ReadableMap options, Promise promise);
}
