/*
 * Checks Hex and Utf8Decoder as the assertions read them. Hex gives two lowercase digits per byte,
 * high nibble first; encodeRange takes an offset and a length, and a range past the end raises
 * CodecException wrapping IndexOutOfBoundsException. Utf8Decoder returns the number of chars
 * written, or -1.
 */
package app.codec;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CodecTest {
    @Test
    public void hexEncodesHighNibbleFirst() {
        byte[] data = {0, 15, (byte) 0xAB, (byte) 0xFF};
        assertEquals("000fabff", new String(Hex.encode(data), UTF_8));
        assertEquals("0fab", new String(Hex.encodeRange(data, 1, 2), UTF_8));
        assertEquals(200, Hex.encode(new byte[100]).length);
        assertTrue(assertThrows(CodecException.class, () -> Hex.encodeRange(data, 3, 2)).getCause() instanceof IndexOutOfBoundsException);
    }

    @Test
    public void utf8DecodesOneToFourByteSequences() {
        byte[] text = "a\u00e9\u20ac\ud83d\ude00".getBytes(UTF_8);
        char[] out = new char[5];
        // The four-byte emoji decodes to a surrogate pair, so four code points give 5 chars.
        assertEquals(5, Utf8Decoder.decodeAll(text, out));
        assertEquals("a\u00e9\u20ac\ud83d\ude00", new String(out));
        // Bytes 3 to 5 hold the three-byte euro sign, after "a" (1 byte) and "é" (2 bytes), so the
        // range yields one char.
        assertEquals(1, Utf8Decoder.decodeRange(text, 3, 3, out));
        for (byte[] bad : new byte[][]{{(byte) 0xFF}, {(byte) 0xC3, 0x41}, {(byte) 0xE2, (byte) 0x82}}) {
            // An invalid lead byte, a missing continuation byte and a truncated sequence each give
            // -1.
            assertEquals(-1, Utf8Decoder.decodeAll(bad, out));
        }
        // An output array one char too short also gives -1.
        assertEquals(-1, Utf8Decoder.decodeAll(text, new char[4]));
    }
}
