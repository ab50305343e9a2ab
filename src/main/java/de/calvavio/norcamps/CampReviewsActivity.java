/*
 * Shows user reviews, either for a single camp or, when no camp name is passed, the user's own
 * reviews. In camp mode, onCreate starts a CampLoadTask for the camp id right away. In own-reviews
 * mode it first runs a ConnectivityTask; onConnectionChecked then either loads with id -1 or
 * offers a login, and a successful login in onLoginFinished triggers the same load. onCampLoaded
 * fills the review list and, when the intent carried a position, scrolls to that entry with the
 * static helpers at the top. One progress dialog is shown before each load and dismissed when
 * loading ends, when a login is needed, or when the activity is destroyed.
 */
package de.calvavio.norcamps;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

import de.calvavio.norcamps.userreviews.ReviewAdapter;
import de.calvavio.norcamps.api.camp.CampRecord;
import de.calvavio.norcamps.api.camp.CampSearchResult;
import de.calvavio.norcamps.r0.Defaults;
import de.calvavio.norcamps.dialogs.LoginDialog;
import de.calvavio.norcamps.gui.BannerAds;
import de.calvavio.norcamps.gui.DialogHelper;
import de.calvavio.norcamps.gui.InterstitialAdManager;
import de.calvavio.norcamps.prefs.Preferences;
import de.calvavio.norcamps.database2.CampgroundDatabase;
import de.calvavio.norcamps.tasks.review.CampLoadTask;
import de.calvavio.norcamps.result.task.ConnectivityTask;
import de.calvavio.norcamps.result.task.LoginTask;
import de.calvavio.norcamps.util.AnalyticsEvents;
import de.calvavio.norcamps.util.NetworkUtils;

import java.util.List;
import java.util.Map;

public class CampReviewsActivity extends AppCompatActivity implements CampLoadTask.CampLoadCallback, ConnectivityTask.ConnectivityCallback, LoginTask.LoginListener {
    private int campId = -1;
    private String campName = null;
    private FirebaseAnalytics analytics;
    private boolean showInterstitial = false;
    private InterstitialAdManager interstitialAd;
    private ProgressDialog progressDialog;
    /**
     * List index from the intent's "position" extra; 0, the default, means no scrolling.
     */
    private int scrollPosition = 0;

    /**
     * Maps an adapter position to the child view currently on screen, or null when that item is
     * not displayed. Example: with first visible position 10 and 5 children, positions 10 to 14
     * are shown, so position 12 maps to child index 2 and position 15 returns null.
     */
    public static View getViewAtPosition(AdapterView adapterView, int position) {
        final int firstListItemPosition = adapterView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + adapterView.getChildCount() - 1;

        if (position < firstListItemPosition || position > lastListItemPosition) {
            return null;
        } else {
            final int childIndex = position - firstListItemPosition;
            return adapterView.getChildAt(childIndex);
        }
    }

