/*
 * Defines the objects exchanged with the web backend, nested inside a sealed class with a private
 * constructor that serves only as a namespace. Gson annotations map each Kotlin property to its
 * JSON key, and `alternate` names let the same property be read from differently named keys.
 * Several types also have constructors that read the current row of a SQLCipher cursor through
 * Cursors, so stored rows and network results become the same objects. Imagery and Module derive
 * URLs from a base URL, a guide ID and credentials, and LocationStatisticsDatum wraps its plain
 * Boolean bluetooth flag in NumBoolean.
 */
package com.dratetro.app.android.dratetro.base.data

import androidx.annotation.FloatRange
import androidx.annotation.Keep
import com.dratetro.app.android.dratetro.base.persistence.database.Tables
import com.dratetro.app.android.dratetro.base.simplification.Cursors
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import net.sqlcipher.Cursor
import org.threeten.bp.Clock
import org.threeten.bp.Instant
import java.util.Locale

/**
 * Backend transfer objects defined by the Web API.
 */
@Keep
@Suppress("UNUSED")
sealed class Backend private constructor() {

    /**
     * Carries the backend's numeric code and message as an IllegalArgumentException. The
     * superclass receives the combined text, so 404 with "Not found" gives "404 - Not found", and
     * a null message is rendered as "null". Reading `message` returns the value given here,
     * because this property overrides Throwable's.
     */
    data class ApiError(val code: Int, override val message: String?) :
            IllegalArgumentException("$code - $message")

    /** Pintag with the guide it belongs to and its location. */
    @Keep
    data class Pintag(
            val id: String,
            val guideID: Int,
            val location: Frontend.Location,
            val modified: Instant
    )

    /** Defines the Pintag in terms of how is characterized
     * when resolving it in the remote reference database.
     */
    @Keep
    data class PintagResolved(
            @SerializedName("building_id") val guideID: Int,
            @SerializedName("root_tag") val rootTag: String,
            @SerializedName("latitude", alternate = ["lat"]) val latitude: Double,
            @SerializedName("longitude", alternate = ["lon"]) val longitude: Double,
            val floor: Int,
            val target: String?,
            @SerializedName("pintag") val pin: String
    ) : BackendFunctionResult

    /** BackendModuleResult */
    @Keep
    data class Module(
            @SerializedName("moduleName", alternate = ["name"]) val name: String,
            val paramString: String,
            val iconString: String,
            val sortkey: Int,
            val moduleUri: String?
    ) {

        /**
         * Returns a copy whose other fields are unchanged and whose moduleUri is rebuilt. The
         * query is paramString followed by the apiKey, bid and userToken parameters, all inserted
         * verbatim by string templates.
         */
        fun withModuleUri(guideID: Int, apiKey: String, token: String) = copy(
                moduleUri = "https://modules.guides.example/modules/?" +
                        "$paramString&apiKey=$apiKey&bid=$guideID&userToken=$token"
        )

        /**
         * Builds the same module URI as withModuleUri at construction, so a Module created from
         * credentials never starts with a null moduleUri.
         */
        constructor(
                name: String, paramString: String, iconString: String, sortkey: Int,
                guideID: Int, apiKey: String, token: String
        ) : this(
                name, paramString, iconString, sortkey,
                "https://modules.guides.example/modules/?" +
                        "$paramString&apiKey=$apiKey&bid=$guideID&userToken=$token"
        )
    }

    /** BackendMapFileResult */
    @Keep
    @Suppress("UNUSED") data class MapFile(
            val floor: Int,
            @SerializedName("building_id") val guideID: Int,
            @SerializedName("floor_name") val floorName: String,
            val map: String
    )

    /** BackendMapStyleResult */
    @Keep
    open class MapStyle(
            @SerializedName("building_id") val guideID: Int,
            val mapCSS: Style
    ) {
        /**
         * Holds the style text that arrives nested under the mapCSS key.
         */
        data class Style(val style: String)
    }

