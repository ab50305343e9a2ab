/*
 * Groups osmdroid markers into clusters by a greedy pass. Each round takes the first pending
 * marker as a seed and pulls in every other pending marker within clusterDistance meters of it.
 * clusterer recomputes that distance from the current view and refills pendingMarkers from the
 * items, and buildCluster consumes that list until it is empty. renderer then shows single-marker
 * clusters as the original marker and larger ones as a generated icon with the count, whose
 * bitmaps are cached per cluster size.
 */
package de.calvavio.norcamps.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.LruCache;

import de.calvavio.norcamps.R;
import de.calvavio.norcamps.util.CacheSettings;

import org.osmdroid.bonuspack.clustering.MarkerClusterer;
import org.osmdroid.bonuspack.clustering.StaticCluster;
import org.osmdroid.util.GeoPoint;

import java.util.ArrayList;
import java.util.Iterator;

import org.osmdroid.views.MapView;

public class ClusterOverlay extends MarkerClusterer {

    /** cache of rendered cluster icons by cluster size */
    private LruCache<Integer, BitmapDrawable> bitmapCache;

    /** zoom level above which no clusters will be shown */
    protected int unclusteredZoom = 17;
    /** cluster size in pixels */
    protected int clusterSizePx = 100;

    /** distance below which markers will be clustered */
    protected double clusterDistance;
    /**
     * White, bold, centered text scaled by screen density; callers may resize it through
     * getTextPaint.
     */
    protected Paint textPaint;

    /**
     * Working list shared by clusterer and buildCluster; it is rebuilt on every clusterer call.
     */
    private ArrayList<org.osmdroid.views.overlay.Marker> pendingMarkers;

    /**
     * Fractions of the icon's width and height; 0.5 puts the anchor or text at the center.
     */
    public float iconAnchorU = 0.5f;
    public float iconAnchorV = 0.5f;
    public float textAnchorX = 0.5f;
    public float textAnchorY = 0.5f;

    public ClusterOverlay(Context ctx) {
        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(15 * ctx.getResources().getDisplayMetrics().density);
        textPaint.setFakeBoldText(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);

        Drawable labelImage = ctx.getResources().getDrawable(R.drawable.marker_cluster);
        // setIcon supplies the base bitmap that buildClusterMarker copies as mClusterIcon; the
        // cast requires marker_cluster to be a BitmapDrawable.
        setIcon(((BitmapDrawable) labelImage).getBitmap());

        Log.d(ClusterOverlay.class.getName(), " initiating cache with size " + CacheSettings.bitmapCacheSize + " KB");
        this.bitmapCache = new LruCache(CacheSettings.bitmapCacheSize);
    }

    /**
     * Converts the pixel size into meters via meters per pixel: a view diagonal of 5000 m over a
     * 600x800 screen (diagonal 1000 px) gives 5 m/px, so 100 px clusters markers within 500 m.
     */
    private void computeClusterDistance(MapView mapView) {
        Rect dims = mapView.getScreenRect(null);

        int w = dims.right - dims.left;
        int h = dims.bottom - dims.top;

        double diagonalInMeters = mapView.getBoundingBox().getDiagonalLengthInMeters();
        double screenDiagonalInPixels = Math.sqrt(w * w + h  * h);

        double factor = diagonalInMeters / screenDiagonalInPixels;
        clusterDistance = clusterSizePx * factor;
    }

    /**
     * Build Cluster for the given marker.
     */
    private StaticCluster buildCluster(org.osmdroid.views.overlay.Marker marker, MapView mapView) {
        GeoPoint geoPoint = marker.getPosition();

        // create the cluster
        StaticCluster cluster = new StaticCluster(geoPoint);
        cluster.add(marker);
        // The seed leaves the pending list before the scan, so it is not matched against itself;
        // this removal also guarantees that clusterer's loop shrinks the list every round and
        // ends.
        pendingMarkers.remove(marker);

        // add clustered markers to the cluster
        if (mapView.getZoomLevel() <= this.unclusteredZoom) {
            // Iterator.remove deletes matches during the scan without a
            // ConcurrentModificationException.
            for (Iterator<org.osmdroid.views.overlay.Marker> iterator = pendingMarkers.iterator(); iterator.hasNext(); ) {
                org.osmdroid.views.overlay.Marker clusteredMarker = iterator.next();

                // Distance is measured from the seed, not from a cluster center, so membership
                // depends on the order of the pending list.
                if (geoPoint.distanceToAsDouble(clusteredMarker.getPosition()) <= this.clusterDistance) {
                    cluster.add(clusteredMarker);
                    iterator.remove();
                }
            }
        }

        return cluster;
    }

