/*
 * Contract letting each deserialized response report success with one boolean check.
 */
package com.dratetro.contagtlivelocationsharing.model.responses

interface ResponseModel {
    fun isSuccessful(): Boolean
}
