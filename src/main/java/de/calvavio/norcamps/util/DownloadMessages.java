package de.calvavio.norcamps.util;

import android.app.DownloadManager;
import android.content.Context;

import de.calvavio.norcamps.R;

/**
 * User texts for the DownloadManager's status and reason codes, shown beside a download's file
 * name in the download report.
 */
public class DownloadMessages {

    /**
     * The reason's text for a paused or failed download; other reasons give the status text with
     * the reason number, e.g. "Download failed (404)".
     */
    public static String getDownloadStatusText(Context context, int status, int reason) {
        int textId;
        if (status == DownloadManager.STATUS_PAUSED) {
            switch (reason) {
                case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
                    textId = R.string.dl_paused_waiting_for_network;
                    break;
                case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
                    textId = R.string.dl_paused_queued_for_wifi;
                    break;
                case DownloadManager.PAUSED_WAITING_TO_RETRY:
                    textId = R.string.dl_paused_waiting_to_retry;
                    break;
                default:
                    return context.getString(R.string.dl_paused) + " (" + reason + ")";
            }
        } else {
            switch (reason) {
                case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                    textId = R.string.dl_error_insufficient_space;
                    break;
                case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                    textId = R.string.dl_error_device_not_found;
                    break;
                case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                    textId = R.string.dl_error_file_already_exists;
                    break;
                default:
                    return context.getString(R.string.dl_failed) + " (" + reason + ")";
            }
        }
        return context.getString(textId);
    }
}
