/*
 * Renders offline Mapsforge map files in place of online tiles. loadTileSource has the download
 * controller confirm pending downloads. Its listener then collects the map files from storageDirs,
 * turns off the data connection, and either offers a download when none exist or loads the files
 * on the UI thread into a MapsForgeTileProvider. A broken file makes the layer delete every found
 * file and offer a re-download. Several dialog buttons run reloadAction, which redraws the map and
 * asks the activity to fall back to its previous map.
 */
package de.calvavio.norcamps.map;

import android.content.DialogInterface;
import android.location.Location;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import androidx.core.content.ContextCompat;

import de.calvavio.norcamps.ClusterMapActivity;
import de.calvavio.norcamps.R;
import de.calvavio.norcamps.prefs.Preferences;
import de.calvavio.norcamps.gui.DialogHelper;
import de.calvavio.norcamps.map2.MapCache;
import de.calvavio.norcamps.offlinemap.DownloadStatus;
import de.calvavio.norcamps.offlinemap.DownloadStatusRegistry;
import de.calvavio.norcamps.offlinemap.OfflineMapDownloadController;
import de.calvavio.norcamps.offlinemap.StatusListener;
import de.calvavio.norcamps.r0.MapEngine;
import de.calvavio.norcamps.util.CountryData;

import org.osmdroid.mapsforge.MapsForgeTileProvider;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.mapsforge.map.reader.header.MapFileException;
import org.osmdroid.tileprovider.modules.TileWriter;
import org.osmdroid.views.MapView;

public class MapsforgeLayer extends OsmMapLayer {

    /**
     * Starts empty and is replaced as a whole by the status listener each time downloads are
     * confirmed.
     */
    private Set<File> offlineMapFiles = new HashSet();

    /**
     * Field initializers run after the superclass constructor returns, so activity is already set
     * here; the array holds one entry per external storage volume.
     */
    final File[] storageDirs = ContextCompat.getExternalFilesDirs(this.activity, null);

    private Runnable reloadAction = new Runnable() {

        public void run() {
            osmMap.invalidate();
            activity.fallBackToPreviousMap();
        }
    };

    private OfflineMapDownloadController downloadController;

    public MapsforgeLayer(ClusterMapActivity activity, MapView mapView) {
        super(activity, mapView, MapEngine.MAPSFORGE);

        // Needs storageDirs, so it is created here rather than at the field, after the superclass
        // has set up activity.
        this.downloadController = new OfflineMapDownloadController(this.activity, this.storageDirs, this.activity.getFirebaseAnalytics());
    }

    private void downloadOfflineMaps() {
        // Requests downloads for every country code CountryData reports.
        this.downloadController.startOfflineDownload(CountryData.getCountryCodes());
    }

    /**
     * Moves the map to the provider's last known fix and does nothing if the provider, the map or
     * the fix is missing.
     */
    private void centerOnLocation(View view) {
        org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider provider = locationProvider;
        if (provider != null && this.osmMap != null) {
            Location location = provider.getLastKnownLocation();
            if (location != null) {
                org.osmdroid.util.GeoPoint point = new org.osmdroid.util.GeoPoint(location.getLatitude(), location.getLongitude());
                this.osmMap.getController().animateTo(point);
            }
        }
    }

