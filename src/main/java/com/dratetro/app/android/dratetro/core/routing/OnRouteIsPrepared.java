package com.dratetro.app.android.dratetro.core.routing;

import com.dratetro.cps.helper.LatLong;

public interface OnRouteIsPrepared {

    /**
     * Should be called to show loading information
     */
    void showLoadingInformation();

    /**
     * Should be called, when the algorithm has found the route, then, the route will be drawn on the map
     * @param route Direction information
     */
	void onRouteIsPrepared(RouteNode[] route);
	/**
	 * Same as above, but also passes the id of the building the route belongs to.
	 */
	void onRouteIsPrepared(RouteNode[] route, int buildingID);
	void onPreparingRoute();
    void onHideLocation();
    void onShowLocation(LatLong newPosition, int zoom, boolean finishSimulation);


    /**
     * Multi-route listeners are also told how many destinations the route covers.
     */
    interface OnMultiRouteIsPrepared extends OnRouteIsPrepared{
        void setDestinationCount(int count);
    }
}
