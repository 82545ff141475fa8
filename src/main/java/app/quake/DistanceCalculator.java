/*
 * Measures the distance between two EEWLocations in two ways. distanceWithDepth gives a
 * straight-line chord in kilometres through a sphere of radius EARTH_RADIUS_KM, with one end
 * lowered by a depth. vincentyDistance gives the surface distance in metres on an ellipsoid by
 * iterating Vincenty's inverse formula. The class keeps no mutable state and is reached through
 * its shared instance; IntensityEstimator calls the depth form, while MagnitudeEstimator and
 * TravelTimeInterpolator call the Vincenty form.
 */
package app.quake;

import kotlin.jvm.internal.Intrinsics;

public final class DistanceCalculator {
    /**
     * Scales the unit-sphere chord into kilometres and turns a depth into a fraction of the
     * radius.
     */
    private static final double EARTH_RADIUS_KM = 6371.008;
    public static final DistanceCalculator instance = new DistanceCalculator();

    private DistanceCalculator() {
    }

    /**
     * Returns atan(k² tan φ) in radians, where k is 0.9966471893188177, one minus the flattening
     * used in vincentyDistance; the expression 1 - (1 - k²) reduces to k². The result is 0 at the
     * equator and close to ±π/2 at the poles.
     */
    private final double reducedLatitude(double latitudeDegrees) {
        double axisRatioSquared = (1 - (1 - Math.pow(0.9966471893188177, 2)));
        return Math.atan(axisRatioSquared * Math.tan(Math.toRadians(latitudeDegrees)));
    }

    /**
     * Places both points on a unit sphere, shrinks the observation vector by (R - depth)/R and
     * returns R times the length of the difference. Both direction vectors have unit length, so
     * scaling either one gives the same length. Example: identical coordinates with depth 10 km
     * give R·(1 - (R - 10)/R) = 10 km, and depth 0 gives the plain surface chord.
     */
    public final double distanceWithDepth(EEWLocation observation, EEWLocation epicenter, double depthKm) {
        Intrinsics.checkNotNullParameter(observation, "observation");
        Intrinsics.checkNotNullParameter(epicenter, "epicenter");
        double observationPhi = reducedLatitude(observation.getLatitude());
        double observationLon = Math.toRadians(observation.getLongitude());
        double epicenterPhi = reducedLatitude(epicenter.getLatitude());
        double epicenterLon = Math.toRadians(epicenter.getLongitude());
        double hypocenterFactor = (EARTH_RADIUS_KM - depthKm) / EARTH_RADIUS_KM;
        double observationX = hypocenterFactor * Math.cos(observationPhi) * Math.cos(observationLon);
        double epicenterX = Math.cos(epicenterPhi) * Math.cos(epicenterLon);
        double observationY = hypocenterFactor * Math.cos(observationPhi) * Math.sin(observationLon);
        double epicenterY = Math.cos(epicenterPhi) * Math.sin(epicenterLon);
        double observationZ = hypocenterFactor * Math.sin(observationPhi);
        double epicenterZ = Math.sin(epicenterPhi);
        return EARTH_RADIUS_KM * Math.sqrt(Math.pow(epicenterX - observationX, 2) +
            Math.pow(epicenterY - observationY, 2) +
            Math.pow(epicenterZ - observationZ, 2));
    }

