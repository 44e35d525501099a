package cn.fenmenia.bluetooth;

import static cn.fenmenia.bluetooth.ReactHost.PRINTER;
import static cn.fenmenia.bluetooth.ReactHost.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BluetoothManagerTest {
    private final ReactHost host = new ReactHost();
    private final BluetoothManagerModule manager = host.manager;
    private final Map<String, Object> constants = manager.getConstants();

    public BluetoothManagerTest() throws IOException {
    }

    @Test
    public void constantsNameTheEventsAndThePayloadKey() {
        assertEquals(Set.of("DEVICE_NAME", "EVENT_BLUETOOTH_NOT_SUPPORT", "EVENT_CONNECTED", "EVENT_CONNECTION_LOST",
                "EVENT_DEVICE_ALREADY_PAIRED", "EVENT_DEVICE_DISCOVER_DONE", "EVENT_DEVICE_FOUND", "EVENT_UNABLE_CONNECT"),
                constants.keySet());
        call(promise -> manager.connect(PRINTER, promise));
        assertEquals(List.of(constants.get("EVENT_CONNECTED") + " {" + constants.get("DEVICE_NAME") + "=Printer}"), host.events);
    }

    @Test
    public void enablesAndDisablesTheAdapter() {
        assertArrayEquals(new Object[]{"resolve", false}, call(manager::isBluetoothEnabled));
        ReadableMap device = ((ReadableArray) call(manager::enableBluetooth)[1]).getMap(0);
        assertEquals("Printer " + PRINTER, device.getString("name") + " " + device.getString("address"));
        assertArrayEquals(new Object[]{"resolve", true}, call(manager::isBluetoothEnabled));
        call(manager::disableBluetooth);
        assertArrayEquals(new Object[]{"resolve", false}, call(manager::isBluetoothEnabled));
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertEquals("reject", call(manager::enableBluetooth)[0]);
        assertEquals(List.of(constants.get("EVENT_BLUETOOTH_NOT_SUPPORT") + " null"), host.events);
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
        ReadableMap result = (ReadableMap) scan[1];
        assertEquals(PRINTER, result.getArray("paired").getMap(0).getString("address"));
        assertEquals(found.getAddress(), result.getArray("found").getMap(0).getString("address"));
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
        assertArrayEquals(new Object[]{"resolve", false}, call(manager::isDeviceConnected));
        assertNull(call(manager::getConnectedDeviceAddress)[1]);
    }

    @Test
    public void failedConnectionsAndBadAddressesReject() throws IOException {
        host.socket.close();
        assertEquals("reject", call(promise -> manager.connect(PRINTER, promise))[0]);
        assertEquals(List.of("EVENT_UNABLE_CONNECT {device_name=Printer}"), host.events);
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
        assertEquals("reject", call(host.escpos::printerInit)[0]);
        assertEquals("EVENT_CONNECTION_LOST null", host.events.get(1));
        assertArrayEquals(new Object[]{"resolve", false}, call(manager::isDeviceConnected));
    }
}
