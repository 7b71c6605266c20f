/*
 * Extends Tag with a category, an image path and an image type, and builds the tag location from
 * raw coordinates. Location, floor, building id and display name are prefilled through the Tag
 * constructor, so getLat and getLon read the stored location instead of asking the DataHub.
 */
package com.dratetro.app.android.dratetro.core.data;

import com.dratetro.app.android.dratetro.core.cache.DataHub;
import com.dratetro.cps.helper.LatLong;

public class Poi extends Tag {

    private final String category;
    private final String imagePath;
    private final String imageType;

    public Poi(DataHub dataHub, String category, String publicURL, double latitude, double longitude, int floor, long buildingID, String displayName, String imagePath, String imageType) {
        // publicURL is the tag URL; Tag extracts the id and the type list from it.
        super(dataHub, publicURL, new LatLong(latitude, longitude), floor, buildingID, displayName);
        this.category = category;
        this.imagePath = imagePath;
        this.imageType = imageType;

    }

    public String getCategory() {
        return category;
    }

    public String getImagePath() {
        return imagePath;
    }

    public String getImageType() {
        return imageType;
    }

    public double getLat() {
        return getLocation().latitude;
    }

    public double getLon() {
        return getLocation().longitude;
    }
}
