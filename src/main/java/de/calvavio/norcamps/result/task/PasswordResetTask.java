/*
 * Asks the registration service to send a password reset link for the first string passed to
 * execute, with a progress dialog shown meanwhile. The constructor shows the progress dialog at
 * once, so the task should be built just before execute is called. doInBackground wraps the
 * outcome in a Result whose message is null only on success. onPostExecute closes the progress
 * dialog and shows a confirmation with either the error or a success hint, and in both cases gives
 * the originating dialog to a DismissClickListener.
 */
package de.calvavio.norcamps.result.task;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import de.calvavio.norcamps.R;
import de.calvavio.norcamps.api.NoConnectionException;
import de.calvavio.norcamps.api.account.RegistrationService;
import de.calvavio.norcamps.exception.ApiException;
import de.calvavio.norcamps.exception.FatalException;
import de.calvavio.norcamps.gui.DialogHelper;
import de.calvavio.norcamps.result.Result;
import de.calvavio.norcamps.dialogs2.DismissClickListener;

/**
 * The Password reset task.
 */
public class PasswordResetTask extends AsyncTask<String, Void, Result<Boolean>> {

    private AlertDialog dialog;
    private Context context;
    private ProgressDialog progressDialog;

    /**
     * instance Password reset task
     *
     * @param dialog the dialog to get parameters and dismiss when finished successfully
     */
    public PasswordResetTask(AlertDialog dialog) {
        this.dialog = dialog;
        this.context = dialog.getContext();
        progressDialog = DialogHelper.createProgressDialog(context, context.getString(R.string.loading_sent));
        progressDialog.show();
    }

    protected Result<Boolean> doInBackground(String... params) {
        try {
            // Only params[0] is read. Calling execute with no arguments throws
            // ArrayIndexOutOfBoundsException, which none of the catch blocks below handle.
            RegistrationService.sendResetPasswordLink(params[0], context);
            return new Result<>(true, null, null);
        } catch (FatalException e) {
            Log.e(PasswordResetTask.class.getName(), "fatal error", e);
            return new Result<>(false, e, e.getMessage());
        } catch (ApiException e) {
            String message = e.buildMessage(context);
            Log.w(PasswordResetTask.class.getName(), e);
            return new Result<>(false, e, message);
        } catch (NoConnectionException e) {
            Log.w(PasswordResetTask.class.getName(), e);
            return new Result<>(false, e, context.getString(R.string.warning_no_internet_connection_message));
        }
    }

    protected void onPostExecute(Result<Boolean> result) {
        DialogHelper.dismissDialog(progressDialog);
        // Every failure branch sets a message, so a non-null message means failure; the Result's
        // boolean value is never read here.
        if (result.getMessage() != null) {
            DialogHelper.showConfirm(context, result.getMessage(), new DismissClickListener(dialog));
        } else {
            DialogHelper.showConfirm(context, context.getString(R.string.password_reset_mail_successful_hint), new DismissClickListener(dialog));
        }
    }
}
