/*
 * Resolves a search text to map places. It first searches the local location database in the app
 * language and, only if that finds nothing and a network is connected, falls back to the platform
 * geocoder. On the UI thread a single hit moves the map at once, and several hits open a
 * single-choice dialog whose pick is kept in selectedIndex. No hit shows a not-found alert, with
 * an extra hint when the online search was skipped for lack of a network.
 */
package de.calvavio.norcamps.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteException;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.util.Log;

import de.calvavio.norcamps.R;
import de.calvavio.norcamps.api.camp.MapRegion;
import de.calvavio.norcamps.database2.LocationDatabase;
import de.calvavio.norcamps.dialogs2.DialogButtonStyler;
import de.calvavio.norcamps.gui.DialogHelper;
import de.calvavio.norcamps.map.MapControl;
import de.calvavio.norcamps.map2.MapPosition;
import de.calvavio.norcamps.util.NetworkUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LocationSearchTask extends AsyncTask<String, Void, List<MapRegion>> {

    /**
     * Upper bound passed to the geocoder only; the local database search does not use it.
     */
    private static final int MAX_RESULTS = 4;

    /**
     * Written by the list click handler and read by the search button; it starts at 0 to match the
     * item checked when the dialog opens, so pressing search without tapping picks the first
     * place.
     */
    private int selectedIndex = 0;

    /**
     * Set only when the local search found nothing and no network was connected; onPostExecute
     * reads it to append the hint.
     */
    private boolean detailedSearchDisabled = false;

    /**
     * Kept from the task argument so the not-found message can quote it on the UI thread.
     */
    private String searchQuery;

    private Context context;
    /**
     * May be null, in which case onPostExecute does nothing at all, not even the not-found alert.
     */
    private MapControl resultListener;

    public LocationSearchTask(Context ctx, MapControl resultListener) {
        this.context = ctx;
        this.resultListener = resultListener;
    }

    @Override
    protected List<MapRegion> doInBackground(String... q) {
        // Precondition: execute is given at least one string; only the first is used.
        searchQuery = q[0];

        Log.d(LocationSearchTask.class.getName(), "searching location " + searchQuery);

        List<MapRegion> places = null;

        LocationDatabase db = new LocationDatabase(context);

        // The outer finally closes the database whether opening or querying threw; an
        // SQLiteException is only logged and leaves places null, which sends the search online.
        try {
            try {
                db.openDatabase();

                places = db.findRegions(searchQuery, context.getString(R.string.language_short));
            } catch (SQLiteException e) {
                Log.e("SearchAutoCompleteLisnr", e.fillInStackTrace().toString());
            }
        } finally {
            db.close();
        }

        // Search online if nothing was found locally

        if (places == null || places.size() < 1) {
            // Without a connection places stays null or empty and the flag records why.
            if (NetworkUtils.isNetworkConnected(context)) {
                Geocoder coder = new Geocoder(context);

                List<Address> addresses = null;

                try {
                    // Returns at most MAX_RESULTS addresses. An IOException leaves addresses null,
                    // so places keeps its local value and the not-found message follows.
                    addresses = coder.getFromLocationName(searchQuery, MAX_RESULTS);
                } catch (IOException e) {
                    Log.e(LocationSearchTask.class.getName(), "get location failed", e);
                }

                if (addresses != null) {
                    // A fresh list replaces the local result, so if the geocoder returns an empty
                    // list the not-found alert still follows.
                    places = new ArrayList<>();
                    for (Address a : addresses) {
                        Log.d(LocationSearchTask.class.getName(), "locator place found " + a.getFeatureName());

                        // Example: feature "Bergen", postal code "5003" and country "Norway" give
                        // "Bergen, 5003, Norway"; a missing part is simply left out.
                        String placeName = a.getFeatureName();

                        if (a.getPostalCode() != null) {
                            placeName += ", " + a.getPostalCode();
                        }

                        if (a.getCountryName() != null) {
                            placeName += ", " + a.getCountryName();
                        }

                        // Geocoder places carry only a point; the last three fields are null.
                        MapRegion place = new MapRegion(placeName, a.getLatitude(), a.getLongitude(), null, null, null);

                        places.add(place);
                    }
                }
            } else {
                detailedSearchDisabled = true;
            }
        }

        return places;
    }

    @Override
    protected void onPostExecute(List<MapRegion> locations) {
        Log.d(LocationSearchTask.class.getName(), "locations found " + (locations != null ? locations.size() : "0"));

        if(resultListener != null) {
            // A null list and an empty list are both treated as not found.
            if (locations != null && locations.size() != 0) {
                if (locations.size() == 1) {
                    MapRegion location = locations.get(0);

                    // The zoom comes from the listener's cluster zoom, not from the search result.
                    resultListener.moveToPosition(new MapPosition(location.getLat(), location.getLon(), location.getAreaLat(), location.getAreaLon(),
                            resultListener.getClusterZoom()));
                } else {
                    CharSequence[] places = new CharSequence[locations.size()];

                    for (int i = 0; i < locations.size(); i++) {
                        // Labels are built in list order, so a dialog index maps directly to the
                        // same entry in locations.
                        places[i] = locations.get(i).toString();
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);

                    builder.setSingleChoiceItems(places, 0, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            selectedIndex = which;

                            Log.d(getClass().getName(), "selectedPlace " + selectedIndex);
                        }
                    });

                    builder.setPositiveButton(R.string.button_search, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            // Uses the last item tapped, or the first one if none was tapped.
                            MapRegion location = locations.get(selectedIndex);

                            resultListener.moveToPosition(new MapPosition(location.getLat(), location.getLon(), location.getAreaLat(), location.getAreaLon(),
                                    resultListener.getClusterZoom()));
                        }
                    });

                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    builder.setTitle(context.getString(R.string.multiple_places_found));

                    AlertDialog dialog = builder.create();
                    dialog.setOnShowListener(new DialogButtonStyler(dialog.getContext(), null));
                    dialog.getWindow().setBackgroundDrawableResource(R.color.dialog_background_color);
                    // Not cancelable, so back presses and outside touches don't close it; only the
                    // two buttons do.
                    dialog.setCancelable(false);

                    // A finishing activity gets no dialog; any other context shows it without that
                    // check.
                    if (context instanceof Activity) {
                        if (!((Activity) context).isFinishing()) {
                            dialog.show();
                        }
                    } else {
                        dialog.show();
                    }
                }
            } else {
                // The search text is formatted into the message string.
                String message = context.getString(R.string.error_map_location_not_found, searchQuery);

                if (detailedSearchDisabled) {
                    message += " " + context.getString(R.string.detailed_search_deactivated_hint);
                }

                DialogHelper.showTitledAlert(context, context.getString(R.string.error_map_location_not_found_title), message);
            }
        }
    }
}
