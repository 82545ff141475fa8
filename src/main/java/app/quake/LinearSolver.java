/*
 * Solves a square linear system by LU decomposition with scaled partial pivoting, then forward and
 * back substitution. It works on copies of the inputs, so the caller's arrays stay unchanged. It
 * returns null for an empty system, mismatched sizes or a row of all zeros. TravelTimeInterpolator
 * uses it to fit its 9×9 surface.
 */
package app.quake;

import java.util.Arrays;
import java.util.NoSuchElementException;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;

public final class LinearSolver {
    public static final LinearSolver instance = new LinearSolver();

    private LinearSolver() {
    }

    public final double[] solveLinearSystem(double[][] coefficients, double[] constants) {
        Intrinsics.checkNotNullParameter(coefficients, "coefficients");
        Intrinsics.checkNotNullParameter(constants, "constants");
        int matrixSize = coefficients.length;
        if (matrixSize == 0 || constants.length != matrixSize) {
            return null;
        }
        int length = coefficients.length;
        for (int i = 0; i < length; i++) {
            if (coefficients[i].length != matrixSize) {
                return null;
            }
        }

        // Rows are copied because the decomposition overwrites the matrix in place and swaps row
        // references.
        double[][] decomposedMatrix = new double[matrixSize][];
        for (int row = 0; row < matrixSize; row++) {
            double[] original = coefficients[row];
            double[] copiedRow = Arrays.copyOf(original, original.length);
            Intrinsics.checkNotNullExpressionValue(copiedRow, "copyOf(...)");
            decomposedMatrix[row] = copiedRow;
        }

        int[] pivotIndexes = new int[matrixSize];
        double[] rowScales = new double[matrixSize];
        // Each row's scale is the reciprocal of its largest absolute entry, so pivots are compared
        // relative to their own row; for row [2, -8] the scale is 1/8. An all-zero row has no
        // scale and returns null.
        for (int row = 0; row < matrixSize; row++) {
            boolean zeroRow = false;
            if (decomposedMatrix[row].length == 0) {
                throw new NoSuchElementException();
            }
            double maxValue = Math.abs(decomposedMatrix[row][0]);
            int last = ArraysKt.getLastIndex(decomposedMatrix[row]);
            if (1 <= last) {
                int column = 1;
                while (true) {
                    maxValue = Math.max(maxValue, Math.abs(decomposedMatrix[row][column]));
                    if (column == last) {
                        break;
                    }
                    column++;
                }
            }
            if (maxValue == 0.0) {
                zeroRow = true;
            }
            if (zeroRow) {
                return null;
            }
            rowScales[row] = 1 / maxValue;
        }
        // LU decomposition with scaled partial pivoting
        for (int column = 0; column < matrixSize; column++) {
            // Crout order: the entries above the diagonal in this column are finished first, using
            // only rows already settled.
            for (int row = 0; row < column; row++) {
                double sum = decomposedMatrix[row][column];
                for (int k = 0; k < row; k++) {
                    sum -= decomposedMatrix[row][k] * decomposedMatrix[k][column];
                }
                decomposedMatrix[row][column] = sum;
            }
            int maxRowIndex = column;
            double maxPivotValue = 0.0;
            // Reduces the diagonal and lower entries, then picks as pivot the row with the largest
            // scaled magnitude; with >= a tie goes to the later row. For [[1,2],[3,4]], column 0
            // compares 1·½ with 3·¼, so row 1 becomes the pivot.
            for (int row = column; row < matrixSize; row++) {
                double sum = decomposedMatrix[row][column];
                for (int k = 0; k < column; k++) {
                    sum -= decomposedMatrix[row][k] * decomposedMatrix[k][column];
                }
                decomposedMatrix[row][column] = sum;
                double pivotValue = rowScales[row] * Math.abs(sum);
                if (pivotValue >= maxPivotValue) {
                    maxRowIndex = row;
                    maxPivotValue = pivotValue;
                }
            }
            if (maxRowIndex != column) {
                double[] swappedRow = decomposedMatrix[maxRowIndex];
                decomposedMatrix[maxRowIndex] = decomposedMatrix[column];
                decomposedMatrix[column] = swappedRow;
                // Only the moved row's scale is kept, because later columns read scales only from
                // rows below the current one.
                rowScales[maxRowIndex] = rowScales[column];
            }
            pivotIndexes[column] = maxRowIndex;
            if (column != matrixSize - 1) {
                // A zero pivot is set to 1e-20 so the division below stays finite. The last
                // diagonal is not adjusted, so a zero there makes the back substitution divide by
                // zero.
                if (decomposedMatrix[column][column] == 0.0) {
                    decomposedMatrix[column][column] = 1.0E-20;
                }
                double pivotInverse = 1 / decomposedMatrix[column][column];
                for (int row = column + 1; row < matrixSize; row++) {
                    decomposedMatrix[row][column] = decomposedMatrix[row][column] * pivotInverse;
                }
            }
        }

        double[] solution = Arrays.copyOf(constants, constants.length);
        Intrinsics.checkNotNullExpressionValue(solution, "copyOf(...)");
        // Forward substitution through the unit lower triangle, applying the recorded row swaps to
        // the right-hand side in the same order. firstVisitedRow skips the leading rows whose
        // value is still zero.
        int firstVisitedRow = -1;
        for (int row = 0; row < matrixSize; row++) {
            int pivotIndex = pivotIndexes[row];
            double sum = solution[pivotIndex];
            solution[pivotIndex] = solution[row];

            if (firstVisitedRow >= 0) {
                for (int column = firstVisitedRow; column < row; column++) {
                    sum -= decomposedMatrix[row][column] * solution[column];
                }
            } else if (sum != 0.0) {
                firstVisitedRow = row;
            }
            solution[row] = sum;
        }
        // Back substitution through the upper triangle, dividing by each diagonal entry.
        for (int row = matrixSize - 1; -1 < row; row--) {
            double sum = solution[row];
            for (int column = row + 1; column < matrixSize; column++) {
                sum -= decomposedMatrix[row][column] * solution[column];
            }
            solution[row] = sum / decomposedMatrix[row][row];
        }
        return solution;
    }
}
