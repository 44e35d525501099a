/*
 * A Robolectric test that stands in for the React Native host. The context hands out JS modules as
 * proxies that log each emitted event's first two arguments, and promises are proxies that log how
 * they settled; both write to one shared static log. The constructor clears that log and registers
 * the printer as a named bonded device. The session test then drives the three native modules and
 * prints the log together with the hex of the bytes written to the printer's socket.
 */
package cn.fenmenia.bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;

import app.codec.Hex;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example: plays React Native's part, with a JS side and promises that log what they get, and
 * pairs a printer through Robolectric's Bluetooth shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class ReactHost {
    static final String PRINTER = "00:11:22:33:44:55";
    /**
     * Static, so every test instance shares it; the constructor clears it so each test starts
     * empty.
     */
    static final List<String> log = new ArrayList<>();

    final ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication()) {
        @Override
        public boolean hasActiveReactInstance() {
            return true;
        }

        @Override
        public <T extends JavaScriptModule> T getJSModule(Class<T> type) {
            // Any method called on any JS module is recorded as its first two arguments joined by
            // a space.
            return proxy(type, (proxy, emit, args) -> log.add(args[0] + " " + args[1]));
        }
    };
    /**
     * The modules are cast by their position in the returned list, so a reorder in
     * createNativeModules fails here with a ClassCastException.
     */
    final List<NativeModule> modules = new BluetoothPackage().createNativeModules(context);
    final BluetoothManagerModule manager = (BluetoothManagerModule) modules.get(0);
    final BluetoothEscposPrinterModule escpos = (BluetoothEscposPrinterModule) modules.get(1);
    final BluetoothTscPrinterModule tsc = (BluetoothTscPrinterModule) modules.get(2);
    final BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
    final BluetoothDevice printer = adapter.getRemoteDevice(PRINTER);

    public ReactHost() {
        log.clear();
        shadowOf(printer).setName("Printer");
        shadowOf(adapter).setBondedDevices(Set.of(printer));
    }

    // the shadows' one socket, which the manager opens
    BluetoothSocket socket() throws IOException {
        return printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }

    static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler));
    }

    // calls a module method as JS would; returns how its promise settled
    static String call(Consumer<Promise> method) {
        // A one-element array lets the lambda store the result; it stays null if the method never
        // settles before returning.
        String[] settled = new String[1];
        // The method name is the settling call, so a resolve with true logs "resolve true".
        method.accept(proxy(Promise.class, (proxy, settle, args) -> log.add(settled[0] = settle.getName() + " " + args[0])));
        return settled[0];
    }

    void connect() {
        call(promise -> manager.connect(PRINTER, promise));
    }

    // the hex of what the printer received since the last read
    String received() throws IOException {
        // Reading exactly the available bytes drains the sink, so the next call returns only newer
        // output, or an empty string if none arrived.
        InputStream sink = shadowOf(socket()).getOutputStreamSink();
        return new String(Hex.encode(sink.readNBytes(sink.available())));
    }

    @Test
    public void session() throws IOException {
        call(manager::enableBluetooth);
        connect();
        call(promise -> escpos.printText("Tea 3.50\n", null, promise));
        call(promise -> tsc.printLabel(JavaOnlyMap.of("width", 40, "height", 30), promise));
        // The log holds the events and the settled promises in call order, followed by everything
        // the printer received.
        System.out.println(String.join("\n", log) + "\nprinter received: " + received());
    }
}
