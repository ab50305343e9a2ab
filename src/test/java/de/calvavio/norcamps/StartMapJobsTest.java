/*
 * Robolectric tests drive the app's launch, start screen and camp map as a user would, then check
 * the results in preferences, the app's SQLite database, the osmdroid MapView's cluster overlay
 * and the Google map's camera. Each test builds its activities with
 * Robolectric.buildActivity(...).setup() and calls Host.settle after each action before it reads
 * the screen. Map tests choose the engine by writing last_used_map_type before openMap; one test
 * leaves it unset and reads the Google map. The helpers at the end split into user steps (start,
 * openMap, search, filterDialog, through) and screen readers (texts, overlay, titles, draw, field,
 * count), and several of the readers reach private library fields by reflection.
 */
package de.calvavio.norcamps;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;

import de.calvavio.norcamps.gui.SearchAutoCompleteTextView;
import de.calvavio.norcamps.map.ClusterOverlay;
import de.calvavio.norcamps.model.MapFilter;
import de.calvavio.norcamps.prefs.Preferences;
import de.calvavio.norcamps.r0.MapEngine;
import de.calvavio.norcamps.testutil.Backend;
import de.calvavio.norcamps.testutil.CampData;
import de.calvavio.norcamps.testutil.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.bonuspack.clustering.StaticCluster;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Launch, camp data, start-screen search, the camp map, its filter, map search, map engines, start extras. */
@RunWith(RobolectricTestRunner.class)
public class StartMapJobsTest {

	@Before
	public void setUp() {
		// Sends android.util.Log output to the console, so the app's own log lines appear beside a
		// failing assertion.
		ShadowLog.stream = System.out;
		Host.prepare();
	}

