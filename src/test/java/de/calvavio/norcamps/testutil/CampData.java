package de.calvavio.norcamps.testutil;

import android.app.Activity;

import de.calvavio.norcamps.prefs.Preferences;
import de.calvavio.norcamps.tasks.sync.CampDataRefreshTask;

import org.robolectric.Robolectric;

import java.util.Arrays;

/** The first data load of camps into SQLite, as the start screen's country choice does it. */
public final class CampData {

	/** Runs CampDataRefreshTask for the countries and stores them as the chosen "county_list". */
	public static void load(String... countries) {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		new CampDataRefreshTask(host, Arrays.asList(countries), true).execute();
		Preferences.setStringList(host, "county_list", Arrays.asList(countries));
		Host.settle();
	}

	private CampData() {
	}
}
