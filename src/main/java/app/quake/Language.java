/*
 * Declares the two language constants, JA and EN.
 */
package app.quake;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum Language {
    JA,
    EN;

    private static final EnumEntries<Language> entries = EnumEntriesKt.enumEntries(values());
}
