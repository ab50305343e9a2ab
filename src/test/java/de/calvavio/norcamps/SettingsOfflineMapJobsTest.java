/*
 * Drives the settings screen, the offline map download and display, map deletion and ad placement
 * through real activities under Robolectric, with DeviceDownloadManagerShadow standing in for the
 * system download service. setUp prepares the host and sets a mobile connection, so a map download
 * first warns about missing wifi unless a test changes the network. The helpers at the end click a
 * view and settle, pick rows of a multi-choice picker, and read a dialog's message. downloadedMap
 * puts a country's map on the device the way a finished download leaves it, and deliver finishes a
 * queued DownloadManager request by hand with a file cut short by a given number of bytes.
 */
package de.calvavio.norcamps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import de.calvavio.norcamps.api.account.AccountService;
import de.calvavio.norcamps.gui.InterstitialAdManager;
import de.calvavio.norcamps.model.Download;
import de.calvavio.norcamps.prefs.AppPreferences;
import de.calvavio.norcamps.prefs.Preferences;
import de.calvavio.norcamps.testutil.Backend;
import de.calvavio.norcamps.testutil.CampData;
import de.calvavio.norcamps.testutil.DeviceDownloadManagerShadow;
import de.calvavio.norcamps.testutil.Host;

import org.mapsforge.core.model.BoundingBox;
import org.osmdroid.mapsforge.MapsForgeTileSource;
import org.osmdroid.util.MapTileIndex;
import org.osmdroid.views.MapView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings, offline map download, the offline map engine, deleting offline maps, ads. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceDownloadManagerShadow.class)
public class SettingsOfflineMapJobsTest {
	/**
	 * The application from Host.prepare, set again before each test and shared by the helpers that
	 * take no context.
	 */
	private Application app;

	@Before
	public void setUp() {
		app = (Application) Host.prepare();
		Host.network(ConnectivityManager.TYPE_MOBILE);
	}

