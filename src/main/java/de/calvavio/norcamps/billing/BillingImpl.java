package de.calvavio.norcamps.billing;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.a;
import com.android.billingclient.api.c_2;
import com.android.billingclient.api.e_2;
import com.android.billingclient.api.f_2;
import com.android.billingclient.api.h;
import com.android.billingclient.api.i;
import com.android.billingclient.api.j;
import com.android.billingclient.api.k;
import com.android.billingclient.api.l;

import de.calvavio.norcamps.r0.EncodedStrings;
import de.calvavio.norcamps.util.Logger;
import de.calvavio.norcamps.util.TextCodec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Billing for the paid version.
 */
public final class BillingImpl implements BillingService, k {
	private static final Logger LOG = Logger.forClass(BillingImpl.class);
	private BillingListener listener;
	/**
	 * Single shared instance, built from the application context so no Activity is kept.
	 */
	private static BillingImpl instance;
	private final List<String> skuIds = Arrays.asList("norcamp.disable_advertising", "norcamp.premium");
	/**
	 * Jobs waiting for a connection; they run in order after a successful setup and are dropped on
	 * failure.
	 */
	private final Queue<Runnable> pendingJobs = new ConcurrentLinkedQueue<Runnable>();
	private final Map<String, SkuDetails> skuDetailsCache = new HashMap<String, SkuDetails>(1);
	/**
	 * Filled by getOwnedSkus and never cleared, so a token can be added and consumed more than
	 * once.
	 */
	private final List<String> purchaseTokens = new ArrayList<String>();
	private volatile boolean connecting = false;
	private final c_2 billingClient;

	private BillingImpl(Context context) {
		LOG.debug("BillingImpl() created");
		c_2.a builder = c_2.e(context);
		builder.c(this);
		builder.b();
		billingClient = builder.a();
	}
	
	/* BILLING PUBLIC */
	public synchronized static BillingService getInstance2(Context context) {
		LOG.debug("getInstance() entered");
		if (instance==null) {
			instance = new BillingImpl(context.getApplicationContext());
		}
		
		return instance;
	}

	private void consume2(String purchaseToken) {
		LOG.debugFormat("consume() entered: %s", purchaseToken);

		i.a builder = i.b();
		builder.b(purchaseToken);
		i consumeParams = builder.a();

		j listener = (billingResult, consumedToken) -> LOG.debugFormat("onConsumeResponse() %s", billingResult);

		billingClient.b(consumeParams, listener);
	}

	@Override
	public void consumePurchases2() {
		LOG.debug("consumePurchases() entered");
		for (String purchaseToken : purchaseTokens) {
			consume2(purchaseToken);
		}
	}

	@Override
	public void b(h billingResult, List<Purchase> purchases) {
		LOG.debugFormat("onPurchasesUpdated() with result: %s %s", billingResult.b(), purchases);

		if (listener==null) {
			return;
		} else if (billingResult.b()==7) {
			listener.onPurchaseResult(0);
		} else if (billingResult.b()!=0) {
			listener.onPurchaseResult(-1);
		} else {
			returnPurchaseData2(billingResult, purchases, true);
		}
	}

	@Override
	public void requestPurchaseData2() {
		LOG.debug("requestPurchaseData() entered");
		// A result code of -1 means the service is disconnected; the query is redone after
		// reconnecting.
		Purchase.a result = billingClient.f("inapp");

		if (result.c()==-1) {
			connect2(this::sendPurchaseDataAfterReconnect);
		} else {
			handlePurchaseData2(result);
		}
	}

	@Override
	public void requestArticleData2(final String sku) {
		LOG.debugFormat("requestArticleData() entered: %s", sku);

		if (skuDetailsCache.containsKey(sku)) {
			sendSkuDetail(sku);
		} else {
			// On a cache miss all SKUs are fetched at once and the cache is checked again
			// afterwards.
			queryAllSkuDetails(() -> sendSkuDetailAfterLoad(sku));
		}
	}
	
	@Override
	public synchronized BillingService startInstance2(BillingListener dataListener) {
		LOG.debug("startInstance() entered");
		// A null listener is refused here because later callbacks call it without checks.
		if (dataListener==null) {
			throw new NullPointerException("startInstance() dataListener is null");
		}
		
		listener = dataListener;

		if (!billingClient.c()) {
			connect2(dataListener::onBillingReady);
		} else {
			listener.onBillingReady();
		}

		return this;
	}

