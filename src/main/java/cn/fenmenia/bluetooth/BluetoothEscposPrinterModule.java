/*
 * Builds receipt-printer command bytes from calls made by the React side and writes each batch
 * through the shared BluetoothManagerModule, which settles the promise. Every command goes through
 * send, which flattens byte arrays and single numeric bytes into one buffer, so a call reaches the
 * socket whole or not at all. Text calls pass through print, which prepends optional setting
 * commands and encodes the text. Pictures go through raster, which the label module reuses.
 * deviceWidth is the only mutable state: setWidth changes it and printPic falls back to it.
 */
package cn.fenmenia.bluetooth;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.Function;

public class BluetoothEscposPrinterModule extends NativeBluetoothEscposPrinterSpec {
    private final BluetoothManagerModule printer;
    /**
     * Default picture width in dots when printPic gets no width option; it starts equal to the
     * exported width58 value.
     */
    private int deviceWidth = 384;

    BluetoothEscposPrinterModule(ReactApplicationContext context, BluetoothManagerModule printer) {
        super(context);
        this.printer = printer;
    }

    @Override
    protected Map<String, Object> getTypedExportedConstants() {
        // Exported dot widths for the two paper sizes; 384 is also the starting deviceWidth.
        return Map.of("width58", 384, "width80", 576);
    }

    // a base64 image scaled to width dots, a bit a dot (1 dark) after left dots, or null
    static byte[] raster(String image, int width, int left) {
        Bitmap bitmap;
        // Bad base64 throws here, and bytes that form no image make decodeByteArray return null;
        // both end as null, which callers turn into INVALID_IMAGE.
        try {
            byte[] data = Base64.decode(image, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (bitmap == null) {
            return null;
        }
        // Keeps the aspect ratio with integer division and at least one row: a 16×2 source scaled
        // to 8 wide gives 2*8/16 = 1 row.
        int height = Math.max(1, bitmap.getHeight() * width / bitmap.getWidth());
        bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        // Each row includes the left margin and is padded to whole bytes: left 8 and width 16 give
        // (8+16+7)/8 = 3 bytes.
        int rowBytes = (left + width + 7) / 8;
        byte[] dots = new byte[rowBytes * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int color = bitmap.getPixel(x, y);
                // The weights sum to 1000, so a dot is dark when the weighted channel average is
                // below 128.
                if (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114 < 128000) {
                    // Bits fill most significant first: dot x lands in byte (left+x)/8 at bit
                    // 7-(left+x)%8. So with left 8, dot 0 sets the top bit of the second byte.
                    dots[y * rowBytes + (left + x) / 8] |= (byte) (0x80 >> ((left + x) % 8));
                }
            }
        }
        return dots;
    }

    /**
     * Null options or a missing key give the fallback; below, -1 means the option was not set.
     */
    private static int option(ReadableMap options, String key, int fallback) {
        return options != null && options.hasKey(key) ? options.getInt(key) : fallback;
    }

    /**
     * Byte arrays are copied whole. Any other part must be a Number and adds only its low eight
     * bits, so doubles from React are truncated and 300 becomes 0x2C. A part of any other type
     * throws before anything is written.
     */
    private void send(Promise promise, Object... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object part : parts) {
            if (part instanceof byte[] bytes) {
                out.writeBytes(bytes);
            } else {
                out.write(((Number) part).intValue());
            }
        }
        printer.write(out.toByteArray(), promise);
    }

    private void print(Function<Charset, String> text, ReadableMap options, Promise promise) {
        int codepage = option(options, "codepage", -1);
        int widthTimes = option(options, "widthtimes", -1);
        int heightTimes = option(options, "heighttimes", -1);
        int fontType = option(options, "fonttype", -1);
        // Text encoding defaults to GBK when there is no encoding key; an unknown charset name
        // makes Charset.forName throw.
        Charset charset = Charset.forName(options != null && options.hasKey("encoding") ? options.getString("encoding") : "GBK");
        // Each setting is emitted only when its option is at least 0. For size, a missing
        // dimension counts as 0 and width goes in the high nibble: widthtimes 1 and heighttimes 2
        // give 0x12. The text bytes always come last.
        send(promise, codepage < 0 ? new byte[0] : new byte[]{0x1B, 0x74, (byte) codepage},
                widthTimes < 0 && heightTimes < 0 ? new byte[0] : new byte[]{0x1D, 0x21, (byte) (Math.max(widthTimes, 0) << 4 | Math.max(heightTimes, 0))},
                fontType < 0 ? new byte[0] : new byte[]{0x1B, 0x4D, (byte) fontType}, text.apply(charset).getBytes(charset));
    }

    @Override
    public void printText(String text, ReadableMap options, Promise promise) {
        // The text is the same for every charset; print does the encoding.
        print(charset -> text, options, promise);
    }

