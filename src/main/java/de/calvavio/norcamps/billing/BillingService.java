package de.calvavio.norcamps.billing;

import android.app.Activity;

import com.android.billingclient.api.SkuDetails;

import java.util.List;

/**
 * Billing for the premium version of the app.
 */
public interface BillingService {
	/**
	 * Consumes every purchase token gathered by earlier purchase queries.
	 */
	public void consumePurchases2();
	public void requestPurchaseData2();
	public void requestArticleData2(String sku);
	/**
	 * Sets the listener and connects if needed; onBillingReady follows on success.
	 */
	public BillingService startInstance2(BillingListener dataListener);
	public void launchPurchase2(String sku, Activity activity);
	
	public interface BillingListener {
		public void onSkuDetailsLoaded(SkuDetails details);
      /** Called if the SKU details could not be loaded. */
		public void onSkuDetailsFailed();
		/**
		 * newlyPurchased is true after a purchase flow and false for a restore query.
		 */
		public void onPurchasesRestored(List<String> purchases, boolean newlyPurchased);
		public void onBillingSetupFailed();
		public void onBillingReady();
		public void onPurchaseResult(int responseCode);
	}
}
