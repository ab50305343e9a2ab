/*
 * Sends a media deletion through ApiClient.sendOrQueue on a background thread and reports a status
 * of 1 or 0 to an optional listener. The constructor shows a progress dialog right away.
 * doInBackground turns any caught failure into a user message, and onPostExecute then closes the
 * dialog, shows the message and calls the listener.
 */
package de.calvavio.norcamps.task.member;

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

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteMediaTask extends AsyncTask<Integer, Void, Result<Integer>> {

    public interface MediaDeleteListener {
        void onDeleteResult(int status, int mediaId);
    }

    private Context context;
    private ProgressDialog progressDialog;
    private int mediaId;
    private MediaDeleteListener listener;

    public DeleteMediaTask(Context context, int mediaId, MediaDeleteListener listener) {
        this.context = context;
        this.mediaId = mediaId;
        this.listener = listener;
        // The dialog is shown in the constructor, so it appears before execute() is called, and
        // only onPostExecute dismisses it.
        this.progressDialog = DialogHelper.createProgressDialog(context, this.context.getString(R.string.loading_sent));
        this.progressDialog.show();
    }


    @Override
    protected Result<Integer> doInBackground(Integer... params) {

        // The id sent to the server is the first execute() argument. The listener gets the mediaId
        // field from the constructor instead, so callers should pass the same value in both
        // places.
        Integer id = params[0];
        try {
            JSONObject parameter = new JSONObject();
            parameter.put("media_id", id);

            ApiClient.sendOrQueue(context, "member.delete.media", parameter, null);

            return new Result<>(1, null, null);
        } catch (ApiException e) {
            String message = null;
            // An ApiException without a code gives a null message, so no dialog is shown for it.
            // The listener still gets status 0.
            if (e.getCode() != null) message = e.buildMessage(context);
            Log.w(DeleteMediaTask.class.getName(), e);
            return new Result<>(0, e, message);
        } catch (JSONException e) {
            Log.w(DeleteMediaTask.class.getName(), e);
            return new Result<>(0, e, "json error");
        } catch (NoConnectionException e) {
            Log.w(DeleteMediaTask.class.getName(), e);
            return new Result<>(0, e, context.getString(R.string.warning_no_internet_connection_message));
        }
    }

    @Override
    protected void onPostExecute(Result<Integer> result) {

        DialogHelper.dismissDialog(progressDialog);

        if (result.getMessage() != null) {
            DialogHelper.showMessage(context, result.getMessage());
        }

        // getValue() is unboxed to int. Every path in doInBackground sets 1 or 0, so the value is
        // never null here.
        if (listener != null) listener.onDeleteResult(result.getValue(), mediaId);
    }
}
