/*
 * Parses campaign JSON into Campaign2 objects, using one Gson setup with custom adapters for
 * booleans, epoch timestamps, times, durations, Strouble and polymorphic realms. Time-realm data
 * can come nested in the location object or as flat top-level fields, and the realm getter unifies
 * both forms.
 */
package com.dratetro.app.android.dratetro.base.data

import android.net.Uri
import com.dratetro.app.android.dratetro.base.persistence.database.Tables
import com.google.gson.Gson
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName
import java.io.Reader
import org.threeten.bp.Duration
import org.threeten.bp.Instant
import org.threeten.bp.OffsetTime
import org.threeten.bp.ZoneOffset

/**
 * When built directly in Kotlin, the time-related defaults are read from _realm only if it is a
 * Realm.Time, and subscribed casts _realm to Realm.Time whenever realmType is TIME.
 */
data class Campaign2(
  @SerializedName(value = "campaignId", alternate = ["id"])
  val id: Int,
  @SerializedName(value = "triggerId")
  val triggerID: Int? = null,
  @SerializedName(value = "guideId", alternate = ["building_id"])
  val guideID: Int? = null,
  val uri: String,
  val validFrom: Instant? = null,
  val validTo: Instant? = null,

  val eventData: EventData,

  @Suppress("PropertyName") @SerializedName(value = "location") private val _realm: Realm?,
  @SerializedName(value = "type") val realmType: Tables.Campaign.Realm.Type,
  @SerializedName("panorama_uri") val panoramaUri: String? = null,
  val constraints: Constraint,

  // RealmTime data members (TRT)
  @SerializedName("repeat") val repetitionFrequency: Tables.Campaign.Realm.Time.Frequency? = (_realm as? Realm.Time)?.frequency,
  @SerializedName("time") val eventTime: OffsetTime? = (_realm as? Realm.Time)?.startTime,
  val triggerTime: OffsetTime? = (_realm as? Realm.Time)?.triggerTime,
  @SerializedName("radius") val activeRadius: Strouble? = (_realm as? Realm.Time)?.let { Strouble(it.activeRadius) },

  val updated: Instant? = null,
  @SerializedName("enabled") val subscribed: Boolean =
    if (realmType == Tables.Campaign.Realm.Type.TIME) (_realm as Realm.Time).subscribed else false,

  var images : Frontend.ImageResource? = null
) {
  // Picks the realm by realmType rather than by the runtime type of _realm.
  val realm: Realm? get() = when(realmType) {
    Tables.Campaign.Realm.Type.AREA, Tables.Campaign.Realm.Type.BEACON -> _realm
    // For TIME without a nested Realm.Time, a realm is rebuilt from the flat fields, and triggerID
    // and repetitionFrequency must then be non-null or the !! throws.
    Tables.Campaign.Realm.Type.TIME -> if(_realm is Realm.Time) _realm else {
      // Missing times fall back to midnight UTC; startTime tries eventTime, then triggerTime, so
      // eventTime null with triggerTime 08:00+01:00 gives startTime 08:00+01:00.
      Realm.Time(
        triggerID = triggerID!!,
        frequency = repetitionFrequency!!,
        startTime = eventTime ?: triggerTime ?: OffsetTime.ofInstant(Instant.EPOCH, ZoneOffset.UTC),
        triggerTime = triggerTime ?: OffsetTime.ofInstant(Instant.EPOCH, ZoneOffset.UTC),
        activeRadius = activeRadius?.value
      )
    }
  }



  companion object {
    fun fromJson(json: String): Campaign2 =
      getGson().fromJson(json, Campaign2::class.java)

    /**
     * A new Gson is built on every call; numeric booleans map 0 to false and any other number,
     * such as 2, to true.
     */
    internal fun getGson() =
      Gson().newBuilder()
        .registerTypeAdapter(
          Boolean::class.javaPrimitiveType,
          JsonDeserializer { json, _, _ -> if (json.isJsonPrimitive && json.asJsonPrimitive.isNumber) json.asInt != 0 else json.asBoolean }
        )
        .registerTypeAdapter(
          Boolean::class.javaPrimitiveType,
          JsonDeserializer { json, _, _ -> if (json.isJsonPrimitive && json.asJsonPrimitive.isNumber) json.asInt != 0 else json.asBoolean }
        )
        .registerTypeAdapter(
          Uri::class.java,
          JsonDeserializer { json, _, _ -> Uri.parse(json.asString) }
        )
        .registerTypeAdapter(
          Instant::class.java,
          JsonDeserializer { json, _, _ -> Instant.ofEpochSecond(json.asLong) }
        )
        .registerTypeAdapter(
          OffsetTime::class.java,
          JsonDeserializer { json, _, _ -> OffsetTime.parse(json.asString) }
        )
        .registerTypeAdapter(
          Duration::class.java,
          JsonDeserializer { json, _, _ -> Duration.ofMillis(json.asLong) }
        )
        .registerTypeAdapter(
          Strouble::class.java,
          JsonDeserializer { json, _, _ -> Strouble(json?.asString) }
        )
        .registerTypeAdapter(
          Realm::class.java,
          JsonDeserializer { json, _, _ ->
            with(Gson()) {
              // The nested Gson() has none of the adapters registered here, so fields inside
              // Beacon or Area use default parsing, and a non-object value yields a null realm.
              if(json.isJsonObject){
                with(json.asJsonObject) {
                  // "uuid" is checked first, so an object with both "uuid" and "position" becomes
                  // a Beacon; this adapter never produces Realm.Time.
                  if(has("uuid")) {
                    fromJson(json, Realm.Beacon::class.java)
                  } else if(has("position")) {
                    fromJson(json, Realm.Area::class.java)
                  } else null
                }
              } else null
            }
          }
        )
        .create()

    /**
     * Instants are read as epoch seconds, so 60 means one minute after the epoch, while Durations
     * are milliseconds, so 1500 is 1.5 seconds.
     */
    fun fromJson(reader: Reader): Campaign2 =
      getGson().fromJson(reader, Campaign2::class.java)

    /**
     * All three fromJson overloads share the same adapter setup and differ only in input source.
     */
    fun fromJson(json: JsonElement): Campaign2 =
      getGson().fromJson(json, Campaign2::class.java)
  }
}
