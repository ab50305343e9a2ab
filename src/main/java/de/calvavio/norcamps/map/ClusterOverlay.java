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

import g.c.b.a.b;
import g.c.h.e_2;

import java.util.ArrayList;
import java.util.Iterator;

import org.osmdroid.views.MapView;

/**
 * Groups markers that lie close together on screen into one numbered cluster marker.
 */
public class ClusterOverlay extends g.c.b.a.a {

    /** cache of rendered cluster icons by cluster size */
    private LruCache<Integer, BitmapDrawable> bitmapCache;

    /** zoom level above which no clusters will be shown */
    protected int unclusteredZoom = 17;
    /** cluster size in pixels */
    protected int clusterSizePx = 100;

    /** distance below which markers will be clustered */
    protected double clusterDistance;
    protected Paint textPaint;

    private ArrayList<org.osmdroid.views.g.d_2> pendingMarkers;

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
        C(((BitmapDrawable) labelImage).getBitmap());

        Log.d(ClusterOverlay.class.getName(), " initiating cache with size " + CacheSettings.bitmapCacheSize + " KB");
        // Keyed by marker count, so every cluster of the same size shares one bitmap.
        this.bitmapCache = new LruCache(CacheSettings.bitmapCacheSize);
    }

    /**
     * Turns the fixed pixel cluster size into meters for the current zoom. Example: a 1000 m
     * diagonal over 500 px gives 2 m per px, so 100 px becomes 200 m.
     */
    private void computeClusterDistance(MapView mapView) {
        Rect dims = mapView.q(null);

        int w = dims.right - dims.left;
        int h = dims.bottom - dims.top;

        double diagonalInMeters = mapView.getBoundingBox().i();
        double screenDiagonalInPixels = Math.sqrt(w * w + h  * h);

        double factor = diagonalInMeters / screenDiagonalInPixels;
        clusterDistance = clusterSizePx * factor;
    }

    /**
     * Build Cluster for the given marker.
     */
    private b buildCluster(org.osmdroid.views.g.d_2 marker, MapView mapView) {
        e_2 geoPoint = marker.I();

        // create the cluster
        b cluster = new b(geoPoint);
        cluster.a(marker);
        pendingMarkers.remove(marker);

        // add clustered markers to the cluster
        if (mapView.getZoomLevel() <= this.unclusteredZoom) {
            for (Iterator<org.osmdroid.views.g.d_2> iterator = pendingMarkers.iterator(); iterator.hasNext(); ) {
                org.osmdroid.views.g.d_2 clusteredMarker = iterator.next();

                if (geoPoint.d(clusteredMarker.I()) <= this.clusterDistance) {
                    cluster.a(clusteredMarker);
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
    public void A(ArrayList<b> clusters, Canvas canvas, MapView mapView) {
        for (b cluster : clusters) {
            // A single marker is shown as itself, not as a numbered icon.
            if (cluster.e() == 1) {
                cluster.f(cluster.b(0));
            }
            else {
                cluster.f(buildClusterMarker(cluster, mapView));
            }
        }
    }

    public org.osmdroid.views.g.d_2 buildClusterMarker(b cluster, MapView map) {
        org.osmdroid.views.g.d_2 marker = new org.osmdroid.views.g.d_2(map);
        de.calvavio.norcamps.R(cluster.d());
        marker.Q(null);
        marker.N(iconAnchorU, this.iconAnchorV);

        BitmapDrawable bitmapDrawable = this.bitmapCache.get(cluster.e());
        if(bitmapDrawable == null) {
            Bitmap bMap = Bitmap.createBitmap(g.getWidth(), g.getHeight(), g.getConfig());
            Canvas canvas = new Canvas(bMap);
            canvas.drawBitmap(g, 0, 0, null);
            String text = "" + cluster.e();

            // Sum of ascent (negative) and descent; half of it is subtracted to center the text
            // vertically.
            int descent = (int) (textPaint.descent() + textPaint.ascent());
            float textX = textAnchorX * bMap.getWidth();
            float textY = textAnchorY * bMap.getHeight() - descent / 2;
            canvas.drawText(text, textX, textY, textPaint);

            bitmapDrawable = new BitmapDrawable(map.getContext().getResources(), bMap);

            Log.d(ClusterOverlay.class.getName(), "buildClusterMarker() creating bitmap descriptor " + (d.h.e.a.a(bitmapDrawable.getBitmap()) / 1024) + " KB");
            this.bitmapCache.put(cluster.e(), bitmapDrawable);
        }
        else {
            Log.d(ClusterOverlay.class.getName(), "buildClusterMarker() getting bitmap descriptor from cache (number of entries " + this.bitmapCache.size() + ")");
        }

        marker.P(bitmapDrawable);

        return marker;

    }

    public Paint getTextPaint() {
        return this.textPaint;
    }

    /**
     * Cluster the markers for the current zoom level.
     */
    public ArrayList<b> y(MapView mapView) {
        ArrayList<b> clusters = new ArrayList<>();

        // compute cluster distance
        computeClusterDistance(mapView);

        // clone sources list
        pendingMarkers = new ArrayList<org.osmdroid.views.g.d_2>(this.d_5);

        // build clusters
        while (!pendingMarkers.isEmpty()) {
            // buildCluster always removes its seed, so this loop ends.
            b cluster = buildCluster(pendingMarkers.get(0), mapView);
            clusters.add(cluster);
        }

        return clusters;
    }
}
