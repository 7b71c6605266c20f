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
	 * Same as above, but also passes the index of the route's leg in a multi-destination route.
	 */
	void onRouteIsPrepared(RouteNode[] route, int multiDestinationRouteIndex);
	void onPreparingRoute();
    void onHideLocation();
    void onShowLocation(LatLong position, int floor, boolean setMarker);


    /**
     * Multi-route listeners are also told how many destinations the route covers.
     */
    interface OnMultiRouteIsPrepared extends OnRouteIsPrepared{
        void setDestinationCount(int count);
    }
}
