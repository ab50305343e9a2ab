package de.calvavio.norcamps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import de.calvavio.norcamps.testutil.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way a phone does: Splash, the start screen with the first-run country choice
 * (Norway and Sweden), then the camp map, switched to the OSM engine, whose tiles the backend
 * stand-in serves. Each screen it opens is written to target/screens/<screen>.png and its texts
 * are printed. Not a test of the plain run; start it with
 * mvn -B test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

	@Test
	public void launch() throws Exception {
		Host.prepare();
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		screen("splash", splash.getWindow().getDecorView());
		StartActivity start = (StartActivity) open(next(splash, 1000));

		AlertDialog countries = (AlertDialog) ShadowDialog.getLatestDialog();
		screen("country_choice", countries.getWindow().getDecorView());
		shadowOf((ListView) countries.findViewById(R.id.listView)).performItemClick(1); // Sweden too
		countries.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.settle();
		Dialog loaded = ShadowDialog.getLatestDialog();
		screen("camp_data_loaded", loaded.getWindow().getDecorView());
		loaded.dismiss();
		screen("start", start.getWindow().getDecorView());

		start.findViewById(R.id.nearMyLocationButton).performClick();
		Activity loading = open(shadowOf(start).getNextStartedActivity());
		screen("loading", loading.getWindow().getDecorView());
		ClusterMapActivity map = (ClusterMapActivity) open(next(loading, 1000));
		screen("map", map.getWindow().getDecorView());
		shadowOf(map).clickMenuItem(R.id.map_provider_osm);
		for (int i = 0; i < 40; i++) { // the camps load, and the tiles arrive from the backend
			Host.settle();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (i == 10) { // zoomed out by one, all the camps are in view
				MapView osm = map.findViewById(R.id.osm_map);
				osm.getController().setZoom(osm.getZoomLevelDouble() - 1);
			}
		}
		screen("map_osm", map.getWindow().getDecorView());
	}

	private static Intent next(Activity activity, long delayMs) {
		shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(delayMs));
		return shadowOf(activity).getNextStartedActivity();
	}

	private static Activity open(Intent intent) throws ClassNotFoundException {
		Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		Host.settle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // a frame: layout
		return activity;
	}

	/** Writes the window's picture to <build dir>/screens/<name>.png and prints the texts it shows. */
	private static void screen(String name, View decor) throws IOException {
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File dir = new File(new File(AppLauncher.class.getResource("/robolectric.properties").getPath()).getParentFile().getParentFile(), "screens");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		StringBuilder texts = new StringBuilder();
		texts(decor, texts);
		System.out.println("SCREEN " + name + " (" + new File(dir, name + ".png") + "):" + texts);
	}

	private static void texts(View view, StringBuilder texts) {
		if (view instanceof TextView && view.isShown() && view.getWidth() > 0 && ((TextView) view).getText().length() > 0) {
			texts.append("\n  ").append(((TextView) view).getText().toString().replace("\n", "\n  "));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), texts);
		}
	}
}