    /** BackendWeatherResult */
    @Keep
    data class Weather(
            val status: String,
            @SerializedName("temperature_min") val temperatureMinimal: Double,
            @SerializedName("temperature_max") val temperatureMaximal: Double,
            @SerializedName("temperature_current") val temperatureCurrent: Double,
            @SerializedName("temperature_feel") val temperatureFelt: Double,
            @SerializedName("air_pressure") val airPressure: Double,
            @FloatRange(from = 0.0, to = 100.0) val humidity: Double,
            val rising: Double,
            val visibility: Double,
            @SerializedName("wind_speed") val windSpeed: Double,
            @SerializedName("wind_chill") val windChill: Double,
            @FloatRange(from = 0.0, to = 360.0, toInclusive = false)
            @SerializedName("wind_direction") val windDirection: Double,
            @SerializedName("last_refresh") val updateInstant: Instant,
            @SerializedName("icon") val iconID: Int
    ) : BackendFunctionResult

    /** Tag of a guide with its attributes. */
    @Keep
    data class Tag(
            @SerializedName("id") val tagID: String,
            @SerializedName("parent_id") val parentID: String?,
            @SerializedName("building_id") val guideID: Int,
            @SerializedName("group_id") val groupID: Int,
            @SerializedName("node_id") val nodeID: Long,
            val attributes: Attributes
    ) {
        /**
         * Display name, position and floor of a tag; latitude and longitude are also accepted
         * under the short keys "lat" and "lon".
         */
        data class Attributes(
                @SerializedName("displayname") val displayName: String,
                @SerializedName("latitude", alternate = ["lat"]) val latitude: Double,
                @SerializedName("longitude", alternate = ["lon"]) val longitude: Double,
                val floor: Int
        )
    }

    /**
     * Class GuideContent
     *
     * @constructor Creates a GuideContent object
     */
    @Keep
    open class GuideContent(
            val v: Int,
            val success: Boolean,
            @JsonAdapter(Base64UnzipTypeAdapter::class)
            @SerializedName("building") val data: String?
    )

    /** BackendGuideAbstract */
    @Keep
    data class GuideAbstract(
            @SerializedName("guideID", alternate = ["id", "buildingId"]) val guideID: Int,
            @SerializedName("rootTag", alternate = ["roottag"]) val rootTag: String?,
            @SerializedName("guideName", alternate = ["name", "buildingName"]) val guideName: String,
            val address: Address,
            var imagery: Imagery? = Imagery(
                    "https://access.guides.example", guideID
            ),
            val distance: Double = Double.MAX_VALUE,
            val position: LatLong = LatLong(address.latitude, address.longitude),
            @SerializedName(
                    "isAuthenticationRequired", alternate = ["auth"]
            ) val isAuthenticationRequired: Boolean = false,
            val isAvailableOffline: Boolean = false,
            val isCurrentlyLoaded: Boolean = false,
            val updateInstant: Instant? = null
    ) : BackendFunctionResult {

        /**
         * Reads one cursor row: the id from "_id", the root tag from "roottag", the name from
         * "name", the address from that row's address columns, and the position from "lat"/"lon".
         * The distance is read when the "distance" column yields a value, otherwise
         * Double.MAX_VALUE is used. The remaining parameters keep their defaults, so imagery is
         * derived from the guide ID.
         */
        constructor(cursor: Cursor) : this(
                Cursors(cursor).getInt("_id"),
                Cursors(cursor).getString("roottag"),
                Cursors(cursor).getString("name"),
                Address(cursor),
                distance = Cursors(cursor).tryDouble("distance")
                        ?: Double.MAX_VALUE,
                position = LatLong(cursor)
        )
    }

    /**
     * Location with latitude and longitude
     *
     * @constructor Creates a Location with latitude and longitude
     */
    @Keep
    @Suppress("RedundantVisibilityModifier")
    data class LatLong(
            val lat: Double,
            @SerializedName("lon", alternate = ["lng"]) val lon: Double
    ) {

        /**
         * Reads the "lat" and "lon" columns of the cursor's current row; the cursor must already
         * be positioned on a row.
         */
        constructor(
                cursor: Cursor
        ) : this(
                Cursors(cursor).getDouble("lat"),
                Cursors(cursor).getDouble("lon")
        )
    }

