/*
 * Manages offline map data on external storage and picks where the map opens. Map files are ".map"
 * files in an "nc.maps" folder under each external files directory. A file counts as usable only
 * while Preferences.getMapFileVersion returns a value for its file name, so deleting a file also
 * clears that entry. Tile cache paths are built from the external cache directory; getCacheDirPath
 * shows a toast and returns null when that directory is unavailable. The start position is the
 * last known location when it lies inside the camp bounding box, otherwise the box itself.
 */
package de.calvavio.norcamps.map2;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import de.calvavio.norcamps.R;
import de.calvavio.norcamps.database2.CampgroundDatabase;
import de.calvavio.norcamps.offlinemap.FileUtils;
import de.calvavio.norcamps.prefs.Preferences;
import de.calvavio.norcamps.r0.MapEngine;
import de.calvavio.norcamps.util.CountryData;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MapCache {

    /**
     * Deletes the "nc.mapforge" folder below the osmdroid tile cache, with everything in it.
     * Nothing happens when the cache directory is unavailable (a toast is shown by
     * getCacheDirPath) or the folder does not exist.
     */
    public static void clearOfflineMapCache(Context context){
        File cacheDir = getOsmdroidTilesDir(context);
        if(cacheDir != null) {
            File mapForgeFolder = new File(cacheDir + File.separator + "nc.mapforge");
            Log.d(MapCache.class.getName(), "cleanOfflineMapCache () " + mapForgeFolder);
            Log.d(MapCache.class.getName(), "cleanOfflineMapCache () " + mapForgeFolder.list());
            if (mapForgeFolder.exists()) {
                Log.d(MapCache.class.getName(), "cleanOfflineMapCache () deleting " + mapForgeFolder);
                FileUtils.deleteRecursively(mapForgeFolder);
                Log.d(MapCache.class.getName(), "cleanOfflineMapCache () " + mapForgeFolder.list());
            }
        }
    }

    /**
     * Deletes the file, then drops its "map_file_complete_" entry so getMapFileSet and
     * getDownloadedCountries stop reporting it. The entry is removed only when getMapFileVersion
     * finds a version for the name. The result of delete() is not checked, so the entry is cleared
     * even if the file stays on disk.
     */
    public static void removeMapFile(File mapFile, Context context){
        mapFile.delete();

        String settingsKey = Preferences.KEY_MAP_FILE_COMPLETE + mapFile.getName();
        Integer version = Preferences.getMapFileVersion(context, mapFile.getName());
        if(version != null){
            Preferences.removeSetting(context, settingsKey);
        }
    }

    /**
     * Searches "nc.maps" in every external files directory and removes each ".map" file whose name
     * matches mapFileName, ignoring case. For example, "Norway.MAP" matches "norway.map". A copy
     * on each storage volume is removed, not just the first one found.
     */
    public static void deleteMapFile(String mapFileName, Context context) {
        // The array can hold null for a volume that is not mounted, hence the null check inside
        // the loop.
        File [] cacheDirs =  ContextCompat.getExternalFilesDirs(context, null);
        for(int i = 0; i < cacheDirs.length; i++){
            if(cacheDirs[i] != null) {
                String storagePath = cacheDirs[i].getAbsolutePath();
                String mapFilesPath = storagePath + File.separator + "nc.maps" + File.separator;
                File mapFileFolder = new File(mapFilesPath);
                if(mapFileFolder.exists()) {
                    Collection<? extends File> mapFiles = listMapFiles(mapFileFolder);
                    for (File mapFile : mapFiles) {
                        if(mapFileName.equalsIgnoreCase(mapFile.getName())) {
                            Log.d(MapCache.class.getName(), "deleteMapFile() deleting map file " + mapFile.getName() + "in folder " + cacheDirs[i]);
                            removeMapFile(mapFile, context);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the codes of countries whose offline map file name has a recorded version. It reads
     * only preferences, so a country is listed even if its file is missing from disk. The result
     * is empty when no country has an entry.
     */
    public static List<String> getDownloadedCountries(Context context){
        List<String> countryCodes = new ArrayList<>();
        for(String cc : CountryData.getCountryCodes()){
            String mapFileName =  CountryData.getCountryProperty(cc, "offlinemap_filename");
            Integer mapFileCompatibilityVersion = Preferences.getMapFileVersion(context, mapFileName);
            Log.d(MapCache.class.getName(), "getCountriesWithDowloadedMapFile() mapFileCompatibilityVersion=" + mapFileCompatibilityVersion);
            if(mapFileCompatibilityVersion != null) {
                countryCodes.add(cc);
            }
        }

        return countryCodes;
    }

    /**
     * Collects usable map files from the "nc.maps" folder of each given directory. A file is kept
     * only if a version is recorded for its name, so a file that is still downloading or was never
     * completed is logged as invalid and skipped.
     */
    public static Set<File> getMapFileSet(File [] cacheDirs, Activity activity){
        Set<File> mapFileSet = new HashSet<>();
        for(int i = 0; i < cacheDirs.length; i++){
            if(cacheDirs[i] != null) {
                String storagePath = cacheDirs[i].getAbsolutePath();
                String mapFilesPath = storagePath + File.separator + "nc.maps" + File.separator;
                File mapFileFolder = new File(mapFilesPath);
                Log.d(MapCache.class.getName(), "getMapFileSet() checking offline map folder" + mapFilesPath);
                if(mapFileFolder.exists()) {
                    Collection<? extends File> mapFiles = listMapFiles(mapFileFolder);
                    for (File mapFile : mapFiles) {
                        // The HashSet compares File paths, so this check avoids a second
                        // preference lookup for a path already added. The same file name on two
                        // volumes gives two different paths, and both can be added.
                        if (!mapFileSet.contains(mapFile)) {
                            Integer mapFileCompatibilityVersion = Preferences.getMapFileVersion(activity, mapFile.getName());
                            if (mapFileCompatibilityVersion != null) {
                                mapFileSet.add(mapFile);
                                Log.d(MapCache.class.getName(), "getMapFileSet() valid map file found " + mapFile.getAbsolutePath());
                            }else{
                                Log.d(MapCache.class.getName(), "getMapFileSet() invalid map file found " + mapFile.getAbsolutePath());
                            }
                        }
                    }
                }
            }
        }
        return mapFileSet;
    }

    /**
     * Lists the direct children of mapFilesRoot whose names end in ".map" in any letter case. It
     * does not search subfolders.
     */
    private static Collection<? extends File> listMapFiles(File mapFilesRoot){
        List<File> mapFiles = new ArrayList<>();
        File [] files = mapFilesRoot.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.getName().toLowerCase().endsWith(".map");
            }
        });
        // listFiles returns null when the path is not a directory or cannot be read; the result is
        // then an empty list.
        if(files != null) {
            for (int i = 0; i < files.length; i++) {
                File mapFile = files[i];
                String mapFileName = mapFile.getName();
                Log.d(MapCache.class.getName(), "getMapFiles() " + mapFileName + " file found in " + mapFilesRoot.getAbsolutePath());
                mapFiles.add(mapFile);
            }
        }

        return mapFiles;
    }

    /**
     * Returns the absolute path of the app's external cache directory, or null when it is
     * unavailable. In that case a long toast asking for the storage permission is shown, once for
     * every call that meets the null, including those made through getOsmdroidDir and
     * getOsmdroidTilesDir.
     */
    public static String getCacheDirPath(Context applicationContext){
        File externalCacheDir = applicationContext.getExternalCacheDir();
        String cachePath = externalCacheDir == null ? null : externalCacheDir.getAbsolutePath();
        if(cachePath == null){
            Toast.makeText(applicationContext, applicationContext.getString(R.string.missing_permisson_for_storage), Toast.LENGTH_LONG).show();
        }
        return cachePath;
    }

    public static File getOsmdroidDir(Context applicationContext){
        String cachePath = getCacheDirPath(applicationContext);
        // Returns the File for the "osmdroid" folder without creating it on disk.
        return cachePath != null ? new File(cachePath + "/osmdroid") : null;
    }

    public static File getOsmdroidTilesDir(Context applicationContext){
        String cachePath = getCacheDirPath(applicationContext);
        // Returns the File for "osmdroid/tiles" without creating it; clearOfflineMapCache looks
        // for "nc.mapforge" inside it.
        return cachePath != null ? new File(cachePath + "/osmdroid/tiles") : null;
    }

    /**
     * Opens the camp database only long enough to read its bounding box, so the connection is
     * closed before any position is built.
     */
    public static MapPosition getStartPosition(MapEngine mapEngine, Activity activity, Location lastKnownLocation){
        CampgroundDatabase campgroundDatabase = new CampgroundDatabase(activity);
        campgroundDatabase.openDatabase();
        MapPosition campBoundsPosition = campgroundDatabase.getBoundingBox();
        campgroundDatabase.close();

        Log.d(MapCache.class.getName(), "getStartPosition() campBoundsPosition=" + campBoundsPosition);
        Log.d(MapCache.class.getName(), "getStartPosition() lastKnowLocation=" + lastKnownLocation);

        // Without a location, the camp bounding box is returned as is, with whatever zoom it
        // carries.
        if(lastKnownLocation != null) {
            double lat = lastKnownLocation.getLatitude();
            double lon = lastKnownLocation.getLongitude();
            // Base zoom for a position taken from the device location; the engine-specific
            // increment is added next.
            int startZoom = 10;
            startZoom = applyZoomIncrement(mapEngine, startZoom, activity);

            // Strict comparisons: getLat/getLon act as the lower corner and getAreaLat/getAreaLon
            // as the upper corner. For example, with a box from 58.0,5.0 to 71.0,31.0, a location
            // at 60.4,5.3 gives a point position with no area, while 57.9,10.0 falls back to the
            // box.
            if (lat > campBoundsPosition.getLat() && lat < campBoundsPosition.getAreaLat() && lon > campBoundsPosition.getLon() && lon < campBoundsPosition.getAreaLon()) {
                return new MapPosition(lat, lon, null, null, startZoom);
            }
        }
        return campBoundsPosition;

    }

    /**
     * Adds the "osm_zoomlevel_inc" integer resource to the zoom only for MAPSFORGE and OSMDROID;
     * other engines get startZoom unchanged. If the resource held 2, the start zoom 10 would
     * become 12.
     */
    public static int applyZoomIncrement(MapEngine mapEngine, int startZoom, Activity activity){
        if (MapEngine.MAPSFORGE.equals(mapEngine) || MapEngine.OSMDROID.equals(mapEngine)) {
            startZoom += activity.getResources().getInteger(R.integer.osm_zoomlevel_inc);
        }
        return startZoom;
    }
}
