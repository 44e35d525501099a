/*
 * Builds one label as text command lines plus raw bitmap data, and writes it in a single call
 * through the shared manager connection. Header lines appear only for keys present in options,
 * then CLS, then drawing commands grouped by kind in a fixed order, then PRINT 1 and an optional
 * sound. Values are formatted by fields, and every line is GBK-encoded with a CRLF ending.
 */
package cn.fenmenia.bluetooth;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public class BluetoothTscPrinterModule extends NativeBluetoothTscPrinterSpec {
    private static final Charset GBK = Charset.forName("GBK");

    private final BluetoothManagerModule printer;

    BluetoothTscPrinterModule(ReactApplicationContext context, BluetoothManagerModule printer) {
        super(context);
        this.printer = printer;
    }

    private static String fields(ReadableMap map, String... keys) {
        // Strings are wrapped in quotes as they stand. Numbers are read as doubles with a trailing
        // ".0" removed, so 40 becomes "40" while 30.5 stays "30.5".
        return Stream.of(keys).map(key -> map.getType(key) == ReadableType.String ? '"' + map.getString(key) + '"'
                : String.valueOf(map.getDouble(key)).replaceAll("\\.0$", "")).collect(Collectors.joining(","));
    }

    private static List<ReadableMap> items(ReadableMap options, String key) {
        // A missing key gives an empty list, so that kind draws nothing.
        ReadableArray array = options.hasKey(key) ? options.getArray(key) : new JavaOnlyArray();
        return IntStream.range(0, array.size()).mapToObj(array::getMap).toList();
    }

    private static void line(ByteArrayOutputStream label, String command) {
        label.writeBytes((command + "\r\n").getBytes(GBK));
    }

    @Override
    public void printLabel(ReadableMap options, Promise promise) {
        ByteArrayOutputStream label = new ByteArrayOutputStream();
        // SIZE needs both keys; either one alone writes no SIZE line.
        if (options.hasKey("width") && options.hasKey("height")) {
            line(label, "SIZE " + fields(options, "width") + " mm," + fields(options, "height") + " mm");
        }
        if (options.hasKey("gap")) {
            line(label, "GAP " + fields(options, "gap") + " mm,0 mm");
        }
        if (options.hasKey("direction")) {
            line(label, "DIRECTION " + fields(options, "direction"));
        }
        if (options.hasKey("reference")) {
            ReadableArray reference = options.getArray("reference");
            // Only the first two entries are read.
            line(label, "REFERENCE " + reference.getInt(0) + "," + reference.getInt(1));
        }
        if (options.hasKey("tear")) {
            line(label, "SET TEAR " + (options.getBoolean("tear") ? "ON" : "OFF"));
        }
        line(label, "CLS");
        for (ReadableMap text : items(options, "text")) {
            line(label, "TEXT " + fields(text, "x", "y", "fonttype", "rotation", "xscale", "yscale", "text"));
        }
        for (ReadableMap qrcode : items(options, "qrcode")) {
            // The level string goes in unquoted, between the coordinates and the width.
            line(label, "QRCODE " + fields(qrcode, "x", "y") + "," + qrcode.getString("level") + ","
                    + fields(qrcode, "width") + ",A," + fields(qrcode, "rotation", "code"));
        }
        for (ReadableMap barcode : items(options, "barcode")) {
            line(label, "BARCODE " + fields(barcode, "x", "y", "type", "height", "readable", "rotation", "narrow", "wide", "code"));
        }
        for (ReadableMap image : items(options, "image")) {
            int width = image.getInt("width");
            // Reuses the receipt raster with no left margin.
            byte[] dots = BluetoothEscposPrinterModule.raster(image.getString("image"), width, 0);
            if (dots == null) {
                promise.reject("INVALID_IMAGE", "Bad image");
                // Returns before the write, so no part of the label is sent.
                return;
            }
            // TSPL prints the dots whose bit is 0
            for (int i = 0; i < dots.length; i++) {
                dots[i] = (byte) ~dots[i];
            }
            // With width 16 a row is 2 bytes, so a 4-byte raster gives height 2.
            int rowBytes = (width + 7) / 8;
            label.writeBytes(("BITMAP " + fields(image, "x", "y") + "," + rowBytes + "," + dots.length / rowBytes + ","
                    + fields(image, "mode") + ",").getBytes(GBK));
            label.writeBytes(dots);
            // Ends the binary data with a CRLF so the next command starts on its own line.
            line(label, "");
        }
        // PRINT 1 comes after all drawing commands, so everything above is on the printed label.
        line(label, "PRINT 1");
        if (options.hasKey("sound") && options.getBoolean("sound")) {
            line(label, "SOUND 2,100");
        }
        // When nothing is connected, write rejects and the whole label is discarded.
        printer.write(label.toByteArray(), promise);
    }
}
