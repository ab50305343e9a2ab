/*
 * Starts offline map downloads for a set of countries and checks the app's recorded downloads
 * against the Android download manager. startOfflineDownload checks the network, asks for storage
 * permission, and then fetches download URLs, either at once on Wi-Fi or after the user agrees to
 * use another network; the URL task calls back onSystemUrls, which hands the URLs to an
 * OfflineMapDownloader. Recorded downloads live in the preference list "map_download_list" and in
 * one "active_map_download_<code>" entry per country. handleDownloads reads each of these, sorts
 * its status into a DownloadStatusRegistry and clears entries that are finished, gone or stopped.
 * confirmPendingDownloads runs that pass only to report, and cancelUnfinishedDownloads runs it to
 * stop the unfinished downloads as well.
 */
package de.calvavio.norcamps.offlinemap;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import de.calvavio.norcamps.R;
import de.calvavio.norcamps.api.camp.SystemUrl;
import de.calvavio.norcamps.exception.ErrorException;
import de.calvavio.norcamps.gui.DialogHelper;
import de.calvavio.norcamps.map2.MapCache;
import de.calvavio.norcamps.r0.Permissions;
import de.calvavio.norcamps.result.task.CountrySystemUrlsTask;
import de.calvavio.norcamps.prefs.Preferences;
import de.calvavio.norcamps.model.Download;
import de.calvavio.norcamps.util.AnalyticsEvents;
import de.calvavio.norcamps.util.CountryData;
import de.calvavio.norcamps.util.DownloadMessages;
import de.calvavio.norcamps.util.NetworkUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Starts offline map downloads and checks the state of the pending ones in the download manager.
 */

public class OfflineMapDownloadController implements CountrySystemUrlsTask.CountrySystemUrlsListener {
    /**
     * Passed to each OfflineMapDownloader; it starts true and is set false only when the user
     * chooses download anyway off Wi-Fi. Nothing shown sets it back, so it stays false for later
     * downloads from this instance.
     */
    private boolean wifiOnly = true;
    private Activity activity;
    /**
     * Created once in the constructor; it is shared with every OfflineMapDownloader and is shown
     * for the length of each handleDownloads pass.
     */
    private ProgressDialog progressDialog;
    private File[] storageDirs;
    private FirebaseAnalytics analytics;
    /**
     * Receives breadcrumbs and non-fatal reports for every status that handleDownloads sees.
     */
    com.google.firebase.crashlytics.FirebaseCrashlytics crashlytics = com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance();

    /**
     * The progress dialog is built here, so the activity must already be able to resolve string
     * resources.
     */
    public OfflineMapDownloadController(Activity activity, File[] storageDirs, FirebaseAnalytics analytics) {
        this.activity = activity;
        this.progressDialog = DialogHelper.createProgressDialog(activity, activity.getString(R.string.loading));
        this.storageDirs = storageDirs;
        this.analytics = analytics;
    }

    /**
     * Runs asynchronously; the task reports back to this controller through onSystemUrls or
     * onFailure, not to the caller.
     */
    private void startDownload(Collection<String> countries) {
        new CountrySystemUrlsTask(activity, countries, "offlinemap_download", this, true).execute();
    }

    @Override
    public void onSystemUrls(Map<String, List<SystemUrl>> systemUrlVOs) {
        Log.d(OfflineMapDownloadController.class.getName(), "getSystemUrlVOsComplete() systemUrlVOs=" + systemUrlVOs);
        // A null or empty map starts nothing and tells the user that no URL could be loaded.
        if (systemUrlVOs != null && systemUrlVOs.size() > 0) {
            // wifiOnly is read when the downloader is built, so a download anyway choice made
            // before this callback applies to this download.
            OfflineMapDownloader offlineMapDownloader = new OfflineMapDownloader(activity, storageDirs, systemUrlVOs, wifiOnly, analytics, progressDialog);
            offlineMapDownloader.startDownload();
        } else {
            String message = activity.getString(R.string.offline_data_get_download_url_failed);
            DialogHelper.showMessage(activity, message);
        }
    }

