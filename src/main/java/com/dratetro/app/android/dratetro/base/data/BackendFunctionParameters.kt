package com.dratetro.app.android.dratetro.base.data

/**
 * The parameters of one function of a unified backend request. Subclasses are serialised field by
 * field, so this class holds no fields of its own.
 */
abstract class BackendFunctionParameters
