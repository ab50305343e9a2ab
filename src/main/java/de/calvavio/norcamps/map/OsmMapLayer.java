/*
 * Presents camps on an osmdroid MapView. applyFilter is the setup step: it loads pin icons per
 * place type, picks a tile source through loadTileSource (overridden for Mapsforge), enables
 * controls and overlays, and starts a CampLoadTask. initMap then replaces the ClusterOverlay with
 * a fresh one holding a marker for each camp, built with those icons. The my-location overlay and
 * its GPS provider are static, so all instances share them; they are added on resume or after
 * permission is granted, and removed and destroyed on pause. The online tile source uses the first
 * server URL loaded, or the default when none arrives.
 */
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
import de.calvavio.norcamps.map2.MapPosition;
import de.calvavio.norcamps.search.CampLoadTask;
import de.calvavio.norcamps.result.task.SystemUrlLoadTask;
import de.calvavio.norcamps.r0.MapEngine;
import de.calvavio.norcamps.r0.PlaceType;
import de.calvavio.norcamps.util.ImageUtils;

import org.osmdroid.events.MapEventsReceiver;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.infowindow.InfoWindow;

/**
 * Map Layer using OSM.
 */
public class OsmMapLayer extends MapPresenter implements MapEventsReceiver, SystemUrlLoadTask.SystemUrlLoadListener {

    /** the current map */
    protected MapView osmMap;

    /**
     * Returned by getClusterZoom; ClusterOverlay keeps its own separate threshold of 17.
     */
    private static final Integer clusterZoom = 13;

    private ClusterOverlay clusterOverlay;

    /** pin icons */
    private Map<String, Drawable> pinIcons = new HashMap<String, Drawable>();

    /**
     * Static, so one provider and overlay are shared by every layer instance and outlive any
     * single one.
     */
    static org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider locationProvider;
    static org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay myLocationOverlay;


    public OsmMapLayer(ClusterMapActivity activity, MapView mapView, MapEngine mapEngine) {
        super(activity, mapEngine);

        this.osmMap = mapView;
    }

    private void addLocationOverlay() {
        // Nothing can be attached without a map and its controller.
        if (osmMap == null || osmMap.getController() == null) {
            return;
        }

        // The overlay is attached only if it is not yet on this map; a new provider and overlay
        // are created only when the overlay reference is null, for example after
        // removeLocationOverlay destroyed the old pair.
        if(myLocationOverlay == null || !osmMap.getOverlays().contains(myLocationOverlay)) {
            Log.d(getClass().getName(), "addMyLocationOverlay() adding location overlay");

            // create new reference
            if(myLocationOverlay == null) {
                locationProvider = new org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider(activity.getApplicationContext());
                // Updates arrive at most every 1000 ms and only after at least 20 m of movement.
                locationProvider.setLocationUpdateMinTime(1000l);
                locationProvider.setLocationUpdateMinDistance(20.0f);
                myLocationOverlay = new org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay(locationProvider, osmMap);
                myLocationOverlay.enableMyLocation(locationProvider);
                myLocationOverlay.setDrawAccuracyEnabled(true);
            }

            osmMap.getOverlays().add(myLocationOverlay);

            // update map
            osmMap.invalidate();
        }
    }

