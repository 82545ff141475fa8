/*
 * Holds a region code together with the latitude and longitude it was resolved for, as an
 * immutable value. Equality and hashing use all three fields, and a null code is rejected when the
 * object is built.
 */
package app.location;

import kotlin.jvm.internal.Intrinsics;

public final class GeocodeResult {
    private final String code;
    private final double latitude;
    private final double longitude;

    public GeocodeResult(String code, double latitude, double longitude) {
        super();
        Intrinsics.checkNotNullParameter(code, "code");
        this.code = code;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public final String getCode() {
        return this.code;
    }

    public final double getLatitude() {
        return this.latitude;
    }

    public final double getLongitude() {
        return this.longitude;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof GeocodeResult)) {
            return false;
        }
        GeocodeResult that = (GeocodeResult) other;
        if (!Intrinsics.areEqual(this.code, that.code)) {
            return false;
        }
        // Double.compare rather than == makes NaN equal to itself and 0.0 differ from -0.0. This
        // agrees with Double.hashCode below, so objects that compare equal also hash alike.
        if (Double.compare(this.latitude, that.latitude) != 0) {
            return false;
        }
        if (Double.compare(this.longitude, that.longitude) != 0) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return (((this.code.hashCode() * 31 + Double.hashCode(this.latitude)) * 31) + Double.hashCode(this.longitude));
    }

    @Override
    public String toString() {
        return "GeocodeResult(code=" + this.code + ", lat=" + this.latitude + ", lon=" + this.longitude + ")";
    }
}
