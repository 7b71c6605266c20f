/*
 * Deserializable inner body of a timed-out shared-location reply; its location field accepts only
 * a JSON null value.
 */
package com.dratetro.contagtlivelocationsharing.model.responses

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNull

/** [RequestSharedLocationTimedOutBody] holds resulting part from request*/
@Serializable
class RequestSharedLocationTimedOutBody(
    val success: Boolean,
    val RequestSharedLocation: JsonNull?,
) : ResponseModel {
    override fun isSuccessful(): Boolean =
        success
}
