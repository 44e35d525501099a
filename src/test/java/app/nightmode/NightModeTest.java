/*
 * Reads NightMode's private static $ENTRIES field by reflection and expects the constants INHERIT,
 * LIGHT and DARK in that order.
 */
package app.nightmode;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;

public class NightModeTest {
    @Test
    public void entriesHoldConstantsInDeclarationOrder() throws Exception {
        Field entries = NightMode.class.getDeclaredField("$ENTRIES");
        entries.setAccessible(true);
        // get(null) works because the field is static; setAccessible is needed because it is
        // private.
        assertEquals(List.of(NightMode.INHERIT, NightMode.LIGHT, NightMode.DARK), entries.get(null));
    }
}
