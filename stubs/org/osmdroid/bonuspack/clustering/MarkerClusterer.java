// Stand-in for osmbonuspack's MarkerClusterer (org.osmdroid.bonuspack.clustering), own code: an
// osmdroid Overlay holding markers. When the zoom level changes (or after invalidate()) the
// subclass groups them (clusterer) and sets each group's marker (renderer); the overlay then draws
// one marker per group and passes taps and long presses on to those markers.
package org.osmdroid.bonuspack.clustering;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;

import java.util.ArrayList;

public abstract class MarkerClusterer extends Overlay {
    protected static final int FORCE_CLUSTERING = -1;

    protected ArrayList<Marker> mItems = new ArrayList<>();
    protected ArrayList<StaticCluster> mClusters = new ArrayList<>();
    protected Bitmap mClusterIcon;
    protected int mLastZoomLevel = FORCE_CLUSTERING;

    public MarkerClusterer() {
        super();
    }

    public void setIcon(Bitmap icon) {
        mClusterIcon = icon;
    }

    public void add(Marker marker) {
        mItems.add(marker);
    }

    /** Makes the next draw group the markers again. */
    public void invalidate() {
        mLastZoomLevel = FORCE_CLUSTERING;
    }

    public abstract ArrayList<StaticCluster> clusterer(MapView mapView);

    public abstract Marker buildClusterMarker(StaticCluster cluster, MapView mapView);

    public abstract void renderer(ArrayList<StaticCluster> clusters, Canvas canvas, MapView mapView);

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow) {
            return;
        }
        int zoomLevel = mapView.getZoomLevel();
        if (zoomLevel != mLastZoomLevel && !mapView.isAnimating()) {
            mClusters = clusterer(mapView);
            renderer(mClusters, canvas, mapView);
            mLastZoomLevel = zoomLevel;
        }
        for (StaticCluster cluster : mClusters) {
            if (cluster.getMarker() != null) {
                cluster.getMarker().draw(canvas, mapView.getProjection());
            }
        }
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event, MapView mapView) {
        for (int i = mClusters.size() - 1; i >= 0; i--) {
            Marker marker = mClusters.get(i).getMarker();
            if (marker != null && marker.onSingleTapConfirmed(event, mapView)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onLongPress(MotionEvent event, MapView mapView) {
        for (int i = mClusters.size() - 1; i >= 0; i--) {
            Marker marker = mClusters.get(i).getMarker();
            if (marker != null && marker.onLongPress(event, mapView)) {
                return true;
            }
        }
        return false;
    }
}
