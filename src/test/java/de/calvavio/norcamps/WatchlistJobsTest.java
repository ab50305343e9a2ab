/*
 * Robolectric tests drive the watchlist through real activities, dialogs and menu clicks, then
 * check the outcome in up to three places: the rows of the visible list, the device's
 * WatchlistStore, and the backend state parsed from Backend.state(). Each test starts logged out
 * with the Norwegian camp data loaded, and every step that hands work to the app is followed by
 * Host.settle() before anything is asserted. Premium is switched on by writing preference flags
 * directly. Helpers at the bottom open screens, find dialogs by fragment tag and turn lists into
 * sorted id lists, so comparisons with the server ignore display order.
 */
package de.calvavio.norcamps;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import de.calvavio.norcamps.api.account.AccountService;
import de.calvavio.norcamps.api.camp.CampRecord;
import de.calvavio.norcamps.api.camp.WatchlistEntryDetail;
import de.calvavio.norcamps.database2.WatchlistStore;
import de.calvavio.norcamps.model.MapFilter;
import de.calvavio.norcamps.model.RequestQueue;
import de.calvavio.norcamps.prefs.Preferences;
import de.calvavio.norcamps.testutil.Backend;
import de.calvavio.norcamps.testutil.CampData;
import de.calvavio.norcamps.testutil.Host;
import de.calvavio.norcamps.types.MemberLevel;
import de.calvavio.norcamps.watchlist.WatchlistAdapter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The watchlist (premium gate, details toggle, list, sort, remove, server sync) and the offline request queue. */
@RunWith(RobolectricTestRunner.class)
public class WatchlistJobsTest {
	/**
	 * Replaced in every setUp and used by the helpers for store, database and preference access.
	 */
	private Application app;

