/*
 * Narrows a clustered layer's markers to favourites, a category or an allowed destination list,
 * fades the rest out and moves the camera onto what remains. Faded markers collect in one static
 * list shared by all callers. An instance bound to the map's events hides them when
 * MarkerClusteringReady arrives, so the hiding only happens if such an instance exists. unFilter
 * shows every marker again.
 */
package com.bririrex.util;

import android.content.Context;

import com.dratetro.app.android.dratetro.base.data.Frontend;
import com.dratetro.app.android.dratetro.core.DratetroManager;
import com.dratetro.app.android.dratetro.core.DestinationsListProvider;
import com.dratetro.app.android.dratetro.core.cache.DataHub;
import com.bririrex.MapviewManager;
import com.bririrex.components.TouchableVTMMarker;
import com.bririrex.components.VTMMarker;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.oscim.android.MapView;
import org.oscim.core.BoundingBox;
import org.oscim.core.MapPosition;
import org.oscim.event.Event;
import org.oscim.event.customevents.MarkerClusteringReady;
import org.oscim.layers.markercluster.ClusteredItemizedLayer;
import org.oscim.layers.markercluster.ClusteredMarkerItem;
import org.oscim.map.Map;
import org.oscim.utils.animation.Easing;

public class VTMMarkerFilter implements org.oscim.map.Map.UpdateListener{


    /**
     * Null until a filter call creates it, and again after clustering is ready; holds markers set
     * to FADE_OUT that still need hiding.
     */
    public static ArrayList<VTMMarker> temporaryFadingMarker;

    /**
     * Binding to the map's events is what lets onMapEvent receive MarkerClusteringReady.
     */
    public VTMMarkerFilter(Map map) {
        map.events.bind(this);
    }


    public static void displayMarker(VTMMarker vtmMarker) {
        vtmMarker.setFadeState(ClusteredMarkerItem.FadeState.FADE_IN);
        vtmMarker.forceAlpha();
        vtmMarker.setHidden(false);
    }

    /**
     * Loads the category's destinations for the current tag's building and hands them to the
     * list-based filter. blockingGet holds the calling thread until the whole list is built, even
     * though the work subscribes on the computation scheduler.
     */
    public static <T extends ClusteredMarkerItem> void filter(Context context, final MapviewManager mapviewManager, final MapView mapView, ClusteredItemizedLayer<T> markersItemizedLayer, String categoryHandle) {
        filter(mapviewManager, mapView, markersItemizedLayer, (List) Observable.create(
                new DestinationsListProvider.DestinationProvider.Category(() -> DataHub.getDataHub(context).getCacheDatabase().getReadableDatabase(),
                    DratetroManager.getInstance().getCurrentTag().getBuildingID().longValue(),
                    new Frontend.Location(0,0,0),
                    categoryHandle,0)).subscribeOn(Schedulers.computation()).toList().blockingGet());
    }

    /**
     * The size only sets the initial capacity when the list is created; later calls return the
     * existing list unchanged.
     */
    public static ArrayList<VTMMarker> getTemporaryFadingMarker(int items) {
        if (temporaryFadingMarker == null) {
            temporaryFadingMarker = new ArrayList<>(items);
        }
        return temporaryFadingMarker;
    }

    public static <T extends ClusteredMarkerItem> void unFilter(ClusteredItemizedLayer<T> markersItemizedLayer) {
        // Every item must be a TouchableVTMMarker or the cast throws. Pending fade-outs are
        // dropped.
        if (temporaryFadingMarker != null) {
            temporaryFadingMarker.clear();
        }
        if (markersItemizedLayer != null && markersItemizedLayer.size()!=0) {
            for (int i = 0; i < markersItemizedLayer.size(); i ++) {
                displayMarker((TouchableVTMMarker) markersItemizedLayer.getItem(i));
            }
            markersItemizedLayer.repopulate();
        }
    }

    @Override
    public void onMapEvent(Event e, MapPosition mapPosition) {
        // Runs when clustering finishes after a filter: each queued marker is hidden, then the
        // list is set to null so the next filter starts a fresh one.
        if(e instanceof MarkerClusteringReady && temporaryFadingMarker != null) {
            for (VTMMarker temporaryFadingMarker : temporaryFadingMarker) {
                temporaryFadingMarker.setHidden(true);
            }
            VTMMarkerFilter.temporaryFadingMarker.clear();
            VTMMarkerFilter.temporaryFadingMarker = null;
        }
    }

