package cn.fenmenia.bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;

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

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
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
     * Calls a module method as JS would: how its promise settled, its method's name and argument.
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

    /**
     * A base64 PNG, columns wide and two rows high, black in its first columns.
     */
    static String image(int columns, int black) {
        Bitmap bitmap = Bitmap.createBitmap(columns, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        for (int x = 0; x < black; x++) {
            bitmap.setPixel(x, 0, Color.BLACK);
            bitmap.setPixel(x, 1, Color.BLACK);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
    }

    @Test
    public void session() throws IOException {
        System.out.println("constants: " + manager.getConstants() + " " + escpos.getConstants());
        System.out.println("enableBluetooth: " + Arrays.toString(call(manager::enableBluetooth)));
        System.out.println("connect: " + Arrays.toString(call(promise -> manager.connect(PRINTER, promise))));
        System.out.println("isDeviceConnected: " + Arrays.toString(call(manager::isDeviceConnected)));
        call(escpos::printerInit);
        call(promise -> escpos.printerAlign(1, promise));
        call(promise -> escpos.printText("Receipt\n", null, promise));
        call(promise -> escpos.printColumn(JavaOnlyArray.of(10, 6), JavaOnlyArray.of(0, 2),
                JavaOnlyArray.of("Tea", "3.50"), null, promise));
        call(promise -> escpos.printQRCode("order-42", 6, 1, promise));
        call(promise -> escpos.printPic(image(16, 8), JavaOnlyMap.of("width", 16), promise));
        System.out.println("receipt bytes: " + new String(Hex.encode(received())));
        call(promise -> tsc.printLabel(JavaOnlyMap.of("width", 40, "height", 30, "gap", 2,
                "text", JavaOnlyArray.of(JavaOnlyMap.of("text", "Tea", "x", 10, "y", 10, "fonttype", "3",
                        "rotation", 0, "xscale", 1, "yscale", 1))), promise));
        System.out.println("label bytes:\n" + new String(received(), Charset.forName("GBK")));
        System.out.println("disconnect: " + Arrays.toString(call(promise -> manager.disconnect(PRINTER, promise))));
        System.out.println("events: " + events);
    }
}
