/*
 * Loads one campground's full details from the local database on a background thread and hands the
 * assembled Camp to DetailsCallback on the UI thread. doInBackground opens a CampgroundDatabase,
 * reads the camp's column map, phone numbers, facilities and ratings, and closes the database. It
 * then converts the string columns into the typed arguments of the Camp constructor. onPostExecute
 * passes the result to the listener, and that result is null when getCampgroundColumns returned
 * null.
 */
package de.calvavio.norcamps.tasks.camp;

import android.content.Context;
import android.os.AsyncTask;
import android.util.SparseArray;

import de.calvavio.norcamps.api.camp.Camp;
import de.calvavio.norcamps.database2.CampgroundDatabase;
import de.calvavio.norcamps.r0.AmenityType;
import de.calvavio.norcamps.r0.PlaceType;

import java.util.List;
import java.util.Map;

public class CampDetailsLoadTask extends AsyncTask<Integer, Void, Camp> {
    private Context context;
    private DetailsCallback listener;

    public CampDetailsLoadTask(Context context, DetailsCallback listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected Camp doInBackground(Integer... params) {
        Integer campId = params[0];

        // A new connection is opened for each run and is closed before any parsing starts, so a
        // parse failure further down cannot leave it open.
        CampgroundDatabase database = new CampgroundDatabase(context);
        database.openDatabase();
        Map<String, String> data = database.getCampgroundColumns(campId, "name", "street", "zip", "city", "country", "email", "url", "campervan_pitches", "caravan_pitches", "tent_pitches", "hut_number", "cabin_number", "caravan_rental_number", "glamping_rental", "holiday_home_rental", "lat", "lon", "open_from_day", "open_from_month", "open_to_day", "open_to_month", "camp_type");
        List<String> phones = database.getPhoneNumbers(campId);
        Map<AmenityType, Boolean> facilities = database.getFacilities(campId);
        SparseArray<Map<String, String>> ratings = database.getRatings(campId);
        database.close();

        Camp camp = null;
        PlaceType placeType = null;
        if (data != null) {
            // When its key is absent from the map, each optional rental count becomes null rather
            // than 0.
            Integer huts = data.containsKey("hut_number") ? Integer.valueOf(data.get("hut_number")) : null;
            Integer cabins = data.containsKey("cabin_number") ? Integer.valueOf(data.get("cabin_number")) : null;
            Integer caravanRentals = data.containsKey("caravan_rental_number") ? Integer.valueOf(data.get("caravan_rental_number")) : null;
            Integer glampingRentals = data.containsKey("glamping_rental") ? Integer.valueOf(data.get("glamping_rental")) : null;
            Integer holidayHomes = data.containsKey("holiday_home_rental") ? Integer.valueOf(data.get("holiday_home_rental")) : null;
            // The coordinates here, and the three pitch counts below, are parsed without a
            // presence check, so the column map must carry them.
            double lat = Double.valueOf(data.get("lat"));
            double lon = Double.valueOf(data.get("lon"));

            String openFromDay = data.get("open_from_day");
            String openFromMonth = data.get("open_from_month");
            String openToDay = data.get("open_to_day");
            String openToMonth = data.get("open_to_month");

            String ptString = data.get("camp_type");
            if (ptString != null) {
                placeType = PlaceType.fromId(Integer.valueOf(ptString));
            }
            // A missing opening date falls back to 0: an open_from_day of "15" gives 15, and an
            // absent open_to_month gives 0. The last constructor argument is passed as null.
            camp = new Camp(data.get("name"), placeType, data.get("street"), data.get("zip"), data.get("city"), data.get("country"), data.get("email"), data.get("url"), openFromDay != null ? Integer.valueOf(openFromDay) : 0, openFromMonth != null ? Integer.valueOf(openFromMonth) : 0, openToDay != null ? Integer.valueOf(openToDay) : 0, openToMonth != null ? Integer.valueOf(openToMonth) : 0, Integer.valueOf(data.get("campervan_pitches")), Integer.valueOf(data.get("caravan_pitches")), Integer.valueOf(data.get("tent_pitches")), huts, cabins, caravanRentals, glampingRentals, holidayHomes, lat, lon, phones, ratings, facilities, null);
        }
        return camp;
    }

    @Override
    protected void onPostExecute(Camp camp) {
        // This runs on the UI thread, so the listener may touch views.
        listener.onDetailsLoaded(camp);
    }

    public interface DetailsCallback {
        void onDetailsLoaded(Camp camp);
    }
}
