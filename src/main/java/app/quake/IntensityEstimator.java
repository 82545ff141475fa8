/*
 * Predicts a scale value at an observation point from the epicenter, depth and magnitude, using
 * the hypocentral distance from DistanceCalculator. It then passes the result through
 * roundIntensity, which MagnitudeEstimator also uses.
 */
package app.quake;

import kotlin.jvm.internal.Intrinsics;

public final class IntensityEstimator {
    private static final double MAGNITUDE_CORRECTION = 0.171;
    private static final double ATTENUATION_PER_KM = 0.002;
    public static final IntensityEstimator instance = new IntensityEstimator();

    private IntensityEstimator() {
    }

    public final double estimateIntensity(EEWLocation epicenter, double hypocenterDepthKm, double magnitude, EEWLocation observation, double referenceValue) {
        Intrinsics.checkNotNullParameter(epicenter, "epicenter");
        Intrinsics.checkNotNullParameter(observation, "observation");
        double distance = DistanceCalculator.instance.distanceWithDepth(observation, epicenter, hypocenterDepthKm);
        double adjustedMagnitude = magnitude - MAGNITUDE_CORRECTION;
        double distanceLogArgument = Math.pow(10.0, adjustedMagnitude * 0.5) * 0.0028 + distance;
        // The distance enters twice: inside the logarithm and as a linear decay of 0.002 per km.
        double exponent = 0.58 * adjustedMagnitude + hypocenterDepthKm * 0.0038 - 1.29 - Math.log10(distanceLogArgument) - distance * ATTENUATION_PER_KM;
        double intensity = referenceValue * 0.9 * Math.pow(10.0, exponent);
        return roundIntensity(intensity);
    }

    /**
     * Computes 1.72·log10(value) + 2.68, rounds it to two decimals, then truncates it to one:
     * value 1 gives 2.68 → 268 → 26 → 2.6. A zero input gives negative infinity and a negative
     * input gives NaN.
     */
    public final double roundIntensity(double value) {
        double scale = 1.72 * Math.log10(value) + 2.68;
        double scaled = Math.floor(scale * 100 + 0.5);
        return Math.floor(scaled / 10.0) / 10.0;
    }
}
