package com.dratetro.app.android.dratetro.core.persistence.database;

/**
 * Names used in the guide data of the cache database.
 */
public final class DatabaseConstants {

    private DatabaseConstants() {
    }

    /**
     * Options of a guide in building_has_features: toString gives the option_name, which is also
     * used as a column alias, so it stays a plain identifier (like "mapImageType" beside it).
     */
    public enum BuildingFeatureName {
        PRIMARY_COLOR("primaryColor"),
        SECONDARY_COLOR("secondaryColor"),
        MAP_IMAGE_TYPE("mapImageType");

        private final String optionName;

        BuildingFeatureName(String optionName) {
            this.optionName = optionName;
        }

        @Override
        public String toString() {
            return optionName;
        }
    }
}