    /** BackendAddress */
    @Keep
    @Suppress("RedundantVisibilityModifier")
    data class Address(
            val id: Int,
            @SerializedName(
                    "administrativeArea", alternate = ["administrativarea"]
            ) val administrativeArea: String?,
            val city: String,
            val thoroughfare: String,
            @SerializedName("thoroughfareNo", alternate = ["thoroughfare_no"]) val thoroughfareNo: String,
            @SerializedName("postalCode", alternate = ["postalcode"]) val postalCode: String,
            @SerializedName("latitude", alternate = ["lat"]) val latitude: Double,
            @SerializedName("longitude", alternate = ["lon"]) val longitude: Double
    ) {

        /**
         * Maps the address columns of the current row by name, including the underscored
         * "thoroughfare_no" and "postalcode". The administrative area is read with an empty-string
         * default before being asserted non-null.
         */
        constructor(cursor: Cursor) : this(
                Cursors(cursor).getInt("id"),
                Cursors(cursor).tryString(
                        "administrativarea", default = Cursors(cursor).tryString(
                        "administrativarea", default = ""
                )
                )!!,
                Cursors(cursor).getString("city"),
                Cursors(cursor).getString("thoroughfare"),
                Cursors(cursor).getString("thoroughfare_no"),
                Cursors(cursor).getString("postalcode"),
                Cursors(cursor).getDouble("lat"),
                Cursors(cursor).getDouble("lon")
        )
    }

    /**
     * Beacon
     *
     * @constructor Creates a Beacon object
     */
    @Keep
    @Suppress("RedundantVisibilityModifier")
    data class Beacon(
            val id: String,
            val major: Long,
            val minor: Long
    )

    /**
     * One record of an API call made for a guide: the method name and its parameters as name/value
     * pairs. The timestamp defaults to the current UTC epoch second, evaluated separately for each
     * instance, and id defaults to null.
     */
    @Keep
    data class UsageStatisticsDatum(
            @SerializedName("building_id") val guideID: Int,
            @SerializedName("api_method") val methodName: String,
            @SerializedName("timestamp") val timestamp: Long =
                    Instant.now(Clock.systemUTC()).epochSecond,
            @SerializedName("params") val parameters: List<Parameter>,
            val id: Int? = null
    ) {

        /**
         * A single call parameter; both name and value are kept as strings whatever their original
         * type.
         */
        data class Parameter(
                @SerializedName("param_name") val name: String,
                @SerializedName("param_value") val value: String
        )
    }

    /** Location statistics sample. */
    @Keep
    data class LocationStatisticsDatum(
            @SerializedName("bid") val guideID: Int,
            @SerializedName("lat") val latitude: Double,
            @SerializedName("lon") val longitude: Double,
            @SerializedName("floor") val floor: Int,
            @SerializedName("bearing") val bearing: Int,
            @SerializedName("inaccuracy") val accuracy: Double,
            @SerializedName("ble") val bluetooth: NumBoolean,
            @SerializedName("timestamp") val timestamp: Long =
                    Instant.now(Clock.systemUTC()).epochSecond,
            val id: Int? = null
    ) : BackendFunctionParameters() {
        /**
         * Accepts a plain Boolean and wraps it in NumBoolean, with id fixed to null. The nullable
         * id and the NumBoolean type in the primary constructor keep these signatures distinct.
         */
        constructor(
                guideID: Int, latitude: Double, longitude: Double, floor: Int,
                bearing: Int, accuracy: Double, bluetooth: Boolean,
                timestamp: Long = Instant.now(Clock.systemUTC()).epochSecond
        ) : this(
                guideID, latitude, longitude, floor, bearing, accuracy,
                NumBoolean(bluetooth), timestamp, null
        )

        /**
         * Same as the constructor above, but takes an explicit non-null id.
         */
        constructor(
                guideID: Int, latitude: Double, longitude: Double, floor: Int,
                bearing: Int, accuracy: Double, bluetooth: Boolean,
                timestamp: Long = Instant.now(Clock.systemUTC()).epochSecond, id: Int
        ) : this(
                guideID, latitude, longitude, floor,
                bearing, accuracy, NumBoolean(bluetooth), timestamp, id
        )

        /**
         * Builds a datum from a stored row rather than from live readings.
         */
        companion object {
            // Cursors wraps the cursor once, so every getter below reads the same current row.
            fun from(cursor: Cursor) = Cursors(cursor).run {
                // Column names differ from the JSON keys: "guide_id", "accuracy", "has_bluetooth"
                // and "time". A missing bluetooth value becomes false, and "time" is read as an
                // Instant and reduced to whole epoch seconds, so a time of 12.7 s past the epoch
                // yields 12.
                LocationStatisticsDatum(
                        id = getInt("id"),
                        guideID = getInt("guide_id"),
                        latitude = getDouble("latitude"),
                        longitude = getDouble("longitude"),
                        floor = getInt("floor"),
                        bearing = getInt("bearing"),
                        accuracy = getDouble("accuracy"),
                        bluetooth = NumBoolean(tryBoolean("has_bluetooth") ?: false),
                        timestamp = getInstant("time").epochSecond
                )
            }
        }
    }

