package cn.fenmenia.bluetooth;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.List;

public class BluetoothPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext context) {
        BluetoothConnection connection = new BluetoothConnection(context);
        return List.of(new BluetoothManagerModule(context, connection),
                new BluetoothEscposPrinterModule(context, connection),
                new BluetoothTscPrinterModule(context, connection));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext context) {
        return List.of();
    }
}