    private void centerOnMyLocation(View view) {
        // Requires an enabled overlay and a last known fix; otherwise the button does nothing.
        if (locationProvider != null && osmMap != null && myLocationOverlay != null && myLocationOverlay.isMyLocationEnabled()) {
            Location location = locationProvider.getLastKnownLocation();

            if (location != null) {
                final org.osmdroid.util.GeoPoint point = new org.osmdroid.util.GeoPoint(location.getLatitude(), location.getLongitude());

                // runOnFirstFix may run the task off the UI thread, hence the hop back via
                // runOnUiThread before animating.
                myLocationOverlay.runOnFirstFix(new Runnable() {
                    @Override
                    public void run() {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                osmMap.getController().animateTo(point);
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
        // Only acts while the overlay is attached; the overlay reference is cleared but the
        // destroyed provider stays referenced until addLocationOverlay replaces both.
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
        osmMap.setTileSource(org.osmdroid.tileprovider.tilesource.TileSourceFactory.DEFAULT_TILE_SOURCE);
    }

    @Override
    public Integer getClusterZoom() {
        return clusterZoom;
    }

    @Override
    public boolean singleTapConfirmedHelper(org.osmdroid.util.GeoPoint point) {
        // A tap on empty map closes any open camp bubble and is consumed by returning true.
        InfoWindow.closeAllInfoWindowsOn(this.osmMap);

        return true;
    }

    @Override
    public boolean longPressHelper(org.osmdroid.util.GeoPoint point) {
        // Returning false leaves long presses unhandled.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onError(String errorMessage) {
        Log.e(getClass().getName(), "getSystemUrlVOsFailed() " + errorMessage);

        useDefaultTileSource();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onLoaded(List<SystemUrl> systemUrlVOs) {
        Log.d(getClass().getName(), "getSystemUrlVOsComplete() systemUrlVOs=" + systemUrlVOs);

        // Only the first URL is used; tiles are 256 px PNGs for zoom levels 0 to 19.
        if (systemUrlVOs != null && systemUrlVOs.size() > 0) {
            SystemUrl vo = systemUrlVOs.get(0);

            // use custom tile source located on server
            org.osmdroid.tileprovider.tilesource.XYTileSource myTileSource = new org.osmdroid.tileprovider.tilesource.XYTileSource("OsmProxy", 0, 19, 256, ".png", new String[] {
                    vo.getUrl()
            }, "© OpenStreetMap contributors", new org.osmdroid.tileprovider.tilesource.TileSourcePolicy(2, 15));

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
        // When the map or the camp list is null, only the superclass step runs and no markers are
        // built.
        super.initMap(camps, mapFilter);

        if (osmMap != null && camps != null) {
            Context context = this.activity.getApplicationContext();

            // remove old cluster mechanism
            if (clusterOverlay != null) {
                // The old overlay is removed first so its markers are not shown twice next to the
                // new ones.
                osmMap.getOverlays().remove(clusterOverlay);

                clusterOverlay.invalidate();
            }

            // create new cluster overlay
            clusterOverlay = new ClusterOverlay(context);

            // Marker icons for clusters
            Bitmap bitmap = ImageUtils.drawableToBitmap(context, R.drawable.ic_cluster_pin);
            // Replaces the constructor's default cluster bitmap, and the next line replaces its 15
            // dp text size with a dimension resource.
            clusterOverlay.setIcon(bitmap);
            clusterOverlay.getTextPaint().setTextSize(activity.getResources().getDimension(R.dimen.fsize_map_cluster));

            osmMap.getOverlays().add(clusterOverlay);

            // initialize camp info window
            CampInfoWindow campInfoWindow = new CampInfoWindow(context, this.osmMap);

            // add camp markers
            for (CampListItem camp : camps) {
                // A watchlisted camp whose type code is ABC looks up abc_marked; with no type or
                // no such icon it falls back to unknown_marked.
                String pinSuffix = camp.isOnWatchlist() ? "_marked" : "";

                // initialize drawable to null
                Drawable pinDrawable = null;

                // determine pin drawable
                if (camp.getCampType() != null) {
                    pinDrawable = pinIcons.get(camp.getCampType().getCode().toLowerCase() + pinSuffix);
                }

                if (pinDrawable == null) {
                    pinDrawable = pinIcons.get("unknown" + pinSuffix);
                }

                double lat = camp.getLat();
                double lon = camp.getLon();

                final org.osmdroid.util.GeoPoint point = new org.osmdroid.util.GeoPoint(lat, lon);

                try {
                    org.osmdroid.views.overlay.Marker marker = new org.osmdroid.views.overlay.Marker(this.osmMap);
                    marker.setPosition(point);
                    marker.setAnchor(0.5f, 1.0f);

                    // add data
                    marker.setRelatedObject(camp);
                    marker.setInfoWindow(campInfoWindow);

                    // configure marker
                    marker.setTitle(camp.getName());
                    marker.setIcon(pinDrawable);

                    // add marker to cluster manager
                    clusterOverlay.add(marker);
                }
                catch (NullPointerException npe) {
                    // A NullPointerException stops adding further camps and skips the final
                    // invalidate; markers added so far stay in the overlay.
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
    public MapPosition createPosition() {
        // Only center and zoom are captured; both area fields stay null.
        if (osmMap != null) {
            return new MapPosition(
                    osmMap.getMapCenter().getLatitude(),
                    osmMap.getMapCenter().getLongitude(),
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
                int pinIconResId = this.activity.getResources().getIdentifier("ic_pin_" + code, "drawable", this.activity.getPackageName());
                pinIcons.put(code, androidx.core.content.ContextCompat.getDrawable(this.activity, pinIconResId));

                // marked
                int markedPinIconResId = this.activity.getResources().getIdentifier("ic_pin_" + code + "_marked", "drawable", this.activity.getPackageName());
                pinIcons.put(code + "_marked", androidx.core.content.ContextCompat.getDrawable(this.activity, markedPinIconResId));
            }
            catch (Exception e) {
                Log.e(getClass().getName(), "init() not pin icon found for " + code, e);
            }
        }

        // store internal icons
        pinIcons.put("unknown", androidx.core.content.ContextCompat.getDrawable(this.activity, R.drawable.ic_pin_unknown));
        pinIcons.put("unknown_marked", androidx.core.content.ContextCompat.getDrawable(this.activity, R.drawable.ic_pin_unknown_marked));

        // Set my userAgent to the package name.
        org.osmdroid.config.Configuration.getInstance().setUserAgentValue("de.calvavio.norcamps");

        // load tile source
        loadTileSource();

        // enable additional map controls
        this.osmMap.setBuiltInZoomControls(true);
        this.osmMap.setMultiTouchControls(true);

        // better map performance
        this.osmMap.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // add overlay for location display
        if (this.activity.isLocationPermissionGranted()) {
            // If permission is granted later, onLocationPermissionGranted adds the overlay then.
            onLocationPermissionGranted();
        }

        // load camps
        new CampLoadTask(this.activity, this.activity, filter).execute();

        org.osmdroid.views.overlay.CopyrightOverlay overlay = new org.osmdroid.views.overlay.CopyrightOverlay(this.activity);
        this.osmMap.getOverlays().add(overlay);

        // add overlay passing map taps to this layer
        org.osmdroid.views.overlay.MapEventsOverlay eventsOverlay = new org.osmdroid.views.overlay.MapEventsOverlay(this.activity,this);
        // Inserted at index 0 so overlays above it, such as markers, handle taps first and only
        // taps on empty map reach singleTapConfirmedHelper.
        this.osmMap.getOverlays().add(0, eventsOverlay);

        ((ImageButton)this.activity.findViewById(R.id.ic_center_osm_map)).setOnClickListener((view) -> {
            centerOnMyLocation(view);
        });
    }

    @Override
    public void clearCache() {
        // The cluster overlay is removed without a replacement, so no camps show until initMap
        // runs again.
        Log.d(getClass().getName(), "invalidate()");

        // remove old cluster overlay
        if (clusterOverlay != null) {
            osmMap.getOverlays().remove(clusterOverlay);
            clusterOverlay.invalidate();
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
        // Removing the overlay also destroys the provider, which stops GPS updates while paused.
        removeLocationOverlay();

        if (this.osmMap != null) {
            this.osmMap.onPause();
        }
    }

    @Override
    public void onResume() {
        if (this.activity.isLocationPermissionGranted()) {
            addLocationOverlay();
        }

        if (this.osmMap != null && this.osmMap.getOverlayManager() != null) {
            this.osmMap.onResume();
        }
    }

    /**
     * Loads the tile server URL.
     */
    protected void loadTileSource() {
        // The result arrives through onLoaded or onError, which set the tile source.
        new SystemUrlLoadTask(this.activity, "osm_tile_server", this).execute();
    }

    /**
     * Jumps to the give position.
     */
    @Override
    public void moveToPosition(MapPosition mapPosition) {
        Log.d(getClass().getName(), "jumpToMapPosition() mapPosition=" + mapPosition);

        if (this.osmMap != null) {
            // alreadyJumped comes from MapPresenter; a position it reports as already shown is
            // ignored.
            if (alreadyJumped(mapPosition)) {
                // already jumped to this position
                return;
            }

            // osmdroid's BoundingBox takes north, east, south and west, so the area point acts as
            // the north-east corner and lat/lon as the south-west; a zero width means the view is
            // not laid out yet, and then the map is left unchanged.
            if (mapPosition.hasArea()) {
                Log.d(getClass().getName(), "jumpToMapPosition() zoomLevel=" + this.osmMap.getZoomLevelDouble() + " " + this.osmMap.getWidth());

                if(this.osmMap.getWidth() != 0) {
                    org.osmdroid.util.BoundingBox boundingBox = new org.osmdroid.util.BoundingBox(
                            mapPosition.getAreaLat().doubleValue(),
                            mapPosition.getAreaLon().doubleValue(),
                            mapPosition.getLat().doubleValue(),
                            mapPosition.getLon().doubleValue()
                    );
                    // Fits the box without animation, keeping a 150 px border.
                    this.osmMap.zoomToBoundingBox(boundingBox, false, 150);
                }
            }
            else {
                // Without an area, zoom and center are set directly.
                this.osmMap.getController().setZoom(mapPosition.getZoom());
                this.osmMap.getController().setCenter(new org.osmdroid.util.GeoPoint(mapPosition.getLat().doubleValue(), mapPosition.getLon().doubleValue()));
            }
        }
    }
}
