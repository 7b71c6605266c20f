/*
 * Holds the map data for one room: name, floor, corner coordinates, image size, colors and URIs,
 * all filled through setters. The color getters put "#" in front of the stored hex value. The fill
 * color falls back to the default when set to null, and it yields an opacity from its leading byte
 * when it has eight hex digits. setContentUri and setImageUri normalise their input before storing
 * it.
 */
package com.dratetro.app.android.dratetro.core.data;

import android.util.Patterns;

import com.dratetro.cps.helper.LatLong;

import java.util.List;

public class Room {

    /**
     * Used when the color carries no alpha byte.
     */
    private static int defaultOpacity = 19;
    private static String defaultColor = "ff0000";
    private int imageWidth = 90;
    private int imageHeight = 90;
    private String tagId = null;
    private String name;
    private List<LatLong> corners;
    private int floor;
    /**
     * Starts empty rather than null, so getColor returns just "#" until a color is set; the
     * default applies only after setColor(null).
     */
    private String color = "";
    private String panoramaUri;
    private String imageUri;
    private String bgColor = "";
    private String textcolor = "";
    private long id;
    private String contentUri;

    public String getBgColor() {
        // There is no default here: an empty value gives "#", and null gives "#null".
        return "#" + bgColor;
    }

    public String getColor() {
        return("#" + ((color != null) ? color : defaultColor));
    }

    public int getColorOpacity() {
        // Length 9 means "#" plus eight hex digits with alpha first. For example, "#80ff0000"
        // gives 0x80 = 128, while "#ff0000" gives 19. Non-hex digits throw NumberFormatException.
        return (getColor().length() == 9)
                ? Integer.parseInt(getColor().substring(1, 3), 16)
                : defaultOpacity;
    }

    public String getContentUri() {
        return contentUri;
    }

    public List<LatLong> getCorners() {
        return corners;
    }

    public int getFloor() {
        return floor;
    }

    public long getID() {
        return id;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public String getImageUri() {
        return imageUri;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public String getName() {
        return name;
    }

    public String getPanoramaUri() {
        return panoramaUri;
    }

    public String getPoiUri() {
        // Returns the same value as getImageUri.
        return imageUri;
    }

    public String getTagId() {
        return tagId;
    }

    public String getTextcolor() {
        return "#" + textcolor;
    }

    public void setBgColor(final String bgColor) {
        this.bgColor = bgColor;
    }

    public void setColor(final String color) {
        this.color = color;
    }

    public void setContentUri(final String contentUri) {
        // Both null and the text "null" in any case are stored as null.
        if (contentUri != null && !contentUri.equalsIgnoreCase("null")) {
            this.contentUri = contentUri;
        } else {
            this.contentUri = null;
        }
    }

    public void setCorners(final List<LatLong> corners) {
        this.corners = corners;
    }

    public void setFloor(int floor) {
        this.floor = floor;
    }

    public void setID(final long id) {
        this.id = id;
    }

    public void setImageHeight(int imageHeight) {
        this.imageHeight = imageHeight;
    }

    public void setImageUri(final String imageUri) {
        // Null and full web URLs are kept as given. Any other value is treated as an image name,
        // so "lobby" becomes the fixed room image path ending in lobby.png.
        if (imageUri == null || Patterns.WEB_URL.matcher(imageUri).matches()) {
            this.imageUri = imageUri;
        } else {
            this.imageUri = "https://content.example/rooms/img/" + imageUri + ".png";
        }
    }

    public void setImageWidth(int imageWidth) {
        this.imageWidth = imageWidth;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setPanoramaUri(final String panoramaUri) {
        this.panoramaUri = panoramaUri;
    }

    public void setTagId(String tagId) {
        this.tagId = tagId;
    }

    public void setTextcolor(final String textcolor) {
        this.textcolor = textcolor;
    }

    @Override
    public String toString() {
        // Only the name and content URI are included, which keeps the output short for logs.
        return "Roomname: " + name + " Uri: " + contentUri;
    }

}
