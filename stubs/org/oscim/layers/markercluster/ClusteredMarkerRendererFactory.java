// Stand-in for the forked VTM map engine (a renderer, unpublished; GL does not run here): written from the callers in this repo.
package org.oscim.layers.markercluster;

/** Makes the renderer of a clustered marker layer. */
public interface ClusteredMarkerRendererFactory<Item extends ClusteredMarkerItem> {
    ClusteredMarkerRenderer<Item> create(ClusteredMarkerLayer<Item> layer);
}