    public static void scrollToPosition(final AbsListView view, final int position) {
        View child = getViewAtPosition(view, position);

        // the item is already in place
        if (child != null && (child.getTop() == 0
                || child.getTop() > 0 && !view.canScrollVertically(1))) {
            return;
        }

        // The listener waits for the smooth scroll below to come to rest. It then removes itself,
        // so later scrolling by the user does not keep snapping back, and posts setSelection to
        // pin the exact item at the top.
        view.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(final AbsListView scrollView,
                                             int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    scrollView.setOnScrollListener(null);

                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.setSelection(position);
                        }
                    });
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }
        });

        // Posted rather than run at once, so the scroll starts after the caller returns, for
        // example after onCampLoaded has finished setting the adapter.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // An offset of 0 aligns the item's top with the list's top edge, which is the
                // state the early-return check above tests for.
                view.smoothScrollToPositionFromTop(position, 0);
            }
        });
    }

    @Override
    public void onLoginFinished(boolean success) {
        if(success) {
            // The progress dialog was dismissed in onConnectionChecked before the login dialog
            // appeared, so it is shown again for the load that follows.
            progressDialog.show();
            CampLoadTask loadTask = new CampLoadTask(this, 500, this);
            // Own-reviews mode always loads with camp id -1 instead of a real camp id.
            loadTask.execute(-1);
        }
    }

    @Override
    public void onConnectionChecked(boolean loggedIn) {
        // When logged in, loading starts at once, and the progress dialog from onCreate stays up
        // until onCampLoaded dismisses it.
        if (loggedIn) {
            CampLoadTask loadTask = new CampLoadTask(this, 500, this);
            loadTask.execute(-1);
        } else {
            DialogHelper.dismissProgressDialog(this, progressDialog);
            // A login dialog is offered only with a network connection; an IllegalStateException
            // from showing it is logged instead of crashing.
            boolean connected = NetworkUtils.isNetworkConnected(this);
            if(connected) {
                LoginDialog loginDialog = new LoginDialog();
                loginDialog.setLoginListener(this);
                try {
                    loginDialog.show(this.getSupportFragmentManager(), "LoginDialog");
                } catch (IllegalStateException ise) {
                    Log.w(CampReviewsActivity.class.getName(), "parent view already gone, dialog will not be opened", ise);
                }
            }
        }
    }

    @Override
    public void onCampLoaded(CampSearchResult searchResults) {
        // Dismissed first, so the dialog also disappears when the result is null and nothing else
        // happens.
        DialogHelper.dismissProgressDialog(this, progressDialog);
        if(searchResults != null) {
            // Only when an id is known but no name is the title looked up in the local database,
            // and only in that case is the selection logged to analytics.
            if(campId != -1 && campName == null) {
                CampgroundDatabase database = new CampgroundDatabase(this);
                database.openDatabase();
                Map<String, String> campgroundData = database.getCampgroundColumns(campId, "name");
                campName = campgroundData.get("name");
                DialogHelper.setupToolbarTitle(getSupportActionBar(), getLayoutInflater(), campName, getResources());
                database.close();

                AnalyticsEvents.logSelectItem(analytics, String.valueOf(campId), campName, "camp_reviews");
            }

            List<CampRecord> campRecords = searchResults.getReviews();
            // With an empty camp list the review list is left untouched and no scrolling happens.
            if (searchResults != null && campRecords.size() > 0) {
                ListAdapter adapter = new ReviewAdapter(this, campRecords);

                ListView list = findViewById(R.id.reviewList);
                list.setVisibility(ListView.VISIBLE);
                list.setAdapter(adapter);

                if(scrollPosition > 0) {
                    scrollToPosition(list, scrollPosition);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_camp_reviews);

        analytics = FirebaseAnalytics.getInstance(this);
        progressDialog = DialogHelper.createProgressDialog(this, getString(R.string.loading));

        Intent intent = getIntent();
        Bundle data = intent.getExtras();
        // Extras are optional here: without them campId stays -1 and campName stays null, which
        // selects own-reviews mode below.
        if(data != null) {
            campId = data.getInt("id", -1);
            campName = data.getString("name");

            if(data.containsKey("position")) {
                scrollPosition = data.getInt("position");
            }
        }

        // A camp name selects single-camp mode; its absence switches the title to the user's own
        // reviews.
        if(campName != null) {
            DialogHelper.setupToolbarTitle(getSupportActionBar(), getLayoutInflater(), campName, getResources());
            progressDialog.show();
            CampLoadTask loadTask = new CampLoadTask(this, 100, this);
            loadTask.execute(campId);
        } else {

            DialogHelper.setupToolbarTitle(getSupportActionBar(), getLayoutInflater(), getString(R.string.title_my_reviews), getResources());
            // The network is checked before the connectivity task is started; offline, only a
            // message is shown and the progress dialog never appears.
            boolean isConnected = NetworkUtils.isNetworkConnected(this);
            if(isConnected) {
                progressDialog.show();
                ConnectivityTask task = new ConnectivityTask(this, this, true);
                task.execute();
            } else {
                DialogHelper.showMessage(this, getString(R.string.warning_no_internet_connection_message));
            }
        }

        // premium?
        boolean premiumEnabled = Preferences.getGenericSetting(this, "premium_enabled", Boolean.class, Defaults.defaultFalse);
        // Same every-second-visit ad counter as the prices screen, on the shared
        // "interstitial_ad_counter" key; for example, a stored 3 becomes 4, so an ad is prepared
        // and the counter is reset to 0.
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

        // The banner is added on every visit, outside the premium check above.
        BannerAds.addBanner(this, R.id.mainSurroundLayout, R.id.reviewList, 1, null);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(interstitialAd != null) {
            interstitialAd.showAd();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps a progress dialog that is still showing, for example during a
        // load, from outliving the activity.
        DialogHelper.dismissDialog(progressDialog);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
