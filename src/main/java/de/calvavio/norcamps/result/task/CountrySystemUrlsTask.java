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
import de.calvavio.norcamps.util.CountryData;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a given system url by the key and searches the endpoints from each given country.
 * cares about language preference if language is appended.
 */
public class CountrySystemUrlsTask extends AsyncTask<Void, Integer, String> {

    private Map<String, List<SystemUrl>> systemUrls;
    private Context context;
    private String key;
    private Collection<String> countries;
    private CountrySystemUrlsListener listener;
    private ProgressDialog progressDialog;
    private boolean includeLanguage;

    /**
     * Constructor
     *
     * @param context         context to run in
     * @param countries       collection of all countries to read the config from
     * @param key             the config key to read the given key for
     * @param listener        listener to call when the value has been loaded
     * @param includeLanguage whether or not the active language should be respected (and appended to the key)
     */
    public CountrySystemUrlsTask(Context context, Collection<String> countries, String key, CountrySystemUrlsListener listener, boolean includeLanguage) {
        // A LinkedHashMap keeps the order in which countries were iterated, so listeners see
        // results in input order.
        systemUrls = new LinkedHashMap<>();
        this.context = context;
        this.countries = countries;
        this.key = key;
        this.listener = listener;
        // The progress dialog is created and shown in the constructor, so the task must be built
        // on the UI thread.
        progressDialog = DialogHelper.createProgressDialog(context, context.getString(R.string.loading));
        this.includeLanguage = includeLanguage;
        progressDialog.show();
    }

    protected String doInBackground(Void... voids) {
        String message = null;
        try {
            for (String country : countries) {
                String countryKey = CountryData.getCountryProperty(country, key);
                // language specific endpoint
                if (includeLanguage) countryKey += "_" + context.getString(R.string.language_short);
                List<SystemUrl> urls = SystemService.getSystemUrls(context, countryKey);
                // fallback default endpoint
                if (urls == null || urls.size() <= 0) {
                    Log.w(CountrySystemUrlsTask.class.getName(), "not system urls found for key = " + key + " and country = " + country);
                    if (includeLanguage) {
                        // Retries with the plain country key without the language suffix.
                        countryKey = CountryData.getCountryProperty(country, key);
                        urls = SystemService.getSystemUrls(context, countryKey);
                        if (urls == null || urls.size() <= 0) {
                            Log.e(CountrySystemUrlsTask.class.getName(), "not system urls found for key = " + key + " and default country");
                            // A country with no URLs under either key is skipped, so the result
                            // map may lack it or be empty; that is still success.
                            continue;
                        }
                    } else {
                        // Without language handling there is no fallback, so the country is simply
                        // left out.
                        continue;
                    }
                }
                systemUrls.put(country, urls);
            }
            return null;
        } catch (FatalException e) {
            Log.e(CountrySystemUrlsTask.class.getName(), "fatal error", e);
            // Any exception aborts the whole loop; URLs already collected are dropped because
            // onFailure receives only the error.
            return e.getMessage();
        } catch (ApiException e) {
            message = e.buildMessage(context);
            Log.w(CountrySystemUrlsTask.class.getName(), e);
            return message;
        } catch (NoConnectionException e) {
            Log.w(CountrySystemUrlsTask.class.getName(), e);
            return context.getString(R.string.warning_no_internet_connection_message);
        }
    }

    protected void onPostExecute(String error) {
        // The progress dialog is dismissed before either callback so a callback can open its own
        // dialogs.
        DialogHelper.dismissDialog(progressDialog);
        if (error != null) {
            listener.onFailure(countries, error);
        } else {
            listener.onSystemUrls(systemUrls);
        }
    }

    public interface CountrySystemUrlsListener {
        void onSystemUrls(Map<String, List<SystemUrl>> urls);

        void onFailure(Collection<String> countries, String error);
    }

}
