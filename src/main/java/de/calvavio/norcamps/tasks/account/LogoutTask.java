/*
 * Logs the account out on a background thread with no result and no user feedback; failures from
 * the service are only written to the log.
 */
package de.calvavio.norcamps.tasks.account;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import de.calvavio.norcamps.api.NoConnectionException;
import de.calvavio.norcamps.api.account.AccountService;
import de.calvavio.norcamps.exception.ApiException;
import de.calvavio.norcamps.exception.FatalException;

public class LogoutTask extends AsyncTask<Void, Void, Void> {
    private Context context;

    public LogoutTask(Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            // FatalException and ApiException are logged as errors, while NoConnectionException is
            // swallowed silently, so an offline logout leaves nothing in the log.
            AccountService.logout(context);
        } catch (FatalException e) {
            Log.e(LogoutTask.class.getName(), "logout failed", e);
        } catch (ApiException e) {
            Log.e(LogoutTask.class.getName(), "logout failed", e);
        } catch (NoConnectionException e) {
            // offline, nothing to do
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {

    }
}
