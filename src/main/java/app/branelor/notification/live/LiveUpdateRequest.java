/*
 * Immutable value holder pairing the notification content with what is needed to keep updating it.
 * It holds the event id, hs, an optional archive start, debug offset and coordinates, a polling
 * flag and a replay start instant. copy builds a fully specified new instance, and copy$default
 * keeps the fields selected by a mask. equals and hashCode cover all nine fields.
 */
package app.branelor.notification.live;

import kotlin.jvm.internal.Intrinsics;

final class LiveUpdateRequest {
    private final Long archiveStartAtMillis;
    private final LiveUpdateContent content;
    private final Long debugOffsetMillis;
    private final String eventId;
    private final String hs;
    private final Double latitude;
    private final Double longitude;
    private final boolean pollingIxbetia;
    /**
     * Kept as a primitive long, so it has no absent state and 0 is an ordinary value.
     */
    private final long replayStartedAtElapsedRealtime;

    /**
     * content, eventId and hs must be non-null and throw at construction otherwise. The Long and
     * Double fields may be null.
     */
    public LiveUpdateRequest(LiveUpdateContent content, String eventId, String hs, Long archiveStartAtMillis, Long debugOffsetMillis, Double latitude, Double longitude, boolean pollingIxbetia, long replayStartedAtElapsedRealtime) {
        Intrinsics.checkNotNullParameter(content, "content");
        Intrinsics.checkNotNullParameter(eventId, "eventId");
        Intrinsics.checkNotNullParameter(hs, "hs");
        this.content = content;
        this.eventId = eventId;
        this.hs = hs;
        this.archiveStartAtMillis = archiveStartAtMillis;
        this.debugOffsetMillis = debugOffsetMillis;
        this.latitude = latitude;
        this.longitude = longitude;
        this.pollingIxbetia = pollingIxbetia;
        this.replayStartedAtElapsedRealtime = replayStartedAtElapsedRealtime;
    }

    public final LiveUpdateContent getContent() {
        return this.content;
    }

    public final String getEventId() {
        return this.eventId;
    }

    public final String getHs() {
        return this.hs;
    }

    public final Long getArchiveStartAtMillis() {
        return this.archiveStartAtMillis;
    }

    public final Long getDebugOffsetMillis() {
        return this.debugOffsetMillis;
    }

    public final Double getLatitude() {
        return this.latitude;
    }

    public final Double getLongitude() {
        return this.longitude;
    }

    public final boolean isPollingIxbetia() {
        return this.pollingIxbetia;
    }

    public final long getReplayStartedAtElapsedRealtime() {
        return this.replayStartedAtElapsedRealtime;
    }

    /**
     * Builds a new instance from all nine arguments, with the same null checks as the constructor.
     * The current instance's fields are not read here; keeping old values is done by copy$default.
     */
    public final LiveUpdateRequest copy(LiveUpdateContent content, String eventId, String hs, Long archiveStartAtMillis, Long debugOffsetMillis, Double latitude, Double longitude, boolean pollingIxbetia, long replayStartedAtElapsedRealtime) {
        Intrinsics.checkNotNullParameter(content, "content");
        Intrinsics.checkNotNullParameter(eventId, "eventId");
        Intrinsics.checkNotNullParameter(hs, "hs");
        return new LiveUpdateRequest(content, eventId, hs, archiveStartAtMillis, debugOffsetMillis, latitude, longitude, pollingIxbetia, replayStartedAtElapsedRealtime);
    }

