/*
 * Expects both payload classes to return a zero-length array, whatever raw bytes they were built
 * with.
 */
package app.encoding;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PayloadTest {
    @Test
    public void bothPayloadsSupplyEmptyLatinBytes() {
        assertEquals(0, new EmptyLatinPayload(new byte[]{1}).getEmptyBytes().length);
        assertEquals(0, new EmptyLatinPayloadAlt(new byte[]{1}).getEmptyBytes().length);
    }
}
