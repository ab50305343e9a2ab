/*
 * Account hub screen: buttons open the user's data, messages, photos and reviews, a login button
 * switches between login and logout states, and a premium section offers purchase or voucher
 * redemption. onCreate builds a premium presenter bound to this view and the billing instance,
 * starts a connection check that answers through onOnline or onOffline, and starts loading new
 * messages. The premium button is driven only by callbacks: showPremiumStatus either asks for a
 * price or marks premium active and persists that, while showPrice and the billing connect
 * callbacks enable or disable it. The stored premium flag decides on the next creation which click
 * handler the button gets.
 */
package de.calvavio.norcamps;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import de.calvavio.norcamps.billing.BillingImpl;
import de.calvavio.norcamps.q0.Flags;
import de.calvavio.norcamps.dialogs.LoginDialog;
import de.calvavio.norcamps.gui.DialogHelper;
import de.calvavio.norcamps.r0.Defaults;
import de.calvavio.norcamps.r0.MessageStatus;
import de.calvavio.norcamps.prefs.Preferences;
import de.calvavio.norcamps.tasks.account.CheckConnectionTask;
import de.calvavio.norcamps.tasks.account.LogoutTask;
import de.calvavio.norcamps.result.task.LoginTask;
import de.calvavio.norcamps.task.member.LoadMessagesTask;
import de.calvavio.norcamps.ui.NewMessagesListener;
import de.calvavio.norcamps.dialogs2.DialogButtonStyler;
import de.calvavio.norcamps.util.Logger;
import de.calvavio.norcamps.billing2.PremiumPresenter;
import de.calvavio.norcamps.billing2.PremiumPresenterImpl;

import java.util.Arrays;