	@Override
	public void launchPurchase2(String sku, final Activity activity) {
		LOG.debugFormat("launchPurchase() entered: %s", sku);
		if (skuDetailsCache.containsKey(sku)) {
			launchPurchaseInternal(sku, activity);
		} else {
			queryAllSkuDetails(() -> launchPurchaseAfterLoad(sku, activity));
		}
	}

	/* BILLING INTERNAL */
	private void launchPurchaseInternal(final String sku, final Activity activity) {
		LOG.debugFormat("launchPurchaseIntern() entered: %s", sku);
		SkuDetails skuDetails = skuDetailsCache.get(sku);
		// Details can still be missing after a successful query, such as when the SKU is not in
		// skuIds; this is reported as a failed purchase.
		if (skuDetails==null) {
			listener.onPurchaseResult(-1);
			return;
		}

		f_2.a builder = f_2.b();
		builder.b(skuDetails);
		final f_2 billingFlowParams = builder.a();
		final h responseCode = billingClient.d(activity, billingFlowParams);

		if (responseCode.b()!=0) {
			LOG.debugFormat("launchPurchase() failed with code: %s", responseCode);

			// On disconnect the flow is started again after reconnecting, but that second
			// attempt's result is not checked.
			if (responseCode.b()==-1) {
				connect2(() -> launchBillingFlow(activity, billingFlowParams));
			} else {
				listener.onPurchaseResult(-1);
			}
		}
	}

	private void launchPurchaseAfterLoad(final String sku, final Activity activity) {
		launchPurchaseInternal(sku, activity);
	}
	
	/**
	 * Queries details for every SKU in skuIds, and afterSuccess runs only when the query succeeds.
	 */
	private void queryAllSkuDetails(Runnable afterSuccess) {
		LOG.debug("requestAllArticleData() entered");
		
		l.a builder = l.c();
		builder.b(skuIds);
		builder.c("inapp");
		l queryParams = builder.a();
		
		billingClient.g(queryParams, (result, skuDetailsList) -> onSkuDetailsQueried(queryParams, afterSuccess, result, skuDetailsList));
	}

	private void onSkuDetailsQueried(final l queryParams, final Runnable afterSuccess, final h result, final List<SkuDetails> skuDetailsList) {
		// A disconnect triggers one retry after reconnecting; the retry stores the result without
		// reconnecting again, so it cannot loop.
		if (result.b()==-1) {
			connect2(() -> querySkuDetailsAfterReconnect(queryParams, afterSuccess));
		} else {
			saveSkuDetails2(result, skuDetailsList, afterSuccess);
		}
	}

	/**
	 * Send SKU details back to the listener.
	 * @param sku the SKU to send back
	 */
	private void sendSkuDetail(String sku) {
		LOG.debugFormat("requestArticleData() entered: %s", sku);
		SkuDetails skuDetails = skuDetailsCache.get(sku);
		
		if (skuDetails==null) {
			LOG.debugFormat("sendSKUDetailResponse() SKU not found: %s", sku);

			// A missing SKU is recorded as a non-fatal error in Crashlytics before the listener is
			// told.
			com.google.firebase.crashlytics.c_2.a()
					.d(new IllegalArgumentException("SKU not found: " + sku));

			listener.onSkuDetailsFailed();
		} else {
			listener.onSkuDetailsLoaded(skuDetails);
		}
	}
	
	private void sendSkuDetailAfterLoad(String sku) {
		sendSkuDetail(sku);
	}

	private void saveSkuDetails2(final h result, final List<SkuDetails> skuDetailsList, Runnable afterSave) {
		LOG.debug("saveSkuDetails() entered");
		if (result.b()==0 && skuDetailsList!=null) {
			for (SkuDetails details : skuDetailsList) {
				// Keyed by the SKU id, so a later query replaces older details for the same SKU.
				skuDetailsCache.put(details.b(), details);
			}
			
			if (afterSave != null) {
				afterSave.run();
			}
		} else {
			LOG.warnFormat("saveSkuDetails() getting skuDetails failed: %s", result);
			if (listener!=null)
				listener.onSkuDetailsFailed();
		}
	}

	private void launchBillingFlow(Activity activity, f_2 billingFlowParams) {
		billingClient.d(activity, billingFlowParams);
	}

	/** RE-CONNECT HANDLERS */

	private void querySkuDetailsAfterReconnect(final l queryParams, final Runnable afterSuccess) {
		billingClient.g(queryParams, (result, skuDetailsList) -> onSkuDetailsSaved2(afterSuccess, result, skuDetailsList));
	}

