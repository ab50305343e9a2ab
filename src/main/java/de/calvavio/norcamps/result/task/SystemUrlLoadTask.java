/*
 * Loads the list of system URLs stored under one config key and hands it to a listener, with a
 * progress dialog shown from construction until the result arrives. doInBackground stores the list
 * in a field and returns either null on success or an error message for the user. onPostExecute
 * runs on the main thread, dismisses the dialog and calls exactly one listener method based on
 * that string. The listener is called without a null check, so it must be non-null.
 */
package de.calvavio.norcamps.result.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import de.calvavio.norcamps.R;
import de.calvavio.norcamps.api.NoConnectionException;
import de.calvavio.norcamps.api.account.SystemService;
import de.calvavio.norcamps.api.camp.SystemUrl;
import de.calvavio.norcamps.exception.ApiException;
import de.calvavio.norcamps.exception.FatalException;
import de.calvavio.norcamps.gui.DialogHelper;

import java.util.LinkedList;
import java.util.List;

/**
 * Reads a given system url by the key.
 */
public class SystemUrlLoadTask extends AsyncTask<Void, Integer, String> {

    /**
     * Starts as an empty list. On success it is replaced with the service's return value
     * unchanged, so whatever list that is reaches onLoaded as it is.
     */
    private List<SystemUrl> urls;
    private Context context;
    private String key;
    private SystemUrlLoadListener listener;
    private ProgressDialog progressDialog;

    /**
     * constructor
     *
     * @param context  context to run in
     * @param key      the config key to read the given key for
     * @param listener listener to call when the value has been loaded
     */
    public SystemUrlLoadTask(Context context, String key, SystemUrlLoadListener listener) {
        urls = new LinkedList<>();
        this.context = context;
        this.key = key;
        this.listener = listener;
        progressDialog = DialogHelper.createProgressDialog(context, context.getString(R.string.loading));
        progressDialog.show();
    }

    protected String doInBackground(Void... voids) {
        String message = null;
        try {
            // The field is written on the background thread and read in onPostExecute; AsyncTask
            // makes this write visible on the main thread without extra synchronization.
            this.urls = SystemService.getSystemUrls(context, key);
            return null;
        } catch (FatalException e) {
            Log.e(SystemUrlLoadTask.class.getName(), "fatal error", e);
            return e.getMessage();
        } catch (ApiException e) {
            message = e.buildMessage(context);
            Log.w(SystemUrlLoadTask.class.getName(), e);
            return message;
        } catch (NoConnectionException e) {
            Log.w(SystemUrlLoadTask.class.getName(), e);
            return context.getString(R.string.warning_no_internet_connection_message);
        }
    }

    protected void onPostExecute(String error) {
        DialogHelper.dismissDialog(progressDialog);
        if (error != null) {
            listener.onError(error);
        } else {
            listener.onLoaded(urls);
        }
    }

    public interface SystemUrlLoadListener {
        void onError(String error);

        void onLoaded(List<SystemUrl> urls);
    }

}
