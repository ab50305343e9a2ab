/*
 * Shows camp sites on a map drawn by one of several engines (Google Maps, osmdroid or mapsforge),
 * with exactly one MapPresenter active at a time. onCreate asks for location permission and
 * restores a saved center and zoom. onResume picks the engine from preferences, resolves the
 * filter from the intent or preferences, fixes a start position and loads the map through
 * loadCampingMap. That method releases the old presenter, shows only the matching view and has
 * initMap jump and load camps. Loaded camps come back in onCampsLoaded, which positions the map
 * once per map load and then hands the items to the presenter.
 */
package de.calvavio.norcamps;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import de.calvavio.norcamps.api.camp.CampListItem;
import de.calvavio.norcamps.api.camp.MapRegion;
import de.calvavio.norcamps.r0.Defaults;
import de.calvavio.norcamps.r0.MapEngine;
import de.calvavio.norcamps.dialogs.LocationSearchDialog;
import de.calvavio.norcamps.dialogs.MapFilterFragment;
import de.calvavio.norcamps.gui.DialogHelper;
import de.calvavio.norcamps.map.GoogleMapPresenter;
import de.calvavio.norcamps.map.MapPresenter;
import de.calvavio.norcamps.map.MapsforgeLayer;
import de.calvavio.norcamps.map.OsmMapLayer;
import de.calvavio.norcamps.map2.MapCache;
import de.calvavio.norcamps.map2.MapPosition;
import de.calvavio.norcamps.prefs.Preferences;
import de.calvavio.norcamps.model.MapFilter;
import de.calvavio.norcamps.search.CampLoadTask;
import de.calvavio.norcamps.search.LocationSearchTask;
import de.calvavio.norcamps.util.AnalyticsEvents;
import de.calvavio.norcamps.util.DateFormatUtil;
import de.calvavio.norcamps.util.PermissionUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.osmdroid.views.MapView;

/**
 * Implements the search dialog, camp loader and filter fragment callbacks. The fields below are
 * shared between lifecycle methods and these asynchronous callbacks, so the order in which they
 * run matters.
 */
public class ClusterMapActivity extends AppCompatActivity implements LocationSearchDialog.LocationCallback, CampLoadTask.OnCampsLoadedListener, MapFilterFragment.FilterListener {

    /**
     * Set only in onCreate when a usable center and zoom were restored. It stops onResume from
     * planning a jump to the user location, and stops onCampsLoaded from replaying the intent's
     * search or jump after recreation.
     */
    private boolean hasSavedPosition = false;

    private FirebaseAnalytics firebaseAnalytics;

    /**
     * Used only as the fallback when no "last_used_map_type" preference exists. onCreate changes
     * it to OSMDROID when Play services are missing.
     */
    private MapEngine defaultMapType = MapEngine.GOOGLE;
    /**
     * The engine that was active before the last switch that went through; fallBackToPreviousMap
     * returns to it.
     */
    private MapEngine previousMapType = MapEngine.GOOGLE;
    /**
     * Updated in loadCampingMap only after a switch that the premium check did not block. While a
     * switch runs it still holds the old engine, which is what the comparisons there rely on.
     */
    private MapEngine activeMapType = MapEngine.GOOGLE;
    /**
     * Null until onCreateOptionsMenu runs; updateFilterIcon does nothing before then.
     */
    private Menu menu;

    /**
     * The one active presenter. The load methods replace it, and only fallBackToPreviousMap sets
     * it back to null. While it is non-null, onResume does not load a map again.
     */
    private MapPresenter campingMap;

    /**
     * Null means no filter. The same value goes to applyFilter, to the filter fragment and to the
     * filter icon.
     */
    private MapFilter mapFilter;
    /**
     * Where the map jumps on init and on the first camp load. It comes from restored state,
     * MapCache, computeStartPosition on a switch, or the user location.
     */
    private MapPosition startMapPosition = null;
    /**
     * False until the first onCampsLoaded after a map was loaded. loadCampingMap resets it on an
     * engine switch, so the next camp result moves the map to the carried-over position again.
     */
    private boolean initialized = false;
    private boolean locationPermissionGranted = false;
    /**
     * Written only by the fused location success listener, and may be null there.
     */
    private Location lastKnownLocation = null;