	private void onSkuDetailsSaved2(Runnable afterSave, final h result, final List<SkuDetails> skuDetailsList) {
		saveSkuDetails2(result, skuDetailsList, afterSave);
	}
	
	/**
	 * Queues the job and starts at most one connection at a time; calls made while connecting only
	 * add their job.
	 */
	private void connect2(Runnable afterSuccess) {
		LOG.debug("connect() entered");
		if (afterSuccess!=null) {
			pendingJobs.offer(afterSuccess);
		}

		if (connecting) {
			LOG.debug("connect() still running");
			return;
		}

		connecting = true;

		try {
			billingClient.h(new e_2() {

				@Override
				public void a(h result) {
					// Cleared before running jobs so that a job that needs to reconnect again is
					// not just queued.
					connecting = false;
					LOG.debugFormat("onBillingSetupFinished() with Response code: %d %s", result.b(), result.a());
					if (result.b() == 0) {
						// Warms the SKU cache after each successful connect, with no follow-up
						// job.
						queryAllSkuDetails(null);
						Runnable job;
						while ((job = pendingJobs.poll()) != null) {
							LOG.debug("onBillingSetupFinished() running success job");
							job.run();
						}

					} else {
						LOG.debug("onBillingSetupFinished() billing setup failed");
						pendingJobs.clear();
						sendConnectError2();
					}
				}

				@Override
				public void b() {
					LOG.debug("onBillingServiceDisconnected() entered");
				}

			});
		} catch (Exception e) {
			// If starting the connection throws, the flag is reset so later calls can retry, but
			// the queued jobs stay until the next setup finishes.
			connecting = false;
			com.google.firebase.crashlytics.c_2.a().d(e);
		}
	}

	private void sendConnectError2() {
		LOG.debug("sendConnectError() entered");
		if (listener != null)
			listener.onBillingSetupFailed();
	}

	/** PURCHASE DATA HELPER */
	private List<String> getOwnedSkus(List<Purchase> purchaseList) {
		LOG.debugFormat("getOwnedSKUs() entered: %s", purchaseList);
		
		if (purchaseList==null || purchaseList.isEmpty()) {
			return Collections.emptyList();
		} else {
			List<String> skuList = new ArrayList<String>(purchaseList.size());
			String publicKey = TextCodec.decodeText(TextCodec.xorDecode(EncodedStrings.blobThree));
			for (Purchase purchase : purchaseList) {
				LOG.debugFormat("getOwnedSKUs() purchase found %s", purchase);

				// assemble list of past tokens for consumption
				if (purchase.c() != null) {
					purchaseTokens.add(purchase.c());
				}

				// Only purchased items (state 1) with a valid signature count as owned.
				if (purchase.b()==1 && PurchaseVerifier.verifySignature(publicKey, purchase.a(), purchase.d())) {
					skuList.addAll(purchase.e());

					// Purchases that are not yet acknowledged are acknowledged here; on a
					// disconnect this is retried once after reconnecting.
					if (!purchase.f()) {
						// acknowledge it
						a.a_2 builder = a.b();
						builder.b(purchase.c());
						a params = builder.a();

						billingClient.a(params, result -> onAcknowledgeResult(params, result));
					}
				}
			}

			return skuList;
		}
	}

	private void onAcknowledgeResult(final a ackParams, final h result) {
		LOG.debugFormat("getOwnedSKUs() ack result: %s", result.b());

		if (result.b()==-1) {
			connect2(() -> retryAcknowledge(ackParams));
		}
	}

	private void returnPurchaseData2(h result, List<Purchase> purchaseList, boolean afterNewPurchase) {
		LOG.debugFormat("returnPurchaseData() with: %s", purchaseList);
		// Non-zero results are dropped without telling the listener.
		if (result.b()==0) {
			if (listener!=null) {
				listener.onPurchasesRestored(getOwnedSkus(purchaseList), afterNewPurchase);
			}
		}
	}

	/** PURCHASE DATA HANDLERS */
	private void handlePurchaseData2(Purchase.a result) {
		LOG.debug("handlePurchaseData() entered");
		returnPurchaseData2(result.a(), result.b(), false);
	}

	private void sendPurchaseDataAfterReconnect() {
		handlePurchaseData2(billingClient.f("inapp"));
	}

	private void retryAcknowledge(final a ackParams) {
		billingClient.a(ackParams, ackResult -> LOG.debugFormat("getOwnedSKUs() reconnect ack result: %s", ackResult.b()));
	}

}
