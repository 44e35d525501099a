/*
 * Decodes UTF-8 bytes into UTF-16 chars with a table-driven state machine. The static block builds
 * a per-lead-byte entry table and a transition table. decodeRange walks the input, storing single
 * bytes as they are and running multi-byte sequences through the transitions. It returns the
 * number of chars written, or -1 when a sequence is malformed or truncated or the output array
 * runs out of room.
 */
package app.codec;

public abstract class Utf8Decoder {
    // high byte: initial code point bits of the lead byte, low byte: start state
    private static final short[] stateTable;
    /**
     * One row of 16 entries per state (0, 16, up to 96), picked by the high nibble of a
     * continuation byte; -1 ends a sequence as accepted and -2 rejects it.
     */
    private static final byte[] transitionTable;

    static {
        // Sorts the 128 lead-byte indexes into classes, and each class selects a mask and a start
        // state from the arrays below.
        byte[] byteClass = new byte[128];
        stateTable = new short[128];
        transitionTable = new byte[112];
        fill(byteClass, 0, 15, (byte) 1);
        fill(byteClass, 16, 31, (byte) 2);
        fill(byteClass, 32, 63, (byte) 3);
        fill(byteClass, 64, 65, (byte) 0);
        fill(byteClass, 66, 95, (byte) 4);
        fill(byteClass, 96, 96, (byte) 5);
        fill(byteClass, 97, 108, (byte) 6);
        fill(byteClass, 109, 109, (byte) 7);
        fill(byteClass, 110, 111, (byte) 6);
        fill(byteClass, 112, 112, (byte) 8);
        fill(byteClass, 113, 115, (byte) 9);
        fill(byteClass, 116, 116, (byte) 10);
        fill(byteClass, 117, 127, (byte) 0);
        // Every transition starts as a reject, so only the ranges set afterwards are legal.
        fill(transitionTable, 0, 111, (byte) -2);
        fill(transitionTable, 8, 11, (byte) -1);
        fill(transitionTable, 24, 27, (byte) 0);
        fill(transitionTable, 40, 43, (byte) 16);
        fill(transitionTable, 58, 59, (byte) 0);
        fill(transitionTable, 72, 73, (byte) 0);
        fill(transitionTable, 89, 91, (byte) 16);
        fill(transitionTable, 104, 104, (byte) 16);
        byte[] leadMasks = {0, 0, 0, 0, 31, 15, 15, 15, 7, 7, 7};
        byte[] initialStates = {-2, -2, -2, -2, 0, 48, 16, 64, 80, 32, 96};
        for (int i = 0; i < 128; i++) {
            byte cls = byteClass[i];
            // Classes 0 to 3 have mask 0 and start state -2, so their lead bytes are rejected
            // before any continuation byte is read.
            stateTable[i] = (short) ((initialStates[cls] | ((leadMasks[cls] & i) << 8)) & 65535);
        }
    }

    /**
     * Both bounds are inclusive.
     */
    private static void fill(byte[] table, int from, int to, byte value) {
        while (from <= to) {
            table[from] = value;
            from++;
        }
    }

    public static int decodeRange(byte[] data, int offset, int length, char[] out) {
        byte next;
        int end = offset + length;
        int count = 0;
        while (offset < end) {
            int pos = offset + 1;
            byte lead = data[offset];
            // Non-negative bytes are single-byte characters and go straight to out.
            if (lead >= 0) {
                if (count >= out.length) {
                    return -1;
                }
                out[count] = (char) lead;
                count++;
                offset = pos;
            } else {
                // A negative lead byte is indexed by its low 7 bits, which is why the table has
                // only 128 entries.
                short entry = stateTable[lead & Byte.MAX_VALUE];
                int codePoint = entry >>> 8;
                byte state = (byte) entry;
                while (state >= 0) {
                    // A sequence cut off by end yields -1 rather than a partial character.
                    if (pos >= end) {
                        return -1;
                    }
                    int following = pos + 1;
                    next = data[pos];
                    // Each continuation byte shifts the code point left and adds its low 6 bits.
                    codePoint = (codePoint << 6) | (next & 63);
                    state = transitionTable[state + ((next & 255) >>> 4)];
                    pos = following;
                }
                if (state == -2) {
                    return -1;
                }
                if (codePoint <= 65535) {
                    if (count >= out.length) {
                        return -1;
                    }
                    out[count] = (char) codePoint;
                    count++;
                } else {
                    // A pair needs two free slots, so count must be at most out.length - 2.
                    if (count >= out.length - 1) {
                        return -1;
                    }
                    // encode as a surrogate pair
                    int low = count + 1;
                    // For code point 128512 this gives (128512 >>> 10) + 55232 = 55357, and below
                    // (128512 & 1023) | 56320 = 56832.
                    out[count] = (char) ((codePoint >>> 10) + 55232);
                    count += 2;
                    out[low] = (char) ((codePoint & 1023) | 56320);
                }
                offset = pos;
            }
        }
        // A zero length returns 0; slots in out past count are left untouched.
        return count;
    }

    public static int decodeAll(byte[] data, char[] out) {
        return decodeRange(data, 0, data.length, out);
    }
}