	@Test
	public void settingsSavedAndUsed() throws Exception {
		SettingsActivity settings = settings();
		EditText days = settings.findViewById(R.id.dataRefreshIn);
		// 5 days is the refresh interval before anything is set.
		assertEquals("5", days.getText().toString());
		days.setText("0");
		// The field is stored as it changes, and 0 is raised to the lowest allowed value, 1.
		assertEquals(1, (int) Preferences.getGenericSetting(app, "data_refresh_days", Integer.class, null));
		days.setText("45");
		click(settings, R.id.dataRefreshWifi);
		click(settings, R.id.autoLoginIn);

		settings = settings(); // read back
		// The 45 typed earlier reads back as 30, so values above 30 are capped there.
		assertEquals("30", settings.<EditText>findViewById(R.id.dataRefreshIn).getText().toString());
		assertFalse(settings.<CheckBox>findViewById(R.id.dataRefreshWifi).isChecked());
		assertFalse(settings.<CheckBox>findViewById(R.id.autoLoginIn).isChecked());
		// Clearing the preferences removes any stored login, so the check below sees only what
		// this login writes.
		new AppPreferences(app).edit().clear().commit(); // no stored login
		AccountService.login("camper@norcamps.test", "camp1234", app, false);
		Host.settle();
		// With auto login switched off, the login does not store the email.
		assertNull(new AppPreferences(app).getString("email", null)); // without auto login the login is not kept

		click(settings, R.id.updateDataButton);
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		pick(picker, 0); // Norway
		positive(picker);
		assertEquals(app.getString(R.string.camp_data_refresh_successful, 3), text(ShadowAlertDialog.getLatestAlertDialog()));
		assertEquals(Collections.singletonList("no"), Preferences.getStringList(app, "county_list"));

		click(settings, R.id.reviewLanguagesButton);
		picker = ShadowAlertDialog.getLatestAlertDialog();
		// Choosing more than one review language needs premium: a limit dialog appears and the
		// picker stays open.
		pick(picker, 0, 1); // English and German: more than one needs premium
		positive(picker);
		assertTrue(text(ShadowAlertDialog.getLatestAlertDialog()).startsWith(app.getString(R.string.language_limit_reached)));
		assertTrue(picker.isShowing());
		positive(ShadowAlertDialog.getLatestAlertDialog());
		// Clicking row 1 again unchecks German, leaving only English, which the picker accepts and
		// closes.
		pick(picker, 1);
		positive(picker);
		assertFalse(picker.isShowing());
		assertEquals(Collections.singletonList("en"), Preferences.getStringList(app, "review_language_list"));

		click(settings, R.id.addCampButton);
		assertEquals(CampDataActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void downloadOfflineMaps() throws Exception {
		SettingsActivity settings = settings();
		click(settings, R.id.downloadOfflineMapFileButton);
		// Without premium the download is refused with the premium notice.
		assertEquals(app.getString(R.string.only_for_premium_part_1) + " " + app.getString(R.string.premium_part_2), text(ShadowAlertDialog.getLatestAlertDialog()));

		Preferences.setGenericSetting(app, "premium_enabled", Boolean.TRUE); // paid, set by the test
		Host.network(-1);
		click(settings, R.id.downloadOfflineMapFileButton);
		// Offline, the download stops at the no-connection warning before any picker opens.
		assertEquals(app.getString(R.string.warning_no_internet_connection_message), text(ShadowAlertDialog.getLatestAlertDialog()));

		Host.network(ConnectivityManager.TYPE_MOBILE);
		click(settings, R.id.downloadOfflineMapFileButton);
		assertEquals(app.getString(R.string.offline_map_no_wifi_warning), text(ShadowAlertDialog.getLatestAlertDialog()));
		positive(ShadowAlertDialog.getLatestAlertDialog()); // download anyway
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		ListView countries = picker.findViewById(R.id.listView);
		assertEquals(2, countries.getCount()); // the stand-in has maps of Norway and Sweden
		File dir = app.getExternalFilesDir(null);
		// The registered free blocks give the storage check enough room to accept both maps.
		ShadowStatFs.registerStats(dir, 1000000, 500000, 500000); // 2 GB free
		pick(picker, 0, 1);
		positive(picker);
		// The dialog after the country picker is the choice of storage.
		positive(ShadowAlertDialog.getLatestAlertDialog()); // the storage
		// The downloader posts from its own thread, so plain settling may not be enough; await
		// polls for the message.
		await(app.getString(R.string.offline_map_download_started));

		File no = new File(dir, "nc.maps/no.map"), se = new File(dir, "nc.maps/se.map");
		deliver("no", 0);
		// The se map is written 10 bytes short while the request still reports success, so the
		// size check must catch it.
		deliver("se", 10); // arrives 10 bytes short
		click(settings, R.id.downloadOfflineMapFileButton);
		AlertDialog report = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.error_downloads_failed) + "\n\nse.map (" + app.getString(R.string.dl_incorrect_filesize) + ")", text(report));
		assertEquals(Integer.valueOf(1), Preferences.getMapFileVersion(app, "no.map"));
		assertTrue(no.exists());
		assertNull(Preferences.getMapFileVersion(app, "se.map"));
		assertFalse(se.exists());
		// The failed URL is remembered and the list of maps being downloaded is cleared once all
		// requests are answered.
		assertEquals(Collections.singletonList("https://localhost:" + Backend.PORT + "/files/se.map"), Preferences.getStringList(app, "failed_download_urls"));
		assertNull(Preferences.getStringList(app, "map_download_list"));
		// Confirming the report offers the countries still missing, which starts with the wifi
		// warning again on a mobile connection.
		positive(report); // the countries still missing are offered again
		assertEquals(app.getString(R.string.offline_map_no_wifi_warning), text(ShadowAlertDialog.getLatestAlertDialog()));
	}

	@Test
	public void noMapOnServerIsTold() throws Exception {
		downloadedMap("no");
		downloadedMap("se");
		Preferences.setGenericSetting(app, "premium_enabled", Boolean.TRUE); // paid, set by the test
		Host.network(ConnectivityManager.TYPE_WIFI);
		SettingsActivity settings = settings();
		// With no and se already on the device, the remaining countries are requested and the
		// server has no maps for them.
		click(settings, R.id.downloadOfflineMapFileButton); // Denmark, Finland, Germany are missing; the stand-in has no maps of them
		assertEquals(app.getString(R.string.offline_data_get_download_url_failed), text(ShadowAlertDialog.getLatestAlertDialog()));
		String api = System.getProperty("norcamps.api_url");
		// Pointing the API at a path that answers "not found" gives a response with no code; the
		// finally block restores the property so other tests use the real path.
		System.setProperty("norcamps.api_url", api.replace("/api/json.php", "/api/gone.php")); // the stand-in answers "not found": no code
		try {
			click(settings, R.id.downloadOfflineMapFileButton);
			assertEquals(app.getString(R.string.api_response_default), text(ShadowAlertDialog.getLatestAlertDialog()));
		} finally {
			System.setProperty("norcamps.api_url", api);
		}
	}

