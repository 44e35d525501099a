/*
 * Turns bytes into hex digit bytes. encodeTo splits the input into chunks and copies each chunk to
 * the stream. encodeInto writes each byte as two entries of the 16-entry digits table, high nibble
 * first. The constructor also fills reverseTable, which maps a digit byte back to its 4-bit value.
 */
package app.codec;

import java.io.IOException;
import java.io.OutputStream;

public class HexEncoder {
    protected final byte[] digits;
    protected final byte[] reverseTable;

    public HexEncoder() {
        this.digits = new byte[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 97, 98, 99, 100, 101, 102};
        this.reverseTable = new byte[128];
        initTable();
    }

    public int encodeTo(byte[] data, int offset, int length, OutputStream outputStream) throws IOException {
        if (length < 0) {
            return 0;
        }
        // 72 bytes holds the output of one 36-byte chunk, since each input byte yields two; length
        // 100 runs as chunks of 36, 36 and 28, writing 72, 72 and 56 bytes.
        byte[] buffer = new byte[72];
        int remaining = length;
        while (remaining > 0) {
            int chunk = Math.min(36, remaining);
            outputStream.write(buffer, 0, encodeInto(data, offset, chunk, buffer, 0));
            offset += chunk;
            remaining -= chunk;
        }
        // The count is computed, not summed from the writes; a zero length writes nothing and
        // returns 0.
        return length * 2;
    }

    /**
     * No bounds check is made: out needs 2 * length free slots from outOffset, and the return
     * value is always 2 * length.
     */
    public int encodeInto(byte[] data, int offset, int length, byte[] out, int outOffset) {
        int end = length + offset;
        int pos = outOffset;
        while (offset < end) {
            byte value = data[offset];
            byte[] digitTable = this.digits;
            int next = pos + 1;
            // Masking with 255 before the shift keeps a negative byte from sign-extending; for -1
            // it gives 255 >>> 4 = 15 instead of an index far outside the table.
            out[pos] = digitTable[(value & 255) >>> 4];
            pos = next + 1;
            out[next] = digitTable[value & 15];
            offset++;
        }
        return pos - outOffset;
    }

    protected void initTable() {
        int i = 0;
        while (true) {
            byte[] table = this.reverseTable;
            if (i >= table.length) {
                break;
            }
            // -1 marks bytes that are not a digit; the next loop overwrites the entries for the
            // digit bytes.
            table[i] = -1;
            i++;
        }
        int j = 0;
        while (true) {
            byte[] digitTable = this.digits;
            if (j < digitTable.length) {
                this.reverseTable[digitTable[j]] = (byte) j;
                j++;
            } else {
                // upper-case hex letters decode like the lower-case ones
                byte[] table = this.reverseTable;
                table[65] = table[97];
                table[66] = table[98];
                table[67] = table[99];
                table[68] = table[100];
                table[69] = table[101];
                table[70] = table[102];
                return;
            }
        }
    }
}
