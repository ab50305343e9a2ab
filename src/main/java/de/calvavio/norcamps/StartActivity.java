/*
 * Builds the app's start screen: it reads the stored premium flag, sets up ads, the search field
 * and the menu buttons, and decides at creation whether camp data must be refreshed. onCreate
 * drives most of this: it moves watchlist IDs from preferences into WatchlistStore, connects the
 * search field to SearchWatcher (whose onResults fills the dropdown), and then either starts
 * CampDataRefreshTask, asking for countries first if none are stored, or loads new messages. The
 * isPremium field is read by ad setup, the ad hint, the watchlist gate and the first country
 * picker, and the premium presenter updates it through showPremiumStatus. onResume clears the
 * search field and starts a connectivity check whose callback syncs the watchlist and sends queued
 * requests. Most navigation goes through LoadingActivity, with the target class name in the
 * "load_activity_class" extra.
 */
package de.calvavio.norcamps;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.firebase.analytics.FirebaseAnalytics;

import cache.core.setup.CacheManager;

import de.calvavio.norcamps.api.camp.MapRegion;
import de.calvavio.norcamps.billing.BillingImpl;
import de.calvavio.norcamps.q0.Flags;
import de.calvavio.norcamps.database2.CampgroundDatabase;
import de.calvavio.norcamps.database2.WatchlistStore;
import de.calvavio.norcamps.dialogs.CountrySelectionListener;
import de.calvavio.norcamps.dialogs.MultiChoiceDialogs;
import de.calvavio.norcamps.dialogs.PremiumNeededDialog;
import de.calvavio.norcamps.dialogs.ReportDialog;
import de.calvavio.norcamps.gui.DialogHelper;
import de.calvavio.norcamps.gui.SearchAutoCompleteTextView;
import de.calvavio.norcamps.ui.NewMessagesListener;
import de.calvavio.norcamps.ui2.SearchWatcher;
import de.calvavio.norcamps.map2.MapCache;
import de.calvavio.norcamps.r0.Defaults;
import de.calvavio.norcamps.r0.MessageStatus;
import de.calvavio.norcamps.task.member.LoadMessagesTask;
import de.calvavio.norcamps.task.statistic.ReferralStatTask;
import de.calvavio.norcamps.tasks.sync.CampDataRefreshTask;
import de.calvavio.norcamps.tasks.sync.SendRequestQueueTask;
import de.calvavio.norcamps.result.task.ConnectivityTask;
import de.calvavio.norcamps.watchlist3.WatchlistSyncTask;
import de.calvavio.norcamps.prefs.Preferences;
import de.calvavio.norcamps.util.AnalyticsEvents;
import de.calvavio.norcamps.util.CountryData;
import de.calvavio.norcamps.util.Logger;
import de.calvavio.norcamps.util.NetworkUtils;
import de.calvavio.norcamps.billing2.PremiumPresenter;
import de.calvavio.norcamps.billing2.PremiumPresenterImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Acts as the search results listener, the connectivity callback and the premium view, so
 * SearchWatcher, ConnectivityTask and the premium presenter all report back to this one instance.
 */
