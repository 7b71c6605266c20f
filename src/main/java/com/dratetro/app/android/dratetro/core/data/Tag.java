package com.dratetro.app.android.dratetro.core.data;

import android.net.Uri;

import com.dratetro.app.android.dratetro.core.Utils;
import com.dratetro.app.android.dratetro.core.cache.DataHub;
import com.dratetro.cps.helper.LatLong;

import java.util.ArrayList;

/**
 * A tag identified by its id. Fields the constructor leaves null are fetched from DataHub on first
 * access and then cached. The setters prefill them so the lookup is skipped.
 */
public class Tag {
    /* Attributes retrieved and stored from local DB */

    private final ArrayList<Type> types;
    private final String tagId;
    private final DataHub dataHub;
    private Long buildingID = null;
    private Long parentBuildingID = null;
    private String displayName = null;
    private String description = null;
    private Integer floor = null;

    private LatLong location;
    public static final String HTTP_PROTOCOL = "https";

    /**
     * Types are parsed from a URL rebuilt from the extracted id, not from the given string.
     */
    public Tag(DataHub dataHub, String tag) {
        tagId = Utils.extractDratetroId(tag);
        types = Type.getTypes(HTTP_PROTOCOL + "://tags.example/" + tagId);
        this.dataHub = dataHub;
    }

    /**
     * @return Long a building id. This id could be used to get more information
     * about the rooms.
     */
    public Long getBuildingID() {
        // -1 counts as unknown just like null, so it triggers another lookup.
        if (buildingID == null || buildingID == -1) {
            buildingID = dataHub.getBuildingID(this, null);
        }
        return buildingID;
    }

    /**
     * @return a description of this tag.
     */
    public String getDescription() {
        if (description == null) {
            description = dataHub.getDescription(this);
        }
        return description;
    }

    /**
     * @return a String with the displayName of this tag.
     */
    public String getDisplayName() {
        if (displayName == null) {
            displayName = dataHub.getDisplayName(this);
        }
        return displayName;
    }

    /**
     * @return the floor of the tag.
     */
    public int getFloor() {
        if (floor == null) {
            floor = dataHub.getFloor(this);
        }
        return floor;
    }

    /**
     * @return a LatLong-Object containing the location of the tag.
     */
    public LatLong getLocation() {
        if (location == null) {
            location = dataHub.getLocation(this);
        }
        return location;
    }

    /**
     * @return the id of the parent building.
     */
    public Long getParentBuildingID() {
        if (parentBuildingID == null) {
            // May first trigger the building lookup in getBuildingID.
            parentBuildingID = dataHub.getBuildingParentID(getBuildingID());
        }
        return parentBuildingID;
    }

    /**
     * @return a Uri containing the Uri to communicate with external apps.
     */
    public Uri getProtocol() {
        return Uri.parse("dratetro:" + tagId);
    }

    /**
     * @return a String containing the tag-id of a tag.
     */
    public String getTagID() {
        return tagId;
    }

    /**
     * Returns a Type of current tag. Search for a certain tag type and returns
     * it if tag has this type.
     *
     * @param type a type of tag which should be recognized by this tag.
     * @return the actual Type of the tag is the type is known, null if the tag
     * has not that Type
     */
    public Type getTypeFromTag(Type type) {
        for (Type compareType : types) {
            // Enum constants are singletons, so identity comparison is exact.
            if (compareType == type) {
                return compareType;
            }
        }
        return null;

    }

    /**
     * Returns all types of this tag as an ArrayList.
     *
     * @return an ArrayList<Tag.Type> containing all supported types of the tag.
     */
    public ArrayList<Type> getTypes() {
        return types;
    }

    /**
     * @return the web Uri of this tag.
     */
    public Uri getUri() {
        return Uri.parse("https://cn.gt/" + tagId);
    }

    public void setBuildingID(long buildingID) {
        this.buildingID = buildingID;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setFloor(int floor) {
        this.floor = floor;
    }

    public void setLocation(LatLong location) {
        this.location = location;
    }

    @Override
    public String toString() {
        return getUri().toString();
    }

    /**
     * All types of a tag are stored here.
     *
     */
    @Deprecated
    public enum Type {
        //All implemented types are listed here

        STANDARD(0),
        PARKING(0),
        PIN(0),
        ROUTING(0),
        AUTH(4),
        //All unknown types are here
        UNKNOWN(0),
        //Invalid means, that this type should not be used further
        INVALID(0);
        /**
         * This value declares the length of the parameter of the type.
         */
        int parameterLength = 0;
        /**
         * This is currently only used on AUTH type and contains the 4 characters
         * of the AUTH
         */
        String parameterValue = null;

        Type() {
        }

        Type(int parameterLength) {
            this.parameterLength = parameterLength;
        }

        /**
         * Maps a type character to its Type.
         */
        public static Type getTypeFromChar(char authChar) {
            // Only 'p' and 'a' are recognised. Every other character, including upper case, maps
            // to UNKNOWN, so STANDARD, PIN and ROUTING never come from here.
            switch (String.valueOf(authChar)) {
                case "p":
                    return PARKING;
                case "a":
                    return AUTH;
            }
            return UNKNOWN;
        }

        public int getParameterLength() {
            return parameterLength;
        }

        /**
         * Converts a url to an ArrayList of Type.
         *
         * @param URL a URL which identifies a tag
         * @return an ArrayList of Type which are parsed from the URL
         */
        public static ArrayList<Type> getTypes(String URL) {

            // Each type character may be followed by as many parameter characters as its length,
            // and those are skipped. "pa1234" yields PARKING, then AUTH with parameter "1234". A
            // null postfix yields only STANDARD, while an empty one yields an empty list.
            // Duplicate and unknown characters are dropped.
            ArrayList<Type> types = new ArrayList<>(1);

            String postFix = Utils.getDratetroUriTypesWithParametersKey(URL);
            if (postFix != null) {
                for (int i = 0; i < postFix.length(); i++) {
                    Type currentType = getTypeFromChar(postFix.charAt(i));
                    if (currentType != Type.UNKNOWN && !types.contains(currentType)) {
                        //Set parameter if needed
                        if (currentType.getParameterLength() > 0 && postFix.length() >= i + 1 + currentType.getParameterLength()) {
                            currentType.parameterValue = postFix.substring(i + 1, i + 1 + currentType.getParameterLength());
                        } else if (currentType.getParameterLength() > 0 && postFix.length() < i + 1 + currentType.getParameterLength()) {
                            String messageString = "Error while parsing Tag.Type of " + URL;
                            // The rest of the postfix is too short to hold the parameter, so the
                            // type is dropped and parsing stops.
                            break;
                        }

                        types.add(currentType);
                    }
                    // The skip also applies to a repeated type, so its parameter is never read as
                    // type characters. If the postfix is too short, i moves past the end and
                    // parsing stops.
                    i += currentType.getParameterLength();
                }
            } else {
                types.add(STANDARD);
            }

            return types;

        }
    }

    /**
     * Unlike the String constructor, types come from the URL exactly as given.
     */
    public Tag(DataHub dataHub, Uri URL) {
        tagId = Utils.extractDratetroId(URL.toString());
        this.dataHub = dataHub;
        types = Type.getTypes(URL.toString());

    }

    /**
     * Construct a new Tag with some prefilled information.
     */
    public Tag(DataHub dataHub, String URL, LatLong location, int floor, long buildingID, String displayName) {
        // Calls the String constructor, so types come from the URL rebuilt from the id.
        this(dataHub, URL);
        this.buildingID = buildingID;
        this.location = location;
        this.floor = floor;
        this.displayName = displayName;
    }
}
