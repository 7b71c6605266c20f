/*
 * Groups edge-id paths with the source and target node of each, all three kept in sparse arrays
 * under the same int key. The constructor keeps the caller's arrays, so the add methods change
 * them in place. size counts only the edge paths.
 */
package com.dratetro.app.android.dratetro.core.routing;

import android.util.SparseArray;
import android.util.SparseIntArray;

public class EdgePath {

    /**
     * Array of edge ids
     */
    private SparseArray<Integer[]> edgePaths;
    /**
     * Last node being part of last edge in edge id array
     */
    private SparseIntArray targets;
    /**
     * Node where edge id path starts
     */
    private SparseIntArray sources;


    public EdgePath(SparseArray<Integer[]> edgePath, SparseIntArray srcs, SparseIntArray targets) {
        this.edgePaths = edgePath;
        this.targets = targets;
        this.sources= srcs;
    }


    public void addSource(int key, Integer src_id) {
        sources.append(key, src_id);
    }

    public void addTarget(int key, Integer target_id) {
        targets.append(key, target_id);
    }

    public void addTargetToEnd(Integer target_id) {
        // Uses the current count as the new key, so targets keyed 0 and 1 receive the new one at
        // key 2.
        targets.append(targets.size(), target_id);
    }


    public Integer[] getEdgePath(int key) {
        return edgePaths.get(key);
    }

    /**
     * Returns 0 when the key has no source.
     */
    public int getSource(int key) {
        return sources.get(key);
    }

    public SparseIntArray getSources() {
        return sources;
    }

    public int getTarget(int key) {
        return targets.get(key);
    }

    public SparseIntArray getTargets() {
        return targets;
    }

    public void setSources(SparseIntArray sources) {
        this.sources = sources;
    }

    public void setTargets(SparseIntArray targets) {
        this.targets = targets;
    }

    public int size() {
        return edgePaths.size();
    }
}
