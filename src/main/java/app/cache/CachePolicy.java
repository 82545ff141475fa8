/*
 * Four cache policies; entries exposes values() as Kotlin enum entries.
 */
package app.cache;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum CachePolicy {
    DEFAULT,
    RELOAD,
    FORCE_CACHE,
    ONLY_IF_CACHED;

    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());
}
