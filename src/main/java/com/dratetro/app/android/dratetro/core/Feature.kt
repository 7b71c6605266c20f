package com.dratetro.app.android.dratetro.core

/**
 * Features which can be enabled or disabled in the DratetroManager library.
 */
enum class Feature {
    /**
     * Values for Configuration.features; a null passed to its vararg constructor is dropped.
     */
    EASY_LANGUAGE,

    CRASH_REPORTING
}
