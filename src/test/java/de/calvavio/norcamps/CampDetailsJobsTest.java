/*
 * Robolectric tests drive the camp details screen and the screens it opens (prices, photo gallery,
 * camp data form, location picker) through real clicks, dialogs and activity results. They then
 * check three things: what the screens show, which intents they start, and what the local test
 * backend stored. Before each test, setUp logs the user out and reloads the camp data, so a test
 * that needs a member must pass the login dialog through login(). The helpers at the end build
 * activities and call Host.settle() to let pending work finish. stored() reads the backend's kept
 * records from Backend.state(), and tests compare record counts taken before and after an action.
 */
package de.calvavio.norcamps;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdView;

import de.calvavio.norcamps.testutil.Backend;
import de.calvavio.norcamps.testutil.CampData;
import de.calvavio.norcamps.testutil.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Camp details, photos, photo upload, prices, error reports, camp data changes, new camps, the location picker. */
@RunWith(RobolectricTestRunner.class)
public class CampDetailsJobsTest {

	/**
	 * Runs before every test. Because of the logout, each test starts as a non-member, and any
	 * action behind the login check shows "LoginDialog" first.
	 */
	@Before
	public void setUp() throws Exception {
		Context app = Host.prepare();
		Host.logOut(app);
		CampData.load("no");
	}

	@Test
	public void campDetailsShowsStoredAndServedData() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The location permissions must be granted before the activity is built, or it could not
		// read the last known position set below.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		Location here = new Location(LocationManager.GPS_PROVIDER); // Bergen centre, about 5 km from the camp
		here.setLatitude(60.39);
		here.setLongitude(5.32);
		// The shadow manager returns this fix as the last GPS location, and the details compute
		// the "5 km" distance row from it.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		// true goes into the "opened_from_map" extra; the other tests open the details with false.
		CampDetailsActivity details = details(101, true);

		assertEquals("Campsite", text(details, R.id.campTypeValue));
		assertEquals("Fjordveien 12\n5098 Bergen\nNorway", text(details, R.id.addressValue));
		assertEquals("5 km", text(details, R.id.distanceValue));
		assertTrue(text(details, R.id.openFromToValue).startsWith("May 1"));
		// The child counts here come from the camp data that setUp loads for camp 101.
		assertEquals(7, ((ViewGroup) details.findViewById(R.id.facilitiesLayout)).getChildCount());
		assertEquals(3, ((ViewGroup) details.findViewById(R.id.pitchesLayout)).getChildCount());
		assertEquals(4, ((ViewGroup) details.findViewById(R.id.firstButtonsLayout)).getChildCount()); // 2 phones, mail, homepage
		// The price summary holds two child views per price; the other tests read its value at
		// index 1. So 6 children count as 3 prices.
		assertEquals(3, ((ViewGroup) details.findViewById(R.id.priceValues)).getChildCount() / 2);
		assertEquals(2, ((ViewPager) details.findViewById(R.id.photoPager)).getAdapter().getCount());
		assertEquals(2, ((ViewGroup) details.findViewById(R.id.bookingUrlLayout)).getChildCount());
		assertTrue(((RatingBar) details.findViewById(R.id.totalRating)).getRating() > 0);
		// The ad view sits at index 1 of the main layout only while the user has not paid.
		assertTrue(((ViewGroup) details.findViewById(R.id.mainSurroundLayout)).getChildAt(1) instanceof AdView); // unpaid

		// the reviews preview, served by the backend: a tap opens the camp's reviews
		ViewGroup reviews = details.findViewById(R.id.reviewsLayout);
		// Stays null if no preview row has this comment, and then the click below fails the test
		// with a NullPointerException.
		View review = null;
		for (int i = 0; i < reviews.getChildCount(); i++) {
			TextView comment = reviews.getChildAt(i).findViewById(R.id.comment);
			if (comment != null && comment.getText().toString().equals("Great view over the fjord, clean showers.")) review = reviews.getChildAt(i);
		}
		// The tap must start the reviews screen for the same camp id, checked on the next two
		// lines.
		review.performClick();
		Intent all = shadowOf(details).getNextStartedActivity();
		assertEquals(CampReviewsActivity.class.getName(), all.getComponent().getClassName());
		assertEquals(101, all.getIntExtra("id", 0));

		View complexRow = details.findViewById(R.id.complexRatingRow);
		// The first tap on the total rating row shows the detailed ratings, and the second tap
		// hides them again.
		details.findViewById(R.id.totalRatingRow).performClick();
		assertEquals(View.VISIBLE, complexRow.getVisibility());
		details.findViewById(R.id.totalRatingRow).performClick();
		// Idling the main looper for two seconds lets the work posted by the second tap run before
		// the GONE check.
		shadowOf(details.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(View.GONE, complexRow.getVisibility());
	}

