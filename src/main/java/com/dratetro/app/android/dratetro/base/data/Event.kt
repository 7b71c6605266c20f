package com.dratetro.app.android.dratetro.base.data

/**
 * Something that happened in the core and is handed on to JS: the key names the event (its
 * [Key.key] is the event name JS listens to), the payload carries its data.
 */
data class Event(val key: Key, val payload: Any? = null) {

    enum class Key(val key: String) {
        ERROR("ERROR"),
        ERROR_INVALID_TAG("ERROR_INVALID_TAG"),
        GUIDE_CHANGED("GUIDE_CHANGED"),
        LOCATION_SHARE_UPDATE("LOCATION_SHARE_UPDATE"),
        LOW_BATTERY("LOW_BATTERY"),
        MAP_COMPLETE("MAP_COMPLETE"),
        MAP_FLOOR_CHANGE("MAP_FLOOR_CHANGE"),
        MAP_FOLLOW_USER_CHANGED("MAP_FOLLOW_USER_CHANGED"),
        MAP_LONGPRESS("MAP_LONGPRESS"),
        MAP_ROTATED("MAP_ROTATED"),
        MAP_ROTATION_LOCK_CHANGED("MAP_ROTATION_LOCK_CHANGED"),
        MULTI_ROUTE_CALCULATED("MULTI_ROUTE_CALCULATED"),
        MULTI_ROUTE_CALCULATED_INTERNAL("MULTI_ROUTE_CALCULATED_INTERNAL"),
        POI_TAPPED("POI_TAPPED"),
        ROOM_TAPPED("ROOM_TAPPED"),
        ROUTE_CALCULATED("ROUTE_CALCULATED"),
        ROUTE_CALCULATING("ROUTE_CALCULATING"),
        ROUTE_ERROR("ROUTE_ERROR"),
        ROUTE_STARTED("ROUTE_STARTED"),
        ROUTE_UPDATED("ROUTE_UPDATED"),
        ROUTING_CANCELED("ROUTING_CANCELED"),
        ROUTING_FINISHED("ROUTING_FINISHED"),
        ROUTING_INTERMEDIATE("ROUTING_INTERMEDIATE"),
        TAG_PROCESSED("TAG_PROCESSED"),
        TICKET_TAPPED("TICKET_TAPPED"),
        USER_FLOOR_CHANGED("USER_FLOOR_CHANGED"),
        USER_POSITION_UPDATED("USER_POSITION_UPDATED"),
        USER_ROTATION_UPDATED("USER_ROTATION_UPDATED");

        companion object {
            /** The key whose event name is name; null for a name no key has. */
            operator fun get(name: String): Key? = values().firstOrNull { it.key == name }
        }
    }
}