    @Override
    public void printColumn(ReadableArray widths, ReadableArray aligns, ReadableArray texts, ReadableMap options, Promise promise) {
        // The three arrays must pair up column by column; otherwise nothing is sent.
        if (widths.size() != aligns.size() || widths.size() != texts.size()) {
            promise.reject("INVALID_COLUMNS", "Columns differ in length");
            return;
        }
        print(charset -> {
            // Holds what is left of each column's text; each pass of the do loop prints one line
            // and cuts the printed prefix off.
            String[] rest = texts.toArrayList().toArray(new String[0]);
            StringBuilder text = new StringBuilder();
            // Repeats until every column is empty, and still prints one line when all texts start
            // empty. Example: widths 3,4,4 with "价格","abcdef","x" give "价 abcdx   " and then "格
            // ef    ".
            do {
                for (int i = 0; i < rest.length; i++) {
                    int end = 0;
                    // Grows the prefix while the next character still fits the column's byte width
                    // in this charset. The first character is always taken, so every pass makes
                    // progress even when one character is wider than the column. Example: "价格" in
                    // width 3 under GBK takes "价" (2 bytes) and stops, since "价格" is 4 bytes.
                    while (end < rest[i].length() && (end == 0 || rest[i].substring(0, end + 1).getBytes(charset).length <= widths.getInt(i))) {
                        end++;
                    }
                    // Padding is counted in encoded bytes, so a two-byte character uses two
                    // columns of width.
                    int pad = widths.getInt(i) - rest[i].substring(0, end).getBytes(charset).length;
                    // Integer division sends odd centre padding to the right: pad 1 gives 0 spaces
                    // before and 1 after.
                    int before = aligns.getInt(i) * pad / 2; // 0 left, 1 centre, 2 right
                    text.append(" ".repeat(before)).append(rest[i], 0, end).append(" ".repeat(pad - before));
                    // An exhausted column becomes empty, and later lines print it as spaces the
                    // width of the column.
                    rest[i] = rest[i].substring(end);
                }
                text.append('\n');
            } while (!String.join("", rest).isEmpty());
            return text.toString();
        }, options, promise);
    }

    @Override
    public void printPic(String image, ReadableMap options, Promise promise) {
        // A missing width uses whatever setWidth last stored.
        int width = option(options, "width", deviceWidth);
        int left = option(options, "left", 0);
        // Bad input is rejected without sending anything.
        byte[] dots = raster(image, width, left);
        if (dots == null) {
            promise.reject("INVALID_IMAGE", "Bad image");
            return;
        }
        // Uses the same formula as raster so the header matches the data; the height follows from
        // the array length.
        int rowBytes = (left + width + 7) / 8;
        int height = dots.length / rowBytes;
        // After mode byte 0, the header gives row bytes and row count, each as a low byte then a
        // high byte: rowBytes 3 and height 2 give 03 00 02 00.
        send(promise, 0x1D, 0x76, 0x30, 0, rowBytes, rowBytes >> 8, height, height >> 8, dots);
    }

    @Override
    public void printQRCode(String content, double size, double correctionLevel, Promise promise) {
        byte[] data = content.getBytes(StandardCharsets.UTF_8);
        // The length field also counts the three bytes 0x31 0x50 0x30 that come before the data in
        // that block, so "hi" gives 5.
        int length = data.length + 3;
        // Each block carries a two-byte length, low byte first. correctionLevel is added to 0x30
        // as a double and send keeps the low byte, so 3 becomes 0x33.
        send(promise, 0x1D, 0x28, 0x6B, 4, 0, 0x31, 0x41, 0x32, 0, 0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x43, size,
                0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x45, 0x30 + correctionLevel,
                0x1D, 0x28, 0x6B, length, length >> 8, 0x31, 0x50, 0x30, data, 0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x51, 0x30);
    }

    @Override
    public void printBarCode(String content, double type, double width, double height, double fontType, double fontPosition, Promise promise) {
        byte[] data = content.getBytes(StandardCharsets.US_ASCII);
        // The byte count goes in one byte just before the data: "12" sends 02 31 32.
        send(promise, 0x1D, 0x77, width, 0x1D, 0x68, height, 0x1D, 0x66, fontType, 0x1D, 0x48, fontPosition,
                0x1D, 0x6B, type, data.length, data);
    }

    @Override
    public void setWidth(double width, Promise promise) {
        // The cast truncates the value; later printPic calls without a width option use it.
        deviceWidth = (int) width;
        promise.resolve(null);
    }

    @Override
    public void printerInit(Promise promise) {
        send(promise, 0x1B, 0x40);
    }

    @Override
    public void printAndFeed(double lines, Promise promise) {
        send(promise, 0x1B, 0x64, lines);
    }

    @Override
    public void printerLeftSpace(double space, Promise promise) {
        // Sends the amount as a low byte then a high byte: 300 gives 2C 01.
        send(promise, 0x1D, 0x4C, space, (int) space >> 8);
    }

    @Override
    public void printerLineSpace(double space, Promise promise) {
        send(promise, 0x1B, 0x33, space);
    }

    @Override
    public void printerUnderLine(double line, Promise promise) {
        send(promise, 0x1B, 0x2D, line);
    }

    @Override
    public void printerAlign(double align, Promise promise) {
        send(promise, 0x1B, 0x61, align);
    }

    @Override
    public void setBlob(double weight, Promise promise) {
        send(promise, 0x1B, 0x45, weight);
    }

    @Override
    public void rotate(double rotation, Promise promise) {
        send(promise, 0x1B, 0x56, rotation);
    }

    @Override
    public void openDrawer(double pin, double onTime, double offTime, Promise promise) {
        send(promise, 0x1B, 0x70, pin, onTime, offTime);
    }

    @Override
    public void cutOnePoint(Promise promise) {
        // Sends the same bytes as printerCut with mode 1.
        send(promise, 0x1D, 0x56, 1);
    }

    @Override
    public void printerCut(double mode, Promise promise) {
        send(promise, 0x1D, 0x56, mode);
    }

    @Override
    public void printerBeep(double times, double duration, Promise promise) {
        send(promise, 0x1B, 0x42, times, duration);
    }

    @Override
    public void selfTest(Promise promise) {
        send(promise, 0x1D, 0x28, 0x41, 2, 0, 0, 2);
    }
}
