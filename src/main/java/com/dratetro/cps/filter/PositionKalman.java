package com.dratetro.cps.filter;

import com.dratetro.cps.helper.LatLong;
import com.dratetro.cps.jama.Matrix;

public class PositionKalman {
    JKalman kalman;
    Matrix state; // state [lat lon lat' lon']
    Matrix previousState;
    Matrix measurement; // measurement [lat lon]
    Matrix prediction; // [x']

    LatLong lastPosition = null;

    /**
     * Exceptions from init are swallowed. If init fails, kalman and state stay unset and later
     * calls throw NullPointerException.
     */
    public PositionKalman() {
        try {
            this.init();
        } catch (Exception e) {
            // initialization errors are ignored
        }
    }

    private void init() throws Exception
    {
        //constant velocity
        double dt = 0.2;


        // lat = m[0], lon = m[1], lat' = m[2], lon' = m[3]

        // measurements: lat lon
        kalman = new JKalman(4, 2);

        prediction = new Matrix(4, 1);		// [x']
        state = new Matrix(4, 1);
        measurement = new Matrix(2,1);		// measurement [m]
        measurement.set(0, 0, 0);
        measurement.set(1, 0, 0);

        // Constant-velocity model: lat += dt·lat' and lon += dt·lon', while the velocities carry
        // over unchanged.
        double[][] tr = { {1, 0, dt, 0},
                {0, 1, 0, dt},
                {0, 0, 1, 0},
                {0, 0, 0, 1} };
        kalman.setTransition_matrix(new Matrix(tr));

        // Posterior error covariance starts as the identity matrix.
        kalman.setError_cov_post(kalman.getError_cov_post().identity());
    }

    private void predict()
    {
        // compute prediction
        prediction = kalman.Predict();
    }

    /**
     * Predict must run before Correct on every step, or the correction is applied to a stale
     * prior.
     */
    private void correct(double lat, double lon, double latVelocity, double lonVelocity)
    {
        // predict
        predict();

        // lat lon:
        measurement.set(0, 0, lat);
        measurement.set(1, 0, lon);

        // lat' lon' are not used as measurements

        previousState = state.copy();
        // compute correction
        state = kalman.Correct(measurement);
    }

    /**
     * Returns the filtered position from the last correction, not a forward prediction.
     */
    public LatLong getPrediction() {
        return new LatLong( state.get(0, 0), state.get(1, 0));
    }

    public void updateWithData(LatLong pos) {
        double lat = pos.latitude;
        double lon = pos.longitude;


        double previousLatVelocity = lat;
        double previousLonVelocity = lon;

        if(lastPosition != null) {
            previousLatVelocity = lat - lastPosition.latitude;
            previousLonVelocity = lon - lastPosition.longitude;
        }

        // Stored so the next call can difference against it.
        lastPosition = pos;

        // predict next pos
        correct(lat, lon, previousLatVelocity, previousLonVelocity);
    }

}