public class UserAreaActivity extends LifecycleActivity implements LoginTask.LoginListener,
		CheckConnectionTask.ConnectionListener, PremiumPresenter.PremiumView {
	private static final Logger LOG = Logger.forClass(UserAreaActivity.class);



	/**
	 * Looked up in onCreate after the presenter has been created and given this view; its label
	 * and enabled state change only through the presenter and billing callbacks below.
	 */
	private Button premiumButton = null;
	private PremiumPresenter premiumController = null;


	/**
	 * Read back in onCreate, where a true value hides the voucher path and makes the premium
	 * button show a message instead of starting a purchase.
	 */
	private void enablePremium() {
		Preferences.setGenericSetting(this, "premium_enabled", Boolean.TRUE);
	} // enablePremium()



	/**
	 * The View parameter exists only so the method fits View.OnClickListener as a method
	 * reference.
	 */
	@SuppressWarnings("UnusedParameters")
	private void openUserData(final View view) {
		Intent intent = new Intent(this, UserDataActivity.class);
		startActivity(intent);
	} // openUserData()

	@SuppressWarnings("UnusedParameters")
	private void openMessages(final View view) {
		Intent intent = new Intent(this, MessagesActivity.class);
		startActivity(intent);
	} // openMessages()

	@SuppressWarnings("UnusedParameters")
	private void openPhotos(final View view) {
		Intent intent = new Intent(this, UserPhotosActivity.class);
		startActivity(intent);
	} // openPhotos()

	@SuppressWarnings("UnusedParameters")
	private void openReviews(final View view) {
		Intent intent = new Intent(this, CampReviewsActivity.class);
		startActivity(intent);
	} // openReviews()


	@SuppressWarnings("unused")
	private void onRedeemVoucherClick(final View view) {
		showVoucherDialog();
	} // onRedeemVoucherClick()


	@SuppressWarnings("unused")
	private void onBuyPremiumClick(final View view) {
		// Takes the context from the clicked view's parent; the dialog's continue button is the
		// only route to startPremiumPayment.
		Context context = ((View) view.getParent()).getContext();
		DialogHelper.showDialogWithButton(
			context, null,
			context.getString(R.string.buy_premium_dialog),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					startPremiumPayment();
				} // onClick()
			},
			context.getString(R.string.button_continue),
			true, null);
	} // onBuyPremiumClick()


	@SuppressWarnings("unused")
	private void onPremiumAlreadyEnabledClick(final View view) {
		DialogHelper.showMessage(view.getContext(), getString(R.string.premium_already_enabled));
	} // onPremiumAlreadyEnabledClick()


	/**
	 * Reachable only from the consume button, which onCreate shows just when Flags.debugMode is
	 * set.
	 */
	@SuppressWarnings("unused")
	private void onConsumeClick(final View view) {
		premiumController.consumePurchases3();
	} // onConsumeClick()


	/**
	 * The entered text is appended as the code query parameter; dialog and which are unused. If no
	 * installed activity handles ACTION_VIEW for the URI, a long toast is shown instead of
	 * crashing.
	 */
	private void redeemVoucher(final EditText voucherInput, final DialogInterface dialog, final int which) {
		try {
			Uri uri = Uri.parse("https://play.google.com/redeem?code=" + voucherInput.getText().toString());
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		} catch (ActivityNotFoundException activityNotFound) {
			Toast.makeText(this, getString(R.string.could_not_found_play_store), Toast.LENGTH_LONG).show();
		}
	} // redeemVoucher()


	private void showLoginDialog(final View view) {
        LoginDialog f = new LoginDialog();
        f.setLoginListener(this);
        try {
            // FragmentManager throws IllegalStateException when a dialog is shown after state was
            // saved; it is logged so the click does not crash the activity.
            f.show(this.getSupportFragmentManager(), "LoginDialog");
        } catch (final IllegalStateException e) {
            LOG.warn("parent view already gone, dialog will not be opened", e);
        }
    } // showLoginDialog()



	@SuppressWarnings("deprecation")
	@Override
	public void onLoginFinished(final boolean loggedIn) {
		// A failed login changes nothing, so the button keeps its login state and handler.
		if (loggedIn) onOnline();
	} // onLoginFinished()



	@SuppressWarnings("deprecation")
	@Override
	public void onOnline() {
		// Turns the shared login button into a logout button; called after a successful login and
		// by the connection check.
		Button loginButton = findViewById(R.id.loginButton);

		// Online Button Design
		loginButton.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_button_logout), null);
		loginButton.setText(getString(R.string.button_settings_logout));
		loginButton.setEnabled(true);

		// Set Online call
		loginButton.setOnClickListener(this::onLogoutClick);
	} // onOnline()



	private void onLogoutClick(final View view) {
		// The UI switches to offline at once, without waiting for the logout task to finish.
		new LogoutTask(this).execute();
		onOffline();
	} // onLogoutClick()



	@Override
	public void showPrice(final String price) {
		LOG.info("onPremiumPriceUpdate() %s", price);
		// A null price keeps the current label but still enables the button, so a purchase can
		// start without a shown price.
		if (price != null) premiumButton.setText(getString(R.string.button_buy_premium_feaures) + " - " + price);
		premiumButton.setEnabled(true);
	} // showPrice()



	@Override
	public void showPremiumStatus(final int statusCode) {
		LOG.info("onPremiumUpdate() %s", statusCode);
		// A status of -1 requests the price, which returns through showPrice and enables the
		// button; any other value, say 0, persists the premium flag, disables the button, shows
		// the active label and removes its drawables.
		if (statusCode == -1) {
			premiumController.requestPremiumPrice2();
		} else {
			enablePremium();
			premiumButton.setEnabled(false);
			premiumButton.setText(getString(R.string.button_buy_premium_active));
			premiumButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}
	} // showPremiumStatus()



	private void showVoucherDialog() {
		// Builds a dialog with a voucher input; continue passes the text to redeemVoucher and
		// cancel just closes it.
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this); // use Alert Dialog

		final LayoutInflater layoutInflater = getLayoutInflater();
		View dialogView = layoutInflater.inflate(R.layout.dialog_enter_voucher, null);
		alertDialog.setView(dialogView);


		final EditText voucherInput = dialogView.findViewById(R.id.inputVoucher);
		alertDialog.setPositiveButton(getString(R.string.button_continue), (dialogInterface, which) ->
			redeemVoucher(voucherInput, dialogInterface, which)
		);
		alertDialog.setNegativeButton(R.string.button_cancel, (dialog, which) -> {
			dialog.cancel();
		});

		AlertDialog dialog = alertDialog.create();
		// Forces the soft keyboard open so the voucher can be typed right away.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		dialog.getWindow().setBackgroundDrawableResource(R.color.dialog_background_color);
		dialog.setOnShowListener(new DialogButtonStyler(dialog.getContext(), null));
		dialog.show();
	} // showVoucherDialog()


	private void startPremiumPayment() {
		// Disabled first so a second tap cannot start another purchase; showPrice or
		// onBillingConnectSuccess enable it again.
		premiumButton.setEnabled(false);
		premiumController.startPremiumPurchase2();

	} // startPremiumPayment()



	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_area);
		// The presenter must exist and know this view before the button lookups, since its
		// callbacks target premiumButton.
		premiumController = PremiumPresenterImpl.create(this, this, BillingImpl.getInstance2(this));
		premiumController.attachView(this);



		// setup title in toolbar
		DialogHelper.setupToolbarTitle(getSupportActionBar(), getLayoutInflater(),
			getString(R.string.title_user_area), getResources());

		// With no stored member id the offline state is set at once, before the connection check
		// below reports back.
		Integer memberId = Preferences.getGenericSetting(this, "member_id", Integer.class, null);
		if (memberId == null) {
			onOffline();
		}

		// Reports through onOnline or onOffline, which rewrite the login button.
		new CheckConnectionTask(this, this).execute();


		// check status
		Boolean premiumEnabled = Preferences.getGenericSetting(this, "premium_enabled", Boolean.class, Defaults.defaultFalse);


		// OnClick Actions for Buttons
		Button myDataButton = findViewById(R.id.myDataButton);
		myDataButton.setOnClickListener(this::openUserData);

		Button messagesButton = findViewById(R.id.messagesButton);
		messagesButton.setOnClickListener(this::openMessages);

		Button photosButton = findViewById(R.id.myPhotosButton);
		photosButton.setOnClickListener(this::openPhotos);

		Button reviewsButton = findViewById(R.id.myReviewsButton);
		reviewsButton.setOnClickListener(this::openReviews);

		premiumButton = findViewById(R.id.buyPremiumButton);
		Button voucherButton = findViewById(R.id.redeemVoucherButton);

		// The stored flag defaults to false, so a fresh install shows the voucher button and wires
		// the purchase dialog.
		if (!premiumEnabled) {
			voucherButton.setVisibility(View.VISIBLE);
			voucherButton.setOnClickListener(this::onRedeemVoucherClick);

			premiumButton.setOnClickListener(this::onBuyPremiumClick);
		} else {
			premiumButton.setOnClickListener(this::onPremiumAlreadyEnabledClick);
		}

		// The consume button stays hidden unless the build runs with the debug flag.
		if(Flags.debugMode){
			Button consumeButton = findViewById(R.id.consumeButton);
			consumeButton.setVisibility(View.VISIBLE);
			consumeButton.setOnClickListener(this::onConsumeClick);
		}

		// load messages
		new LoadMessagesTask(
			this,
			new NewMessagesListener(this, getSupportFragmentManager(), true),
			100, 0, Arrays.asList(MessageStatus.NEW.getValue())
		).execute();

	} // onCreate()



	@Override
	public void onDestroy() {
		super.onDestroy();
	} // onDestroy



	@Override
	protected void onStop() {
		super.onStop();
	} // onStop()



	@Override
	public void onBillingConnectSuccess() {
		LOG.debug("onPremiumPayDisabled()");
		// Enables the button only when it is currently disabled, so an already enabled button is
		// left untouched.
		if (premiumButton != null && !premiumButton.isEnabled()) premiumButton.setEnabled(true);
	} // onBillingConnectSuccess()



	@Override
	public void onBillingConnectError() {
		LOG.debug("onPremiumPayDisabled()");
		// Disables purchases while billing is unreachable; the null check covers callbacks
		// arriving before onCreate has looked up the button.
		if (premiumButton != null && premiumButton.isEnabled()) premiumButton.setEnabled(false);
	} // onBillingConnectError()



	@Override
	public void onArticleDataError() {
		// Only logs; the premium button keeps its state.
		LOG.debug("onPremiumPriceError()");
	} // onArticleDataError()



	@SuppressWarnings("deprecation")
	@Override
	public void onOffline() {
		// Restores the login look and routes clicks to the login dialog; used when no member id is
		// stored, on connection failure and on logout.
		Button loginButton = findViewById(R.id.loginButton);

		// Offline Button Design
		loginButton.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_button_login), null);
		loginButton.setText(getString(R.string.button_login));
		loginButton.setEnabled(true);

		// Set login call
		loginButton.setOnClickListener(this::showLoginDialog);
	} // onOffline()
} // class UserAreaActivity
