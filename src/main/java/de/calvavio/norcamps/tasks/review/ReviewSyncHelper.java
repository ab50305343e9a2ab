/*
 * Downloads campground reviews for each country and language and rebuilds the local review table
 * from them, reporting progress through a ProgressDialog. syncReviews walks every requested
 * country and, within each country, every configured review language. For each pair it resolves
 * the download URLs through SystemService and fetches the JSON with ReviewDownloader. It then
 * hands the JSON to saveReviewsJson, which parses it and calls rebuildReviewTable. Progress text
 * is posted through runOnUiThread, so the dialog can be updated from the thread that runs
 * syncReviews.
 */
package de.calvavio.norcamps.tasks.review;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.util.Log;

import de.calvavio.norcamps.R;
import de.calvavio.norcamps.api.NoConnectionException;
import de.calvavio.norcamps.api.account.SystemService;
import de.calvavio.norcamps.prefs.Preferences;
import de.calvavio.norcamps.database2.CampgroundDatabase;
import de.calvavio.norcamps.exception.ApiException;
import de.calvavio.norcamps.exception.FatalException;
import de.calvavio.norcamps.util.CountryData;
import de.calvavio.norcamps.util.ReviewDownloader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ReviewSyncHelper {
    /**
     * A null dialog is allowed, and the message is then dropped.
     */
    public static void showMessage(final String message, Activity context, final ProgressDialog progressDialog) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.setMessage(message);
                }
            }
        });
    }

    private static void saveReviewsJson(CampgroundDatabase db, String data, String countryCode, String systemLang, boolean first, Activity context, ProgressDialog progress) throws JSONException {
        showMessage(context.getString(R.string.saving_reviews) + " " + CountryData.getCountryName(context, countryCode) + "-" + systemLang, context, progress);
        // A malformed payload throws JSONException here, which propagates out of syncReviews and
        // ends the whole sync.
        JSONArray entries = new JSONArray(data);

        String transBegin = context.getString(R.string.auto_translated_prefix) + ": ";
        // first tells rebuildReviewTable that this is the first language written for the country.
        db.rebuildReviewTable(entries, systemLang, context.getString(R.string.language_short), transBegin, first);
    }

    public static void syncReviews(CampgroundDatabase db, Activity context, Collection<String> reviewCountries, ProgressDialog progress) throws NoConnectionException, ApiException, FatalException, JSONException {
        // When no language list is saved, only the app's own language_short string is synced.
        List<String> languages = Preferences.getStringList(context, "review_language_list");
        if (languages == null || languages.size() < 1) {
            languages = new ArrayList<>();
            languages.add(context.getString(R.string.language_short));
        }
        String resPref = "lang_";
        for (String countryCode : reviewCountries) {
            boolean first = true;
            for (String systemLang : languages) {
                try {
                    // For country "xx" and language "de", the alias is xx_camp_review_sync_json_de
                    // and the display name comes from the string resource lang_de.
                    String urlAlias = countryCode + "_camp_review_sync_json_" + systemLang;

                    int systemLangResId = context.getResources().getIdentifier(resPref + systemLang, "string", context.getPackageName());
                    // getIdentifier yields 0 for an unknown language code, and getString then
                    // throws Resources.NotFoundException, which is turned into a FatalException
                    // below.
                    String systemLangName = context.getString(systemLangResId);
                    showMessage(context.getString(R.string.loading_reviews) + " " + CountryData.getCountryName(context, countryCode) + "-" + systemLangName, context, progress);
                    // Connection and API errors from this call are not caught, so they abort every
                    // remaining language and country.
                    List reviewUrls = SystemService.getSystemUrls(context, urlAlias);
                    Log.d(ReviewSyncHelper.class.getName(), "systemUrlVOs=" + reviewUrls);

                    final String json = new ReviewDownloader(progress, context).download(reviewUrls);

                    // A failed download skips only this language. first stays true, so the next
                    // language that saves is treated as the country's first.
                    if (json == null) {
                        Log.e(ReviewSyncHelper.class.getName(), "updateReviewsViaWeb() could not download json data " + urlAlias);
                        continue;
                    }

                    Log.d(ReviewSyncHelper.class.getName(), "updateReviewsViaWeb() " + systemLang + "_" + countryCode + " " + systemLangName);
                    saveReviewsJson(db, json, countryCode, systemLang, first, context, progress);
                    if (first) {
                        first = false;
                    }
                } catch (Resources.NotFoundException e) {
                    throw new FatalException("string resource for " + resPref + systemLang + " not found");
                }
            }
        }
    }
}
