package com.dratetro.app.android.dratetro.base.data

/** A backend function result that also keeps the JSON it was read from. */
interface BackendFunctionRawResult : BackendFunctionResult {
    var rawJson: String?
}
