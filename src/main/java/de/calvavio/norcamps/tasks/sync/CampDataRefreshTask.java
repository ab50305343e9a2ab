/*
 * Refreshes offline search places and campground data for a chosen set of countries, then
 * optionally premium reviews, with a progress dialog shown from construction until onPostExecute.
 * doInBackground works in a fixed order: web search data, packaged fallback search data for
 * countries still empty, removal of search data for countries not chosen, web camp data, packaged
 * fallback camps for countries still empty, premium reviews, and finally removal of camps for
 * countries not chosen. Web failures are logged and reported to Crashlytics but never stop the
 * task, so the fallback passes can fill gaps. The shared dataUpdated flag, together with the final
 * camp count, decides whether the refresh counts as successful.
 */
package de.calvavio.norcamps.tasks.sync;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import de.calvavio.norcamps.R;
import de.calvavio.norcamps.api.NoConnectionException;
import de.calvavio.norcamps.api.account.SystemService;
import de.calvavio.norcamps.api.camp.MapRegion;
import de.calvavio.norcamps.r0.Defaults;
import de.calvavio.norcamps.exception.ApiException;
import de.calvavio.norcamps.exception.FatalException;
import de.calvavio.norcamps.gui.DialogHelper;
import de.calvavio.norcamps.prefs.Preferences;
import de.calvavio.norcamps.database2.CampgroundDatabase;
import de.calvavio.norcamps.database2.LocationDatabase;
import de.calvavio.norcamps.result.Result;
import de.calvavio.norcamps.tasks.review.ReviewSyncHelper;
import de.calvavio.norcamps.util.CacheSettings;
import de.calvavio.norcamps.util.CountryData;
import de.calvavio.norcamps.util.ReviewDownloader;
import de.calvavio.norcamps.dialogs2.DialogButtonStyler;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CampDataRefreshTask extends AsyncTask<Void, Void, Result<Integer>> {
    private Activity activity;
    private Collection<String> countryCodes;
    private ProgressDialog progressDialog;
    /**
     * Set by storeCamps and loadFallbackPlaces, not by storeSearchPlaces itself, so web search
     * data alone does not mark the run as updated.
     */
    private boolean dataUpdated = false;
    /**
     * When false, an unsuccessful run returns a no-connection message for the user; when true, it
     * returns no message and onPostExecute stays silent.
     */
    private boolean reportErrors = false;

    public CampDataRefreshTask(Activity activity, Collection<String> countryCodes, boolean reportErrors) {
        this.activity = activity;
        this.countryCodes = countryCodes;
        this.reportErrors = reportErrors;

        progressDialog = DialogHelper.createProgressDialog(activity, activity.getString(R.string.loading));
        progressDialog.setOnShowListener(new DialogButtonStyler(activity, null));
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgressNumberFormat(null);
        progressDialog.setProgressPercentFormat(null);
        progressDialog.setMax(100);
        progressDialog.show();
    }

    /**
     * Deletes only when the country has at least one camp, so the progress message is not shown
     * for countries that are already empty.
     */
    private void removeCountryCamps(CampgroundDatabase campgroundDatabase, String countryCode, boolean showProgress) {
        if (campgroundDatabase.countCampgroundsByCountry(countryCode) > 0) {
            if (showProgress) {
                ReviewSyncHelper.showMessage(activity.getString(R.string.removing_camps) + " " + CountryData.getCountryName(activity, countryCode), activity, progressDialog);
            }

            campgroundDatabase.deleteCampgroundsByCountry(countryCode);
        }
    }

    private void storeCamps(CampgroundDatabase campgroundDatabase, LocationDatabase locationDatabase, String json, String countryCode) throws JSONException {
        ReviewSyncHelper.showMessage(activity.getString(R.string.saving_camps) + " " + CountryData.getCountryName(activity, countryCode), activity, progressDialog);
        // A malformed string throws JSONException here before either database is touched; the same
        // parsed array feeds both the campground table and the camp entries of the location
        // database.
        JSONArray campgroundList = new JSONArray(json);
        campgroundDatabase.rebuildCampTable(campgroundList, countryCode);
        locationDatabase.insertCamps(campgroundList, countryCode);
        dataUpdated = true;
    }

    /**
     * Used when a chosen country has no camps after the web pass; reads the packaged file named by
     * the country's fallback_camp_data_file property and fails with FatalException when it cannot
     * be read, which doInBackground catches per country.
     */
    private void loadFallbackCamps(CampgroundDatabase campgroundDatabase, LocationDatabase locationDatabase, String countryCode) throws FatalException, JSONException {
        Log.d(CampDataRefreshTask.class.getName(), "updateCampsViaFallback() " + countryCode);
        ReviewSyncHelper.showMessage(activity.getString(R.string.loading_local_camps) + " " + CountryData.getCountryName(activity, countryCode), activity, progressDialog);
        String json = CacheSettings.readFile(activity, CountryData.getCountryProperty(countryCode, "fallback_camp_data_file"));
        if (json == null) {
            throw new FatalException("updateCampsViaFallback() could not read json");
        }

        // Existing camps for the country are removed first, with progress off because the fallback
        // message was already shown.
        removeCountryCamps(campgroundDatabase, countryCode, false);
        storeCamps(campgroundDatabase, locationDatabase, json, countryCode);
    }

    private void loadWebCamps(CampgroundDatabase campgroundDatabase, LocationDatabase locationDatabase) {
        try {
            // Countries are processed one by one, each removing its old camps only after its own
            // download succeeded, so a failed download leaves that country's existing camps in
            // place.
            for (String countryCode : countryCodes) {
                String systemIdentifier = CountryData.getCountryProperty(countryCode, "camp_sync_json");

                ReviewSyncHelper.showMessage(activity.getString(R.string.loading_camps) + " " + CountryData.getCountryName(activity, countryCode), activity, progressDialog);
                // The country's camp_sync_json property selects the URL list that ReviewDownloader
                // then downloads into one JSON string.
                List systemUrlVOs = SystemService.getSystemUrls(activity, systemIdentifier);
                Log.d(getClass().getName(), "systemUrlVOs=" + systemUrlVOs);
                String json = new ReviewDownloader(progressDialog, activity).download(systemUrlVOs);

                // A null download ends the whole method, so countries after this one are not
                // fetched from the web in this run.
                if (json == null) {
                    Log.e(getClass().getName(), "updateCampsViaWeb() could not download json data");
                    return;
                }

                removeCountryCamps(campgroundDatabase, countryCode, false);
                storeCamps(campgroundDatabase, locationDatabase, json, countryCode);
            }
        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(CampDataRefreshTask.class.getName(), "updateCampsViaWeb() failed", e);
        } catch (FatalException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(CampDataRefreshTask.class.getName(), "updateCampsViaWeb() failed", e);
        } catch (ApiException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            String message = null;
            if (e.getCode() != null) {
                message = e.buildMessage(activity);
            }
            Log.e(CampDataRefreshTask.class.getName(), "updateCampsViaWeb() failed " + message, e);
        } catch (NoConnectionException e) {
            // Losing the connection mid-loop keeps the countries already stored and skips the
            // rest.
            Log.w(CampDataRefreshTask.class.getName(), e);
            // not an error, we'll just use old data
        }
    }

    /**
     * Parses an array of objects with the string fields nm, lt, ln, tp and optional alt and aln
     * into MapRegion entries; lt, ln and tp must parse as numbers, or a JSONException or
     * NumberFormatException ends the method before anything is written.
     */
    private void storeSearchPlaces(LocationDatabase locationDatabase, String json, String countryCode, Integer placesVersion) throws JSONException {
        JSONArray offlineSearchJsonArray = new JSONArray(json);

        int entryCount = offlineSearchJsonArray.length();
        List<MapRegion> mapRegions = new ArrayList<>();

        for (int i = 0; i < entryCount; i++) {
            JSONObject item = offlineSearchJsonArray.getJSONObject(i);

            Double alt = null;
            Double aln = null;

            // alt and aln are read in order: if alt is missing both stay null, and if only aln is
            // missing alt keeps its parsed value.
            try {
                alt = Double.valueOf(item.getString("alt"));
                aln = Double.valueOf(item.getString("aln"));
            } catch (JSONException e) {
                // this is acceptable
            }

            mapRegions.add(new MapRegion(item.getString("nm"),
                    Double.valueOf(item.getString("lt")),
                    Double.valueOf(item.getString("ln")),
                    alt,
                    aln,
                    Integer.valueOf(item.getString("tp"))));
        }

        // An empty array leaves the existing search data and stored version untouched.
        if (mapRegions.size() > 0) {
            ReviewSyncHelper.showMessage(activity.getString(R.string.saving_search_data), activity, progressDialog);
            // if we fail at this point here, we will have no search data, that is an acceptable solution for now
            Log.d(CampDataRefreshTask.class.getName(), "updating search data entries " + mapRegions.size());
            locationDatabase.deleteByCountry(countryCode);
            // The version is removed before inserting and written back only after insertPlaces
            // returns, so an interrupted update leaves no stored version and the next web pass,
            // reading the default 0, downloads again.
            Preferences.removeSetting(activity, "search_places_version_" + countryCode);
            locationDatabase.insertPlaces(mapRegions, countryCode);
            Preferences.setGenericSetting(activity, "search_places_version_" + countryCode, placesVersion);
        }
    }

    private void loadFallbackPlaces(LocationDatabase locationDatabase, String countryCode) throws FatalException, JSONException {
        Log.d(CampDataRefreshTask.class.getName(), "updatePlacesViaFallback() " + countryCode);
        ReviewSyncHelper.showMessage(activity.getString(R.string.loading_local_search_data) + " " + CountryData.getCountryName(activity, countryCode), activity, progressDialog);

        // The language-specific file, named prefix, underscore, short language code and .json, is
        // preferred; if no file exists at that path the plain prefix plus .json is read instead.
        String filename = CountryData.getCountryProperty(countryCode, "fallback_search_file_prefix") + "_" + activity.getString(R.string.language_short) + ".json";

        if (!(new File(filename).exists())) {
            filename = CountryData.getCountryProperty(countryCode, "fallback_search_file_prefix") + ".json";
        }

        String json = CacheSettings.readFile(activity, filename);
        if (json == null) {
            throw new FatalException("updatePlacesViaFallback() could not read json");
        }

        // Packaged data is stored as version 0, so any server version of 1 or more replaces it on
        // the next web pass.
        storeSearchPlaces(locationDatabase, json, countryCode, 0);
        dataUpdated = true;
    }

    private void loadWebPlaces(LocationDatabase locationDatabase) {
        try {
            Map<String, String> systemProperties = SystemService.getSystemProperties(activity, "osm_places_version");
            // Defaults to 1 when the property is missing or not a number, so a device with no
            // stored version (0) still downloads.
            Integer systemPlacesVersion = 1;
            if (systemProperties != null && systemProperties.size() > 0) {
                String systemPlacesVersionStr = systemProperties.get("osm_places_version");
                if (systemPlacesVersionStr != null) {
                    try {
                        systemPlacesVersion = Integer.valueOf(systemPlacesVersionStr);
                    } catch (NumberFormatException e) {
                        Log.e(getClass().getName(), "could not parse places version " + systemPlacesVersionStr);
                    }
                }
            }

            for (String countryCode : countryCodes) {
                Integer deviceCountryPlacesVersion = Preferences.getGenericSetting(activity, "search_places_version_" + countryCode, Integer.class, 0);

                Log.d(getClass().getName(), "updatePlacesViaWeb() systemPlacesVersion=" + systemPlacesVersion + " deviceCountryPlacesVersion=" + deviceCountryPlacesVersion);

                // Example: server version 3 and stored version 2 trigger a download, while stored
                // version 3 skips the country; every country is compared against the one
                // server-wide version.
                if (systemPlacesVersion > deviceCountryPlacesVersion) {
                    // The download identifier is the country's offlinesearch_download property
                    // with an underscore and the short language code appended.
                    String systemIdentifier = CountryData.getCountryProperty(countryCode, "offlinesearch_download") + "_" + activity.getString(R.string.language_short);

                    ReviewSyncHelper.showMessage(activity.getString(R.string.loading_search_data) + " " + CountryData.getCountryName(activity, countryCode), activity, progressDialog);
                    List systemUrlVOs = SystemService.getSystemUrls(activity, systemIdentifier);
                    Log.d(getClass().getName(), "search systemUrlVOs=" + systemUrlVOs);
                    String offlineSearchJson = new ReviewDownloader(progressDialog, activity).download(systemUrlVOs);
                    Log.d(getClass().getName(), "search offlineSearchJson=" + offlineSearchJson);

                    // As with camps, a null download ends the loop for all remaining countries.
                    if (offlineSearchJson == null) {
                        Log.e(getClass().getName(), "updatePlacesViaWeb() could not download json data");
                        return;
                    }

                    storeSearchPlaces(locationDatabase, offlineSearchJson, countryCode, systemPlacesVersion);
                }

            }
        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(CampDataRefreshTask.class.getName(), "updatePlacesViaWeb() failed", e);
        } catch (FatalException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(CampDataRefreshTask.class.getName(), "updatePlacesViaWeb() failed", e);
        } catch (ApiException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            String message = null;
            if (e.getCode() != null) {
                message = e.buildMessage(activity);
            }
            Log.e(CampDataRefreshTask.class.getName(), "updatePlacesViaWeb() failed " + message, e);
        } catch (NoConnectionException e) {
            Log.w(CampDataRefreshTask.class.getName(), e);
            // not an error, we'll just use old data
        }
    }

    /**
     * Reviews are synced for the chosen country codes into the campground data already stored; any
     * failure is only logged, so that camp data stays.
     */
    private void loadPremiumReviews(CampgroundDatabase campgroundDatabase) {
        try {
            ReviewSyncHelper.syncReviews(campgroundDatabase, activity, countryCodes, progressDialog);
        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(CampDataRefreshTask.class.getName(), "updateCampsViaWeb() failed", e);
        } catch (FatalException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(CampDataRefreshTask.class.getName(), "updateCampsViaWeb() failed", e);
        } catch (ApiException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            String message = null;
            if (e.getCode() != null) {
                message = e.buildMessage(activity);
            }
            Log.e(CampDataRefreshTask.class.getName(), "updateCampsViaWeb() failed " + message, e);
        } catch (NoConnectionException e) {
            Log.w(CampDataRefreshTask.class.getName(), e);
            // not an error, we'll just use old data
        }
    }

    @Override
    protected Result<Integer> doInBackground(Void... aVoid) {
        // initialize database
        CampgroundDatabase campgroundDatabase = new CampgroundDatabase(activity);
        // Both databases stay open for the whole run and are shared by every helper below; they
        // are closed only after the result is built.
        campgroundDatabase.openDatabase();

        LocationDatabase locationDatabase = new LocationDatabase(activity);
        locationDatabase.openDatabase();

        // update search data
        loadWebPlaces(locationDatabase);

        // load fallback search data for countries that have none.
        // we do not clear the old search data because having any will result
        // into just failing to refresh rather than being completely broken
        for (String countryCode : countryCodes) {
            if (locationDatabase.countByCountry(countryCode) < 1) {
                try {
                    loadFallbackPlaces(locationDatabase, countryCode);
                } catch (Exception e) {
                    // Exception is caught broadly so one country's broken fallback file does not
                    // stop the others.
                    FirebaseCrashlytics firebaseCrashlytics = FirebaseCrashlytics.getInstance();
                    firebaseCrashlytics.log("doInBackground() could not load fallback search data for country" + countryCode);
                    firebaseCrashlytics.recordException(e);
                    Log.d(CampDataRefreshTask.class.getName(), "doInBackground() could not load fallback search data for country" + countryCode, e);
                }
            }
        }

        // Search data and stored versions for every known country outside the chosen set are
        // dropped, so deselecting a country frees its data and reselecting it later forces a new
        // download.
        for (String countryCode : CountryData.getCountryCodes()) {
            if (!countryCodes.contains(countryCode)) {
                Preferences.removeSetting(activity, "search_places_version_" + countryCode);
                locationDatabase.deleteByCountry(countryCode);
            }
        }

        // update camps
        loadWebCamps(campgroundDatabase, locationDatabase);

        // load packaged local camp data for requested countries that have no camps
        for (String countryCode : countryCodes) {
            // This check runs after the web pass, so a country whose web download succeeded is
            // skipped here.
            if (campgroundDatabase.countCampgroundsByCountry(countryCode) < 1) {
                try {
                    loadFallbackCamps(campgroundDatabase, locationDatabase, countryCode);
                } catch (Exception e) {
                    FirebaseCrashlytics firebaseCrashlytics = FirebaseCrashlytics.getInstance();
                    firebaseCrashlytics.log("doInBackground() could not load fallback camp data for country" + countryCode);
                    firebaseCrashlytics.recordException(e);
                    Log.d(CampDataRefreshTask.class.getName(), "doInBackground() could not load fallback camp data for country" + countryCode, e);
                }
            }
        }

        // Defaults.defaultFalse is the value used when the preference is not stored.
        Boolean premiumEnabled = Preferences.getGenericSetting(activity, "premium_enabled", Boolean.class, Defaults.defaultFalse);
        if (premiumEnabled) {
            loadPremiumReviews(campgroundDatabase);
        }

        // Camps of countries outside the chosen set are removed last, with a progress message for
        // each country that still had camps.
        for (String countryCode : CountryData.getCountryCodes()) {
            if (!countryCodes.contains(countryCode)) {
                removeCountryCamps(campgroundDatabase, countryCode, true);
            }
        }

        Result<Integer> result;

        int campCount = campgroundDatabase.countCampgrounds();

        // Success needs both camps in the database and at least one store in this run: for example
        // 1200 camps with dataUpdated false, as when every download failed and no fallback was
        // needed, still returns 0.
        if (campCount > 0 && dataUpdated) {
            result = new Result<>(campCount, null, null);
        } else {
            if (!reportErrors) {
                result = new Result<>(0, null, activity.getString(R.string.no_internet_connection_sync));
            } else {
                result = new Result<>(0, null, null);
            }
        }

        campgroundDatabase.close();
        locationDatabase.close();

        return result;
    }

    @Override
    protected void onPostExecute(Result<Integer> integerResult) {
        DialogHelper.dismissDialog(progressDialog);

        // A message takes precedence over the success alert; a value of 0 without a message shows
        // nothing and leaves the last refresh time unchanged.
        if (integerResult.getMessage() != null) {
            DialogHelper.showMessage(activity, integerResult.getMessage());
        } else if (integerResult.getValue() > 0) {
            // store refresh time
            Preferences.setNativeSetting(activity, "last_data_refresh_date", Calendar.getInstance().getTimeInMillis());

            DialogHelper.showTitledAlert(activity,
                    activity.getString(R.string.camp_data_refresh_successful_title),
                    activity.getString(R.string.camp_data_refresh_successful, integerResult.getValue()));
        }
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
    }
}