    /**
     * Default-argument bridge for copy. Bits 1 to 256 map in order to content, eventId, hs,
     * archiveStartAtMillis, debugOffsetMillis, latitude, longitude, pollingIxbetia and
     * replayStartedAtElapsedRealtime; a set bit keeps the existing value. Example: mask 257 (1 |
     * 256) keeps content and the replay start and takes every other field from the arguments.
     */
    public static LiveUpdateRequest copy$default(LiveUpdateRequest liveUpdateRequest, LiveUpdateContent content, String eventId, String hs, Long archiveStartAtMillis, Long debugOffsetMillis, Double latitude, Double longitude, boolean pollingIxbetia, long replayStartedAtElapsedRealtime, int mask, Object marker) {
        if ((mask & 1) != 0) {
            content = liveUpdateRequest.content;
        }
        if ((mask & 2) != 0) {
            eventId = liveUpdateRequest.eventId;
        }
        if ((mask & 4) != 0) {
            hs = liveUpdateRequest.hs;
        }
        if ((mask & 8) != 0) {
            archiveStartAtMillis = liveUpdateRequest.archiveStartAtMillis;
        }
        if ((mask & 16) != 0) {
            debugOffsetMillis = liveUpdateRequest.debugOffsetMillis;
        }
        if ((mask & 32) != 0) {
            latitude = liveUpdateRequest.latitude;
        }
        if ((mask & 64) != 0) {
            longitude = liveUpdateRequest.longitude;
        }
        if ((mask & 128) != 0) {
            pollingIxbetia = liveUpdateRequest.pollingIxbetia;
        }
        if ((mask & 256) != 0) {
            replayStartedAtElapsedRealtime = liveUpdateRequest.replayStartedAtElapsedRealtime;
        }
        // The kept values are read from the fields of the request passed in, not from the
        // arguments.
        return liveUpdateRequest.copy(content, eventId, hs, archiveStartAtMillis, debugOffsetMillis, latitude, longitude, pollingIxbetia, replayStartedAtElapsedRealtime);
    }

    public String toString() {
        return "LiveUpdateRequest(content=" + this.content + ", eventId=" + this.eventId + ", hs=" + this.hs + ", archiveStartAtMillis=" + this.archiveStartAtMillis + ", debugOffsetMillis=" + this.debugOffsetMillis + ", latitude=" + this.latitude + ", longitude=" + this.longitude + ", pollingIxbetia=" + this.pollingIxbetia + ", replayStartedAtElapsedRealtime=" + this.replayStartedAtElapsedRealtime + ')';
    }

    /**
     * Hashes the same nine fields as equals, in the same order. content contributes its own
     * hashCode, so LiveUpdateContent's equals and hashCode decide whether requests with equal
     * content compare equal.
     */
    public int hashCode() {
        int result = ((((this.content.hashCode() * 31) + this.eventId.hashCode()) * 31) + this.hs.hashCode()) * 31;
        result = (result + (this.archiveStartAtMillis != null ? this.archiveStartAtMillis.hashCode() : 0)) * 31;
        result = (result + (this.debugOffsetMillis != null ? this.debugOffsetMillis.hashCode() : 0)) * 31;
        result = (result + (this.latitude != null ? this.latitude.hashCode() : 0)) * 31;
        return ((((result + (this.longitude != null ? this.longitude.hashCode() : 0)) * 31) + Boolean.hashCode(this.pollingIxbetia)) * 31) + Long.hashCode(this.replayStartedAtElapsedRealtime);
    }

    /**
     * The replay start time is part of equality, so two requests for the same event and content
     * that started at different moments are not equal.
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof LiveUpdateRequest)) {
            return false;
        }
        LiveUpdateRequest liveUpdateRequest = (LiveUpdateRequest) obj;
        if (!Intrinsics.areEqual(this.content, liveUpdateRequest.content) || !Intrinsics.areEqual(this.eventId, liveUpdateRequest.eventId) || !Intrinsics.areEqual(this.hs, liveUpdateRequest.hs) || !Intrinsics.areEqual(this.archiveStartAtMillis, liveUpdateRequest.archiveStartAtMillis) || !Intrinsics.areEqual(this.debugOffsetMillis, liveUpdateRequest.debugOffsetMillis) || !Intrinsics.areEqual(this.latitude, liveUpdateRequest.latitude) || !Intrinsics.areEqual(this.longitude, liveUpdateRequest.longitude) || this.pollingIxbetia != liveUpdateRequest.pollingIxbetia || this.replayStartedAtElapsedRealtime != liveUpdateRequest.replayStartedAtElapsedRealtime) {
            return false;
        }
        return true;
    }
}
