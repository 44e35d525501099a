package app.nightmode;

import enums.EnumEntriesFactory;
import kotlin.enums.EnumEntries;

/**
 * Built once from values(); holds every constant in declaration order.
 */
public enum NightMode {
    INHERIT,
    LIGHT,
    DARK;

    private static final EnumEntries $ENTRIES = EnumEntriesFactory.create(values());
}
