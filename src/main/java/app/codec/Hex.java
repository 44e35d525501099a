/*
 * Static hex encoding over one shared HexEncoder: encodeRange streams the chosen range into a
 * growable byte buffer and returns its bytes, two output bytes per input byte.
 */
package app.codec;

import java.io.ByteArrayOutputStream;

public abstract class Hex {
    private static final HexEncoder encoder = new HexEncoder();

    public static byte[] encode(byte[] data) {
        return encodeRange(data, 0, data.length);
    }

    public static byte[] encodeRange(byte[] data, int offset, int length) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            encoder.encodeTo(data, offset, length, byteArrayOutputStream);
            return byteArrayOutputStream.toByteArray();
        } catch (Exception e) {
            throw new CodecException("exception encoding Hex string: " + e.getMessage(), e);
        }
    }
}
