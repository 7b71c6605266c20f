/*
 * Immutable point with a display name and coordinates, all set once in the constructor and only
 * read afterwards through the base Tag getters.
 */
package com.dratetro.app.android.dratetro.core.routing;

import org.jetbrains.annotations.NotNull;

public class Tag implements com.dratetro.base.routing.Tag {
    private final double latitude;
    private final double longitude;
    private final String displayName;

    /**
     * Takes the name first, then latitude before longitude.
     */
    public Tag(String displayName, double lat, double lon) {
        this.displayName = displayName;
        this.latitude = lat;
        this.longitude = lon;
    }

    @NotNull
    @Override
    public String getDisplayname() {
        return displayName;
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }
}
