// Stand-in for the forked VTM map engine (a renderer, unpublished; GL does not run here): written from the callers in this repo.
package org.oscim.tiling;

public enum QueryResult {
    SUCCESS, FAILED, TILE_NOT_FOUND
}
