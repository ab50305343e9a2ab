/*
 * Runs AccountService.autoLogin off the main thread and passes its outcome to an optional
 * callback. A null result marks a missing connection. onPostExecute turns that null into a warning
 * dialog unless silent is set, and then into false for the callback.
 */
package de.calvavio.norcamps.result.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import de.calvavio.norcamps.R;
import de.calvavio.norcamps.api.NoConnectionException;
import de.calvavio.norcamps.api.account.AccountService;
import de.calvavio.norcamps.gui.DialogHelper;

/**
 * Task to perform the online login automatically and report whether it succeeded.
 */
public class ConnectivityTask extends AsyncTask<Void, Void, Boolean> {

    boolean silent = false;
    Context context;
    ConnectivityCallback listener;

    public ConnectivityTask(Context context, ConnectivityCallback listener, boolean silent) {
        this.context = context;
        this.listener = listener;
        this.silent = silent;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            return AccountService.autoLogin(context, true);
        } catch (NoConnectionException e) {
            Log.w(ConnectivityTask.class.getName(), e);
        }
        // Null is kept apart from a false login result so that onPostExecute can tell a missing
        // connection from a failed login.
        return null;
    }

    protected void onPostExecute(Boolean connected) {
        // Only the no-connection case shows the warning; a false login result stays silent.
        if (connected == null && !silent) {
            DialogHelper.showMessage(context, context.getString(R.string.warning_no_internet_connection_message));
        }
        if (listener != null) {
            boolean value = false;
            // Null is mapped to false here, so the callback cannot tell a missing connection from
            // a failed login.
            if (connected != null) value = connected;
            listener.onConnectionChecked(value);
        }
    }

    public interface ConnectivityCallback {
        void onConnectionChecked(boolean connected);
    }

}
