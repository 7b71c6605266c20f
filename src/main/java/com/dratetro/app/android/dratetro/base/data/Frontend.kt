/*
 * Holds the app-side data model as plain data classes grouped inside Frontend, though none of them
 * extends it. Guide, Poi, Room and Category embed Backend types, and Gson annotations on Guide map
 * its JSON keys. Poi, RoomOverlay, Favourite and Destination replace the generated equality with
 * tag-based comparisons that work across some of these types, and their hashCode uses the tag as
 * well. Location converts to and from other location types, and MapBoundingBox tests whether a
 * Location falls inside it.
 */
package com.dratetro.app.android.dratetro.base.data

import android.content.Context
import com.dratetro.app.android.dratetro.base.persistence.Preferences
import com.dratetro.base.data.ProviderResult
import com.google.gson.annotations.SerializedName
import java.util.Locale
import org.threeten.bp.Instant

sealed class Frontend {
    /**
     * Gson fills id, name and description from the keys guideId, guideName and guideDescription;
     * every other field is read from a JSON key of the same name.
     */
    data class Guide(
        @SerializedName("guideId")
        val id: Int,
        @SerializedName("guideName")
        val name: String,
        @SerializedName("guideDescription")
        val description: String,
        val imagery: Backend.Imagery,
        val address: Backend.Address,
        val appTheme: Frontend.Theme,
        val mapTheme: String,
        @Deprecated("Use 'imagery'")
        val logo: String,
        val rootTag: String?,
    )
    data class QuickSearch(
        val query: String,
        val secondaryQuery: String?,
        val description: String,
        val imagery: String?,
        val buildingId: Int,
    )
    data class Theme(
        val primaryColor: String,
        val secondaryColor: String,
    )
    data class TagWrapper(val tag: String)
    data class Floor(
        val numeric: Int,
        val name: String,
    )
    data class QuickSearchWrapper(
        val fileName: String,
        val fileExtension: String?,
    )
    /**
     * Every field defaults to null, so an empty ImageResource() is valid.
     */
    data class ImageResource(
        val remote: String? = null,
        val uri: String? = null,
        val updateInstant: Instant? = null,
    )
    data class Location constructor(
        val latitude: Double,
        val longitude: Double,
        val floor: Int,
    ) {
        /**
         * The Android Location has no floor value here, so floor is always set to 0.
         */
        constructor(location: android.location.Location): this(
            location.latitude,
            location.longitude,
            0
        )

        /**
         * The floor is dropped because Backend.LatLong only receives latitude and longitude.
         */
        fun asLatLong() = Backend.LatLong(
            this.latitude, this.longitude
        )
    }
    data class Favourite(
        val id: Int,
        val destination: Destination,
    ) {
        /**
         * Two Favourites are compared by id. A Favourite compared with a Poi or RoomOverlay is
         * compared by its destination's tag, so a Favourite whose destination tag is "A" equals a
         * Poi tagged "A". Any other type is never equal.
         */
        override fun equals(other: Any?): Boolean {
            return if (other is Favourite) {
                this.id == other.id
            } else if (other is Poi) {
                this.destination.tag == other.tag
            } else if (other is RoomOverlay) {
                this.destination.tag == other.tag
            } else false
        }

        override fun hashCode(): Int {
            // The hash comes from the destination tag, which matches the tag-based hashes of Poi
            // and RoomOverlay, so a Favourite and a Poi with the same tag give the same hash.
            return this.destination.tag.hashCode()
        }
    }
    data class Poi(
        val tag: String,
        val name: String?,
        val description: String?,
        val category: String?,
        val location: Location,
        var imagery: Backend.Imagery? = null,
        val clusterPriority: Int = 0,
        val showPoiTitle: Boolean = false,
        val mapImageType: String? = null,
        val iconSize: Int?,
    ) {
        /**
         * Only the tag decides equality, so name, location, imagery and the other fields are
         * ignored. This overrides the equality a data class would generate.
         */
        override fun equals(other: Any?): Boolean {
            return if (other is Poi) {
                this.tag == other.tag
            } else if (other is Favourite) {
                this.tag == other.destination.tag
            } else if (other is RoomOverlay) {
                this.tag == other.tag
            } else false
        }

        override fun hashCode(): Int {
            return this.tag.hashCode()
        }
    }
    /**
     * Equality and hash follow the same tag rule as Poi; roomID, name, color and corners play no
     * part in them.
     */
    data class RoomOverlay(
        val roomID: String,
        val tag: String,
        val name: String?,
        val color: String,
        val corners: List<Location>,
    ) {
        override fun equals(other: Any?): Boolean {
            return if (other is Poi) {
                this.tag == other.tag
            } else if (other is Favourite) {
                this.tag == other.destination.tag
            } else if (other is RoomOverlay) {
                this.tag == other.tag
            } else false
        }

        override fun hashCode(): Int {
            return this.tag.hashCode()
        }
    }
    data class Destination(
        val tag: String,
        val name: String?,
        val distance: Double?,
        val location: Location?,
        val imagery: Backend.Imagery?,
        val guideID: Long?,
        val date: Instant? = null,
        val type: String = "Standard",
        val extra: ProviderResult.BochumAppointments.BochumTerminSearchResult.Attributes? = null,
        val area: String? = null,
        val accessibilityDescription: String? = null,
    ) {
        /**
         * This constructor fills type with "Standard" and extra with null, and leaves area and
         * accessibilityDescription at their null defaults.
         */
        constructor(
            tag: String,
            name: String?,
            distance: Double?,
            location: Location?,
            imagery: Backend.Imagery?,
            guideID: Long?,
            date: Instant? = null,
        ) : this(tag, name, distance, location, imagery, guideID, date, "Standard", null)

        /**
         * A plain String counts as equal when it matches the tag. This only holds in this
         * direction, because String.equals returns false for a Destination.
         */
        override fun equals(other: Any?): Boolean {
            return if (other is String) {
                this.tag == other
            } else if (other is Destination) {
                this.tag == other.tag
            } else if (other is Poi) {
                this.tag == other.tag
            } else if (other is RoomOverlay) {
                this.tag == other.tag
            } else false
        }

        override fun hashCode(): Int {
            return this.tag.hashCode()
        }
    }
    data class Category(
        val id: Int,
        val key: String,
        val name: String,
        val imagery: Backend.Imagery,
        val destinations: List<Destination>,
    )
    data class Waypoint(
        val tag: String?,
        val id: Int,
        val location: Location,
        val distance: Double,
        val name: String?,
        val angle: Double,
        val transitionType: String?,
        val isStairs: Boolean,
        val isElevator: Boolean,
        val isEscalator: Boolean,
        val isHill: Boolean,
        val isIntermediateDestination: Boolean,
        val isVisibleForBLE: Boolean,
    )
    data class Route(
        val waypoints: List<Waypoint>,
    )

