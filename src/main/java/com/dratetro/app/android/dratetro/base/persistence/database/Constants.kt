/*
 * Holds fixed version numbers and the cache database file name.
 */
package com.dratetro.app.android.dratetro.base.persistence.database

class Constants {

    object API {
        const val VERSION = 14
    }

    object Database {
        const val CACHE_VERSION = 3
        const val FILE_NAME = "cache.db"
    }
}
