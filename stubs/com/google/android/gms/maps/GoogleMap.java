// Stand-in for the Google Maps SDK's GoogleMap, own code. It draws nothing: it keeps its markers,
// camera and listeners and calls them. On its (plain) view a tap hits the nearest marker (marker
// click, else the adapter's info window, shown clickable at the top) or is a map click; a long press
// drags a draggable marker or is a map long click. Screen positions follow web mercator, 256 px
// at zoom 0; moveCamera reports camera idle on the main thread.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_HYBRID = 4;
    static final float MIN_ZOOM = 2, MAX_ZOOM = 21;

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);
        View getInfoContents(Marker marker);
    }
    public interface OnCameraIdleListener {
        void onCameraIdle();
    }
    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }
    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }
    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }
    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }
    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);
        void onMarkerDrag(Marker marker);
        void onMarkerDragEnd(Marker marker);
    }

    private final FrameLayout view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private InfoWindowAdapter infoWindowAdapter;
    private OnCameraIdleListener cameraIdleListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnMapClickListener mapClickListener;
    private OnMapLongClickListener mapLongClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnMarkerDragListener markerDragListener;
    private View infoWindow;
    private Marker dragged;

    GoogleMap(FrameLayout view) {
        this.view = view;
        GestureDetector detector = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                Marker marker = markerAt(e.getX(), e.getY());
                if (marker == null) {
                    hideInfoWindow();
                    if (mapClickListener != null) {
                        mapClickListener.onMapClick(fromScreen(e.getX(), e.getY()));
                    }
                } else if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
                    // Unlike the SDK, whose default marker click also centers the camera on the
                    // marker, this stub only shows the info window.
                    showInfoWindow(marker);
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                Marker marker = markerAt(e.getX(), e.getY());
                if (marker != null && marker.isDraggable()) {
                    dragged = marker;
                    if (markerDragListener != null) {
                        markerDragListener.onMarkerDragStart(marker);
                    }
                } else if (mapLongClickListener != null) {
                    mapLongClickListener.onMapLongClick(fromScreen(e.getX(), e.getY()));
                }
            }
        });
        view.setOnTouchListener((v, e) -> {
            detector.onTouchEvent(e);
            int action = e.getActionMasked();
            if (dragged != null && action == MotionEvent.ACTION_MOVE) {
                dragged.setPosition(fromScreen(e.getX(), e.getY()));
                if (markerDragListener != null) {
                    markerDragListener.onMarkerDrag(dragged);
                }
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                if (dragged != null && markerDragListener != null) {
                    markerDragListener.onMarkerDragEnd(dragged);
                }
                dragged = null;
            }
            return true;
        });
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(options, markers);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.position;
        cameraMoved();
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    /** No tiles are drawn, so the type changes nothing. */
    public void setMapType(int type) {
    }

    /** No location layer is drawn. */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mapLongClickListener = listener;
    }

    /** The stand-in has nothing to render, so the map counts as loaded at once (reported on the main thread). */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        if (callback != null) {
            handler.post(callback::onMapLoaded);
        }
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        markerDragListener = listener;
    }

    private void cameraMoved() {
        hideInfoWindow();
        handler.post(() -> {
            if (cameraIdleListener != null) {
                cameraIdleListener.onCameraIdle();
            }
        });
    }

    private void showInfoWindow(Marker marker) {
        hideInfoWindow();
        View window = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoWindow(marker);
        if (window == null && infoWindowAdapter != null) {
            window = infoWindowAdapter.getInfoContents(marker);
        }
        // With no adapter, or both adapter methods giving null, the SDK shows its default window
        // with the marker's title and snippet; this stub shows none.
        if (window == null) {
            return;
        }
        if (window.getParent() instanceof ViewGroup) {
            ((ViewGroup) window.getParent()).removeView(window);
        }
        window.setOnClickListener(v -> {
            if (infoWindowClickListener != null) {
                infoWindowClickListener.onInfoWindowClick(marker);
            }
        });
        // The SDK draws the info window as a still image above the marker; here the live view is
        // added at the top center of the map view.
        view.addView(window, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        infoWindow = window;
    }

    private void hideInfoWindow() {
        if (infoWindow != null) {
            view.removeView(infoWindow);
            infoWindow = null;
        }
    }

    private Marker markerAt(float x, float y) {
        Marker hit = null;
        // The SDK hits a marker by its icon; this stub takes the nearest marker within 24 dp of
        // its position.
        double best = 24 * view.getResources().getDisplayMetrics().density;
        for (Marker marker : markers) {
            double[] p = toScreen(marker.getPosition());
            double distance = Math.hypot(p[0] - x, p[1] - y);
            if (distance <= best) {
                best = distance;
                hit = marker;
            }
        }
        return hit;
    }

    private double scale() {
        return Math.pow(2, camera.zoom);
    }

    private double[] toScreen(LatLng point) {
        double s = scale();
        return new double[] {(worldX(point.longitude) - worldX(camera.target.longitude)) * s + view.getWidth() / 2.0,
                (worldY(point.latitude) - worldY(camera.target.latitude)) * s + view.getHeight() / 2.0};
    }

    private LatLng fromScreen(double x, double y) {
        double s = scale();
        return fromWorld(worldX(camera.target.longitude) + (x - view.getWidth() / 2.0) / s,
                worldY(camera.target.latitude) + (y - view.getHeight() / 2.0) / s);
    }

    /** World pixel x of a longitude at zoom 0 (0..256). */
    static double worldX(double longitude) {
        return (longitude + 180) / 360 * 256;
    }

    /** World pixel y of a latitude at zoom 0 (0..256, north at 0). */
    static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, latitude))));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * 256;
    }

    static LatLng fromWorld(double x, double y) {
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / 256)))), x / 256 * 360 - 180);
    }
}
