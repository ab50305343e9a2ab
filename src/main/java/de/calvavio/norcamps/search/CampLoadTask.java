/*
 * Loads the camp list on a background thread. It first reads the installed watchlist entries, then
 * passes them with the filter to the campground database, and wraps the outcome in a Result that
 * may carry a message for the user. On the UI thread any message is shown in a dialog, and the
 * list, which may be null, is handed to the listener together with the same filter.
 */
package de.calvavio.norcamps.search;

import android.content.Context;
import android.os.AsyncTask;

import de.calvavio.norcamps.R;
import de.calvavio.norcamps.api.camp.CampListItem;
import de.calvavio.norcamps.api.camp.WatchlistEntryDetail;
import de.calvavio.norcamps.database2.CampgroundDatabase;
import de.calvavio.norcamps.database2.WatchlistStore;
import de.calvavio.norcamps.gui.DialogHelper;
import de.calvavio.norcamps.model.MapFilter;
import de.calvavio.norcamps.result.Result;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CampLoadTask extends AsyncTask<Void, Void, Result<List<CampListItem>>>
{

    public interface OnCampsLoadedListener
    {
        void onCampsLoaded(List<CampListItem> camps, MapFilter mapFilter);
    }
    
    private Context context;
    private OnCampsLoadedListener listener;
    /**
     * Used for the query, and also returned unchanged to the listener so the callback knows which
     * filter produced the list.
     */
    private MapFilter filter;

    public CampLoadTask(Context ctx, OnCampsLoadedListener listener, MapFilter filter) {
        this.context = ctx;
        this.listener = listener;
        this.filter = filter;
    }

    @Override
    protected Result<List<CampListItem>> doInBackground(Void... none)
    {
        // Load watchlist
        WatchlistStore store = new WatchlistStore(context);
        store.open();

        // The store is opened and closed around this single read, so it is closed before the
        // campground database is opened; the resulting map goes into getCampList together with the
        // filter.
        Map<Integer, WatchlistEntryDetail> watchlist = store.getInstalledWatchlist(true, null);

        store.close();

        CampgroundDatabase database = new CampgroundDatabase(context);
        database.openDatabase();

        List<CampListItem> camps = database.getCampList(filter, watchlist);

        database.close();

        // A null or empty list is handled by filter state: with a non-empty filter the listener
        // still gets an empty list plus the no-match message, while with no filter or an empty
        // filter the value is null and the data-not-found message is used.
        if(camps == null || camps.size() < 1) {
            if(filter != null && !filter.isEmpty()) {
                camps = new ArrayList<>();

                return new Result<>(camps, null, context.getString(R.string.no_camps_found_for_filter));
            } else {
                return new Result<>(null, null, context.getString(R.string.camp_data_not_found));
            }
        }

        return new Result<>(camps, null, null);
    }

    @Override
    protected void onPostExecute(Result<List<CampListItem>> campListResult)
    {
        // A message is set only in the two empty cases, and the listener is called in every case.
        if(campListResult.getMessage() != null) {
            DialogHelper.showMessage(context, campListResult.getMessage());
        }

        listener.onCampsLoaded(campListResult.getValue(), filter);
    }
}
