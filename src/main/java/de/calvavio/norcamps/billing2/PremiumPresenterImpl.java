/*
 * Drives the premium screen from billing events. attachView stores the view and starts the billing
 * service with this object as callback target, and the request, purchase and consume calls are
 * forwarded to that service. The service answers through the listener callbacks, which recompute
 * and store the premium flag and pass results to the view when one is attached. resume restarts
 * the service and queries purchases again. destroy clears activity, service and view together,
 * which is why the methods check them before use.
 */
package de.calvavio.norcamps.billing2;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import de.calvavio.norcamps.R;
import de.calvavio.norcamps.billing.BillingService;
import de.calvavio.norcamps.gui.DialogHelper;
import de.calvavio.norcamps.r0.Defaults;
import de.calvavio.norcamps.prefs.Preferences;
import de.calvavio.norcamps.util.Logger;
import de.calvavio.norcamps.util.player.PresenterCallbacks;
import de.calvavio.norcamps.util.player.PresenterHost;
import de.calvavio.norcamps.util.player.PresenterLifecycle;

import java.util.List;

public class PremiumPresenterImpl implements PremiumPresenter, BillingService.BillingListener, PresenterCallbacks {
	private static final Logger LOG = Logger.forClass(PremiumPresenterImpl.class);

	private BillingService billingHelper;
	private PremiumView view;
	private Activity activity;

	private PremiumPresenterImpl(Activity activity, BillingService billingHelper) {
		this.activity = activity;
		this.billingHelper = billingHelper;
	}

	/**
	 * Factory in place of the private constructor, so every presenter created here has already
	 * been passed to host.attach before the caller gets it.
	 */
	public static PremiumPresenter create(Activity activity, PresenterHost host, BillingService billingHelper) {
		PremiumPresenterImpl presenter = new PremiumPresenterImpl(activity, billingHelper);
		host.attach(presenter);
        return presenter;
    }

	/**
	 * Stored under premium_enabled, the same key hasPremium2 and WatchlistToggleListener read.
	 */
	private void savePremium(boolean enablePremium) {
		LOG.logFormat("setPremium() entered %s", enablePremium);
		Preferences.setGenericSetting(activity, "premium_enabled", enablePremium);
	}

	/**
	 * Computes the status for the view: 2 for members or when a premium purchase is known. The
	 * flag is rewritten only on the non-member path, so a member's earlier stored value stays as
	 * it was. Example: not a member, hasSubscriptions true and showMessageIfPaid true shows the
	 * success message, stores true and reports 2.
	 */
	private void updatePremiumStatus2(boolean hasSubscriptions, boolean showMessageIfPaid) {
		// Once destroy has cleared the activity, late billing callbacks return here without
		// touching preferences or the view.
		if (this.activity == null) {
			return;
		}

		int premiumStatus;
		if (Preferences.isMember(activity)) {
			LOG.log("updatePremiumStatus() has Premium from member level");
			premiumStatus = 2;
		} else {
			if (hasSubscriptions) {
				onPremiumActivated();
				if (showMessageIfPaid) {
					DialogHelper.showMessage(activity, activity.getString(R.string.disable_ad_successful));
				}
				premiumStatus = 2;
			} else {
				premiumStatus = hasPremium2();
				if (premiumStatus == 1) {
					premiumStatus = 1;
				} else {
					premiumStatus = -1;
				}
			}
			LOG.logFormat("updatePremiumStatus() hasPaidForPremium=%s premiumStatus=%s", hasSubscriptions, premiumStatus);
			// A status of 1 or more is stored as premium; -1 stores false.
			savePremium(premiumStatus >= 1);
		}

		// Before attachView the view is null, so the status is only saved.
		if (view != null) {
			view.showPremiumStatus(premiumStatus);
		}
	}

	@Override
	public void consumePurchases3() {
		try {
			if (billingHelper != null) {
				billingHelper.consumePurchases2();
			}
		} catch(Exception ex) {
			LOG.logError("consumePurchases() consume flow launch failed", ex);
		}
	}

	@Override
	public void onPurchaseResult(final int billingResult) {
		LOG.logFormat("onPurchaseError() billing error %s", billingResult);

		boolean digitalGoodsProcessSuccessful = billingResult == BillingClient.BillingResponseCode.OK;
		updatePremiumStatus2(digitalGoodsProcessSuccessful, false);

		if (!digitalGoodsProcessSuccessful && activity != null) {
			DialogHelper.showMessage(activity, activity.getString(R.string.error_billing_failed));
		}
	}

