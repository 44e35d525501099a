package cn.fenmenia.bluetooth;

import static cn.fenmenia.bluetooth.ReactHost.PRINTER;
import static cn.fenmenia.bluetooth.ReactHost.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BluetoothTest {
    private static final Charset GBK = Charset.forName("GBK");
    private static final Object[] RESOLVED = {"resolve", null};

    private final ReactHost host = new ReactHost();
    private final BluetoothManagerModule manager = host.manager;
    private final BluetoothEscposPrinterModule escpos = host.escpos;

    public BluetoothTest() throws IOException {
    }

    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    /**
     * A base64 PNG, 16 dots wide and 2 high, black in its first 8 columns.
     */
    private static String image() {
        Bitmap bitmap = Bitmap.createBitmap(16, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        bitmap.setPixels(new int[16], 0, 8, 0, 0, 8, 2);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return Base64.encodeToString(png.toByteArray(), Base64.DEFAULT);
    }

    @Test
    public void constantsNameTheEventsAndThePayloadKey() {
        Map<String, Object> constants = manager.getConstants();
        assertEquals(Set.of("DEVICE_NAME", "EVENT_BLUETOOTH_NOT_SUPPORT", "EVENT_CONNECTED", "EVENT_CONNECTION_LOST",
                "EVENT_DEVICE_ALREADY_PAIRED", "EVENT_DEVICE_DISCOVER_DONE", "EVENT_DEVICE_FOUND", "EVENT_UNABLE_CONNECT"),
                constants.keySet());
        call(promise -> manager.connect(PRINTER, promise));
        assertEquals(List.of(constants.get("EVENT_CONNECTED") + " {address=" + PRINTER + ", " + constants.get("DEVICE_NAME") + "=Printer}"),
                host.events);
    }

    @Test
    public void enablesAndDisablesTheAdapter() {
        assertArrayEquals(new Object[]{"resolve", false}, call(manager::isBluetoothEnabled));
        ReadableMap paired = ((ReadableArray) call(manager::enableBluetooth)[1]).getMap(0);
        assertEquals("Printer " + PRINTER, paired.getString("name") + " " + paired.getString("address"));
        assertArrayEquals(new Object[]{"resolve", true}, call(manager::isBluetoothEnabled));
        call(manager::disableBluetooth);
        assertArrayEquals(new Object[]{"resolve", false}, call(manager::isBluetoothEnabled));
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertEquals("reject", call(manager::enableBluetooth)[0]);
        assertEquals(List.of("EVENT_BLUETOOTH_NOT_SUPPORT null"), host.events);
    }

    @Test
    public void scanReportsPairedAndFoundDevices() {
        assertEquals("reject", call(manager::scanDevices)[0]);
        host.adapter.enable();
        Object[] scan = call(manager::scanDevices);
        BluetoothDevice found = host.adapter.getRemoteDevice("66:55:44:33:22:11");
        host.context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        host.context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        ShadowLooper.idleMainLooper();
        assertEquals(PRINTER, ((ReadableMap) scan[1]).getArray("paired").getMap(0).getString("address"));
        assertEquals(found.getAddress(), ((ReadableMap) scan[1]).getArray("found").getMap(0).getString("address"));
        assertEquals(List.of("EVENT_DEVICE_ALREADY_PAIRED", "EVENT_DEVICE_FOUND", "EVENT_DEVICE_DISCOVER_DONE"),
                host.events.stream().map(event -> event.split(" ")[0]).toList());
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(BluetoothDevice.ACTION_FOUND)));
    }

    @Test
    public void connectsAndDisconnectsThePrinter() {
        assertArrayEquals(new Object[]{"resolve", PRINTER}, call(promise -> manager.connect(PRINTER, promise)));
        assertArrayEquals(new Object[]{"resolve", PRINTER}, call(manager::getConnectedDeviceAddress));
        call(promise -> manager.disconnect("66:55:44:33:22:11", promise));
        assertArrayEquals(new Object[]{"resolve", true}, call(manager::isDeviceConnected));
        call(promise -> manager.disconnect(PRINTER, promise));
        assertArrayEquals(RESOLVED, call(manager::getConnectedDeviceAddress));
    }

    @Test
    public void failedConnectionsAndBadAddressesReject() throws IOException {
        host.socket.close();
        assertEquals("reject", call(promise -> manager.connect(PRINTER, promise))[0]);
        assertEquals("EVENT_UNABLE_CONNECT", host.events.get(0).split(" ")[0]);
        assertEquals("reject", call(promise -> manager.connect("printer", promise))[0]);
        assertArrayEquals(new Object[]{"resolve", false}, call(manager::isDeviceConnected));
    }

    @Test
    public void unpaireRemovesTheBond() {
        assertEquals("reject", call(promise -> manager.unpaire(PRINTER, promise))[0]);
        shadowOf(host.printer).setCreatedBond(true);
        assertArrayEquals(new Object[]{"resolve", PRINTER}, call(promise -> manager.unpaire(PRINTER, promise)));
        assertEquals(BluetoothDevice.BOND_NONE, host.printer.getBondState());
    }

    @Test
    public void failedWriteDropsTheConnection() throws IOException {
        call(promise -> manager.connect(PRINTER, promise));
        shadowOf(host.socket).getOutputStreamSink().close();
        assertEquals("reject", call(escpos::printerInit)[0]);
        assertEquals("EVENT_CONNECTION_LOST null", host.events.get(1));
        assertArrayEquals(new Object[]{"resolve", false}, call(manager::isDeviceConnected));
    }

    @Test
    public void escposConstantsArePaperWidths() {
        assertEquals(Map.of("width58", 384, "width80", 576), escpos.getConstants());
    }

    @Test
    public void escposSettingsSendTheirCommands() throws IOException {
        call(promise -> manager.connect(PRINTER, promise));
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
        assertArrayEquals(RESOLVED, call(escpos::selfTest));
        assertArrayEquals(bytes(0x1B, 0x40, 0x1B, 0x64, 3, 0x1D, 0x4C, 44, 1, 0x1B, 0x33, 30, 0x1B, 0x2D, 1, 0x1B, 0x61, 2,
                0x1B, 0x45, 1, 0x1B, 0x56, 1, 0x1B, 0x70, 0, 25, 250, 0x1D, 0x56, 1, 0x1D, 0x56, 66, 0x1B, 0x42, 2, 3,
                0x1D, 0x28, 0x41, 2, 0, 0, 2), host.received());
    }

    @Test
    public void printTextAppliesItsOptions() throws IOException {
        call(promise -> manager.connect(PRINTER, promise));
        call(promise -> escpos.printText("价格", JavaOnlyMap.of("codepage", 0, "widthtimes", 1, "heighttimes", 2, "fonttype", 1), promise));
        call(promise -> escpos.printText("价格", JavaOnlyMap.of("encoding", "UTF-8"), promise));
        assertArrayEquals(bytes(0x1B, 0x74, 0, 0x1D, 0x21, 0x12, 0x1B, 0x4D, 1, 0xBC, 0xDB, 0xB8, 0xF1, 0xE4, 0xBB, 0xB7, 0xE6, 0xA0, 0xBC),
                host.received());
    }

    @Test
    public void printColumnAlignsAndWrapsByEncodedWidth() throws IOException {
        call(promise -> manager.connect(PRINTER, promise));
        call(promise -> escpos.printColumn(JavaOnlyArray.of(3, 4, 4), JavaOnlyArray.of(1, 2, 0), JavaOnlyArray.of("价格", "abcdef", "x"), null, promise));
        assertEquals("价 abcdx   \n格   ef    \n", new String(host.received(), GBK));
        assertEquals("reject", call(promise -> escpos.printColumn(JavaOnlyArray.of(3), JavaOnlyArray.of(), JavaOnlyArray.of("a"), null, promise))[0]);
    }

    @Test
    public void printPicSendsTheImageAsRaster() throws IOException {
        call(promise -> manager.connect(PRINTER, promise));
        call(promise -> escpos.printPic(image(), JavaOnlyMap.of("width", 16, "left", 8), promise));
        call(promise -> escpos.setWidth(8, promise));
        call(promise -> escpos.printPic(image(), null, promise));
        assertArrayEquals(bytes(0x1D, 0x76, 0x30, 0, 3, 0, 2, 0, 0, 0xFF, 0, 0, 0xFF, 0, 0x1D, 0x76, 0x30, 0, 1, 0, 1, 0, 0xF0),
                host.received());
        assertEquals("reject", call(promise -> escpos.printPic("not an image", null, promise))[0]);
    }

    @Test
    public void printQRCodeAndBarCodeUseThePrintersCommands() throws IOException {
        call(promise -> manager.connect(PRINTER, promise));
        call(promise -> escpos.printQRCode("hi", 6, 3, promise));
        call(promise -> escpos.printBarCode("12", 73, 3, 60, 0, 2, promise));
        assertArrayEquals(bytes(0x1D, 0x28, 0x6B, 4, 0, 0x31, 0x41, 0x32, 0, 0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x43, 6,
                0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x45, 0x33, 0x1D, 0x28, 0x6B, 5, 0, 0x31, 0x50, 0x30, 'h', 'i',
                0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x51, 0x30,
                0x1D, 0x77, 3, 0x1D, 0x68, 60, 0x1D, 0x66, 0, 0x1D, 0x48, 2, 0x1D, 0x6B, 73, 2, '1', '2'), host.received());
    }

    @Test
    public void tscLabelPrintsItsLinesInOrder() throws IOException {
        call(promise -> manager.connect(PRINTER, promise));
        JavaOnlyMap text = JavaOnlyMap.of("text", "价格", "x", 10, "y", 20, "fonttype", "TSS24.BF2", "rotation", 0, "xscale", 1, "yscale", 1);
        assertArrayEquals(RESOLVED, call(promise -> host.tsc.printLabel(JavaOnlyMap.of("width", 40, "height", 30.5, "gap", 2,
                "direction", 1, "reference", JavaOnlyArray.of(0, 0), "tear", true, "text", JavaOnlyArray.of(text, text),
                "qrcode", JavaOnlyArray.of(JavaOnlyMap.of("x", 5, "y", 6, "level", "M", "width", 4, "rotation", 0, "code", "hi")),
                "barcode", JavaOnlyArray.of(JavaOnlyMap.of("x", 1, "y", 2, "type", "128", "height", 50, "readable", 1,
                        "rotation", 0, "narrow", 2, "wide", 2, "code", "12")), "sound", true), promise)));
        assertEquals("SIZE 40 mm,30.5 mm\r\nGAP 2 mm,0 mm\r\nDIRECTION 1\r\nREFERENCE 0,0\r\nSET TEAR ON\r\nCLS\r\n"
                + "TEXT 10,20,\"TSS24.BF2\",0,1,1,\"价格\"\r\n".repeat(2) + "QRCODE 5,6,M,4,A,0,\"hi\"\r\n"
                + "BARCODE 1,2,\"128\",50,1,0,2,2,\"12\"\r\nPRINT 1\r\nSOUND 2,100\r\n", new String(host.received(), GBK));
    }

    @Test
    public void tscImageIsABitmapOfItsDots() throws IOException {
        call(promise -> manager.connect(PRINTER, promise));
        call(promise -> host.tsc.printLabel(JavaOnlyMap.of("image", JavaOnlyArray.of(
                JavaOnlyMap.of("x", 0, "y", 0, "mode", 0, "width", 16, "image", image()))), promise));
        byte[] expected = "CLS\r\nBITMAP 0,0,2,2,0,\0\u00ff\0\u00ff\r\nPRINT 1\r\n".getBytes(Charset.forName("ISO-8859-1"));
        assertArrayEquals(expected, host.received());
    }

    @Test
    public void tscRejectsWithNoPrinterConnected() {
        assertEquals("reject", call(promise -> host.tsc.printLabel(new JavaOnlyMap(), promise))[0]);
    }
}
