/*
 * Fetches the member's own review of one campground from ReviewService in the background and
 * delivers it to CampInfoCallback on the UI thread. Every failure path yields a null value, so the
 * callback is always invoked and must accept null.
 */
package de.calvavio.norcamps.tasks.review;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import de.calvavio.norcamps.api.NoConnectionException;
import de.calvavio.norcamps.api.account.ReviewService;
import de.calvavio.norcamps.model.CampReview;
import de.calvavio.norcamps.exception.ApiException;
import de.calvavio.norcamps.exception.FatalException;
import de.calvavio.norcamps.gui.DialogHelper;
import de.calvavio.norcamps.result.Result;

public class CampInfoLoadTask extends AsyncTask<Integer, Void, Result<CampReview>> {
    private Context context;
    private CampInfoCallback listener;

    public CampInfoLoadTask(Context context, CampInfoCallback listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected Result<CampReview> doInBackground(Integer... params) {
        Integer campId = params[0];
        CampReview info = null;
        try {
            info = ReviewService.getMemberCampReview(context, campId);
            return new Result<>(info, null, null);
        } catch (FatalException e) {
            Log.e(CampInfoLoadTask.class.getName(), "fatal error", e);
            return new Result<>(null, e, e.getMessage());
        } catch (ApiException e) {
            String errorMsg = null;
            if (e.getCode() != null) {
                errorMsg = e.buildMessage(context);
            }
            Log.w(CampInfoLoadTask.class.getName(), e);
            return new Result<>(null, e, errorMsg);
        } catch (NoConnectionException e) {
            return new Result<>(null, null, null);
        }
    }

    @Override
    protected void onPostExecute(Result<CampReview> result) {
        if (result.getMessage() != null) {
            DialogHelper.showMessage(context, result.getMessage());
        }
        listener.onInfoLoaded(result.getValue());
    }

    public interface CampInfoCallback {
        void onInfoLoaded(CampReview info);
    }
}
