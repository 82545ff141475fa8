/*
 * Holds one reading's latitude, longitude and intensity and builds its EEWLocation once, with a
 * null third argument, so callers such as MagnitudeEstimator can measure distance to it. Equality
 * and hashing use only the three numbers and compare them with Double.compare, so NaN equals NaN
 * while 0.0 and -0.0 differ. The derived location takes no part in equality.
 */
package app.quake;

public final class EewObservation {
    private final double intensity;
    private final EEWLocation location;
    private final double latitude;
    private final double longitude;

    public EewObservation(double latitude, double longitude, double intensity) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.intensity = intensity;
        this.location = new EEWLocation(latitude, longitude, null);
    }

    public final double getIntensity() {
        return intensity;
    }

    public final EEWLocation getLocation() {
        return location;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof EewObservation)) {
            return false;
        }
        EewObservation that = (EewObservation) other;
        if (Double.compare(this.latitude, that.latitude) != 0) {
            return false;
        }
        if (Double.compare(this.longitude, that.longitude) != 0) {
            return false;
        }
        return Double.compare(this.intensity, that.intensity) == 0;
    }

    public int hashCode() {
        int result = Double.hashCode(this.latitude);
        result = result * 31 + Double.hashCode(this.longitude);
        return result * 31 + Double.hashCode(this.intensity);
    }

    public String toString() {
        return "EEWObservation(latitude=" + this.latitude + ", longitude=" + this.longitude + ", intensity=" + this.intensity + ")";
    }
}