    /**
     * Consumed once by the location success listener. It is cleared there even when no location
     * arrives, so the jump is tried only once.
     */
    private boolean jumpToMyLocationAtNextCheck = false;
    /**
     * Taken from the intent. When true, the saved filter is neither read, written nor removed.
     */
    private boolean ignoreSavedFilter = false;

    /**
     * Used only to record a picked location that could not be applied.
     */
    FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_map);

        // Both fine and coarse location must be granted; otherwise both are requested under code
        // 125. onRequestPermissionsResult then calls onLocationPermissionGranted, or shows a
        // banner without a location.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            Log.d(getClass().getName(), "onResume() requesting location permissions");
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, 125);
        }
        else {
            Log.d(getClass().getName(), "onResume() location already permissions granted");
            // campingMap is still null at this point, so this only sets the flag and fetches the
            // last location. The presenter's own location layer is not enabled here.
            onLocationPermissionGranted();
        }

        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Without Play services the default becomes OSMDROID. This matters only when no engine
        // preference is saved, because onResume uses it only as the fallback.
        if (com.google.android.gms.common.GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(this) != ConnectionResult.SUCCESS) {
            // fall back to open maps or offline maps
            defaultMapType = MapEngine.OSMDROID;
        }

        DialogHelper.setupToolbarTitle(getSupportActionBar(), getLayoutInflater(), getString(R.string.title_map), getResources());

        // Reads the keys written by onSaveInstanceState. A missing key reads as 0, so a zero in
        // any of the three counts as no saved state; a saved center at latitude 0, for example, is
        // ignored.
        if (savedInstanceState != null) {
            double lastCenterLat = savedInstanceState.getDouble("last_center_lat");
            double lastCenterLong = savedInstanceState.getDouble("last_center_long");
            int lastZoom = savedInstanceState.getInt("last_zoom");
            if (lastCenterLat != 0 && lastCenterLong != 0 && lastZoom != 0) {
                startMapPosition = new MapPosition(lastCenterLat, lastCenterLong, null, null, lastZoom);
                hasSavedPosition = true;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Bundle extras = getIntent()
                .getExtras();

        // only load the map when none is active yet
        if (campingMap == null) {

            // The last engine persisted by loadCampingMap, or defaultMapType when none was saved.
            activeMapType = Preferences.getGenericSetting(ClusterMapActivity.this, "last_used_map_type", MapEngine.class, defaultMapType);

            // override saved filter with filter from intent
            if (extras != null) {
                // When ignore_saved_filter is true, the intent's "filter" extra is not read and
                // the saved filter is skipped. Otherwise a serialized MapFilter under "filter"
                // becomes the current filter.
                Boolean ignoreFilter = extras.getBoolean("ignore_saved_filter");
                if (ignoreFilter != null && ignoreFilter) {
                    ignoreSavedFilter = ignoreFilter;
                }
                else {
                    Serializable mapFilterIntent = extras.getSerializable("filter");
                    if (mapFilterIntent != null) {
                        mapFilter = (MapFilter) mapFilterIntent;
                    }
                }
            }
            // Falls back to the persisted filter only when the intent supplied none and did not
            // ask to ignore it.
            if (mapFilter == null && !ignoreSavedFilter) {
                mapFilter = Preferences.getGenericSetting(ClusterMapActivity.this, "active_map_filter", MapFilter.class, null);
            }

            if (mapFilter != null) {
                Toast.makeText(ClusterMapActivity.this, getString(R.string.filter_active), Toast.LENGTH_LONG).show();
            }

            // A restored or earlier position is kept; otherwise MapCache derives one for the
            // engine, using lastKnownLocation even when it is null.
            if (startMapPosition == null) {
                startMapPosition = MapCache.getStartPosition(activeMapType, this, lastKnownLocation);

                // start at user location?
                if (lastKnownLocation == null && !hasSavedPosition && (extras == null
                        || (!extras.containsKey("search_string") && !extras.containsKey("jump_to_lat")))) {
                    // Set only when nothing else decides the start: no known location, no restored
                    // position, and no search_string or jump_to_lat extra. The location success
                    // listener then moves the map once.
                    jumpToMyLocationAtNextCheck = true;
                }
            }

            // activeMapType already equals the argument, so loadCampingMap skips its switch
            // branch. The start position is kept, and no analytics event or preference write
            // happens.
            loadCampingMap(activeMapType);
        }

        Log.d(getClass().getName(), "resuming cluster map");
        // Resumes the presenter whether it was just created or already existed, paired with pause
        // in onPause.
        if (campingMap != null) {
            Log.d(getClass().getName(), "resuming activity " + campingMap.getProvider());
            campingMap.onResume();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves only when the presenter can report a position; onCreate reads these keys back.
        if (campingMap != null) {
            MapPosition mapPosition = campingMap.createPosition();
            if (mapPosition != null) {
                outState.putDouble("last_center_lat", mapPosition.getLat());
                outState.putDouble("last_center_long", mapPosition.getLon());
                outState.putInt("last_zoom", mapPosition.getZoom());
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_map, menu);
        // Kept so later filter changes can swap the icon. The icon is updated right away because a
        // filter may already be set before the menu exists.
        this.menu = menu;
        updateFilterIcon();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_map_filter:
                // The fragment gets the current filter and reports changes through
                // onFilterChanged.
                MapFilterFragment mapFilterFragment = new MapFilterFragment();
                mapFilterFragment.setFilterData(this, mapFilter, firebaseAnalytics);
                mapFilterFragment.show(getSupportFragmentManager(), "MapFilterDialog");
                return true;
            case R.id.action_add:
                Intent addActivityIntent = new Intent(this, CampDataActivity.class);
                startActivity(addActivityIntent);
                return true;
            case R.id.action_search:
                showSearchDialog();
                return true;
            // Engine choices go through loadCampingMap, which carries the position over and
            // applies the premium check.
            case R.id.map_provider_osm:
                loadCampingMap(MapEngine.OSMDROID);
                return true;
            case R.id.map_provider_mapsforge:
                loadCampingMap(MapEngine.MAPSFORGE);
                return true;
            case R.id.map_provider_google:
                loadCampingMap(MapEngine.GOOGLE);
                return true;
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSearch(LocationSearchDialog searchDialog) {
        String locationQuery = searchDialog.getLocationQuery();
        // Empty or null queries are ignored. The search task gets the current presenter to move
        // it.
        if (locationQuery != null && locationQuery.length() > 0) {
            LocationSearchTask locationSearchTask = new LocationSearchTask(ClusterMapActivity.this, campingMap);
            locationSearchTask.execute(locationQuery);
            AnalyticsEvents.logSelectContent(firebaseAnalytics, locationQuery, "map_search_entry");
        }
    }

    @Override
    public void onCancel(LocationSearchDialog searchDialog) {
        // nothing
    }

    /**
     * Switches to an engine or re-applies the current one. Mapsforge and VTM need the
     * "premium_enabled" preference, which defaults to false; without it a hint is shown and
     * activeMapType stays the same. Each loader returns early when the presenter is already of its
     * type, so choosing the active engine from the menu reloads nothing.
     */
    private void loadCampingMap(MapEngine mapEngine) {

        Log.d(getClass().getName(), "loadCampingMap() type=" + mapEngine);

        // remember last position when switching map
        MapPosition previousStartMapPosition = startMapPosition;
        boolean previousInitialized = initialized;
        if (activeMapType != null && !activeMapType.equals(mapEngine)) {
            // Carries the current center and zoom over to the new engine, and clears initialized
            // so the first camp result jumps there.
            startMapPosition = computeStartPosition(mapEngine);
            Log.d(getClass().getName(), "loadCampingMap() type=" + mapEngine + " activeMapType=" + activeMapType + " startMapPosition=" + startMapPosition);
            initialized = false;
        }

        boolean showNoPremiumHint = false;
        if (MapEngine.GOOGLE.equals(mapEngine)) {
            loadGoogleMap();
        }
        else if (MapEngine.OSMDROID.equals(mapEngine)) {
            loadOsmMap();
        }
        else if (MapEngine.MAPSFORGE.equals(mapEngine)) {
            Boolean premiumEnabled = Preferences.getGenericSetting(ClusterMapActivity.this, "premium_enabled", Boolean.class, Defaults.defaultFalse);
            if (premiumEnabled) {
                loadMapsforgeMap();
            }
            else {
                showNoPremiumHint = true;
            }
        }
        else if (MapEngine.VTM.equals(mapEngine)) {
            Boolean premiumEnabled = Preferences.getGenericSetting(ClusterMapActivity.this, "premium_enabled", Boolean.class, Defaults.defaultFalse);
            if (premiumEnabled) {
                loadVtmMap();
            }
            else {
                showNoPremiumHint = true;
            }
        }
        // Only a switch that went through is logged, moves the old engine into previousMapType and
        // is persisted for the next onResume. The != comparison works because enum constants are
        // unique instances.
        if (activeMapType != mapEngine && !showNoPremiumHint) {
            AnalyticsEvents.logSelectContent(firebaseAnalytics, mapEngine.toString(), "map_provider");
            previousMapType = activeMapType;
            activeMapType = mapEngine;
            Preferences.setGenericSetting(ClusterMapActivity.this, "last_used_map_type", mapEngine);
        }

        if (showNoPremiumHint) {
            // Shown instead of switching when premium is missing; the map keeps its start position
            // and state.
            startMapPosition = previousStartMapPosition;
            initialized = previousInitialized;
            DialogHelper.showMessage(this, getString(R.string.only_for_premium_part_1) + " " + getString(R.string.premium_part_2));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the presenter, paired with resume in onResume.
        if (campingMap != null) {
            Log.d(getClass().getName(), "pausing map " + campingMap.getProvider());
            campingMap.onPause();
        }
    }

    /**
     * Shows the active icon whenever any filter is set, even one equal to defaults.
     */
    private void updateFilterIcon() {
        if (menu != null) {
            MenuItem filterMenuItem = menu.findItem(R.id.action_map_filter);
            if (mapFilter == null) {
                filterMenuItem.setIcon(R.drawable.ic_bar_filter);
            }
            else {
                filterMenuItem.setIcon(R.drawable.ic_bar_filter_active);
            }
        }
    }

    /**
     * The presenter is created and assigned at once, but the Google map is attached
     * asynchronously. initMap runs only in onMapReady, so the jump and camp loading wait until
     * the map exists.
     */
    private void loadGoogleMap() {
        Log.d(getClass().getName(), "loadGoogleMap() campingMap=" + campingMap);
        if (campingMap == null || !MapEngine.GOOGLE.equals(campingMap.getProvider())) {

            // Releases the previous presenter and hides every view except the Google fragment
            // before the new presenter is built.
            releaseCurrentMap(MapEngine.GOOGLE);

            MapFragment googleMapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.google_map);
            final GoogleMapPresenter googleMapPresenter = new GoogleMapPresenter(this);
            campingMap = googleMapPresenter;
            googleMapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    // Attaches the map to this presenter, then positions it and starts loading
                    // camps, unless another engine has replaced the presenter in the meantime.
                    if (googleMap != null && campingMap == googleMapPresenter) {

                        googleMapPresenter.setGoogleMap(googleMap);

                        initMap(campingMap);
                    }
                }
            });

            // The title changes immediately, before the map is ready.
            DialogHelper.setupToolbarTitle(getSupportActionBar(), getLayoutInflater(), getString(R.string.title_google_map), getResources());
        }
    }

    private void loadOsmMap() {
        // Unlike Google, osmdroid is set up synchronously, so initMap runs straight away.
        if (campingMap == null || !MapEngine.OSMDROID.equals(campingMap.getProvider())) {

            releaseCurrentMap(MapEngine.OSMDROID);

            MapView mapView = findViewById(R.id.osm_map);
            campingMap = new OsmMapLayer(this, mapView, MapEngine.OSMDROID);
            initMap(campingMap);

            DialogHelper.setupToolbarTitle(getSupportActionBar(), getLayoutInflater(), getString(R.string.title_osm_map), getResources());
        }
    }

    private void loadVtmMap() {
    }

    private void loadMapsforgeMap() {

        // Same early return as the other loaders when mapsforge is already active.
        if (campingMap != null && MapEngine.MAPSFORGE.equals(campingMap.getProvider())) return;

        releaseCurrentMap(MapEngine.MAPSFORGE);

        // Mapsforge also uses an osmdroid MapView, in its own container.
        MapView mapView = findViewById(R.id.mapsforge_map);
        campingMap = new MapsforgeLayer(this, mapView);
        initMap(campingMap);

        DialogHelper.setupToolbarTitle(getSupportActionBar(), getLayoutInflater(), getString(R.string.title_offline_map), getResources());
    }

    /**
     * The argument is the engine to show, not the one being released. The field is not cleared
     * here because every caller assigns a new presenter right after.
     */
    private void releaseCurrentMap(MapEngine mapEngine) {
        if (campingMap != null) {
            campingMap.clearCache();
        }

        showMapForType(mapEngine);
    }

    /**
     * The parameter shadows the field, and callers pass the field. Without a non-empty start
     * position it jumps to fixed fallback coordinates, at the presenter's current zoom minus 9.
     * Camp loading starts with the current filter in either case.
     */
    private void initMap(MapPresenter campingMap) {
        Log.d(getClass().getName(), "initMap() campingMap=" + campingMap);
        if (startMapPosition != null && !startMapPosition.isEmpty()) {
            Log.d(getClass().getName(), "initMap() jump to startMapPosition=" + startMapPosition);
            campingMap.moveToPosition(startMapPosition);
        }
        else {
            // fallback position
            MapPosition mapPosition = new MapPosition(64.753901, 18.097526, null, null, campingMap.getClusterZoom() - 9);
            Log.d(getClass().getName(), "initMap() jump to mapPosition=" + mapPosition);
            campingMap.moveToPosition(mapPosition);
        }
        campingMap.applyFilter(mapFilter);
    }

    /**
     * Exactly the container of the matching engine is visible and all others are GONE; an
     * unmatched engine hides all of them.
     */
    private void showMapForType(MapEngine mapEngine) {
        setGoogleMapVisibility(MapEngine.GOOGLE.equals(mapEngine) ? View.VISIBLE : View.GONE);
        setOsmMapVisibility(MapEngine.OSMDROID.equals(mapEngine) ? View.VISIBLE : View.GONE);
        setMapsforgeVisibility(MapEngine.MAPSFORGE.equals(mapEngine) ? View.VISIBLE : View.GONE);
        setVtmMapVisibility(MapEngine.VTM.equals(mapEngine) ? View.VISIBLE : View.GONE);
    }

    /**
     * Tolerates a missing fragment, and redraws the view when hiding it.
     */
    private void setGoogleMapVisibility(int visibility) {
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.google_map);
        if (mapFragment != null) {
            mapFragment.getView().setVisibility(visibility);
            if (View.GONE == visibility) {
                mapFragment.getView().invalidate();
            }
        }
    }

    private void setOsmMapVisibility(int visibility) {
        MapView mapView = findViewById(R.id.osm_map);
        // Both the outer container and the map view itself are toggled.
        findViewById(R.id.osm_map_layout).setVisibility(visibility);
        if (mapView != null) {
            mapView.setVisibility(visibility);
            if (View.GONE == visibility) {
                mapView.invalidate();
            }
        }
    }

    private void setMapsforgeVisibility(int visibility) {
        MapView mapView = findViewById(R.id.mapsforge_map);
        // Same pattern as the osmdroid view, on the mapsforge container.
        findViewById(R.id.mapsforge_map_layout).setVisibility(visibility);
        if (mapView != null) {
            mapView.setVisibility(visibility);
            if (View.GONE == visibility) {
                mapView.invalidate();
            }
        }
    }

    private void setVtmMapVisibility(int visibility) {
    }

    /**
     * Results come back to this activity through onSearch, onCancel and onLocationPicked.
     */
    private void showSearchDialog() {
        LocationSearchDialog searchDialog = new LocationSearchDialog(ClusterMapActivity.this, this);
        searchDialog.show(getSupportFragmentManager(), "MapSearchDialog");
    }

    @Override
    public void onLocationPicked(MapRegion place) {
        // Needs both a place and a presenter. The zoom stays at the presenter's current level, or
        // GoogleMapPresenter.clusterMaxZoom when it reports none; the area coordinates are
        // passed on to MapPosition.
        if (place != null && campingMap != null) {
            Integer zoomLevel = campingMap.getClusterZoom() != null ?
                    campingMap.getClusterZoom() : GoogleMapPresenter.clusterMaxZoom;

            MapPosition mapPosition = new MapPosition(place.getLat(), place.getLon(), place.getAreaLat(), place.getAreaLon(), zoomLevel);
            Log.d(getClass().getName(), "onMapSearchDialogAutoCompleteClick() jump to mapPosition=" + mapPosition);
            campingMap.moveToPosition(mapPosition);
            AnalyticsEvents.logSelectContent(firebaseAnalytics, place.toString(), "auto_complete_entry");

            if (mapFilter != null) {
                Toast.makeText(ClusterMapActivity.this, getString(R.string.filter_active), Toast.LENGTH_SHORT).show();
            }
        }
        else {
            // When either is missing, nothing moves and the state is only written to the
            // Crashlytics log.
            crashlytics.log("onMapSearchDialogAutoCompleteClick() placeVO=" + place + " campingMap=" + campingMap);
        }
    }

    @Override
    @TargetApi(23)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(getClass().getName(), "onRequestPermissionsResult() " + requestCode + " " +
                Arrays.toString(permissions) + " " + Arrays.toString(grantResults));
        // Code 125 comes from onCreate (fine and coarse) and 124 from requestLocationPermissions
        // (fine and storage). For 124 a toast appears if any permission was denied, then control
        // falls into 125. allGranted needs every result to be PERMISSION_GRANTED. An empty
        // permissions array, as on a cancelled request, does nothing.
        switch (requestCode) {
            case 124:
                if (permissions.length > 0 && !PermissionUtils.allGranted(grantResults)) {
                    Toast.makeText(ClusterMapActivity.this, getString(R.string.missing_permisson_for_function), Toast.LENGTH_SHORT).show();
                }
                // falls through
            case 125:
                if (permissions.length > 0) {
                    if (PermissionUtils.allGranted(grantResults)) {
                        onLocationPermissionGranted();
                    }
                    else {
                        addInfoBanner(null);
                    }
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @TargetApi(23)
    public void requestLocationPermissions() {
        List<String> permissionList = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                && Build.VERSION.SDK_INT < 33) {
            permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (!permissionList.isEmpty()) {
            requestPermissions(permissionList.toArray(new String[permissionList.size()]),
                    124);
        }
    }

    private void addInfoBanner(Location location) {
        // premium users do not get adds
        Boolean premium = Preferences.getGenericSetting(this, "premium_enabled", Boolean.class, Defaults.defaultFalse);
        // Only users without the premium preference get the banner.
        if (!premium) {

            // The location, which may be null, is passed to the view factory.
            ViewGroup infoBanner = DialogHelper.createAdView(this,
                    getWindowManager().getDefaultDisplay(), location, null);

            infoBanner.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            infoBanner.setBackgroundColor(Color.BLACK);
            LinearLayout mainLayout = findViewById(R.id.mainLayout);
            // Inserted at child index 3, so mainLayout must already have at least three children;
            // ViewGroup.addView throws for an index above the child count.
            mainLayout.addView(infoBanner, 3);
        }
    }

    @Override
    public void onCampsLoaded(List<CampListItem> campDtos, MapFilter mapFilter) {
        if (!initialized) {
            initialized = true;

            Bundle extras = getIntent().getExtras();

            if (campingMap != null ) {
                Log.d(getClass().getName(), "initCluster() jump to startMapPosition=" + startMapPosition);
                campingMap.moveToPosition(startMapPosition);
            }

            // start app from intent with search results
            if (extras != null && ! hasSavedPosition) {
                String initialSearchString = extras.getString("search_string");
                if (initialSearchString != null) {
                    LocationSearchTask locationSearchTask = new LocationSearchTask(ClusterMapActivity.this, campingMap);
                    locationSearchTask.execute(initialSearchString);
                } else if (extras.containsKey("jump_to_lat") && extras.containsKey("jump_to_lon")) {
                    Double latitude = extras.getDouble("jump_to_lat");
                    Double longitude = extras.getDouble("jump_to_lon");

                    // zoom to specific lat/long
                    Double areaLatitude = null, areaLongitude = null;
                    // Area coordinates are used only when both keys are present, and otherwise
                    // stay null.
                    if (extras.containsKey("jump_to_area_lat") && extras.containsKey("jump_to_area_lon")) {
                        areaLatitude = extras.getDouble("jump_to_area_lat");
                        areaLongitude = extras.getDouble("jump_to_area_lon");
                    }

                    if (campingMap != null) {

                        MapPosition mapPosition = new MapPosition(latitude, longitude, areaLatitude, areaLongitude, campingMap.getClusterZoom());
                        Log.d(getClass().getName(), "initCluster() jump to mapPosition=" + mapPosition);
                        campingMap.moveToPosition(mapPosition);
                    }
                }
            }
        }

        // The filter parameter shadows the field and is the one these items were loaded with. In
        // onFilterChanged the field is updated only after the reload starts.
        campingMap.initMap(campDtos, mapFilter);
    }

    @Override
    public void onFilterChanged(MapFilter newMapFilter) {

        // Null-aware comparison: two nulls give false, a cleared filter gives true, and a new
        // filter equal to the current one by MapFilter.equals gives false, so nothing is reloaded
        // or persisted.
        boolean altered = newMapFilter != null ? !newMapFilter.equals(mapFilter) : mapFilter != null;
        if (altered) {
            // A new CampLoadTask runs for the new filter only when a presenter exists to show the
            // result.
            if (campingMap != null) {
                // reload
                CampLoadTask campLoadTask = new CampLoadTask(ClusterMapActivity.this, ClusterMapActivity.this, newMapFilter);
                campLoadTask.execute();
            }

            // make filter change persistent and show hint how to change filter
            if (newMapFilter != null) {
                // Persisted so the next start reuses it, unless the intent asked to ignore saved
                // filters.
                if (!ignoreSavedFilter) {
                    Preferences.setGenericSetting(ClusterMapActivity.this, "active_map_filter", newMapFilter);
                }
                Log.d(ClusterMapActivity.class.getName(), "applyFilter() mapFilterPO=" + newMapFilter);

                // The off-season hint appears at most once per 7 × 24 × 60 × 60 × 1000 =
                // 604,800,000 ms. With no stored timestamp it always appears. Example: shown at
                // time t, re-applied at t + 3 days it is skipped; at t + 8 days it appears and the
                // timestamp is refreshed.
                if (newMapFilter.isOpenOutsideSummer()) {
                    // hint shown periodically when off season filter is still active
                    long timestamp = DateFormatUtil.currentTimeMillis();
                    Long offSeasonHintShownTimestamp = Preferences.getGenericSetting(ClusterMapActivity.this,
                            "off_season_hint_shown_timestamp", Long.class, null);
                    Log.d(ClusterMapActivity.class.getName(), "applyFilter() offSeasonHintShownTimestamp=" + offSeasonHintShownTimestamp);
                    if (offSeasonHintShownTimestamp == null ||
                            timestamp - offSeasonHintShownTimestamp > 7 * 24 * 60 * 60 * 1000l) {
                        DialogHelper.showMessage(ClusterMapActivity.this,
                                getString(R.string.open_in_contact_hint));
                        // don't show hint for a week
                        Preferences.setGenericSetting(ClusterMapActivity.this,
                                "off_season_hint_shown_timestamp", timestamp);
                    }
                }
            }
            else if (!ignoreSavedFilter) {
                // Clearing the filter also deletes the saved one, unless saved filters are
                // ignored.
                Preferences.removeSetting(ClusterMapActivity.this, "active_map_filter");
            }
            // The field changes last, after the reload and persistence steps, and the icon follows
            // it.
            mapFilter = newMapFilter;
            updateFilterIcon();
       }
    }

    public FirebaseAnalytics getFirebaseAnalytics() {
        return firebaseAnalytics;
    }

    /**
     * Restores the previous map type, or the Google map if it equals the active one.
     */
    public void fallBackToPreviousMap() {
        // The presenter is released and set to null so that the loader's "already this type" check
        // cannot skip the load. With no presenter, computeStartPosition falls back to the existing
        // startMapPosition. When previous and active engines are the same, Google is used.
        if (campingMap != null) {
            campingMap.clearCache();
        }
        campingMap = null;
        if (!activeMapType.equals(previousMapType)) {
            loadCampingMap(previousMapType);
        }
        else {
            loadCampingMap(MapEngine.GOOGLE);
        }
    }

    /**
     * Set only by onLocationPermissionGranted and never cleared in this class.
     */
    public boolean isLocationPermissionGranted() {
        return locationPermissionGranted;
    }

    /**
     * Enables the presenter's location display when one exists, then fetches the last location for
     * the banner and the optional start jump.
     */
    private void onLocationPermissionGranted() {
        Log.d(getClass().getName(), "locationPermissionGranted() campingMap=" + campingMap);
        locationPermissionGranted = true;
        if (campingMap != null) {
            campingMap.onLocationPermissionGranted();
        }

        loadLastKnownLocation();
    }

    // to provide location banner
    public void loadLastKnownLocation() {
        boolean googleApiAvailable = com.google.android.gms.common.GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
        if (googleApiAvailable) {
            // Kept because inside the anonymous listener this refers to the listener, while
            // MapCache needs the activity.
            Activity activity = this;
            com.google.android.gms.location.LocationServices.getFusedLocationProviderClient(this).getLastLocation()
                    .addOnSuccessListener(this, new com.google.android.gms.tasks.OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {

                            addInfoBanner(location);
                            lastKnownLocation = location;
                            Log.d(getClass().getName(), "location onSuccess() lastKnowLocation=" + lastKnownLocation +
                                    " jumpToMyLocationAtNextLocationCheck=" + jumpToMyLocationAtNextCheck);

                            // The flag is cleared before the null check, so a null location ends
                            // the attempt.
                            if (jumpToMyLocationAtNextCheck) {
                                jumpToMyLocationAtNextCheck = false;
                                if (location != null) {
                                    // start at user location
                                    startMapPosition = MapCache.getStartPosition(activeMapType, activity, lastKnownLocation);
                                    if (campingMap != null) {
                                        Log.d(getClass().getName(), "onSuccess() jump to startMapPosition=" + startMapPosition);
                                        campingMap.moveToPosition(startMapPosition);
                                    }
                                }
                            }
                        }
                    })
                    .addOnFailureListener(new com.google.android.gms.tasks.OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Log.d(getClass().getName(), "Error trying to get last GPS location", e);
                            addInfoBanner(null);
                        }
                    });
        }
        else {
            addInfoBanner(null);
        }
    }

    /**
     * Takes the presenter's current position and shifts its zoom by R.integer.osm_zoomlevel_inc
     * between the Google/VTM and osmdroid/mapsforge families. With an increment k, zoom 12 on
     * osmdroid becomes 12 − k on Google, and the reverse adds k. Switches within one family keep
     * the zoom. The returned MapPosition is changed in place by setZoom.
     */
    private MapPosition computeStartPosition(MapEngine targetMapType) {
        // remember last position when switching map
        MapPosition switchMapPosition = null;
        if (campingMap != null) {
            switchMapPosition = campingMap.createPosition();
            Log.d(getClass().getName(), "getSwitchMapPosition() switchMapPosition=" + switchMapPosition);
            if (switchMapPosition != null) {
                if ((MapEngine.GOOGLE.equals(targetMapType) || MapEngine.VTM.equals(targetMapType)) &&
                        (MapEngine.OSMDROID.equals(campingMap.getProvider()) ||
                        MapEngine.MAPSFORGE.equals(campingMap.getProvider()))) {
                    // adjust osm zoom level
                    switchMapPosition.setZoom(switchMapPosition.getZoom() - getResources()
                            .getInteger(R.integer.osm_zoomlevel_inc));
                } else if ((MapEngine.OSMDROID.equals(targetMapType)
                                || MapEngine.MAPSFORGE.equals(targetMapType)) &&
                        (MapEngine.GOOGLE.equals(campingMap.getProvider()) ||
                         MapEngine.VTM.equals(campingMap.getProvider()))) {
                    // adjust osm zoom level
                    switchMapPosition.setZoom(switchMapPosition.getZoom() + getResources()
                            .getInteger(R.integer.osm_zoomlevel_inc));
                }
            }
            Log.d(getClass().getName(), "getSwitchMapPosition() recalc switchMapPosition=" + switchMapPosition);
        }
        // Without a presenter or a reported position, the existing start position is kept.
        return switchMapPosition != null ? switchMapPosition : startMapPosition;
    }
}
