/*
 * Names the P and S waves whose times TravelTimeRow keeps.
 */
package app.quake;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum WaveType {
    P,
    S;

    private static final EnumEntries<WaveType> entries = EnumEntriesKt.enumEntries(values());
}
