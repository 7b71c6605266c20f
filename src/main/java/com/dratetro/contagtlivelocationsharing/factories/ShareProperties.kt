/*
 * Share settings as Properties; the share factory sets optional fields null when their JSON keys
 * are absent.
 */
package com.dratetro.contagtlivelocationsharing.factories

import com.dratetro.contagtlivelocationsharing.model.Properties

class ShareProperties(
    var alias: String?,
    val validForMinutes: Int?,
    val buildingId: Int?,
    val floor: Int?,
    val forceRecreate: Boolean?
) : Properties
