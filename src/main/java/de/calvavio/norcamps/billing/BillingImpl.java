/*
 * Wraps the Play Billing client as one shared instance that loads product details, starts
 * purchases, restores owned products and consumes their tokens, reporting to one BillingListener.
 * startInstance2 must be called first: it registers the listener and connects, and onBillingReady
 * signals that the other calls can be used. Work that finds the service disconnected is queued in
 * pendingJobs and run after connect2 finishes setup, and requests made during a connection attempt
 * share that attempt through the connecting flag. Product details are cached per SKU after one
 * query for both SKUs. Purchases pass a signature check before their SKUs are reported and
 * unacknowledged ones are acknowledged.
 */
package de.calvavio.norcamps.billing;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;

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
public final class BillingImpl implements BillingService, PurchasesUpdatedListener {
	private static final Logger LOG = Logger.forClass(BillingImpl.class);
	private BillingListener listener;
	private static BillingImpl instance;
	/**
	 * The two product IDs queried together whenever details load; a SKU outside this list never
	 * enters the cache.
	 */
	private final List<String> skuIds = Arrays.asList("norcamp.disable_advertising", "norcamp.premium");
	/**
	 * Jobs waiting for a connection; they run in queue order after a successful setup and are
	 * dropped when setup fails.
	 */
	private final Queue<Runnable> pendingJobs = new ConcurrentLinkedQueue<Runnable>();
	/**
	 * Product details by SKU, filled by saveSkuDetails2; a cache hit lets detail requests and
	 * purchases skip a query.
	 */
	private final Map<String, SkuDetails> skuDetailsCache = new HashMap<String, SkuDetails>(1);
	/**
	 * Tokens gathered from each purchase list passed to getOwnedSkus, which consumePurchases2
	 * walks.
	 */
	private final List<String> purchaseTokens = new ArrayList<String>();
	/**
	 * True while startConnection is in progress, so further connect2 calls only queue their job;
	 * volatile so the value cleared by the setup callback is seen by later callers.
	 */
	private volatile boolean connecting = false;
	private final BillingClient billingClient;

	private BillingImpl(Context context) {
		LOG.debug("BillingImpl() created");
		BillingClient.Builder builder = BillingClient.newBuilder(context);
		// This instance receives the client's purchase updates, so purchase results arrive in
		// onPurchasesUpdated.
		builder.setListener(this);
		builder.enablePendingPurchases();
		billingClient = builder.build();
	}
	
	/* BILLING PUBLIC */
	public synchronized static BillingService getInstance2(Context context) {
		LOG.debug("getInstance() entered");
		if (instance==null) {
			instance = new BillingImpl(context.getApplicationContext());
		}
		
		return instance;
	}

	/**
	 * Consumption is asynchronous and its result is only logged, so callers learn nothing of
	 * success or failure.
	 */
	private void consume2(String purchaseToken) {
		LOG.debugFormat("consume() entered: %s", purchaseToken);

		ConsumeParams.Builder builder = ConsumeParams.newBuilder();
		builder.setPurchaseToken(purchaseToken);
		ConsumeParams consumeParams = builder.build();

		ConsumeResponseListener listener = (billingResult, consumedToken) -> LOG.debugFormat("onConsumeResponse() %s", billingResult);

		billingClient.consumeAsync(consumeParams, listener);
	}

	/**
	 * Sends one async consume request per stored token.
	 */
	@Override
	public void consumePurchases2() {
		LOG.debug("consumePurchases() entered");
		for (String purchaseToken : purchaseTokens) {
			consume2(purchaseToken);
		}
	}

	/**
	 * Without a listener the result is ignored. Code 7 reports 0 to the listener, any other
	 * nonzero code reports -1, and 0 passes the purchases on as newly bought.
	 */
	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
		LOG.debugFormat("onPurchasesUpdated() with result: %s %s", billingResult.getResponseCode(), purchases);

