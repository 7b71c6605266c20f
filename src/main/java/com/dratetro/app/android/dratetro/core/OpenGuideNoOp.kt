/*
 * A no-argument action whose invocation does nothing and returns Unit.
 */
package com.dratetro.app.android.dratetro.core

internal object OpenGuideNoOp : () -> Unit {

    // Operators

    override fun invoke() = Unit
}