	@Test
	public void offlineMapEngine() throws Exception {
		CampData.load("no");
		Preferences.setGenericSetting(app, "premium_enabled", Boolean.TRUE); // paid, set by the test

		// With no map file on the device, picking the offline map offers its download.
		offlineMap(); // no map on the device: the download is offered
		assertEquals(app.getString(R.string.offline_map_not_found), text(ShadowAlertDialog.getLatestAlertDialog()));
		positive(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(app.getString(R.string.offline_map_no_wifi_warning), text(ShadowAlertDialog.getLatestAlertDialog()));

		File file = downloadedMap("no");
		MapView view = offlineMap().findViewById(R.id.mapsforge_map);
		assertEquals(app.getString(R.string.offline_map_download_complete), text(ShadowAlertDialog.getLatestAlertDialog()));
		MapsForgeTileSource source = (MapsForgeTileSource) view.getTileProvider().getTileSource();
		// The tile source takes its bounds from the map file itself.
		assertEquals(new BoundingBox(57.9, 4.5, 71.2, 31.2), source.getBounds()); // read from the file
		// Rendering a tile at zoom 8, x 131, y 73 must give a tile, proving the file can be read.
		assertNotNull(source.renderTile(MapTileIndex.getTileIndex(8, 131, 73))); // the tile of camp 101

		// Bytes that are not a map make opening fail; the app then deletes the file and reports it
		// broken.
		Files.write(file.toPath(), "no map".getBytes()); // broken
		offlineMap();
		assertFalse(file.exists());
		assertEquals(app.getString(R.string.offline_map_broken), text(ShadowAlertDialog.getLatestAlertDialog()));
		positive(ShadowAlertDialog.getLatestAlertDialog()); // download again
		assertEquals(app.getString(R.string.offline_map_no_wifi_warning), text(ShadowAlertDialog.getLatestAlertDialog()));
	}

	@Test
	public void deleteOfflineMaps() throws Exception {
		File file = downloadedMap("no");
		File tiles = new File(app.getExternalCacheDir(), "osmdroid/tiles/nc.mapforge");
		// Both calls must succeed for the tile cache to exist before the delete.
		assertTrue(new File(tiles, "8").mkdirs() && new File(tiles, "8/135.tile").createNewFile()); // tiles rendered from it
		SettingsActivity settings = settings();
		click(settings, R.id.deleteOfflineMapFileButton);
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(1, picker.<ListView>findViewById(R.id.listView).getCount()); // only Norway is on the device
		pick(picker, 0);
		positive(picker);
		assertFalse(file.exists());
		assertNull(Preferences.getMapFileVersion(app, "no.map"));
		// Deleting a map also removes the tiles cached from it.
		assertFalse(tiles.exists());

		click(settings, R.id.deleteOfflineMapFileButton);
		assertEquals(app.getString(R.string.no_offline_map_found), text(ShadowAlertDialog.getLatestAlertDialog()));
	}

	@Test
	public void adsOnlyWhenUnpaid() {
		String interstitial = InterstitialAdManager.class.getName() + ".onAdFailedToLoad()";
		assertEquals(1, banners(reviews().get()));
		// Every second visit asks for an interstitial; its failed load is logged under the
		// onAdFailedToLoad tag.
		ActivityController<CampReviewsActivity> second = reviews(); // every second visit asks for an interstitial
		assertEquals(1, banners(second.get()));
		assertEquals(1, ShadowLog.getLogsForTag(interstitial).size()); // the stand-in has none
		// Pausing and stopping is where the app would show the interstitial; with none loaded it
		// goes on without one.
		second.pause().stop(); // where the app would show it: it goes on without

		Preferences.setGenericSetting(app, "premium_enabled", Boolean.TRUE); // paid, set by the test
		assertEquals(0, banners(reviews().get()));
		assertEquals(0, banners(reviews().get()));
		// The count stays at 1: with premium the two visits show no banner and ask for no
		// interstitial.
		assertEquals(1, ShadowLog.getLogsForTag(interstitial).size());
	}

	// ---------------------------------------------------------------- user steps

	private static SettingsActivity settings() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		Host.settle();
		return settings;
	}

