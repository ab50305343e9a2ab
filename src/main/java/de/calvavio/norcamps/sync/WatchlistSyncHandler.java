package de.calvavio.norcamps.sync;

import android.app.Activity;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import de.calvavio.norcamps.dialogs.LoginDialog;
import de.calvavio.norcamps.result.task.ConnectivityTask;
import de.calvavio.norcamps.result.task.LoginTask;
import de.calvavio.norcamps.watchlist3.WatchlistSyncTask;
import de.calvavio.norcamps.util.NetworkUtils;

/**
 * Starts the WatchlistSyncTask if user is logged in - and installs a watcher that refreshes watchlist once the user logs in
 */
public class WatchlistSyncHandler implements ConnectivityTask.ConnectivityCallback, LoginTask.LoginListener {
    private Activity activity;
    private boolean forceRefresh;
    private WatchlistSyncTask.SyncListener callback;
    private boolean needsLogin;

    public WatchlistSyncHandler(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onLoginFinished(boolean success) {
        if(success) {
            WatchlistSyncTask task = new WatchlistSyncTask(activity, forceRefresh, callback);
            task.execute();
        } else {
            // A failed or cancelled login still ends the sync so that the caller is not left
            // waiting.
            callback.onSyncFinished();
        }
    }

    @Override
    public void onConnectionChecked(boolean hasConnection) {
        if(hasConnection) {
            WatchlistSyncTask task = new WatchlistSyncTask(activity, forceRefresh, callback);
            task.execute();
        } else if(needsLogin) {
            if(NetworkUtils.isNetworkConnected(activity)) {
                try {
                    LoginDialog dialog = new LoginDialog();
                    dialog.setLoginListener(this);
                    // Showing the dialog after the activity state is saved throws
                    // IllegalStateException, and then the login is skipped and the sync ends.
                    dialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "LoginDialog");
                } catch(IllegalStateException e) {
                    Log.w(WatchlistSyncHandler.class.getName(), "WatchlistSyncHandler already gone, login will not be opened", e);
                    callback.onSyncFinished();
                }
            } else {
                callback.onSyncFinished();
            }
        } else {
            // In this branch the sync only finishes without a task.
            callback.onSyncFinished();
        }
    }

    public void start(boolean forceRefresh, boolean needsLogin, WatchlistSyncTask.SyncListener callback) {
        this.forceRefresh = forceRefresh;
        this.needsLogin = needsLogin;
        this.callback = callback;
        // The third argument is the inverse of needsLogin, so when a login is needed the check is
        // made in the other mode.
        ConnectivityTask task = new ConnectivityTask(activity, this, !needsLogin);
        task.execute();
    }
}
