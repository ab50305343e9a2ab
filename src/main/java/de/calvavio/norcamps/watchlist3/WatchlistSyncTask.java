package de.calvavio.norcamps.watchlist3;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import de.calvavio.norcamps.R;
import de.calvavio.norcamps.api.ApiClient;
import de.calvavio.norcamps.api.NoConnectionException;
import de.calvavio.norcamps.api.camp.WatchlistEntry;
import de.calvavio.norcamps.exception.ApiException;
import de.calvavio.norcamps.gui.DialogHelper;
import de.calvavio.norcamps.prefs.Preferences;
import de.calvavio.norcamps.database2.WatchlistStore;
import de.calvavio.norcamps.result.Result;
import de.calvavio.norcamps.util.DateFormatUtil;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * AsyncTask to sync the watchlist with the api.
 */
public class WatchlistSyncTask extends AsyncTask<Void, Void, Result<Integer>> {

    /**
     * Watchlist sync listener.
     */
    public static interface SyncListener {
        public void onSyncFinished();
    }

    private Context context;
    private ProgressDialog progressDialog;
    private SyncListener listener;

    /**
     * Constructor
     * @param context app context
     * @param showDialog show progress dialog?
     * @param listener listener notified when the sync has finished, may be null
     */
    public WatchlistSyncTask(Context context, boolean showDialog, SyncListener listener) {
        this.context = context;
        this.listener = listener;

        if (showDialog) {
            this.progressDialog = DialogHelper.createProgressDialog(context, context.getString(R.string.text_sync_watchlist_progress));

            if (context instanceof Activity) {
                if (!((Activity) context).isFinishing()) {
                    progressDialog.show();
                }
            } else {
                progressDialog.show();
            }
        }
    }