public class StartActivity extends LifecycleActivity
    implements SearchWatcher.ResultsListener,
               ConnectivityTask.ConnectivityCallback,
               PremiumPresenter.PremiumView {
  private static final Logger LOG = Logger.forClass(StartActivity.class);
  private ArrayAdapter<MapRegion> suggestionAdapter;
  private SearchAutoCompleteTextView searchInput;
  private FirebaseAnalytics analytics;
  private PremiumPresenter premiumPresenter = null;
  /**
   * Starts as false and is replaced in onCreate by the stored "premium_enabled" setting, then
   * later by showPremiumStatus; each check here unboxes it with ! or a ternary.
   */
  private Boolean isPremium = false;

  /**
   * Shows the premium hint once, and only when the counted app starts equal exactly 4 for a
   * non-premium user. The "ad_hint_shown" flag is written right after, so later calls skip it. For
   * example, a counter of 4 with the flag false shows the dialog, while a counter of 5 never does,
   * even if the hint did not appear at 4. The counter is only read here.
   */
  private void showAdHintIfDue() {
    if (!isPremium) {
      // A missing setting gives 0L, and the Long is unboxed for the comparison with 4.
      Long appStartCounter = Preferences.getLongSetting(this, "app_start_counter", 0L);
      boolean adHintAlreadyShown =
          Preferences.getGenericSetting(this, "ad_hint_shown", Boolean.class, Boolean.FALSE);
      if (appStartCounter == 4 && (!adHintAlreadyShown && !isPremium)) {
        DialogHelper.showTitledAlert(
            this,
            this.getString(R.string.did_you_know_head),
            this.getString(R.string.did_you_know_hint_premium_part_1) + " " +
                this.getString(R.string.premium_part_2));
        Preferences.setGenericSetting(this, "ad_hint_shown", Boolean.TRUE);
      }
    }
  }

  /**
   * Starts the Mobile Ads SDK only for non-premium users; the callback only logs each adapter's
   * initialization state, formatted as {name=STATE, ...}.
   */
  private void initAds() {
    if (!isPremium) {
      MobileAds.initialize(
          this, initializationStatus -> {
            if (initializationStatus != null &&
                initializationStatus.getAdapterStatusMap() != null) {
              Map<String, AdapterStatus> statusMap =
                  initializationStatus.getAdapterStatusMap();
              StringBuilder sb = new StringBuilder("{");
              for (String adapterClass : statusMap.keySet()) {
                sb.append(adapterClass + "=" +
                          statusMap.get(adapterClass).getInitializationState() + ", ");
              }
              // Removes the ", " that the loop leaves after the last entry, then closes the brace.
              sb.delete(sb.length() - 2, sb.length()).append("}");
              LOG.logFormat("initAds() MobileAds initialize status = %s", sb);
            }
          });
    }
  }

  /**
   * Opens the cluster map through LoadingActivity, centered on the chosen region. The area
   * coordinates go into the extras only when both are non-null, so the extras may lack them. The
   * choice is then logged as an "auto_complete_entry" selection.
   */
  private void onSuggestionClicked(
      AdapterView parent, View view, int position, long id) {
    MapRegion item = (MapRegion)((ArrayAdapter)parent.getAdapter())
                         .getItem(position);
    Intent intent = new Intent(this, LoadingActivity.class);
    Bundle b = new Bundle();
    b.putDouble("jump_to_lat", item.getLat());
    b.putDouble("jump_to_lon", item.getLon());
    if (item.getAreaLat() != null && item.getAreaLon() != null) {
      b.putDouble("jump_to_area_lat", item.getAreaLat());
      b.putDouble("jump_to_area_lon", item.getAreaLon());
    }
    b.putString("load_activity_class",
                ClusterMapActivity.class.getCanonicalName());
    intent.putExtras(b);
    this.startActivity(intent);
    AnalyticsEvents.logSelectContent(analytics, item.getName(), "auto_complete_entry");
  }

  /**
   * Records a referral under "campstar", then opens the camper rental URL in whatever app handles
   * ACTION_VIEW.
   */
  private void onBookCamperClicked(View v) {
    new ReferralStatTask(v.getContext(), "campstar", null).execute();
    startActivity(
        new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_rent_camper))));
  }

  private void openImprint(View v) {
    Intent intent = new Intent(this, ImprintActivity.class);
    this.startActivity(intent);
  }

  /**
   * Finds the input through the clicked button's parent view, so the button and the searchInput
   * field must share a parent in the layout. Empty text only moves focus to the field. Otherwise
   * the text goes to LoadingActivity as "search_string" and is logged as a map search.
   */
  private void onSearchClicked(View v) {
    String searchText = ((TextView)((View)v.getParent())
                              .findViewById(R.id.searchInput))
                            .getText()
                            .toString();
    if (searchText == null || searchText.length() <= 0) {
      if (searchInput != null) {
        searchInput.requestFocus();
      }
    } else {
      Intent intent = new Intent(this, LoadingActivity.class);
      Bundle b = new Bundle();
      b.putString("search_string", searchText);
      b.putString("load_activity_class",
                  ClusterMapActivity.class.getCanonicalName());
      intent.putExtras(b);
      this.startActivity(intent);
      AnalyticsEvents.logSelectContent(analytics, searchText, "map_search_entry");
    }
  }

  /**
   * Sends only the target class, while the search and suggestion paths also add a search string or
   * coordinates.
   */
  private void onNearMyLocationClicked(View v) {
    Intent intent = new Intent(this, LoadingActivity.class);
    Bundle b = new Bundle();
    b.putString("load_activity_class",
                ClusterMapActivity.class.getCanonicalName());
    intent.putExtras(b);
    this.startActivity(intent);
  }

  /**
   * Opens the watchlist when the user is premium and Flags.firstFlag is off, or when a watchlist
   * reward is active. For example, a premium user with firstFlag on and no reward gets the
   * PremiumNeededDialog tagged "watchlist" instead.
   */
  private void onWatchlistClicked(View v) {
    boolean watchlistAllowed = Preferences.isWatchlistRewardActive(this);
    if ((isPremium && !Flags.firstFlag) ||
        watchlistAllowed) {
      Intent intent = new Intent(this, CampWatchlistActivity.class);
      this.startActivity(intent);
    } else {
      new PremiumNeededDialog(this, "watchlist")
          .show(getSupportFragmentManager(), "PremiumNeededDialog");
    }
  }

  private void openUserArea(View v) {
    Intent intent = new Intent(this, LoadingActivity.class);
    Bundle b = new Bundle();
    b.putString("load_activity_class",
                UserAreaActivity.class.getCanonicalName());
    intent.putExtras(b);
    this.startActivity(intent);
  }

  private void openSettings(View v) {
    Intent intent = new Intent(this, LoadingActivity.class);
    Bundle b = new Bundle();
    b.putString("load_activity_class",
                SettingsActivity.class.getCanonicalName());
    intent.putExtras(b);
    this.startActivity(intent);
  }

  /**
   * memberId is the value captured by the button lambda in onCreate, so a member ID stored after
   * that point is not seen here.
   */
  private void openFeedback(Activity activity, Integer memberId, View v) {
    ReportDialog dialog = new ReportDialog();
    dialog.setReportInfo(activity, memberId, getString(R.string.feedback_email_subject),
              null, null, false, null);
    dialog.show(getSupportFragmentManager(), "ReportDialog");
  }

  /**
   * Records a referral under "e_domizil" before opening the holiday homes URL externally.
   */
  private void openHolidayHomes(View v) {
    new ReferralStatTask(v.getContext(), "e_domizil", null).execute();
    startActivity(new Intent(Intent.ACTION_VIEW,
                             Uri.parse(this.getString(R.string.url_holiday_homes))));
  }

  /**
   * Records a referral under "directferries" before opening the ferries URL externally.
   */
  private void openFerries(View v) {
    new ReferralStatTask(v.getContext(), "directferries", null).execute();
    startActivity(new Intent(Intent.ACTION_VIEW,
                             Uri.parse(this.getString(R.string.url_ferries))));
  }

  /**
   * Checks offline maps once per app version. The check runs when "last_map_check_at_app_version"
   * is missing or lower than the current versionCode, and the current code is stored afterwards.
   * For example, a stored 41 and a current 42 run the check and store 42, so the next start skips
   * it. If package info cannot be read, the check runs anyway and stores 0.
   */
  private void checkOfflineMaps() {
    PackageInfo packageInfo = null;
    boolean checkDbVersions = false;
    int versionCode = 0;
    try {
      packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
      versionCode = packageInfo.versionCode;
      Integer lastCheckedVersion =
          Preferences.getGenericSetting(this, "last_map_check_at_app_version", Integer.class, null);
      if (lastCheckedVersion == null || lastCheckedVersion < versionCode) {
        checkDbVersions = true;
      }
    } catch (PackageManager.NameNotFoundException e) {
      LOG.logError("offlineMapCheck() could not get package info", e);
      checkDbVersions = true;
    }

    LOG.logFormat("offlineMapCheck() versionCode=%s", versionCode);
    if (checkDbVersions) {
      LOG.log("offlineMapCheck() checking offline map versions");
      List<String> downloadedMaps =
          MapCache.getDownloadedCountries(this);
      List<String> outdatedMapDbs = new ArrayList<>();
      if (downloadedMaps.size() <= 0) {
        // do nothing
      } else {
        for (String countryShort : downloadedMaps) {
          Integer currentOfflineMapVersion = Preferences.getMapFileVersion(
              this, CountryData.getCountryProperty(countryShort, "offlinemap_filename"));
          // A country with no stored map version is skipped, so only maps with a known version
          // lower than their compatibility version are deleted and listed.
          if (currentOfflineMapVersion != null && currentOfflineMapVersion < Integer.valueOf(CountryData.getCountryProperty(countryShort, "offlinemap_compatibility_version"))) {
            outdatedMapDbs.add(countryShort);
            MapCache.deleteMapFile(CountryData.getCountryProperty(countryShort, "offlinemap_filename"), this);
          }
        }
      }

      if (outdatedMapDbs.size() > 0) {
        String outdatedMapDbsMsg =
            getString(R.string.outdated_offline_maps_deleted) + "\n";
        for (String countryShort : outdatedMapDbs) {
          // Each country name is found at run time through a string resource named "country_" plus
          // the country code.
          outdatedMapDbsMsg += "\n" + getString(
            getResources().
                  getIdentifier("country_" + countryShort,
                                "string",
                                getPackageName())
          );
        }
        // One message lists all deleted countries, one per line, below the heading text.
        DialogHelper.showMessage(this, outdatedMapDbsMsg);
      }
      // Stored even when nothing was outdated, so the check stays off until versionCode rises.
      Preferences.setGenericSetting(this, "last_map_check_at_app_version", versionCode);
    }
  }

  @Override
  public void onConnectionChecked(boolean connectOk) {
    if (connectOk) {
      Integer memberId = Preferences.getGenericSetting(this, "member_id", Integer.class, null);
      if (memberId != null) {
        if (NetworkUtils.isNetworkConnected(this)) {
          new WatchlistSyncTask(this, false, null).execute();
        }
      }
      new SendRequestQueueTask(this).execute();
    }
  }

  @Override
  public void onResults(MapRegion[] suggestions) {
    if (!searchInput.isPerformingCompletion()) {
      suggestionAdapter = new ArrayAdapter<>(
          this, R.layout.norcamp_dropdowm_item_1line, suggestions);
      suggestionAdapter.notifyDataSetChanged();
      searchInput.setAdapter(suggestionAdapter);
    }
  }

  @Override
  public void showPrice(String price) {}

  @Override
  public void showPremiumStatus(int responseCode) {
    LOG.logFormat("onPremiumUpdate() %s", responseCode);
    if (responseCode == -1) {
      showAdHintIfDue();
      if (isPremium) {
        isPremium = Preferences.getGenericSetting(this, "premium_enabled", Boolean.class,
                                    Defaults.defaultFalse);
        initAds();
      }
    } else {
      if (!isPremium) {
        isPremium = Preferences.getGenericSetting(this, "premium_enabled", Boolean.class,
                                    Defaults.defaultFalse);
      }
    }
  }

  /**
   * This screen needs no handling for billing connection or article data events.
   */
  @Override
  public void onBillingConnectError() {}
  @Override
  public void onBillingConnectSuccess() {}
  @Override
  public void onArticleDataError() {}

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Must be read before initAds and the first country picker, because both depend on isPremium.
    isPremium = Preferences.getGenericSetting(this, "premium_enabled", Boolean.class,
                                Defaults.defaultFalse);
    // Rereads only when the current value says premium; initAds then runs only if the stored flag
    // has turned false.
    setContentView(R.layout.activity_start);
    analytics = FirebaseAnalytics.getInstance(this);
    // Once attached, the presenter reports to this activity through showPremiumStatus and the
    // other PremiumView callbacks.
    premiumPresenter = PremiumPresenterImpl.create(
        this, this, BillingImpl.getInstance2(this));
    premiumPresenter.attachView(this);

    Integer memberId = Preferences.getGenericSetting(this, "member_id", Integer.class, null);

    initAds();

    // Moves watchlist IDs kept in preferences into WatchlistStore and removes each from
    // preferences as it is added. Each entry must parse as an integer. The store is opened before
    // the loop and closed after it.
    List<String> syncWatchlist = Preferences.getWatchlist(this);
    if (syncWatchlist != null && syncWatchlist.size() > 0) {
      WatchlistStore store = new WatchlistStore(this);
      store.open();
      for (String campIdStr : syncWatchlist) {
        Integer campId = Integer.valueOf(campIdStr);
        store.addEntry(campId, false);
        Preferences.removeFromWatchlist(this, campId);
      }
      store.close();
    }

    // Replaces the action bar's title and home with the bar_start layout, stretched to full width
    // and height.
    ActionBar actionBar = getSupportActionBar();
    actionBar.setCustomView(getLayoutInflater().inflate(R.layout.bar_start, null),
            new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                    ActionBar.LayoutParams.MATCH_PARENT));
    actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
    actionBar.setDisplayShowTitleEnabled(false);
    actionBar.setDisplayShowHomeEnabled(false);
    searchInput = this.findViewById(R.id.searchInput);
    searchInput.setHintTextColor(getResources().getColor(R.color.input_hint_text_color));
    // Typing goes to SearchWatcher, which returns suggestions through onResults; tapping a
    // suggestion goes to onSuggestionClicked.
    searchInput.addTextChangedListener(new SearchWatcher(this, this));
    searchInput.setOnItemClickListener((parent, view, position, id) -> onSuggestionClicked(parent, view, position, id));

    Point size = new Point();
    getWindowManager().getDefaultDisplay().getSize(size);
    // The dropdown is as wide as the display, in pixels.
    searchInput.setDropDownWidth(size.x);

    // Counts campgrounds to choose between refreshing data and loading messages. An empty database
    // always refreshes. Otherwise a refresh is due when no refresh date is stored or the last
    // refresh is older than "data_refresh_days". For example, with 7 days and a last refresh 10
    // days ago, minTime lies 7 days back, the older date is below it, and a refresh starts.
    CampgroundDatabase campgroundDb = new CampgroundDatabase(this);
    campgroundDb.openDatabase();
    int numResults = campgroundDb.countCampgrounds();
    campgroundDb.close();
    boolean refreshCampgrounds = false;
    if (numResults < 1) {
      refreshCampgrounds = true;
    } else {
      Integer dataRefreshDays =
              Preferences.getGenericSetting(this, "data_refresh_days", Integer.class,
                      Defaults.defaultRefreshDays);
      Long lastCheckDate =
              Preferences.getLongSetting(this, "last_data_refresh_date", -1L);
      if (lastCheckDate != -1L) {
        Calendar minCal = Calendar.getInstance();
        minCal.add(Calendar.DAY_OF_YEAR, dataRefreshDays * -1);
        long minTime = minCal.getTimeInMillis();
        if (lastCheckDate < minTime) {
          refreshCampgrounds = true;
        }
      } else {
        refreshCampgrounds = true;
      }
    }
    if (refreshCampgrounds) {
      List<String> selectedCountryShorts =
              Preferences.getStringList(this, "county_list");
      // With stored countries, the download starts only if the database is empty, Wi-Fi-only is
      // off, or Wi-Fi is connected; otherwise nothing runs on this launch.
      if (selectedCountryShorts != null && selectedCountryShorts.size() > 0) {
        Boolean wifiOnly =
            Preferences.getGenericSetting(this,
                                "data_refresh_wifi_only",
                                Boolean.class,
                                Boolean.TRUE);
        if (numResults < 1 || !wifiOnly || NetworkUtils.isWifiConnected(this)) {
          new CampDataRefreshTask(this, selectedCountryShorts, true).execute();
        }
      } else {
        // With no stored countries, the user picks them first. The argument slot that the activate
        // button fills with the stored selection gets all countries for premium users and the free
        // list otherwise. The chosen list is saved after its refresh task starts.
        final Activity host = this;
        // The picker gets a Runnable that does nothing.
        Runnable result = () -> {};
        MultiChoiceDialogs.showCountryPicker(
          this,
          getString(R.string.camp_data_select_countries),
          "- " + getString(R.string.countries_settings_changeable_later_hint) +
            "\n- " + getString(R.string.more_contries_more_performance),
          android.R.string.ok,
          CountryData.getCountryCodes()
             .toArray(new String[CountryData.getCountryCodes().size()]),
          isPremium ? CountryData.getCountryCodes() : CountryData.FREE_COUNTRIES,
          null,
          new CountrySelectionListener() {
            @Override
            public void onSelected(Collection<String> selectedCountryShorts) {
              LOG.logFormat("runAction() selectedCountryShorts=%s",
                     selectedCountryShorts);
              CampDataRefreshTask task =
                  new CampDataRefreshTask(host,
                                          selectedCountryShorts, false);
              task.execute();
              Preferences.setStringList(host, "county_list",
                                          selectedCountryShorts);
            }
          }, result);
      }
    } else {
      // New messages are loaded only when no refresh was due on this launch; NewMessagesListener
      // receives them.
      new LoadMessagesTask(
              this,
              new NewMessagesListener(this, getSupportFragmentManager(), true),
              100, 0,
              Arrays.asList(MessageStatus.NEW.getValue())).execute();
    }

    Button searchCampsBtn = this.findViewById(R.id.searchButton);
    searchCampsBtn.setOnClickListener(
        v -> { this.onSearchClicked(v); });

    Button nearMyLocationBtn = this.findViewById(R.id.nearMyLocationButton);
    nearMyLocationBtn.setOnClickListener(
        v -> { this.onNearMyLocationClicked(v); });

    Button showWatchlistBtn = this.findViewById(R.id.watchlistButton);
    showWatchlistBtn.setOnClickListener(
        v -> { this.onWatchlistClicked(v); });

    // Captured for the anonymous listeners below, where this would refer to the listener itself.
    final Activity activity = this;

    Button activateCountriesBtn =
        this.findViewById(R.id.activateCountriesButton);
    // Reopens the country picker with the stored countries preselected. A confirmed selection
    // starts a refresh right away, with no Wi-Fi check here, and replaces the stored
    // "county_list".
    activateCountriesBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        List<String> selectedCountryShorts =
            Preferences.getStringList(activity, "county_list");
        Runnable result = () -> {};
        MultiChoiceDialogs.showCountryPicker(
          activity,
          getString(R.string.camp_data_select_countries),
          "- " + getString(R.string.camp_data_unselect_countries_hint) +
            "\n- " + getString(R.string.more_contries_more_performance),
          android.R.string.ok,
          CountryData.getCountryCodes()
             .toArray(new String[CountryData.getCountryCodes().size()]),
          selectedCountryShorts != null ? new LinkedHashSet<>(selectedCountryShorts) : null,
          null,
          new CountrySelectionListener() {
            @Override
            public void onSelected(Collection<String> selectedCountryShorts) {
              LOG.logFormat("runAction() selectedCountryShorts=%s",
                     selectedCountryShorts);
              CampDataRefreshTask task =
                  new CampDataRefreshTask(activity,
                                          selectedCountryShorts, false);
              task.execute();
              Preferences.setStringList(activity, "county_list",
                                        selectedCountryShorts);
            }
          }, result);
      }
    });

    Button userAreaBtn = this.findViewById(R.id.userAreaButton);
    userAreaBtn.setOnClickListener(
        v -> { this.openUserArea(v); });

    Button settingsBtn = this.findViewById(R.id.settingsButton);
    settingsBtn.setOnClickListener(v -> { this.openSettings(v); });

    Button feedbackBtn = this.findViewById(R.id.feedbackButton);
    feedbackBtn.setOnClickListener(
        v -> { openFeedback(activity, memberId, v); });

    Button holidayHomesBtn = this.findViewById(R.id.holidayHomesButton);
    holidayHomesBtn.setOnClickListener(
      this::openHolidayHomes
    );

    Button bookFerryBtn = this.findViewById(R.id.bookFerryButton);
    bookFerryBtn.setOnClickListener(
      this::openFerries
    );

    Button bookCamperBtn = this.findViewById(R.id.bookCamperButton);
    bookCamperBtn.setOnClickListener(
        this::onBookCamperClicked
    );

    Button imprintBtn = this.findViewById(R.id.imprintButton);
    imprintBtn.setOnClickListener(
            v -> { this.openImprint(v); }
    );

    // CacheManager gets its config first, then init and start, in that order.
    CacheManager.setConfig(new CacheManager.Config(30, 20));
    CacheManager.init(this);
    CacheManager.start(this);

    // The offline map check runs last, after the screen and the cache are set up.
    checkOfflineMaps();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (searchInput != null) {
      searchInput.setText("");
    }
    if (NetworkUtils.isNetworkConnected(this)) {
      ConnectivityTask task = new ConnectivityTask(this, this, true);
      task.execute();
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // Adds a fixed key and value before calling super, so the saved state Bundle always has at
    // least one entry.
    outState.putString("WORKAROUND_FOR_BUG_19917_KEY",
                       "WORKAROUND_FOR_BUG_19917_VALUE");
    super.onSaveInstanceState(outState);
  }
}
