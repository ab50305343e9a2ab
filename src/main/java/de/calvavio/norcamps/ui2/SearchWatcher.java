/*
 * Handles each text change of two or more characters. It opens a new LocationDatabase, searches
 * regions with the app's short language string, closes the database, and hands any result list to
 * the ResultsListener as an array. Shorter input and database errors produce no callback.
 */
package de.calvavio.norcamps.ui2;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;

import de.calvavio.norcamps.R;
import de.calvavio.norcamps.api.camp.MapRegion;
import de.calvavio.norcamps.database2.LocationDatabase;

import java.util.List;

/**
 * queries the database for the entered text and hands the results over to the listener
 */
public class SearchWatcher implements TextWatcher {

    private ResultsListener resultsListener;
    private Context context;

    public SearchWatcher(Context context, ResultsListener resultsListener) {
        this.context = context;
        this.resultsListener = resultsListener;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int count) {
        Log.d(SearchWatcher.class.getName(), "User input=" + charSequence + " count=" + count);
        String userInput = (charSequence != null) ? charSequence.toString() : "";
        // Single-character input is ignored; for example "Os" triggers a search but "O" does not.
        if (userInput.length() > 1) {
            List<MapRegion> mapRegions = null;
            // A new database object is opened for each qualifying keystroke and closed in the
            // finally block, even after an SQLiteException.
            LocationDatabase db = new LocationDatabase(context);
            try {
                db.openDatabase();
                mapRegions = db.findRegions(charSequence.toString(),
                        context.getString(R.string.language_short));
            } catch (SQLiteException ex) {
                Log.e(getClass().getName(), ex.fillInStackTrace().toString());
            } finally {
                db.close();
            }
            // Any non-null list is delivered, even an empty one; after an SQLiteException the list
            // stays null and the listener is not called.
            if (mapRegions != null) {
                Log.d(SearchWatcher.class.getName(), "User input: " + mapRegions.toArray());
                resultsListener.onResults(mapRegions.toArray(new MapRegion[mapRegions.size()]));
            }
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {}

    public interface ResultsListener {
        void onResults(MapRegion[] mapRegions);
    }
}
