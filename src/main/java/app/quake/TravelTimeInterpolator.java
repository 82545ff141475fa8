/*
 * Estimates P or S travel time for a distance and depth from a lookup table obtained through the
 * application context. Distance and depth are mapped to grid indexes, and a 3×3 block of
 * neighbouring table rows is read. A biquadratic surface is fitted through those nine points with
 * LinearSolver and evaluated at the query point. Out-of-range input, a missing neighbouring row or
 * an unsolvable system each return null.
 */
package app.quake;

import android.content.Context;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

public final class TravelTimeInterpolator {
    private static final double MAX_TABLE_DEPTH_KM = 700.0;
    private static final double MIN_TABLE_DEPTH_KM = -3.0;
    private static final double MAX_TABLE_DISTANCE_KM = 2000.0;
    private final LookupTable database;

    public TravelTimeInterpolator(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        Context applicationContext = context.getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
        this.database = LookupTable.Companion.get(applicationContext);
    }

    /**
     * Converts the Vincenty distance from metres to kilometres before looking up the S wave.
     */
    public final Double sWaveTravelTime(EEWLocation epicenter, EEWLocation observation, double depthKm) {
        Intrinsics.checkNotNullParameter(epicenter, "epicenter");
        Intrinsics.checkNotNullParameter(observation, "observation");
        return interpolateTravelTime(
            DistanceCalculator.instance.vincentyDistance(epicenter, observation) / 1000,
            depthKm,
            WaveType.S
        );
    }

    public final Double interpolateTravelTime(double distanceKm, double depthKm, WaveType wave) {
        Intrinsics.checkNotNullParameter(wave, "wave");
        // Accepts depths from -3 to 700 km and distances up to 2000 km.
        if (depthKm < MIN_TABLE_DEPTH_KM || depthKm > MAX_TABLE_DEPTH_KM || distanceKm > MAX_TABLE_DISTANCE_KM) {
            return null;
        }
        Integer distanceIndexMaybe = distanceIndex(distanceKm);
        if (distanceIndexMaybe == null) {
            return null;
        }
        int distanceIndex = distanceIndexMaybe;
        Integer depthIndexMaybe = depthIndex(depthKm, distanceKm);
        if (depthIndexMaybe == null) {
            return null;
        }
        int depthIndex = depthIndexMaybe;
        // Needs a table depth on each side of depthIndex; depthsKm lists the table depths by
        // index.
        if (depthIndex - 1 >= 0 && depthIndex + 1 < this.database.getDepthsKm().size()) {
            // Fit a biquadratic surface through the 3x3 neighbouring table points
            double[][] coefficients = new double[9][];
            for (int i = 0; i < 9; i++) {
                coefficients[i] = new double[9];
            }
            double[] constants = new double[9];
            int rowIndex = 0;
            for (int depthOffset = -1; depthOffset < 2; depthOffset++) {
                int tableDepth = this.database.getDepthsKm().get(depthIndex + depthOffset);
                // getValue throws NoSuchElementException if a listed depth has no rows.
                List<TravelTimeRow> rows = MapsKt.getValue(this.database.getRowsByDepth(), tableDepth);
                for (int columnOffset = -1; columnOffset < 2; columnOffset++) {
                    // A neighbouring index outside the row list returns null. The fit uses each
                    // row's own distance, so the index only has to pick a nearby window.
                    TravelTimeRow row = CollectionsKt.getOrNull(rows, distanceIndex + columnOffset);
                    if (row == null) {
                        return null;
                    }
                    double distance = row.getDistanceKm();
                    double depth = tableDepth;
                    constants[rowIndex] = row.travelSecondsFor(wave);
                    // This column order fixes what solutions[0] to solutions[8] mean in the
                    // evaluation below.
                    coefficients[rowIndex] = new double[]{distance * distance * depth * depth, distance * distance * depth, distance * depth * depth, distance * distance, depth * depth, distance * depth, distance, depth, 1.0};
                    rowIndex++;
                }
            }
            double[] solutions = LinearSolver.instance.solveLinearSystem(coefficients, constants);
            if (solutions == null) {
                return null;
            }
            // Nine points and nine terms make the surface pass through each sampled value, so a
            // query on a grid point returns that table entry up to rounding.
            return solutions[0] * distanceKm * distanceKm * depthKm * depthKm + solutions[1] * distanceKm * distanceKm * depthKm + solutions[2] * distanceKm * depthKm * depthKm + solutions[3] * distanceKm * distanceKm + solutions[4] * depthKm * depthKm + solutions[5] * distanceKm * depthKm + solutions[6] * distanceKm + solutions[7] * depthKm + solutions[8];
        } else {
            return null;
        }
    }

    /**
     * Maps a depth to its grid index: 2 km steps up to 50 km, then 5 km steps from index 25, then
     * 10 km steps from index 55. The int cast truncates toward zero, so -2 km gives 0, which is
     * raised to 1, while -3 km gives -1 and fails the neighbour check.
     */
    private final Integer depthIndex(double depthKm, double distanceKm) {
        int i;
        if (distanceKm > MAX_TABLE_DISTANCE_KM) {
            return null;
        }
        if (depthKm <= 50.0) {
            i = (int) ((depthKm + 1.0) / 2.0);
            if (i == 0) {
                i = 1;
            }
        } else if (depthKm <= 200.0) {
            i = ((int) ((depthKm - 47.5) / 5.0)) + 25;
        } else {
            i = ((int) ((depthKm - 195.0) / 10.0)) + 55;
        }
        return i;
    }

    /**
     * Uses the same grid as depthIndex but with floor and a minimum of 1; for example 100 km gives
     * floor(52.5/5) + 25 = 35, and 0 km gives 1.
     */
    private final Integer distanceIndex(double distanceKm) {
        if (distanceKm > MAX_TABLE_DISTANCE_KM) {
            return null;
        }
        if (distanceKm <= 50.0) {
            return RangesKt.coerceAtLeast((int) Math.floor((distanceKm + 1.0) / 2.0), 1);
        }
        return distanceKm <= 200.0
            ? (int) Math.floor((distanceKm - 47.5) / 5.0) + 25
            : (int) Math.floor((distanceKm - 195.0) / 10.0) + 55;
    }
}
