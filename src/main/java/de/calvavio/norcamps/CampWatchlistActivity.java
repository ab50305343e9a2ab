/*
 * Shows the user's camp watchlist and lets them sort it, remove entries, synchronise it and open
 * the listed camps on a map. onCreate loads the locally stored list straight away when no member
 * id is stored or there is no network. Otherwise it starts a synchronisation, whose onSyncFinished
 * callback then loads the local list. Both paths end in onWatchlistLoaded, which builds the
 * adapter. The options menu and the adapter can become ready in either order, so the map action is
 * updated from both sides, and the chosen sort order is persisted in preferences so later loads
 * and restarts use it.
 */
package de.calvavio.norcamps;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import de.calvavio.norcamps.watchlist.WatchlistAdapter;
import de.calvavio.norcamps.api.camp.WatchlistEntry;
import de.calvavio.norcamps.api.camp.WatchlistEntryDetail;
import de.calvavio.norcamps.dialogs.SortWatchlistDialog;
import de.calvavio.norcamps.dialogs.WatchlistRemoveDialog;
import de.calvavio.norcamps.gui.DialogHelper;
import de.calvavio.norcamps.prefs.Preferences;
import de.calvavio.norcamps.model.MapFilter;
import de.calvavio.norcamps.model.SortWatchlist;
import de.calvavio.norcamps.database2.WatchlistStore;
import de.calvavio.norcamps.sync.WatchlistSyncHandler;
import de.calvavio.norcamps.watchlist3.WatchlistLoadTask;
import de.calvavio.norcamps.watchlist3.WatchlistSyncTask;
import de.calvavio.norcamps.util.NetworkUtils;

import java.util.List;
import java.util.Locale;

public class CampWatchlistActivity extends AppCompatActivity implements WatchlistLoadTask.LoadCallback, WatchlistRemoveDialog.RemoveListener, WatchlistSyncTask.SyncListener, SortWatchlistDialog.FilterListener {
    /**
     * Null until the first non-empty load; onCreateOptionsMenu and onRemove read it.
     */
    private WatchlistAdapter adapter;
    /**
     * Kept so the map action can be switched later; stays null until onCreateOptionsMenu runs.
     */
    private Menu menu;
    /**
     * Read from preferences in onCreate; null means no saved sort order and is passed to the load
     * tasks as is.
     */
    private SortWatchlist sortOrder;

