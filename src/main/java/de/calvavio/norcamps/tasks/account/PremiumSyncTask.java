/*
 * Clears and re-downloads premium reviews for the counties saved in preferences while a progress
 * dialog, shown by the constructor, covers the screen. doInBackground opens the campground
 * database, runs the clear and the sync in one transaction and closes the database in its finally
 * block; onPostExecute dismisses the dialog and shows any error message. The Integer in the
 * returned Result is a status code: 0 for an error, 1 for success or nothing to do, and 2 for no
 * connection.
 */
package de.calvavio.norcamps.tasks.account;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import de.calvavio.norcamps.R;
import de.calvavio.norcamps.api.NoConnectionException;
import de.calvavio.norcamps.r0.Defaults;
import de.calvavio.norcamps.exception.ApiException;
import de.calvavio.norcamps.exception.FatalException;
import de.calvavio.norcamps.gui.DialogHelper;
import de.calvavio.norcamps.prefs.Preferences;
import de.calvavio.norcamps.database2.CampgroundDatabase;
import de.calvavio.norcamps.result.Result;
import de.calvavio.norcamps.tasks.review.ReviewSyncHelper;
import de.calvavio.norcamps.dialogs2.DialogButtonStyler;

import java.util.List;

import org.json.JSONException;

public class PremiumSyncTask extends AsyncTask<Void, Void, Result<Integer>> {
    private Activity activity;
    private ProgressDialog progressDialog;

    /**
     * The dialog is built and shown here rather than in onPreExecute, so the task must be created
     * on a thread that can show UI; ReviewSyncHelper receives the same dialog to report its
     * progress.
     */
    public PremiumSyncTask(Activity activity) {
        this.activity = activity;

        progressDialog = DialogHelper.createProgressDialog(activity, activity.getString(R.string.loading));
        progressDialog.setOnShowListener(new DialogButtonStyler(activity, null));
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgressNumberFormat(null);
        progressDialog.setProgressPercentFormat(null);
        progressDialog.setMax(100);
        progressDialog.show();
    }

    @Override
    protected Result<Integer> doInBackground(Void... voids) {
        CampgroundDatabase database = new CampgroundDatabase(activity);
        try {
            database.openDatabase();

            // Both conditions must hold, premium enabled and a non-empty county list; otherwise
            // nothing is touched and the task still reports status 1.
            Boolean premiumEnabled = Preferences.getGenericSetting(activity, "premium_enabled", Boolean.class, Defaults.defaultFalse);
            List<String> countyList = Preferences.getStringList(activity, "county_list");

            // Reviews are cleared right before a sync, in one transaction with it; if the sync
            // then fails, the old reviews are kept.
            if (premiumEnabled && countyList != null && countyList.size() > 0) {
                database.beginTransaction();
                try {
                    database.clearReviews();
                    ReviewSyncHelper.syncReviews(database, activity, countyList, progressDialog);
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
            }
        } catch (ApiException e) {
            // Only the ApiException branch builds a user-facing message; the JSON and fatal
            // branches pass fixed short texts, and no connection returns no message, so
            // onPostExecute shows nothing.
            String message = e.buildMessage(activity);
            Log.w(PremiumSyncTask.class.getName(), e);
            return new Result<>(0, e, message);
        } catch (JSONException e) {
            Log.w(PremiumSyncTask.class.getName(), e);
            return new Result<>(0, e, "json error");
        } catch (FatalException e) {
            Log.w(PremiumSyncTask.class.getName(), e);
            return new Result<>(0, e, "fatal error");
        } catch (NoConnectionException e) {
            Log.w(PremiumSyncTask.class.getName(), e);
            return new Result<>(2, null, null);
        } finally {
            database.close();
        }

        return new Result<>(1, null, null);
    }

    @Override
    protected void onPostExecute(Result<Integer> integerResult) {
        DialogHelper.dismissDialog(progressDialog);

        if (integerResult.getMessage() != null) {
            DialogHelper.showMessage(activity, integerResult.getMessage());
        }
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
    }
}
