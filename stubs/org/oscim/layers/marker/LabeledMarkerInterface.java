// Stand-in for the forked VTM map engine (a renderer, unpublished; GL does not run here): written from the callers in this repo.
package org.oscim.layers.marker;

import org.oscim.renderer.other.VTMTextItemWrapper;

/** A marker with a title label, which the clustered marker renderer places with the other labels. */
public interface LabeledMarkerInterface {
    VTMTextItemWrapper getLabel();
}
