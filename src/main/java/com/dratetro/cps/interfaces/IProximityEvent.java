package com.dratetro.cps.interfaces;

import com.dratetro.cps.abstracts.ProximityConstraint;

import java.util.List;

/**
 * An event that triggers when the user enters or leaves a region.
 *
 * @param <T> the data the event carries
 */
public interface IProximityEvent<T extends ProximityEventData<?, ?>> {

    boolean getCheckFloor();

    void setCheckFloor(boolean checkFloor);

    List<ProximityConstraint> getConstraint();

    void setConstraint(ProximityConstraint constraint);

    int getFloor();

    void setFloor(int floor);

    int getIdentifier();

    void setIdentifier(int identifier);

    void trigger(boolean enter);

    T getEventData();
}
