/*
 * Three night-mode settings; $ENTRIES holds the Kotlin enum entries list built from values().
 */
package app.nightmode;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum NightMode {
    INHERIT,
    LIGHT,
    DARK;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
}
