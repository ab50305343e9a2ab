package de.calvavio.norcamps.database2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.calvavio.norcamps.api.camp.MapRegion;
import de.calvavio.norcamps.database.DatabaseHelper;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The place search index: table search_place of "norcamps.db", filled per country from the places
 * file and from the camp file, and searched by name. Every method but close needs openDatabase()
 * first.
 */
public class LocationDatabase {

    /**
     * search_place.type of entries made from camps; places carry the type of the places file.
     */
    public static final int TYPE_CAMP = -1;

    private static final int MAX_RESULTS = 20;

    private DatabaseHelper openHelper;
    private SQLiteDatabase database;

    public LocationDatabase(Context context) {
        this.openHelper = new DatabaseHelper(context);
    }

    public void openDatabase() {
        database = openHelper.getWritableDatabase();
    }

    public void close() {
        openHelper.close();
    }

    /**
     * Number of places (camps not counted) stored for the country.
     */
    public int countByCountry(String country) {
        Cursor cursor = database.rawQuery("SELECT count(*) FROM search_place WHERE country = ? AND type <> ?;",
                new String[]{String.valueOf(country), String.valueOf(TYPE_CAMP)});
        cursor.moveToFirst();
        int result = cursor.getInt(0);
        cursor.close();
        return result;
    }

    /**
     * Removes all entries of the country, places and camps.
     */
    public void deleteByCountry(String country) {
        database.delete("search_place", "country = ?", new String[]{String.valueOf(country)});
    }

    public void insertPlaces(List<MapRegion> places, String country) {
        database.beginTransaction();
        try {
            for (MapRegion place : places) {
                insert(place.getName(), place.getLat(), place.getLon(), place.getAreaLat(), place.getAreaLon(), place.getType(), country);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Replaces the country's camp entries with the camps of the camp file (keys nm, x = lat,
     * y = lon).
     */
    public void insertCamps(JSONArray camps, String country) throws JSONException {
        database.beginTransaction();
        try {
            database.delete("search_place", "country = ? AND type = ?", new String[]{String.valueOf(country), String.valueOf(TYPE_CAMP)});
            for (int i = 0, m = camps.length(); i < m; i++) {
                JSONObject camp = camps.getJSONObject(i);
                insert(camp.getString("nm"), Double.valueOf(camp.getString("x")), Double.valueOf(camp.getString("y")), null, null, TYPE_CAMP, country);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Entries whose name, or name without accents, starts with the query or has a word starting
     * with it, by name; at most MAX_RESULTS. The language lower-cases the query.
     */
    public List<MapRegion> findRegions(String query, String language) {
        String name = query.trim().toLowerCase(new Locale(language));
        String ascii = toAscii(name);
        Cursor cursor = database.rawQuery("SELECT name, lat, lon, area_lat, area_lon, type FROM search_place"
                        + " WHERE lower(name) LIKE ? OR lower(name) LIKE ? OR name_ascii LIKE ? OR name_ascii LIKE ?"
                        + " ORDER BY name LIMIT " + MAX_RESULTS + ";",
                new String[]{name + "%", "% " + name + "%", ascii + "%", "% " + ascii + "%"});
        List<MapRegion> regions = new ArrayList<>();
        while (cursor.moveToNext()) {
            regions.add(new MapRegion(cursor.getString(0), Double.valueOf(cursor.getString(1)), Double.valueOf(cursor.getString(2)),
                    cursor.isNull(3) ? null : Double.valueOf(cursor.getString(3)),
                    cursor.isNull(4) ? null : Double.valueOf(cursor.getString(4)), cursor.getInt(5)));
        }
        cursor.close();
        return regions;
    }

    private void insert(String name, Double lat, Double lon, Double areaLat, Double areaLon, Integer type, String country) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("name_ascii", toAscii(name.toLowerCase(Locale.ROOT)));
        values.put("lat", String.valueOf(lat));
        values.put("lon", String.valueOf(lon));
        values.put("area_lat", areaLat != null ? String.valueOf(areaLat) : null);
        values.put("area_lon", areaLon != null ? String.valueOf(areaLon) : null);
        values.put("type", type);
        values.put("country", country);
        database.insert("search_place", null, values);
    }

    /**
     * Lower-case text without accents, e.g. "tromsø" gives "tromso", "ærø" gives "aero".
     */
    private static String toAscii(String text) {
        String folded = text.replace("ø", "o").replace("æ", "ae").replace("ß", "ss");
        return Normalizer.normalize(folded, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }
}