    @Override
    public void onFailure(Collection<String> countries, String message) {
        // The failing countries are ignored; only the task's message is shown.
        DialogHelper.showMessage(activity, message);
    }

    public void startOfflineDownload(Collection<String> countries) {
        // Without a connection nothing else runs: no permission request and no URL fetch.
        if (!NetworkUtils.isNetworkConnected(activity)) {
            DialogHelper.showMessage(activity, this.activity.getString(R.string.warning_no_internet_connection_message));
            return;
        }
        // The request is made only above API 22. It does not wait for the user's answer, so the
        // URL fetch below starts either way.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            requestStoragePermission(activity);
        }
        // On Wi-Fi the fetch starts with wifiOnly unchanged; otherwise the dialog decides.
        if (NetworkUtils.isWifiConnected(activity)) {
            startDownload(countries);
        } else {
            DialogHelper.showDialogWithButton(this.activity, this.activity.getString(R.string.error_title_attention), this.activity.getString(R.string.offline_map_no_wifi_warning), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // download anyway
                    dialogInterface.dismiss();
                    // Set before startDownload so that the later onSystemUrls callback builds its
                    // downloader with wifiOnly false.
                    wifiOnly = false;
                    startDownload(countries);
                }
            }, this.activity.getString(R.string.download_anyway), true, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Cancel only closes the dialog; no URLs are fetched.
                    dialogInterface.dismiss();
                }
            });
        }
    }

    /**
     * Static so it can be used without a controller. It asks only when write storage permission is
     * missing and the platform is below Android 13, and it uses request code 1.
     */
    public static void requestStoragePermission(Activity activity) {
        // request storage permission
        if (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            ActivityCompat.requestPermissions(activity, Permissions.storagePermissions, 1);
        }
    }

    /**
     * Removes the entry from the download manager and both preference records for the country;
     * with failed true the URL is also added to "failed_download_urls". The file is not deleted
     * here, so callers queue it in filesToDelete.
     */
    private void stopDownload(DownloadManager downloadManager, Download download, String countryCode, boolean failed) {
        Log.d(OfflineMapDownloadController.class.getName(), "stopDownload() " + download.getDownloadId() + " " + download.getAlias() + " " + download.getUrl());
        downloadManager.remove(download.getDownloadId());
        Preferences.removeFromStringList(activity, "map_download_list", countryCode);
        Preferences.removeSetting(activity, "active_map_download_" + countryCode);
        if (failed) {
            Preferences.addToStringList(activity, "failed_download_urls", download.getUrl());
        }
    }

    /**
     * Runs synchronously on the calling thread over every recorded country and returns what it
     * found. With stopActive false it only reports paused, pending and running downloads. With
     * true it also stops them and deletes their files. Failed and successful downloads are cleared
     * in either mode.
     */
    private DownloadStatusRegistry handleDownloads(boolean stopActive) {
        progressDialog.show();
        DownloadStatusRegistry downloadStatusRegistry = new DownloadStatusRegistry();
        DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // Each country code in this list keys an "active_map_download_<code>" Download record.
        List<String> countries = Preferences.getStringList(activity, "map_download_list");
        // File deletion waits until after the loop. stopDownload asks the download manager to
        // remove the entry first, and the files are then deleted in one sweep.
        List<File> filesToDelete = new ArrayList<>();
        if (countries != null && countries.size() > 0) {
            for (String countryCode : countries) {
                Download download = Preferences.getGenericSetting(activity, "active_map_download_" + countryCode, Download.class, null);
                // A listed country without a Download record is dropped from the list at the end
                // of this branch.
                if (download != null) {
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(download.getDownloadId());
                    Cursor c = downloadManager.query(query);
                    // an empty cursor means the download manager no longer knows this download
                    if (c.isAfterLast()) {
                        Preferences.removeFromStringList(activity, "map_download_list", countryCode);
                        Preferences.removeSetting(activity, "active_map_download_" + countryCode);
                    } else {
                        // The query filters on a single id, so only the first row is read.
                        c.moveToFirst();
                        int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        int status = c.getInt(columnIndex);
                        int columnReason = c.getColumnIndex(DownloadManager.COLUMN_REASON);
                        int reason = c.getInt(columnReason);
                        int columnBytesDownloadedSoFar = c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                        int bytesDownloaded = c.getInt(columnBytesDownloadedSoFar);
                        int columnTotalSizeBytes = c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                        int bytesTotal = c.getInt(columnTotalSizeBytes);
                        Log.d(OfflineMapDownloadController.class.getName(), "handleDownloads() downloaded " + bytesDownloaded + " / " + bytesTotal);

                        // Registry buckets: FAILED goes to failed; PAUSED, PENDING and RUNNING go
                        // to unfinished; SUCCESSFUL goes to completed, or to failed if the file
                        // is missing or has the wrong length. Any other status
                        // changes nothing and keeps the country in the list.
                        switch (status) {
                            // The file length is read only for the crashlytics breadcrumb and
                            // stays 0 if the file is absent. The download is then stopped with
                            // failed true and its file is queued for deletion.
                            case DownloadManager.STATUS_FAILED:
                                DownloadStatus downloadStatus = new DownloadStatus(status, reason, DownloadMessages.getDownloadStatusText(activity, status, reason), download, countryCode);
                                Log.d(OfflineMapDownloadController.class.getName(), "handleDownloads() failed " + download.getDownloadId() + " " + download.getAlias() + " " + download.getUrl() + " " + downloadStatus);
                                File file = new File(download.getDownloadFilePath());
                                long size = 0;
                                if (file.exists()) {
                                    size = file.length();
                                }
                                // log event for crashlytics.
                                crashlytics.log("map download failed for downloadPO=" + download);
                                crashlytics.log("saved file size=" + size);
                                crashlytics.recordException(new ErrorException("map download failed for " + download.getAlias() + "_" + download.getPriority() + " with downloadStatus " + downloadStatus));
                                downloadStatusRegistry.addFailed(downloadStatus);
                                stopDownload(downloadManager, download, countryCode, true);
                                filesToDelete.add(file);
                                break;
                            // A paused download gets a status text built from its reason code and
                            // counts as unfinished; it is stopped only when stopActive is true.
                            case DownloadManager.STATUS_PAUSED:
                                Log.d(OfflineMapDownloadController.class.getName(), "handleDownloads() paused " + download.getDownloadId() + " " + download.getAlias() + " " + download.getUrl());
                                DownloadStatus pausedStatus = new DownloadStatus(status, reason, DownloadMessages.getDownloadStatusText(activity, status, reason), download, countryCode);
                                crashlytics.log("map download paused for " + download.getAlias() + "_" + download.getPriority() + " with downloadStatus " + pausedStatus);
                                downloadStatusRegistry.addUnfinished(pausedStatus);
                                if (stopActive) {
                                    stopDownload(downloadManager, download, countryCode, false);
                                    filesToDelete.add(new File(download.getDownloadFilePath()));
                                }
                                break;
                            // Pending and running statuses carry a null message, unlike paused and
                            // failed ones.
                            case DownloadManager.STATUS_PENDING:
                                Log.d(OfflineMapDownloadController.class.getName(), "handleDownloads() pending " + download.getDownloadId() + " " + download.getAlias() + " " + download.getUrl());
                                downloadStatusRegistry.addUnfinished(new DownloadStatus(status, reason, null, download, countryCode));
                                crashlytics.log("map download pending for " + download.getAlias() + "_" + download.getPriority());
                                if (stopActive) {
                                    stopDownload(downloadManager, download, countryCode, false);
                                    filesToDelete.add(new File(download.getDownloadFilePath()));
                                }
                                break;
                            case DownloadManager.STATUS_RUNNING:
                                Log.d(OfflineMapDownloadController.class.getName(), "handleDownloads() running " + download.getDownloadId() + " " + download.getAlias() + " " + download.getUrl());
                                downloadStatusRegistry.addUnfinished(new DownloadStatus(status, reason, null, download, countryCode));
                                crashlytics.log("map download running for " + download.getAlias() + "_" + download.getPriority());
                                if (stopActive) {
                                    stopDownload(downloadManager, download, countryCode, false);
                                    filesToDelete.add(new File(download.getDownloadFilePath()));
                                }
                                break;
                            case DownloadManager.STATUS_SUCCESSFUL:
                                Log.d(OfflineMapDownloadController.class.getName(), "handleDownloads() successful " + download.getDownloadId() + " " + download.getAlias() + " " + download.getUrl());
                                // file size check
                                crashlytics.log("map download successful for " + download.getAlias() + "_" + download.getPriority());
                                // This reuses the file variable declared in the FAILED case, which
                                // is in scope across the whole switch block. Its initializer ran
                                // only in that case, so it has to be assigned here.
                                file = new File(download.getDownloadFilePath());
                                if (file.exists()) {
                                    // The expected size must match the length on disk exactly; for
                                    // example, 1000 expected and 999 on disk counts as failed.
                                    if (!download.getFileSize().equals(file.length())) {
                                        crashlytics.recordException(new ErrorException("map download failed for " + download.getAlias() + "_" + download.getPriority() + " file size not correct supposed=" + download.getFileSize() + " downloaded=" + file.length()));
                                        Log.d(OfflineMapDownloadController.class.getName(), "map download failed for " + download.getAlias() + "_" + download.getPriority() + " file size not correct supposed=" + download.getFileSize() + " downloaded=" + file.length());
                                        // A file of the wrong size is deleted at once, not through
                                        // filesToDelete. It is reported with reason -1 and a fixed
                                        // message instead of a download manager reason.
                                        file.delete();
                                        downloadStatusRegistry.addFailed(new DownloadStatus(DownloadManager.STATUS_FAILED, -1, activity.getString(R.string.dl_incorrect_filesize), download, countryCode));
                                        // The URL is recorded as failed, as stopDownload does for
                                        // download manager failures.
                                        Preferences.addToStringList(activity, "failed_download_urls", download.getUrl());
                                    } else {
                                        downloadStatusRegistry.addCompleted(new DownloadStatus(status, reason, null, download, countryCode));
                                        // Marks the file complete under
                                        // "map_file_complete_<fileName>" with the country's
                                        // compatibility version. Integer.valueOf throws
                                        // NumberFormatException if that property is not numeric.
                                        Preferences.setGenericSetting(activity, "map_file_complete_" + download.getFileName(), Integer.valueOf(CountryData.getCountryProperty(countryCode, "offlinemap_compatibility_version")));
                                        AnalyticsEvents.logSelectContent(analytics, download.getAlias() + download.getPriority(), "download_completed");

                                        // update map file array
                                        MapCache.clearOfflineMapCache(activity);
                                    }
                                } else {
                                    // The download manager's local URI is read only for the log;
                                    // the missing file is reported as failed with reason -1.
                                    String uriString = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                                    Log.d(OfflineMapDownloadController.class.getName(), "handleDownloads() success but file not found " + download.getDownloadFilePath() + " donloaded path = " + uriString);
                                    downloadStatusRegistry.addFailed(new DownloadStatus(DownloadManager.STATUS_FAILED, -1, activity.getString(R.string.dl_downloaded_file_not_found), download, countryCode));
                                }
                                // Every successful status clears both preference records for the
                                // country, whether the file was complete, the wrong size or
                                // missing.
                                Preferences.removeFromStringList(activity, "map_download_list", countryCode);
                                Preferences.removeSetting(activity, "active_map_download_" + countryCode);
                                break;
                        }
                    }
                    // The cursor is closed whether or not it returned a row.
                    if (c != null) {
                        c.close();
                    }
                } else {
                    Preferences.removeFromStringList(activity, "map_download_list", countryCode);
                }
            }
        }
        // Queued files are deleted only if they still exist, and the delete results are not
        // checked.
        for (File f : filesToDelete) {
            if (f.exists()) {
                f.delete();
            }
        }
        // hide rather than dismiss keeps the shared dialog usable for later passes and for
        // OfflineMapDownloader.
        progressDialog.hide();
        return downloadStatusRegistry;
    }

    /**
     * Runs a report-only pass and then takes one of three paths. If anything is unfinished, it
     * asks the user, or runs onCompleted directly. If there are only failures, the listener gets
     * the registry after an error confirm, or at once. Otherwise the listener gets it at once.
     * listener is never called on the unfinished path, and onCompleted is never called on the
     * other two.
     */
    public void confirmPendingDownloads(StatusListener listener, Runnable onCompleted, boolean displayDialogues) {
        // get status from download manager, show dialog with continue or cancel
        DownloadStatusRegistry downloadStatusRegistry = handleDownloads(false);
        if (downloadStatusRegistry.getUnfinished() != null && downloadStatusRegistry.getUnfinished().size() > 0) {
            // there are unfinished downloads -> ask whether to keep or cancel them
            if (displayDialogues) {
                String message = activity.getString(R.string.dowloads_unfinished) + "\n" + downloadStatusRegistry.buildReport(false, true);
                String cancelMessage = null;
                if (downloadStatusRegistry.getFailed() != null && downloadStatusRegistry.getFailed().size() > 0) {
                    // The failed report is appended only when the same pass also found failures;
                    // otherwise only the unfinished message is shown.
                    cancelMessage = message + "\n\n" + activity.getString(R.string.error_downloads_failed) + "\n" + downloadStatusRegistry.buildReport(true, false);
                }
                // display dialog asking to continue
                DialogHelper.showDialogFull(activity, null, cancelMessage != null ? cancelMessage : message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (onCompleted != null) {
                            onCompleted.run();
                        }
                    }
                }, activity.getString(android.R.string.ok),
                        true, activity.getString(R.string.button_cancel_download), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // cancel the unfinished downloads
                                cancelUnfinishedDownloads(onCompleted);
                            }
                        });
            } else {
                // Without dialogs, unfinished downloads are kept running and onCompleted runs at
                // once.
                if (onCompleted != null) {
                    onCompleted.run();
                }
            }
        } else if (downloadStatusRegistry.getFailed() != null && downloadStatusRegistry.getFailed().size() > 0) {
            // only get errors -> show error message dialogue
            if (displayDialogues) {
                // The listener gets the registry only after the user confirms the error dialog.
                DialogHelper.showConfirm(activity, activity.getString(R.string.error_downloads_failed) + "\n" + downloadStatusRegistry.buildReport(true, false), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (listener != null) {
                            listener.onResult(downloadStatusRegistry);
                        }
                    }
                });
            } else {
                if (listener != null) {
                    listener.onResult(downloadStatusRegistry);
                }
            }
        } else {
            // no failed dowloads, processe normally
            if (listener != null) {
                // Here the registry has no unfinished or failed entries, though it can still be
                // empty.
                listener.onResult(downloadStatusRegistry);
            }
        }
    }

    /**
     * Cancels every unfinished download, the same as the cancel button, and then runs onCompleted.
     */
    public void cancelUnfinishedDownloads(Runnable onCompleted) {
        // stops the unfinished downloads and removes their files
        handleDownloads(true);
        // The registry from the stopping pass is discarded. That pass also clears failed and
        // successful downloads, and onCompleted runs only after it has finished.
        if (onCompleted != null) {
            onCompleted.run();
        }
    }
}
