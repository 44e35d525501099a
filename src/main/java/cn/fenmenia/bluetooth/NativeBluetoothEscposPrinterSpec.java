/*
 * React Native native-module spec for a printer. A subclass supplies each abstract method;
 * JavaScript calls it through the @ReactMethod bridge, passing numbers as doubles, and the method
 * settles the Promise it is given. getConstants wraps the subclass's getTypedExportedConstants. In
 * debug or internal builds it checks that the map's keys match the declared set exactly before
 * returning it; other builds return the map unchecked. getName fixes the module name that the
 * JavaScript side looks up.
 */
package cn.fenmenia.bluetooth;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.common.build.ReactBuildConfig;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class NativeBluetoothEscposPrinterSpec extends ReactContextBaseJavaModule implements TurboModule {
    public static final String NAME = "BluetoothEscposPrinter";

    public NativeBluetoothEscposPrinterSpec(ReactApplicationContext reactApplicationContext) {
        super(reactApplicationContext);
    }

    @Override
    public final Map<String, Object> getConstants() {
        // The subclass's map is returned as the same object, not a copy.
        Map<String, Object> typedExportedConstants = getTypedExportedConstants();
        if (ReactBuildConfig.DEBUG || ReactBuildConfig.IS_INTERNAL_BUILD) {
            // Only width58 and width80 are allowed, and both are required; no key is optional
            // here.
            Set<String> obligatoryConstants = new HashSet<>(Arrays.asList("width58", "width80"));
            Set<String> optionalConstants = new HashSet<>();
            Set<String> setKeySet = typedExportedConstants.keySet();
            // The key set is copied because removeAll on the keySet view would delete entries from
            // the map being returned.
            Set<String> undeclaredConstants = new HashSet<>(setKeySet);
            undeclaredConstants.removeAll(obligatoryConstants);
            undeclaredConstants.removeAll(optionalConstants);
            // For example, keys {width58, width80, extra} leave {extra} and throw here.
            if (!undeclaredConstants.isEmpty()) {
                throw new IllegalStateException(String.format("Native Module Flow doesn't declare constants: %s", undeclaredConstants));
            }
            // This check runs only after the first passes, so a map with an extra key never
            // reaches it; keys {width58} leave {width80} and throw the second message.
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
    public abstract void cutOnePoint(Promise promise);

    protected abstract Map<String, Object> getTypedExportedConstants();

    @ReactMethod
    public abstract void openDrawer(double pin, double onTime, double offTime, Promise promise);

    @ReactMethod
    public abstract void printAndFeed(double lines, Promise promise);

    @ReactMethod
    public abstract void printBarCode(String content, double type, double width, double height, double fontType, double fontPosition, Promise promise);

    @ReactMethod
    public abstract void printColumn(ReadableArray columnWidths, ReadableArray columnAligns, ReadableArray columnTexts, ReadableMap options, Promise promise);

    @ReactMethod
    public abstract void printPic(String image, ReadableMap options, Promise promise);

    @ReactMethod
    public abstract void printQRCode(String content, double size, double correctionLevel, Promise promise);

    @ReactMethod
    public abstract void printText(String text, ReadableMap options, Promise promise);

    @ReactMethod
    public abstract void printerAlign(double align, Promise promise);

    @ReactMethod
    public abstract void printerBeep(double times, double duration, Promise promise);

    @ReactMethod
    public abstract void printerCut(double mode, Promise promise);

    @ReactMethod
    public abstract void printerInit(Promise promise);

    @ReactMethod
    public abstract void printerLeftSpace(double space, Promise promise);

    @ReactMethod
    public abstract void printerLineSpace(double space, Promise promise);

    @ReactMethod
    public abstract void printerUnderLine(double line, Promise promise);

    @ReactMethod
    public abstract void rotate(double rotation, Promise promise);

    @ReactMethod
    public abstract void selfTest(Promise promise);

    @ReactMethod
    public abstract void setBlob(double weight, Promise promise);

    @ReactMethod
    public abstract void setWidth(double width, Promise promise);
}
