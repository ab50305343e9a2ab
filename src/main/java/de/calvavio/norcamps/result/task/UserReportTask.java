package de.calvavio.norcamps.result.task;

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

/**
 * The type User report task. Sends a user report while showing an extra loading dialog.
 */
public class UserReportTask extends AsyncTask<Void, Void, Result<Integer>> {

    private Context context;
    private JSONObject report;
    private ProgressDialog progressDialog;
    private UserReportListener listener;

    /**
     * Instance of UserReportTask
     *
     * @param context  context to create dialogs and toasts
     * @param report   user report object to be sent
     * @param listener listener to call when process finished
     */
    public UserReportTask(Context context, JSONObject report, UserReportListener listener) {
        this.context = context;
        this.report = report;
        this.listener = listener;
        progressDialog = DialogHelper.createProgressDialog(context, context.getString(R.string.loading_sent));
        progressDialog.show();
    }

    protected Result<Integer> doInBackground(Void... voids) {
        try {
            // The timestamp suffix gives each queued report its own id, so consecutive reports do
            // not share one.
            ApiClient.sendOrQueue(context, "user_report", report, "user_report" + System.currentTimeMillis());
            // 1 = sent
            return new Result<>(1, null, null);
        } catch (ApiException e) {
            String message = null;
            if (e.getCode() != null) {
                message = e.buildMessage(context);
            }
            Log.w(UserReportTask.class.getName(), e);
            // 0 = failed
            return new Result<>(0, e, message);
        } catch (NoConnectionException e) {
            Log.w(UserReportTask.class.getName(), e);
            // 2 = queued for later
            return new Result<>(2, null, null);
        }
    }

    protected void onPostExecute(Result<Integer> result) {
        DialogHelper.dismissDialog(progressDialog);
        // Only failures carry a message; a codeless ApiException fails silently with code 0.
        if (result.getMessage() != null) {
            DialogHelper.showMessage(context, result.getMessage());
        }
        int resultCode = result.getValue();
        if (listener != null) {
            // The listener receives the raw code: 0 failed, 1 sent, 2 queued.
            listener.onReportResult(resultCode);
        }
        if (resultCode == 1) {
            DialogHelper.showMessage(context, context.getString(R.string.user_report_sent));
        } else if (resultCode == 2) {
            DialogHelper.showMessage(context, context.getString(R.string.data_request_queued));
        }
    }

    /**
     * interface to listen to when the user report is done
     */
    public interface UserReportListener {
        void onReportResult(int result);
    }

}
