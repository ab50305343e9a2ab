/*
 * Replays requests saved in the request_queue preference. The constructor loads the queue and
 * shows a progress dialog only when one exists; doInBackground posts each entry with
 * ApiClient.sendImmediate, removes sent entries, marks failed ones and leaves entries untouched
 * when the connection is missing, then writes the queue back or deletes the preference once it
 * holds no requests. onPostExecute dismisses the dialog under the same null check, since no dialog
 * exists without a queue.
 */
package de.calvavio.norcamps.tasks.sync;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import de.calvavio.norcamps.R;
import de.calvavio.norcamps.api.ApiClient;
import de.calvavio.norcamps.api.NoConnectionException;
import de.calvavio.norcamps.exception.ApiException;
import de.calvavio.norcamps.gui.DialogHelper;
import de.calvavio.norcamps.prefs.Preferences;
import de.calvavio.norcamps.model.RequestQueue;
import de.calvavio.norcamps.dialogs2.DialogButtonStyler;

import java.util.Map;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

public class SendRequestQueueTask extends AsyncTask<Void, Void, Void> {
    private ProgressDialog progressDialog;
    private RequestQueue requestQueue;
    Context context;

    public SendRequestQueueTask(Context context) {
        this.context = context;

        // Read once here on the creating thread; doInBackground works on this same object.
        requestQueue = Preferences.getGenericSetting(context, "request_queue", RequestQueue.class, null);
        Log.d(SendRequestQueueTask.class.getName(), "requestQueue=" + requestQueue);

        if (requestQueue != null) {
            progressDialog = DialogHelper.createProgressDialog(context, context.getString(R.string.sending_request_queue));
            progressDialog.setOnShowListener(new DialogButtonStyler(context, null));
            progressDialog.setIndeterminate(true);
            progressDialog.setProgressNumberFormat(null);
            progressDialog.setProgressPercentFormat(null);
            progressDialog.setMax(100);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();
        }
    }

    @Override
    protected Void doInBackground(Void... voids) {
        if (requestQueue != null) {
            Map<String, String> requests = requestQueue.getRequests();
            if (requests != null && requests.size() > 0) {
                // post the queued requests in sorted key order
                TreeSet<String> timestamps = new TreeSet<>(requests.keySet());

                // Keys are compared as strings, so the order is lexicographic; iterating this
                // copied set keeps the loop independent of any changes cancelRequest or
                // recordFailure may make to the request map.
                for (String key : timestamps) {
                    String entry = requests.get(key);
                    try {
                        // Each stored entry is a JSON string; one that cannot be parsed is
                        // recorded as a failure just like a rejected call.
                        ApiClient.sendImmediate(context, new JSONObject(entry));
                        requestQueue.cancelRequest(key);
                    } catch (ApiException e) {
                        Log.e(SendRequestQueueTask.class.getName(), "could not send queued request", e);
                        requestQueue.recordFailure(key);
                    } catch (JSONException e) {
                        Log.e(SendRequestQueueTask.class.getName(), "could not send queued request", e);
                        requestQueue.recordFailure(key);
                    } catch (NoConnectionException e) {
                        // we'll try that later, no error handling required
                    }
                }
            }

            // Only a queue that still holds requests is written back; without a connection every
            // entry stays, and the loop still tries the remaining keys.
            if (requestQueue.hasRequests()) {
                Preferences.setGenericSetting(context, "request_queue", requestQueue);
            } else {
                Preferences.removeSetting(context, "request_queue");
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (requestQueue != null) {
            DialogHelper.dismissDialog(progressDialog);
        }
    }
}
