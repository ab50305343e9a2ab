/*
 * Registers a new account and then logs in with the same credentials off the main thread, while a
 * progress dialog is shown. execute must receive at least three strings: the first two go to both
 * register and login, and the third only to register. A failure in either step returns a Result
 * with false and a message for the user. On success, onPostExecute closes the input dialog, logs a
 * sign-up analytics event and shows a success dialog whose button forwards true to the login
 * listener.
 */
package de.calvavio.norcamps.result.task;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import de.calvavio.norcamps.R;
import de.calvavio.norcamps.api.NoConnectionException;
import de.calvavio.norcamps.api.account.AccountService;
import de.calvavio.norcamps.api.account.RegistrationService;
import de.calvavio.norcamps.exception.ApiException;
import de.calvavio.norcamps.exception.FatalException;
import de.calvavio.norcamps.gui.DialogHelper;
import de.calvavio.norcamps.result.Result;
import de.calvavio.norcamps.util.AnalyticsEvents;

/**
 * The type register task. Creates a new user.
 */
public class RegisterTask extends AsyncTask<String, Void, Result<Boolean>> {

    private AlertDialog dialog;
    private Context context;
    private LoginTask.LoginListener listener;
    private ProgressDialog progressDialog;
    /**
     * The initializer is always overwritten by the constructor argument.
     */
    private boolean marketingOptIn = true;
    private FirebaseAnalytics analytics;

    /**
     * instance of register task
     *
     * @param dialog   the dialog to get parameters and dismiss when finished successfully
     * @param listener listener to call when finished
     */
    public RegisterTask(AlertDialog dialog, final LoginTask.LoginListener listener, boolean marketingOptIn) {
        this.dialog = dialog;
        this.listener = listener;
        this.marketingOptIn = marketingOptIn;
        this.context = dialog.getContext();
        this.analytics = FirebaseAnalytics.getInstance(context);
        progressDialog = DialogHelper.createProgressDialog(context, context.getString(R.string.loading_register_account));
        progressDialog.show();
    }

    protected Result<Boolean> doInBackground(String... params) {
        try {
            RegistrationService.register(params[0], params[1], params[2], marketingOptIn, context);
            // If register returns but login throws, the task still reports failure, with the
            // login's error message, even though registration has already completed.
            AccountService.login(params[0], params[1], context, false);
            return new Result<>(true, null, null);
        } catch (FatalException e) {
            Log.e(RegisterTask.class.getName(), "fatal error", e);
            return new Result<>(false, e, e.getMessage());
        } catch (ApiException e) {
            String message = e.buildMessage(context);
            Log.w(RegisterTask.class.getName(), e);
            return new Result<>(false, e, message);
        } catch (NoConnectionException e) {
            Log.w(RegisterTask.class.getName(), e);
            return new Result<>(false, e, context.getString(R.string.warning_no_internet_connection_message));
        }
    }

    protected void onPostExecute(Result<Boolean> result) {
        DialogHelper.dismissDialog(progressDialog);
        // Every catch branch sets a message, so a non-null message marks failure; only success
        // closes the input dialog.
        if (result.getMessage() != null) {
            DialogHelper.showMessage(context, result.getMessage());
        } else {
            DialogHelper.dismissDialog(dialog);
            AnalyticsEvents.logSignUp(analytics);
        }

        // Every branch of doInBackground sets a non-null value, so the unboxing cannot fail. On
        // failure the login listener is never called at all, and on success it is called only when
        // the user taps the dialog button.
        if (result.getValue()) {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // The outer field is reached through RegisterTask.this because the local
                    // variable named listener shadows it.
                    if (RegisterTask.this.listener != null)
                        RegisterTask.this.listener.onLoginFinished(true);
                }
            };
            DialogHelper.showDialog(context, context.getString(R.string.registration_successful),
                    context.getString(R.string.registration_successful_hint), listener);
        }

    }
}
