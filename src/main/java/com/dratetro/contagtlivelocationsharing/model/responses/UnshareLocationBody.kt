package com.dratetro.contagtlivelocationsharing.model.responses

import kotlinx.serialization.Serializable

/**
 * The "response" part of an UnshareLocation answer: one flag per UnshareLocation call.
 */
@Serializable
class UnshareLocationBody(val UnshareLocation: Array<Boolean>?)
