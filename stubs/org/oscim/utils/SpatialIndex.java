// Stand-in for the forked VTM map engine (a renderer, unpublished; GL does not run here): written from the callers in this repo.
package org.oscim.utils;

import org.oscim.core.Box;

import java.util.List;

/** Items indexed by their bounding boxes. */
public interface SpatialIndex<T> {
    void insert(Box box, T item);

    /** Appends to results every item whose box overlaps the box; returns results. */
    List<T> search(Box box, List<T> results);

    void clear();
}
