/*
 * Empty serializable class with no members, deprecated so that each use draws a warning.
 */
package com.dratetro.base.data

@Deprecated("Replace with something else. ;)")
@kotlinx.serialization.Serializable
class TBC
