package de.calvavio.norcamps.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import de.calvavio.norcamps.ClusterMapActivity;
import de.calvavio.norcamps.R;
import de.calvavio.norcamps.api.camp.CampListItem;
import de.calvavio.norcamps.api.camp.SystemUrl;
import de.calvavio.norcamps.model.MapFilter;
import de.calvavio.norcamps.map.BoundingBox;
import de.calvavio.norcamps.search.CampLoadTask;
import de.calvavio.norcamps.result.task.SystemUrlLoadTask;
import de.calvavio.norcamps.r0.MapEngine;
import de.calvavio.norcamps.r0.PlaceType;
import de.calvavio.norcamps.util.ImageUtils;

import g.c.d.a;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osmdroid.views.MapView;
import org.osmdroid.views.g.i.b;

/**
 * Map Layer using OSM.
 */
public class OsmMapLayer extends MapPresenter implements a, SystemUrlLoadTask.SystemUrlLoadListener {

    /** the current map */
    protected MapView osmMap;

    /**
     * Zoom level reported to callers through getClusterZoom.
     */
    private static final Integer clusterZoom = 13;

    private ClusterOverlay clusterOverlay;

    /** pin icons */
    private Map<String, Drawable> pinIcons = new HashMap<String, Drawable>();

    /**
     * Static, so one location provider and overlay are shared by all layer instances.
     */
    static org.osmdroid.views.g.j.a locationProvider;
    static org.osmdroid.views.g.j.d_2 myLocationOverlay;


    public OsmMapLayer(ClusterMapActivity activity, MapView mapView, MapEngine mapEngine) {
        super(activity, mapEngine);

        this.osmMap = mapView;
    }

    private void addLocationOverlay() {
        if (osmMap == null || osmMap.getController() == null) {
            return;
        }

        // Re-adds an existing overlay that has dropped off the map, and creates one only when none
        // exists.
        if(myLocationOverlay == null || !osmMap.getOverlays().contains(myLocationOverlay)) {
            Log.d(getClass().getName(), "addMyLocationOverlay() adding location overlay");

            // create new reference
            if(myLocationOverlay == null) {
                locationProvider = new org.osmdroid.views.g.j.a(activity.getApplicationContext());
                locationProvider.e(1000l);
                locationProvider.d(20.0f);
                myLocationOverlay = new org.osmdroid.views.g.j.d_2(locationProvider, osmMap);
                myLocationOverlay.D(locationProvider);
                myLocationOverlay.I(true);
            }

            osmMap.getOverlays().add(myLocationOverlay);

            // update map
            osmMap.invalidate();
        }
    }

