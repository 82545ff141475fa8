/*
 * Immutable value holder for the inputs of one live-update run. It holds the event id and
 * epicenter name, the hs string, warning and cancel flags, an optional archive start, debug offset
 * and debug value, optional coordinates and a polling flag. equals and hashCode cover all eleven
 * fields, so two instances with equal fields are interchangeable in comparisons and as hash keys.
 */
package app.branelor.notification.live;

import kotlin.jvm.internal.Intrinsics;

final class LiveUpdateOptions {
    private final Long archiveStartAtMillis;
    private final String debugIxbetia;
    private final Long debugOffsetMillis;
    private final String epicenterName;
    private final String eventId;
    private final String hs;
    private final boolean isCancel;
    private final boolean isWarning;
    private final Double latitude;
    private final Double longitude;
    private final boolean pollingIxbetia;

    /**
     * epicenterName, eventId and hs must be non-null, and the Kotlin checks throw at construction
     * otherwise. Every other reference field may be null.
     */
    public LiveUpdateOptions(String epicenterName, String eventId, String hs, boolean isWarning, boolean isCancel, Long archiveStartAtMillis, Long debugOffsetMillis, String debugIxbetia, Double latitude, Double longitude, boolean pollingIxbetia) {
        Intrinsics.checkNotNullParameter(epicenterName, "epicenterName");
        Intrinsics.checkNotNullParameter(eventId, "eventId");
        Intrinsics.checkNotNullParameter(hs, "hs");
        this.epicenterName = epicenterName;
        this.eventId = eventId;
        this.hs = hs;
        this.isWarning = isWarning;
        this.isCancel = isCancel;
        this.archiveStartAtMillis = archiveStartAtMillis;
        this.debugOffsetMillis = debugOffsetMillis;
        this.debugIxbetia = debugIxbetia;
        this.latitude = latitude;
        this.longitude = longitude;
        this.pollingIxbetia = pollingIxbetia;
    }

    public final String getEpicenterName() {
        return this.epicenterName;
    }

    public final String getEventId() {
        return this.eventId;
    }

    public final String getHs() {
        return this.hs;
    }

    public final boolean isWarning() {
        return this.isWarning;
    }

    public final boolean isCancel() {
        return this.isCancel;
    }

    public final Long getArchiveStartAtMillis() {
        return this.archiveStartAtMillis;
    }

    public final Long getDebugOffsetMillis() {
        return this.debugOffsetMillis;
    }

    public final String getDebugIxbetia() {
        return this.debugIxbetia;
    }

    public final Double getLatitude() {
        return this.latitude;
    }

    public final Double getLongitude() {
        return this.longitude;
    }

    public final boolean getPollingIxbetia() {
        return this.pollingIxbetia;
    }

    /**
     * Compares all eleven fields through Intrinsics.areEqual, which uses equals on non-null
     * values. For the coordinates this means 0.0 and -0.0 differ, while NaN equals NaN.
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof LiveUpdateOptions)) {
            return false;
        }
        LiveUpdateOptions liveUpdateOptions = (LiveUpdateOptions) obj;
        if (!Intrinsics.areEqual(this.epicenterName, liveUpdateOptions.epicenterName) || !Intrinsics.areEqual(this.eventId, liveUpdateOptions.eventId) || !Intrinsics.areEqual(this.hs, liveUpdateOptions.hs) || this.isWarning != liveUpdateOptions.isWarning || this.isCancel != liveUpdateOptions.isCancel || !Intrinsics.areEqual(this.archiveStartAtMillis, liveUpdateOptions.archiveStartAtMillis) || !Intrinsics.areEqual(this.debugOffsetMillis, liveUpdateOptions.debugOffsetMillis) || !Intrinsics.areEqual(this.debugIxbetia, liveUpdateOptions.debugIxbetia) || !Intrinsics.areEqual(this.latitude, liveUpdateOptions.latitude) || !Intrinsics.areEqual(this.longitude, liveUpdateOptions.longitude) || this.pollingIxbetia != liveUpdateOptions.pollingIxbetia) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        // Combines the fields with multiplier 31 in the same order equals checks them, and a null
        // field contributes 0. Double.hashCode agrees with Double.equals, so equal instances hash
        // equally.
        int result = ((((((((this.epicenterName.hashCode() * 31) + this.eventId.hashCode()) * 31) + this.hs.hashCode()) * 31) + Boolean.hashCode(this.isWarning)) * 31) + Boolean.hashCode(this.isCancel)) * 31;
        result = (result + (this.archiveStartAtMillis != null ? this.archiveStartAtMillis.hashCode() : 0)) * 31;
        result = (result + (this.debugOffsetMillis != null ? this.debugOffsetMillis.hashCode() : 0)) * 31;
        result = (result + (this.debugIxbetia != null ? this.debugIxbetia.hashCode() : 0)) * 31;
        result = (result + (this.latitude != null ? this.latitude.hashCode() : 0)) * 31;
        return ((result + (this.longitude != null ? this.longitude.hashCode() : 0)) * 31) + Boolean.hashCode(this.pollingIxbetia);
    }

    public String toString() {
        // The text includes the debug values and coordinates as they are.
        return "LiveUpdateOptions(epicenterName=" + this.epicenterName + ", eventId=" + this.eventId + ", hs=" + this.hs + ", isWarning=" + this.isWarning + ", isCancel=" + this.isCancel + ", archiveStartAtMillis=" + this.archiveStartAtMillis + ", debugOffsetMillis=" + this.debugOffsetMillis + ", debugIxbetia=" + this.debugIxbetia + ", latitude=" + this.latitude + ", longitude=" + this.longitude + ", pollingIxbetia=" + this.pollingIxbetia + ')';
    }
}
