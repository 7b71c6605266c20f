package com.dratetro.app.android.dratetro.base.data

/** A named area of a guide. */
sealed class Region {
    /** The region's guide, id and name. */
    data class Briefing(val building: Int, val id: Int, val name: String) : Region()

    /** A region with the corners of its outline. */
    data class Details(val briefing: Briefing, val vertices: List<Backend.LatLong>) : Region()
}
