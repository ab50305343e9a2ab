/*
 * Submits a campground review through ApiClient.sendOrQueue on a background thread, using a JSON
 * body that the caller prepares. A progress dialog is shown from the constructor. After a normal
 * return, the locally saved pending copy of that review is removed. onPostExecute then dismisses
 * the dialog, shows any error text and passes ReviewSaveCallback a code: 1 after a normal return,
 * 2 on NoConnectionException, and 0 on ApiException.
 */
package de.calvavio.norcamps.tasks.review;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import de.calvavio.norcamps.R;
import de.calvavio.norcamps.api.ApiClient;
import de.calvavio.norcamps.api.NoConnectionException;
import de.calvavio.norcamps.prefs.Preferences;
import de.calvavio.norcamps.exception.ApiException;
import de.calvavio.norcamps.gui.DialogHelper;
import de.calvavio.norcamps.result.Result;

import org.json.JSONObject;

public class ReviewSaveTask extends AsyncTask<Integer, Void, Result<Integer>> {
    private Context context;
    private JSONObject jsonParams;
    private ReviewSaveCallback listener;
    private ProgressDialog progressDialog;

    public ReviewSaveTask(Context context, JSONObject jsonParams, ReviewSaveCallback listener) {
        this.context = context;
        this.jsonParams = jsonParams;
        this.listener = listener;
        this.progressDialog = DialogHelper.createProgressDialog(context, context.getString(R.string.loading_sent));
        this.progressDialog.show();
    }

    @Override
    protected Result<Integer> doInBackground(Integer... params) {
        // The execute argument is used only to build the request key and the preference name. The
        // review content comes entirely from jsonParams.
        Integer reviewId = params[0];
        String errorMsg = null;
        try {
            Log.d("jsonParams", jsonParams.toString());
            // The pending copy stored under camp_review plus the id is removed only when this call
            // returns normally. Any exception leaves it in place.
            ApiClient.sendOrQueue(this.context, "camping.set_campground_review", jsonParams, "camping.set_campground_review" + reviewId);

            // delete saved pending review
            Preferences.removeSetting(this.context, "camp_review" + reviewId);

            return new Result<>(1, null, null);
        } catch (ApiException e) {
            if (e.getCode() != null) {
                errorMsg = e.buildMessage(context);
            }
            Log.w(ReviewSaveTask.class.getName(), e);
            return new Result<>(0, e, errorMsg);
        } catch (NoConnectionException e) {
            Log.w(ReviewSaveTask.class.getName(), e);
            return new Result<>(2, null, null);
        }
    }

    @Override
    protected void onPostExecute(Result<Integer> result) {
        DialogHelper.dismissDialog(progressDialog);
        if (result.getMessage() != null) {
            DialogHelper.showMessage(context, result.getMessage());
        }
        listener.onReviewSaved(result.getValue());
    }

    public interface ReviewSaveCallback {
        void onReviewSaved(int resultCode);
    }

}
