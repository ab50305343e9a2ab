/*
 * Lets the user choose one map coordinate and returns it to the caller as "lat" and "lon" result
 * extras. onCreate reads an optional jump position from the intent and requests the map
 * asynchronously. Once onMapReady stores the map, the location permission is checked or requested.
 * requestLocation then centers on the jump position, the device's last location or a fixed
 * fallback. The single marker and selectedPosition are shared state: every placement goes through
 * setLocationMarker, while dragging the marker only updates selectedPosition. Search text goes
 * through LocationSearchTask, and picked regions are framed by moveToPosition.
 */
package de.calvavio.norcamps;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import de.calvavio.norcamps.api.camp.MapRegion;
import de.calvavio.norcamps.dialogs.LocationSearchDialog;
import de.calvavio.norcamps.gui.DialogHelper;
import de.calvavio.norcamps.map.MapControl;
import de.calvavio.norcamps.map2.MapPosition;
import de.calvavio.norcamps.search.LocationSearchTask;
import de.calvavio.norcamps.util.PermissionUtils;

import java.util.Arrays;

public class LocationPickerActivity extends AppCompatActivity
        implements LocationSearchDialog.LocationCallback, MapControl, GoogleMap.OnMapClickListener, GoogleMap.OnMapLongClickListener {
    /**
     * Zoom for regions picked from search, handed out through getClusterZoom.
     */
    private static final Integer ZOOM_SEARCH = 13;
    private GoogleMap map;
    private MarkerOptions markerOptions = null;
    /**
     * The one selection marker currently on the map; setLocationMarker replaces it instead of
     * adding a second one.
     */
    private Marker marker = null;
    /**
     * Coordinate returned by the select button. While it is null, select finishes without setting
     * a result.
     */
    private LatLng selectedPosition = null;
    /**
     * Set from the intent extras in onCreate; when present it takes precedence over the device
     * location.
     */
    private LatLng jumpPosition = null;
    /**
     * Zoom for single-point moves to the jump, device or fallback position; it is a larger value
     * than the search zoom of 13.
     */
    private Integer zoomLevel = 17;

    private void showDefaultLocation() {
        // The fixed coordinate is used only when no jump position was given. The camera then
        // centers there at zoomLevel and the marker is dropped on the same point.
        LatLng latLng = jumpPosition;
        if (latLng == null) {
            latLng = new LatLng(52.474239, 13.403702);
        }
        // The two null area values make moveToPosition take its single-point branch instead of
        // fitting bounds.
        moveToPosition(new MapPosition(latLng.latitude, latLng.longitude, null, null, zoomLevel));
        setLocationMarker(latLng);
    }

    /**
     * Every marker placement funnels through here, so at most one selection marker is held and
     * selectedPosition always equals the last placed point. Requires map to be non-null.
     */
    private void setLocationMarker(LatLng latLng) {
        Log.d(getClass().getName(), "setLocationMarker() " + latLng);
        // The previous marker gets remove() before its reference is overwritten.
        if (marker != null) {
            marker.remove();
        }
        markerOptions = new MarkerOptions();
        markerOptions.icon(createMarkerIcon(R.drawable.ic_pin_select));
        markerOptions.draggable(true);
        markerOptions.position(latLng);
        marker = map.addMarker(markerOptions);
        selectedPosition = latLng;
    }

    private void showMapSearchDialog() {
        LocationSearchDialog locationSearchDialog = new LocationSearchDialog(this, this);
        locationSearchDialog.show(getSupportFragmentManager(), "MapSearchDialog");
    }

    /**
     * Rasterizes the drawable at its intrinsic width and height into an ARGB_8888 bitmap, so a
     * vector resource can serve as the marker icon.
     */
    private BitmapDescriptor createMarkerIcon(int icon) {
        Drawable vectorDrawable = ResourcesCompat.getDrawable(getResources(), icon, null);
        Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(),
                vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The bounds must cover the canvas; a drawable whose bounds are never set draws nothing.
        vectorDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        vectorDrawable.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * No action for this dialog event.
     */
    @Override
    public void onCancel(LocationSearchDialog dialog) {

    }

    /**
     * onMapClick and onMapLongClick both move the selection marker to the given coordinate.
     */
    @Override
    public void onMapClick(LatLng latLng) {
        setLocationMarker(latLng);
    }

    @Override
    public void onMapLongClick(LatLng latLng) {
        setLocationMarker(latLng);
    }

    @Override
    public void onLocationPicked(MapRegion mapRegion) {
        // Ignored while the region is null or the map is not ready. Otherwise the region's four
        // values plus the search zoom of 13 become the target, so moveToPosition fits the area
        // when one is present.
        if (mapRegion != null && this.map != null) {
            Integer zoom = getClusterZoom();
            MapPosition mapPosition = new MapPosition(mapRegion.getLat(),
                    mapRegion.getLon(),
                    mapRegion.getAreaLat(),
                    mapRegion.getAreaLon(),
                    zoom);
            Log.d(getClass().getName(), "onMapSearchDialogAutoCompleteClick() jump to mapPosition=" + mapPosition);
            moveToPosition(mapPosition);
        }
    }

    /**
     * Does nothing before onMapReady has stored the map. It runs directly when both permissions
     * are already held, or from onRequestPermissionsResult after they are granted. The fixed
     * default covers a non-SUCCESS availability result, a failed task and a null location.
     */
    public void requestLocation() {
        Log.d(getClass().getName(), "locationPermissionGranted() " + map);
        if (map != null) {
            map.setMyLocationEnabled(true);
            int result = com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
            Log.d(getClass().getName(), "locationPermissionGranted() resultCode="
                    + result);
            if (result == ConnectionResult.SUCCESS) {
                com.google.android.gms.location.LocationServices.getFusedLocationProviderClient(this).getLastLocation()
                        .addOnSuccessListener(this, new OnSuccessListener<Location>() {
                            @Override
                            public void onSuccess(Location location) {
                                // The task may deliver a null location, which is handled like a
                                // failure.
                                if (location != null) {
                                    LatLng latLng = null;
                                    // Even with a valid device fix, the jump position wins.
                                    if (LocationPickerActivity.this.jumpPosition != null) {
                                        latLng = LocationPickerActivity.this.jumpPosition;
                                    } else {
                                        latLng = new LatLng(location.getLatitude(), location.getLongitude());
                                    }
                                    moveToPosition(new MapPosition(latLng.latitude, latLng.longitude, null, null, zoomLevel));
                                    setLocationMarker(latLng);
                                } else {
                                    Log.d(getClass().getName(), "last location null");
                                    showDefaultLocation();
                                }
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.d(getClass().getName(), "Error trying to get last GPS location", e);
                        showDefaultLocation();
                    }
                });
            } else {
                showDefaultLocation();
            }
        }
    }

    @Override
    public Integer getClusterZoom() {
        return ZOOM_SEARCH;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_picker);

        // setup toolbar
        ActionBar actionBar = getSupportActionBar();
        DialogHelper.setupToolbarTitle(actionBar,
                getLayoutInflater(), getString(R.string.title_location_picker), getResources());

        // The jump coordinates are read only when the extras also contain "id". A missing key
        // reads as 0.0, and exactly 0 on either axis counts as absent. For example, lat 0.0 with
        // lon 10.5 leaves jumpPosition null.
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("id")) {
            double lat = extras.getDouble("jump_to_lat");
            double lon = extras.getDouble("jump_to_lon");
            if (lat != 0 && lon != 0) {
                jumpPosition = new LatLng(lat, lon);
            }
        }

        // Captured so the anonymous callbacks below can pass the activity as Context and listener.
        final LocationPickerActivity activity = this;

        // callback will get executed when map is ready
        ((MapFragment) getFragmentManager().findFragmentById(R.id.google_map)).getMapAsync(new OnMapReadyCallback() {

            @Override
            public void onMapReady(GoogleMap googleMap) {
                // If the callback delivers null, map stays null, and requestLocation and
                // moveToPosition remain no-ops.
                if (googleMap != null) {
                    map = googleMap;
                } else {
                    return;
                }
                map.setMapType(GoogleMap.MAP_TYPE_HYBRID);

                map.getUiSettings().setZoomControlsEnabled(true);

                // request location permission and center map on users location
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    // we have permission already, directly ask for the location
                    Log.d(getClass().getName(), "onResume() location already permissions granted");
                    requestLocation();
                } else {
                    // we need to request permission first
                    Log.d(getClass().getName(), "onResume() requesting location permissions");
                    ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_COARSE_LOCATION},
                            125);
                }

                // The activity registers itself on the map as click and long-click listener.
                map.setOnMapClickListener(activity);
                map.setOnMapLongClickListener(activity);
                map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
                    @Override
                    public void onMarkerDragStart(Marker marker) {
                        Log.d(getClass().getName(), "onMarkerDragStart() marker=" + marker.getPosition());
                    }

                    @Override
                    public void onMarkerDrag(Marker marker) {
                        // nothing to do for this drag event
                    }

                    @Override
                    public void onMarkerDragEnd(Marker marker) {
                        Log.d(getClass().getName(), "onMarkerDragEnd() marker=" + marker.getPosition());
                        // A drag changes only selectedPosition, so the select button returns the
                        // point where the marker was dropped.
                        selectedPosition = marker.getPosition();
                    }
                });
            }

        });

        final Button selectButton = findViewById(R.id.selectButton);
        selectButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Without a selection, finish leaves the result unset and the caller receives
                // RESULT_CANCELED. With one, the latitude and longitude of the LatLng are sent as "lat"
                // and "lon".
                if (selectedPosition != null) {
                    Intent intent = new Intent();
                    intent.putExtra("lat", selectedPosition.latitude);
                    intent.putExtra("lon", selectedPosition.longitude);
                    setResult(RESULT_OK, intent);
                }
                finish();
            }
        });

        final Button cancelButton = findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.location_picker, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Opens LocationSearchDialog, which later reports back through onSearch.
            case R.id.action_search:
                showMapSearchDialog();
                return true;
            case android.R.id.home:
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @TargetApi(23)
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        Log.d(getClass().getName(), "onRequestPermissionsResult() " + requestCode + " " + Arrays.toString(permissions) + " " + Arrays.toString(grantResults));
        switch (requestCode) {
            // request from showing map
            case 125: {
                // Handles only request 125 from onMapReady. It continues only when the arrays are
                // non-empty and every grant result is zero, the value of PERMISSION_GRANTED. A
                // denial, or a cancelled request with empty arrays, leaves the map with no
                // centering and no marker.
                if (permissions.length > 0 && PermissionUtils.allGranted(grantResults)) {
                    requestLocation();
                } else {
                    return;
                }
            }
            // Reached only after requestLocation, because the else branch returns before this
            // point.
            break;

            // others
            default:
                // Other request codes go to the superclass, which forwards results to fragments.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSearch(LocationSearchDialog dialog) {
        String searchText = dialog.getLocationQuery();
        // A null or empty query starts no search. Otherwise LocationSearchTask runs with this
        // activity passed for both constructor arguments.
        if (searchText != null && searchText.length() > 0) {
            LocationSearchTask locationSearch = new LocationSearchTask(this, this);
            locationSearch.execute(searchText);
        }
    }

    @Override
    public void moveToPosition(MapPosition mapPosition) {
        Log.d(getClass().getName(), " jumping to mapPosition=" + mapPosition);
        if (map != null) {
            if (mapPosition.hasArea()) {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                builder.include(new LatLng(mapPosition.getLat(), mapPosition.getLon()));
                builder.include(new LatLng(mapPosition.getAreaLat(), mapPosition.getAreaLon()));
                LatLngBounds bounds = builder.build();
                // The fit uses the full display size with padding of 12% of its width. For
                // example, a width of 1080 px gives (int) 129.6 = 129 px.
                int w = this.getResources().getDisplayMetrics().widthPixels;
                int h = this.getResources().getDisplayMetrics().heightPixels;
                int p = (int) (w * 0.12);
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, w, h, p);
                map.moveCamera(cu);
            } else {
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mapPosition.getLat(), mapPosition.getLon()),
                        mapPosition.getZoom()));
            }
        } else {
            // A move requested before the map is ready is dropped with a warning, not queued.
            Log.w(LocationPickerActivity.class.getName(), "could not jump to position, google map null");
        }
    }
}
