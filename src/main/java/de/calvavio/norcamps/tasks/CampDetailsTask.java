/*
 * Builds a Camp for one camp id entirely from local storage. doInBackground opens a
 * CampgroundDatabase and reads the named columns as strings, plus phone numbers, facilities and
 * ratings. It closes the database and then parses the strings into the typed arguments of the Camp
 * constructor. onPostExecute hands the Camp, or null when the database returned no column map, to
 * the listener, which is called without a null check.
 */
package de.calvavio.norcamps.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.SparseArray;

import de.calvavio.norcamps.api.camp.Camp;
import de.calvavio.norcamps.r0.AmenityType;
import de.calvavio.norcamps.r0.PlaceType;
import de.calvavio.norcamps.database2.CampgroundDatabase;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

/**
 * AsyncTask that tries to load all data of a camp from the database
 */
public class CampDetailsTask extends AsyncTask<Integer, Void, Camp>
{
  private CampDetailsListener listener;
  private Context context;

  public CampDetailsTask(final Context context, final CampDetailsListener listener)
  {
    this.context = context;
    this.listener = listener;
  }

  @Override
  protected Camp doInBackground(Integer... params)
  {
    Integer campId = params[0];

    CampgroundDatabase database = new CampgroundDatabase(context);
    database.openDatabase();
    // Column values come back as a name-to-string map; a null map is handled after the database is
    // closed.
    Map<String, String> campValues = database.getCampgroundColumns(campId, "name", "street", "zip", "city", "country", "email", "url", "campervan_pitches", "caravan_pitches", "tent_pitches", "hut_number", "cabin_number", "caravan_rental_number", "glamping_rental", "holiday_home_rental", "lat", "lon", "open_from_day", "open_from_month", "open_to_day", "open_to_month", "camp_type", "closed_temporarily");
    List<String> phoneNumbers = database.getPhoneNumbers(campId);
    Map<AmenityType, Boolean> amenities = database.getFacilities(campId);
    SparseArray<Map<String, String>> ratings = database.getRatings(campId);

    // All reads are done before closing, so the database is already closed when the parsing below
    // runs and possibly throws.
    database.close();

    if (campValues == null)
    {
      return null;
    }

    // The five rental counts are null when their key is absent from the map; a present non-numeric
    // value throws NumberFormatException.
    Integer hutNumber = (campValues.containsKey("hut_number")) ? Integer.valueOf(campValues.get("hut_number")) : null;
    Integer cabinNumber = (campValues.containsKey("cabin_number")) ? Integer.valueOf(campValues.get("cabin_number")) : null;
    Integer caravanRentalNumber = (campValues.containsKey("caravan_rental_number")) ? Integer.valueOf(campValues.get("caravan_rental_number")) : null;
    Integer glampingRental = (campValues.containsKey("glamping_rental")) ? Integer.valueOf(campValues.get("glamping_rental")) : null;
    Integer holidayHomeRental = (campValues.containsKey("holiday_home_rental")) ? Integer.valueOf(campValues.get("holiday_home_rental")) : null;

    // Latitude and longitude are parsed with no null check, so both columns must be present for
    // every camp.
    double lat = Double.valueOf(campValues.get("lat"));
    double lon = Double.valueOf(campValues.get("lon"));

    String openFromDay = campValues.get("open_from_day");
    String openFromMonth = campValues.get("open_from_month");
    String openToDay = campValues.get("open_to_day");
    String openToMonth = campValues.get("open_to_month");

    String closedTemporarilyTimestamp = campValues.get("closed_temporarily");
    String campTypeId = campValues.get("camp_type");

    // Opening day and month default to 0 when absent, and the camp type becomes null. The three
    // pitch counts are parsed unguarded. closed_temporarily is read as a millisecond count for
    // Timestamp, so "0" would give the epoch start.
    return new Camp(campValues.get("name"), (campTypeId != null) ? PlaceType.fromId(Integer.valueOf(campTypeId)) : null, campValues.get("street"), campValues.get("zip"), campValues.get("city"), campValues.get("country"), campValues.get("email"), campValues.get("url"), (openFromDay != null) ? Integer.valueOf(openFromDay) : 0, (openFromMonth != null) ? Integer.valueOf(openFromMonth) : 0, (openToDay != null) ? Integer.valueOf(openToDay) : 0, (openToMonth != null) ? Integer.valueOf(openToMonth) : 0, Integer.valueOf(campValues.get("campervan_pitches")), Integer.valueOf(campValues.get("caravan_pitches")), Integer.valueOf(campValues.get("tent_pitches")), hutNumber, cabinNumber, caravanRentalNumber, glampingRental, holidayHomeRental, lat, lon, phoneNumbers, ratings, amenities, (closedTemporarilyTimestamp != null) ? new Timestamp(Long.valueOf(closedTemporarilyTimestamp)) : null);
  }

  @Override
  protected void onPostExecute(Camp result)
  {
    // The listener must be set, and it receives null for an unknown camp.
    listener.onDetailsLoaded(result);
  }

  public interface CampDetailsListener
  {
    void onDetailsLoaded(Camp details);
  }
}