    /**
     * Keeps only favourite markers. x1 to x4 gather the minimum latitude, minimum longitude,
     * maximum latitude and maximum longitude of the kept markers. Because of the extreme seeds,
     * the first favourite sets all four; favourites at (48.1, 11.5) and (48.2, 11.6) give 48.1,
     * 11.5, 48.2, 11.6 before the margin.
     */
    public static <T extends ClusteredMarkerItem> void filter(final MapviewManager mapviewManager, final MapView mapView, final ClusteredItemizedLayer<T> markersItemizedLayer) {
        double x1 = Double.MAX_VALUE;
        double x2 = Double.MAX_VALUE;
        double x3 = -Double.MAX_VALUE;
        double x4 = -Double.MAX_VALUE;
        int found = 0;
        int selected = 0;

        if (markersItemizedLayer != null && markersItemizedLayer.size()!=0) {
            getTemporaryFadingMarker(markersItemizedLayer.size());

            for (int i = 0; i < markersItemizedLayer.size(); i ++) {

                TouchableVTMMarker markerItem = (TouchableVTMMarker) markersItemizedLayer.getItem(i);
                if (!markerItem.isFavorite()) {
                    markerItem.setFadeState(ClusteredMarkerItem.FadeState.FADE_OUT);
                    temporaryFadingMarker.add(markerItem);
                } else {
                    found++;
                    displayMarker(markerItem);
                    x1 = Math.min(x1, markerItem.getPoint().lat);
                    x2 = Math.min(x2, markerItem.getPoint().lon);
                    x3 = Math.max(x3, markerItem.getPoint().lat);
                    x4 = Math.max(x4, markerItem.getPoint().lon);
                    // Ends as the index of the last match and is only read when exactly one marker
                    // matched.
                    selected = i;
                }
            }
            // Built even when nothing matched, but then unused, since the delayed step checks
            // found first.
            final BoundingBox box = new BoundingBox(x1, x2, x3, x4).extendMargin(1.2f);
            final int finalSelected = selected;
            final int finalFound = found;
            // Runs after 500 ms, while repopulate below runs at once. Two or more matches zoom to
            // the padded box, and a single match is centred at zoom 19 over 500 ms. With no match
            // the camera stays.
            mapView.postDelayed(() -> {
                mapviewManager.getUserLocationController().setUserDidMoveTheMap(true);
                if (finalFound > 1) {
                    mapView.map().animator().animateTo(box);
                } else if (finalFound > 0) {
                    TouchableVTMMarker item = (TouchableVTMMarker) markersItemizedLayer.getItem(finalSelected);
                    MapPosition mapPosition = new MapPosition();
                    // Copying the current position first keeps its other fields, so only centre
                    // and zoom change.
                    mapPosition.copy(mapView.map().getMapPosition());
                    mapPosition.setPosition(item.getPoint());
                    mapPosition.setZoomLevel(19);
                    mapView.map().animator().animate(500, mapPosition, Easing.Type.LINEAR);
                }
            }, 500);
            markersItemizedLayer.repopulate();
        }
    }
    /**
     * Works like the favourites filter, but keeps a marker when listAllowedFilter contains a
     * Destination built from its id, and moves the camera after 100 ms. An empty list changes
     * nothing.
     */
    public static <T extends ClusteredMarkerItem> void filter(final MapviewManager mapviewManager, final MapView mapView, final ClusteredItemizedLayer<T> markersItemizedLayer, @NotNull List<Frontend.Destination> listAllowedFilter) {

        double x1 = Double.MAX_VALUE;
        double x2 = Double.MAX_VALUE;
        double x3 = -Double.MAX_VALUE;
        double x4 = -Double.MAX_VALUE;
        int found = 0;
        int selected = 0;


        if (markersItemizedLayer != null && markersItemizedLayer.size()!=0 && listAllowedFilter.size()!=0) {
            for (int i = 0; i < markersItemizedLayer.size(); i ++) {
                TouchableVTMMarker markerItem = (TouchableVTMMarker) markersItemizedLayer.getItem(i);
                // Only the first call creates the shared list, which the add in the else branch
                // relies on.
                VTMMarkerFilter.getTemporaryFadingMarker(markersItemizedLayer.size());
                Frontend.Destination destination = new Frontend.Destination(markerItem.getDratetroId(), null, null, null, null, null, null);
                // Matching rests on Destination.equals, as the probe carries only the marker's id
                // and nulls elsewhere.
                if (listAllowedFilter.contains(destination)) {
                    found++;
                    displayMarker(markerItem);
                    x1 = Math.min(x1, markerItem.getPoint().lat);
                    x2 = Math.min(x2, markerItem.getPoint().lon);
                    x3 = Math.max(x3, markerItem.getPoint().lat);
                    x4 = Math.max(x4, markerItem.getPoint().lon);
                    selected = i;
                } else {
                    markerItem.setFadeState(ClusteredMarkerItem.FadeState.FADE_OUT);
                    VTMMarkerFilter.temporaryFadingMarker.add(markerItem);
                }
            }
            final BoundingBox box = new BoundingBox(x1, x2, x3, x4).extendMargin(1.2f);
            final int finalSelected = selected;
            final int finalFound = found;
            mapView.postDelayed(() -> {
                mapviewManager.getUserLocationController().setUserDidMoveTheMap(true);
                if (finalFound > 1) {
                    mapView.map().animator().animateTo(box);
                } else if (finalFound > 0) {
                    TouchableVTMMarker item = (TouchableVTMMarker) markersItemizedLayer.getItem(finalSelected);
                    MapPosition mapPosition = new MapPosition();
                    mapPosition.copy(mapView.map().getMapPosition());
                    mapPosition.setPosition(item.getPoint());
                    mapPosition.setZoomLevel(19);
                    mapView.map().animator().animate(500, mapPosition, Easing.Type.LINEAR);
                }
            }, 100);
            markersItemizedLayer.repopulate();
        }
    }
}
