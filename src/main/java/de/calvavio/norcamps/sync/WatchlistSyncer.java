/*
 * start stores the local and remote time maps, then runs a ConnectivityTask with this object as
 * its callback. onConnectionChecked reads the stored maps, so start must set them before the task
 * executes. With a connection a WatchlistEventTask is started; without one, the last watchlist
 * sync time setting is removed.
 */
package de.calvavio.norcamps.sync;

import android.content.Context;

import java.util.Map;

import de.calvavio.norcamps.prefs.Preferences;
import de.calvavio.norcamps.result.task.ConnectivityTask;
import de.calvavio.norcamps.watchlist3.WatchlistEventTask;

/**
 * Starts the WatchlistEventTask if there is a network connection,
 * otherwise resets the last watchlist sync time preference.
 */
public class WatchlistSyncer implements ConnectivityTask.ConnectivityCallback {
    private Context context;
    private Map<String, Long> localTimes;
    private Map<String, Long> remoteTimes;

    public WatchlistSyncer(Context context) {
        this.context = context;
    }

    @Override
    public void onConnectionChecked(boolean hasConnection) {
        if(hasConnection) {
            // Passes both maps exactly as start stored them; nothing in this class copies or
            // checks them.
            WatchlistEventTask task = new WatchlistEventTask(context, localTimes, remoteTimes);
            task.execute();
        } else {
            Preferences.removeSetting(context, "last_watchlist_sync_time");
        }
    }

    public void start(Map<String, Long> localTimes, Map<String, Long> remoteTimes) {
        this.localTimes = localTimes;
        this.remoteTimes = remoteTimes;

        ConnectivityTask task = new ConnectivityTask(context, this, true);
        task.execute();
    }
}
