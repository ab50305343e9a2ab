/*
 * Shows camp results on a Google map and groups nearby camps through the map-utils ClusterManager.
 * setGoogleMap() has to run before applyFilter(), which builds the pin icons, the cluster icon
 * generator and the bitmap cache, enables zoom controls and starts a CampLoadTask once the map has
 * loaded. initMap() then fills the cluster manager with one CampMarker per result. ClusterRenderer
 * reads the shared pinIcons, iconGenerator and bitmapCache, and the info window adapter reads
 * selectedCamp, which the item click listener sets. A click on a camp's info window opens the camp
 * details through LoadingActivity.
 */
package de.calvavio.norcamps.map;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;

import de.calvavio.norcamps.CampDetailsActivity;
import de.calvavio.norcamps.ClusterMapActivity;
import de.calvavio.norcamps.LoadingActivity;
import de.calvavio.norcamps.R;
import de.calvavio.norcamps.api.camp.CampListItem;
import de.calvavio.norcamps.r0.MapEngine;
import de.calvavio.norcamps.r0.PlaceType;
import de.calvavio.norcamps.model.MapFilter;
import de.calvavio.norcamps.map2.MapPosition;
import de.calvavio.norcamps.search.CampLoadTask;
import de.calvavio.norcamps.util.CacheSettings;
import de.calvavio.norcamps.util.ImageUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Google Maps implementation, which also receives cluster-item info-window clicks through
 * onClusterItemInfoWindowClick().
 */
public class GoogleMapPresenter extends MapPresenter implements ClusterManager.OnClusterItemInfoWindowClickListener<CampMarker> {

    /**
     * Null until setGoogleMap() is called; most methods skip their work while it is null, but
     * applyFilter() dereferences it directly.
     */
    private GoogleMap googleMap;
    /**
     * Created on the first initMap() call that has both a map and results, then reused and only
     * cleared on later calls.
     */
    private ClusterManager<CampMarker> clusterManager;
    /**
     * The camp most recently clicked on the map; it is used as the info window title.
     */
    private CampMarker selectedCamp;
    /**
     * Keyed by cluster size, so every cluster with the same count shares one generated icon.
     */
    private LruCache<Integer, BitmapDescriptor> bitmapCache;
    private IconGenerator iconGenerator;
    /**
     * Keys are lowercased place type codes, each also with a "_marked" suffix, plus "unknown" and
     * "unknown_marked" as fallbacks.
     */
    private Map<String, BitmapDescriptor> pinIcons = new HashMap<>();

    public final static Integer clusterMaxZoom = 12;

    public GoogleMapPresenter(ClusterMapActivity activity) {
        super(activity, MapEngine.GOOGLE);
    }

    @Override
    public Integer getClusterZoom() {
        return GoogleMapPresenter.clusterMaxZoom;
    }

    @Override
    public void initMap(List<CampListItem> resultList, MapFilter usedMapFilterPO) {
        Log.d(GoogleMapPresenter.class.getName(), "initMap() usedMapFilterPO=" + usedMapFilterPO
                + " campsites=" + (resultList != null ? resultList.size() : "null"));
        super.initMap(resultList, usedMapFilterPO);
        // With a null result list, whatever items are already in the cluster manager stay on the
        // map.
        if (googleMap != null && resultList != null) {
            // set up cluster manager
            if (clusterManager == null) {
                clusterManager = new ClusterManager<>(activity.getApplicationContext(), googleMap);
                googleMap.setOnCameraIdleListener(clusterManager);
                googleMap.setOnMarkerClickListener(clusterManager);
                googleMap.setInfoWindowAdapter(clusterManager.getMarkerManager());
                googleMap.setOnInfoWindowClickListener(clusterManager);
                clusterManager.setOnClusterItemInfoWindowClickListener(this);
                // The renderer's constructor reads the clusterManager field, so it has to be
                // created after the assignment above.
                clusterManager.setRenderer(new ClusterRenderer(googleMap));
            } else {
                clusterManager.clearItems();
            }
            for(CampListItem camp : resultList) {
                // The camp name is passed as both title and snippet, and the watchlist flag
                // becomes the marked flag that selects the highlighted pin.
                CampMarker campPO = new CampMarker(camp.getLat(), camp.getLon(),
                        camp.getCampId(), camp.getCampType(), camp.getName(), camp.getName(), camp.isOnWatchlist());
                clusterManager.addItem(campPO);
            }
            // A new adapter is created on each call and replaces the previous one on the marker
            // collection.
            CampInfoWindowAdapter infoWindowAdapter = new CampInfoWindowAdapter(activity);
            clusterManager.getMarkerCollection().setInfoWindowAdapter(infoWindowAdapter);
            // Returning false keeps the default marker handling, which opens the info window after
            // this listener has recorded the camp whose name the adapter shows.
            clusterManager.setOnClusterItemClickListener((campPO) -> {
                selectedCamp = campPO;
                return false;
            });
            // Clusters the new items immediately instead of waiting for the next camera-idle
            // event.
            clusterManager.cluster();
        }
    }