    private void centerOnMyLocation(View view) {
        if (locationProvider != null && osmMap != null && myLocationOverlay != null && myLocationOverlay.C()) {
            Location location = locationProvider.a();

            if (location != null) {
                final g.c.h.e_2 point = new g.c.h.e_2(location.getLatitude(), location.getLongitude());

                myLocationOverlay.G(new Runnable() {
                    @Override
                    public void run() {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                osmMap.getController().b(point);
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Removes the location overlay from the map layer and stops the location provider.
     */
    private void removeLocationOverlay() {
        // Nulling the overlay makes the next addLocationOverlay build a new provider, since the
        // old one is destroyed.
        if(myLocationOverlay != null && osmMap.getOverlays().contains(myLocationOverlay)) {
            try {
                Log.d(getClass().getName(), "removeLocationOverlay() removing location overlay");

                // remove overlay
                osmMap.getOverlays().remove(myLocationOverlay);

                // stop location provider
                this.locationProvider.destroy();

                // clear reference on location overlay
                myLocationOverlay = null;

                osmMap.invalidate();
            }
            catch(Exception ex) {
                Log.e(getClass().getName(), "removeLocationOverlay()", ex);
            }
        }
    }

    private void useDefaultTileSource() {
        osmMap.setTileSource(org.osmdroid.tileprovider.tilesource.e_2.a);
    }

    @Override
    public Integer getClusterZoom() {
        return clusterZoom;
    }

    @Override
    public boolean b(g.c.h.e_2 point) {
        b.b(this.osmMap);

        return true;
    }

    @Override
    public boolean a(g.c.h.e_2 point) {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void getSystemUrlVOsFailed(String errorMessage) {
        Log.e(getClass().getName(), "getSystemUrlVOsFailed() " + errorMessage);

        useDefaultTileSource();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void getSystemUrlVOsComplete(List<SystemUrl> systemUrlVOs) {
        Log.d(getClass().getName(), "getSystemUrlVOsComplete() systemUrlVOs=" + systemUrlVOs);

        if (systemUrlVOs != null && systemUrlVOs.size() > 0) {
            SystemUrl vo = systemUrlVOs.get(0);

            // use custom tile source located on server
            org.osmdroid.tileprovider.tilesource.g_2 myTileSource = new org.osmdroid.tileprovider.tilesource.g_2("OsmProxy", 0, 19, 256, ".png", new String[] {
                    vo.getUrl()
            }, "© OpenStreetMap contributors", new org.osmdroid.tileprovider.tilesource.f_2(2, 15));

            osmMap.setTileSource(myTileSource);
        }
        else {
            useDefaultTileSource();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void initMap(List<CampListItem> camps, MapFilter mapFilter) {
        super.initMap(camps, mapFilter);

        if (osmMap != null && camps != null) {
            Context context = this.activity.getApplicationContext();

            // remove old cluster mechanism
            if (clusterOverlay != null) {
                osmMap.getOverlays().remove(clusterOverlay);

                // Drops the old overlay's markers before a new overlay replaces it.
                clusterOverlay.z();
            }

            // create new cluster overlay
            clusterOverlay = new ClusterOverlay(context);

            // Marker icons for clusters
            Bitmap bitmap = ImageUtils.drawableToBitmap(context, R.drawable.ic_cluster_pin);
            clusterOverlay.C(bitmap);
            clusterOverlay.getTextPaint().setTextSize(Float.valueOf(activity.getResources().getDimension(R.dimen.fsize_map_cluster)));

            osmMap.getOverlays().add(clusterOverlay);

            // initialize camp info window
            CampInfoWindow campInfoWindow = new CampInfoWindow(context, this.osmMap);

            // add camp markers
            for (CampListItem camp : camps) {
                String pinSuffix = camp.isOnWatchlist() ? "_marked" : "";

                // initialize drawable to null
                Drawable pinDrawable = null;

                // determine pin drawable
                if (camp.getCampType() != null) {
                    // Pin keys are the lowercase type code plus "_marked" for watchlist camps.
                    // Unknown types fall back to the "unknown" pins.
                    pinDrawable = pinIcons.get(camp.getCampType().getCode().toLowerCase() + pinSuffix);
                }

                if (pinDrawable == null) {
                    pinDrawable = pinIcons.get("unknown" + pinSuffix);
                }

                double lat = camp.getLat();
                double lon = camp.getLon();

                final g.c.h.e_2 point = new g.c.h.e_2(lat, lon);

                try {
                    org.osmdroid.views.g.d_2 marker = new org.osmdroid.views.g.d_2(this.osmMap);
                    de.calvavio.norcamps.R(point);
                    // Anchors the pin at its bottom center, so the tip sits on the coordinate.
                    marker.N(0.5f, 1.0f);

                    // add data
                    marker.E(camp);
                    marker.Q(campInfoWindow);

                    // configure marker
                    marker.F(camp.getName());
                    marker.P(pinDrawable);

                    // add marker to cluster manager
                    clusterOverlay.x(marker);
                }
                catch (NullPointerException npe) {
                    // Stops adding markers but skips the invalidate below.
                    return;
                }
            }

            osmMap.invalidate();
        }
    }

    /**
     * Returns the current position of the map.
     */
    @Override
    public BoundingBox createPosition() {
        if (osmMap != null) {
            return new BoundingBox(
                    osmMap.getMapCenter().b(),
                    osmMap.getMapCenter().a(),
                    null,
                    null,
                    osmMap.getZoomLevel()
            );
        }
        else {
            return null;
        }
    }

    /**
     * Applies the give filter to the map.
     */
    @Override
    public void applyFilter(MapFilter filter) {
        super.applyFilter(filter);

        // load images for pins
        for (PlaceType type : PlaceType.values()) {
            String code = type.getCode().toLowerCase();

            try {
                // regardless of marked or not
                int oldPinIconResId = this.activity.getResources().getIdentifier("ic_pin_" + code, "drawable", this.activity.getPackageName());
                pinIcons.put(code, d.h.d.a.e(this.activity, oldPinIconResId));

                // marked
                int newPinIconResId = this.activity.getResources().getIdentifier("ic_pin_" + code + "_marked", "drawable", this.activity.getPackageName());
                pinIcons.put(code + "_marked", d.h.d.a.e(this.activity, newPinIconResId));
            }
            catch (Exception e) {
                Log.e(getClass().getName(), "init() not pin icon found for " + code, e);
            }
        }

        // store internal icons
        pinIcons.put("unknown", d.h.d.a.e(this.activity, R.drawable.ic_pin_unknown));
        pinIcons.put("unknown_marked", d.h.d.a.e(this.activity, R.drawable.ic_pin_unknown_marked));

        // Set my userAgent to the package name.
        g.c.c.a.a().m("de.calvavio.norcamps");

        // load tile server url
        loadTileServerUrl();

        // enable additional map controls
        this.osmMap.setBuiltInZoomControls(true);
        this.osmMap.setMultiTouchControls(true);

        // better map performance
        this.osmMap.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // add overlay for location display
        if (this.activity.hasLocationPermission()) {
            // Only adds the overlay when location permission is already granted.
            onLocationPermissionGranted();
        }

        // load camps
        new CampLoadTask(this.activity, this.activity, filter).execute();

        org.osmdroid.views.g.a overlay = new org.osmdroid.views.g.a(this.activity);
        this.osmMap.getOverlays().add(overlay);

        // add overlay passing map taps to this layer
        org.osmdroid.views.g.c_2 eventsOverlay = new org.osmdroid.views.g.c_2(this.activity,this);
        // Inserted at index 0, so it sits beneath the other overlays.
        this.osmMap.getOverlays().add(0, eventsOverlay);

        ((ImageButton)this.activity.findViewById(R.id.ic_center_osm_map)).setOnClickListener((view) -> {
            centerOnMyLocation(view);
        });
    }

    @Override
    public void clearCache() {
        Log.d(getClass().getName(), "invalidate()");

        // remove old cluster overlay
        if (clusterOverlay != null) {
            osmMap.getOverlays().remove(clusterOverlay);
            clusterOverlay.z();
        }

        // update map
        if (osmMap != null) {
            osmMap.invalidate();
        }
    }

    @Override
    public void onLocationPermissionGranted() {
        Log.d(getClass().getName(), "locationPermissionGranted() osmMap=" + osmMap);

        if(osmMap != null) {
            addLocationOverlay();
        }
    }

    @Override
    public void onPause() {
        removeLocationOverlay();

        if (this.osmMap != null) {
            this.osmMap.B();
        }
    }

    @Override
    public void onResume() {
        addLocationOverlay();

        if (this.osmMap != null && this.osmMap.getOverlayManager() != null) {
            this.osmMap.C();
        }
    }

    /**
     * Loads the tile server URL.
     */
    protected void loadTileServerUrl() {
        new SystemUrlLoadTask(this.activity, "osm_tile_server", this).execute();
    }

    /**
     * Jumps to the give position.
     */
    @Override
    public void jumpToMapPosition(BoundingBox mapPosition) {
        Log.d(getClass().getName(), "jumpToMapPosition() mapPosition=" + mapPosition);

        if (this.osmMap != null) {
            if (checkCurrentPosition(mapPosition)) {
                // already jumped to this position
                return;
            }

            if (mapPosition.isBoundingBox()) {
                Log.d(getClass().getName(), "jumpToMapPosition() zoomLevel=" + this.osmMap.getZoomLevelDouble() + " " + this.osmMap.getWidth());

                // Before layout the width is 0 and a bounding box cannot be fitted, so the jump is
                // skipped.
                if(this.osmMap.getWidth() != 0) {
                    g.c.h.a boundingBox = new g.c.h.a(
                            mapPosition.getLat().doubleValue(),
                            mapPosition.getLon().doubleValue(),
                            mapPosition.getLat2().doubleValue(),
                            mapPosition.getLon2().doubleValue()
                    );
                    // The 150 px border keeps edge markers clear of the screen edges.
                    this.osmMap.T(boundingBox, false, 150);
                }
            }
            else {
                this.osmMap.getController().i(mapPosition.getZoomLevel());
                // Point jumps take the coordinate from lat2/lon2.
                this.osmMap.getController().c(new g.c.h.e_2(mapPosition.getLat2().doubleValue(), mapPosition.getLon2().doubleValue()));
            }
        }
    }
}