    @Override
    protected Result<Integer> doInBackground(Void... unused) {

        WatchlistStore wl = null;

        try {
            // A stored value of 0 or below, including the -1 default, means no earlier sync, so a
            // full sync is always run.
            Long lastSyncTime = Preferences.getLongSetting(context, "last_watchlist_sync_time", -1L);
            boolean syncNeeded = false;

            Log.d(this.getClass().getName(), "api sync lastSyncMillis " + lastSyncTime);

            // check if we have a last sync date stored
            if (lastSyncTime > 0) {

                // ask the api whether the watchlist changed since the last sync
                JSONObject syncNeededRequestBody = new JSONObject()
                        .put("last_sync_time_utc", DateFormatUtil.formatUtc(lastSyncTime));

                JSONObject syncNeededResponse = ApiClient.send(context, "watchlist.sync_needed", syncNeededRequestBody);
                syncNeeded = syncNeededResponse.getBoolean("sync_needed");

                Log.d(this.getClass().getName(), "api sync check syncNeeded " + syncNeeded + " " + syncNeededResponse);
            } else {
                Log.d(this.getClass().getName(), "no last sync date found");
                syncNeeded = true;
            }

            // When the api reports no change, the store is never opened and the last sync time is
            // left as it was.
            if (!syncNeeded)
                return new Result<>(1, null, null);

            wl = new WatchlistStore(context);
            wl.open();
            wl.migrateOldEntries();

            // get the local watchlist
            Map<Integer, WatchlistEntry> localWatchlistMap = wl.getEntries(false);

            Log.d(this.getClass().getName(), "local localWatchlistMap " + localWatchlistMap);

            // iterate through the remote camps and compare to the local watchlist:
            // * if a camp is missing locally, insert it
            // * if a camp is in the local watchlist and not deleted locally, mark it as synced
            // * if a camp has a delete date locally, but a newer add date remotely (re-added later), insert it
            // * otherwise delete it remotely and locally
            Map<Integer, Long> remoteWatchlistMap = new HashMap<>();

            // record the current time so we can use it as last sync time
            long lastSyncMillis = DateFormatUtil.currentTimeMillis();

            JSONObject watchlistJson = ApiClient.send(context, "watchlist.get_entries", null);
            Log.d(this.getClass().getName(), "remote watchlistJson " + watchlistJson);

            JSONArray watchlist = null;
            int watchListLength = 0;

            // A missing "entries" key leaves the remote list empty, so every local entry is
            // handled as absent remotely further below.
            try {
                watchlist = watchlistJson.getJSONArray("entries");
                watchListLength = watchlist.length();
            } catch (JSONException e) {
                // in case there is not remote list store we see a json exception because of
                // a missing entry. just ignore that.
                Log.d(this.getClass().getName(), "no remote watchlist found");
            }

            if (watchlist != null) {

                for (int i = 0; i < watchListLength; i++) {
                    JSONArray watchlistEntryJson = watchlist.getJSONArray(i);

                    // ignore invalid lines
                    if (watchlistEntryJson.length() < 2) {
                        Log.d(this.getClass().getName(), "ignoring invalid watchlist entry " + watchlistEntryJson);
                        continue;
                    }

                    Integer rCampId = watchlistEntryJson.getInt(0);
                    Long remoteAddTime = DateFormatUtil.parseUtc(watchlistEntryJson.getString(1));
                    WatchlistEntry localWatchlistEntry = localWatchlistMap.get(rCampId);

                    // remember that we found an entry remote
                    remoteWatchlistMap.put(rCampId, remoteAddTime);

                    // as camp is not in local watchlist, add
                    if (localWatchlistEntry == null) {
                        Log.d(this.getClass().getName(), "adding not found camp in local list " + rCampId);
                        wl.addEntry(rCampId, false);

                    // camp is in local watchlist and was not deleted locally. nothing really to do, maybe mark as synced
                    } else if (localWatchlistEntry.getDelTime() == null) {
                        Log.d(this.getClass().getName(), "remote camp already found in local list " + rCampId);

                        // ensure localcamp is marked synced
                        if (localWatchlistEntry.getSyncTime() == null)
                            wl.markSynced(rCampId);

                    // camp is deleted locally. find out whether the remote add date is later than the local delete date,
                    // meaning that the camp has been deleted and then re-added online.
                    } else if (remoteAddTime > localWatchlistEntry.getDelTime()) {
                        Log.d(this.getClass().getName(), "reactivating camp with later remote add then local del date " + rCampId);
                        wl.addEntry(rCampId, false);

                    // otherwise, it was deleted locally, but not re-added remotely, so remove remotely.
                    } else {
                        Log.d(this.getClass().getName(), "deleting remote camp " + rCampId);
                        JSONObject deleteData = new JSONObject();
                        // A failure here is only logged, so one failed remote delete leaves that
                        // camp in the local list and the loop goes on with the next camp.
                        try {
                            deleteData.put("del", (new JSONObject()).put(String.valueOf(rCampId), DateFormatUtil.formatUtc(localWatchlistEntry.getDelTime())));
                            ApiClient.sendOrQueue(context, "watchlist.handle_events", deleteData, null);

                            // and remove locally
                            wl.removeEntry(rCampId, true, false);
                        } catch (Exception e) {
                            Log.e(this.getClass().getName(), "could not send sync events request " + deleteData, e);
                        }
                    }
                }
            }

            List<WatchlistEntry> localAddEntries = new ArrayList<>();

            // now delete/add all remaining local entries that are not on the remote side
            JSONObject localAddEvents = new JSONObject();

            // Only camps never seen in the remote list reach this branch; remoteWatchlistMap is
            // filled during the loop above for that check.
            for (Integer lCampId : localWatchlistMap.keySet()) {
                WatchlistEntry lEntry = localWatchlistMap.get(lCampId);

                if (!remoteWatchlistMap.containsKey(lCampId)) {
                    // local camps that have been deleted are finally removed locally
                    if (lEntry.getDelTime() != null) {
                        wl.removeEntry(lCampId, true, false);

                    // unsynced local camps that have not been deleted here and are not remote, are finally synced
                    } else if (lEntry.getSyncTime() == null) {
                        Log.d(this.getClass().getName(), "adding remote camp " + lCampId);

                        localAddEntries.add(lEntry);
                        localAddEvents.put(String.valueOf(lCampId), DateFormatUtil.formatUtc(lEntry.getAddTime()));

                    // synced local camps that have not been deleted locally, but do not longer exist remotely are deleted locally
                    } else {
                        Log.d(this.getClass().getName(), "removing synced local camp not at remote " + lCampId);
                        wl.removeEntry(lCampId, true, false);
                    }
                }
            }

            JSONObject localAddEventRequest = new JSONObject();
            // The last sync time is stored only when sending the add events succeeds, so a failure
            // makes the next run do a full comparison again.
            try {
                if (localAddEntries.size() > 0) {
                    localAddEventRequest.put("add", localAddEvents);
                    Log.d(this.getClass().getName(), "send add event for " + localAddEntries + " camps " + localAddEventRequest);
                    ApiClient.sendOrQueue(context, "watchlist.handle_events", localAddEventRequest, null);

                    for (WatchlistEntry localAddEntry : localAddEntries) {
                        // mark newly added entries as synced
                        if (localAddEntry.getSyncTime() == null) {
                            wl.markSynced(localAddEntry.getCampId());
                        }
                    }
                }

                // store the recorded time as last sync time
                Preferences.setNativeSetting(context, "last_watchlist_sync_time", lastSyncMillis);
            } catch (Exception e) {
                Log.e(this.getClass().getName(), "could not send sync events request " + localAddEventRequest, e);
            }

            return new Result<>(1, null, null);

        } catch (ApiException e) {
            String errorMessage = null;

            if (e.getCode() != null) {
                errorMessage = e.buildMessage(context);
            }

            Log.w(WatchlistSyncTask.class.getName(), e);

            return new Result<>(0, e, errorMessage);

        } catch (JSONException e) {
            Log.w(WatchlistSyncTask.class.getName(), e);

            return new Result<>(0, e, "json error");

        } catch (ParseException e) {
            Log.w(WatchlistSyncTask.class.getName(), e);

            return new Result<>(0, e, "date parse error");

        } catch (NoConnectionException e) {
            Log.w(WatchlistSyncTask.class.getName(), e);

            return new Result<>(2, null, null);

        } finally {
            if (wl != null) {
                wl.close();
            }
        }
    }

    @Override
    protected void onPostExecute(Result<Integer> result) {
        // The dialog is dismissed first so it never outlives the task, even when the sync failed.
        DialogHelper.dismissDialog(progressDialog);

        if (result.getMessage() != null) {
            Log.e(WatchlistSyncTask.class.getName(), result.getMessage());
        }

        if (result.getException() != null) {
            Log.e(WatchlistSyncTask.class.getName(), Log.getStackTraceString(result.getException()));
        }

        // The listener is notified on success and on failure alike.
        if (listener != null) {
            listener.onSyncFinished();
        }
    }
}
