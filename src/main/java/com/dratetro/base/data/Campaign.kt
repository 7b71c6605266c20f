/*
 * Models a campaign as read from and written to JSON with kotlinx.serialization, using custom
 * serializers for instants, offset times, event types, lenient trigger lists and values that may
 * arrive empty. The nested types mirror the JSON shape: an event to show, constraints on when and
 * where it applies, and polymorphic triggers whose config holds beacon, area or time details.
 * Decoding and encoding go through the shared Serializer object. After decoding, the two
 * conversion methods pair the campaign's shared fields with a single trigger to produce
 * FrontEndCampaign values.
 */
package com.dratetro.base.data

import com.dratetro.base.EmptyConditionSetSerializer
import com.dratetro.base.EmptyIntSerializer
import com.dratetro.base.EventTypeSerializer
import com.dratetro.base.InstantSerializer
import com.dratetro.base.LenientTriggerSerializer
import com.dratetro.base.OffsetTimeSerializer
import com.dratetro.base.json.Freezable
import com.dratetro.base.json.Serializer
import kotlin.math.absoluteValue
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.Instant
import kotlinx.datetime.until
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Campaign(
	val id: Int,
	val building_id: Int,
	val created_on: String,
	val type: Set<Type>,
	val categories: Set<Category>,
	val event: Event,
	val constraints: Constraints,
	@Serializable(with = LenientTriggerSerializer::class)
	val triggers: Set<Trigger>
) : Freezable() {

	enum class Type {
		NEWS,
		CAMPAIGN,
	}

	@Serializable
	data class Event(
		val name: String,
		@Serializable(with = EventTypeSerializer::class)
		val type: Type = Type.UNKNOWN,
		val tag: String? = null,
		val uri: String? = null,
		val data: String? = null,
		val fallback: String? = null,
		val teaser: String? = null,
		val author: String? = null,
		@SerialName("image_uri")
		val imageUri: String? = null,
		@SerialName("panorama_uri")
		val panoramaUri: String? = null,
	) {
		@Serializable
		enum class Type {
			NONE,
			AUDIO,

			@SerialName("URI")
			URI,

			/**
			 * ROOM is written and read as "ROOMSITE" in JSON, not as its constant name.
			 */
			@SerialName("ROOMSITE")
			ROOM,
			UNKNOWN,
		}
	}

	@Serializable
	data class Constraints(
		val duration: Duration,
		val cooldown: CoolDown,
		val weather: Weather,
		val accessibleOnly: Boolean = false,
	)

	@Serializable
	data class Category(val handle: String?, val name: String?, val primary: Boolean?) {
		init {
			// The check runs on every construction, decoding included, so a handle such as "news"
			// without '#' makes the whole campaign fail to decode; a null handle passes.
			require(handle == null || handle.startsWith("#")) { "A category handle must start with '#'." }
		}
	}

	@Serializable
	data class Duration(
		@Serializable(with = InstantSerializer.Nullable::class)
		val from: Instant? = null,
		@Serializable(with = InstantSerializer.Nullable::class)
		val to: Instant? = null,
	) {
		// Instants within one second of each other count as equal.
		override fun equals(other: Any?): Boolean {
			// Both sides must agree on null. When one side is null, the other is compared with
			// DISTANT_FUTURE, which lies far more than one second away, so the result is false.
			// until counts whole seconds, so 12:00:00.2 and 12:00:01.1 differ by 0 and are equal,
			// while 12:00:00 and 12:00:02.5 differ by 2 and are not.
			return if (other is Duration) {
				(this.from?.let { it.until(other.from ?: Instant.DISTANT_FUTURE, DateTimeUnit.SECOND).absoluteValue <= 1 }
					?: (other.from == null)) && (this.to?.let { it.until(other.to ?: Instant.DISTANT_FUTURE, DateTimeUnit.SECOND).absoluteValue <= 1 }
					?: (other.to == null))
			} else {
				super.equals(other)
			}
		}
	}

	@Serializable
	data class CoolDown(val enter: Int = 10 * 1000, val exit: Int = 10 * 1000)

	@Serializable
	data class Weather(
		@SerialName("temperature_min")
		val temperatureMin: Double?,
		@SerialName("temperature_max")
		val temperatureMax: Double?,
		@SerialName("weather")
		@Serializable(with = EmptyConditionSetSerializer::class)
		val conditions: Set<Condition> = emptySet(),
	) {
		@Serializable
		enum class Condition {
			@SerialName("sunny")
			SUNNY,

			@SerialName("cloudy")
			CLOUDY,

			@SerialName("rainy")
			RAINY,

			@SerialName("snowy")
			SNOWY,
		}
	}

	@Serializable
	sealed class Trigger {
		abstract val id: Int

		/**
		 * The SerialName values BEACON, AREA and TIME are the discriminators that select which
		 * subclass is decoded.
		 */
		@SerialName("BEACON")
		@Serializable
		data class BeaconTrigger(
			override val id: Int,
			val config: Realm.Beacon,
		) : Trigger()

		@SerialName("AREA")
		@Serializable
		data class AreaTrigger(
			override val id: Int,
			val config: Realm.Area,
		) : Trigger()

		@SerialName("TIME")
		@Serializable
		data class TimeTrigger(
			override val id: Int,
			val config: Realm.Time,
		) : Trigger()

		@Serializable
		sealed class Realm {
			@Serializable
			data class Beacon(
				val uuid: String,
				val major: Long,
				val minor: Long,
				val range: Double,
				val floor: Int,
			) : Realm()

			@Serializable
			data class Area(
				val floor: Int,
				val polygon: List<Coordinate>,
			) : Realm()

			@Serializable
			data class Time(
				@Serializable(with = OffsetTimeSerializer::class)
				val time: OffsetTime,
				@Serializable(with = OffsetTimeSerializer::class)
				val trigger: OffsetTime? = null,
				val repeat: Frequency = Frequency.NEVER,
				@Serializable(with = EmptyIntSerializer::class)
				val radius: Int? = null,
			) : Realm() {
				@Serializable
				enum class Frequency {
					@SerialName("never")
					NEVER,

					@SerialName("hour")
					HOUR,

					@SerialName("day")
					DAY,

					@SerialName("week")
					WEEK,

					@SerialName("month")
					MONTH,
				}
			}
		}
	}

	companion object {
		/**
		 * Casts the decoded result back to Campaign; a failed decode throws rather than returning
		 * null.
		 */
		fun decode(jsonString: String) = Serializer.decode(serializer(), jsonString) as Campaign
	}

	fun encode() = Serializer.encode(serializer(), this)

	/**
	 * Returns null when no trigger has the given id. Otherwise the first match is used, and the
	 * time fields are filled only for a TimeTrigger. For example, an id that matches a
	 * BeaconTrigger gives null event and trigger times and repeat NEVER.
	 */
	fun toFrontendCampaign(triggerID: Int) = triggers.firstOrNull { trigger ->
		trigger.id == triggerID
	}?.let { trigger ->
		val timeConfig = (trigger as? Trigger.TimeTrigger)?.config
		FrontEndCampaign(
			id = id,
			triggerID = trigger.id,
			guideID = building_id,
			validFrom = constraints.duration.from,
			validTo = constraints.duration.to,
			eventTime = timeConfig?.time,
			triggerTime = timeConfig?.trigger,
			repeat = timeConfig?.repeat ?: Trigger.Realm.Time.Frequency.NEVER,
			constraints = constraints,
			categories = categories,
			event = event
		)
	}

	/**
	 * Builds one FrontEndCampaign for each TimeTrigger and gives an empty set when none exist;
	 * beacon and area triggers are skipped.
	 */
	fun toTimeBasedCampaigns() = triggers.filterIsInstance<Trigger.TimeTrigger>().map { trigger ->
		FrontEndCampaign(
			id = id,
			triggerID = trigger.id,
			guideID = building_id,
			validFrom = constraints.duration.from,
			validTo = constraints.duration.to,
			eventTime = trigger.config.time,
			triggerTime = trigger.config.trigger,
			repeat = trigger.config.repeat,
			constraints = constraints,
			categories = categories,
			event = event
		)
	}.toSet()
}
