/*
 * Runs the offline map download flow, from country selection to queued Android DownloadManager
 * requests. startDownload lets the user pick countries and sums the first URL's file size for each
 * one, then passes the result to chooseStorage, which lists the storage directories with their
 * free space. The storage dialog's OK button goes to StorageConfirmListener, which reads the
 * package-visible fields selectedStorage, freeSpace and storageDirs, sets downloadDir and runs
 * startDownloads on a background thread. startDownloads picks one URL per country, and
 * startMapDownload enqueues it and records it in preferences under the country code.
 */
package de.calvavio.norcamps.offlinemap;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.StatFs;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import de.calvavio.norcamps.R;
import de.calvavio.norcamps.api.camp.SystemUrl;
import de.calvavio.norcamps.dialogs.CountrySelectionListener;
import de.calvavio.norcamps.dialogs.MultiChoiceDialogs;
import de.calvavio.norcamps.dialogs2.DialogButtonStyler;
import de.calvavio.norcamps.exception.ErrorException;
import de.calvavio.norcamps.gui.DialogHelper;
import de.calvavio.norcamps.model.Download;
import de.calvavio.norcamps.prefs.Preferences;
import de.calvavio.norcamps.util.CountryData;
import de.calvavio.norcamps.util.NetworkUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OfflineMapDownloader {
    /**
     * Ends in a separator and is set by StorageConfirmListener before startDownloads runs;
     * startMapDownload appends file names to it directly, so it must be set first.
     */
    String downloadDir;
    /**
     * storageDirs index of the chosen row: set to the preselected row's directory when the storage
     * dialog is built and updated on every radio click.
     */
    int selectedStorage = 0;
    /**
     * Free bytes keyed by storageDirs index, filled by chooseStorage; a directory whose StatFs
     * call failed is stored as 0.
     */
    Map<Integer, Long> freeSpace = new HashMap<>();
    /**
     * When true, requests may use Wi-Fi only; otherwise mobile networks are allowed too.
     */
    private boolean wifiOnly = true;
    Activity activity;
    final File[] storageDirs;
    /**
     * Maps a country short code to its candidate URLs. The first URL's file size counts as the
     * country's size, and that URL is the last-resort download.
     */
    private Map<String, List<SystemUrl>> countryDownloads;
    private ProgressDialog progressDialog;

    public OfflineMapDownloader(
            Activity activity,
            File[] extStorageDirs,
            Map<String, List<SystemUrl>> countryDownloads,
            boolean wifiOnly,
            FirebaseAnalytics analytics,
            ProgressDialog progressDialog) {
        this.activity = activity;
        this.storageDirs = extStorageDirs;
        this.countryDownloads = countryDownloads;
        this.wifiOnly = wifiOnly;
        this.progressDialog = progressDialog;
    }

    /**
     * Builds one radio item for each non-null storage directory and labels it by path. A path
     * containing "/emulated/" is internal storage, otherwise one containing "sdcard" is an SD
     * card, and anything else is external storage. Each label is followed by its free space;
     * cancelAction runs when the user cancels.
     */
    private void chooseStorage(final long requiredSpace, final Map<String, List<SystemUrl>> selectedDownloads, final Runnable cancelAction) {
        List<String> storageChoices = new ArrayList<>();
        // storageDirs index of each row, so a row position is turned into its directory.
        final List<Integer> storageIndices = new ArrayList<>();
        final String formattedSpaceRequired = FileUtils.formatBytes(requiredSpace);
        for (int i = 0; i < storageDirs.length; i++) {
            if (storageDirs[i] != null) {
                String storageDescription;
                final String storageDirAbsolutePath = storageDirs[i].getAbsolutePath().toLowerCase();
                if (storageDirAbsolutePath.indexOf("/emulated/") != -1) {
                    storageDescription = activity.getString(R.string.internal_storage);
                } else {
                    if (storageDirAbsolutePath.indexOf("sdcard") != -1) {
                        storageDescription = activity.getString(R.string.sd_card);
                    } else {
                        storageDescription = activity.getString(R.string.external_storage);
                    }
                }
                long availableFreeSpace = 0L;
                // StatFs throws IllegalArgumentException for a path it cannot read. The free space
                // then stays 0, so this storage can never pass the space check, and a toast is
                // shown.
                try {
                    StatFs stat = new StatFs(storageDirs[i].getPath());
                    // Block size times available blocks: for example, 4096-byte blocks with
                    // 1,000,000 available give 4,096,000,000 bytes.
                    availableFreeSpace = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
                } catch (IllegalArgumentException e) {
                    Toast.makeText(activity, activity.getString(R.string.missing_permisson_for_storage), Toast.LENGTH_LONG).show();
                }
                final String formattedFreeSpace = " (" + FileUtils.formatBytes(availableFreeSpace) + " " + activity.getString(R.string.space_free) + ")";
                storageChoices.add(storageDescription + formattedFreeSpace);
                storageIndices.add(i);

                // Keyed by the storageDirs index, so null directories leave gaps in the keys.
                freeSpace.put(i, availableFreeSpace);
            }
        }

        final CharSequence[] items = new CharSequence[storageChoices.size()];
        for (int i = 0; i < storageChoices.size(); i++) {
            items[i] = storageChoices.get(i);
        }
        selectedStorage = storageIndices.isEmpty() ? 0 : storageIndices.get(0);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                selectedStorage = storageIndices.get(i);
            }
        });
        // OK gets no listener here. The confirm logic lives in StorageConfirmListener, which is
        // handed to DialogButtonStyler as the show listener and dismisses the dialog only when
        // there is enough space.
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                cancelAction.run();
            }
        });
        builder.setTitle(activity.getString(R.string.offline_map_select_save_device, formattedSpaceRequired));
        AlertDialog alertDialog = builder.create();

        View.OnClickListener onSelected = new StorageConfirmListener(this, requiredSpace, alertDialog, selectedDownloads);
        alertDialog.setOnShowListener(new DialogButtonStyler(alertDialog.getContext(), onSelected));

        alertDialog.getWindow().setBackgroundDrawableResource(R.color.dialog_background_color);
        // Not cancelable, so the dialog closes only through the cancel button or a successful
        // confirmation.
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * Called from DownloadStartTask on a background thread, so the reachability checks run here
     * while dialog changes are posted through runOnUiThread. Three passes make sure each country
     * is started exactly once.
     */
    final void startDownloads(Map<String, List<SystemUrl>> countryDownloads) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.show();
            }
        });

        String[] downloadShorts = countryDownloads.keySet().toArray(new String[countryDownloads.keySet().size()]);

        // URLs recorded as failed earlier; may be null, which the first pass treats as an empty
        // list.
        Collection<String> failedUrls = Preferences.getStringList(activity, "failed_download_urls");
        // Countries that have no started download yet; each pass removes the ones it starts.
        final Set<String> notDownloadedCountries = new HashSet<>(Arrays.asList(downloadShorts));

        // first start downloads with reachable urls that are not on the block list
        for (int i = 0; i < downloadShorts.length; i++) {
            String countryShort = downloadShorts[i];
            // Takes the first URL that is reachable and not on the failed list, then breaks so the
            // country gets only one request.
            for (SystemUrl downloadUrlVO : countryDownloads.get(countryShort)) {
                if (NetworkUtils.urlExists(downloadUrlVO)) {
                    if (failedUrls == null || !failedUrls.contains(downloadUrlVO.getUrl())) {
                        Log.d(OfflineMapDownloader.class.getName(), "startDownloads() first row downloadUrlVO=" + downloadUrlVO.toString());
                        startMapDownload(countryShort, downloadUrlVO);
                        notDownloadedCountries.remove(countryShort);
                        break;
                    }
                }
            }
        }

        // if there are more countries left remove their urls from the block list and retry
        if (notDownloadedCountries.size() > 0) {
            // Iterates over a copy because the loop removes countries from the set. Every URL of a
            // remaining country comes off the failed list, even after one has been started, and
            // the contains check prevents a second start. For example, with URL A (failed before,
            // reachable) and URL B (unreachable), pass one skips both; pass two clears A and
            // starts it, then clears B without starting it.
            for (String countryShort : new HashSet<>(notDownloadedCountries)) {
                for (SystemUrl downloadUrlVO : countryDownloads.get(countryShort)) {
                    Preferences.removeFromStringList(activity, "failed_download_urls", downloadUrlVO.getUrl());
                    if (notDownloadedCountries.contains(countryShort) && NetworkUtils.urlExists(downloadUrlVO)) {
                        Log.d(OfflineMapDownloader.class.getName(), "startDownloads() second row downloadUrlVO=" + downloadUrlVO.toString());
                        startMapDownload(countryShort, downloadUrlVO);
                        notDownloadedCountries.remove(countryShort);
                    }
                }
            }

            // if a file still was not started start with the first url ignoring the block list
            if (notDownloadedCountries.size() > 0) {
                for (String countryShort : notDownloadedCountries) {
                    // Falls back to the first URL without checking reachability, so no country is
                    // left without a request. On the picker path the lists are non-empty, because
                    // startDownload filters out empty ones.
                    SystemUrl downloadUrlVO = countryDownloads.get(countryShort).get(0);
                    Log.d(OfflineMapDownloader.class.getName(), "startDownloads() third row downloadUrlVO=" + downloadUrlVO.toString());
                    startMapDownload(countryShort, downloadUrlVO);
                }
            }
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs after every request has been enqueued, replacing the progress dialog with
                // the started message.
                progressDialog.hide();
                DialogHelper.showMessage(activity, activity.getString(R.string.offline_map_download_started));
            }
        });
    }

    /**
     * An active download already stored for this country is only logged and reported to
     * Crashlytics. The new request still starts, and its record overwrites the stored one.
     */
    private void startMapDownload(String downloadShort, SystemUrl downloadUrlVO) {
        Log.d(OfflineMapDownloader.class.getName(), "startMapDownload() downloadUrlVO=" + downloadUrlVO.toString());
        Download activeMapDownload = Preferences.getGenericSetting(activity, "active_map_download_" + downloadShort, Download.class, null);
        if (activeMapDownload != null) {
            Log.d(OfflineMapDownloader.class.getName(), "startMapDownload() " +
                    "download started for " + downloadShort + " with another download running for this country " + activeMapDownload);

            FirebaseCrashlytics.getInstance().recordException(new ErrorException("download started for " + downloadShort + " with another download running for this country " + activeMapDownload));
        }

        final String downloadName = downloadUrlVO.getFileName();
        final String description = downloadUrlVO.getFileName();
        final DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // Plain concatenation, so downloadDir must end with a separator, as the path built by
        // StorageConfirmListener does.
        final String downloadFilePath = downloadDir + downloadName;

        File destinationFile = new File(downloadFilePath);
        // Deletes an existing file at this path so that no old file remains at the new request's
        // destination.
        if (destinationFile.exists()) {
            Log.d(OfflineMapDownloader.class.getName(), "startMapDownload() destinationFile already exists, deleting it downloadFilePath=" + downloadFilePath);
            destinationFile.delete();
        }
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrlVO.getUrl()));
        request.setDescription(description);
        request.setTitle(activity.getString(R.string.donwload_title) + " - " + CountryData.getCountryName(activity, downloadShort));
        final Uri destUri = Uri.fromFile(destinationFile);
        request.setDestinationUri(destUri);
        // The wifiOnly flag from the constructor decides which networks DownloadManager may use
        // for this request.
        if (wifiOnly) {
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
        } else {
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        }


        Log.d(OfflineMapDownloader.class.getName(), "startMapDownload() downloadFilePath= " + downloadFilePath + " destination=" + destUri);

        // enqueue returns the DownloadManager id, which is stored in the Download record so the
        // queued request can be matched to it.
        long queueId = manager.enqueue(request);

        final Download activeDownloadPO = new Download(queueId, downloadUrlVO, downloadFilePath);

        // Records the country in the map download list and stores the active download under the
        // same per-country key that is checked at the top of this method.
        Preferences.addToStringList(activity, "map_download_list", downloadShort);
        Preferences.setGenericSetting(
                activity,
                "active_map_download_" + downloadShort,
                activeDownloadPO);

    }


    public void startDownload() {
        // Does nothing, so cancelling either dialog just closes it.
        final Runnable cancelAction = new Runnable() {
            @Override
            public void run() {
            }

        };
        final CountrySelectionListener onCountriesSelected = new CountrySelectionListener() {
            @Override
            public void onSelected(Collection<String> selectedCountryShorts) {
                Log.d(getClass().getName(), "runAction() selectedCountryShorts=" + selectedCountryShorts);
                // LinkedHashMap keeps the selection order, and startDownloads follows that order
                // when it starts requests.
                final Map<String, List<SystemUrl>> selectedDownloads = new LinkedHashMap<>();
                long requiredSpace = 0l;
                for (String countryShort : selectedCountryShorts) {
                    List<SystemUrl> downloadUrls = countryDownloads.get(countryShort);
                    // Countries without URLs are skipped, so they add neither size nor a download.
                    // For example, picks with first-URL sizes of 120 MB and 80 MB need 200 MB.
                    if (downloadUrls != null && downloadUrls.size() > 0) {
                        long countrySize = downloadUrls.get(0).getFileSize();
                        requiredSpace += countrySize;
                        selectedDownloads.put(countryShort, downloadUrls);
                    }
                }

                chooseStorage(requiredSpace, selectedDownloads, cancelAction);
            }
        };

        // Builds the size labels in the map's values order. The items below come from keySet of
        // the same map, which pairs each label with its country.
        List<String> downloadSizes = new ArrayList<>();
        Collection<List<SystemUrl>> downloadUrls = countryDownloads.values();
        for (List<SystemUrl> downloadUrlVOs : downloadUrls) {
            long size = downloadUrlVOs.get(0).getFileSize();
            downloadSizes.add("(" + FileUtils.formatBytes(size) + ")");
        }

        final int size = countryDownloads.keySet().size();
        String[] items = countryDownloads.keySet().toArray(new String[size]);

        // With a single country code the picker is skipped, and all of countryDownloads goes to
        // storage selection, sized by the first entry's first URL.
        if (CountryData.getCountryCodes().size() == 1) {
            chooseStorage(countryDownloads.get(items[0]).get(0).getFileSize(), countryDownloads, cancelAction);
        } else {
            MultiChoiceDialogs.showCountryPicker(
                    activity,
                    activity.getString(R.string.offline_map_select_countries)  ,
                    activity.getString(R.string.more_contries_more_performance)  ,
                    android.R.string.ok,
                    items,
                    null,
                    downloadSizes,
                    onCountriesSelected,
                    cancelAction
            );
        }
    }
}