		if (listener==null) {
			return;
		} else if (billingResult.getResponseCode()==7) {
			listener.onPurchaseResult(0);
		} else if (billingResult.getResponseCode()!=0) {
			listener.onPurchaseResult(-1);
		} else {
			returnPurchaseData2(billingResult, purchases, true);
		}
	}

	/**
	 * Queries owned purchases synchronously. A -1 result queues a new query after reconnecting;
	 * other results go to handlePurchaseData2, which reports only a zero result.
	 */
	@Override
	public void requestPurchaseData2() {
		LOG.debug("requestPurchaseData() entered");
		Purchase.PurchasesResult result = billingClient.queryPurchases("inapp");

		if (result.getResponseCode()==-1) {
			connect2(this::sendPurchaseDataAfterReconnect);
		} else {
			handlePurchaseData2(result);
		}
	}

	/**
	 * Answers from the cache when it can; otherwise it loads all details first and then sends this
	 * one, reporting onSkuDetailsFailed if the SKU is still absent.
	 */
	@Override
	public void requestArticleData2(final String sku) {
		LOG.debugFormat("requestArticleData() entered: %s", sku);

		if (skuDetailsCache.containsKey(sku)) {
			sendSkuDetail(sku);
		} else {
			queryAllSkuDetails(() -> sendSkuDetailAfterLoad(sku));
		}
	}
	
	/**
	 * Sets the single listener used by every other callback, replacing any earlier one.
	 * onBillingReady fires at once when the client is ready, or after a successful setup.
	 */
	@Override
	public synchronized BillingService startInstance2(BillingListener dataListener) {
		LOG.debug("startInstance() entered");
		if (dataListener==null) {
			throw new NullPointerException("startInstance() dataListener is null");
		}
		
		listener = dataListener;

		if (!billingClient.isReady()) {
			connect2(dataListener::onBillingReady);
		} else {
			listener.onBillingReady();
		}

		return this;
	}

	/**
	 * A purchase needs cached details, so on a miss they are loaded first and the purchase is
	 * launched from the load callback.
	 */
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
		// Details can still be missing if the query did not return this SKU; the listener then
		// gets -1 and no flow is shown.
		SkuDetails skuDetails = skuDetailsCache.get(sku);
		if (skuDetails==null) {
			listener.onPurchaseResult(-1);
			return;
		}

		BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
		builder.setSkuDetails(skuDetails);
		final BillingFlowParams billingFlowParams = builder.build();
		final BillingResult responseCode = billingClient.launchBillingFlow(activity, billingFlowParams);

		// On -1 the same parameters are launched again after reconnecting, and the result of that
		// retry is not checked; any other nonzero code reports -1.
		if (responseCode.getResponseCode()!=0) {
			LOG.debugFormat("launchPurchase() failed with code: %s", responseCode);

			if (responseCode.getResponseCode()==-1) {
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
	 * Queries both known SKUs in one async call. afterSuccess runs only after the results are
	 * stored, and null gives a plain cache refresh.
	 */
	private void queryAllSkuDetails(Runnable afterSuccess) {
		LOG.debug("requestAllArticleData() entered");
		
		SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
		builder.setSkusList(skuIds);
		builder.setType("inapp");
		SkuDetailsParams queryParams = builder.build();
		
		billingClient.querySkuDetailsAsync(queryParams, (result, skuDetailsList) -> onSkuDetailsQueried(queryParams, afterSuccess, result, skuDetailsList));
	}

	private void onSkuDetailsQueried(final SkuDetailsParams queryParams, final Runnable afterSuccess, final BillingResult result, final List<SkuDetails> skuDetailsList) {
		// A -1 result reconnects and repeats the query from the queued job; any other result is
		// stored or reported as a failure.
		if (result.getResponseCode()==-1) {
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

			// A missing SKU is also recorded with Crashlytics as a non-fatal exception before the
			// listener is told.
			com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance()
					.recordException(new IllegalArgumentException("SKU not found: " + sku));

			listener.onSkuDetailsFailed();
		} else {
			listener.onSkuDetailsLoaded(skuDetails);
		}
	}
	
	private void sendSkuDetailAfterLoad(String sku) {
		sendSkuDetail(sku);
	}

	private void saveSkuDetails2(final BillingResult result, final List<SkuDetails> skuDetailsList, Runnable afterSave) {
		LOG.debug("saveSkuDetails() entered");
		// Only a zero code with a list fills the cache, overwriting entries by SKU, and afterSave
		// runs after the whole list is stored. Any failure calls onSkuDetailsFailed, even for a
		// refresh with no afterSave.
		if (result.getResponseCode()==0 && skuDetailsList!=null) {
			for (SkuDetails details : skuDetailsList) {
				skuDetailsCache.put(details.getSku(), details);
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

	/**
	 * Used only by the reconnect retry; the result of this launch is ignored.
	 */
	private void launchBillingFlow(Activity activity, BillingFlowParams billingFlowParams) {
		billingClient.launchBillingFlow(activity, billingFlowParams);
	}

	/** RE-CONNECT HANDLERS */

	private void querySkuDetailsAfterReconnect(final SkuDetailsParams queryParams, final Runnable afterSuccess) {
		// The retried query's result goes straight to saveSkuDetails2, so a second disconnect is
		// reported as a failure and does not reconnect again.
		billingClient.querySkuDetailsAsync(queryParams, (result, skuDetailsList) -> onSkuDetailsSaved2(afterSuccess, result, skuDetailsList));
	}

	private void onSkuDetailsSaved2(Runnable afterSave, final BillingResult result, final List<SkuDetails> skuDetailsList) {
		saveSkuDetails2(result, skuDetailsList, afterSave);
	}
	
	/**
	 * Queues afterSuccess, then starts a connection unless one is already in progress; either way
	 * the job runs once setup succeeds. On success details are refreshed and queued jobs run; on
	 * failure queued jobs are dropped and onBillingSetupFailed is sent.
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
			billingClient.startConnection(new BillingClientStateListener() {

				@Override
				public void onBillingSetupFinished(BillingResult result) {
					// Cleared first so a job run below that calls connect2 can start a new
					// connection.
					connecting = false;
					LOG.debugFormat("onBillingSetupFinished() with Response code: %d %s", result.getResponseCode(), result.getDebugMessage());
					if (result.getResponseCode() == 0) {
						// A refresh with no follow-up job keeps the cache current after each
						// successful connection.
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
				public void onBillingServiceDisconnected() {
					// A lost connection is only logged; the next call that gets -1 reconnects
					// through connect2.
					LOG.debug("onBillingServiceDisconnected() entered");
				}

			});
		} catch (Exception e) {
			// If startConnection throws, the flag is reset so a later call can try again; queued
			// jobs stay queued for a later setup.
			connecting = false;
			com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
		}
	}

	private void sendConnectError2() {
		LOG.debug("sendConnectError() entered");
		if (listener != null)
			listener.onBillingSetupFailed();
	}

	/** PURCHASE DATA HELPER */
	private List<String> getOwnedSkus(List<Purchase> purchaseList) {
		// Returns the SKUs of purchases in state 1 whose signature verifies against the decoded
		// public key, and acknowledges those not yet acknowledged. The token of each purchase is
		// kept for consumption whatever its state.
		LOG.debugFormat("getOwnedSKUs() entered: %s", purchaseList);
		
		if (purchaseList==null || purchaseList.isEmpty()) {
			return Collections.emptyList();
		} else {
			List<String> skuList = new ArrayList<String>(purchaseList.size());
			// The key is decoded once per call, before the loop, and used for each signature
			// check.
			String publicKey = TextCodec.decodeText(TextCodec.xorDecode(EncodedStrings.blobThree));
			for (Purchase purchase : purchaseList) {
				LOG.debugFormat("getOwnedSKUs() purchase found %s", purchase);

				// assemble list of past tokens for consumption
				if (purchase.getPurchaseToken() != null) {
					purchaseTokens.add(purchase.getPurchaseToken());
				}

				if (purchase.getPurchaseState()==1 && PurchaseVerifier.verifySignature(publicKey, purchase.getOriginalJson(), purchase.getSignature())) {
					skuList.addAll(purchase.getSkus());

					if (!purchase.isAcknowledged()) {
						// acknowledge it
						AcknowledgePurchaseParams.Builder builder = AcknowledgePurchaseParams.newBuilder();
						builder.setPurchaseToken(purchase.getPurchaseToken());
						AcknowledgePurchaseParams params = builder.build();

						// Acknowledgement is asynchronous; onAcknowledgeResult retries only after
						// a -1 result.
						billingClient.acknowledgePurchase(params, result -> onAcknowledgeResult(params, result));
					}
				}
			}

			return skuList;
		}
	}

	private void onAcknowledgeResult(final AcknowledgePurchaseParams ackParams, final BillingResult result) {
		LOG.debugFormat("getOwnedSKUs() ack result: %s", result.getResponseCode());

		if (result.getResponseCode()==-1) {
			connect2(() -> retryAcknowledge(ackParams));
		}
	}

	/**
	 * Reports owned SKUs only for a zero result with a listener set. Only this path collects
	 * tokens and acknowledges purchases. afterNewPurchase tells the listener whether the data came
	 * from a fresh purchase or a restore.
	 */
	private void returnPurchaseData2(BillingResult result, List<Purchase> purchaseList, boolean afterNewPurchase) {
		LOG.debugFormat("returnPurchaseData() with: %s", purchaseList);
		if (result.getResponseCode()==0) {
			if (listener!=null) {
				listener.onPurchasesRestored(getOwnedSkus(purchaseList), afterNewPurchase);
			}
		}
	}

	/** PURCHASE DATA HANDLERS */
	private void handlePurchaseData2(Purchase.PurchasesResult result) {
		LOG.debug("handlePurchaseData() entered");
		returnPurchaseData2(result.getBillingResult(), result.getPurchasesList(), false);
	}

	/**
	 * Runs after reconnecting and queries again; the result is reported only if it is zero.
	 */
	private void sendPurchaseDataAfterReconnect() {
		handlePurchaseData2(billingClient.queryPurchases("inapp"));
	}

	private void retryAcknowledge(final AcknowledgePurchaseParams ackParams) {
		// Second and last attempt; its result is only logged.
		billingClient.acknowledgePurchase(ackParams, ackResult -> LOG.debugFormat("getOwnedSKUs() reconnect ack result: %s", ackResult.getResponseCode()));
	}

}
