package cn.fenmenia.bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;

import app.codec.Hex;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Plays React Native's part, and no more, under Robolectric: a context whose JS side records the
 * events, promises that record how they settle, and a printer paired and connected through
 * Robolectric's Bluetooth shadows. Run as the example, it prints a session of the modules' jobs.
 */
@RunWith(RobolectricTestRunner.class)
public class ReactHost {
    static final String PRINTER = "00:11:22:33:44:55";

    /**
     * Native maps need React Native's native library; Java-only ones stand in for them.
     */
    @Implements(Arguments.class)
    public static class ShadowArguments {
        @Implementation
        protected static WritableMap createMap() {
            return new JavaOnlyMap();
        }

        @Implementation
        protected static WritableArray createArray() {
            return new JavaOnlyArray();
        }
    }

    final List<String> events = new ArrayList<>();
    final ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication()) {
        @Override
        public boolean hasActiveReactInstance() {
            return true;
        }

        @Override
        public <T extends JavaScriptModule> T getJSModule(Class<T> type) {
            return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                    (proxy, method, args) -> events.add(args[0] + " " + args[1])));
        }
    };
    final List<NativeModule> modules = new BluetoothPackage().createNativeModules(context);
    final BluetoothManagerModule manager = (BluetoothManagerModule) modules.get(0);
    final BluetoothEscposPrinterModule escpos = (BluetoothEscposPrinterModule) modules.get(1);
    final BluetoothTscPrinterModule tsc = (BluetoothTscPrinterModule) modules.get(2);
    final BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
    final BluetoothDevice printer = adapter.getRemoteDevice(PRINTER);
    final BluetoothSocket socket;

    public ReactHost() throws IOException {
        shadowOf(printer).setName("Printer");
        shadowOf(adapter).setBondedDevices(Set.of(printer));
        socket = printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }

    /**
     * Calls a module method as JS would; returns how its promise settled and with what.
     */
    static Object[] call(Consumer<Promise> method) {
        Object[] settled = new Object[2];
        method.accept((Promise) Proxy.newProxyInstance(Promise.class.getClassLoader(), new Class<?>[]{Promise.class},
                (proxy, promiseMethod, args) -> {
                    settled[0] = promiseMethod.getName();
                    settled[1] = args[0];
                    return null;
                }));
        return settled;
    }

    /**
     * What the printer's socket received since the last read.
     */
    byte[] received() throws IOException {
        return shadowOf(socket).getOutputStreamSink().readNBytes(shadowOf(socket).getOutputStreamSink().available());
    }

    @Test
    public void session() throws IOException {
        System.out.println("enableBluetooth: " + call(manager::enableBluetooth)[1]);
        System.out.println("connect: " + call(promise -> manager.connect(PRINTER, promise))[1]);
        call(escpos::printerInit);
        call(promise -> escpos.printColumn(JavaOnlyArray.of(10, 6), JavaOnlyArray.of(0, 2), JavaOnlyArray.of("Tea", "3.50"), null, promise));
        call(promise -> escpos.printQRCode("order-42", 6, 1, promise));
        System.out.println("receipt: " + new String(Hex.encode(received())));
        call(promise -> tsc.printLabel(JavaOnlyMap.of("width", 40, "height", 30, "text", JavaOnlyArray.of(JavaOnlyMap.of(
                "text", "Tea", "x", 10, "y", 10, "fonttype", "3", "rotation", 0, "xscale", 1, "yscale", 1))), promise));
        System.out.println("label:\n" + new String(received(), StandardCharsets.US_ASCII) + "events: " + events);
    }
}
