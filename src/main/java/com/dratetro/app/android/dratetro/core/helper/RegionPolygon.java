package com.dratetro.app.android.dratetro.core.helper;

import java.util.ArrayList;

/**
 * A region polygon is a polygon.
 * But with an ID.
 *
 */
public class RegionPolygon extends ArrayList<PointD> {
	private long id;
	/**
	 * The points are copied, so later changes to the passed list do not affect this polygon.
	 */
	public RegionPolygon(long id, ArrayList<PointD> points) {
		super(points);
		this.id = id;
	}

	/**
	 * Fixed at construction; there is no setter.
	 */
	public long getId() {
		return id;
	}
}