	/** Opens the camp map and picks the offline map from its menu. */
	private static ClusterMapActivity offlineMap() {
		ClusterMapActivity map = Robolectric.buildActivity(ClusterMapActivity.class).setup().get();
		Host.settle();
		shadowOf(map).clickMenuItem(R.id.map_provider_mapsforge);
		Host.settle();
		return map;
	}

	/** Opens a camp's reviews as CampReviewsClickListener does. */
	private static ActivityController<CampReviewsActivity> reviews() {
		ActivityController<CampReviewsActivity> reviews = Robolectric.buildActivity(CampReviewsActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), CampReviewsActivity.class).putExtra("id", 101).putExtra("name", "Fjordkanten Camping")).setup();
		Host.settle();
		return reviews;
	}

	private static int banners(Activity activity) {
		ViewGroup layout = activity.findViewById(R.id.mainSurroundLayout);
		int banners = 0;
		// Counts only direct AdView children of the main layout.
		for (int i = 0; i < layout.getChildCount(); i++) {
			banners += layout.getChildAt(i) instanceof AdView ? 1 : 0;
		}
		return banners;
	}

	/** A country's map as a finished download leaves it: the stand-in's file in nc.maps, its version stored. */
	private File downloadedMap(String country) throws Exception {
		File file = new File(app.getExternalFilesDir(null), "nc.maps/" + country + ".map");
		file.getParentFile().mkdirs();
		try (InputStream in = new URL("https://localhost:" + Backend.PORT + "/files/" + country + ".map").openStream()) {
			Files.write(file.toPath(), in.readAllBytes());
		}
		// Stores version 1 under the key a finished download sets for this file name.
		Preferences.setGenericSetting(app, "map_file_complete_" + file.getName(), 1);
		return file;
	}

	private static void click(Activity activity, int button) {
		activity.findViewById(button).performClick();
		Host.settle();
	}

	/** Clicks rows of a MultiChoiceDialogs picker. */
	private static void pick(AlertDialog picker, int... rows) {
		ListView list = picker.findViewById(R.id.listView);
		for (int row : rows) {
			shadowOf(list).performItemClick(row);
		}
	}

	private static void positive(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.settle();
	}

	/** The message of a DialogHelper dialog (a TextView as the dialog's view). */
	private static String text(AlertDialog dialog) {
		return ((TextView) shadowOf(dialog).getView()).getText().toString();
	}

	/** Waits for a message posted from the downloader's own thread. */
	private static void await(String message) throws InterruptedException {
		// Polls for up to 20 seconds at 50 ms steps, running main looper posts each time so
		// messages from the downloader's thread are shown.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			ShadowLooper.idleMainLooper();
			AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
			// Only dialogs with a TextView as their view carry a message; the check skips pickers
			// before text casts.
			if (latest != null && shadowOf(latest).getView() instanceof TextView && message.equals(text(latest))) {
				return;
			}
		}
		throw new AssertionError("not shown: " + message);
	}

	/** Plays the system's download service for a country's queued request: fetches the file, writes it short by cut bytes, and reports success. */
	private void deliver(String country, int cut) throws Exception {
		Download download = Preferences.getGenericSetting(app, "active_map_download_" + country, Download.class, null);
		DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		// The request is found through the download id the app stored for this country.
		ShadowDownloadManager.ShadowRequest request = Shadow.extract(((ShadowDownloadManager) Shadow.extract(dm)).getRequest(download.getDownloadId()));
		byte[] bytes;
		try (InputStream in = new URL(request.getUri().toString()).openStream()) {
			bytes = in.readAllBytes();
		}
		// Arrays.copyOf with length minus cut drops the last cut bytes, so cut 0 writes the whole
		// file.
		Files.write(new File(request.getDestination().getPath()).toPath(), Arrays.copyOf(bytes, bytes.length - cut));
		// The status is set to successful even for a short file, leaving the size check to the
		// app.
		request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
	}
}