    /**
     * Wraps a Boolean so the bluetooth flag has its own type; both constructors and from() above
     * build it from a plain Boolean.
     */
    data class NumBoolean(val value: Boolean)

    /** Guide imagery URLs */
    @Keep
    data class Imagery(
            val portrait: String? = null,
            val landscape: String? = null,
            val square: String? = null,
            val panorama: String? = null,
            val updateInstant: Instant? = null
    ) {
        /**
         * Derives the portrait, landscape and square URLs from the base URL and guide ID, and
         * passes panorama through unchanged; updateInstant stays null.
         */
        constructor(backendBaseUrl: String, guideID: Int, panorama: String? = null) : this(
                portrait = getGuideImageURL(
                        backendBaseUrl, guideID,
                        Tables.Images.Type.GUIDE_PORTRAIT
                ),
                landscape = getGuideImageURL(
                        backendBaseUrl, guideID,
                        Tables.Images.Type.GUIDE_LANDSCAPE
                ),
                square = getGuideImageURL(
                        backendBaseUrl, guideID,
                        Tables.Images.Type.GUIDE_SQUARE
                ),
                panorama = panorama
        )

        /**
         * Shared by Imagery's secondary constructor; it needs no instance because the URL depends
         * only on its three arguments.
         */
        companion object {
            /** Builds the static image URL of a guide from the backend access URL. */
            fun getGuideImageURL(baseUrl: String, guideID: Int, type: Tables.Images.Type): String {
                // replaceFirst swaps only the first literal occurrence of "access", so a base
                // whose host starts with "access." points to the "static." host. A base without
                // "access" is used unchanged.
                val base = baseUrl.replaceFirst("access", "static") + "/content/buildings/"
                // The image kind is encoded as a numeric suffix after the guide ID; for guide 42
                // the square image is "…/content/buildings/42.0.png".
                return when (type) {
                    // Square images use suffix 0.
                    Tables.Images.Type.GUIDE_SQUARE -> "$base$guideID.0.png"
                    // Portrait images use suffix 2, not 1.
                    Tables.Images.Type.GUIDE_PORTRAIT -> "$base$guideID.2.png"
                    // Landscape images use suffix 1; any other image type yields an empty string
                    // instead of a URL.
                    Tables.Images.Type.GUIDE_LANDSCAPE -> "$base$guideID.1.png"
                    else -> ""
                }
            }
        }
    }

    /**
     * Authentication
     *
     * @property type Type
     * @property key String
     */
    @Keep
    data class Authentication(
            val type: Type, @SerializedName("value") val key: String
    ) : BackendFunctionParameters() {

        /**
         * Authentication kinds, each keeping the exact key string that is sent to the backend.
         */
        enum class Type(
                private val key: String
        ) {
            /**
             * The key equals the constant name, so name and toString give the same text.
             */
            BUN("BUN"),
            /**
             * Like BUN, the key matches the constant name.
             */
            PW("PW");

            /**
             * Returns the backend key instead of relying on the enum's default name.
             */
            override fun toString() = key

            /**
             * Allows lookup by key with the index syntax, as in Type["pw"].
             */
            companion object {
                /**
                 * Suppressed because the shown code does not call this operator.
                 */
                @Suppress("unused")
                operator fun get(type: String) = values().find {
                    // The input is upper-cased with Locale.ENGLISH so that locale-specific case
                    // rules cannot change letters such as "i". This means "pw" and "Pw" both match
                    // PW, and an unknown string returns null.
                    it.key == type
                        .toUpperCase(Locale.ENGLISH)
                }
            }
        }
    }
}
