package com.dratetro.cps.abstracts;

import com.dratetro.cps.helper.LatLong;

import java.io.Serializable;

/**
 * An abstract description of a geometrically or spatial positionable data
 * 
 * 
 */
public abstract class Positionable implements Serializable, Comparable<Positionable> {

	/**
	 * Orders by ascending getDistance. A non-null instance compares greater than null, so nulls
	 * sort first.
	 */
	@Override
	public int compareTo(Positionable another) {
		if (another == null)
			return 1;

		int c = Double.compare(this.getDistance(), another.getDistance());
		return c;
	}

	/**
	 * Get current distance
	 * 
	 * @return
	 */
	public abstract double getDistance();

	/**
	 * Get Floor
	 * 
	 * @return
	 */
	public abstract Integer getFloor();

	/**
	 * Get relative Height in current floor
	 * 
	 * @return
	 */
	public abstract double getHeight();

	public abstract LatLong getLatLong();

	/**
	 * Get Unique Identifier
	 *
	 * @return
	 */
	public abstract String getUniqueIdentifier();

}