    /* used for multi-destination routes */
    data class MultiRoute(
        val route_id: Int,
        val name: String,
        val description: String?,
        val destinations: List<String>?,
    )

    data class RouteFlavour(
        val id: Int,
        val name: String,
        val description: String?,
    )
    data class Room(
        val roomID: Long,
        val tag: String,
        val name: String,
        val externalIdentifier: String?,
        val content: List<Content>,
        val coloring: Coloring,
        val imagery: Backend.Imagery
    ) {
        data class Content(
            val type: Type?,
            val name: String,
            val value: String,
            val ordinal: Int
        ) {
            /**
             * toString gives the lowercase name, so TELEPHONE prints as "telephone". get reverses
             * this: get("telephone") returns TELEPHONE and get(null) returns null. A string that
             * matches no constant makes valueOf throw IllegalArgumentException. Locale.US keeps
             * the casing independent of the device language.
             */
            enum class Type {
                TEXT, TELEPHONE, EMAIL, WEBSITE, HOURS, OWNER, FAX, ROOM_NUMBER, CONTENT, EQUIPMENT, DESCRIPTION,
                MEDIA_VIDEO, MEDIA_AUDIO;
                override fun toString() = this.name.lowercase(Locale.US)
                companion object {
                    fun get(type: String?) = type?.let{ Type.valueOf(type.uppercase(Locale.US)) }
                }
            }
        }
        data class Coloring(
            val overlay: String?,
            val background: String?,
            val text: String?
        )
    }
    /**
     * The boolean flags default to false, so callers only name them to turn them on.
     */
    data class TagImageTypeWrapper(val tag: String, val categoryFallback: Boolean = false)
    data class RoomImageTypeWrapper(val tag: String, val fallbackToDefaultImage: Boolean = false)
    data class CampaignImageTypeWrapper(val id: Int, val panorama: Boolean = false)
    data class PreferenceSection(
        val name: String,
        val data: List<Preference>
    )
    data class Preference(
        val name: String,
        val key: String,
        val value: Any?,
        val description: String?,
        val type: String
    ) {
        /**
         * Every field is read through the given Context. A null name is replaced with "Name
         * missing", and type stores the name of preference.type rather than the value itself.
         */
        constructor(preference: Preferences, context: Context): this(
            preference.getName(context) ?: "Name missing",
            preference.getKey(context),
            preference.getValue(context),
            preference.getDescription(context),
            preference.type.name
        )
    }
    data class MapBoundingBox(
        val minLatitude: Double,
        val minLongitude: Double,
        val maxLatitude: Double,
        val maxLongitude: Double,
    ) {
        /**
         * Both ranges are inclusive, and a null location always gives false. For example, with
         * latitudes 50..51 and longitudes 7..8, the point (51.0, 7.2) is inside, while (51.1, 7.2)
         * is not. If a minimum is greater than its maximum, the range is empty and nothing is
         * contained.
         */
        fun contains(location: Location?): Boolean {
            return location != null && (minLatitude..maxLatitude).contains(location.latitude)
                    && (minLongitude..maxLongitude).contains(location.longitude)
        }
    }
    /**
     * The time field is a threeten Instant, the same type Destination uses for date and
     * ImageResource uses for updateInstant.
     */
    data class Position(
        val guideID: Int,
        val location: Location,
        val bearing: Double,
        val accuracy: Double,
        val type: String,
        val time: Instant,
    )
}
