/*
 * Runs an automatic login off the main thread to learn whether the account service is reachable,
 * then reports the outcome to a listener from onPostExecute, which AsyncTask runs on the main
 * thread.
 */
package de.calvavio.norcamps.tasks.account;

import android.content.Context;
import android.os.AsyncTask;

import de.calvavio.norcamps.api.NoConnectionException;
import de.calvavio.norcamps.api.account.AccountService;

public class CheckConnectionTask extends AsyncTask<Void, Void, Boolean> {
    private Context context;
    private ConnectionListener listener;

    public interface ConnectionListener {
        void onOnline();
        void onOffline();
    }

    public CheckConnectionTask(Context context, ConnectionListener listener) {
        this.listener = listener;
        this.context = context;
    }

    @Override
    protected Boolean doInBackground(Void... aVoid) {
        try {
            return AccountService.autoLogin(context, false);
        } catch (NoConnectionException e) {
            // No connection counts the same as a failed login, so the listener hears onOffline.
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean loggedIn) {
        if (loggedIn) {
            listener.onOnline();
        } else {
            listener.onOffline();
        }
    }
}