    private void loadOfflineMaps() {
        // load the rendering theme
        org.mapsforge.map.rendertheme.XmlRenderTheme theme = org.mapsforge.map.rendertheme.InternalRenderTheme.DEFAULT;
        // When the bundled theme cannot be loaded, the exception is only printed and the built-in
        // default theme stays in use.
        try {
            theme = new org.mapsforge.map.android.rendertheme.AssetsRenderTheme(this.activity.getAssets(), "mapsforge-rt/", "norcamp.xml");
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // The empty array only fixes the element type for toArray.
            File[] files = new File[0];

            // add all found maps to the map layer
            files = offlineMapFiles.toArray(files);
            // One tile source is built from all found files together, with the chosen theme and
            // the cache name nc.mapforge; a TileWriter serves as the provider's tile writer.
            final MapsForgeTileProvider tileProvider = new MapsForgeTileProvider(new org.osmdroid.tileprovider.util.SimpleRegisterReceiver(activity.getApplicationContext()),
                    org.osmdroid.mapsforge.MapsForgeTileSource.createFromFiles(
                            files, theme, "nc.mapforge"), new TileWriter()
            );

            osmMap.setTileProvider(tileProvider);

            ((ImageButton)this.activity.findViewById(R.id.ic_center_mapsforge_map)).setOnClickListener((view) -> {
                // The center button is rebound each time maps are loaded successfully.
                centerOnLocation(view);
            });
        }
        catch (MapFileException e) {
            // delete map files
            for (File file : offlineMapFiles) {
                // Every found file is deleted, not just the broken one, so all maps must be
                // downloaded again.
                file.delete();
            }

            // show dialog
            Log.e(MapsforgeLayer.class.getName(), "invalid map file", e);
            // The listener placed before the redownload label starts a new download; the other
            // listener runs reloadAction.
            DialogHelper.showDialogWithButton(this.activity, null, this.activity.getString(R.string.offline_map_broken), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    downloadOfflineMaps();
                }
            }, this.activity.getString(R.string.redownload), true, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    reloadAction.run();
                }
            });
        }
    }

    private void reloadOfflineMaps(final String message) {
        Log.d(MapsforgeLayer.class.getName(), "reloadOfflineMaps() loading " + offlineMapFiles.size() + " map files");

        // Loading and the dialog are posted to the UI thread, whatever thread calls this method.
        this.activity.runOnUiThread(new Runnable() {

            public void run() {
                loadOfflineMaps();

                if (message != null) {
                    DialogHelper.showMessage(activity, message);
                }
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadTileSource() {
        // initialize Mapsforge
        org.mapsforge.map.android.graphics.AndroidGraphicFactory.createInstance(this.activity.getApplication());

        // Runtime location permissions exist only from Android 6 (API 23) on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.activity.requestLocationPermissions();
        }

        StatusListener listener = new StatusListener() {
            @Override
            public void onResult(DownloadStatusRegistry status) {
                // The files are scanned again on every result so that newly finished downloads are
                // included.
                offlineMapFiles = MapCache.getMapFileSet(storageDirs, activity);

                // Offline mode: no tiles are fetched over the network.
                osmMap.setUseDataConnection(false);

                if (offlineMapFiles.size() == 0) {
                    Log.d(getClass().getName(), "setTileProvider() no map found");

                    DialogHelper.showDialogWithButton(activity, activity.getString(R.string.error_title_attention), activity.getString(R.string.offline_map_not_found), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            downloadOfflineMaps();
                            // Starting a download also runs reloadAction, so the map falls back to
                            // the previous one while files are fetched.
                            reloadAction.run();
                        }
                    }, activity.getString(R.string.start_download), true, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            reloadAction.run();
                        }
                    });
                }
                else {
                    // The completion message appears the first time maps load or whenever this
                    // status lists completed downloads; after the first time the flag is true, so
                    // later loads without new downloads are silent.
                    final Boolean offlineMapTileHintShown = Preferences.getGenericSetting(activity, "offline_map_tile_hint_shown", Boolean.class, false);
                    Collection<DownloadStatus> collection = status.getCompleted();

                    if (!offlineMapTileHintShown || collection.size() > 0) {
                        // display message
                        String message = activity.getString(R.string.offline_map_download_complete);

                        // set marker
                        Preferences.setGenericSetting(activity, "offline_map_tile_hint_shown", true);

                        // reload maps
                        reloadOfflineMaps(message);
                    }
                    else {
                        reloadOfflineMaps(null);
                    }
                }
            }
        };

        // Everything after confirmation happens in the listener; reloadAction is passed as the
        // controller's fallback action.
        this.downloadController.confirmPendingDownloads(listener, this.reloadAction, true);
    }
}
