/*
 * Callback that receives a resolved ConTag, or null when there is none.
 */
package com.dratetro.app.android.dratetro.core

import com.dratetro.app.ConTag

fun interface OnTagResolved {
    fun onTagResolved(tag: ConTag?)
}
