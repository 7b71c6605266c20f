package com.dratetro.app.android.dratetro.base.data

/** The result of one function of a unified backend request. */
interface BackendFunctionResult
