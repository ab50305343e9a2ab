/*
 * Each control on this settings screen reads its current value from Preferences and writes changes
 * straight back. Buttons open the camp form, refresh camp data for chosen countries, pick review
 * languages, and download or delete offline map files. Offline maps link country codes to files
 * through each country's "offlinemap_filename" property. Downloads are gated by "premium_enabled"
 * and queue only countries with no stored map file version; deletion matches files by that name.
 * Country and language choices are saved as string lists, so the pickers pre-check the previous
 * choice next time.
 */
package de.calvavio.norcamps;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import de.calvavio.norcamps.r0.Defaults;
import de.calvavio.norcamps.dialogs.CollectionConsumer;
import de.calvavio.norcamps.dialogs.CountrySelectionListener;
import de.calvavio.norcamps.dialogs.MultiChoiceDialogs;
import de.calvavio.norcamps.settings.RefreshDaysWatcher;
import de.calvavio.norcamps.gui.DialogHelper;
import de.calvavio.norcamps.map2.MapCache;
import de.calvavio.norcamps.offlinemap.DownloadStatusRegistry;
import de.calvavio.norcamps.offlinemap.OfflineMapDownloadController;
import de.calvavio.norcamps.offlinemap.StatusListener;
import de.calvavio.norcamps.prefs.Preferences;
import de.calvavio.norcamps.tasks.sync.CampDataRefreshTask;
import de.calvavio.norcamps.util.CountryData;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class SettingsActivity extends AppCompatActivity {
    /**
     * Created in onCreate and passed to OfflineMapDownloadController, so starting a download relies on
     * onCreate having run.
     */
    private FirebaseAnalytics analytics;

    private void startMapFileDownload() {
        Log.d(getClass().getName(), "initiateMapFileDownload()");
        // Premium defaults to false, so when nothing is stored the user only sees the premium
        // message.
        boolean premiumEnabled = Preferences.getGenericSetting(SettingsActivity.this, "premium_enabled", Boolean.class,
                Defaults.defaultFalse);
        if(!premiumEnabled) {
            DialogHelper.showMessage(this, getString(R.string.only_for_premium_part_1) + " " +
                    getString(R.string.premium_part_2));
        } else {
            Runnable cancelAction = () -> {};
            File[] externalStorage = ContextCompat.getExternalFilesDirs(this, null);
            // Every app-specific external storage directory is handed to the downloader.
            final OfflineMapDownloadController offlineMapDownloader = new OfflineMapDownloadController(this, externalStorage, analytics);
            // The country scan runs only inside this callback, after confirmPendingDownloads
            // reports its result. The cancel action is a no-op.
            offlineMapDownloader.confirmPendingDownloads(new StatusListener() {
                @Override
                public void onResult(DownloadStatusRegistry result) {
                    ArrayList<String> countryShortsToDownload = new ArrayList<String>();
                    for (String countryShort : CountryData.getCountryCodes()) {
                        Integer mapFileCompatibilityVersion = Preferences.getMapFileVersion(SettingsActivity.this,
                                CountryData.getCountryProperty(countryShort,
                                        "offlinemap_filename"));
                        Log.d(getClass().getName(), "initiateMapFileDownload() mapFileCompatibilityVersion=" + mapFileCompatibilityVersion);
                        // A null version means no map file is recorded for that country, so it is
                        // queued. For example, with two countries where only the first has a
                        // stored version, only the second is downloaded.
                        if (mapFileCompatibilityVersion == null) {
                            countryShortsToDownload.add(countryShort);
                        }
                    }

                    // With nothing queued, the user is told every map is present and no download
                    // starts.
                    if (countryShortsToDownload.size() > 0) {
                        offlineMapDownloader.startOfflineDownload(countryShortsToDownload);
                    } else {
                        DialogHelper.showMessage(SettingsActivity.this, getString(R.string.all_offline_map_found));
                    }
                }
            }, cancelAction, true);
        }
    }

    private void openCampForm(View v) {
        Intent homeIntent = new Intent(SettingsActivity.this,
                CampDataActivity.class);
        SettingsActivity.this.startActivity(homeIntent);
    }


    private void onDeleteMapsClicked(View v) {
        showDeleteMapsDialog();
    }

    private void onDownloadMapsClicked(View v) {
        startMapFileDownload();
    }

    private void showDeleteMapsDialog() {
        // The file set is collected once, when the dialog is built, and the selection callback
        // reuses it.
        final Set<File> mapFileSet = MapCache.getMapFileSet(ContextCompat.getExternalFilesDirs(this, null), this);

        Runnable cancelAction = () -> {};

        final Context context = this.getApplicationContext();

        CountrySelectionListener action = new CountrySelectionListener() {
            @Override
            public void onSelected(Collection<String> selectedCountryShorts) {
                Log.d(getClass().getName(), "runAction() selectedCountryShorts=" + selectedCountryShorts);
                // A null or empty selection deletes nothing and leaves the cache intact. Otherwise
                // the offline map cache is cleared once before the files are removed.
                if (selectedCountryShorts != null && selectedCountryShorts.size() > 0) {
                    MapCache.clearOfflineMapCache(context);
                    for(String countryShort : selectedCountryShorts) {
                        String mapFileName = CountryData.getCountryProperty(countryShort,
                                "offlinemap_filename");
                        for(File mapFile : mapFileSet) {
                            // Names are compared case-insensitively, and every file in the set
                            // with a matching name is removed, not only the first.
                            if(mapFileName.equalsIgnoreCase(mapFile.getName())) {
                                MapCache.removeMapFile(mapFile, context);
                            }
                        }

                    }
                }
            }
        };


        List<String> downloadedCountyShorts = MapCache.getDownloadedCountries(this);
        // The picker offers only countries with downloaded maps; with none, a message appears
        // instead.
        if (downloadedCountyShorts.size() < 1) {
            DialogHelper.showMessage(this, getString(R.string.no_offline_map_found));
        } else {
            // Nothing is pre-checked here, unlike the camp data picker.
            MultiChoiceDialogs.showCountryPicker(this,
                    getString(R.string.offline_map_select_countries),
                    getString(R.string.more_contries_more_performance),
                    R.string.button_delete,
                    downloadedCountyShorts.toArray(new String[downloadedCountyShorts.size()]),
                    null,
                    null,
                    action,
                    cancelAction);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        analytics = FirebaseAnalytics.getInstance(this);

        // setup toolbar
        final ActionBar actionBar = getSupportActionBar();
        DialogHelper.setupToolbarTitle(actionBar,
                getLayoutInflater(), getString(R.string.title_settings), getResources());

        // When nothing is stored, refresh days fall back to Defaults.defaultRefreshDays and auto
        // login to true.
        Integer dataRefreshDays = Preferences.getGenericSetting(SettingsActivity.this, "data_refresh_days", Integer.class,
                Defaults.defaultRefreshDays);
        Boolean autoLogin = Preferences.getGenericSetting(SettingsActivity.this, "auto_login", Boolean.class,
                Defaults.defaultTrue);

        final SettingsActivity settingsActivity = this;


        final Button addCampFormButton = findViewById(R.id.addCampButton);
        addCampFormButton.setOnClickListener(v -> openCampForm(v));


        final Button updateDataButton = findViewById(R.id.updateDataButton);
        updateDataButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The stored "county_list" pre-checks the picker; null means no previous choice,
                // so nothing is pre-checked.
                List<String> lastCountryList = Preferences.getStringList(settingsActivity, "county_list");

                Runnable cancelAction = () -> {};

                CountrySelectionListener action = new CountrySelectionListener() {
                    @Override
                    public void onSelected(Collection<String> selectedCountryShorts) {
                        Log.d(getClass().getName(), "runAction() selectedCountryShorts=" + selectedCountryShorts);
                        // The refresh task starts with the whole selection and false before that
                        // selection is stored.
                        new CampDataRefreshTask(settingsActivity, selectedCountryShorts, false)
                                .execute();
                        Preferences.setStringList(settingsActivity, "county_list", selectedCountryShorts);
                    }
                };

                // The picker offers every known country code, in the order getCountryCodes returns
                // them.
                String[] csCodes = CountryData.getCountryCodes().toArray(
                        new String[CountryData.getCountryCodes().size()]);
                Set<String> checkedCountryShorts = null;
                if (lastCountryList != null) {
                    // LinkedHashSet keeps the stored order and drops duplicates.
                    checkedCountryShorts = new LinkedHashSet<>(lastCountryList);
                }

                // The description joins two hints as dash-prefixed lines separated by a newline.
                MultiChoiceDialogs.showCountryPicker(settingsActivity,
                        SettingsActivity.this.getString(R.string.camp_data_select_countries),
                        "- " + SettingsActivity.this.getString(R.string.camp_data_unselect_countries_hint)
                                + "\n- "
                                + SettingsActivity.this.getString(R.string.more_contries_more_performance),
                        android.R.string.ok, csCodes, checkedCountryShorts, null, action, cancelAction);
            }

        });

        final Button reviewLanguagesButton = findViewById(R.id.reviewLanguagesButton);
        reviewLanguagesButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                List<String> lastLangList = Preferences.getStringList(settingsActivity, "review_language_list");

                Runnable cancelAction = () -> {};

                CollectionConsumer action = new CollectionConsumer() {
                    @Override
                    public void accept(Collection<String> selectedLanguageShorts) {
                        Log.d(getClass().getName(), "runAction() selectedLangaugesShorts=" + selectedLanguageShorts);
                        // The selection is only stored here; nothing else reacts to it on this
                        // screen.
                        Preferences.setStringList(settingsActivity, "review_language_list", selectedLanguageShorts);
                    }
                };

                Set<String> checkedLangShorts = null;
                if(lastLangList != null) {
                    checkedLangShorts = new LinkedHashSet<>(lastLangList);
                }
                MultiChoiceDialogs.showLanguagePicker(settingsActivity, null,
                        SettingsActivity.this.getString(R.string.select_review_languages),
                        android.R.string.ok, CountryData.supportedLanguages, checkedLangShorts, null, action, cancelAction);
            }

        });

        Button deleteOfflineMapFileButton =
                findViewById(R.id.deleteOfflineMapFileButton);
        // Both offline map buttons are made visible whatever the layout sets.
        deleteOfflineMapFileButton.setVisibility(View.VISIBLE);
        deleteOfflineMapFileButton.setOnClickListener(v -> onDeleteMapsClicked(v));

        final Button downloadOfflineMapFileButton =
                findViewById(R.id.downloadOfflineMapFileButton);
        downloadOfflineMapFileButton.setVisibility(View.VISIBLE);
        downloadOfflineMapFileButton.setOnClickListener(v -> onDownloadMapsClicked(v));

        EditText dataRefreshDaysTextField = findViewById(R.id.dataRefreshIn);
        dataRefreshDaysTextField.setText(String.valueOf(dataRefreshDays));
        // The cursor moves to the end of the prefilled number, and RefreshDaysWatcher handles
        // every edit from then on.
        dataRefreshDaysTextField.setSelection(dataRefreshDaysTextField.getText().length());
        dataRefreshDaysTextField.addTextChangedListener(new RefreshDaysWatcher(this));

        CheckBox dataRefreshWifiCheckbox = findViewById(R.id.dataRefreshWifi);
        // Wi-Fi only defaults to true, and each toggle is written immediately with
        // setGenericSetting.
        dataRefreshWifiCheckbox.setChecked(Preferences.getGenericSetting(SettingsActivity.this, "data_refresh_wifi_only",
                        Boolean.class, Boolean.TRUE));
        dataRefreshWifiCheckbox.setOnCheckedChangeListener((checkBox, checked) -> {
                Preferences.setGenericSetting(checkBox.getContext(), "data_refresh_wifi_only", checked);
        });

        CheckBox autoLoginCheckbox = findViewById(R.id.autoLoginIn);
        // The stored auto login value is unboxed here; each toggle writes the new value
        // immediately.
        autoLoginCheckbox.setChecked(autoLogin);
        autoLoginCheckbox.setOnCheckedChangeListener((checkBox, isChecked) -> {
            Preferences.setGenericSetting(checkBox.getContext(), "auto_login",  isChecked);
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
