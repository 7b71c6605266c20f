/*
 * Holds one lazily built T per holder, made by calling creator with the argument of the first
 * getInstance call that finds no value.
 */
package com.dratetro.app.android.dratetro.base.simplification

abstract class SingletonHolder<T, in A>(creator: (A) -> T) {

    private var creator: ((A) -> T)? = creator

    @Volatile private var value: T? = null

    fun getInstance(arg: A): T {

        val checkInstance = value

        if(checkInstance != null){

            return checkInstance

        }

        // Re-reading value under the lock stops two racing first callers from both running
        // creator; once set, later args are ignored.
        return synchronized(this){

            val checkAgainInstance = value

            if(checkAgainInstance != null){
                checkAgainInstance
            }else {
                val createdInstance = creator!!(arg)
                value = createdInstance
                createdInstance
            }
        }

    }

}
