package com.dratetro.app.android.dratetro.base.data

/**
 * The conditions of a Campaign2.
 */
class Constraint