	@Before
	public void setUp() throws Exception {
		// Sends Robolectric's log output to standard out so app logs appear in the test output.
		ShadowLog.stream = System.out;
		app = (Application) Host.prepare();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION); // granted earlier
		// Every test begins without a session, so any login happens inside the test.
		Host.logOut(app);
		// The camps the tests open by id (101, 102, 103) are looked up in this data.
		CampData.load("no");
	}

	@Test
	public void unpaidGetsPremiumDialogPaidGoesOn() {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		Host.settle();
		start.findViewById(R.id.watchlistButton).performClick();
		Host.settle();
		// dialog() fails here if no fragment is shown under this tag.
		AlertDialog premium = dialog(start, "PremiumNeededDialog");
		assertEquals(start.getString(R.string.only_for_premium_part_1) + " " + start.getString(R.string.premium_part_2_plus_reward),
				((TextView) premium.findViewById(R.id.premiumHint)).getText().toString());
		premium.findViewById(R.id.unlockWithAdVideoButton).performClick(); // the ads stand-in has no ad
		Host.settle();
		assertEquals("No fill.", message());
		// A failed ad unlock must leave the user on the start screen with no activity started.
		assertNull(shadowOf(start).getNextStartedActivity());

		CampDetailsActivity details = details(101);
		CheckBox toggle = details.findViewById(R.id.watchListCheckbox);
		toggle.performClick();
		Host.settle();
		// The click is taken back: the box stays unchecked and nothing reaches the store.
		assertFalse(toggle.isChecked());
		assertTrue(watched().isEmpty());
		dialog(details, "PremiumNeededDialog").getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // buy premium
		Host.settle();
		// The buy button's intent names UserAreaActivity in the load_activity_class extra rather
		// than as its component.
		assertEquals(UserAreaActivity.class.getCanonicalName(), shadowOf(details).getNextStartedActivity().getStringExtra("load_activity_class"));

		// paid, set by the test: a premium member as the app stores one after login (billing answers unpaid)
		Preferences.setGenericSetting(app, "member_level", MemberLevel.MEMBER);
		Preferences.setGenericSetting(app, "premium_enabled", Boolean.TRUE);
		// A fresh StartActivity is built so that it reads the flags just written.
		start = Robolectric.buildActivity(StartActivity.class).setup().get();
		Host.settle();
		start.findViewById(R.id.watchlistButton).performClick();
		// Checked without settling, since the click alone records the started intent.
		assertEquals(CampWatchlistActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
		details(101).findViewById(R.id.watchListCheckbox).performClick();
		Host.settle();
		// watched() returns sorted ids, so a single camp compares as a one-element list.
		assertEquals(Collections.singletonList(101), watched());
	}

	@Test
	public void detailsToggleAddsAndRemovesForMember() throws Exception {
		AccountService.login(EMAIL, PASSWORD, app, false); // logged in earlier
		Host.settle();
		Preferences.setGenericSetting(app, "premium_enabled", Boolean.TRUE); // paid, set by the test
		// Camp 103 starts off the list; the toggle is checked both on the device and on the
		// server.
		CheckBox toggle = details(103).findViewById(R.id.watchListCheckbox);
		assertFalse(toggle.isChecked());
		toggle.performClick();
		Host.settle();
		assertTrue(toggle.isChecked());
		assertTrue(watched().contains(103));
		assertTrue(serverWatchlist().contains(103));

		// Opening details again reads the stored state back, so the box starts checked.
		toggle = details(103).findViewById(R.id.watchListCheckbox);
		assertTrue(toggle.isChecked());
		toggle.performClick();
		Host.settle();
		assertFalse(toggle.isChecked());
		assertFalse(watched().contains(103));
		assertFalse(serverWatchlist().contains(103));
	}

	@Test
	public void listShowsCampsAndOpensDetailsAndMap() {
		// watch() stores 101 and then 103 with distinct add times, so newest first puts 103
		// (Trollvegen Bobilplass) above 101.
		watch(101, 103);
		CampWatchlistActivity activity = watchlist();
		ListView list = activity.findViewById(R.id.watchlist);
		assertEquals(Arrays.asList("Trollvegen Bobilplass", "Fjordkanten Camping"), names(list)); // newest first
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Andalsnes, Norway", ((TextView) row.findViewById(R.id.campAddress)).getText().toString());
		// Every entry was added just now, so the add date is today's date in the medium en-GB
		// format.
		assertEquals(DateFormat.getDateInstance(DateFormat.MEDIUM, new Locale("en", "GB")).format(new Date()), ((TextView) row.findViewById(R.id.campAddDate)).getText().toString());
		assertEquals(R.drawable.ic_type_motorhome_area, shadowOf(((ImageView) row.findViewById(R.id.typeIcon)).getDrawable()).getCreatedFromResId());
		// An entry for a camp that is not in the loaded data, with country code "is", built by
		// hand to test the address text.
		WatchlistEntryDetail abroad = new WatchlistEntryDetail(1, 301, "Vik Camping", 1, System.currentTimeMillis(), null, null, null, "Vik", "is", 63.42, -19.0);
		// The adapter is built directly with Locale.UK to render that single entry.
		View far = new WatchlistAdapter(activity, Collections.singletonList(abroad), activity.getSupportFragmentManager(), Locale.UK, activity).getView(0, null, list);
		assertEquals("Vik, is", ((TextView) far.findViewById(R.id.campAddress)).getText().toString()); // a country the app has no name for: its code

		// Row 0 is camp 103, so the details intent carries id 103.
		row.performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(CampDetailsActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(103, next.getIntExtra("id", 0));
		row.findViewById(R.id.openInMap).performClick();
		next = shadowOf(activity).getNextStartedActivity();
		assertEquals(ClusterMapActivity.class.getCanonicalName(), next.getStringExtra("load_activity_class"));
		// 62.5612 is the latitude the map jump takes from camp 103's row.
		assertEquals(62.5612, next.getDoubleExtra("jump_to_lat", 0), 1e-9);
		assertTrue(next.getBooleanExtra("ignore_saved_filter", false));
		assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.action_open_map).isEnabled());
		shadowOf(activity).clickMenuItem(R.id.action_open_map);
		next = shadowOf(activity).getNextStartedActivity();
		assertEquals(LoadingActivity.class.getName(), next.getComponent().getClassName());
		// The menu item opens the map through LoadingActivity with a filter restricted to the
		// watchlist.
		assertTrue(((MapFilter) next.getSerializableExtra("filter")).getWatchlist());
	}

	@Test
	public void sortIsAppliedAndKept() {
		// Added in the order 101, 102, 103, so with no sort set the list reads 103, 102, 101.
		watch(101, 102, 103);
		CampWatchlistActivity activity = watchlist();
		AlertDialog sort = sortDialog(activity);
		((Spinner) sort.findViewById(R.id.sortFieldSpinner)).setSelection(4); // latitude
		((RadioButton) sort.findViewById(R.id.descending)).setChecked(true);
		// Field 4 descending orders by latitude from north to south: 102, 103, 101.
		sort.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.settle();
		List<String> northFirst = Arrays.asList("Lofoten Strand Camp", "Trollvegen Bobilplass", "Fjordkanten Camping");
		assertEquals(northFirst, names(activity.findViewById(R.id.watchlist)));

		// A new activity instance must show the same order and preselect the same field, so the
		// sort choice is kept between visits.
		activity = watchlist(); // a later visit
		assertEquals(northFirst, names(activity.findViewById(R.id.watchlist)));
		sort = sortDialog(activity);
		assertEquals(4, ((Spinner) sort.findViewById(R.id.sortFieldSpinner)).getSelectedItemPosition());
		((Spinner) sort.findViewById(R.id.sortFieldSpinner)).setSelection(1); // city
		((RadioButton) sort.findViewById(R.id.ascending)).setChecked(true);
		sort.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.settle();
		assertEquals(Arrays.asList("Trollvegen Bobilplass", "Fjordkanten Camping", "Lofoten Strand Camp"), names(activity.findViewById(R.id.watchlist)));
		sortDialog(activity).getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // clear: newest first
		Host.settle();
		// Clearing returns to newest first: 103 Trollvegen, 102 Lofoten, 101 Fjordkanten.
		assertEquals(Arrays.asList("Trollvegen Bobilplass", "Lofoten Strand Camp", "Fjordkanten Camping"), names(activity.findViewById(R.id.watchlist)));
	}

	@Test
	public void removeAsksAndRemovesRow() {
		watch(101, 103);
		CampWatchlistActivity activity = watchlist();
		ListView list = activity.findViewById(R.id.watchlist);
		// Row 0 is camp 103, the newest entry.
		list.getAdapter().getView(0, null, list).findViewById(R.id.removeCamp).performClick();
		Host.settle();
		AlertDialog ask = dialog(activity, "WatchlistRemoveDialog");
		assertEquals("Remove \"Trollvegen Bobilplass\" from the watchlist?", ((TextView) ask.findViewById(R.id.dialogText)).getText().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.settle();
		// The same ListView shows the change, so the row is removed in place without rebuilding
		// the activity.
		assertEquals(Collections.singletonList("Fjordkanten Camping"), names(list));
		assertEquals(Collections.singletonList(101), watched());

		// Camp 102 is written to the store behind the open activity; only a reload can show it.
		watch(102);
		Host.network(-1);
		shadowOf(activity).clickMenuItem(R.id.action_sync); // a sync offline ends and reloads the list
		Host.settle();
		// After the offline sync the list holds 102 as the newest entry above 101, which shows it
		// was reloaded from the store.
		assertEquals(Arrays.asList("Lofoten Strand Camp", "Fjordkanten Camping"), names(activity.findViewById(R.id.watchlist)));
	}

	@Test
	public void syncCarriesChangesToAnotherInstall() throws Exception {
		Preferences.setGenericSetting(app, "premium_enabled", Boolean.TRUE); // paid, set by the test
		// With no session and no local entries, opening the list shows the empty-list toast.
		CampWatchlistActivity first = watchlist(); // not logged in: the local (empty) list
		assertEquals(first.getString(R.string.watchlist_empty_message), ShadowToast.getTextOfLatestToast());
		// Syncing while logged out brings up the login dialog that login() then fills in.
		shadowOf(first).clickMenuItem(R.id.action_sync);
		Host.settle();
		login(first);
		List<Integer> remote = serverWatchlist();
		// ids() is sorted and norwegian() keeps only ids below 200, so both sides compare as
		// sorted Norwegian ids.
		assertEquals(norwegian(remote), ids(first.findViewById(R.id.watchlist))); // the member's list: its camps in the loaded country
		details(102).findViewById(R.id.watchListCheckbox).performClick();
		// The two toggles add 102 and 103 for the logged-in member.
		details(103).findViewById(R.id.watchListCheckbox).performClick();
		Host.settle();
		CampWatchlistActivity again = watchlist();
		ListView list = again.findViewById(R.id.watchlist);
		// The row is found by camp name because the order depends on add times that the server
		// list brought in.
		list.getAdapter().getView(names(list).indexOf("Trollvegen Bobilplass"), null, list).findViewById(R.id.removeCamp).performClick();
		Host.settle();
		dialog(again, "WatchlistRemoveDialog").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.settle();

		// From here on the device has no local list; it can only learn of 102 and not 103 from the
		// server.
		newInstall();
		Preferences.setGenericSetting(app, "premium_enabled", Boolean.TRUE);
		CampWatchlistActivity other = watchlist();
		shadowOf(other).clickMenuItem(R.id.action_sync);
		Host.settle();
		login(other);
		List<Integer> seen = ids(other.findViewById(R.id.watchlist));
		assertTrue(seen.contains(102));
		assertFalse(seen.contains(103));
		assertEquals(norwegian(serverWatchlist()), seen);
		list = other.findViewById(R.id.watchlist);
		// A removal on the second install must also reach the server.
		list.getAdapter().getView(names(list).indexOf("Lofoten Strand Camp"), null, list).findViewById(R.id.removeCamp).performClick();
		Host.settle();
		dialog(other, "WatchlistRemoveDialog").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.settle();
		assertFalse(serverWatchlist().contains(102));
	}

	@Test
	public void offlineChangesAreSentWhenStartFindsTheNetwork() throws Exception {
		// Premium must be set before the data is loaded below, so the reviews come along for
		// offline use.
		Preferences.setGenericSetting(app, "premium_enabled", Boolean.TRUE); // paid, set by the test
		AccountService.login(EMAIL, PASSWORD, app, false); // logged in earlier
		CampData.load("no"); // with premium: the reviews for offline use
		// Puts 103 on the server-side list while a network is present.
		details(103).findViewById(R.id.watchListCheckbox).performClick(); // on the list while online
		Host.settle();

		// The network is switched off; the vote and the two toggles that follow cannot reach the
		// server.
		Host.network(-1);
		CampReviewsActivity reviews = Robolectric.buildActivity(CampReviewsActivity.class,
				new Intent(app, CampReviewsActivity.class).putExtra("id", 102).putExtra("name", "Lofoten Strand Camp")).setup().get();
		Host.settle();
		ListView list = reviews.findViewById(R.id.reviewList);
		int row = 0; // review 503's row: other tests may have reviewed the camp too
		while (((CampRecord) list.getAdapter().getItem(row)).getId() != 503) row++;
		list.getAdapter().getView(row, null, list).findViewById(R.id.memberFoundHelpfulCheckbox).performClick();
		details(102).findViewById(R.id.watchListCheckbox).performClick();
		details(103).findViewById(R.id.watchListCheckbox).performClick(); // off again, offline
		Host.settle();
		// The offline changes are held in the request_queue preference.
		assertNotNull(Preferences.getGenericSetting(app, "request_queue", RequestQueue.class, null));
		// The server still has the online state: 102 absent, 103 present.
		assertEquals(Arrays.asList(false, true), Arrays.asList(serverWatchlist().contains(102), serverWatchlist().contains(103)));

		Host.network(ConnectivityManager.TYPE_WIFI);
		// Building the start screen runs the connection check that sends the queued requests.
		Robolectric.buildActivity(StartActivity.class).setup(); // the start screen's connection check
		Host.settle();
		// Once sent, the queue preference is removed.
		assertNull(Preferences.getGenericSetting(app, "request_queue", RequestQueue.class, null));
		JSONArray kept = state().getJSONArray("reviews");
		String votes = null;
		for (int i = 0; i < kept.length(); i++) {
			if (kept.getJSONObject(i).getInt("id") == 503) votes = kept.getJSONObject(i).getJSONArray("helpful").toString();
		}
		assertEquals("[1]", votes); // camp 102's one review, found helpful by the member
		// Both offline toggles reached the server in order: 102 added, 103 removed.
		assertEquals(Arrays.asList(true, false), Arrays.asList(serverWatchlist().contains(102), serverWatchlist().contains(103)));
		// Taking 102 off again returns the member's server list to what it was before the test.
		details(102).findViewById(R.id.watchListCheckbox).performClick(); // off again: the server's list as it was
		Host.settle();
	}

	// ---------------------------------------------------------------- user steps

	private static final String EMAIL = "camper@norcamps.test", PASSWORD = "camp1234";

	/** A fresh install on the same device: no app data, no session; the camp data loaded again. */
	private void newInstall() throws Exception {
		// Removes the local database, the watchlist store included.
		app.deleteDatabase("norcamps.db");
		// commit() writes synchronously, so the cleared settings are gone before the camp data is
		// loaded again.
		app.getSharedPreferences("nr_setting_prefferences", 0).edit().clear().commit();
		Host.logOut(app);
		CampData.load("no");
	}

	/** Puts camps on this device's watchlist one after the other, as the details toggle stores them. */
	private void watch(int... campIds) {
		WatchlistStore store = new WatchlistStore(app);
		store.open();
		for (int id : campIds) {
			store.addEntry(id, false);
			// Spins until the wall clock has moved on, so no two entries share an add time and
			// newest first has a single order.
			for (long t = System.currentTimeMillis(); System.currentTimeMillis() == t; ) ; // distinct add times (the store takes the wall clock)
		}
		store.close();
	}

	private CampWatchlistActivity watchlist() {
		// Built through setup() and settled, so the list and options menu are ready on return.
		CampWatchlistActivity activity = Robolectric.buildActivity(CampWatchlistActivity.class).setup().get();
		Host.settle();
		return activity;
	}

	private static AlertDialog sortDialog(CampWatchlistActivity activity) {
		shadowOf(activity).clickMenuItem(R.id.action_sort);
		Host.settle();
		return dialog(activity, "SortWatchlistDialog");
	}

	/** Fills in and confirms the login dialog the app has shown. */
	private static void login(FragmentActivity activity) {
		// Fails if the app has not shown a login dialog under this tag.
		AlertDialog dialog = dialog(activity, "LoginDialog");
		((TextView) dialog.findViewById(R.id.intputEmail)).setText(EMAIL);
		((TextView) dialog.findViewById(R.id.intputPassword)).setText(PASSWORD);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.settle();
	}

	/** The camp names in the list, top to bottom. */
	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<>();
		// An activity without an adapter yields an empty list instead of failing.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			names.add(((WatchlistEntryDetail) list.getAdapter().getItem(i)).getCampName());
		}
		return names;
	}

	private static List<Integer> ids(ListView list) {
		List<Integer> ids = new ArrayList<>();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			ids.add(((WatchlistEntryDetail) list.getAdapter().getItem(i)).getCampId());
		}
		// Sorted so that comparisons with the server's ids ignore the display order.
		Collections.sort(ids);
		return ids;
	}

	private static List<Integer> norwegian(List<Integer> campIds) {
		List<Integer> ids = new ArrayList<>(campIds);
		ids.removeIf(id -> id >= 200); // the seed's Swedish camps are 2xx
		return ids;
	}

	private static JSONObject state() throws Exception {
		return new JSONObject(Backend.state());
	}

	/** The camp ids on the member's watchlist on the server. */
	private static List<Integer> serverWatchlist() throws Exception {
		List<Integer> ids = new ArrayList<>();
		// Watchlists are keyed by member id "1"; optJSONObject gives null when that member has
		// none, which yields an empty list.
		JSONObject member = state().getJSONObject("watchlists").optJSONObject("1");
		if (member != null) {
			// The entries object is keyed by camp id as a string, e.g. "102" becomes 102.
			member.getJSONObject("entries").keys().forEachRemaining(k -> ids.add(Integer.valueOf(k)));
		}
		Collections.sort(ids);
		return ids;
	}

	private CampDetailsActivity details(int campId) {
		// Each call builds a new activity, so the checkbox reflects the state as it is stored at
		// that moment.
		CampDetailsActivity activity = Robolectric.buildActivity(CampDetailsActivity.class,
				new Intent(app, CampDetailsActivity.class).putExtra("id", campId)).setup().get();
		Host.settle();
		return activity;
	}

	/** The dialog of the dialog fragment shown under the given tag. */
	private static AlertDialog dialog(FragmentActivity activity, String tag) {
		DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
		assertNotNull("no dialog " + tag, fragment);
		// The cast assumes the fragment builds an AlertDialog; getButton and findViewById above
		// rely on it.
		return (AlertDialog) fragment.getDialog();
	}

	/** The text of the latest DialogHelper message. */
	private static String message() {
		// Reads the text view that the latest AlertDialog shows.
		return ((TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString();
	}

	/** The camp ids on this device's watchlist (not removed), as the app's store keeps them. */
	private List<Integer> watched() {
		WatchlistStore store = new WatchlistStore(app);
		store.open();
		List<Integer> ids = new ArrayList<>();
		// The map keys are camp ids; they are copied out before the store is closed.
		store.getEntries(true).keySet().forEach(ids::add);
		store.close();
		Collections.sort(ids);
		return ids;
	}
}
