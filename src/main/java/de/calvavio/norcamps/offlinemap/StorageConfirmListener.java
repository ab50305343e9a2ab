/*
 * Handles the storage dialog's OK button. It checks the chosen storage's free space against the
 * required bytes, prepares the nc.maps directory and hands the downloads to a background thread.
 * It works directly on the downloader's package-visible state, reading selectedStorage, freeSpace
 * and storageDirs and writing downloadDir before startDownloads runs.
 */
package de.calvavio.norcamps.offlinemap;

import android.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import de.calvavio.norcamps.R;

import java.io.File;
import java.util.Map;

class StorageConfirmListener implements View.OnClickListener {
    final OfflineMapDownloader downloader;
    final long requiredSpace;
    final AlertDialog dialog;
    /**
     * Selected country codes mapped to their URL lists; kept raw-typed and passed straight to
     * startDownloads.
     */
    final Map selectedDownloads;

    StorageConfirmListener(OfflineMapDownloader downloader, long requiredSpace, AlertDialog dialog, Map selectedDownloads) {
        this.downloader = downloader;
        this.requiredSpace = requiredSpace;
        this.dialog = dialog;
        this.selectedDownloads = selectedDownloads;
    }

    @Override
    public void onClick(View v) {
        Long storedFreeSpace = downloader.freeSpace.get(downloader.selectedStorage);
        // A missing entry counts as 0 free bytes. The comparison is strict, so 200 MB free for 200
        // MB required shows the not-enough-space toast and leaves the dialog open.
        long availableSpace = storedFreeSpace == null ? 0l : storedFreeSpace;
        if(availableSpace > requiredSpace) {
            dialog.dismiss();
            final String path = downloader.storageDirs[downloader.selectedStorage].getAbsolutePath()
                    + File.separator + "nc.maps" + File.separator;
            Log.d("initiateMapFileDownload", "downloading to " + path);
            downloader.downloadDir = path;
            // mkdir creates only the last directory level; its result is logged and not checked.
            if (!new File(path).exists()) {
                Boolean dirCreated = new File(path).mkdir();
                Log.d("initiateMapFileDownload", "folder created " + dirCreated + " for " + path);
            }

            // startDownloads makes reachability checks and posts its own UI work back to the main
            // thread, so it runs on a new thread instead of in this click handler.
            Thread t = new Thread(new DownloadStartTask(this));
            t.start();
        } else {
            Toast.makeText(downloader.activity, downloader.activity.getString(R.string.not_enough_space_free), Toast.LENGTH_SHORT).show();
        }
    }
}
