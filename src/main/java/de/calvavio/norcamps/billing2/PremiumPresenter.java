/*
 * Contract between a premium screen and its presenter: the presenter asks for the price, starts
 * and consumes purchases, and reports billing outcomes back through PremiumView.
 */
package de.calvavio.norcamps.billing2;

public interface PremiumPresenter {
	PremiumPresenter attachView(PremiumView premiumView);

	void requestPremiumPrice2();

	void startPremiumPurchase2();

	void consumePurchases3();

	interface PremiumView {
        void onBillingConnectSuccess();

        void onBillingConnectError();

        void showPrice(String formattedPrice);

        void onArticleDataError();

        void showPremiumStatus(int premiumStatus);
	}
}