	@Override
	public void onSkuDetailsFailed() {
		LOG.log("onArticleDataError() entered");
		if (view != null) {
			view.onArticleDataError();
		}
	}

	@Override
	public void startPremiumPurchase2() {
		LOG.log("startPremiumPurchase() entered");
		try {
			if (activity != null && billingHelper != null) {
				billingHelper.launchPurchase2("norcamp.premium", activity);
			}
		} catch(Exception ex) {
			LOG.logError("startPremiumPurchase() purchase flow launch failed", ex);
			FirebaseCrashlytics.getInstance().recordException(ex);
		}
	}

	@Override
	public void destroy() {
		activity = null;
		billingHelper = null;
		view = null;
	}

	@Override
	public PremiumPresenter attachView(PremiumView premiumView) {
		this.view = premiumView;
		if (billingHelper != null) {
            // Passes this presenter as the service's callback target, so results can reach the
            // view just stored.
            billingHelper.startInstance2(this);
		}

		return this;
	}

	@Override
	public void onPurchasesRestored(List<String> ownedItemSkus, boolean isNeedSync) {
		LOG.logFormat("onPurchaseData() billing ownedSKUs %s", ownedItemSkus);
		boolean hasPremium = ownedItemSkus.contains("norcamp.premium")
                || ownedItemSkus.contains("norcamp.disable_advertising");
		updatePremiumStatus2(hasPremium, isNeedSync);
	}

    @Override
    public void onBillingReady() {
        LOG.log("onBillingConnectSuccess() entered");
        if (view != null) {
            view.onBillingConnectSuccess();
        }
    }

    @Override
	public void requestPremiumPrice2() {
		LOG.log("requestPremiumPrice() entered");
		try {
			if (billingHelper != null) {
				billingHelper.requestArticleData2("norcamp.premium");
			}
		} catch(Exception ex) {
			LOG.logError("requestPremiumPrice() failed", ex);
			FirebaseCrashlytics.getInstance().recordException(ex);
		}
	}

	@Override
	public void onSkuDetailsLoaded(final SkuDetails skuDetails) {
		// The price is shown as the already formatted string from SkuDetails; with no view
		// attached nothing happens.
		if (view != null) {
			final String price = skuDetails.getPrice();
			LOG.logFormat("onArticle() price %s", price);
			view.showPrice(price);
		}
	}

	@Override
	public void onBillingSetupFailed() {
		LOG.log("onBillingConnectError() entered");
		if (view != null) {
			view.onBillingConnectError();
		}
	}

	/**
	 * Reads the stored flag, using Defaults.defaultFalse when it is unset, and maps true to 2 and
	 * false to -1.
	 */
	public int hasPremium2() {
		LOG.log("hasPremium() entered");
		final Boolean hasPremium = Preferences.getGenericSetting(this.activity, "premium_enabled", Boolean.class, Defaults.defaultFalse);
		LOG.logFormat("hasPremium() unlimited (true) or false: %s", hasPremium);
		return hasPremium ? 2 : -1;
	}

	/**
	 * Returns nothing; the stored status changes only when a listener callback such as
	 * onPurchasesRestored runs.
	 */
	public void refreshPremiumAsync2() {
		LOG.log("refreshPremiumAsync() entered");
		try {
			if (billingHelper != null) {
                billingHelper.requestPurchaseData2();
			}
		} catch(Exception ex) {
			LOG.logError("refreshPremiumAsync() failed", ex);
			FirebaseCrashlytics.getInstance().recordException(ex);
		}
	}

	@Override
	public void resume() {
		if (billingHelper != null) {
            billingHelper.startInstance2(this);
		}

		refreshPremiumAsync2();
	}

	@Override
	public void pause() {
        // Lifecycle registration is delegated to PresenterLifecycle: start registers, pause
        // unregisters and stop releases this presenter.
        PresenterLifecycle.unregister(this);
	}
	@Override
	public void start() {
        PresenterLifecycle.register(this);
	}
	@Override
	public void stop() {
        PresenterLifecycle.release(this);
	}

	private void onPremiumActivated() {
	}
}
