/*
 * Holds the array of shared-location entries as one serializable body, with equality and hashing
 * based on the array's elements in order.
 */
package com.dratetro.contagtlivelocationsharing.model.responses

import kotlinx.serialization.Serializable

@Serializable
data class RequestSharedLocationBody(val RequestSharedLocation: Array<RequestSharedLocationResponse>) {

    // Arrays are compared and hashed by content, not by reference.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Classes must match exactly, so null or any other type returns false.
        if (javaClass != other?.javaClass) return false

        other as RequestSharedLocationBody

        if (!RequestSharedLocation.contentEquals(other.RequestSharedLocation)) return false

        return true
    }

    override fun hashCode(): Int {
        return RequestSharedLocation.contentHashCode()
    }
}
