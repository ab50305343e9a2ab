/*
 * Records a member's helpful or not-helpful vote on a review by posting it through
 * ApiClient.sendOrQueue in the background. The vote comes from the constructor and the review id
 * from execute. doInBackground keeps the id in a field so that onPostExecute can report both
 * values to ReviewHelpfulCallback. It does so only when no error message was produced.
 */
package de.calvavio.norcamps.tasks.review;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import de.calvavio.norcamps.api.ApiClient;
import de.calvavio.norcamps.api.NoConnectionException;
import de.calvavio.norcamps.exception.ApiException;
import de.calvavio.norcamps.result.Result;

import org.json.JSONException;
import org.json.JSONObject;

public class ReviewHelpfulTask extends AsyncTask<Integer, Void, Result<Integer>> {
    private Context context;
    private ReviewHelpfulCallback listener;
    private Boolean helpful;
    private Integer reviewId;

    public ReviewHelpfulTask(Context context, Boolean helpful, ReviewHelpfulCallback listener) {
        this.context = context;
        this.helpful = helpful;
        this.listener = listener;
    }

    @Override
    protected Result<Integer> doInBackground(Integer... params) {
        reviewId = params[0];
        String errorMsg = null;
        try {
            JSONObject postData = new JSONObject();

            postData.put("campground_review_id", reviewId);
            // helpful is unboxed here, so it must not be null. true is sent as 1 and false as 0.
            if (this.helpful) {
                postData.put("helpful", 1);
            } else {
                postData.put("helpful", 0);
            }

            // The request key is the method name plus the review id, so all votes on the same
            // review share one key.
            ApiClient.sendOrQueue(this.context, "camping.set_review_helpful", postData, "camping.set_review_helpful" + reviewId);

            return new Result<>(1, null, null);
        } catch (ApiException e) {
            errorMsg = e.buildMessage(this.context);
            Log.w(ReviewHelpfulTask.class.getName(), e);
            return new Result<>(0, e, errorMsg);
        } catch (JSONException e) {
            Log.w(ReviewHelpfulTask.class.getName(), e);
            return new Result<>(0, e, "json error");
        } catch (NoConnectionException e) {
            // No connection returns code 2 without a message, so the callback still fires as if
            // the vote had been set.
            Log.w(ReviewHelpfulTask.class.getName(), e);
            return new Result<>(2, null, null);
        }
    }

    @Override
    protected void onPostExecute(Result<Integer> result) {
        if (result.getMessage() != null) {
            Log.e(ReviewHelpfulTask.class.getName(), result.getMessage());
        }
        else {
            listener.onHelpfulSet(reviewId, helpful);
        }
    }

    public interface ReviewHelpfulCallback {
        void onHelpfulSet(Integer reviewId, Boolean helpful);
    }
}
