package com.dratetro.base.json

/**
 * A decoded object that may be frozen (made immutable for sharing between threads) where the
 * platform needs that. On the JVM objects are shared as they are, so nothing is frozen.
 */
abstract class Freezable {
    /** Freezes this object where the platform requires it, and returns it. */
    fun conditionalFreeze(): Freezable = this
}
