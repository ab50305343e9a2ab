/*
 * Removes a review in the same way as the media deletion task; only the request key and the method
 * name differ. A progress dialog is shown while the call runs, failures are turned into messages
 * shown on the UI thread, and the optional listener is told the outcome.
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

/**
 * Deletes one review. Status 1 means sent or queued, 0 means failed. The listener gets the
 * status with the id given to the constructor.
 */
public class DeleteReviewTask extends AsyncTask<Integer, Void, Result<Integer>> {

    /**
     * This callback runs on the UI thread from onPostExecute, after the dialog has closed and any
     * message has been shown.
     */
    public interface ReviewDeleteListener {
        void onDeleteResult(int status, int reviewId);
    }

    private Context context;
    private ProgressDialog progressDialog;
    private int reviewId;
    private DeleteReviewTask.ReviewDeleteListener listener;

    public DeleteReviewTask(Context context, int reviewId, DeleteReviewTask.ReviewDeleteListener listener) {
        this.context = context;
        this.reviewId = reviewId;
        this.listener = listener;
        // Creating the task opens the dialog at once, even if execute() runs later or never runs;
        // onPostExecute is the only place that dismisses it.
        this.progressDialog = DialogHelper.createProgressDialog(context, this.context.getString(R.string.loading_sent));
        this.progressDialog.show();
    }


    @Override
    protected Result<Integer> doInBackground(Integer... params) {

        // The server receives params[0], while reviewId is used only for the callback. Passing two
        // different ids would report a result for the wrong review.
        Integer id = params[0];
        try {
            JSONObject parameter = new JSONObject();
            parameter.put("review_id", id);

            // The return value is ignored; status 1 only means the call returned without throwing.
            ApiClient.sendOrQueue(context, "member.delete.review", parameter, null);

            return new Result<>(1, null, null);
        } catch (ApiException e) {
            String message = null;
            // A message is built only when the exception has a code; otherwise the failure is
            // logged and no dialog appears.
            if (e.getCode() != null) message = e.buildMessage(context);
            Log.w(DeleteReviewTask.class.getName(), e);
            return new Result<>(0, e, message);
        } catch (JSONException e) {
            Log.w(DeleteReviewTask.class.getName(), e);
            return new Result<>(0, e, "json error");
        } catch (NoConnectionException e) {
            Log.w(DeleteReviewTask.class.getName(), e);
            // Losing the connection counts as a failure (status 0) and shows the localized
            // no-internet warning.
            return new Result<>(0, e, context.getString(R.string.warning_no_internet_connection_message));
        }
    }

    @Override
    protected void onPostExecute(Result<Integer> result) {

        // The dialog is dismissed before any message dialog opens, so the two never stack.
        DialogHelper.dismissDialog(progressDialog);

        if (result.getMessage() != null) {
            DialogHelper.showMessage(context, result.getMessage());
        }

        if (listener != null) listener.onDeleteResult(result.getValue(), reviewId);
    }
}
