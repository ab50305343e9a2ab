/*
 * Runnable that calls startDownloads with the listener's downloader and selection. Any exception
 * is logged and reported to Crashlytics instead of escaping the thread uncaught.
 */
package de.calvavio.norcamps.offlinemap;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

class DownloadStartTask implements Runnable {
    final StorageConfirmListener listener;

    DownloadStartTask(StorageConfirmListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            listener.downloader.startDownloads(listener.selectedDownloads);
        } catch (Exception e) {
            Log.e(DownloadStartTask.class.getName(), "startDownloads()", e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
}
