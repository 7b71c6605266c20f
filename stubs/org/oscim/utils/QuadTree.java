// Stand-in for the forked VTM map engine (a renderer, unpublished; GL does not run here): written from the callers in this repo.
package org.oscim.utils;

import org.oscim.core.Box;

import java.util.ArrayList;
import java.util.List;

/**
 * A spatial index. Items are kept with their boxes and found by box overlap (a linear scan; the
 * size and level arguments of the engine's quad tree do not change the results).
 */
public class QuadTree<T> implements SpatialIndex<T> {
    private final List<Box> mBoxes = new ArrayList<>();
    private final List<T> mItems = new ArrayList<>();

    public QuadTree(int size, int levels) {
    }

    @Override
    public synchronized void insert(Box box, T item) {
        mBoxes.add(new Box(box.xmin, box.ymin, box.xmax, box.ymax));
        mItems.add(item);
    }

    @Override
    public synchronized List<T> search(Box box, List<T> results) {
        for (int i = 0; i < mItems.size(); i++)
            if (mBoxes.get(i).overlap(box))
                results.add(mItems.get(i));
        return results;
    }

    @Override
    public synchronized void clear() {
        mBoxes.clear();
        mItems.clear();
    }
}
