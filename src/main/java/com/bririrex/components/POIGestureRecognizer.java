package com.bririrex.components;

import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.markercluster.ClusteredItemizedLayer;

public class POIGestureRecognizer implements
  ClusteredItemizedLayer.OnItemGestureListener<VTMMarker>,
  ItemizedLayer.OnItemGestureListener<VTMMarker> {

  private String lastDratetroId;

  /**
   * The indexed overloads ignore the index and delegate.
   */
  @Override
  public boolean onItemLongPress(int i, VTMMarker marker) {
    return onItemLongPress(marker);
  }

  /**
   * Long presses on POIs are consumed and do nothing else.
   */
  @Override
  public boolean onItemLongPress(VTMMarker marker) {
    return true;
  }

  @Override
  public boolean onItemSingleTapUp(int i, VTMMarker marker) {
    return onItemSingleTapUp(marker);
  }

  /**
   * A marker with a null dratetroId sets lastDratetroId to null, so the next tap on any marker goes
   * through.
   */
  @Override
  public boolean onItemSingleTapUp(VTMMarker item) {

    // Ignore repeated taps on the marker that was tapped last.
    if(this.lastDratetroId != null &&
      item.getDratetroId() != null &&
      item.getDratetroId().equals(this.lastDratetroId)) {
      return true;
    }

    this.lastDratetroId = item.getDratetroId();

    // Ask the item for a call on tap
    item.onTap();

    return true;
  }

  @Override
  public boolean onItemHover(VTMMarker marker) {
    return false;
  }

}