	@Test
	public void campDetailsLinksOpenTheirApps() throws Exception {
		CampDetailsActivity details = details(101, false);
		// The shared link is the app's link prefix followed by the camp id, e.g. the prefix plus
		// "101".
		String camp = details.getString(R.string.share_camp_link) + 101;

		details.findViewById(R.id.shareCamp).performClick();
		// chosen() unwraps the chooser, so the asserts see the real send intent.
		Intent share = chosen(details);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Fjordkanten Camping\n" + camp, share.getStringExtra(Intent.EXTRA_TEXT));
		// a shared link opens in the app: the camp when it is on the device, else the offer of the browser
		assertTrue(text(linked(details.getString(R.string.share_camp_link) + 102), R.id.addressValue).endsWith("\n8370 Leknes\nNorway"));
		// Camp 999 is not in the loaded data, so instead of details the activity shows the
		// not-found dialog.
		linked(details.getString(R.string.share_camp_link) + 999);
		assertEquals(details.getString(R.string.deeplink_camp_not_found), dialogText(ShadowDialog.getLatestDialog()));

		details.findViewById(R.id.shareGEO).performClick();
		// The geo URI carries the camp's coordinates twice, once as the position and once in the
		// query, with the camp name in brackets.
		assertEquals("geo:60.3541,5.3592?q=60.3541,5.3592(Fjordkanten Camping)", chosen(details).getData().toString());

		details.findViewById(R.id.openInMap).performClick();
		// The map is not opened directly. The details start LoadingActivity, which receives the
		// target position and the map activity's class name as extras.
		Intent map = shadowOf(details).getNextStartedActivity();
		assertEquals(LoadingActivity.class.getName(), map.getComponent().getClassName());
		assertEquals(60.3541, map.getDoubleExtra("jump_to_lat", 0), 1e-9);
		assertEquals(ClusterMapActivity.class.getCanonicalName(), map.getStringExtra("load_activity_class"));

		ViewGroup contacts = details.findViewById(R.id.firstButtonsLayout);
		contacts.getChildAt(2).performClick();
		assertEquals("mailto:post@fjordkanten.test", chosen(details).getData().toString());
		contacts.getChildAt(3).performClick();
		assertEquals("http://fjordkanten.test", shadowOf(details).getNextStartedActivity().getData().toString());

		// The count is taken first because the backend may already hold open events, so the check
		// below only looks at the one this click adds.
		int events = stored("ref_open_events").length();
		ViewGroup booking = details.findViewById(R.id.bookingUrlLayout);
		booking.getChildAt(0).performClick();
		// Settling lets the referral request reach the backend before the started VIEW intent and
		// the stored events are read.
		Host.settle();
		Intent link = shadowOf(details).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		// the referral statistic reached the backend, and the link is served by it
		JSONArray stats = stored("ref_open_events");
		assertEquals(events + 1, stats.length());
		assertEquals("booking_com", stats.getJSONObject(events).getString("ref_alias"));
		// The booking link points at the local backend's port, with the camp id at the end.
		assertEquals("https://localhost:" + Backend.PORT + "/ext/booking/0/101", link.getData().toString());
	}

	@Test
	public void callCampAndSaveItAsContact() {
		// Registering Contacts under the contacts authority sends the app's inserts into the
		// static rows list, where the asserts at the end can read them.
		Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
		CampDetailsActivity details = details(101, false);
		ViewGroup contacts = details.findViewById(R.id.firstButtonsLayout);
		// The first contact child is the first phone number; its text is reused for the tel: URI
		// check.
		contacts.getChildAt(0).performClick();
		Host.settle();
		// The call goes through the "DetailActionDialog" confirmation before any permission
		// request.
		confirm(details, "DetailActionDialog");
		// the app asks for the call permission; the user grants it
		assertEquals(Manifest.permission.CALL_PHONE, shadowOf(details).getLastRequestedPermission().requestedPermissions[0]);
		// 126 is the request code the call path is answered with. Granting it lets the activity
		// start ACTION_CALL.
		grant(details, 126, Manifest.permission.CALL_PHONE);
		Intent call = shadowOf(details).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + ((TextView) contacts.getChildAt(0)).getText(), call.getData().toString());