    /**
     * Enables or disables the map action and swaps its icon to match. It does nothing before the
     * menu exists, and onCreateOptionsMenu then applies the state once the menu appears.
     */
    private void updateMapAction(boolean enabled) {
        if(menu != null) {
            MenuItem item = menu.findItem(R.id.action_open_map);
            item.setEnabled(enabled);
            if(enabled) {
                item.setIcon(R.drawable.ic_bar_map);
            } else {
                item.setIcon(R.drawable.ic_bar_map_disabled);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camp_watchlist);

        setProgressBarIndeterminateVisibility(true);
        setProgressBarVisibility(true);

        Integer memberId = Preferences.getGenericSetting(this, "member_id", Integer.class, null);
        sortOrder = Preferences.getGenericSetting(this, "active_watchlist_sort", SortWatchlist.class, null);

        // Without a stored member id or a network connection the sync is skipped and the local
        // list is loaded; otherwise the sync runs first and onSyncFinished loads the result.
        if(memberId == null || !NetworkUtils.isNetworkConnected(this)) {
            Log.d(CampWatchlistActivity.class.getName(), "loading local watchlist watchlist");
            WatchlistLoadTask task = new WatchlistLoadTask(this, this, sortOrder);
            task.execute();
        } else {
            Log.d(CampWatchlistActivity.class.getName(), "synchronizing watchlist");
            WatchlistSyncHandler handler = new WatchlistSyncHandler(this);
            handler.start(true, false, this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.watchlist, menu);
        this.menu = menu;

        // When the watchlist has already loaded before the menu was created, the map action is set
        // here from whether the adapter has entries.
        if(adapter != null) {
            if(adapter.isEmpty()) {
                updateMapAction(false);
            } else {
                updateMapAction(true);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                this.finish();
                return true;
            case R.id.action_sync:
                WatchlistSyncHandler syncHandler = new WatchlistSyncHandler(this);
                // Manual sync; when it finishes, onSyncFinished reloads the list with the current
                // sort order.
                syncHandler.start(true, true, this);
                return true;

            case R.id.action_sort:
                SortWatchlistDialog sortDialog = new SortWatchlistDialog();
                sortDialog.configure(this, sortOrder);
                sortDialog.show(getSupportFragmentManager(), "SortWatchlistDialog");
                return true;

            case R.id.action_open_map:
                // The map is opened through LoadingActivity, which gets the target activity's
                // class name and a MapFilter under "filter".
                Intent intent = new Intent(this, LoadingActivity.class);

                Bundle data = new Bundle();
                data.putString("load_activity_class", ClusterMapActivity.class.getCanonicalName());

                MapFilter mapFilter = new MapFilter(true, false, false, false, false, false, false, false, false, null, false, null, null, false);
                data.putSerializable("filter", mapFilter);

                intent.putExtras(data);
                startActivity(intent);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onFilterChanged(SortWatchlist activeSortType) {
        // A null sort type removes the saved preference, so later starts use no sort order; either
        // way the list is reloaded at once with the new order.
        this.sortOrder = activeSortType;
        if(activeSortType != null) {
            Preferences.setGenericSetting(this, "active_watchlist_sort", activeSortType);
        } else {
            Preferences.removeSetting(this, "active_watchlist_sort");
        }
        WatchlistLoadTask task = new WatchlistLoadTask(this, this, sortOrder);
        task.execute();
    }

    @Override
    public void onWatchlistLoaded(List<WatchlistEntryDetail> searchResults) {
        Log.d(CampWatchlistActivity.class.getName(), "init watchlist " + searchResults);
        DialogHelper.setupToolbarTitle(getSupportActionBar(), getLayoutInflater(), getString(R.string.title_watchlist), getResources());

        // Null or empty results empty the list, disable the map action and show a toast; the
        // toolbar title above is set on every load.
        if(searchResults != null && searchResults.size() > 0) {
            Locale locale = new Locale(getString(R.string.language_short), getString(R.string.country_short));
            adapter = new WatchlistAdapter(this, searchResults, getSupportFragmentManager(), locale, this);

            ListView list = findViewById(R.id.watchlist);
            list.setAdapter(adapter);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Each row opens the camp's details through LoadingActivity, passing the camp
                    // id and the target class name.
                    WatchlistEntry entry = (WatchlistEntry) adapterView.getItemAtPosition(i);

                    Intent intent = new Intent(view.getContext(), LoadingActivity.class);
                    Bundle data = new Bundle();
                    data.putInt("id", entry.getCampId());
                    data.putString("load_activity_class", CampDetailsActivity.class.getCanonicalName());
                    intent.putExtras(data);

                    view.getContext().startActivity(intent);
                }
            });
            if(!adapter.isEmpty()) {
                updateMapAction(true);
            }
        } else {
            if(adapter != null) {
                adapter.clear();
            }
            updateMapAction(false);
            Toast.makeText(this, getString(R.string.watchlist_empty_message), Toast.LENGTH_LONG).show();
        }
        // The title-bar progress indicators switched on in onCreate are turned off after every
        // load, whether or not it found entries.
        setProgressBarIndeterminateVisibility(false);
        setProgressBarVisibility(false);
    }

    @Override
    public void onRemove(int listPosition, int campId) {
        // The entry is removed from local storage by camp id, while the adapter row is removed by
        // its list position, so both must refer to the same entry.
        WatchlistStore store = new WatchlistStore(this);
        store.open();
        store.removeEntry(campId, false, true);
        store.close();

        WatchlistEntryDetail entry = adapter.getItem(listPosition);
        adapter.remove(entry);
        adapter.notifyDataSetChanged();

        // Removing the last entry disables the map action.
        if(adapter.isEmpty()) {
            updateMapAction(false);
        }
    }

    @Override
    public void onSyncFinished() {
        // After a sync the list is always reloaded from local storage with the active sort order.
        WatchlistLoadTask task = new WatchlistLoadTask(this, this, sortOrder);
        task.execute();
    }
}
