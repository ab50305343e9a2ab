/*
 * Robolectric tests run the account area's jobs (log in, log out, registration, password reset,
 * member data, photos, messages and premium) against the backend that the system properties
 * norcamps.api_url and norcamps.upload_url point to. Tests reach dialogs either by DialogFragment
 * tag (dialog) or as the newest alert still showing (alertDialog, alertText), and they check both
 * the screen and the server's state, read through ApiClient or GET /state. Where the login screen
 * is not what is being tested, logInDirectly signs in through AccountService instead. alertText
 * presses OK on the message it reads, so the next call finds the message beneath it.
 */
package de.calvavio.norcamps;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import de.calvavio.norcamps.api.ApiClient;
import de.calvavio.norcamps.api.account.AccountService;
import de.calvavio.norcamps.api.camp.CampSummary;
import de.calvavio.norcamps.exception.ApiException;
import de.calvavio.norcamps.prefs.AppPreferences;
import de.calvavio.norcamps.prefs.Preferences;
import de.calvavio.norcamps.testutil.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The user area's jobs, run as a user runs them against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UserAreaJobsTest {
	/**
	 * This is the account the backend already knows: logging in with it stores member_id 1, and
	 * the password-reset test treats it as the known address.
	 */
	private static final String EMAIL = "camper@norcamps.test", PASSWORD = "camp1234";
	/**
	 * The context is set by Host.prepare before every test and used for direct ApiClient calls.
	 */
	private Context context;

	@Before
	public void setUp() throws Exception {
		context = Host.prepare();
		Host.logOut(context); // no session or stored login left over from another test
	}

	@Test
	public void logInChecksFieldsAndServerThenSwitchesToMember() {
		UserAreaActivity activity = Robolectric.buildActivity(UserAreaActivity.class).setup().get();
		Host.settle();
		Button loginButton = activity.findViewById(R.id.loginButton);
		assertEquals(activity.getString(R.string.button_login), loginButton.getText().toString());

		loginButton.performClick();
		Host.settle();
		AlertDialog login = dialog(activity, "LoginDialog");
		// With both fields empty, the login button yields the missing-field message.
		login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
		assertEquals(activity.getString(R.string.error_missing_input_field), alertText());

		// A wrong password yields the server's wrong-login message, and member_id stays unset.
		fill(login, EMAIL, "wrong");
		Host.settle();
		assertEquals(activity.getString(R.string.api_response_wrong_login), alertText());
		assertNull(Preferences.getGenericSetting(activity, "member_id", Integer.class, null));

		fill(login, EMAIL, PASSWORD);
		Host.settle();
		// A successful login stores member_id and also keeps email and password in AppPreferences,
		// which later serve to log in again without the dialog.
		assertEquals(Integer.valueOf(1), Preferences.getGenericSetting(activity, "member_id", Integer.class, null));
		AppPreferences stored = new AppPreferences(activity);
		assertEquals(EMAIL, stored.getString("email", null));
		assertEquals(PASSWORD, stored.getString("password", null));
		// The same button now reads as log out, which is how the screen marks the logged-in state.
		assertEquals(activity.getString(R.string.button_settings_logout), loginButton.getText().toString());

		activity.findViewById(R.id.messagesButton).performClick();
		assertEquals(MessagesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.findViewById(R.id.myPhotosButton).performClick();
		assertEquals(UserPhotosActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.findViewById(R.id.myReviewsButton).performClick();
		assertEquals(CampReviewsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void logOutSwitchesBackAndStoredCredentialsLogInAgain() throws Exception {
		UserAreaActivity activity = userAreaLoggedIn();
		Button loginButton = activity.findViewById(R.id.loginButton);
		loginButton.performClick();
		Host.settle();
		assertEquals(activity.getString(R.string.button_login), loginButton.getText().toString());
		// check_login must throw after log out, which shows the server session ended and not only
		// the label.
		try {
			ApiClient.send(context, "access.check_login", null);
			fail("session still alive after log out");
		} catch (ApiException expected) {
		}

		// my data checks the session; it is gone, so the stored credentials log in again
		activity.findViewById(R.id.myDataButton).performClick();
		// The intent that My data started is replayed into UserDataActivity, which runs its
		// session check on start.
		UserDataActivity data = Robolectric.buildActivity(UserDataActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		Host.settle();
		assertEquals(EMAIL, ((EditText) data.findViewById(R.id.emailInput)).getText().toString());
		// This call succeeds without throwing, because the stored credentials opened a new
		// session.
		ApiClient.send(context, "access.check_login", null);
	}

	@Test
	public void registerChecksTermsAndFieldsThenLogsTheNewMemberIn() throws Exception {
		UserAreaActivity activity = Robolectric.buildActivity(UserAreaActivity.class).setup().get();
		Host.settle();
		activity.findViewById(R.id.loginButton).performClick();
		Host.settle();
		dialog(activity, "LoginDialog").findViewById(R.id.registerButton).performClick();
		Host.settle();
		AlertDialog register = dialog(activity, "RegisterDialog");

		register.findViewById(R.id.openTermsOfUseButton).performClick();
		Host.settle();
		AlertDialog terms = dialog(activity, "TermsOfUseDialog");
		// The terms dialog loads the terms URL in its WebView.
		assertEquals(activity.getString(R.string.url_terms), shadowOf((WebView) terms.findViewById(R.id.webView)).getLastLoadedUrl());
		terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();

		register.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
		// Without the terms checkbox ticked, the terms error comes before any field check.
		assertEquals(activity.getString(R.string.terms_of_use_error), alertText());
		((CheckBox) register.findViewById(R.id.termsOfUseInput)).setChecked(true);
		// A name built from the current time makes the address new on every run, so registration
		// is not refused as a duplicate.
		String name = "hiker" + System.currentTimeMillis();
		((EditText) register.findViewById(R.id.emailInput)).setText(name + "@norcamps.test");
		((EditText) register.findViewById(R.id.passwordInput)).setText("secret1");
		register.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
		// With the nickname still empty, the missing-field message follows.
		assertEquals(activity.getString(R.string.error_missing_input_field), alertText());

		((EditText) register.findViewById(R.id.nicknameInput)).setText(name);
		register.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
		assertEquals(activity.getString(R.string.registration_successful_hint), alertText());
		assertEquals(activity.getString(R.string.button_settings_logout), ((Button) activity.findViewById(R.id.loginButton)).getText().toString());
		assertEquals(name, Preferences.getGenericSetting(activity, "member_nick", String.class, null));
		// The server holds the new member's address under the key "em".
		assertEquals(name + "@norcamps.test", ApiClient.send(context, "member.get.data", null).getString("em"));
	}

	@Test
	public void resetPasswordAnswersUnknownAndKnownAddresses() {
		UserAreaActivity activity = Robolectric.buildActivity(UserAreaActivity.class).setup().get();
		Host.settle();
		// An unknown address and a known one get different answers, each read from the shown
		// alert.
		assertEquals(activity.getString(R.string.api_response_unknown_email), resetPassword(activity, "nobody@norcamps.test"));
		assertEquals(activity.getString(R.string.password_reset_mail_successful_hint), resetPassword(activity, EMAIL));
	}

	@Test
	public void errorReplyWithoutCodeIsShownOnLoginRegisterAndReset() {
		UserAreaActivity activity = Robolectric.buildActivity(UserAreaActivity.class).setup().get();
		Host.settle();
		String api = System.getProperty("norcamps.api_url"), error = activity.getString(R.string.api_response_default);
		// Only the path changes, so the host still answers; the finally block restores the
		// property, and later tests reach the normal endpoint again.
		System.setProperty("norcamps.api_url", api.replace("/api/json.php", "/api/gone.php")); // the stand-in answers "not found": no code
		try {
			activity.findViewById(R.id.loginButton).performClick();
			Host.settle();
			AlertDialog login = dialog(activity, "LoginDialog");
			fill(login, EMAIL, PASSWORD);
			Host.settle();
			assertEquals(error, alertText());
			// After the error the login dialog stays open, so the user can try again.
			assertTrue(login.isShowing());

			login.findViewById(R.id.registerButton).performClick();
			Host.settle();
			AlertDialog register = dialog(activity, "RegisterDialog");
			((CheckBox) register.findViewById(R.id.termsOfUseInput)).setChecked(true);
			((EditText) register.findViewById(R.id.emailInput)).setText("gone@norcamps.test");
			((EditText) register.findViewById(R.id.nicknameInput)).setText("gone");
			((EditText) register.findViewById(R.id.passwordInput)).setText("secret1");
			register.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Host.settle();
			assertEquals(error, alertText());
			assertTrue(register.isShowing());

			assertEquals(error, resetPassword(activity, EMAIL));
		} finally {
			System.setProperty("norcamps.api_url", api);
		}
	}

	@Test
	public void myDataAsksForLoginFillsTheFormAndSavesChanges() throws Exception {
		String name = "walker" + System.currentTimeMillis(), email = name + "@norcamps.test";
		// The member is registered straight through the API with a unique name, so the screen
		// starts with no session.
		ApiClient.send(context, "register.register_member", new JSONObject().put("email", email).put("nickname", name).put("password", "secret2"));
		// UserDataActivity opens its login dialog because no one is logged in.
		UserDataActivity activity = Robolectric.buildActivity(UserDataActivity.class).setup().get();
		Host.settle();
		fill(dialog(activity, "LoginDialog"), email, "secret2");
		Host.settle();
		EditText nickname = activity.findViewById(R.id.nicknameInput);
		assertEquals(email, ((EditText) activity.findViewById(R.id.emailInput)).getText().toString());
		assertEquals(name, nickname.getText().toString());
		// A newly registered member starts with the newsletter unticked.
		assertFalse(((CheckBox) activity.findViewById(R.id.newsletterInput)).isChecked());

		nickname.setText(name + "x");
		((CheckBox) activity.findViewById(R.id.newsletterInput)).setChecked(true);
		activity.findViewById(R.id.saveButton).performClick();
		Host.settle();
		// The saved nickname is also written to the member_nick setting.
		assertEquals(name + "x", Preferences.getGenericSetting(activity, "member_nick", String.class, null));
		((EditText) activity.findViewById(R.id.emailInput)).setText(EMAIL); // another member's address: refused
		activity.findViewById(R.id.saveButton).performClick();
		Host.settle();
		// After the refused change, user_email still holds the member's own address.
		assertEquals(email, Preferences.getGenericSetting(activity, "user_email", String.class, null));

		// A fresh screen shows the saved nickname and newsletter choice.
		UserDataActivity again = Robolectric.buildActivity(UserDataActivity.class).setup().get();
		Host.settle();
		assertEquals(name + "x", ((EditText) again.findViewById(R.id.nicknameInput)).getText().toString());
		assertTrue(((CheckBox) again.findViewById(R.id.newsletterInput)).isChecked());
	}

	@Test
	public void myPhotosListOpenAndDelete() throws Exception {
		logInDirectly();
		// Two photos are uploaded to camp 103, so they are the newest rows at the top of the list.
		int uploaded = uploadPhoto(103), second = uploadPhoto(103);
		UserPhotosActivity activity = Robolectric.buildActivity(UserPhotosActivity.class).setup().get();
		Host.settle();
		ListView list = activity.findViewById(R.id.photoList);
		// The adapter is set only after the list loads, so the test waits for it before reading
		// rows.
		settleUntil(() -> list.getAdapter() != null);
		// populateItems lays out every adapter row as a child view, so getChildAt works for every
		// position.
		shadowOf(list).populateItems();
		int seeded = rowOf(list, R.id.campName, "Fjordkanten Camping"); // photo 702, uploaded 2024-07-16, published
		View row = list.getChildAt(seeded);
		// The seeded photo's status text reads status_1, and the row shows it with the status
		// label prefixed.
		assertEquals(activity.getString(R.string.status) + ": " + activity.getString(R.string.status_1),
				((TextView) row.findViewById(R.id.photoStatus)).getText().toString());
		ImageView thumbnail = row.findViewById(R.id.photoImageView);
		settleUntil(() -> thumbnail.getDrawable() instanceof BitmapDrawable); // ImageLoader runs on its own threads
		assertTrue("thumbnail not loaded", thumbnail.getDrawable() instanceof BitmapDrawable);

		thumbnail.performClick();
		Intent photos = shadowOf(activity).getNextStartedActivity();
		assertEquals(CampPhotosActivity.class.getName(), photos.getComponent().getClassName());
		// start_pos is the tapped row's index, and the URL and date arrays hold one entry per list
		// row.
		assertEquals(seeded, photos.getIntExtra("start_pos", -1));
		assertTrue(photos.getStringArrayExtra("start_photo_urls")[seeded].endsWith("/img/photo/702"));
		assertEquals(list.getCount(), photos.getStringArrayExtra("start_photo_dates").length);

		row.findViewById(R.id.openDetails).performClick();
		Intent details = shadowOf(activity).getNextStartedActivity();
		assertEquals(CampDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals(101, details.getIntExtra("id", 0));
		assertEquals("Fjordkanten Camping", details.getStringExtra("name"));
		assertTrue(details.getBooleanExtra("opened_from_user_area", false));

		int count = list.getCount();
		assertEquals("Trollvegen Bobilplass", ((TextView) list.getChildAt(0).findViewById(R.id.campName)).getText().toString()); // newest: the uploads
		// The second delete is requested before the first is confirmed; each confirmation takes
		// the newest alert still showing.
		list.getChildAt(0).findViewById(R.id.removePhoto).performClick();
		Host.settle();
		alertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // android "yes"
		list.getChildAt(1).findViewById(R.id.removePhoto).performClick(); // the other upload, before the first delete is answered
		alertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
		// Both deletes must take effect, leaving the list two rows shorter.
		assertEquals(count - 2, list.getCount());
		JSONArray kept = ApiClient.send(context, "member.get.photos", null).getJSONArray("photos");
		// The trailing comma stops id 12 from matching 123 inside the JSON text.
		assertFalse(kept.toString().contains("\"id\":" + uploaded + ",") || kept.toString().contains("\"id\":" + second + ","));
		for (int i = 0; i < list.getCount(); i++) { // the list shows the photos the server keeps
			assertEquals(kept.getJSONObject(i).getInt("id"), ((CampSummary) list.getItemAtPosition(i)).getId().intValue());
		}
	}

	@Test
	public void messagesListOpenMarksReadAndDeleteRemoves() throws Exception {
		logInDirectly();
		// The controller is kept so the screen can be recreated later in this test.
		ActivityController<MessagesActivity> screen = Robolectric.buildActivity(MessagesActivity.class).setup();
		MessagesActivity activity = screen.get();
		Host.settle();
		ListView list = activity.findViewById(R.id.messageList);
		settleUntil(() -> list.getAdapter() != null);
		shadowOf(list).populateItems();
		rowOf(list, R.id.subject, "Thank you for your review"); // the member's own message is listed too
		int welcome = rowOf(list, R.id.subject, "Welcome");
		TextView subject = list.getChildAt(welcome).findViewById(R.id.subject);
		// A new message's subject carries a StyleSpan, which is how the list marks it unread.
		assertTrue("new message not bold", bold(subject));
		long id = welcomeId();

		list.getChildAt(welcome).findViewById(R.id.textCell).performClick();
		Host.settle();
		assertEquals("Welcome", ((TextView) dialog(activity, "NewMessagesDialog").findViewById(R.id.subject)).getText().toString());
		// Opening the message sets its server status to 3.
		assertEquals(3, messageStatus(id));
		dialog(activity, "NewMessagesDialog").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.settle();

		int count = list.getCount();
		list.getChildAt(welcome).findViewById(R.id.removeMessage).performClick();
		Host.settle();
		alertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
		assertEquals(count - 1, list.getCount());
		// Deleting the message sets its server status to 2, and it disappears from the list.
		assertEquals(2, messageStatus(id));

		// a message open when the screen is made anew (turned): its dialog comes back without the message, and reply does nothing
		shadowOf(list).populateItems();
		list.getChildAt(0).findViewById(R.id.textCell).performClick();
		Host.settle();
		screen.recreate();
		Host.settle();
		dialog(screen.get(), "NewMessagesDialog").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
		// After recreation, reply finds no message to answer, so no ReportDialog is added.
		assertNull(screen.get().getSupportFragmentManager().findFragmentByTag("ReportDialog"));
	}

	@Test
	public void newMessagesPageOnTheAccountScreenAndReplySendsAReport() throws Exception {
		logInDirectly();
		ApiClient.send(context, "message.set_message_status", new JSONObject().put("member_message_id", 901).put("status", 0)); // new again
		UserAreaActivity activity = Robolectric.buildActivity(UserAreaActivity.class).setup().get();
		Host.settle();
		// With a new message waiting, the account screen opens this dialog without any click.
		AlertDialog messages = dialog(activity, "NewMessagesDialog");
		Button next = messages.findViewById(R.id.next), prev = messages.findViewById(R.id.prev);
		assertEquals("Welcome", ((TextView) messages.findViewById(R.id.subject)).getText().toString());
		// On the first page prev is disabled; after next it is enabled.
		assertFalse(prev.isEnabled());
		next.performClick();
		Host.settle();
		assertEquals("Thank you for your review", ((TextView) messages.findViewById(R.id.subject)).getText().toString());
		assertTrue(prev.isEnabled());
		assertEquals(3, messageStatus(welcomeId()));
		// Both messages paged through read status 3.
		assertEquals(3, messageStatus(901));

		messages.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
		AlertDialog report = dialog(activity, "ReportDialog");
		EditText comment = report.findViewById(R.id.commentInput);
		// The comment field starts with a prefilled quote of the message, and the reply is written
		// before it.
		comment.setText("Thanks!" + comment.getText());
		report.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
		assertEquals(activity.getString(R.string.user_report_sent), alertText());
		// The messages dialog stays open behind the sent-report alert.
		assertTrue(messages.isShowing());
		JSONArray reports = state().getJSONObject("stored").getJSONArray("user_reports");
		JSONObject sent = reports.getJSONObject(reports.length() - 1);
		assertEquals(901, sent.getInt("member_message_id"));
		// The report starts with an mmId line, then the reply, then the quoted message with each
		// line prefixed by "> ".
		assertTrue(sent.getString("report"), sent.getString("report").startsWith("mmId=901\nThanks! \n\n> 2024-03-02"));
		assertTrue(sent.getString("report"), sent.getString("report").contains("\n> Your review of Fjällstugan Camping is online."));
	}

	@Test
	public void premiumPurchaseStaysUnpaidVoucherOpensStoreAndPaidShowsAlreadyEnabled() {
		UserAreaActivity activity = Robolectric.buildActivity(UserAreaActivity.class).setup().get();
		Host.settle();
		Button buy = activity.findViewById(R.id.buyPremiumButton);
		buy.performClick();
		Host.settle();
		// The first alert is the purchase prompt; continue starts the billing attempt.
		alertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // continue
		Host.settle();
		assertEquals(activity.getString(R.string.error_billing_failed), alertText());
		assertFalse(Preferences.getGenericSetting(activity, "premium_enabled", Boolean.class, null));
		// A failed purchase leaves premium_enabled false and the buy button enabled.
		assertTrue(buy.isEnabled());

		activity.findViewById(R.id.redeemVoucherButton).performClick();
		Host.settle();
		AlertDialog voucher = alertDialog();
		((EditText) voucher.findViewById(R.id.inputVoucher)).setText("CAMP2024");
		voucher.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// The voucher is passed to the store's redeem page as the code query parameter.
		assertEquals("https://play.google.com/redeem?code=CAMP2024", store.getDataString());

		Preferences.setGenericSetting(activity, "premium_enabled", Boolean.TRUE); // paid, set by the test
		UserAreaActivity paid = Robolectric.buildActivity(UserAreaActivity.class).setup().get();
		Host.settle();
		paid.findViewById(R.id.buyPremiumButton).performClick();
		Host.settle();
		// When premium is already on, the buy button only reports that.
		assertEquals(activity.getString(R.string.premium_already_enabled), alertText());
	}

	// ---------------------------------------------------------------- helpers

	/** Logs the camper in through the app's account service, as an earlier visit would have. */
	private void logInDirectly() throws Exception {
		AccountService.login(EMAIL, PASSWORD, context, false);
	}

	/** Settles until the condition holds (10 s at most), for a slow host and for ImageLoader's own threads, which Host.settle does not watch. */
	private static void settleUntil(BooleanSupplier condition) {
		// The condition is checked before each settle; after 10000 ms the loop ends without
		// failing, so the caller's own assertion reports it.
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
			Host.settle();
		}
	}

	/** Uploads a small photo of the logged-in member to a camp the way the upload form posts it; gives its id. */
	private int uploadPhoto(int campId) throws Exception {
		HttpsURLConnection c = (HttpsURLConnection) new URL(System.getProperty("norcamps.upload_url")).openConnection();
		c.setDoOutput(true);
		// The session cookie comes from the php_session_id stored at login, so the upload counts
		// for the logged-in member.
		c.setRequestProperty("Cookie", new AppPreferences(context).getString("php_session_id", null));
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=xx");
		// A hand-built multipart body with boundary xx sends the parent_id field and a four-byte
		// file named a.jpg.
		c.getOutputStream().write(("--xx\r\nContent-Disposition: form-data; name=\"parent_id\"\r\n\r\n" + campId
				+ "\r\n--xx\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.jpg\"\r\n\r\nJPEG\r\n--xx--\r\n").getBytes(StandardCharsets.UTF_8));
		// The upload endpoint answers the plain text OK on success.
		assertEquals("OK", new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		JSONArray photos = ApiClient.send(context, "member.get.photos", null).getJSONArray("photos");
		return photos.getJSONObject(0).getInt("id"); // newest first
	}

	/** The backend's stored data (GET /state). */
	private static JSONObject state() throws Exception {
		// The state URL is derived from the API URL by replacing its path with /state.
		try (InputStream in = new URL(System.getProperty("norcamps.api_url").replace("/api/json.php", "/state")).openStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	private static int messageStatus(long id) throws Exception {
		JSONArray messages = state().getJSONArray("messages");
		for (int i = 0; i < messages.length(); i++) {
			// A message's status is stored under "st".
			if (messages.getJSONObject(i).getLong("id") == id) return messages.getJSONObject(i).getInt("st");
		}
		throw new AssertionError("no message " + id);
	}

	/** The id of the welcome message the backend gave this installation. */
	private long welcomeId() throws Exception {
		String app = Preferences.getGenericSetting(context, "app_id", String.class, null);
		JSONArray messages = state().getJSONArray("messages");
		for (int i = 0; i < messages.length(); i++) {
			// The welcome message is matched by its "app" field against this installation's
			// app_id.
			if (app.equals(messages.getJSONObject(i).optString("app"))) return messages.getJSONObject(i).getLong("id");
		}
		throw new AssertionError("no welcome message");
	}

	/** The position of the last (oldest) list row whose text view shows this text. */
	private static int rowOf(ListView list, int textId, String text) {
		// The search runs from the last child upwards, so the oldest row with the text is found
		// first.
		for (int i = list.getChildCount() - 1; i >= 0; i--) {
			if (text.equals(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString())) return i;
		}
		throw new AssertionError("no row " + text + " among " + list.getChildCount() + " rows");
	}

	private static boolean bold(TextView text) {
		// Any StyleSpan counts, not only bold; plain unstyled text is not Spanned and gives false.
		return text.getText() instanceof Spanned && ((Spanned) text.getText()).getSpans(0, text.length(), StyleSpan.class).length > 0;
	}

	/** The newest alert dialog still showing. */
	private static AlertDialog alertDialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			// ProgressDialog extends AlertDialog, so it is excluded explicitly.
			if (shown.get(i).isShowing() && shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof ProgressDialog)) return (AlertDialog) shown.get(i);
		}
		throw new AssertionError("no dialog");
	}

	/** The account screen after logging in through its login dialog (the welcome message dialog stays open behind). */
	private static UserAreaActivity userAreaLoggedIn() {
		UserAreaActivity activity = Robolectric.buildActivity(UserAreaActivity.class).setup().get();
		Host.settle();
		activity.findViewById(R.id.loginButton).performClick();
		Host.settle();
		// The account screen's own login dialog is used, so the screen switches to the logged-in
		// state.
		fill(dialog(activity, "LoginDialog"), EMAIL, PASSWORD);
		Host.settle();
		return activity;
	}

	/** Opens the reset dialog from the login dialog, sends the address and gives the answer shown. */
	private static String resetPassword(FragmentActivity activity, String email) {
		activity.findViewById(R.id.loginButton).performClick();
		Host.settle();
		// The reset dialog is reached the way a user reaches it, through the login dialog's
		// forgot-password button.
		dialog(activity, "LoginDialog").findViewById(R.id.forgotPasswordButton).performClick();
		Host.settle();
		AlertDialog reset = dialog(activity, "ResetPasswordDialog");
		((EditText) reset.findViewById(R.id.emailInput)).setText(email);
		reset.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
		return alertText();
	}

	/** Types email and password into the login dialog and clicks its login button. */
	private static void fill(AlertDialog login, String email, String password) {
		((EditText) login.findViewById(R.id.intputEmail)).setText(email);
		((EditText) login.findViewById(R.id.intputPassword)).setText(password);
		// The caller settles afterwards, because the login request has not finished when this
		// returns.
		login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** The shown dialog of the DialogFragment with this tag. */
	private static AlertDialog dialog(FragmentActivity activity, String tag) {
		DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
		// The assertion message names the missing tag when the dialog is not open.
		assertNotNull(tag + " not open", fragment);
		return (AlertDialog) fragment.getDialog();
	}

	/** The text of the newest DialogHelper message still showing (its body is a TextView), which the test then closes with OK. */
	private static String alertText() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			Dialog d = shown.get(i);
			// Only message alerts have a plain TextView as their view, whereas form dialogs use a
			// layout, so forms are passed over.
			if (d.isShowing() && d instanceof AlertDialog && shadowOf((AlertDialog) d).getView() instanceof TextView) {
				String text = ((TextView) shadowOf((AlertDialog) d).getView()).getText().toString();
				((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				Host.settle();
				return text;
			}
		}
		// Returns null when no message alert is showing, so assertEquals then fails with the
		// expected text.
		return null;
	}
}
