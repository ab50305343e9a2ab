package de.calvavio.norcamps.result.task;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import de.calvavio.norcamps.R;
import de.calvavio.norcamps.api.NoConnectionException;
import de.calvavio.norcamps.api.account.AccountService;
import de.calvavio.norcamps.exception.ApiException;
import de.calvavio.norcamps.exception.FatalException;
import de.calvavio.norcamps.gui.DialogHelper;
import de.calvavio.norcamps.result.Result;
import de.calvavio.norcamps.util.AnalyticsEvents;

/**
 * The type Login task.
 */
public class LoginTask extends AsyncTask<String, Void, Result<Boolean>> {

    private AlertDialog dialog = null;
    private Context context;
    private LoginListener listener;
    private ProgressDialog progressDialog;
    private FirebaseAnalytics analytics;

    /**
     * instance of login task
     *
     * @param dialog   the dialog to get parameters and dismiss when finished successfully
     * @param listener listener to call when finished
     */
    public LoginTask(AlertDialog dialog, LoginListener listener) {
        this.dialog = dialog;
        this.listener = listener;
        // The dialog must be non-null; its context is used for all later dialogs, strings and
        // analytics.
        this.context = dialog.getContext();
        analytics = FirebaseAnalytics.getInstance(context);
        progressDialog = DialogHelper.createProgressDialog(context, context.getString(R.string.loading_login));
        progressDialog.show();
    }

    protected Result<Boolean> doInBackground(String... params) {
        try {
            // params must hold at least two entries: the first two are passed to login, which
            // ends the try with an exception on failure.
            AccountService.login(params[0], params[1], context, false);
            return new Result<>(true, null, null);
        } catch (FatalException e) {
            Log.e(LoginTask.class.getName(), "fatal error", e);
            return new Result<>(false, e, e.getMessage());
        } catch (ApiException e) {
            // A coded ApiException yields a localized message; without a code the default one.
            String message = e.buildMessage(context);
            Log.w(LoginTask.class.getName(), e);
            return new Result<>(false, e, message);
        } catch (NoConnectionException e) {
            Log.w(LoginTask.class.getName(), e);
            return new Result<>(false, e, context.getString(R.string.warning_no_internet_connection_message));
        }
    }

    protected void onPostExecute(Result<Boolean> result) {
        DialogHelper.dismissDialog(progressDialog);
        // Success is judged by the message, not the value; every failure carries a message.
        if (result.getMessage() != null) {
            DialogHelper.showMessage(context, result.getMessage());
        } else {
            DialogHelper.dismissDialog(dialog);
            AnalyticsEvents.logLogin(analytics);
        }
        // The listener is told in every case, after the dialogs are handled.
        if (listener != null)
            listener.onLoginFinished(result.getValue());
    }

    /**
     * The interface Login listener.
     */
    public interface LoginListener {
        /**
         * Is called when the login process has finished.
         *
         * @param success whether the login process was successful or not
         */
        void onLoginFinished(boolean success);
    }


}
