/*
 * Read-only contract exposing an indoor-bounds flag and a map bounding box, retained under
 * shrinking by @Keep.
 */
package com.dratetro.app.android.dratetro.core

import androidx.annotation.Keep
import com.dratetro.app.android.dratetro.base.data.Frontend

@Keep
interface MapDataProvider {
    val isInsideIndoorMapBounds: Boolean
    val mapBoundingBox: Frontend.MapBoundingBox
}
