// Stand-in for the forked VTM map engine (a renderer, unpublished; GL does not run here): written from the callers in this repo.
package org.oscim.layers.vector.geometries;

import org.locationtech.jts.geom.Geometry;

/** A JTS geometry with a style. */
public interface Drawable {
    Geometry getGeometry();
}
