package com.dratetro.cps.interfaces;

import com.dratetro.cps.helper.LatLong;

/**
 * Write and read access to the shared position state. Most methods take the floor they apply to as
 * the first argument; forceCurrentPosition and disableWifiMovementLock take none.
 */
public interface IPositionRetriever {

    /*
        Adds a new position to CPS
    */
    void addNewWifiPosition(int floor, LatLong position);

    void addNewBeaconPosition(int floor, LatLong position, double precision);

    /**
     * Precision is a float here but a double for beacon positions, so a caller holding a double
     * must cast it.
     */
    void addNewWifiRttPosition(int floor, LatLong position, float precision);


    /* Returns the precision of the current position */
    double getInaccuracy();

    /* Returns the bearing from the north direction */
    double getBearing();

    /* Returns the current floor */
    Integer getFloor();

    /* Returns the current position */
    LatLong getCurrentPosition();

    /* Returns the current position */
    LatLong getCurrentPosition(int currentFloor);

    /* Insert a new bearing to CPS */
    void insertBearing(int desiredFloor, double bearing);

    void insertBearingAndDistance(int desiredFloor, double bearing, double distance);

    /* Inserts a new floor to CPS */
    void insertNewFloor(int desiredFloor, int floor, Boolean usingSensor);

    /* Inserts a new precision of the current position to CPS */
    void insertInaccuracy(int desiredFloor, double inaccuracy);

    void hasValidPosition(int desiredFloor);

    void hadWifiMovement(int currentFloor);

    void disableWifiMovementLock();

    void setInvalidPosition(int desiredFloor);

    void setValidPosition(int desiredFloor);

    // force the given position
    void forceCurrentPosition(LatLong position);

    // force the position in given floor
    void forceFloor(int floor);
}
