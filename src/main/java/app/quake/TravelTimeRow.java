/*
 * Holds one distance entry of the travel-time table with its P and S times in seconds;
 * TravelTimeInterpolator reads the distance and the time for the requested WaveType. Equality and
 * hashing compare all three values with Double.compare, so NaN matches NaN but 0.0 and -0.0
 * differ.
 */
package app.quake;

import kotlin.jvm.internal.Intrinsics;

public final class TravelTimeRow {
    private final double distanceKm;
    private final double pSeconds;
    private final double sSeconds;

    public TravelTimeRow(double distanceKm, double pSeconds, double sSeconds) {
        this.distanceKm = distanceKm;
        this.pSeconds = pSeconds;
        this.sSeconds = sSeconds;
    }

    public final double getDistanceKm() {
        return distanceKm;
    }

    /**
     * Returns pSeconds only for WaveType.P; any other value, which with this enum means S, gets
     * sSeconds.
     */
    public final double travelSecondsFor(WaveType wave) {
        Intrinsics.checkNotNullParameter(wave, "wave");
        return wave == WaveType.P ? this.pSeconds : this.sSeconds;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TravelTimeRow)) {
            return false;
        }
        TravelTimeRow that = (TravelTimeRow) other;
        if (Double.compare(this.distanceKm, that.distanceKm) != 0) {
            return false;
        }
        if (Double.compare(this.pSeconds, that.pSeconds) != 0) {
            return false;
        }
        return Double.compare(this.sSeconds, that.sSeconds) == 0;
    }

    public int hashCode() {
        int result = Double.hashCode(this.distanceKm);
        result = result * 31 + Double.hashCode(this.pSeconds);
        return result * 31 + Double.hashCode(this.sSeconds);
    }

    public String toString() {
        return "TravelTimeRow(distanceKm=" + this.distanceKm + ", pSeconds=" + this.pSeconds + ", sSeconds=" + this.sSeconds + ")";
    }
}