		details.findViewById(R.id.addContactButton).performClick();
		Host.settle();
		confirm(details, "DetailActionDialog");
		// Saving the contact is answered with request code 127 and the write-contacts permission.
		// The provider then holds the display name and phone number as key=value strings.
		grant(details, 127, Manifest.permission.WRITE_CONTACTS);
		assertTrue(Contacts.rows.contains(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME + "=Fjordkanten Camping"));
		assertTrue(Contacts.rows.contains(ContactsContract.CommonDataKinds.Phone.NUMBER + "=900 11 222"));
	}

	@Test
	public void photoStripOpensFullScreenPhotos() {
		CampDetailsActivity details = details(101, false);
		ViewPager strip = details.findViewById(R.id.photoPager);
		// The strip is moved to the second photo and settled, so its second child exists and can
		// be tapped.
		strip.setCurrentItem(1);
		Host.settle();
		strip.getChildAt(1).performClick();
		Intent photos = shadowOf(details).getNextStartedActivity();
		assertEquals(CampPhotosActivity.class.getName(), photos.getComponent().getClassName());

		// The gallery is built from the exact intent the details started, so its extras decide the
		// start page and dates.
		CampPhotosActivity gallery = Robolectric.buildActivity(CampPhotosActivity.class, photos).setup().get();
		Host.settle();
		ViewPager pager = gallery.findViewById(R.id.photoPager);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem()); // opens on the tapped photo
		List<String> dates = Arrays.asList(photos.getStringArrayExtra("start_photo_dates"));
		assertEquals(Arrays.asList("2024-07-16", "2024-07-15"), dates); // newest first, as served
		// The loop covers only the pages the pager has created as children. For each one, it
		// checks a loaded image and an upload date from the intent's list.
		for (int i = 0; i < pager.getChildCount(); i++) { // each page shows its photo, loaded from the backend, and its date
			View page = pager.getChildAt(i);
			assertTrue(dates.contains(((TextView) page.findViewById(R.id.uploadDate)).getText().toString()));
			assertNotNull(((ImageView) page.findViewById(R.id.mainImageView)).getDrawable());
		}
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // as the start command draws
	public void uploadPhotoAfterLogin() throws Exception {
		// Camp 102 is used, and photoCount reads how many photos the backend serves before the
		// upload.
		CampDetailsActivity details = details(102, false);
		int before = photoCount(details);
		Uri broken = Uri.parse("content://com.android.providers.media.documents/document/image%3A41");
		Uri picked = Uri.parse("content://com.android.providers.media.documents/document/image%3A42");
		// The first URI delivers plain text bytes that cannot be decoded as an image. The second
		// delivers a real JPEG from jpeg().
		shadowOf(details.getContentResolver()).registerInputStream(broken, new java.io.ByteArrayInputStream("no photo".getBytes()));
		shadowOf(details.getContentResolver()).registerInputStream(picked, new java.io.ByteArrayInputStream(jpeg()));

		details.findViewById(R.id.uploadPhotoButton).performClick();
		Host.settle();
		// The upload tap is behind the login check, so the login dialog must be completed before
		// the permission request appears.
		login(details); // not logged in: the login check offers the login dialog
		String[] asked = shadowOf(details).getLastRequestedPermission().requestedPermissions;
		// Whatever permission the activity asked for is granted with request code 1. After that,
		// it opens the system photo picker.
		grant(details, 1, asked[0]);
		ShadowActivity.IntentForResult chooser = shadowOf(details).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_PICK_IMAGES, chooser.intent.getAction()); // the system photo picker
		// A ClipData with two items stands for a multi-select result: the broken file first, then
		// the real photo.
		ClipData both = ClipData.newRawUri(null, broken); // one picked file is no photo: the other still goes up
		both.addItem(new ClipData.Item(picked));
		Intent result = new Intent();
		result.setClipData(both);
		// Delivering the result for the picker's intent runs the activity's result handling, which
		// decodes and uploads the photos.
		shadowOf(details).receiveResult(chooser.intent, Activity.RESULT_OK, result);
		Host.settle();
		assertEquals(details.getString(R.string.photo_upload_successful), dialogText(ShadowDialog.getLatestDialog()));
		// Files whose names start with "nr_scaled_photo_upload" are counted in the app's files
		// directory. There must be none after the upload.
		assertEquals(0, details.getFilesDir().list((dir, name) -> name.startsWith("nr_scaled_photo_upload")).length); // no scaled copy left behind
		// A fresh details activity fetches the photo list again, so the higher count shows that
		// the backend kept the photo.
		assertEquals(before + 1, photoCount(details(102, false))); // the backend serves the new photo
	}

	@Test
	public void editPriceAfterLogin() throws Exception {
		CampDetailsActivity details = details(103, false);
		details.findViewById(R.id.pricesLayout).performClick();
		// Tapping the prices layout starts CampPricesActivity, which prices() builds and settles.
		CampPricesActivity prices = prices(shadowOf(details).getNextStartedActivity());
		View row = row(prices);
		// The first row of camp 103 shows the stored RV price, and its edit dialog is prefilled
		// with the bare number 300.
		assertEquals("300 NOK per night", ((TextView) row.findViewById(R.id.priceText)).getText().toString());
		row.findViewById(R.id.editPriceButton).performClick();
		Host.settle();
		// Editing a price is behind the login check. "EditPriceDialog" exists only after the login
		// dialog is confirmed.
		login(prices); // not logged in: the login check offers the login dialog
		DialogFragment edit = (DialogFragment) prices.getSupportFragmentManager().findFragmentByTag("EditPriceDialog");
		EditText from = edit.getDialog().findViewById(R.id.fromPriceEdit);
		assertEquals("300", from.getText().toString());

		// "1.2.3" cannot be parsed as a price, so sending shows the could-not-parse dialog, which
		// is closed with its positive button.
		from.setText("1.2.3");
		send(edit);
		assertEquals(prices.getString(R.string.could_not_parse_price), dialogText(ShadowDialog.getLatestDialog()));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// A valid price is sent as a data report. Its first price entry keeps the price id 1021,
		// the "rv" alias and the "electro" inclusion from the stored price, with 1250 as the new
		// from-price.
		from.setText("1250");
		send(edit);
		assertEquals(prices.getString(R.string.user_report_sent), dialogText(ShadowDialog.getLatestDialog()));
		JSONObject price = last(stored("data_reports")).getJSONArray("prices").getJSONObject(0);
		assertEquals(1021, price.getInt("price_id"));
		assertEquals("rv", price.getString("alias"));
		assertEquals(1250, price.getDouble("from_price"), 0);
		assertEquals("electro", price.getJSONArray("incl_alias").getString(0));

		// after the next data load the new price is shown and sent back unchanged as it is (no grouping: not 1.25)
		CampData.load("no");
		// Built from a plain intent with only the camp id, as after the data reload.
		prices = prices(new Intent(RuntimeEnvironment.getApplication(), CampPricesActivity.class).putExtra("id", 103));
		row(prices).findViewById(R.id.editPriceButton).performClick();
		Host.settle();
		// The dialog is sent unedited, so the stored report must carry the value exactly as shown.
		// 1250 must not be read back as 1.25.
		send((DialogFragment) prices.getSupportFragmentManager().findFragmentByTag("EditPriceDialog"));
		assertEquals(1250, last(stored("data_reports")).getJSONArray("prices").getJSONObject(0).getDouble("from_price"), 0);

		// the screen made anew (turned) while the dialog is open: nothing configures the dialog again, so it closes
		ActivityController<CampPricesActivity> turned = Robolectric.buildActivity(CampPricesActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), CampPricesActivity.class).putExtra("id", 103)).setup();
		Host.settle();
		row(turned.get()).findViewById(R.id.editPriceButton).performClick();
		Host.settle();
		// recreate() destroys the activity and builds a new one. The dialog fragment must then be
		// gone, since nothing sets it up again.
		turned.recreate();
		Host.settle();
		assertNull(turned.get().getSupportFragmentManager().findFragmentByTag("EditPriceDialog"));
	}

	@Test
	public void summaryShowsTheCheapestPriceOfAType() throws Exception {
		// Prices for camp 101 are opened directly, without the details screen.
		CampPricesActivity prices = prices(new Intent(RuntimeEnvironment.getApplication(), CampPricesActivity.class).putExtra("id", 101));
		prices.findViewById(R.id.addPriceButton).performClick();
		Host.settle();
		// Adding a price is behind the same login check as editing.
		login(prices);
		DialogFragment add = (DialogFragment) prices.getSupportFragmentManager().findFragmentByTag("EditPriceDialog");
		((EditText) add.getDialog().findViewById(R.id.fromPriceEdit)).setText("300"); // a second RV price, cheaper than 400 - 450
		send(add);
		// Reloading the data makes the details read the new, cheaper RV price.
		CampData.load("no");
		ViewGroup summary = details(101, false).findViewById(R.id.priceValues);
		// Index 1 is the value view of the first price pair; it must show the cheapest price of
		// that type.
		assertEquals("300 NOK", ((TextView) summary.getChildAt(1)).getText().toString());
	}

	@Test
	public void reportErrorOnlineAndOffline() throws Exception {
		CampDetailsActivity details = details(101, false);
		details.findViewById(R.id.reportErrorButton).performClick(); // no member: a mail to the imprint address
		// For a non-member, the error report button opens a mail chooser to the imprint address
		// instead of the report dialog.
		assertEquals("mailto:" + details.getString(R.string.imprint_email_contact), chosen(details).getData().toString());

		details.findViewById(R.id.dataReportButton).performClick();
		Host.settle();
		login(details); // now a member
		// The data report button starts the camp data form after login. The started intent is
		// taken off the queue here, so later checks on started activities are not confused by it.
		shadowOf(details).getNextStartedActivity();
		// The count is taken before sending so that both reports below can be checked against it.
		int reports = stored("user_reports").length();

		// The user is now a member, so the error button opens "ReportDialog" instead of a mail.
		report(details, "The phone number is wrong");
		assertEquals(details.getString(R.string.user_report_sent), dialogText(ShadowDialog.getLatestDialog()));
		JSONObject sent = last(stored("user_reports"));
		// The sent report text holds the camp name with its id in brackets, the comment and a
		// third line, "1", as asserted. member_id is 1 as well.
		assertEquals("Fjordkanten Camping(101)\nThe phone number is wrong\n1", sent.getString("report"));
		assertEquals(1, sent.getInt("member_id"));

		// With the network set this way, the second report is queued instead of sent. The backend
		// count therefore rises by one only, for the first report.
		Host.network(-1);
		report(details, "The lake is a pond");
		assertEquals(details.getString(R.string.data_request_queued), dialogText(ShadowDialog.getLatestDialog()));
		assertEquals(reports + 1, stored("user_reports").length());
	}

	@Test
	public void suggestCampChangesWithPickedPosition() throws Exception {
		CampDetailsActivity details = details(102, false);
		details.findViewById(R.id.dataReportButton).performClick();
		Host.settle();
		login(details); // not logged in: the login check offers the login dialog
		// The form is built from the intent that the data report button started after login.
		CampDataActivity form = Robolectric.buildActivity(CampDataActivity.class, shadowOf(details).getNextStartedActivity()).setup().get();
		Host.settle();
		assertEquals("Lofoten Strand Camp", text(form, R.id.campNameInput));
		assertEquals("Strandveien 3", text(form, R.id.streetInput));
		// The position output shows latitude and longitude on two lines, from the stored data for
		// camp 102.
		assertEquals("68.1476\n13.611", text(form, R.id.positionPickerOutput));
		assertTrue(((RadioButton) form.findViewById(R.id.tentAllowedYes)).isChecked());

		((EditText) form.findViewById(R.id.streetInput)).setText("Strandveien 5");
		assertEquals("+4776 08 09 10", text(form, R.id.phoneInput)); // the stored number, left as it is
		ViewGroup phones = form.findViewById(R.id.phoneLayout);
		((EditText) phones.getChildAt(phones.getChildCount() - 1)).setText("+4791234567"); // and a new one
		form.findViewById(R.id.positionPickerButton).performClick();
		ShadowActivity.IntentForResult picker = shadowOf(form).getNextStartedActivityForResult();
		assertEquals(LocationPickerActivity.class.getName(), picker.intent.getComponent().getClassName());
		assertEquals(68.1476, picker.intent.getDoubleExtra("jump_to_lat", 0), 1e-9);
		// The picker result carries the new position as "lat" and "lon" extras. The form keeps it
		// for the report.
		shadowOf(form).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("lat", 68.148).putExtra("lon", 13.612));
		form.findViewById(R.id.sendRatingButton).performClick();
		Host.settle();

		assertEquals(form.getString(R.string.user_report_sent), dialogText(ShadowDialog.getLatestDialog()));
		JSONObject report = last(stored("data_reports"));
		assertEquals(102, report.getInt("camp_id"));
		assertEquals(1, report.getInt("member_id"));
		// Only the three changed values are sent: street, latitude and longitude. Unchanged fields
		// such as the name must not be in the report.
		JSONObject changed = report.getJSONObject("single_values"); // only what the user changed
		assertEquals(3, changed.length());
		assertEquals("Strandveien 5", changed.getString("street"));
		assertEquals("68.148", changed.getString("lat"));
		assertEquals("13.612", changed.getString("lon"));
		// The new number entered as +4791234567 is sent as 91234567. The stored number is neither
		// resent nor listed for deletion.
		assertEquals("[\"91234567\"]", report.getJSONArray("phone_numbers").toString());
		assertTrue(report.isNull("phone_numbers_to_delete"));
	}

	@Test
	public void addNewCamp() throws Exception {
		Intent add = new Intent(RuntimeEnvironment.getApplication(), CampDataActivity.class); // as the map's menu and the settings start it
		ActivityController<CampDataActivity> first = Robolectric.buildActivity(CampDataActivity.class, add).setup();
		CampDataActivity form = first.get();
		((EditText) form.findViewById(R.id.campNameInput)).setText("Nordkapp Telt");
		((EditText) form.findViewById(R.id.cityInput)).setText("Honningsvag");
		((EditText) form.findViewById(R.id.myEmailInput)).setText("finder@norcamps.test");
		((RadioButton) form.findViewById(R.id.tentAllowedYes)).setChecked(true);
		// The count of external records is taken before the first attempt, which must add nothing.
		int records = stored("external_records").length();

		// (no zip: the backend keeps the proposal as a record and adds no camp that other tests would see)
		// no position yet: sending opens the location picker first; the user cancels it and leaves
		form.findViewById(R.id.sendRatingButton).performClick();
		// Sending without a position starts the location picker for a result before anything goes
		// to the backend.
		ShadowActivity.IntentForResult picker = shadowOf(form).getNextStartedActivityForResult();
		assertEquals(LocationPickerActivity.class.getName(), picker.intent.getComponent().getClassName());
		// Cancelling the picker, then pausing, stopping and destroying the activity, must leave
		// the backend untouched. The form's input must still survive for the next visit.
		shadowOf(form).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
		first.pause().stop().destroy();
		assertEquals(records, stored("external_records").length());

		// the next visit shows the saved form
		ActivityController<CampDataActivity> second = Robolectric.buildActivity(CampDataActivity.class, add).setup();
		form = second.get();
		Host.settle();
		assertEquals("Nordkapp Telt", text(form, R.id.campNameInput));
		assertEquals("finder@norcamps.test", text(form, R.id.myEmailInput));
		form.findViewById(R.id.sendRatingButton).performClick();
		picker = shadowOf(form).getNextStartedActivityForResult();
		// With a position picked, the proposal is sent at once and the backend keeps it as an
		// external record.
		shadowOf(form).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("lat", 70.98).putExtra("lon", 25.97));
		Host.settle();

		assertEquals(form.getString(R.string.new_camp_request_sent), dialogText(ShadowDialog.getLatestDialog()));
		JSONObject sent = last(stored("external_records"));
		assertEquals("Nordkapp Telt", sent.getString("name"));
		assertEquals("Honningsvag", sent.getString("city"));
		// The tent-allowed radio button is sent as tent_pitches "1".
		assertEquals("1", sent.getString("tent_pitches"));
		assertEquals("70.98", sent.getString("lat"));
		assertEquals("finder@norcamps.test", sent.getString("sender_email"));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		second.pause().stop().destroy();

		// sent: the next form starts empty but for the sender's e-mail; offline its proposal is queued
		Host.network(-1);
		form = Robolectric.buildActivity(CampDataActivity.class, add).setup().get();
		// After a sent proposal, the name is cleared but the sender's e-mail is kept.
		assertEquals("", text(form, R.id.campNameInput));
		assertEquals("finder@norcamps.test", text(form, R.id.myEmailInput));
		((EditText) form.findViewById(R.id.campNameInput)).setText("Alta Elvecamp");
		form.findViewById(R.id.sendRatingButton).performClick();
		picker = shadowOf(form).getNextStartedActivityForResult();
		shadowOf(form).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("lat", 69.97).putExtra("lon", 23.3));
		Host.settle();
		// Offline, the proposal is queued. The backend count stays one above the start, from the
		// proposal sent online only.
		assertEquals(form.getString(R.string.data_request_queued), dialogText(ShadowDialog.getLatestDialog()));
		assertEquals(records + 1, stored("external_records").length());
	}

	@Test
	public void pickLocationOnTheMap() {
		// The picker starts centred on camp 102's position with the location permission granted.
		LocationPickerActivity picker = picker();
		View map = mapView(picker);
		// a long press moves the marker 50 px up from the jump position; Cancel returns nothing
		tap(map, map.getWidth() / 2f, map.getHeight() / 2f - 50, true);
		picker.findViewById(R.id.cancelButton).performClick();
		// Cancel finishes the picker with RESULT_CANCELED and no result intent.
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());

		picker = picker();
		map = mapView(picker);
		tap(map, map.getWidth() / 2f, map.getHeight() / 2f - 50, true);
		picker.findViewById(R.id.selectButton).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		// The marker was moved up on the screen, so the returned latitude is above the start
		// 68.1476. With x at the centre, the longitude stays 13.611 within 1e-6.
		assertTrue(shadowOf(picker).getResultIntent().getDoubleExtra("lat", 0) > 68.1477); // north of the camp
		assertEquals(13.611, shadowOf(picker).getResultIntent().getDoubleExtra("lon", 0), 1e-6);

		// the search jumps to a place of the search data; a tap there sets the marker
		picker = picker();
		map = mapView(picker);
		// The search menu item opens "MapSearchDialog". Sending "Bergen" jumps the map to that
		// place from the search data.
		shadowOf(picker).clickMenuItem(R.id.action_search);
		Host.settle();
		DialogFragment search = (DialogFragment) picker.getSupportFragmentManager().findFragmentByTag("MapSearchDialog");
		((EditText) search.getDialog().findViewById(R.id.intputMapLocation)).setText("Bergen");
		send(search);
		// A short tap at the centre after the jump sets the marker on the found place, and select
		// returns it within 1e-3.
		tap(map, map.getWidth() / 2f, map.getHeight() / 2f, false);
		picker.findViewById(R.id.selectButton).performClick();
		assertEquals(60.3913, shadowOf(picker).getResultIntent().getDoubleExtra("lat", 0), 1e-3);
		assertEquals(5.3221, shadowOf(picker).getResultIntent().getDoubleExtra("lon", 0), 1e-3);
	}

	/** The device's contacts: keeps what the app inserts. */
	public static class Contacts extends android.content.ContentProvider {
		/**
		 * Static, so the test reads what the provider instance created by Robolectric stored. Only
		 * insert adds to it, and nothing shown clears it.
		 */
		static final List<String> rows = new ArrayList<>();

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Each value becomes one "key=value" string, so the test's contains() checks match an
			// exact column and value.
			for (String key : values.keySet()) rows.add(key + "=" + values.get(key));
			// The returned id is the list size after this insert; e.g. an insert of three values
			// after five rows gives id 8.
			return ContentUris.withAppendedId(uri, rows.size());
		}

		/**
		 * onCreate returns true so the provider counts as started. The other operations are stubs
		 * that return null or 0.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri uri) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	// ---------------------------------------------------------------- user steps

	private static CampDetailsActivity details(int campId, boolean fromMap) {
		// The "name" extra is "camp " plus the id; the shown name is checked against the loaded
		// data, not this extra.
		Application app = RuntimeEnvironment.getApplication();
		CampDetailsActivity activity = Robolectric.buildActivity(CampDetailsActivity.class, new Intent(app, CampDetailsActivity.class)
				.putExtra("id", campId).putExtra("name", "camp " + campId).putExtra("opened_from_map", fromMap)).setup().get();
		// Settling lets the details finish loading stored and served data before any assert runs.
		Host.settle();
		return activity;
	}

	/** The activity that the system opens for a VIEW of the link, as a tap on it in another app does. */
	private static Activity linked(String link) {
		Application app = RuntimeEnvironment.getApplication();
		// The BROWSABLE category makes the lookup match only activities that accept links from
		// other apps, as a tap in a browser does.
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
		// resolveActivity returns null when no activity takes the link, which the next assert
		// reports with the link.
		ResolveInfo target = app.getPackageManager().resolveActivity(view, 0);
		assertNotNull("no activity for " + link, target);
		assertEquals(CampDetailsActivity.class.getName(), target.activityInfo.name);
		// The resolved class is set on the same VIEW intent, so the details receive the link as
		// their data.
		Activity activity = Robolectric.buildActivity(CampDetailsActivity.class, view.setClassName(app, target.activityInfo.name)).setup().get();
		Host.settle();
		return activity;
	}

	/** Confirms the dialog fragment shown under the given tag. */
	private static void confirm(FragmentActivity activity, String tag) {
		DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
		// Fails with the tag in the message when no dialog fragment is shown under it.
		assertNotNull("no dialog " + tag, fragment);
		((AlertDialog) fragment.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.settle();
	}

	/** Fills in and confirms the login dialog the app has shown. */
	private static void login(FragmentActivity activity) {
		// Fails when the activity showed no login dialog, e.g. because the user is already logged
		// in.
		DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("LoginDialog");
		assertNotNull("no login dialog", fragment);
		((TextView) fragment.getDialog().findViewById(R.id.intputEmail)).setText("camper@norcamps.test");
		((TextView) fragment.getDialog().findViewById(R.id.intputPassword)).setText("camp1234");
		((AlertDialog) fragment.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.settle();
	}

	/** The photos in the details' photo strip. */
	private static int photoCount(CampDetailsActivity details) {
		ViewPager strip = details.findViewById(R.id.photoPager);
		// Returns 0 when the strip has no adapter, e.g. while a camp has no photos.
		return strip.getAdapter() != null ? strip.getAdapter().getCount() : 0;
	}

	/** A small JPEG photo, as a camera makes one. */
	private static byte[] jpeg() throws Exception {
		// A 40 by 30 RGB image with all pixels zero, encoded as JPEG by the desktop ImageIO on the
		// test JVM.
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB);
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		javax.imageio.ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	/** The user grants the permission the activity asked for. */
	private static void grant(Activity activity, int requestCode, String permission) {
		// The permission is granted on the shadow application first, so the activity's own
		// permission check passes in the callback.
		shadowOf(activity.getApplication()).grantPermissions(permission);
		// 0 is PackageManager.PERMISSION_GRANTED. The request code must match the one the activity
		// handles.
		activity.onRequestPermissionsResult(requestCode, new String[] { permission }, new int[] { 0 });
		Host.settle();
	}

	/** The records of one kind the backend keeps (reports, events ...). */
	private static JSONArray stored(String kind) throws Exception {
		// The backend state is parsed from JSON, and the records of the kind sit under "stored".
		JSONArray records = new JSONObject(Backend.state()).getJSONObject("stored").optJSONArray(kind);
		// A kind with no records yet gives an empty array, so counts start at 0 instead of
		// failing.
		return records != null ? records : new JSONArray();
	}

	private static CampPricesActivity prices(Intent intent) {
		CampPricesActivity prices = Robolectric.buildActivity(CampPricesActivity.class, intent).setup().get();
		Host.settle();
		return prices;
	}

	/** The first row of the price list. */
	private static View row(CampPricesActivity prices) {
		ListView list = prices.findViewById(R.id.priceList);
		// getView(0, null, list) builds a new first row from the adapter rather than reading an
		// on-screen child. Clicks reach the listeners the adapter attaches.
		return list.getAdapter().getView(0, null, list);
	}

	/** Presses the send button of a dialog fragment. */
	private static void send(DialogFragment dialog) {
		((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.settle();
	}

	private static JSONObject last(JSONArray records) throws Exception {
		// The newest record is last. An empty array throws, since index -1 does not exist.
		return records.getJSONObject(records.length() - 1);
	}

	/** The picker as the camp data form starts it for camp 102; the user allows the location. */
	private static LocationPickerActivity picker() {
		// These are the same extras the camp data form passes for camp 102, so the map opens on
		// that position.
		Intent start = new Intent(RuntimeEnvironment.getApplication(), LocationPickerActivity.class)
				.putExtra("id", 102).putExtra("jump_to_lat", 68.1476).putExtra("jump_to_lon", 13.611);
		LocationPickerActivity picker = Robolectric.buildActivity(LocationPickerActivity.class, start).setup().get();
		Host.settle();
		// Request code 125 answers the picker's location request.
		grant(picker, 125, Manifest.permission.ACCESS_FINE_LOCATION);
		return picker;
	}

	/** The view of the picker's map. */
	private static View mapView(LocationPickerActivity picker) {
		// The map fragment is held by the framework fragment manager, not the support one.
		return picker.getFragmentManager().findFragmentById(R.id.google_map).getView();
	}

	/** A finger tap or long press on a view, at x/y. */
	private static void tap(View view, float x, float y, boolean longPress) {
		// Both events share the same down time, so the view treats them as one gesture.
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// 1000 ms between down and up is longer than the platform's long-press timeout, so it
		// counts as a long press; 50 ms counts as a plain tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(longPress ? 1000 : 50));
		view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		// Idling after the up event lets the gesture's posted handlers run before the caller
		// checks the result.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/** Writes and sends an error report from the details. */
	private static void report(CampDetailsActivity details, String comment) {
		details.findViewById(R.id.reportErrorButton).performClick();
		Host.settle();
		// The report dialog exists only for a member. As a non-member, this lookup returns null
		// and the next line fails.
		DialogFragment dialog = (DialogFragment) details.getSupportFragmentManager().findFragmentByTag("ReportDialog");
		((EditText) dialog.getDialog().findViewById(R.id.commentInput)).setText(comment);
		send(dialog);
	}

	/** The message of a DialogHelper dialog (a TextView as the dialog's view). */
	private static String dialogText(android.app.Dialog dialog) {
		// Works only for dialogs whose view is a single TextView; any other view makes the cast
		// fail.
		return ((TextView) shadowOf((AlertDialog) dialog).getView()).getText().toString();
	}

	/** The intent inside the chooser the activity started last. */
	private static Intent chosen(Activity activity) {
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		// Fails unless the last started activity is a chooser. Its wrapped intent is returned.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	private static String text(Activity activity, int id) {
		// Every view passed here must be a TextView or a subclass such as EditText.
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