	@Test
	public void launchOpensStartScreen() {
		Application app = RuntimeEnvironment.getApplication();
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		// The counter reads exactly 1 after a single Splash launch, so this also shows that no
		// start count carries over from another test.
		assertEquals(1L, (long) Preferences.getLongSetting(app, "app_start_counter", 0L));
		assertEquals(new File(app.getExternalCacheDir(), "osmdroid"), org.osmdroid.config.Configuration.getInstance().getOsmdroidBasePath());
		// Advancing the main looper's clock by one second lets Splash's delayed hand-over run, and
		// the check for the next started activity depends on it.
		shadowOf(splash.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		// The intent that Splash started is handed to StartActivity unchanged, so the start screen
		// runs with whatever extras Splash put on it.
		StartActivity start = Robolectric.buildActivity(StartActivity.class, next).setup().get();
		Host.settle();
		assertNotNull(start.getSupportActionBar().getCustomView().findViewById(R.id.searchInput));
		assertTrue(start.findViewById(R.id.nearMyLocationButton).isShown());
	}

	@Test
	public void firstRunCountryChoiceLoadsCampData() {
		Application app = RuntimeEnvironment.getApplication();
		Host.network(-1); // the first start without network: the data packaged with the app
		start();
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		ListView countries = picker.findViewById(R.id.listView);
		// The picker lists five countries, and position 0 is checked before the user touches it.
		assertEquals(5, countries.getCount());
		assertTrue(countries.isItemChecked(0)); // the free country is preselected
		shadowOf(countries).performItemClick(1); // and Sweden picked
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.settle();

		// The list keeps the codes in list order: the preselected "no" at position 0, then the
		// clicked "se" at position 1.
		assertEquals(Arrays.asList("no", "se"), Preferences.getStringList(app, "county_list"));
		assertEquals(5, count("campground"));
		assertEquals(12, count("search_place")); // 7 places and the 5 camps
		// Version 0 marks search places that came from the packaged data; after the online refresh
		// the same key reads 2.
		assertEquals(0, (int) Preferences.getGenericSetting(app, "search_places_version_se", Integer.class, -1));
		// Without this setting the map would not open with osmdroid, and titles(osm) reads only
		// the osmdroid cluster overlay.
		Preferences.setGenericSetting(app, "last_used_map_type", MapEngine.OSMDROID);
		ClusterMapActivity map = openMap(new Intent());
		MapView osm = map.findViewById(R.id.osm_map);
		assertEquals(5, titles(osm).size());
		search(map, "Stockholm").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertCentre(59.33, 18.07, osm);

		// the next refresh online replaces the packaged data with the served one
		Preferences.setNativeSetting(app, "last_data_refresh_date", System.currentTimeMillis() - 10L * 24 * 3600 * 1000);
		// The refresh date was set ten days back on the line above, so on wifi the next start
		// treats the data as stale.
		Host.network(ConnectivityManager.TYPE_WIFI);
		start();
		assertEquals(5, count("campground"));
		assertEquals(12, count("search_place"));
		assertEquals(2, (int) Preferences.getGenericSetting(app, "search_places_version_se", Integer.class, -1));
		// A refresh date within the last 60000 ms (one minute) proves that this start wrote it,
		// not an earlier one.
		assertTrue(Preferences.getLongSetting(app, "last_data_refresh_date", -1L) > System.currentTimeMillis() - 60000);
	}

	@Test
	public void activateCountriesAndAutomaticRefresh() {
		Application app = RuntimeEnvironment.getApplication();
		CampData.load("no", "se");
		// 10 × 24 × 3600 × 1000 = 864,000,000 ms, which is ten days.
		long tenDaysAgo = System.currentTimeMillis() - 10L * 24 * 3600 * 1000;
		Preferences.setNativeSetting(app, "last_data_refresh_date", tenDaysAgo);
		start(); // on mobile data the wifi-only rule holds the refresh back
		// The value read back equals the exact stored timestamp, which shows that no refresh ran.
		assertEquals(tenDaysAgo, (long) Preferences.getLongSetting(app, "last_data_refresh_date", -1L));
		Host.network(ConnectivityManager.TYPE_WIFI);
		StartActivity start = start(); // on wifi the old data is refreshed
		assertTrue(Preferences.getLongSetting(app, "last_data_refresh_date", -1L) > tenDaysAgo);

		start.findViewById(R.id.activateCountriesButton).performClick();
		Host.settle();
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		ListView countries = picker.findViewById(R.id.listView);
		// Both loaded countries are checked, at positions 0 and 1.
		assertTrue(countries.isItemChecked(0) && countries.isItemChecked(1));
		shadowOf(countries).performItemClick(1); // Sweden off
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.settle();
		assertEquals(Arrays.asList("no"), Preferences.getStringList(app, "county_list"));
		// Of the 5 campgrounds, 3 remain after Sweden is switched off, so its 2 rows were removed
		// from the table.
		assertEquals(3, count("campground"));
	}

	@Test
	public void placeSearchFromStartOpensMap() {
		Application app = RuntimeEnvironment.getApplication();
		CampData.load("no", "se");
		Preferences.setGenericSetting(app, "last_used_map_type", MapEngine.OSMDROID);
		// Location permissions are granted so that the near-my-location button at the end of this
		// test can run.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		StartActivity start = start();
		SearchAutoCompleteTextView input = start.findViewById(R.id.searchInput);
		input.setText("Lofoten I");
		Host.settle();
		// The adapter's first suggestion completes the typed prefix "Lofoten I".
		assertEquals("Lofoten Islands", input.getAdapter().getItem(0).toString());
		input.showDropDown();
		Host.settle();
		// The drop-down is AutoCompleteTextView's private mPopup, reached through field();
		// clicking row 0 of its list picks the suggestion as a tap would.
		shadowOf(((ListPopupWindow) field(input, "mPopup")).getListView()).performItemClick(0);
		Intent loading = shadowOf(start).getNextStartedActivity();
		assertEquals(LoadingActivity.class.getName(), loading.getComponent().getClassName());
		assertEquals(67.8, loading.getDoubleExtra("jump_to_lat", 0), 1e-9); // the area's south-west corner
		assertEquals(68.6, loading.getDoubleExtra("jump_to_area_lat", 0), 1e-9); // and its north-east corner
		// The map is not started directly; LoadingActivity stands between, and through() returns
		// the intent it starts next.
		Intent map = through(loading);
		assertEquals(ClusterMapActivity.class.getName(), map.getComponent().getClassName());
		// 68.2 is the midpoint of the corners 67.8 and 68.6, so the map centres on the area as a
		// whole.
		assertCentre(68.2, 13.6, openMap(map).findViewById(R.id.osm_map)); // the OSM map frames the area

		input.setText("");
		// An empty query returns focus to the input and starts no activity, as the two lines below
		// check.
		start.findViewById(R.id.searchButton).performClick(); // empty: back to the input
		assertTrue(input.hasFocus());
		assertNull(shadowOf(start).getNextStartedActivity());
		input.setText("Stockholm");
		start.findViewById(R.id.searchButton).performClick();
		map = through(shadowOf(start).getNextStartedActivity());
		// A free-text query reaches the map as search_string, and the map then centres on the
		// found place.
		assertEquals("Stockholm", map.getStringExtra("search_string"));
		assertCentre(59.33, 18.07, openMap(map).findViewById(R.id.osm_map));

		start.findViewById(R.id.nearMyLocationButton).performClick();
		Intent near = through(shadowOf(start).getNextStartedActivity());
		assertEquals(ClusterMapActivity.class.getName(), near.getComponent().getClassName());
		// Without jump or search extras, the map has only the device location to centre on.
		assertFalse(near.hasExtra("jump_to_lat") || near.hasExtra("search_string"));
	}

	@Test
	public void campMapShowsCampsAsClusteredPins() {
		Application app = RuntimeEnvironment.getApplication();
		CampData.load("no", "se");
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		Location here = new Location(LocationManager.GPS_PROVIDER); // Oslo, inside the camps' bounds
		here.setLatitude(59.91);
		here.setLongitude(10.75);
		// A last known GPS fix in Oslo gives the map a start position inside the camps' bounds.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		Preferences.setGenericSetting(app, "last_used_map_type", MapEngine.OSMDROID);
		ClusterMapActivity map = openMap(new Intent());

		MapView osm = map.findViewById(R.id.osm_map);
		// The tile source is the app's proxy, and its base URL points at the local backend's port.
		assertEquals("OsmProxy", osm.getTileProvider().getTileSource().name());
		assertEquals("https://localhost:" + Backend.PORT + "/tiles/", ((OnlineTileSourceBase) osm.getTileProvider().getTileSource()).getBaseUrl());
		assertEquals(59.91, osm.getMapCenter().getLatitude(), 0.01); // the device location, at zoom 10 + 1
		assertEquals(11, osm.getZoomLevel());
		// The ad view is expected at child index 3 of mainLayout; any change to the layout order
		// moves it.
		assertTrue(((ViewGroup) map.findViewById(R.id.mainLayout)).getChildAt(3) instanceof AdView);

		ClusterOverlay overlay = overlay(osm);
		// mItems holds every pin at any zoom, whereas the groups for a zoom level appear in
		// mClusters only after a draw.
		List<Marker> pins = field(overlay, "mItems");
		assertEquals(5, pins.size());
		osm.getController().setZoom(4.0);
		List<StaticCluster> clusters = draw(osm, overlay);
		// At zoom 4, neighbouring camps fall into the same cluster, so there are fewer clusters
		// than the 5 pins.
		assertTrue(clusters.size() < 5); // the camps close together are one numbered pin
		osm.getController().setZoom(9.0);
		// Zoom 9, centred on the camp's own coordinates, leaves that camp alone in a cluster of
		// size 1.
		osm.getController().setCenter(new GeoPoint(60.3541, 5.3592));
		clusters = draw(osm, overlay);
		Marker fjordkanten = null;
		for (StaticCluster c : clusters) {
			// Only a single-item cluster with this title is accepted, because a grouped pin opens
			// no camp bubble.
			if (c.getSize() == 1 && "Fjordkanten Camping".equals(c.getItem(0).getTitle())) fjordkanten = c.getMarker();
		}
		assertNotNull(fjordkanten);
		fjordkanten.showInfoWindow(); // as a tap on the pin does
		fjordkanten.getInfoWindow().getView().findViewById(R.id.bubble_title).performClick();
		// The bubble title leads through LoadingActivity to the details screen, which receives the
		// camp's id 101 and the map flag.
		Intent details = through(shadowOf(map).getNextStartedActivity());
		assertEquals(CampDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals(101, details.getIntExtra("id", 0));
		assertTrue(details.getBooleanExtra("opened_from_map", false));
	}

	@Test
	public void mapFilterFiltersPinsAndIsSaved() {
		Application app = RuntimeEnvironment.getApplication();
		CampData.load("no", "se");
		Preferences.setGenericSetting(app, "last_used_map_type", MapEngine.OSMDROID);
		ClusterMapActivity map = openMap(new Intent());
		MapView osm = map.findViewById(R.id.osm_map);

		AlertDialog filter = filterDialog(map);
		// The rental heading is clicked before its checkbox, as a user opens that section first.
		filter.findViewById(R.id.rentalHeadLine).performClick();
		filter.findViewById(R.id.caravanRentalCheckbox).performClick();
		filter.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.settle();
		// After the filter is applied, only the one camp with caravan rental stays on the map.
		assertEquals(Arrays.asList("Sjöbris Camping"), titles(osm));
		// The applied filter is saved under active_map_filter with its caravan rental flag set.
		assertTrue(Preferences.getGenericSetting(app, "active_map_filter", MapFilter.class, null).getCaravanRental());

		filter = filterDialog(map);
		assertTrue(((CheckBox) filter.findViewById(R.id.caravanRentalCheckbox)).isChecked());
		filter.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // Clear
		Host.settle();
		assertEquals(5, titles(osm).size());
		// Clear both shows all 5 pins again and removes the saved filter, so the setting reads
		// null.
		assertNull(Preferences.getGenericSetting(app, "active_map_filter", MapFilter.class, null));

		filter = filterDialog(map);
		filter.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // an empty filter is none
		Host.settle();
		assertEquals(5, titles(osm).size());
		assertNull(Preferences.getGenericSetting(app, "active_map_filter", MapFilter.class, null));
	}

	@Test
	public void placeSearchOnMapJumpsOrChoosesOrSaysNotFound() {
		CampData.load("no", "se");
		ClusterMapActivity map = openMap(new Intent()); // the Google engine
		GoogleMap google = googleMap(map);

		search(map, "Bergen").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.settle();
		// A query with one match moves the camera straight there, to within 1e-4 degrees.
		assertEquals(60.3913, google.getCameraPosition().target.latitude, 1e-4);

		search(map, "Lofoten").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.settle();
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		// A query with two matches shows a choice list; picking row 1 moves the camera to the
		// second match.
		assertEquals(2, choice.getListView().getCount());
		shadowOf(choice.getListView()).performItemClick(1);
		choice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.settle();
		assertEquals(68.1476, google.getCameraPosition().target.latitude, 0.5);

		search(map, "Narnia").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.settle();
		// An unknown place produces the not-found text with the query filled in.
		assertTrue(texts(ShadowAlertDialog.getLatestAlertDialog()).contains(map.getString(R.string.error_map_location_not_found, "Narnia")));
	}

	@Test
	public void switchMapEngineKeepsCentreAndZoom() {
		Application app = RuntimeEnvironment.getApplication();
		CampData.load("no", "se");
		Preferences.setGenericSetting(app, "last_used_map_type", MapEngine.OSMDROID);
		// Only a point is given, with no area extras, and the osmdroid map opens at zoom 13 on it.
		ClusterMapActivity map = openMap(new Intent().putExtra("jump_to_lat", 62.0).putExtra("jump_to_lon", 9.0));
		MapView osm = map.findViewById(R.id.osm_map);
		assertEquals(13, osm.getZoomLevel());

		shadowOf(map).clickMenuItem(R.id.map_provider_google);
		Host.settle();
		GoogleMap google = googleMap(map);
		assertEquals(62.0, google.getCameraPosition().target.latitude, 0.01);
		// The same view shows on the Google camera at zoom 12, one level below osmdroid's 13,
		// still centred at 62.0.
		assertEquals(12, (int) google.getCameraPosition().zoom);
		assertEquals(5, StartMapJobsTest.<List<?>>field(google, "markers").size()); // apart at this zoom: one pin each
		// A successful switch is saved as the last used engine, and the osmdroid layout is hidden.
		assertEquals(MapEngine.GOOGLE, Preferences.getGenericSetting(app, "last_used_map_type", MapEngine.class, null));
		assertEquals(View.GONE, map.findViewById(R.id.osm_map_layout).getVisibility());

		shadowOf(map).clickMenuItem(R.id.map_provider_mapsforge); // not without premium
		assertTrue(texts(ShadowAlertDialog.getLatestAlertDialog()).contains(
				map.getString(R.string.only_for_premium_part_1) + " " + map.getString(R.string.premium_part_2)));
		// The refused switch leaves the saved engine on Google.
		assertEquals(MapEngine.GOOGLE, Preferences.getGenericSetting(app, "last_used_map_type", MapEngine.class, null));
		search(map, "Bergen").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AlertDialog filter = filterDialog(map); // the next camp load leaves the map where it is
		filter.findViewById(R.id.rentalHeadLine).performClick();
		filter.findViewById(R.id.caravanRentalCheckbox).performClick();
		filter.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.settle();
		// Applying a filter reloads the camps without moving the camera, which stays at Bergen's
		// latitude from the search.
		assertEquals(60.3913, google.getCameraPosition().target.latitude, 1e-4);

		shadowOf(map).clickMenuItem(R.id.map_provider_osm);
		// The Google engine is left again before its map is ready; at the end the osmdroid layout
		// must be visible.
		shadowOf(map).clickMenuItem(R.id.map_provider_google); // and away before the Google map is ready
		shadowOf(map).clickMenuItem(R.id.map_provider_osm);
		Host.settle();
		assertEquals(View.VISIBLE, map.findViewById(R.id.osm_map_layout).getVisibility());
	}

	@Test
	public void startScreenExtras() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		CampData.load("no");
		// The stored start counter is set ahead, so this start counts as a later one and shows the
		// premium hint.
		Preferences.setNativeSetting(app, "app_start_counter", 4L);
		File maps = new File(app.getExternalFilesDir(null), "nc.maps");
		maps.mkdirs();
		new File(maps, "no.map").createNewFile();
		// An empty no.map file with completeness version 0 counts as an offline map too old to
		// read, and the start deletes it.
		Preferences.setGenericSetting(app, Preferences.KEY_MAP_FILE_COMPLETE + "no.map", 0); // older than the app reads
		StartActivity start = start();

		List<String> shown = new ArrayList<>();
		// Texts are gathered from every dialog shown, not only the latest, because this start
		// opens several.
		for (Dialog d : ShadowDialog.getShownDialogs()) shown.addAll(texts(d));
		System.out.println("DIALOGS " + shown);
		assertTrue(shown.contains(start.getString(R.string.did_you_know_head))); // the premium hint on the 4th start
		assertTrue(shown.contains(start.getString(R.string.outdated_offline_maps_deleted) + "\n\n" + start.getString(R.string.country_no)));
		assertFalse(new File(maps, "no.map").exists());
		assertTrue(shown.contains("Welcome")); // the backend's new message

		start.findViewById(R.id.bookFerryButton).performClick();
		Host.settle();
		// The ferry button opens the ferries URL and also records a referral event, which appears
		// last in the backend's stored ref_open_events.
		assertEquals(start.getString(R.string.url_ferries), shadowOf(start).getNextStartedActivity().getDataString());
		JSONArray refs = new JSONObject(Backend.state()).getJSONObject("stored").getJSONArray("ref_open_events");
		assertEquals("directferries", refs.getJSONObject(refs.length() - 1).getString("ref_alias"));

		start.findViewById(R.id.imprintButton).performClick();
		assertEquals(ImprintActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());

		start.findViewById(R.id.feedbackButton).performClick();
		Host.settle();
		AlertDialog report = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) report.findViewById(R.id.commentInput)).setText("Please add more camps in Finland");
		report.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.settle();
		JSONArray reports = new JSONObject(Backend.state()).getJSONObject("stored").getJSONArray("user_reports");
		// The sent feedback is the last entry in the backend's stored user_reports.
		assertTrue(reports.getJSONObject(reports.length() - 1).toString().contains("Please add more camps in Finland"));
	}

	// ---------------------------------------------------------------- user steps

	private static StartActivity start() {
		// Each call builds a new StartActivity, and that start runs the app's start-up work again:
		// counting, refreshing and dialogs.
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		Host.settle();
		return start;
	}

	private static ClusterMapActivity openMap(Intent intent) {
		// setClass keeps the caller's extras and only sets the target, so callers can pass a bare
		// new Intent().
		ClusterMapActivity map = Robolectric.buildActivity(ClusterMapActivity.class,
				intent.setClass(RuntimeEnvironment.getApplication(), ClusterMapActivity.class)).setup().get();
		Host.settle();
		return map;
	}

	/** The OSM map, drawn as the screen does, shows the place in the middle. */
	private static void assertCentre(double lat, double lon, MapView osm) {
		// The map is laid out and drawn first, because the centre is read from the drawn view;
		// each coordinate must match to within 0.1 degrees.
		draw(osm, overlay(osm));
		assertEquals(lat, osm.getMapCenter().getLatitude(), 0.1);
		assertEquals(lon, osm.getMapCenter().getLongitude(), 0.1);
	}

	/** Runs LoadingActivity with the intent and returns the intent it starts after its second. */
	private static Intent through(Intent loading) {
		assertEquals(LoadingActivity.class.getName(), loading.getComponent().getClassName());
		LoadingActivity activity = Robolectric.buildActivity(LoadingActivity.class, loading).setup().get();
		// One second on the main looper lets LoadingActivity finish its delay; it must then be
		// finishing, having started the next screen.
		shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(activity.isFinishing());
		return shadowOf(activity).getNextStartedActivity();
	}

	private static AlertDialog filterDialog(ClusterMapActivity map) {
		shadowOf(map).clickMenuItem(R.id.action_map_filter);
		Host.settle();
		// Returns whichever alert dialog was created last, which after the menu click is the
		// filter dialog.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static AlertDialog search(ClusterMapActivity map, String query) {
		shadowOf(map).clickMenuItem(R.id.action_search);
		// The search dialog opens from the menu item; the query is typed into its input below, and
		// the caller clicks OK.
		Host.settle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.intputMapLocation)).setText(query);
		Host.settle();
		return dialog;
	}

	// ---------------------------------------------------------------- reading the screen

	private static GoogleMap googleMap(ClusterMapActivity map) {
		// A one-element array lets the lambda hand the map out; the result stays null if the
		// callback has not run by the time settle returns.
		GoogleMap[] google = new GoogleMap[1];
		((MapFragment) map.getFragmentManager().findFragmentById(R.id.google_map)).getMapAsync(m -> google[0] = m);
		Host.settle();
		return google[0];
	}

	/** The texts a dialog shows. */
	private static List<String> texts(Dialog dialog) {
		List<String> texts = new ArrayList<>();
		// The walk starts at the window's decor view, so title, message, buttons and any inputs
		// are all included.
		collect(dialog.getWindow().getDecorView(), texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		// Only visible, non-empty TextViews count; EditText is a TextView, so typed text is
		// collected as well; children are visited depth-first in layout order.
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
		}
	}

	private static ClusterOverlay overlay(MapView osm) {
		for (Object o : osm.getOverlays()) {
			if (o instanceof ClusterOverlay) return (ClusterOverlay) o;
		}
		// Returns null when the map has no ClusterOverlay.
		return null;
	}

	private static List<String> titles(MapView osm) {
		List<String> titles = new ArrayList<>();
		// Titles come from mItems, so they list the pins currently loaded regardless of zoom or
		// clustering.
		for (Marker m : StartMapJobsTest.<List<Marker>>field(overlay(osm), "mItems")) titles.add(m.getTitle());
		return titles;
	}

	/** Draws the map as the screen does; the overlay groups its pins for the zoom level. */
	private static List<StaticCluster> draw(MapView osm, ClusterOverlay overlay) {
		// 100 ms of main-looper time lets layout run, so the width and height are non-zero;
		// Bitmap.createBitmap throws on a zero size.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // a frame: layout
		Host.settle();
		osm.draw(new Canvas(Bitmap.createBitmap(osm.getWidth(), osm.getHeight(), Bitmap.Config.ARGB_8888)));
		// mClusters is rebuilt by the overlay during the draw above, for the map's current zoom.
		return field(overlay, "mClusters");
	}

	@SuppressWarnings("unchecked")
	private static <T> T field(Object o, String name) {
		// getDeclaredField sees only a class's own fields, so the loop walks up the superclasses;
		// mPopup, for example, is declared on AutoCompleteTextView, not on
		// SearchAutoCompleteTextView.
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return (T) f.get(o);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		// A name found on no class in the chain ends here, with the field name as the message.
		throw new IllegalArgumentException(name);
	}


	private static int count(String table) {
		// The app's norcamps.db is opened read-only on every call and closed in finally; the table
		// name is spliced into the SQL, so callers pass fixed names.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("norcamps.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + table, null)) {
			// COUNT(*) always returns exactly one row, so moving to the first row is enough.
			c.moveToFirst();
			return c.getInt(0);
		} finally {
			db.close();
		}
	}
}
