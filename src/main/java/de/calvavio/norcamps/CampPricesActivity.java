/*
 * Lists the prices recorded for one camp and lets a logged-in user add or edit a price. onCreate
 * reads the camp id and name, starts an asynchronous PriceListLoadTask and decides whether an
 * interstitial ad will be prepared. onPricesLoaded then reads the camp's country, and its name if
 * missing, from the local campground database, wires the add button and fills the list. Editing
 * runs as a chain of callbacks: editPrice starts a ConnectivityTask, onConnectionChecked opens
 * either the edit dialog or a login dialog, and onLoginFinished opens the edit dialog after a
 * successful login. The price being edited is kept in a field across that chain.
 */
package de.calvavio.norcamps;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

import de.calvavio.norcamps.adapters.PriceAdapter;
import de.calvavio.norcamps.api.camp.Price;
import de.calvavio.norcamps.r0.Defaults;
import de.calvavio.norcamps.dialogs.LoginDialog;
import de.calvavio.norcamps.dialogs.PriceEditDialog;
import de.calvavio.norcamps.gui.DialogHelper;
import de.calvavio.norcamps.gui.InterstitialAdManager;
import de.calvavio.norcamps.prefs.Preferences;
import de.calvavio.norcamps.database2.CampgroundDatabase;
import de.calvavio.norcamps.tasks.price.PriceListLoadTask;
import de.calvavio.norcamps.result.task.ConnectivityTask;
import de.calvavio.norcamps.result.task.LoginTask;
import de.calvavio.norcamps.util.AnalyticsEvents;
import de.calvavio.norcamps.util.NetworkUtils;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CampPricesActivity extends AppCompatActivity implements PriceListLoadTask.PriceListCallback, ConnectivityTask.ConnectivityCallback, LoginTask.LoginListener {
    /**
     * -1 marks that no camp id is known; onPricesLoaded only looks up a missing name when the id
     * differs from it.
     */
    private int campId = -1;
    private String campName = null;
    /**
     * Filled from the local database in onPricesLoaded and passed to both the list adapter and the
     * edit dialog, so it stays null until the prices have loaded.
     */
    private String country = null;
    private FirebaseAnalytics analytics;
    private boolean showInterstitial = false;
    private InterstitialAdManager interstitialAd;
    private ProgressDialog progressDialog;
    /**
     * Set by editPrice and read later by showEditPriceDialog, once the connectivity check or the
     * login has finished, because those steps run asynchronously in between.
     */
    private Price editedPrice = null;

    /**
     * The dialog gets a locale built from the language and country short codes in the string
     * resources. An IllegalStateException from showing the dialog is logged and swallowed, so a
     * callback arriving after the activity is gone does not crash it.
     */
    private void showEditPriceDialog() {
        try {
            Locale locale = new Locale(getString(R.string.language_short), getString(R.string.country_short));
            PriceEditDialog dialog = new PriceEditDialog();
            dialog.configure(editedPrice, campId, country, locale, this);
            dialog.show(getSupportFragmentManager(), "EditPriceDialog");
        } catch (IllegalStateException e) {
            Log.w(this.getClass().getName(), "activity already gone, login will not be opened", e);
        }
    }

    @Override
    public void onLoginFinished(boolean success) {
        if(success) {
            showEditPriceDialog();
        }
    }

    public void editPrice(Price priceVO) {
        // The progress dialog stays up until onConnectionChecked dismisses it, whatever the
        // result.
        progressDialog.show();
        editedPrice = priceVO;
        ConnectivityTask task = new ConnectivityTask(this, this, false);
        task.execute();
    }

    @Override
    public void onConnectionChecked(boolean loggedIn) {
        DialogHelper.dismissProgressDialog(this, progressDialog);
        if (loggedIn) {
            showEditPriceDialog();
        } else {
            boolean connected = NetworkUtils.isNetworkConnected(this);
            if(connected) {
                try {
                    LoginDialog loginDialog = new LoginDialog();
                    loginDialog.setLoginListener(this);
                    loginDialog.show(this.getSupportFragmentManager(), "LoginDialog");
                } catch (IllegalStateException ise) {
                    Log.w(CampPricesActivity.class.getName(), "CampDetailsActivity already gone, login will not be opened", ise);
                }
            }
        }
    }

    @Override
    public void onPricesLoaded(List<Price> prices) {
        // The database is opened for a single lookup and closed right after. The country is read
        // on every load because the adapter and the edit dialog need it, while the name is only
        // used when the intent did not supply one.
        CampgroundDatabase database = new CampgroundDatabase(this);
        database.openDatabase();
        Map<String, String> campgroundData = database.getCampgroundColumns(campId, "name", "country");
        country = campgroundData.get("country");
        database.close();

        if(campId != -1 && campName == null) {
            campName = campgroundData.get("name");
            DialogHelper.setupToolbarTitle(getSupportActionBar(), getLayoutInflater(), campName, getResources());
        }

        AnalyticsEvents.logSelectItem(analytics, String.valueOf(campId), campName, "camp_prices");

        Button button = this.findViewById(R.id.addPriceButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The add button passes no existing price, so editedPrice is null when the
                    // edit dialog is configured.
                    editPrice(null);
                } catch (IllegalStateException ise) {
                    Log.w(getClass().getName(), "activity already gone, login will not be opened", ise);
                }
            }
        });
        // The list is only made visible and filled when at least one price arrived; with null or
        // empty results it is left as laid out, while the progress bar below is hidden in every
        // case.
        if(prices != null && prices.size() > 0) {
            Log.d("priceVOs", "initContent: " + prices);
            Locale locale = new Locale(getString(R.string.language_short), getString(R.string.country_short));
            ListAdapter adapter = new PriceAdapter(this, campId, country, prices, locale);

            ListView list = findViewById(R.id.priceList);
            list.setVisibility(ListView.VISIBLE);
            list.setAdapter(adapter);
        }

        View progressBar = this.findViewById(R.id.loadProgress);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camp_prices);

        analytics = FirebaseAnalytics.getInstance(this);
        progressDialog = DialogHelper.createProgressDialog(this, getString(R.string.loading));

        Intent intent = getIntent();
        Bundle data = intent.getExtras();
        campId = data.getInt("id");
        campName = data.getString("name");

        DialogHelper.setupToolbarTitle(getSupportActionBar(), getLayoutInflater(), campName, getResources());

        PriceListLoadTask loadTask = new PriceListLoadTask(this, 100, this);
        loadTask.execute(campId);

        // premium?
        boolean premiumEnabled = Preferences.getGenericSetting(this, "premium_enabled", Boolean.class, Defaults.defaultFalse);
        // Non-premium users increment a persisted counter under "interstitial_ad_counter", the
        // same key the reviews screen uses, so both screens count together. On an even value an ad
        // manager is created and the counter is reset to 0; otherwise the new value is kept.
        // Example: a stored 1 becomes 2, which is even, so an ad is prepared and 0 is stored; a
        // stored 0 becomes 1 and is kept, so every second visit prepares an ad.
        if(!premiumEnabled) {
            Long adCounterValue = Preferences.getLongSetting(this, "interstitial_ad_counter", 0L);
            adCounterValue++;
            Preferences.setNativeSetting(this, "interstitial_ad_counter", adCounterValue);

            Log.d(this.getClass().getName(), "interstitial counter=" + adCounterValue);

            if (adCounterValue % 2 == 0) {
                showInterstitial = true;
            } else {
                showInterstitial = false;
            }

            if(showInterstitial) {
                interstitialAd = new InterstitialAdManager(this, campId);
                Preferences.setNativeSetting(this, "interstitial_ad_counter", 0L);
            } else {
                Preferences.setNativeSetting(this, "interstitial_ad_counter", adCounterValue);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An ad prepared in onCreate is shown when the activity stops; with premium enabled or an
        // odd counter, interstitialAd is null and nothing happens.
        if(interstitialAd != null) {
            interstitialAd.showAd();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's home button simply closes this screen.
            case android.R.id.home:
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
