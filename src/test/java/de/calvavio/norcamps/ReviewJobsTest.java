/*
 * Drives the app's review screens end to end under Robolectric: each test builds real activities
 * from Intents, clicks their views, calls Host.settle to finish pending work, and then reads
 * dialogs, toasts and list rows. Reviews, votes and deletions go to the server, and later steps
 * read them back from it through new activities or ApiClient. setUp hands the prepared host to
 * Host.logOut before each test, so a test logs in itself, either through AccountService.login or
 * through the app's login dialog. The private helpers at the end hold the shared steps: reviews
 * opens a camp's review list, row finds a row by its comment, and clickPositive confirms a dialog
 * and settles.
 */
package de.calvavio.norcamps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import de.calvavio.norcamps.api.ApiClient;
import de.calvavio.norcamps.api.account.AccountService;
import de.calvavio.norcamps.api.account.SystemService;
import de.calvavio.norcamps.api.camp.SystemUrl;
import de.calvavio.norcamps.prefs.Preferences;
import de.calvavio.norcamps.tasks.sync.SendRequestQueueTask;
import de.calvavio.norcamps.testutil.CampData;
import de.calvavio.norcamps.testutil.Host;
import de.calvavio.norcamps.util.ReviewDownloader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Write/edit a review, read a camp's reviews, helpful votes, my reviews, offline review sync. */
@RunWith(RobolectricTestRunner.class)
public class ReviewJobsTest {

	@Before
	public void setUp() throws Exception {
		Host.logOut(Host.prepare());
	}

