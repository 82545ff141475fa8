/*
 * Finds the largest intensity among realtime readings within 30 km of a point. It inverts the
 * formula of IntensityEstimator.roundIntensity to get a linear factor, scales that by
 * observedIntensity and 0.9, and rounds the result again. It returns null when no reading is close
 * enough, which includes an empty list.
 */
package app.quake;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class MagnitudeEstimator {
    private static final double MAX_OBSERVATION_DISTANCE_METERS = 30000.0;
    public static final MagnitudeEstimator instance = new MagnitudeEstimator();

    private MagnitudeEstimator() {
    }

    public final Double estimateMagnitude(EEWLocation observation, double observedIntensity, List<EewObservation> realtimeIntensities) {
        Intrinsics.checkNotNullParameter(observation, "observation");
        Intrinsics.checkNotNullParameter(realtimeIntensities, "realtimeIntensities");
        // Holds the largest nearby intensity; negative infinity marks "none found".
        double maxIntensity = Double.NEGATIVE_INFINITY;
        for (EewObservation realtimeIntensity : realtimeIntensities) {
            if (DistanceCalculator.instance.vincentyDistance(realtimeIntensity.getLocation(), observation) <= MAX_OBSERVATION_DISTANCE_METERS) {
                maxIntensity = Math.max(maxIntensity, realtimeIntensity.getIntensity());
            }
        }
        if (maxIntensity == Double.NEGATIVE_INFINITY) {
            return null;
        }
        // Example: a maximum of 4.4 gives (4.4 - 2.68)/1.72 = 1, so the factor is 10.
        double intensityDifference = (maxIntensity - 2.68) / 1.72;
        double peakGroundAcceleration = observedIntensity * Math.pow(10.0, intensityDifference);
        return IntensityEstimator.instance.roundIntensity(peakGroundAcceleration * 0.9);
    }
}
