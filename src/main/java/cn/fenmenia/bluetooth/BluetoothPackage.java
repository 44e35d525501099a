/*
 * Registers the bridge modules. One BluetoothManagerModule is created and handed to both printer
 * modules, so all three share one connection and each printer writes through the socket that the
 * manager opened. It adds no view managers.
 */
package cn.fenmenia.bluetooth;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.List;

public class BluetoothPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext context) {
        // The same manager instance is passed to both printers; a second manager would have its
        // own, unconnected socket.
        BluetoothManagerModule manager = new BluetoothManagerModule(context);
        return List.of(manager, new BluetoothEscposPrinterModule(context, manager), new BluetoothTscPrinterModule(context, manager));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext context) {
        return List.of();
    }
}