	@Test
	public void writeReviewAfterLogin() {
		// The nanoTime suffix makes the comment unique, so row matches only the review written by
		// this run.
		String comment = "Quiet place, fine huts " + System.nanoTime();
		// Loads the camp data set keyed "no" so the form has camp 103's facts to show.
		CampData.load("no");
		CampReviewActivity form = Robolectric.buildActivity(CampReviewActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), CampReviewActivity.class).putExtra("id", 103)).setup().get();
		// Settling lets the form finish its loading before any view is checked; without it the
		// assertions would see a half-built form.
		Host.settle();
		// camp 103 has no tent pitches: its tent facts are hidden
		assertEquals(View.GONE, form.findViewById(R.id.suitableTentsContent).getVisibility());

		// Sending with an empty comment is refused with an error dialog, which the next steps read
		// and then close.
		form.findViewById(R.id.sendRatingButton).performClick(); // no comment yet
		Host.settle();
		assertEquals(form.getString(R.string.error_missing_comment_message), dialogText(ShadowDialog.getLatestDialog()));
		clickPositive(ShadowDialog.getLatestDialog());

		// Each rating frame holds its own RatingBar; rate sets the stars on that inner bar.
		rate(form, R.id.complexRating, 4);
		rate(form, R.id.hutsRating, 3);
		((RadioButton) form.findViewById(R.id.caravanRadioButton)).performClick();
		((RadioButton) form.findViewById(R.id.wouldIReturnYes)).performClick();
		((RadioButton) form.findViewById(R.id.suitableForFamiliesYes)).performClick();
		((Spinner) form.findViewById(R.id.lastVisitMonthSpinner)).setSelection(6);
		((EditText) form.findViewById(R.id.commentInput)).setText(comment);
		form.findViewById(R.id.sendRatingButton).performClick();
		Host.settle();

		// The send is held until a login succeeds; only after login does the success dialog
		// appear.
		login(form); // not logged in: the login check offers the login dialog
		assertEquals(form.getString(R.string.set_review_successful), dialogText(ShadowDialog.getLatestDialog()));
		clickPositive(ShadowDialog.getLatestDialog());
		// Confirming the success dialog closes the form.
		assertTrue(form.isFinishing());

		ListView list = reviews(103, "Trollvegen Bobilplass");
		View row = row(list, comment);
		// The row shows the mean of only the rated categories, (4 + 3) / 2 = 3.5; the unrated ones
		// at 0 would have pulled it lower.
		assertEquals(3.5f, ((RatingBar) row.findViewById(R.id.ratingBar)).getRating(), 0.01f); // the server's average of 4 and 3
		assertEquals("Camper", ((TextView) row.findViewById(R.id.reviewName)).getText().toString());

		// editing: the form opens with the review the server keeps
		CampReviewActivity edit = Robolectric.buildActivity(CampReviewActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), CampReviewActivity.class).putExtra("id", 103)).setup().get();
		Host.settle();
		// Reopening the form for a camp already reviewed shows a notice with the review's date;
		// the date varies, so only its prefix is checked.
		assertTrue(dialogText(ShadowDialog.getLatestDialog()).startsWith("You reviewed this camp on "));
		assertEquals(comment, ((EditText) edit.findViewById(R.id.commentInput)).getText().toString());
		assertEquals(4f, ((RatingBar) edit.findViewById(R.id.complexRating).findViewById(R.id.ratingBar)).getRating(), 0f);
		// Ambience was never rated, so it comes back as 0: the form is filled per category from
		// the stored review, not from the average.
		assertEquals(0f, ((RatingBar) edit.findViewById(R.id.ambienceRating).findViewById(R.id.ratingBar)).getRating(), 0f);
		assertTrue(((RadioButton) edit.findViewById(R.id.caravanRadioButton)).isChecked());
		assertTrue(((RadioButton) edit.findViewById(R.id.wouldIReturnYes)).isChecked());
		assertTrue(((RadioButton) edit.findViewById(R.id.suitableForFamiliesYes)).isChecked());
		// The month spinner's position 6 survives the round trip through the server.
		assertEquals(6, ((Spinner) edit.findViewById(R.id.lastVisitMonthSpinner)).getSelectedItemPosition());
	}

	@Test
	public void draftKeptAndQueuedOffline() throws Exception {
		String comment = "Windy beach, warm kiosk " + System.nanoTime();
		// Logging in through the service means no login dialog appears when this form sends.
		AccountService.login("camper@norcamps.test", "camp1234", RuntimeEnvironment.getApplication(), false); // logged in earlier
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CampReviewActivity.class).putExtra("id", 102);
		ActivityController<CampReviewActivity> first = Robolectric.buildActivity(CampReviewActivity.class, intent).setup();
		Host.settle();
		rate(first.get(), R.id.ambienceRating, 4);
		// The refused send leaves the ambience rating in place, so it becomes part of the draft.
		first.get().findViewById(R.id.sendRatingButton).performClick(); // refused: no comment yet
		Host.settle();
		clickPositive(ShadowDialog.getLatestDialog());
		((EditText) first.get().findViewById(R.id.commentInput)).setText(comment);
		// Leaving through the home button keeps the form unsent; the draft is saved and the toast
		// shown while the activity is destroyed, so the toast is read only after destroy.
		shadowOf(first.get()).clickMenuItem(android.R.id.home); // leaves the form unsent
		assertTrue(first.get().isFinishing());
		first.pause().stop().destroy();
		assertEquals(first.get().getString(R.string.review_saved_on_device), ShadowToast.getTextOfLatestToast());

		// A new form for the same Intent, camp 102, gets the saved draft back.
		CampReviewActivity form = Robolectric.buildActivity(CampReviewActivity.class, intent).setup().get();
		Host.settle();
		assertEquals(comment, ((EditText) form.findViewById(R.id.commentInput)).getText().toString()); // the draft is back
		assertEquals(4f, ((RatingBar) form.findViewById(R.id.ambienceRating).findViewById(R.id.ratingBar)).getRating(), 0f);
		// With network type -1 there is no connection, so the send is queued instead of reaching
		// the server.
		Host.network(-1);
		form.findViewById(R.id.sendRatingButton).performClick();
		Host.settle();
		assertEquals(form.getString(R.string.set_review_queued), dialogText(ShadowDialog.getLatestDialog()));
		clickPositive(ShadowDialog.getLatestDialog());

		Host.network(ConnectivityManager.TYPE_WIFI);
		// SendRequestQueueTask replays the queued requests; row below throws if the queued review
		// never reached the server.
		new SendRequestQueueTask(form).execute(); // as the start screen does after a good connection check
		Host.settle();
		row(reviews(102, "Lofoten Strand Camp"), comment);
	}

	@Test
	public void readCampReviewsInChosenLanguages() {
		// With only "en" chosen, reviews in other languages are left out of the list.
		Preferences.setStringList(RuntimeEnvironment.getApplication(), "review_language_list", Collections.singletonList("en"));
		ListView list = reviews(101, "Fjordkanten Camping");
		View row = row(list, "Great view over the fjord, clean showers.");
		assertEquals("Fjellvandrer", ((TextView) row.findViewById(R.id.reviewName)).getText().toString());
		assertEquals(4.2f, ((RatingBar) row.findViewById(R.id.ratingBar)).getRating(), 0.01f);
		assertEquals("Would come back: yes", ((TextView) row.findViewById(R.id.wouldIReturn)).getText().toString());
		assertEquals("Last visit: July 2024", ((TextView) row.findViewById(R.id.lastVisitDate)).getText().toString());
		// The helpful checkbox is hidden while no one is logged in.
		assertEquals(View.GONE, row.findViewById(R.id.memberFoundHelpfulCheckbox).getVisibility()); // not logged in
		assertNoRow(list, "Fin plass, men mye folk i juli."); // a Norwegian review
	}

	@Test
	public void markReviewHelpful() throws Exception {
		AccountService.login("camper@norcamps.test", "camp1234", RuntimeEnvironment.getApplication(), false);
		String comment = "Great view over the fjord, clean showers.";
		// Each check below opens the list again, so the state shown comes from the server and not
		// from the clicked view.
		CheckBox helpful = row(reviews(101, "Fjordkanten Camping"), comment).findViewById(R.id.memberFoundHelpfulCheckbox);
		assertFalse(helpful.isChecked());
		helpful.performClick();
		Host.settle();

		helpful = row(reviews(101, "Fjordkanten Camping"), comment).findViewById(R.id.memberFoundHelpfulCheckbox);
		assertTrue(helpful.isChecked());
		// The label carries the helpful count, 1 after this vote; the label is passed as the
		// message so a failure shows it.
		assertTrue(helpful.getText().toString(), helpful.getText().toString().contains("1"));
		helpful.performClick(); // not helpful after all
		Host.settle();
		assertFalse(row(reviews(101, "Fjordkanten Camping"), comment).<CheckBox>findViewById(R.id.memberFoundHelpfulCheckbox).isChecked());
	}

	@Test
	public void myReviewsEditOpenDelete() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		String comment = "To be deleted " + System.nanoTime(), other = "Also to be deleted " + System.nanoTime();
		AccountService.login("camper@norcamps.test", "camp1234", app, false);
		// Two reviews are written straight through the API, then the session ends, so the user
		// area must ask for a login.
		ApiClient.send(app, "camping.set_campground_review", new JSONObject().put("campground_id", 201).put("comment", comment)
				.put("complex", 3).put("last_visit_year", "2024")); // reviews written earlier
		ApiClient.send(app, "camping.set_campground_review", new JSONObject().put("campground_id", 101).put("comment", other)
				.put("complex", 4).put("last_visit_year", "2024"));
		Host.logOut(app);

		// Without an "id" extra the activity lists the member's own reviews instead of one camp's.
		FragmentActivity mine = Robolectric.buildActivity(CampReviewsActivity.class, new Intent(app, CampReviewsActivity.class)).setup().get(); // as the user area starts it
		Host.settle();
		login(mine);
		ListView list = mine.findViewById(R.id.reviewList);
		View cabins = row(list, "Cosy cabins, good starting point for hikes.");
		assertEquals("Fjällstugan Camping", ((TextView) cabins.findViewById(R.id.reviewName)).getText().toString());
		// The date line ends with the review's publication status.
		assertTrue(((TextView) cabins.findViewById(R.id.creationDate)).getText().toString().endsWith(" - Status: published"));
		cabins.findViewById(R.id.openReview).performClick();
		Intent edit = shadowOf(mine).getNextStartedActivity();
		assertEquals(CampReviewActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(202, edit.getIntExtra("id", 0));
		// The extra tells the review form that it was opened from the user area.
		assertTrue(edit.hasExtra("opened_from_user_area"));
		cabins.findViewById(R.id.openDetails).performClick();
		Intent details = shadowOf(mine).getNextStartedActivity();
		assertEquals(CampDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals(202, details.getIntExtra("id", 0));

		// the newer review above the older one: the second delete is confirmed before the first is answered
		row(list, other).findViewById(R.id.removeReview).performClick();
		// The first delete asks for confirmation; the click just after it does not settle, so the
		// second delete is started before the first one's answer is handled.
		assertEquals(mine.getString(R.string.delete_review_question), dialogText(ShadowDialog.getLatestDialog()));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		row(list, comment).findViewById(R.id.removeReview).performClick();
		// clickPositive settles, which finishes both deletions before the rows are checked.
		clickPositive(ShadowDialog.getLatestDialog());
		assertNoRow(list, comment);
		assertNoRow(list, other);
		row(list, "Cosy cabins, good starting point for hikes.");
		// Asking for up to 500 reviews reads the member's whole list back from the server to prove
		// both are gone.
		JSONArray left = ApiClient.send(app, "member.get.reviews", new JSONObject().put("number", 500)).getJSONArray("reviews");
		assertFalse(left.toString().contains(comment) || left.toString().contains(other));
	}

	@Test
	public void offlineReviewsNeedPremiumSync() {
		Context app = RuntimeEnvironment.getApplication();
		CampData.load("no");
		Host.network(-1);
		// A null adapter means no reviews are stored on the device: without premium the data load
		// synced none, and offline none can be fetched.
		assertNull(reviews(101, "Fjordkanten Camping").getAdapter()); // unpaid: the data load synced no reviews
		Host.network(ConnectivityManager.TYPE_WIFI);

		Preferences.setGenericSetting(app, "premium_enabled", Boolean.TRUE); // paid, set by the test
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		Host.settle();
		settings.findViewById(R.id.reviewLanguagesButton).performClick();
		Host.settle();
		Dialog picker = ShadowDialog.getLatestDialog();
		// The picker's rows are en, de, no, sv, so rows 0 and 2 choose English and Norwegian.
		ListView languages = picker.findViewById(R.id.listView); // en, de, no, sv
		languages.performItemClick(null, 0, 0);
		languages.performItemClick(null, 2, 2);
		clickPositive(picker); // the choice starts the premium review sync

		Host.network(-1);
		settings.findViewById(R.id.reviewLanguagesButton).performClick();
		Host.settle();
		// The second sync runs offline and fails; the reviews fetched by the first one must still
		// be shown.
		clickPositive(ShadowDialog.getLatestDialog()); // a sync that fails keeps the reviews
		ListView list = reviews(101, "Fjordkanten Camping");
		assertEquals("Fjellvandrer", ((TextView) row(list, "Great view over the fjord, clean showers.").findViewById(R.id.reviewName)).getText().toString());
		row(list, "Fin plass, men mye folk i juli."); // its own language was chosen too: no translation
	}

	@Test
	public void reviewDownloadFallsBackToTheNextUrl() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The alias names the review file whose download URLs the service returns.
		List<SystemUrl> urls = SystemService.getSystemUrls(activity, "no_camp_review_sync_json_en");
		SystemUrl served = urls.get(0);
		// a first copy whose size does not match (e.g. a stale cache), then the right one: the first body must not stay in the buffer
		String json = new ReviewDownloader(new ProgressDialog(activity), activity).download(Arrays.asList(
				new SystemUrl(served.getAlias(), 1, served.getUrl(), served.getFileName(), served.getFileSize() + 1), served));
		assertNotNull(json);
		// The result must be exactly the served file's size in UTF-8 bytes; any body kept from the
		// rejected first URL would make it longer.
		assertEquals(served.getFileSize().longValue(), json.getBytes(StandardCharsets.UTF_8).length);
	}

	// ---------------------------------------------------------------- user steps

	private static void rate(Activity form, int frame, float stars) {
		((RatingBar) form.findViewById(frame).findViewById(R.id.ratingBar)).setRating(stars);
	}

	/** Fills in and confirms the login dialog the app has shown. */
	private static void login(FragmentActivity activity) {
		// The app shows the login dialog as a fragment tagged "LoginDialog"; the assertion fails
		// the test if it was not offered.
		DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("LoginDialog");
		assertNotNull("no login dialog", fragment);
		Dialog dialog = fragment.getDialog();
		((EditText) dialog.findViewById(R.id.intputEmail)).setText("camper@norcamps.test");
		((EditText) dialog.findViewById(R.id.intputPassword)).setText("camp1234");
		clickPositive(dialog);
	}

	/**
	 * The cast throws unless the dialog is an AlertDialog; settling afterwards lets the work
	 * started by the click finish.
	 */
	private static void clickPositive(Dialog dialog) {
		((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.settle();
	}

	/** The message of a DialogHelper dialog (a TextView as the dialog's view). */
	private static String dialogText(Dialog dialog) {
		// The dialogs read here carry their message as a TextView set as the dialog's view, not as
		// the AlertDialog message.
		return ((TextView) shadowOf((AlertDialog) dialog).getView()).getText().toString();
	}

	/** Opens a camp's reviews as CampReviewsClickListener does and gives the list. */
	private static ListView reviews(int campId, String name) {
		// FLAG_ACTIVITY_NEW_TASK matches how the list is started outside an activity context.
		Activity activity = Robolectric.buildActivity(CampReviewsActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), CampReviewsActivity.class).putExtra("id", campId).putExtra("name", name)
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup().get();
		Host.settle();
		return activity.findViewById(R.id.reviewList);
	}

	/**
	 * Passes only when row throws because no row matches; a found row fails the test.
	 */
	private static void assertNoRow(ListView list, String comment) {
		try {
			row(list, comment);
		} catch (AssertionError expected) {
			return;
		}
		throw new AssertionError("row still shown: " + comment);
	}

	/** The list row showing the given comment. */
	private static View row(ListView list, String comment) {
		// A null adapter counts as an empty list, so row then throws "no row".
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			// Passing null as the convert view builds a fresh row for every position.
			View row = list.getAdapter().getView(i, null, list);
			if (comment.equals(((TextView) row.findViewById(R.id.comment)).getText().toString())) {
				return row;
			}
		}
		throw new AssertionError("no row with " + comment);
	}
}