    @Override
    public MapPosition createPosition() {
        if (googleMap != null) {
            // The area corner is left null and the float zoom is truncated, so a camera zoom of
            // 11.8 is stored as 11; without a map the result is null.
            return new MapPosition(googleMap.getCameraPosition().target.latitude, googleMap.getCameraPosition().target.longitude,
                    null, null, Float.valueOf(googleMap.getCameraPosition().zoom).intValue());
        }
        return null;
    }

    @Override
    public void applyFilter(MapFilter mapFilterPO) {
        super.applyFilter(mapFilterPO);
        // Each place type gets a plain pin and a marked pin looked up by resource name. A type
        // whose lookup throws is logged and skipped, and the renderer then falls back to the
        // unknown pin for it.
        PlaceType[] places = PlaceType.values();
        for (PlaceType place : places) {
            String mapIdentifier = place.getCode().toLowerCase();
            try {
                int pinResource = activity.getResources().getIdentifier("ic_pin_" + mapIdentifier,
                        "drawable", activity.getPackageName());
                pinIcons.put(mapIdentifier, ImageUtils.toMapIcon(activity, pinResource));
                int pinMarkedResource = activity.getResources().getIdentifier("ic_pin_" + mapIdentifier + "_marked",
                        "drawable", activity.getPackageName());
                pinIcons.put(mapIdentifier + "_marked", ImageUtils.toMapIcon(activity, pinMarkedResource));
            } catch (Exception ex) {
                Log.e(GoogleMapPresenter.class.getName(), "init() no pin icon found for " + mapIdentifier, ex);
            }
        }
        // The fallback icons are loaded outside the try, so they must exist for the renderer's
        // last-resort lookup.
        pinIcons.put("unknown", ImageUtils.toMapIcon(activity, R.drawable.ic_pin_unknown));
        pinIcons.put("unknown_marked", ImageUtils.toMapIcon(activity, R.drawable.ic_pin_unknown_marked));
        iconGenerator = new IconGenerator(activity);
        // Without a background, the cluster icon consists only of the inflated map_cluster_gm
        // layout.
        iconGenerator.setBackground(null);

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.map_cluster_gm, null, false);
        iconGenerator.setContentView(view);
        Log.d(GoogleMapPresenter.class.getName(), " initiating cache with size " + CacheSettings.bitmapCacheSize + " KB");
        // LruCache counts entries unless sizeOf is overridden, so this limit is a number of cached
        // descriptors.
        bitmapCache = new LruCache<>(CacheSettings.bitmapCacheSize);
        // Shows the my-location layer right away when permission was already granted.
        if (activity.isLocationPermissionGranted()) {
            onLocationPermissionGranted();
        }
        // googleMap must already be set, because it is used here without a null check.
        googleMap.getUiSettings().setZoomControlsEnabled(true);
        // Loading waits until the map has finished loading, and the task is given the filter
        // passed to this call.
        googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                new CampLoadTask(activity, activity, mapFilterPO).execute();
            }
        });
    }

    @Override
    public void clearCache() {
        // Either field can still be null if initMap() or applyFilter() has not run yet.
        if (clusterManager != null) {
            clusterManager.clearItems();
        }
        if (bitmapCache != null) {
            bitmapCache.evictAll();
        }
    }

    @Override
    public void onLocationPermissionGranted() {
        Log.d(GoogleMapPresenter.class.getName(), "locationPermissionGranted() googleMap=" + googleMap);
        if (googleMap != null) {
            // setMyLocationEnabled needs location permission, so it is only called from here, once
            // permission is granted.
            googleMap.setMyLocationEnabled(true);
        }
    }

    @Override
    public void onClusterItemInfoWindowClick(CampMarker campPO) {
        Log.d("InfoWindowClick", campPO.getName());
        // LoadingActivity receives the target activity class name in the extras along with the
        // camp id, the name and a flag marking that it was opened from the map.
        Intent intent = new Intent(activity, LoadingActivity.class);
        Bundle extras = new Bundle();
        extras.putInt("id", campPO.getCampId());
        extras.putString("load_activity_class", CampDetailsActivity.class.getCanonicalName());
        extras.putString("name", campPO.getName());
        extras.putBoolean("opened_from_map", true);
        intent.putExtras(extras);
        activity.startActivity(intent);
    }

    public void setGoogleMap(GoogleMap googleMap) {
        this.googleMap = googleMap;
    }
    @Override
    public void moveToPosition(MapPosition newMapPO) {
        Log.d(GoogleMapPresenter.class.getName(), " jumping to mapPosition=" + newMapPO);
        if (googleMap != null) {
            // The duplicate check also records this position as the last jump, so asking again for
            // an equal position does nothing.
            if (alreadyJumped(newMapPO)) {
                return;
            }
            // When an area is given, the camera fits the box spanned by the position and the area
            // corner.
            if (newMapPO.hasArea()) {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                builder.include(new LatLng(newMapPO.getLat(), newMapPO.getLon()));
                builder.include(new LatLng(newMapPO.getAreaLat(), newMapPO.getAreaLon()));
                LatLngBounds bounds = builder.build();
                // For example, a 1080-pixel-wide screen gives (int)(1080 × 0.12) = 129 pixels of
                // padding on each side.
                int padding = (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.12); // offset from edges of the map, 12% of screen width
                // Passing the screen width and height lets the bounds update be applied without
                // waiting for the map view to be laid out.
                final CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, activity.getResources().getDisplayMetrics().widthPixels,
                        activity.getResources().getDisplayMetrics().heightPixels, padding);
                googleMap.moveCamera(cu);
            } else {
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(newMapPO.getLat(),
                                newMapPO.getLon()), newMapPO.getZoom()));
            }
        } else {
            Log.w(GoogleMapPresenter.class.getName(), "could not jump to position, google map null");
        }
    }

    @Override
    public void onPause() {}

    @Override
    public void onResume() {}

    /**
     * Inflates one view and reuses it for every marker; the title comes from selectedCamp rather
     * than from the marker argument, with "Camp" shown when nothing has been clicked.
     */
    class CampInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        private final View view;

        public CampInfoWindowAdapter(Activity activity) {
            view = activity.getLayoutInflater().inflate(R.layout.map_info_window, null);
        }

        @Override
        public View getInfoWindow(Marker marker) {
            TextView title = view.findViewById(R.id.title);
            if (selectedCamp != null) {
                title.setText(selectedCamp.getName());
            } else {
                title.setText("Camp");
            }
            return view;
        }

        @Override
        public View getInfoContents(Marker marker) {
            // The map calls getInfoContents only when getInfoWindow returns null, which never
            // happens here.
            return null;
        }
    }

    class ClusterRenderer extends DefaultClusterRenderer<CampMarker> {

        public ClusterRenderer(GoogleMap googleMap) {
            // The googleMap parameter is ignored in favour of the outer field, and the
            // clusterManager field must already be assigned.
            super(activity.getApplicationContext(), GoogleMapPresenter.this.googleMap, clusterManager);
        }

        @Override
        protected void onBeforeClusterRendered(Cluster<CampMarker> cluster, MarkerOptions clusterOptions){
            Integer clusterSize = cluster.getSize();
            Log.d(ClusterRenderer.class.getName(), "onBeforeClusterRendered() clusterSize="+clusterSize);
            // For example, every cluster of 15 camps reuses the icon drawn the first time a
            // cluster of 15 was rendered.
            BitmapDescriptor bDesc = bitmapCache.get(clusterSize);
            if (bDesc == null) {
                // makeIcon(text) writes the count into the generator's content view; its bitmap is
                // discarded, and makeIcon() renders the same view again for the descriptor.
                iconGenerator.makeIcon(String.valueOf(cluster.getSize()));
                Bitmap bitmap = iconGenerator.makeIcon();
                bDesc = BitmapDescriptorFactory.fromBitmap(bitmap);
                Log.d(ClusterRenderer.class.getName(), "onBeforeClusterRendered() " +
                        "creating bitmap descriptor " + (bitmap.getAllocationByteCount()/1024) + " KB");
                bitmapCache.put(clusterSize, bDesc);
            } else {
                Log.d(ClusterRenderer.class.getName(), "onBeforeClusterRendered() " +
                        "getting bitmap descriptor from cache (number of entries "+bitmapCache.size()+")");
            }
            clusterOptions.icon(bDesc);
        }

        @Override
        protected boolean shouldRenderAsCluster(Cluster cluster) {
            // Render as a cluster only when it holds more than six camps.
            return cluster.getSize() > 6;
        }

        @Override
        protected void onBeforeClusterItemRendered(CampMarker campPO, MarkerOptions markerOptions){
            // The lookup key is the lowercased type code plus the optional "_marked" suffix. A
            // null type or a missing icon falls back to the unknown pin with the same suffix.
            String markedPostfix = (campPO.isMarked()) ? "_marked" : "";
            BitmapDescriptor bDesc = null;
            if (campPO.getCampType() != null) {
                bDesc = pinIcons.get(campPO.getCampType().getCode().toLowerCase() + markedPostfix);
            }
            markerOptions.icon((bDesc != null) ? bDesc : pinIcons.get("unknown" + markedPostfix));
        }
    }
}
