package com.dratetro.cps.filter;

import com.dratetro.cps.jama.CholeskyDecomposition;
import com.dratetro.cps.jama.Matrix;

/**
 * Linear Kalman filter.
 * <p>
 * State x (dynamParams x 1), measurement z (measureParams x 1):
 * <pre>
 * predict:  x' = A x,   P' = A P A^T + Q
 * correct:  K = P' H^T (H P' H^T + R)^-1,   x = x' + K (z - H x'),   P = (I - K H) P'
 * </pre>
 * Defaults: A and H identity (H with ones on its diagonal), Q = 1e-3 I, R = 1e-1 I, x = 0, P = I.
 */
public class JKalman {

    private final int dynamParams;
    private final int measureParams;

    /** predicted state x' */
    private Matrix statePre;
    /** corrected state x */
    private Matrix statePost;
    /** A */
    private Matrix transitionMatrix;
    /** H */
    private final Matrix measurementMatrix;
    /** Q */
    private final Matrix processNoiseCov;
    /** R */
    private final Matrix measurementNoiseCov;
    /** P' */
    private Matrix errorCovPre;
    /** P */
    private Matrix errorCovPost;

    public JKalman(int dynamParams, int measureParams) throws Exception {
        if (dynamParams <= 0 || measureParams <= 0) {
            throw new IllegalArgumentException("Kalman filter: dimensions must be positive.");
        }
        this.dynamParams = dynamParams;
        this.measureParams = measureParams;

        statePre = new Matrix(dynamParams, 1);
        statePost = new Matrix(dynamParams, 1);
        transitionMatrix = Matrix.identity(dynamParams, dynamParams);
        measurementMatrix = Matrix.identity(measureParams, dynamParams);
        processNoiseCov = Matrix.identity(dynamParams, dynamParams, 1e-3);
        measurementNoiseCov = Matrix.identity(measureParams, measureParams, 1e-1);
        errorCovPre = new Matrix(dynamParams, dynamParams);
        errorCovPost = Matrix.identity(dynamParams, dynamParams);
    }

    /**
     * Time update.
     *
     * @return the predicted state x' (a copy)
     */
    public Matrix Predict() {
        statePre = transitionMatrix.times(statePost);
        // P' = A P A^T + Q
        errorCovPre = transitionMatrix.times(errorCovPost).gemm(transitionMatrix.transpose(), processNoiseCov, 1.0, 1.0);
        return statePre.copy();
    }

    /**
     * Measurement update with z; Predict must have run before.
     *
     * @return the corrected state x (a copy)
     */
    public Matrix Correct(Matrix measurement) {
        if (measurement.getRowDimension() != measureParams || measurement.getColumnDimension() != 1) {
            throw new IllegalArgumentException("Kalman filter: measurement must be " + measureParams + " x 1.");
        }
        // S = H P' H^T + R (symmetric positive definite)
        Matrix hp = measurementMatrix.times(errorCovPre);
        Matrix s = symmetric(hp.gemm(measurementMatrix.transpose(), measurementNoiseCov, 1.0, 1.0));
        // K^T = S^-1 H P'  (P' and S are symmetric)
        Matrix gain = new CholeskyDecomposition(s).solve(hp).transpose();

        // x = x' + K (z - H x')
        Matrix innovation = measurement.minus(measurementMatrix.times(statePre));
        statePost = gain.gemm(innovation, statePre, 1.0, 1.0);

        // P = P' - K H P'
        errorCovPost = gain.gemm(hp, errorCovPre, -1.0, 1.0);
        return statePost.copy();
    }

    /**
     * Averages m with its transpose in place: rounding can leave a covariance slightly
     * asymmetric, and the Cholesky decomposition demands exact symmetry.
     */
    private static Matrix symmetric(Matrix m) {
        double[][] a = m.getArray();
        for (int i = 0; i < a.length; i++) {
            for (int j = i + 1; j < a.length; j++) {
                double mean = (a[i][j] + a[j][i]) / 2;
                a[i][j] = mean;
                a[j][i] = mean;
            }
        }
        return m;
    }

    public void setTransition_matrix(Matrix transitionMatrix) {
        if (transitionMatrix.getRowDimension() != dynamParams || transitionMatrix.getColumnDimension() != dynamParams) {
            throw new IllegalArgumentException("Kalman filter: transition matrix must be " + dynamParams + " x " + dynamParams + ".");
        }
        this.transitionMatrix = transitionMatrix;
    }

    public Matrix getError_cov_post() {
        return errorCovPost;
    }

    public void setError_cov_post(Matrix errorCovPost) {
        this.errorCovPost = errorCovPost;
    }
}
