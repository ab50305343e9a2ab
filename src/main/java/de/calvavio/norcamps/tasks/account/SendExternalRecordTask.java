/*
 * Hands one external record to ApiClient.sendOrQueue while a progress dialog is shown, then
 * reports a status code to the caller's Callback after the dialog closes: 1 on success, 0 on an
 * API error and 2 with no connection.
 */
package de.calvavio.norcamps.tasks.account;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import de.calvavio.norcamps.R;
import de.calvavio.norcamps.api.ApiClient;
import de.calvavio.norcamps.api.NoConnectionException;
import de.calvavio.norcamps.exception.ApiException;
import de.calvavio.norcamps.gui.DialogHelper;
import de.calvavio.norcamps.result.Result;

import org.json.JSONObject;

public class SendExternalRecordTask extends AsyncTask<Void, Void, Result<Integer>> {
    private Context context;
    private ProgressDialog progressDialog;
    private Callback callback;
    private JSONObject requestData;

    public interface Callback {
        void onResult(int resultType);
    }

    public SendExternalRecordTask(Context context, JSONObject requestData, Callback callback) {
        this.context = context;
        this.requestData = requestData;
        this.callback = callback;

        progressDialog = DialogHelper.createProgressDialog(context, context.getString(R.string.loading_sent));
        progressDialog.show();
    }

    @Override
    protected Result<Integer> doInBackground(Void... voids) {
        try {
            // The last argument appends the current time in milliseconds to the method name, so
            // two calls made in different milliseconds pass different keys.
            ApiClient.sendOrQueue(context, "data.add_external_record", requestData, "data.add_external_record" + System.currentTimeMillis());
            return new Result<>(1, null, null);
        } catch (ApiException e) {
            String message = null;
            // An ApiException without a code yields no message, so the user sees no dialog but the
            // callback still receives 0.
            if (e.getCode() != null) {
                message = e.buildMessage(context);
            }
            Log.w(SendExternalRecordTask.class.getName(), e);
            return new Result<>(0, e, message);
        } catch (NoConnectionException e) {
            Log.w(SendExternalRecordTask.class.getName(), e);
            return new Result<>(2, null, null);
        }
    }

    @Override
    protected void onPostExecute(Result<Integer> integerResult) {
        DialogHelper.dismissDialog(progressDialog);

        if (integerResult.getMessage() != null) {
            DialogHelper.showMessage(context, integerResult.getMessage());
        }

        // The callback runs after any message dialog has been shown.
        callback.onResult(integerResult.getValue());
    }
}
