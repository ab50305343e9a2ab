/*
 * Sends watchlist add and delete events to the API, then brings the local WatchlistStore in line
 * with them. Each map holds camp ids as strings mapped to epoch-millis times, which are written as
 * UTC strings under "add" and "del" in one request. The request goes to ApiClient.sendOrQueue, and
 * only if that returns without throwing are added camps marked synced and deleted camps removed
 * locally. The result code is 1 on success, 0 on API or JSON errors and 2 without a connection;
 * onPostExecute only logs the message.
 */
package de.calvavio.norcamps.watchlist3;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import de.calvavio.norcamps.api.ApiClient;
import de.calvavio.norcamps.api.NoConnectionException;
import de.calvavio.norcamps.exception.ApiException;
import de.calvavio.norcamps.database2.WatchlistStore;
import de.calvavio.norcamps.result.Result;
import de.calvavio.norcamps.util.DateFormatUtil;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * AsyncTask to send watchlist add and delete events to the api.
 */
public class WatchlistEventTask extends AsyncTask<Void, Void, Result<Integer>> {

    private Context context;

    /**
     * Keys must parse as integers, because the local update converts them with Integer.valueOf and
     * a NumberFormatException there is not caught.
     */
    Map<String, Long> addEntries;
    Map<String, Long> deleteEntries;

    /**
     * Constructor.
     * @param context application context
     * @param addEntries entry add times
     * @param deleteEntries entry delete times
     */
    public WatchlistEventTask(Context context, Map<String, Long> addEntries, Map<String, Long> deleteEntries) {
        this.context = context;
        this.addEntries = addEntries;
        this.deleteEntries = deleteEntries;
    }

    @Override
    protected Result<Integer> doInBackground(Void... unused) {
        try {
            JSONObject eventRequest = new JSONObject();

            // A null or empty map leaves its key out, so with both empty an empty JSON object is
            // still sent.
            if (addEntries != null && addEntries.size() > 0) {
                JSONObject jsonAdd = new JSONObject();
                for (String campId : addEntries.keySet()) {
                    jsonAdd.put(campId, DateFormatUtil.formatUtc(addEntries.get(campId)));
                }
                eventRequest.put("add", jsonAdd);
            }

            if (deleteEntries != null && deleteEntries.size() > 0) {
                JSONObject jsonDel = new JSONObject();
                for (String campId : deleteEntries.keySet()) {
                    jsonDel.put(campId, DateFormatUtil.formatUtc(deleteEntries.get(campId)));
                }
                eventRequest.put("del", jsonDel);
            }

            // If this throws, control jumps to a catch before the store is opened, so no entry is
            // marked synced or removed.
            ApiClient.sendOrQueue(context, "watchlist.handle_events", eventRequest, null);

            // update local storage
            WatchlistStore wl = new WatchlistStore(context);
            wl.open();

            // mark added camps as synced
            if (addEntries != null && addEntries.size() > 0) {
                for (String campId : addEntries.keySet()) {
                    wl.markSynced(Integer.valueOf(campId));
                }
            }

            // remove deleted camps locally
            if (deleteEntries != null && deleteEntries.size() > 0) {
                for (String campId : deleteEntries.keySet()) {
                    wl.removeEntry(Integer.valueOf(campId), true, false);
                }
            }

            wl.close();

            return new Result<>(1, null, null);

        } catch (ApiException e) {
            String errorMessage = null;

            // Without an error code the message stays null, and onPostExecute then logs nothing.
            if (e.getCode() != null) {
                errorMessage = e.buildMessage(context);
            }

            Log.w(WatchlistEventTask.class.getName(), e);

            return new Result<>(0, e, errorMessage);

        } catch (JSONException e) {
            Log.w(WatchlistEventTask.class.getName(), e);

            return new Result<>(0, e, "json error");

        } catch (NoConnectionException e) {
            Log.w(WatchlistEventTask.class.getName(), e);

            // Code 2 separates a missing connection from real failures; the local store is left
            // unchanged.
            return new Result<>(2, null, null);
        }
    }

    @Override
    protected void onPostExecute(Result<Integer> result) {
        if (result.getMessage() != null) {
            Log.e(WatchlistEventTask.class.getName(), result.getMessage());
        }
    }
}
