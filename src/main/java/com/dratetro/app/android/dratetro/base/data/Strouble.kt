package com.dratetro.app.android.dratetro.base.data

/** A number the backend sends either as a number or as text; text that is no number gives null. */
data class Strouble(val value: Double?) {
    constructor(text: String?) : this(text?.trim()?.toDoubleOrNull())
}