    /**
     * Creates the marker shown for each cluster.
     */
    @Override
    public void renderer(ArrayList<StaticCluster> clusters, Canvas canvas, MapView mapView) {
        for (StaticCluster cluster : clusters) {
            if (cluster.getSize() == 1) {
                // A cluster of one shows the original camp marker, keeping its pin icon and info
                // window.
                cluster.setMarker(cluster.getItem(0));
            }
            else {
                cluster.setMarker(buildClusterMarker(cluster, mapView));
            }
        }
    }

    public org.osmdroid.views.overlay.Marker buildClusterMarker(StaticCluster cluster, MapView map) {
        org.osmdroid.views.overlay.Marker marker = new org.osmdroid.views.overlay.Marker(map);
        marker.setPosition(cluster.getPosition());
        // Cluster markers get no info window, so tapping them opens no camp bubble.
        marker.setInfoWindow(null);
        marker.setAnchor(iconAnchorU, this.iconAnchorV);

        // The cache is keyed only by size, so all clusters of, say, 12 markers share one drawable.
        BitmapDrawable bitmapDrawable = this.bitmapCache.get(cluster.getSize());
        if(bitmapDrawable == null) {
            Bitmap bMap = Bitmap.createBitmap(mClusterIcon.getWidth(), mClusterIcon.getHeight(), mClusterIcon.getConfig());
            Canvas canvas = new Canvas(bMap);
            canvas.drawBitmap(mClusterIcon, 0, 0, null);
            String text = "" + cluster.getSize();

            // ascent is negative, so the sum is too: ascent -14 and descent 4 give -10, and
            // subtracting half moves the baseline down by 5 so the digits sit vertically centered
            // on the anchor.
            int descent = (int) (textPaint.descent() + textPaint.ascent());
            float textX = textAnchorX * bMap.getWidth();
            float textY = textAnchorY * bMap.getHeight() - descent / 2;
            canvas.drawText(text, textX, textY, textPaint);

            bitmapDrawable = new BitmapDrawable(map.getContext().getResources(), bMap);

            Log.d(ClusterOverlay.class.getName(), "buildClusterMarker() creating bitmap descriptor " + (androidx.core.graphics.BitmapCompat.getAllocationByteCount(bitmapDrawable.getBitmap()) / 1024) + " KB");
            this.bitmapCache.put(cluster.getSize(), bitmapDrawable);
        }
        else {
            Log.d(ClusterOverlay.class.getName(), "buildClusterMarker() getting bitmap descriptor from cache (number of entries " + this.bitmapCache.size() + ")");
        }

        marker.setIcon(bitmapDrawable);

        return marker;

    }

    public Paint getTextPaint() {
        return this.textPaint;
    }

    /**
     * Cluster the markers for the current zoom level.
     */
    public ArrayList<StaticCluster> clusterer(MapView mapView) {
        ArrayList<StaticCluster> clusters = new ArrayList<>();

        // compute cluster distance
        computeClusterDistance(mapView);

        // clone sources list
        pendingMarkers = new ArrayList<org.osmdroid.views.overlay.Marker>(this.mItems);

        // build clusters
        while (!pendingMarkers.isEmpty()) {
            // Each call removes at least the seed, so the loop ends after at most one round per
            // marker.
            StaticCluster cluster = buildCluster(pendingMarkers.get(0), mapView);
            clusters.add(cluster);
        }

        return clusters;
    }
}
