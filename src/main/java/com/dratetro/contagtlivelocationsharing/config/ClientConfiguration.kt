package com.dratetro.contagtlivelocationsharing.config

/**
 * Class that holds the configuration of the client over the building period.
 * @property apiUri - Uri of the api.
 * @property apiKey - API key to identify.
 * @property apiUserToken - User token to identify.
 * @property sharedSecret - Secret key to identify.
 */
class ClientConfiguration(
    val apiUri: String,
    val apiKey: String,
    val apiVersion: Int,
    val apiUserToken: String,
    val sharedSecret: String,
    val userToken: String
)
