/*
 * Fetches a page of campground reviews through ReviewService on a background thread and reports
 * the CampSearchResult to CampLoadCallback on the UI thread. The number of reviews is capped by
 * the limit given to the constructor. Server errors become a message dialog and a null result, and
 * a lost connection switches to the local CampgroundDatabase where it can.
 */
package de.calvavio.norcamps.tasks.review;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import de.calvavio.norcamps.R;
import de.calvavio.norcamps.api.NoConnectionException;
import de.calvavio.norcamps.api.account.ReviewService;
import de.calvavio.norcamps.api.camp.CampSearchResult;
import de.calvavio.norcamps.database2.CampgroundDatabase;
import de.calvavio.norcamps.exception.ApiException;
import de.calvavio.norcamps.exception.FatalException;
import de.calvavio.norcamps.gui.DialogHelper;
import de.calvavio.norcamps.result.Result;

/**
 * Loads reviews of one camp; the execute parameter is the camp id, and -1 selects the member's
 * own reviews instead.
 */
public class CampLoadTask extends AsyncTask<Integer, Void, Result<CampSearchResult>> {
    private Context context;
    private CampLoadCallback listener;
    /**
     * This is the maximum number of reviews requested, and it is passed unchanged to both service
     * calls and to the offline database read.
     */
    private int limit;

    public CampLoadTask(Context context, int limit, CampLoadCallback listener) {
        this.context = context;
        this.limit = limit;
        this.listener = listener;
    }

    @Override
    protected Result<CampSearchResult> doInBackground(Integer... params) {
        Integer campId = params[0];
        CampSearchResult reviews = null;
        try {
            // The sentinel is compared through intValue, so the check does not depend on Integer
            // identity.
            if (campId.intValue() != -1) {
                reviews = ReviewService.getCampReviews(context, campId.intValue(), limit);
            } else {
                reviews = ReviewService.getMemberCampReviews(context, limit);
            }
            return new Result<>(reviews, null, null);
        } catch (FatalException e) {
            // Fatal errors show their raw exception message to the user.
            Log.e(CampLoadTask.class.getName(), "fatal error", e);
            return new Result<>(null, e, e.getMessage());
        } catch (ApiException e) {
            String errorMsg = null;
            // Without an error code, the failure is only logged and the callback receives null.
            if (e.getCode() != null) {
                errorMsg = e.buildMessage(context);
            }
            Log.w(CampLoadTask.class.getName(), e);
            return new Result<>(null, e, errorMsg);
        } catch (NoConnectionException e) {
            // Offline, a real camp id falls back to locally stored reviews without an error;
            // with -1 the user gets the no-connection warning.
            if (campId.intValue() != -1) {
                CampgroundDatabase database = new CampgroundDatabase(context);
                database.openDatabase();
                reviews = database.getReviews(campId, limit, true);
                database.close();
                return new Result<>(reviews, null, null);
            }
            return new Result<>(null, e, context.getString(R.string.warning_no_internet_connection_message));
        }
    }

    @Override
    protected void onPostExecute(Result<CampSearchResult> result) {
        if (result.getMessage() != null) {
            DialogHelper.showMessage(context, result.getMessage());
        }
        // The listener is invoked after any message dialog has been opened, and it receives null
        // on every error path.
        listener.onCampLoaded(result.getValue());
    }

    public interface CampLoadCallback {
        void onCampLoaded(CampSearchResult reviews);
    }
}
