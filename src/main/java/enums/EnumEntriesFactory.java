package enums;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public final class EnumEntriesFactory {
    public static <E extends Enum<E>> EnumEntries<E> create(E[] entries) {
        return EnumEntriesKt.enumEntries(entries);
    }
}
