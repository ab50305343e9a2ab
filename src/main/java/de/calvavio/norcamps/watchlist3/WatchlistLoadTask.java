/*
 * Reads the installed watchlist from WatchlistStore on a background thread, using the given sort
 * filter, and checks whether orphaned entries exist. On the UI thread, onPostExecute hands the
 * entries to the callback and then shows a long toast if orphans were found.
 */
package de.calvavio.norcamps.watchlist3;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import de.calvavio.norcamps.R;
import de.calvavio.norcamps.api.camp.WatchlistEntryDetail;
import de.calvavio.norcamps.model.SortWatchlist;
import de.calvavio.norcamps.database2.WatchlistStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * AsyncTask for loading the watchlist.
 */
public class WatchlistLoadTask extends AsyncTask<Void, Void, List<WatchlistEntryDetail>> {

    /**
     * Callback used by the watchlist load task.
     */
    public static interface LoadCallback {
        void onWatchlistLoaded(List<WatchlistEntryDetail> watchlist);
    }

    private Context context;
    private LoadCallback callback;
    private SortWatchlist filter;
    /**
     * Set in doInBackground and read in onPostExecute, which AsyncTask runs after the background
     * work.
     */
    boolean hasUnknownCamps = false;

    /**
     * Constructor.
     * @param context context
     * @param callback load callback
     * @param filter sort filter
     */
    public WatchlistLoadTask(Context context, LoadCallback callback, SortWatchlist filter) {
        this.context = context;
        this.callback = callback;
        this.filter = filter;
    }

    @Override
    protected List<WatchlistEntryDetail> doInBackground(Void... unused) {
        WatchlistStore wl = new WatchlistStore(context);
        wl.open();

        Map<Integer, WatchlistEntryDetail> watchlist = wl.getInstalledWatchlist(true, filter);
        hasUnknownCamps = wl.hasOrphanedEntries(true);

        wl.close();
        // List order follows the iteration order of the map returned by the store.
        return new ArrayList<>(watchlist.values());
    }

    @Override
    protected void onPostExecute(List<WatchlistEntryDetail> entries) {
        // The callback must be non-null.
        callback.onWatchlistLoaded(entries);

        if (hasUnknownCamps) {
            Toast.makeText(context, context.getString(R.string.watchlist_contains_unknown_message), Toast.LENGTH_LONG).show();
        }
    }
}
