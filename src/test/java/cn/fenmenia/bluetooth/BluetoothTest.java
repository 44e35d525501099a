/*
 * Runs the modules against Robolectric's Bluetooth shadows through ReactHost, whose log records
 * emitted events and promise outcomes as text, in order. call's result is the outcome text, such
 * as "resolve false" or "reject CODE". Printer tests connect first, then compare the bytes
 * received, as lowercase hex, with the exact command sequence.
 */
package cn.fenmenia.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import app.codec.Hex;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BluetoothTest extends ReactHost {
    /**
     * The JSON expected for the paired printer, in the form BluetoothManagerModule.device builds.
     */
    private static final String DEVICE = "{\"name\":\"Printer\",\"address\":\"" + PRINTER + "\"}";
    // a PNG 16 dots wide and 2 high, black in its first 8 columns
    private static final String IMAGE = "iVBORw0KGgoAAAANSUhEUgAAABAAAAACCAAAAAB0hgMtAAAAEUlEQVR42mNggIL/UMCALgAAz1IP8btqvyMAAAAASUVORK5CYII=";

    // the example's session runs in ReactHost alone
    @Override
    public void session() {
    }

    private static String hex(String text) {
        // Hex of the GBK bytes, which is the encoding both printer modules use for text by
        // default.
        return new String(Hex.encode(text.getBytes(Charset.forName("GBK"))));
    }

    @Test
    public void constantsNameEventsAndPaperWidths() {
        // the spec's debug check makes sure that these are its eight keys
        manager.getConstants().forEach((key, value) -> assertEquals(key.equals("DEVICE_NAME") ? "name" : key, value));
        assertEquals(Map.of("width58", 384, "width80", 576), escpos.getConstants());
    }

    @Test
    public void enablesAndDisablesTheAdapter() {
        // Enabling resolves with the paired devices in one JSON array.
        assertEquals("resolve [" + DEVICE + "]", call(manager::enableBluetooth));
        call(manager::disableBluetooth);
        assertEquals("resolve false", call(manager::isBluetoothEnabled));
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        call(manager::enableBluetooth);
        // Entries 0 to 2 come from the first three calls; without an adapter the event is logged
        // before the rejection.
        assertEquals(List.of("EVENT_BLUETOOTH_NOT_SUPPORT null", "reject NOT_SUPPORT"), log.subList(3, 5));
    }

    @Test
    public void scanReportsPairedAndFoundDevices() {
        // Rejected before anything is emitted, because the adapter is still off.
        assertEquals("reject NOT_ENABLED", call(manager::scanDevices));
        adapter.enable();
        call(manager::scanDevices);
        Intent found = new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, printer);
        context.sendBroadcast(found);
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // Lets the main looper deliver the queued broadcasts to the receiver.
        ShadowLooper.idleMainLooper();
        context.sendBroadcast(found); // after the receiver is unregistered
        ShadowLooper.idleMainLooper();
        // The found broadcast sent after unregistering adds no entry.
        assertEquals(List.of("reject NOT_ENABLED", "EVENT_DEVICE_ALREADY_PAIRED [" + DEVICE + "]", "EVENT_DEVICE_FOUND " + DEVICE,
                "EVENT_DEVICE_DISCOVER_DONE [" + DEVICE + "]", "resolve {\"paired\":[" + DEVICE + "],\"found\":[" + DEVICE + "]}"), log);
    }

    @Test
    public void connectsAndDisconnects() {
        assertEquals("resolve " + PRINTER, call(promise -> manager.connect(PRINTER, promise)));
        assertEquals("resolve " + PRINTER, call(manager::getConnectedDeviceAddress));
        call(promise -> manager.disconnect(PRINTER, promise));
        assertEquals("resolve false", call(manager::isDeviceConnected));
        // the shadow's one socket is closed now, so connecting again fails
        call(promise -> manager.connect(PRINTER, promise));
        // By now the log holds the connected event and the connect result, the address, the
        // disconnect result and "resolve false", so the failed connect's event is entry 5.
        assertEquals("EVENT_UNABLE_CONNECT " + DEVICE, log.get(5));
        // "printer" fails the address format check before any adapter work.
        assertEquals("reject INVALID_ADDRESS", call(promise -> manager.connect("printer", promise)));
    }

    @Test
    public void unpaireRemovesTheBond() {
        // Until setCreatedBond is called, removeBond returns false, and the module turns that into
        // this IOException.
        assertEquals("reject java.io.IOException: Bond not removed", call(promise -> manager.unpaire(PRINTER, promise)));
        shadowOf(printer).setCreatedBond(true);
        assertEquals("resolve " + PRINTER, call(promise -> manager.unpaire(PRINTER, promise)));
    }

    @Test
    public void failedWriteDropsTheConnection() throws IOException {
        connect();
        // Closing the sink makes the next write throw.
        shadowOf(socket()).getOutputStreamSink().close();
        assertEquals("reject java.io.IOException: Pipe closed", call(escpos::printerInit));
        // The lost event comes before the rejection, and the connection is already cleared when it
        // does.
        assertEquals("EVENT_CONNECTION_LOST null", log.get(2));
        assertEquals("resolve false", call(manager::isDeviceConnected));
    }

    @Test
    public void escposSettingsSendTheirCommands() throws IOException {
        connect();
        call(escpos::printerInit);
        call(promise -> escpos.printAndFeed(3, promise));
        call(promise -> escpos.printerLeftSpace(300, promise));
        call(promise -> escpos.printerLineSpace(30, promise));
        call(promise -> escpos.printerUnderLine(1, promise));
        call(promise -> escpos.printerAlign(2, promise));
        call(promise -> escpos.setBlob(1, promise));
        call(promise -> escpos.rotate(1, promise));
        call(promise -> escpos.openDrawer(0, 25, 250, promise));
        call(escpos::cutOnePoint);
        call(promise -> escpos.printerCut(66, promise));
        call(promise -> escpos.printerBeep(2, 3, promise));
        assertEquals("resolve null", call(escpos::selfTest));
        // Trace: 300 is sent as 2c 01, 30 as 1e, the drawer times 25 and 250 as 19 fa, and
        // printerCut(66) as 42.
        assertEquals("1b401b64031d4c2c011b331e1b2d011b61021b45011b56011b700019fa1d56011d56421b4202031d284102000002", received());
    }

    @Test
    public void printTextAndColumnsFollowTheirOptions() throws IOException {
        connect();
        // Code page 0, size 1×2 packed as 0x12 and font 1 precede "价" in the default GBK.
        call(promise -> escpos.printText("价", JavaOnlyMap.of("codepage", 0, "widthtimes", 1, "heighttimes", 2, "fonttype", 1), promise));
        call(promise -> escpos.printText("价", JavaOnlyMap.of("encoding", "UTF-8"), promise));
        // The UTF-8 call had no setting options, so only its three text bytes e4bbb7 follow.
        assertEquals("1b74001d21121b4d01bcdbe4bbb7", received());
        call(promise -> escpos.printColumn(JavaOnlyArray.of(3, 4, 4), JavaOnlyArray.of(1, 2, 0), JavaOnlyArray.of("价格", "abcdef", "x"), null, promise));
        // Column 0 centres "价" in width 3, and its one pad byte goes after it. Column 1 splits
        // "abcdef" at 4 bytes and right-aligns "ef" with two spaces. The exhausted "x" column
        // prints four spaces.
        assertEquals(hex("价 abcdx   \n格   ef    \n"), received());
        assertEquals("reject INVALID_COLUMNS", call(promise -> escpos.printColumn(JavaOnlyArray.of(3), JavaOnlyArray.of(), JavaOnlyArray.of("a"), null, promise)));
    }

    @Test
    public void picturesAndCodesUseThePrintersCommands() throws IOException {
        connect();
        // Left 8 shifts the 16 dots one byte to the right, making 3-byte rows.
        call(promise -> escpos.printPic(IMAGE, JavaOnlyMap.of("width", 16, "left", 8), promise));
        call(promise -> escpos.setWidth(8, promise));
        // With width 8, the 16×2 image scales down to one row of one byte.
        call(promise -> escpos.printPic(IMAGE, null, promise));
        // Each header gives row bytes and height as low then high byte: 3 and 2, then 1 and 1.
        assertEquals("1d76300003000200" + "00ff0000ff00" + "1d76300001000100" + "f0", received());
        assertEquals("reject INVALID_IMAGE", call(promise -> escpos.printPic("not an image", null, promise)));
        call(promise -> escpos.printQRCode("hi", 6, 3, promise));
        call(promise -> escpos.printBarCode("12", 73, 3, 60, 0, 2, promise));
        // "hi" gives a store length of 05 00 and level 3 becomes 33. Barcode height 60 is 3c, type
        // 73 is 49, and "12" is sent as count 02, then 31 32.
        assertEquals("1d286b0400314132001d286b03003143061d286b03003145331d286b050031503068691d286b0300315130"
                + "1d77031d683c1d66001d48021d6b49023132", received());
    }

    @Test
    public void tscLabelPrintsItsLinesInOrder() throws IOException {
        // An empty label is still built, but write rejects it because nothing is connected.
        assertEquals("reject NOT_CONNECTED", call(promise -> tsc.printLabel(new JavaOnlyMap(), promise)));
        connect();
        JavaOnlyMap text = JavaOnlyMap.of("text", "价", "x", 1, "y", 2, "fonttype", "3", "rotation", 0, "xscale", 1, "yscale", 1);
        call(promise -> tsc.printLabel(JavaOnlyMap.of("width", 40, "height", 30.5, "gap", 2, "direction", 1,
                "reference", JavaOnlyArray.of(0, 0), "text", JavaOnlyArray.of(text, text),
                "qrcode", JavaOnlyArray.of(JavaOnlyMap.of("x", 5, "y", 6, "level", "M", "width", 4, "rotation", 0, "code", "hi")),
                "barcode", JavaOnlyArray.of(JavaOnlyMap.of("x", 1, "y", 2, "type", "128", "height", 50, "readable", 1,
                        "rotation", 0, "narrow", 2, "wide", 2, "code", "12")),
                "image", JavaOnlyArray.of(JavaOnlyMap.of("x", 0, "y", 0, "mode", 0, "width", 16, "image", IMAGE))), promise));
        // Only the keys given produce header lines, so there is no SET TEAR or SOUND. 30.5 keeps
        // its decimal, the string font "3" is quoted, the two texts repeat, and the bitmap rows
        // come out inverted as 00ff.
        assertEquals(hex("SIZE 40 mm,30.5 mm\r\nGAP 2 mm,0 mm\r\nDIRECTION 1\r\nREFERENCE 0,0\r\nCLS\r\n"
                + "TEXT 1,2,\"3\",0,1,1,\"价\"\r\n".repeat(2) + "QRCODE 5,6,M,4,A,0,\"hi\"\r\n"
                + "BARCODE 1,2,\"128\",50,1,0,2,2,\"12\"\r\nBITMAP 0,0,2,2,0,") + "00ff00ff"
                + hex("\r\nPRINT 1\r\n"), received());
    }
}
