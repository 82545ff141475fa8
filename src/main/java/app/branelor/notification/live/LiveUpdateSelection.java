/*
 * Immutable pair of a LiveUpdateCalculation and an IxbetiaObservation, both required non-null at
 * construction. Equality and hashing are derived from the two members.
 */
package app.branelor.notification.live;

import ixbetia.IxbetiaObservation;

import kotlin.jvm.internal.Intrinsics;

final class LiveUpdateSelection {
    private final LiveUpdateCalculation calculation;
    private final IxbetiaObservation update;

    public LiveUpdateSelection(LiveUpdateCalculation calculation, IxbetiaObservation update) {
        Intrinsics.checkNotNullParameter(calculation, "calculation");
        Intrinsics.checkNotNullParameter(update, "update");
        this.calculation = calculation;
        this.update = update;
    }

    public final LiveUpdateCalculation getCalculation() {
        return this.calculation;
    }

    public final IxbetiaObservation getUpdate() {
        return this.update;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof LiveUpdateSelection)) {
            return false;
        }
        LiveUpdateSelection liveUpdateSelection = (LiveUpdateSelection) obj;
        if (!Intrinsics.areEqual(this.calculation, liveUpdateSelection.calculation) || !Intrinsics.areEqual(this.update, liveUpdateSelection.update)) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        // Follows the 31-multiplier pattern, so the result depends entirely on the members' own
        // hashCode, just as equals depends on their equals.
        return (this.calculation.hashCode() * 31) + this.update.hashCode();
    }

    public String toString() {
        return "LiveUpdateSelection(calculation=" + this.calculation + ", update=" + this.update + ')';
    }
}