    /**
     * Returns metres, or 0.0 for coincident points. Throws IllegalArgumentException when an
     * iterated longitude fails the range check, and IllegalStateException after 1000 passes
     * without convergence.
     */
    public final double vincentyDistance(EEWLocation first, EEWLocation second) {
        Intrinsics.checkNotNullParameter(first, "first");
        Intrinsics.checkNotNullParameter(second, "second");
        double firstLatitude = Math.toRadians(first.getLatitude());
        double firstLongitude = Math.toRadians(first.getLongitude());
        double secondLatitude = Math.toRadians(second.getLatitude());
        double secondLongitude = Math.toRadians(second.getLongitude());
        double equatorialRadiusMeters = 6378137.0;
        double polarRadiusMeters = 6356752.314140356;
        // Equals 1 - 0.9966471893188177; the polar radius above is the equatorial radius times
        // that same ratio.
        double flattening = 0.003352810681182319;
        double reducedFirstLatitude = Math.tan(firstLatitude) * 0.9966471893188177;
        double firstCosine = 1 / Math.sqrt(reducedFirstLatitude * reducedFirstLatitude + 1);
        double firstSine = reducedFirstLatitude * firstCosine;
        double reducedSecondLatitude = Math.tan(secondLatitude) * 0.9966471893188177;
        double secondCosine = 1 / Math.sqrt(reducedSecondLatitude * reducedSecondLatitude + 1);
        double secondSine = reducedSecondLatitude * secondCosine;
        double initialLambda = secondLongitude - firstLongitude;
        boolean lambdaExceedsPi = Math.abs(initialLambda) > Math.PI;
        double lambda = initialLambda;
        double sinSigma = 0.0;
        double cosSigma = 0.0;
        double sigma = 0.0;
        double sinAlpha = 0.0;
        double cosSquaredAlpha = 0.0;
        double cos2SigmaMidpoint = 0.0;
        int iteration = 0;
        // Iterate the longitude on the auxiliary sphere until it converges
        while (true) {
            double sinLambda = Math.sin(lambda);
            double cosLambda = Math.cos(lambda);
            double crossProduct = Math.pow(secondCosine * sinLambda, 2) +
                Math.pow(firstCosine * secondSine - firstSine * secondCosine * cosLambda, 2);
            // A squared sin σ below the double machine epsilon means the points coincide, so the
            // method returns before sinSigma is used as a divisor.
            if (Math.abs(crossProduct) < 2.220446049250313E-16) {
                return 0.0;
            }
            sinSigma = Math.sqrt(crossProduct);
            cosSigma = firstSine * secondSine + firstCosine * secondCosine * cosLambda;
            sigma = Math.atan2(sinSigma, cosSigma);
            sinAlpha = (firstCosine * secondCosine * sinLambda) / sinSigma;
            cosSquaredAlpha = 1 - sinAlpha * sinAlpha;
            cos2SigmaMidpoint = cosSquaredAlpha == 0.0 ? 0.0 :
                cosSigma - ((2 * firstSine) * secondSine) / cosSquaredAlpha;
            // The leading constant is the flattening divided by 16, which gives C = f/16·cos²α·(4
            // + f(4 - 3cos²α)).
            double eccentricCorrection = 0.00020955066757389492 * cosSquaredAlpha * ((4 - 3 * cosSquaredAlpha) * flattening + 4);
            double nextLambda = initialLambda + (1 - eccentricCorrection) * flattening * sinAlpha *
                (sigma + eccentricCorrection * sinSigma *
                    (cos2SigmaMidpoint + eccentricCorrection * cosSigma * (-1 + 2 * cos2SigmaMidpoint * cos2SigmaMidpoint)));
            double longitudeLimit = lambdaExceedsPi ? Math.abs(nextLambda) - Math.PI : Math.abs(nextLambda);
            if (!(longitudeLimit <= Math.PI)) {
                throw new IllegalArgumentException("Vincenty longitude exceeded PI");
            }
            // Stops once λ moves by at most 1e-12 rad; σ, α and the midpoint term from this pass
            // feed the final series.
            if (Math.abs(nextLambda - lambda) <= 1e-12) {
                break;
            }
            iteration++;
            if (iteration >= 1000) {
                throw new IllegalStateException("Vincenty formula failed to converge");
            }
            lambda = nextLambda;
        }
        // u² = cos²α·(a² - b²)/b² with both radii in metres. correctionA is the coefficient of the
        // Δσ correction, and the leading factor of the return is the series that multiplies the
        // polar radius.
        double uSquared = cosSquaredAlpha *
            (Math.pow(equatorialRadiusMeters, 2) - Math.pow(polarRadiusMeters, 2)) /
            Math.pow(polarRadiusMeters, 2);
        double correctionA = (uSquared / 1024) * (256 + uSquared * (-128 + (74 - 47 * uSquared) * uSquared));
        double cosSigmaTerm = (-1 + Math.pow(cos2SigmaMidpoint, 2) * 2) * cosSigma;
        return (1 + (uSquared / 16384) * (4096 + (-768 + (320 - 175 * uSquared) * uSquared) * uSquared)) * polarRadiusMeters *
            (sigma - correctionA * sinSigma *
                (cos2SigmaMidpoint + (correctionA / 4) *
                    (cosSigmaTerm -
                        (correctionA / 6) * cos2SigmaMidpoint * (Math.pow(sinSigma, 2) * 4 - 3) *
                            (-3 + Math.pow(cos2SigmaMidpoint, 2) * 4))));
    }
}
