/*
 * A clustered map marker that adds a floor, a zoom range starting at 20 to 26, hidden and
 * shown-while-navigating flags, an identifier and a caption label built from its title. Every
 * constructor forwards uid, title, description, point, draggable, avoidCluster and a priority to
 * ClusteredMarkerItem, then stores the floor and identifier and builds the label.
 * addMethodForTapInterface stores a reflective action. onTap invokes that action only when one is
 * set and the marker is neither hidden nor invisible by fade. removeMethodForTapInterface clears
 * it again.
 */
package com.bririrex.components;

import android.graphics.Color;

import com.bririrex.interfaces.VTMMarkerBehaviors;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.oscim.backend.canvas.Paint;
import org.oscim.core.GeoPoint;
import org.oscim.layers.marker.LabeledMarkerInterface;
import org.oscim.layers.markercluster.ClusteredMarkerItem;
import org.oscim.renderer.other.VTMTextItemWrapper;
import org.oscim.theme.styles.TextStyle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VTMMarker extends ClusteredMarkerItem implements LabeledMarkerInterface, VTMMarkerBehaviors {

    private static final Logger logger = LoggerFactory.getLogger(VTMMarker.class);
    private VTMTextItemWrapper label;
    public float currentRotation = 0f;

    /**
     * While tapMethod is null, onTap does nothing. The three tap fields are always set together
     * and cleared together.
     */
    private Method tapMethod = null;
    private Object tapReceiver = null;
    private Object[] tapArgs = null;

    /**
     * Default zoom bounds are 20 and 26. The setters accept any byte without checking that the
     * minimum stays below the maximum.
     */
    private byte minZoom=20;

    private byte maxZoom=26;

    private boolean shownWhileNavigating=false;
    private boolean hidden=false;
    private int floor;
    private final String dratetroId;

    public VTMMarker(String title, String description, GeoPoint geoPoint, int floor, String dratetroId) {
        // Delegates with draggable false, which in turn gives a null uid, no cluster avoidance and
        // priority 0.
        this(title, description, geoPoint, false, floor, dratetroId);
    }

    private void createLabel(){
        // Without a title the label is null, so getLabel returns null for such markers.
        if(getTitle() != null) {
            TextStyle textStyle = TextStyle.builder()
                    .fontSize(32)
                    .fontStyle(Paint.FontStyle.BOLD)
                    .strokeColor(Color.WHITE)
                    .strokeWidth(4.0f)
                    .color(Color.DKGRAY)
                    .isCaption(true)
                    .build();
            // The label sits at the marker's point and uses the inherited clusterPriority. That is
            // why constructors call createLabel only after super(...) has run.
            this.label = new VTMTextItemWrapper(this.getTitle(), textStyle, this.getPoint(), clusterPriority);
        }else{
            this.label = null;
        }
    }

    /**
     * Replaces any earlier action. The args array is passed to Method.invoke as the argument list,
     * and for a static method the receiver is ignored.
     */
    public void addMethodForTapInterface(Method tapaction, Object tapReceiver, Object... args){
        this.tapMethod = tapaction;
        this.tapReceiver = tapReceiver;
        this.tapArgs = args;
    }

    public String getDratetroId() {
        return dratetroId;
    }

    @Override
    public int getFloor() {
        return floor;
    }

    @Override
    public VTMTextItemWrapper getLabel() {
        return label;
    }

    @Override
    public byte getMaxZoom() {
        return maxZoom;
    }

    @Override
    public byte getMinZoom() {
        return minZoom;
    }

    @Override
    public boolean isHidden() {
        return hidden;
    }

    @Override
    public boolean isShownWhileNavigating() {
        return shownWhileNavigating;
    }

    public void onTap(){
        //only call the tap action if it is visible.
        if(this.tapMethod !=null && !isHidden() && !this.invisibleByFade()) {
            try {
                // IllegalAccessException and InvocationTargetException are logged. The latter is
                // unwrapped so the action's own exception is logged. An IllegalArgumentException
                // from mismatched arguments is not caught and reaches the caller.
                this.tapMethod.invoke(this.tapReceiver, this.tapArgs);
            } catch (IllegalAccessException e) {
                logger.error("error while invoking tapAction ", e);

            }catch (InvocationTargetException ex){
                logger.error("error while invoking tapAction ", ex.getTargetException());

            }
        }
    }

    public void removeMethodForTapInterface(){
        this.tapMethod = null;
        this.tapReceiver = null;
        this.tapArgs = null;
    }

    @Override
    public void setFloor(int floor) {
        this.floor = floor;
    }

    @Override
    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    @Override
    public void setMaxZoom(byte maxZoom) {
        this.maxZoom = maxZoom;
    }

    @Override
    public void setMinZoom(byte minZoom) {
        this.minZoom = minZoom;
    }

    @Override
    public void setShownWhileNavigating(boolean shownWhileNavigating) {
        this.shownWhileNavigating = shownWhileNavigating;
    }

    public VTMMarker(String title, String description, GeoPoint geoPoint, boolean draggable, int floor, String dratetroId) {
        // A null uid, no cluster avoidance and priority 0 are filled in here.
        this(null, title, description, geoPoint, draggable, false, floor, dratetroId,0);
    }

    public VTMMarker(String title, String description, GeoPoint geoPoint, boolean draggable, int floor, String dratetroId, int priority) {
        this(null, title, description, geoPoint, draggable, false, floor, dratetroId,priority);
    }

    public VTMMarker(Object uid, String title, String description, GeoPoint geoPoint, boolean draggable, boolean avoidCluster, int floor, String dratetroId) {
        // This overload always passes priority 0 to the superclass.
        super(uid, title, description, geoPoint, draggable, avoidCluster,0);
        this.floor = floor;
        this.dratetroId = dratetroId;
        createLabel();
    }

    public VTMMarker(Object uid, String title, String description, GeoPoint geoPoint, boolean draggable, boolean avoidCluster, int floor, String dratetroId,int priority) {
        // Unlike the overload above, the caller's priority reaches ClusteredMarkerItem, and
        // createLabel then reads the inherited clusterPriority.
        super(uid, title, description, geoPoint, draggable, avoidCluster,priority);
        this.floor = floor;
        this.dratetroId = dratetroId;
        createLabel();
    }
}
