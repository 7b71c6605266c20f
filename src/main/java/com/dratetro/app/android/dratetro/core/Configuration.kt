/*
 * Bundles API connection settings with the enabled features, and a secondary constructor builds
 * both from loose arguments.
 */
package com.dratetro.app.android.dratetro.core

/**
 * Model class representing Configuration parameters.
 */
data class Configuration(
    val api: API,
    val features: List<Feature>
) {
    /**
     * Null features are dropped, so passing null and CRASH_REPORTING gives features =
     * [CRASH_REPORTING].
     */
    constructor(
        baseUrl: String,
        key: String,
        user: String,
        password: String,
        vararg feature: Feature?
    ) : this(
        API(
            baseUrl,
            key,
            user,
            password
        ), listOfNotNull(*feature)
    )
}
