package app.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class CodecTest {
    private static final byte[] DATA = {0, 15, 16, (byte) 0xAB, 0x7F, (byte) 0xFF};

    @Test
    public void hexEncodesHighNibbleFirst() throws Exception {
        assertEquals("000f10ab7fff", new String(Hex.encode(DATA), StandardCharsets.US_ASCII));
        assertEquals("10ab", new String(Hex.encodeRange(DATA, 2, 2), StandardCharsets.US_ASCII));
        byte[] big = new byte[100];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertEquals(200, new HexEncoder().encodeTo(big, 0, 100, out));
        assertEquals(200, out.size());
        byte[] into = new byte[5];
        assertEquals(4, new HexEncoder().encodeInto(DATA, 3, 2, into, 1));
        assertArrayEquals("\0ab7f".getBytes(StandardCharsets.US_ASCII), into);
    }

    @Test
    public void hexOutOfRangeIsCodecExceptionWithCause() {
        try {
            Hex.encodeRange(DATA, 4, 5);
            fail();
        } catch (CodecException e) {
            assertTrue(e.getCause() instanceof ArrayIndexOutOfBoundsException);
        }
    }

    @Test
    public void utf8DecodesOneToFourByteSequences() {
        String text = "a\u00e9\u20ac\ud83d\ude00";
        char[] out = new char[5];
        assertEquals(5, Utf8Decoder.decodeAll(text.getBytes(StandardCharsets.UTF_8), out));
        assertEquals(text, new String(out));
        assertEquals(1, Utf8Decoder.decodeRange(text.getBytes(StandardCharsets.UTF_8), 1, 2, out));
        assertEquals('\u00e9', out[0]);
    }

    @Test
    public void utf8RejectsInvalidTruncatedAndShortOutput() {
        assertEquals(-1, Utf8Decoder.decodeAll(new byte[]{(byte) 0xFF}, new char[4]));
        assertEquals(-1, Utf8Decoder.decodeAll(new byte[]{(byte) 0xC3, 0x41}, new char[4]));
        assertEquals(-1, Utf8Decoder.decodeAll(new byte[]{(byte) 0xE2, (byte) 0x82}, new char[4]));
        assertEquals(-1, Utf8Decoder.decodeAll("ab".getBytes(StandardCharsets.UTF_8), new char[1]));
        assertEquals(-1, Utf8Decoder.decodeAll("\ud83d\ude00".getBytes(StandardCharsets.UTF_8), new char[1]));
    }
}
