/*
 * Keeps a local SQLite copy of campground data and answers the app's queries against it.
 * rebuildCampTable fills the campground table and its child tables (phone, price, price_inclusive,
 * facility, rating) from a downloaded JSON array for one country. rebuildReviewTable adds review
 * and review_facts rows in a separate pass. The read methods build map lists, detail data and
 * price summaries from these tables, linked through campground_id. Every method works on the one
 * database field, which is null until openDatabase runs, so openDatabase must come before any
 * query or write. The write methods use their own transactions, which join an outer one opened
 * through beginTransaction.
 */
package de.calvavio.norcamps.database2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;
import android.util.SparseArray;

import de.calvavio.norcamps.api.camp.CampListItem;
import de.calvavio.norcamps.api.camp.CampRecord;
import de.calvavio.norcamps.api.camp.CampSearchResult;
import de.calvavio.norcamps.api.camp.Price;
import de.calvavio.norcamps.api.camp.WatchlistEntryDetail;
import de.calvavio.norcamps.database.DatabaseHelper;
import de.calvavio.norcamps.map2.MapPosition;
import de.calvavio.norcamps.model.MapFilter;
import de.calvavio.norcamps.r0.AccommodationType;
import de.calvavio.norcamps.r0.AmenityType;
import de.calvavio.norcamps.r0.Atmosphere;
import de.calvavio.norcamps.r0.Permissions;
import de.calvavio.norcamps.r0.PitchOption;
import de.calvavio.norcamps.r0.PlaceType;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CampgroundDatabase {

    /**
     * Creates the database handle in openDatabase and releases it in close.
     */
    private DatabaseHelper openHelper;
    /**
     * Shared by every query and write method; calling any of them before openDatabase dereferences
     * null and throws NullPointerException.
     */
    private SQLiteDatabase database;

    /**
     * Used only in deleteCampgroundsByCountry and clearReviews, to record an SQLiteException
     * thrown by endTransaction instead of rethrowing it.
     */
    com.google.firebase.crashlytics.FirebaseCrashlytics crashlytics = com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance();

    /**
     * Nothing is opened here; openDatabase fetches the handle later.
     */
    public CampgroundDatabase(Context context) {
        this.openHelper = new DatabaseHelper(context);
    }

    /**
     * The id is concatenated into the SQL as a number; the result is true when the query returns
     * at least one row, and the cursor is closed on both paths.
     */
    public boolean hasCampground(long campId) {
        Cursor cursor = database.rawQuery("SELECT _id FROM campground WHERE _id=" + campId + " ;", null);
        if (cursor.moveToFirst()) {
            cursor.close();
            return true;
        }
        cursor.close();
        return false;
    }

    /**
     * The database field keeps its old reference; openDatabase has to run again before the next
     * query.
     */
    public void close() {
        openHelper.close();
    }

    /**
     * A writable handle is used for reads and writes alike, so one call prepares the object for
     * every method here.
     */
    public void openDatabase() {
        database = openHelper.getWritableDatabase();
    }

    /**
     * count(*) without GROUP BY always yields exactly one row, so moveToFirst needs no check
     * before getInt(0).
     */
    public int countCampgrounds() {
        Cursor cursor = database.rawQuery("SELECT count(*) FROM campground;", null);
        cursor.moveToFirst();
        int result = cursor.getInt(0);
        cursor.close();
        return result;
    }

    /**
     * The country is bound as an argument; String.valueOf turns a null country into the text
     * "null", so a null argument matches rows holding that text, never NULL ones.
     */
    public int countCampgroundsByCountry(final String country) {
        Cursor cursor = database.rawQuery("SELECT count(*) FROM campground WHERE country = ?;", new String[]{String.valueOf(country)});
        cursor.moveToFirst();
        int result = cursor.getInt(0);
        cursor.close();
        return result;
    }

    /**
     * Removes a country's campgrounds together with their rows in the seven child tables, all in
     * one transaction.
     */
    public void deleteCampgroundsByCountry(String country) {
        try {
            // Everything up to setTransactionSuccessful is atomic: an exception before it makes
            // endTransaction roll back every delete of this call, or mark a surrounding outer
            // transaction as failed.
            database.beginTransaction();
            // The child tables are keyed by campground_id and carry no country, so the ids have to
            // be collected first.
            Cursor cursor = database.rawQuery("SELECT _id FROM campground WHERE country=?;", new String[]{String.valueOf(country)});
            if (cursor.moveToFirst()) {
                do {
                    Integer campId = cursor.getInt(cursor.getColumnIndex("_id"));
                    // The seven child tables are cleared for each id before the campground rows
                    // themselves are deleted below.
                    database.execSQL("DELETE FROM rating WHERE campground_id=" + campId + ";");
                    database.execSQL("DELETE FROM phone WHERE campground_id=" + campId + ";");
                    database.execSQL("DELETE FROM facility WHERE campground_id=" + campId + ";");
                    database.execSQL("DELETE FROM price_inclusive WHERE campground_id=" + campId + ";");
                    database.execSQL("DELETE FROM price WHERE campground_id=" + campId + ";");
                    database.execSQL("DELETE FROM review_facts WHERE campground_id=" + campId + ";");
                    database.execSQL("DELETE FROM review WHERE campground_id="+campId+";");
                } while (cursor.moveToNext());
            }
            cursor.close();
            // Deletes the parent rows last, with the same country filter that selected the ids.
            database.execSQL("DELETE FROM campground WHERE country=?;", new Object[]{String.valueOf(country)});
            database.setTransactionSuccessful();
        } finally {
            // A failure while committing is recorded with Crashlytics and not rethrown, so the
            // method returns normally in that case.
            try {
                database.endTransaction();
            } catch (SQLiteException se) {
                crashlytics.recordException(se);
            }
        }
    }

    /**
     * An outer transaction for several of the methods here; their own transactions join it.
     */
    public void beginTransaction() {
        // While this outer transaction is open, a nested transaction that ends without being
        // marked successful makes the whole outer transaction roll back when it ends.
        database.beginTransaction();
    }

    public void setTransactionSuccessful() {
        // Must come after the last database work of the outer transaction and before
        // endTransaction; without it endTransaction rolls everything back.
        database.setTransactionSuccessful();
    }

    public void endTransaction() {
        // Commits or rolls back the outer transaction; unlike the internal endTransaction calls,
        // an exception here reaches the caller.
        database.endTransaction();
    }

    /**
     * Empties review and review_facts for every campground while leaving campground rows alone;
     * rebuildReviewTable never deletes rows, so this is the only way here to reset them apart from
     * deleteCampgroundsByCountry.
     */
    public void clearReviews() {
        try {
            database.beginTransaction();
            database.execSQL("DELETE FROM review;");
            database.execSQL("DELETE FROM review_facts;");
            database.setTransactionSuccessful();
        } finally {
            try {
                database.endTransaction();
            } catch (SQLiteException se) {
                crashlytics.recordException(se);
            }
        }
    }

    /**
     * Rows are only inserted, never updated or deleted. The keys id, nm, ci, zi, x, y and sv, and
     * inside sv cpp, crp, tp, cr, rr and cvr, are required. If one is missing, the JSONException
     * leaves the method, and the finally block ends the transaction without success, so every
     * campground of this call is rolled back. All other keys are optional and are skipped one by
     * one.
     */
    public void rebuildCampTable(JSONArray campArray, String country) throws JSONException {
        try {
            // One transaction covers all campgrounds of the array and their child rows.
            database.beginTransaction();
            for (int i = 0, m = campArray.length(); i < m; i++) {
                JSONObject camp = campArray.getJSONObject(i);
                ContentValues campContent = new ContentValues();
                // The JSON id becomes the campground _id and the campground_id of every child row
                // inserted below.
                Integer campId = camp.getInt("id");
                campContent.put("_id", campId);
                campContent.put("name", camp.getString("nm"));
                // Optional field: a missing key or a non-int value throws a JSONException, which
                // is caught, so the column is left out of the insert and gets the table default.
                try {
                    campContent.put("camp_type", camp.getInt("ct"));
                } catch (JSONException je) {
                }
                campContent.put("city", camp.getString("ci"));
                campContent.put("zip", camp.getString("zi"));
                // The country comes from the argument, not from the JSON;
                // countCampgroundsByCountry and deleteCampgroundsByCountry select rows by this
                // value.
                campContent.put("country", country);
                // Coordinates are stored as text, with x going to lat and y to lon; getBoundingBox
                // casts them to numbers and getCampList parses them with Double.valueOf.
                campContent.put("lat", camp.getString("x"));
                campContent.put("lon", camp.getString("y"));
                JSONObject services = camp.getJSONObject("sv");
                // getCampList's pitch and rental filters match these columns against 1.
                campContent.put("campervan_pitches", services.getInt("cpp"));
                campContent.put("caravan_pitches", services.getInt("crp"));
                campContent.put("tent_pitches", services.getInt("tp"));
                campContent.put("cabin_rental", services.getInt("cr"));
                campContent.put("room_rental", services.getInt("rr"));
                campContent.put("caravan_rental", services.getInt("cvr"));
                try {
                    campContent.put("caravan_rental_number", services.getInt("cvrn"));
                } catch (JSONException je) {
                }
                try {
                    campContent.put("glamping_rental", services.getInt("gr"));
                } catch (JSONException je) {
                }
                try {
                    campContent.put("holiday_home_rental", services.getInt("hhr"));
                } catch (JSONException je) {
                }
                try {
                    // The opening season is kept as separate day and month columns (ofd/of for the
                    // start, otd/ot for the end); getCampList's date filter compares them, and
                    // treats open_from_month 0 as an unknown date.
                    campContent.put("open_from_day", services.getInt("ofd"));
                } catch (JSONException je) {
                }
                try {
                    campContent.put("open_from_month", services.getInt("of"));
                } catch (JSONException je) {
                }
                try {
                    campContent.put("open_to_day", services.getInt("otd"));
                } catch (JSONException je) {
                }
                try {
                    campContent.put("open_to_month", services.getInt("ot"));
                } catch (JSONException je) {
                }
                // A missing ctmp key is caught by the outer catch; a value that does not parse as
                // yyyy-MM-dd is logged, and the column is left unset.
                try {
                    String closedTemporarily = services.getString("ctmp");
                    Log.d("closedTemporarily", " " + closedTemporarily);
                    try {
                        // The date is parsed as midnight in the device's default time zone, so the
                        // stored epoch milliseconds depend on that zone.
                        java.util.Date d = new SimpleDateFormat("yyyy-MM-dd").parse(closedTemporarily);
                        // Wrapping the date in a Timestamp and calling getTime gives the same
                        // milliseconds as d.getTime().
                        Timestamp closedSince = new Timestamp(d.getTime());
                        campContent.put("closed_temporarily", closedSince.getTime());
                    } catch (ParseException e) {
                        Log.e("camp table rebuild", "could not parse closed temporarily date "+closedTemporarily+"\n"+e);
                    }
                } catch (JSONException je) {
                }
                try {
                    campContent.put("stars", camp.getInt("sta"));
                } catch (JSONException je) {
                }
                try {
                    campContent.put("email", camp.getString("em"));
                } catch (JSONException je) {
                }
                try {
                    campContent.put("url", camp.getString("ur"));
                } catch (JSONException je) {
                }
                try {
                    campContent.put("street", camp.getString("str"));
                } catch (JSONException je) {
                }
                try {
                    campContent.put("hut_number", camp.getInt("hn"));
                } catch (JSONException je) {
                }
                try {
                    campContent.put("cabin_number", camp.getInt("cn"));
                } catch (JSONException je) {
                }
                // The campground row is inserted before its child rows; the returned row id is not
                // checked.
                database.insert("campground", null, campContent);
                try {
                    // Numbers from ph and from pha go into the same phone table with no marker, so
                    // getPhoneNumbers returns both sets together. A bad element ends its array's
                    // loop, and the numbers inserted before it stay.
                    JSONArray phones = camp.getJSONArray("ph");
                    for (int p = 0, q = phones.length(); p < q; p++) {
                        ContentValues phoneContent = new ContentValues();
                        phoneContent.put("campground_id", campId);
                        phoneContent.put("phone_number", phones.getString(p));
                        database.insert("phone", null, phoneContent);
                    }
                } catch (JSONException je) {
                }
                try {
                    JSONArray alternativePhones = camp.getJSONArray("pha");
                    for (int p = 0, q = alternativePhones.length(); p < q; p++) {
                        ContentValues phoneContent = new ContentValues();
                        phoneContent.put("campground_id", campId);
                        phoneContent.put("phone_number", alternativePhones.getString(p));
                        database.insert("phone", null, phoneContent);
                    }
                } catch (JSONException je) {
                }
                try {
                    // Each key of pr is a price id, parsed with Integer.valueOf; a non-numeric key
                    // throws NumberFormatException, which is not caught here and rolls back the
                    // whole call.
                    JSONObject prices = camp.getJSONObject("pr");
                    Iterator<String> priceIterator = prices.keys();
                    while (priceIterator.hasNext()) {
                        String priceKey = priceIterator.next();
                        JSONObject myPrice = prices.getJSONObject(priceKey);
                        // a, y and fp are required for each price; a failure ends the price loop
                        // for this campground, and the prices inserted before it stay.
                        Integer aliasId = myPrice.getInt("a");
                        Integer updateYear = myPrice.getInt("y");
                        Double fromPrice = myPrice.getDouble("fp");
                        // tp and d are optional; putting null into ContentValues stores SQL NULL
                        // in to_price or for_days.
                        Double toPrice = null;
                        try {
                            toPrice = myPrice.getDouble("tp");
                        } catch (JSONException je) {
                        }
                        Integer forDays = null;
                        try {
                            forDays = myPrice.getInt("d");
                        } catch (JSONException je) {
                        }
                        ContentValues priceContent = new ContentValues();
                        priceContent.put("campground_id", campId);
                        priceContent.put("_id", Integer.valueOf(priceKey));
                        priceContent.put("alias_id", aliasId);
                        priceContent.put("from_price", fromPrice);
                        priceContent.put("to_price", toPrice);
                        priceContent.put("for_days", forDays);
                        priceContent.put("update_year", updateYear);
                        database.insert("price", null, priceContent);
                        try {
                            // Each id in i links the price to an extra alias through
                            // price_inclusive; getInclusiveAliases later reads these rows by
                            // price_id alone.
                            JSONArray inclusiveAliases = myPrice.getJSONArray("i");
                            for (int j = 0, k = inclusiveAliases.length(); j < k; j++) {
                                ContentValues inclusiveContent = new ContentValues();
                                inclusiveContent.put("price_id", Integer.valueOf(priceKey));
                                inclusiveContent.put("campground_id", campId);
                                inclusiveContent.put("alias_id", inclusiveAliases.getInt(j));
                                database.insert("price_inclusive", null, inclusiveContent);
                            }
                        } catch (JSONException je) {
                        }
                    }
                } catch (JSONException je) {
                }
                try {
                    // Keys of fc are numeric facility ids and values are ints; getFacilities reads
                    // 1 as present, hides 2, and treats other values as absent.
                    JSONObject facilities = camp.getJSONObject("fc");
                    Iterator<String> keys = facilities.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        Integer value = facilities.getInt(key);
                        ContentValues fcContent = new ContentValues();
                        fcContent.put("campground_id", campId);
                        fcContent.put("facility_key", Integer.valueOf(key));
                        fcContent.put("facility_value", value);
                        database.insert("facility", null, fcContent);
                    }
                } catch (JSONException je) {
                }
                try {
                    // Seven separate blocks follow, one for each rating constant, so a missing or
                    // incomplete entry skips only its own rating row. Each entry is looked up
                    // under the constant's decimal string and needs rn and rv.
                    JSONObject ratings = camp.getJSONObject("rt");
                    try {
                        ContentValues ratingContent = new ContentValues();
                        // getCampList's minimum rating filter joins on this rating id only;
                        // rating_value is stored as the string from rv.
                        Integer ratingId = Permissions.RATING_ID_A;
                        JSONObject ratingObject = ratings.getJSONObject(String.valueOf(ratingId));
                        ratingContent.put("campground_id", campId);
                        ratingContent.put("rating_id", ratingId);
                        ratingContent.put("rating_number", ratingObject.getInt("rn"));
                        ratingContent.put("rating_value", ratingObject.getString("rv"));
                        database.insert("rating", null, ratingContent);
                    } catch (JSONException je) {
                    }
                    try {
                        ContentValues ratingContent = new ContentValues();
                        Integer ratingId = Permissions.RATING_ID_B;
                        JSONObject ratingObject = ratings.getJSONObject(String.valueOf(ratingId));
                        ratingContent.put("campground_id", campId);
                        ratingContent.put("rating_id", ratingId);
                        ratingContent.put("rating_number", ratingObject.getInt("rn"));
                        ratingContent.put("rating_value", ratingObject.getString("rv"));
                        database.insert("rating", null, ratingContent);
                    } catch (JSONException je) {
                    }
                    try {
                        ContentValues ratingContent = new ContentValues();
                        Integer ratingId = Permissions.RATING_ID_C;
                        JSONObject ratingObject = ratings.getJSONObject(String.valueOf(ratingId));
                        ratingContent.put("campground_id", campId);
                        ratingContent.put("rating_id", ratingId);
                        ratingContent.put("rating_number", ratingObject.getInt("rn"));
                        ratingContent.put("rating_value", ratingObject.getString("rv"));
                        database.insert("rating", null, ratingContent);
                    } catch (JSONException je) {
                    }
                    try {
                        ContentValues ratingContent = new ContentValues();
                        Integer ratingId = Permissions.RATING_ID_D;
                        JSONObject ratingObject = ratings.getJSONObject(String.valueOf(ratingId));
                        ratingContent.put("campground_id", campId);
                        ratingContent.put("rating_id", ratingId);
                        ratingContent.put("rating_number", ratingObject.getInt("rn"));
                        ratingContent.put("rating_value", ratingObject.getString("rv"));
                        database.insert("rating", null, ratingContent);
                    } catch (JSONException je) {
                    }
                    try {
                        ContentValues ratingContent = new ContentValues();
                        Integer ratingId = Permissions.RATING_ID_E;
                        JSONObject ratingObject = ratings.getJSONObject(String.valueOf(ratingId));
                        ratingContent.put("campground_id", campId);
                        ratingContent.put("rating_id", ratingId);
                        ratingContent.put("rating_number", ratingObject.getInt("rn"));
                        ratingContent.put("rating_value", ratingObject.getString("rv"));
                        database.insert("rating", null, ratingContent);
                    } catch (JSONException je) {
                    }
                    try {
                        ContentValues ratingContent = new ContentValues();
                        Integer ratingId = Permissions.RATING_ID_F;
                        JSONObject ratingObject = ratings.getJSONObject(String.valueOf(ratingId));
                        ratingContent.put("campground_id", campId);
                        ratingContent.put("rating_id", ratingId);
                        ratingContent.put("rating_number", ratingObject.getInt("rn"));
                        ratingContent.put("rating_value", ratingObject.getString("rv"));
                        database.insert("rating", null, ratingContent);
                    } catch (JSONException je) {
                    }
                    try {
                        ContentValues ratingContent = new ContentValues();
                        Integer ratingId = Permissions.RATING_ID_G;
                        JSONObject ratingObject = ratings.getJSONObject(String.valueOf(ratingId));
                        ratingContent.put("campground_id", campId);
                        ratingContent.put("rating_id", ratingId);
                        ratingContent.put("rating_number", ratingObject.getInt("rn"));
                        ratingContent.put("rating_value", ratingObject.getString("rv"));
                        database.insert("rating", null, ratingContent);
                    } catch (JSONException je) {
                    }
                } catch (JSONException je) {
                }
            }
            // Reached once the loop finishes; fields skipped by caught JSONExceptions do not stop
            // the commit, so partial campground data is committed.
            database.setTransactionSuccessful();
        } finally {
            // There is no catch here, so a failing commit reaches the caller, unlike in
            // deleteCampgroundsByCountry.
            database.endTransaction();
        }
    }

    /**
     * For each campground, a review whose id is not yet stored is inserted with all its fields; a
     * review already stored only gets a new comment, and only when cm is present. Fact rows are
     * added when includeFacts is set. A missing id on a campground object throws out of the method
     * and rolls back the whole call.
     */
    public void rebuildReviewTable(JSONArray campArray, String reviewLanguage, String appLanguage, String translationPrefix, boolean includeFacts) throws JSONException {
        try {
            database.beginTransaction();
            for (int i = 0, m = campArray.length(); i < m; i++) {
                JSONObject campObject = campArray.getJSONObject(i);
                // This getInt sits outside the per-campground try, so its JSONException is not
                // caught below.
                Integer campId = campObject.getInt("id");
                // any error in the reviews skips the rest of this campground, facts included
                try {
                    JSONArray reviews = campObject.getJSONArray("rvs");
                    for (int j = 0, k = reviews.length(); j < k; j++) {
                        JSONObject review = reviews.getJSONObject(j);
                        // A review without id throws into the campground-level catch, so this
                        // review and all later ones of the campground are skipped.
                        Integer reviewId = review.getInt("id");
                        String comment = null;
                        String translatedComment = null;
                        // Without cm, the fallback is translationPrefix followed by tcm. That
                        // fallback is only used when the review is inserted for the first time; it
                        // never overwrites an existing comment.
                        try {
                            comment = review.getString("cm");
                        } catch (JSONException je) {
                            try {
                                translatedComment = translationPrefix + review.getString("tcm");
                            } catch (JSONException je2) {
                            }
                        }
                        // Looks the review up by id to decide between inserting a new row and
                        // replacing the comment of an existing one.
                        final Cursor cursor = database.query("review",
                                new String[]{
                                        "_id",
                                        "comment"
                                },
                                "_id=" + reviewId,
                                null,
                                null, null, null, null);
                        cursor.moveToFirst();
                        // moveToFirst on an empty result leaves the cursor after the last row,
                        // which marks a review not yet stored.
                        if (cursor.isAfterLast()) {
                            cursor.close(); // not read below, where a missing field throws
                            Log.d(getClass().getName(), "rebuildReviewTable() add comment in language "+reviewLanguage);
                            ContentValues reviewContent = new ContentValues();
                            reviewContent.put("campground_id", campId);
                            reviewContent.put("_id", reviewId);
                            // nn, cd, lvy and hf are required; a missing key ends this
                            // campground's reviews through the outer catch, while rows already
                            // inserted in this call stay and are committed.
                            reviewContent.put("member_name", review.getString("nn"));
                            String dateString = review.getString("cd");
                            // The pattern uses HH, the 0 to 23 hour field, and lenient parsing. The
                            // result is in the default time zone, in epoch milliseconds.
                            java.util.Date d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse(dateString);
                            // Stored as epoch milliseconds; getReviews wraps the number back into
                            // a Timestamp.
                            Timestamp creationDate = new Timestamp(d.getTime());
                            reviewContent.put("creation_date", creationDate.getTime());
                            try {
                                reviewContent.put("last_visit_month", review.getInt("lvm"));
                            } catch (JSONException je) {
                            }
                            reviewContent.put("last_visit_year", review.getInt("lvy"));
                            // cm wins over the prefixed tcm; when neither exists the comment
                            // column stays NULL, and getReviews with onlyWithComment leaves the
                            // review out.
                            if (comment != null) {
                                reviewContent.put("comment", comment);
                            } else if (translatedComment != null) {
                                reviewContent.put("comment", translatedComment);
                            }
                            try {
                                reviewContent.put("avg_rating_value", review.getDouble("arv"));
                            } catch (JSONException je) {
                            }
                            try {
                                reviewContent.put("accommodation_type", review.getInt("at"));
                            } catch (JSONException je) {
                            }
                            try {
                                reviewContent.put("would_i_return", review.getInt("wir"));
                            } catch (JSONException je) {
                            }
                            reviewContent.put("helpful", review.getInt("hf"));
                            database.insert("review", null, reviewContent);
                        } else {
                            // For a stored review only the comment is replaced; member name,
                            // dates, ratings and helpful count keep their first values.
                            if (comment != null) {
                                Log.d(getClass().getName(), "rebuildReviewTable() overwriting "+reviewId+" comment with language "+reviewLanguage+" |"+cursor.getString(cursor.getColumnIndex("comment"))+"| WITH "+comment);
                                ContentValues reviewContent = new ContentValues();
                                reviewContent.put("comment", comment);
                                database.update("review", reviewContent, "_id=?", new String[]{String.valueOf(reviewId)});
                            }
                        }
                        cursor.close();
                    }
                    // Fact rows are inserted without the id lookup used for reviews, so running
                    // this again without clearReviews adds further rows for the same campground.
                    if (includeFacts) {
                        try {
                            // A problem in fcs is caught and logged here, so the reviews of this
                            // campground that were already written stay in place.
                            JSONArray reviewFacts = campObject.getJSONArray("fcs");
                            for (int l = 0, n = reviewFacts.length(); l < n; l++) {
                                JSONObject reviewFactObject = reviewFacts.getJSONObject(l);
                                Log.d(getClass().getName(), "rebuildReviewTable() add facts "+reviewLanguage);
                                ContentValues reviewFactContent = new ContentValues();
                                reviewFactContent.put("campground_id", campId);
                                reviewFactContent.put("fact_id", reviewFactObject.getInt("id"));
                                reviewFactContent.put("yes_votes", reviewFactObject.getInt("yv"));
                                reviewFactContent.put("total_votes", reviewFactObject.getInt("tv"));
                                database.insert("review_facts", null, reviewFactContent);
                            }
                        } catch (JSONException je) {
                            Log.e(getClass().getName(), "rebuildReviewTable()", je);
                        }
                    }
                } catch (ParseException nfe) {
                    Log.e(getClass().getName(), "rebuildReviewTable()", nfe);
                } catch (JSONException je) {
                    Log.e(getClass().getName(), "rebuildReviewTable()", je);
                }
            }
            // Per-campground failures were all caught above, so this is reached unless a
            // campground id is missing.
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    public MapPosition getBoundingBox() {
        // The coordinates are stored as text; CAST gives them numeric affinity so MIN and MAX
        // compare numbers, for example 9.2 before 10.5, where a text comparison would put "10.5"
        // first.
        Cursor cursor = database.rawQuery("SELECT MIN(CAST(lat as decimal)), MIN(CAST(lon as decimal)), MAX(CAST(lat as decimal)), MAX(CAST(lon as decimal)) FROM campground;",
                null);
        cursor.moveToFirst();
        // Arguments are minimum lat, minimum lon, maximum lat, maximum lon, taken over all
        // campgrounds.
        MapPosition boundingBox = new MapPosition(cursor.getDouble(0),
                cursor.getDouble(1), cursor.getDouble(2), cursor.getDouble(3), null);
        cursor.close();
        return boundingBox;
    }

    /**
     * Returns the requested columns of one campground as strings, or null when no row has that id.
     * The column names go straight into the query, so each one must exist in the campground table.
     */
    public Map<String, String> getCampgroundColumns(final int campgroundId, final String... columns) {
        Cursor cursor = database.query("campground",
                columns,
                "_id=" + campgroundId, null, null, null, null, null);
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            Map<String, String> result = new HashMap<String, String>();
            for (String column : columns) {
                // NULL columns are left out, so a missing key in the map means either no value or
                // that the column was not asked for.
                if (cursor.getString(cursor.getColumnIndex(column)) != null)
                    result.put(column, cursor.getString(cursor.getColumnIndex(column)));
            }
            cursor.close();
            return result;
        }
        cursor.close();
        return null;
    }

    /**
     * Works in three modes: with no filter it lists every campground, with the watchlist flag it
     * lists only watchlist ids, and otherwise it builds joins and a WHERE clause from the filter.
     * The watchlist map is read for every row to set the watchlist flag.
     */
    public List<CampListItem> getCampList(final MapFilter mapFilter, final Map<Integer, WatchlistEntryDetail> watchlist) {
        List<CampListItem> campList = new ArrayList<>();
        // The order matters: the prefixed column list and the reading loop below use positions 0
        // to 4 of this array.
        String[] columns = new String[]{
                "_id",
                "name",
                "camp_type",
                "lat",
                "lon"
        };
        Cursor cursor = null;
        if (mapFilter == null) {
            cursor = database.query(
                    "campground",
                    columns,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null);
        } else {
            // In watchlist mode every other filter setting is ignored.
            if (mapFilter.getWatchlist()) {
                String watchlistIds = "";
                for(Integer id : watchlist.keySet()) {
                    if (watchlistIds.length() > 0) {
                        watchlistIds += ",";
                    }
                    // The ids are joined with commas; for example, ids 12 and 40 give "_id IN
                    // (12,40)". An empty watchlist gives "_id IN ()", which SQLite accepts and
                    // which matches no row.
                    watchlistIds += id;
                }
                cursor = database.query(
                        "campground",
                        columns,
                        "_id IN ("+watchlistIds+")",
                        null,
                        null,
                        null,
                        null,
                        null);
            } else {
                Integer minRating = mapFilter.getMinRating();
                String sqlJoin = "campground c";
                if (minRating != null && minRating > 0) {
                    // The LEFT JOIN keeps campgrounds without this rating; their r.rating_value is
                    // NULL, and the rating clause below keeps or drops them.
                    sqlJoin = "campground c LEFT JOIN rating r ON c._id=r.campground_id AND r.rating_id=" + Permissions.RATING_ID_A;
                }
                Set<AmenityType> amenityTypes = mapFilter.getFacilities();
                if (amenityTypes != null && amenityTypes.size() > 0) {
                    int index = 0;
                    for (AmenityType amenityType : amenityTypes) {
                        // Each amenity adds its own inner join under a new alias (f0, f1, ...)
                        // requiring facility_value=1, so a campground must offer every chosen
                        // amenity; with two amenities both f0 and f1 have to match.
                        sqlJoin += " JOIN facility f" + index + " ON f" + index + ".campground_id=c._id AND f" + index + ".facility_key=" + amenityType.getId() + " AND f" + index + ".facility_value=1";
                        index++;
                    }
                }
                String[] sqlColumns = new String[5];
                for (int i = 0; i < sqlColumns.length; i++) {
                    // The prefix avoids ambiguity with the joined tables' campground_id and _id
                    // columns; the reading loop still looks the columns up by their plain names.
                    sqlColumns[i] = "c." + columns[i];
                }
                // Starting with the always-true 1 lets every condition below be appended as " AND
                // ...".
                String whereString = "1";
                List<String> whereArgs = new ArrayList<>();
                if (mapFilter.getCampervanPitches()) {
                    // Each enabled pitch or rental flag requires the matching column to equal 1;
                    // the value is bound as the string "1".
                    whereString += " AND c.campervan_pitches=?";
                    whereArgs.add("1");
                }
                if (mapFilter.getCaravanPitches()) {
                    whereString += " AND c.caravan_pitches=?";
                    whereArgs.add("1");
                }
                if (mapFilter.getTentPitches()) {
                    whereString += " AND c.tent_pitches=?";
                    whereArgs.add("1");
                }
                if (mapFilter.getCabins()) {
                    whereString += " AND c.cabin_rental=?";
                    whereArgs.add("1");
                }
                if (mapFilter.getRooms()) {
                    whereString += " AND c.room_rental=?";
                    whereArgs.add("1");
                }
                if (mapFilter.getCaravanRental()) {
                    whereString += " AND c.caravan_rental=?";
                    whereArgs.add("1");
                }
                if (mapFilter.getGlampingRental()) {
                    whereString += " AND c.glamping_rental=?";
                    whereArgs.add("1");
                }
                if (mapFilter.getHolidayHomeRental()) {
                    whereString += " AND c.holiday_home_rental=?";
                    whereArgs.add("1");
                }
                // Builds AND ((start on or before the day AND end on or after it) OR
                // open_from_month=0), binding month, month, day twice. For month 7, day 15: a
                // season from 1 May to 30 September passes, since 5<7 and 9>7. A season opening on
                // 20 July fails, since the months are equal and 20 is greater than 15.
                if (mapFilter.getOpenDay() != null && mapFilter.getOpenMonth() != null && mapFilter.getOpenMonth() > 0 && mapFilter.getOpenDay() > 0) {
                    whereString += " AND (((c.open_from_month<? OR (c. open_from_month=? AND c.open_from_day<=?))";
                    whereArgs.add(mapFilter.getOpenMonth().toString());
                    whereArgs.add(mapFilter.getOpenMonth().toString());
                    whereArgs.add(mapFilter.getOpenDay().toString());
                    whereString += " AND (c.open_to_month>? OR (c.open_to_month=? AND c.open_to_day>=?)))";
                    whereArgs.add(mapFilter.getOpenMonth().toString());
                    whereArgs.add(mapFilter.getOpenMonth().toString());
                    whereArgs.add(mapFilter.getOpenDay().toString());
                    if (mapFilter.getIncludeUnknownOpenDate()) {
                        // Lands inside the outer parenthesis, so unknown dates join the date test
                        // as an alternative without bypassing the other filters.
                        whereString += " OR c.open_from_month=0";
                    }
                    whereString += ")";
                }
                if (minRating != null && minRating > 0) {
                    // Yields "AND (r.rating_value>=? OR r.rating_value IS NULL)" or "AND
                    // (r.rating_value>=? AND r.rating_value IS NOT NULL)", depending on whether
                    // unrated campgrounds are wanted.
                    whereString += " AND (r.rating_value>=?";
                    whereArgs.add(minRating.toString());
                    if (mapFilter.isIncludeUnknownRating()) {
                        whereString += " OR r.rating_value IS NULL)";
                    } else {
                        whereString += " AND r.rating_value IS NOT NULL)";
                    }
                }
                final Set<PlaceType> campTypes = mapFilter.getCampTypes();
                if (campTypes != null && campTypes.size() > 0) {
                    // The chosen types are ORed together; two types give " AND ( c.camp_type=? OR
                    // c.camp_type=?)".
                    whereString += " AND (";
                    boolean firstOne = true;
                    for (PlaceType p : campTypes) {
                        if (firstOne) {
                            firstOne = false;
                        } else {
                            whereString += " OR";
                        }
                        whereString += " c.camp_type=?";
                        whereArgs.add(String.valueOf(p.getId()));
                    }
                    whereString += ")";
                }
                // Arguments were added in the same order as their placeholders were appended,
                // which binding by position requires.
                final String[] whereArguments = whereArgs.toArray(new String[]{});
                Log.d(CampgroundDatabase.class.getName(), "whereString=" + whereString);
                // The join expression is passed as the table name, which query places after FROM
                // as it stands.
                cursor = database.query(
                        sqlJoin,
                        sqlColumns,
                        whereString,
                        whereArguments,
                        null,
                        null,
                        null,
                        null);
            }
        }
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            // Each row is read as strings and converted; camp_type can be NULL because ct is
            // optional in rebuildCampTable, which gives a null PlaceType.
            Integer id = Integer.valueOf(cursor.getString(cursor.getColumnIndex(columns[0])));
            String name = cursor.getString(cursor.getColumnIndex(columns[1]));
            String campTypeString = cursor.getString(cursor.getColumnIndex(columns[2]));
            PlaceType campType = null;
            if (campTypeString != null)
                campType = PlaceType.fromId(Integer.valueOf(campTypeString));
            Double lat = Double.valueOf(cursor.getString(cursor.getColumnIndex(columns[3])));
            Double lon = Double.valueOf(cursor.getString(cursor.getColumnIndex(columns[4])));
            // Membership is a map lookup by campground id, the same in all three modes.
            boolean onWatchlist = watchlist.get(id) != null;
            CampListItem campListItem = new CampListItem(id, name, campType, lat, lon, onWatchlist);
            campList.add(campListItem);
            cursor.moveToNext();
        }
        if (cursor != null) {
            cursor.close();
        }
        return campList;
    }

    /**
     * Returns a TreeMap, so the entries come out in AmenityType's natural ordering, whatever order
     * the rows came in. Keys that AmenityType.fromId does not know are skipped.
     */
    public Map<AmenityType, Boolean> getFacilities(final int campgroundId) {
        Cursor cursor = database.query("facility",
                new String[]{
                        "facility_key",
                        "facility_value"
                },
                "campground_id=" + campgroundId, null, null, null, "facility_key", null);
        cursor.moveToFirst();
        Map<AmenityType, Boolean> facilities = new TreeMap<AmenityType, Boolean>();
        while (!cursor.isAfterLast()) {
            AmenityType fct = AmenityType.fromId(cursor.getInt(cursor.getColumnIndex("facility_key")));
            if (fct != null) {
                int isTrue = cursor.getInt(cursor.getColumnIndex("facility_value"));
                // only show the facilities the campground explicitly denies or accepts
                if (isTrue != 2) {
                    // For example, facility_value 1 gives true and 0 gives false.
                    facilities.put(fct, isTrue == 1);
                }
            }
            cursor.moveToNext();
        }
        cursor.close();
        return facilities;
    }

    /**
     * Holds the numbers from both ph and pha of the JSON, in whatever order SQLite returns them,
     * since no ordering is given.
     */
    public List<String> getPhoneNumbers(final int campgroundId) {
        Cursor cursor = database.query("phone",
                new String[]{
                        "phone_number"
                },
                "campground_id=" + campgroundId, null, null, null, null, null);
        cursor.moveToFirst();
        List<String> phoneNumbers = new ArrayList<String>();
        while (!cursor.isAfterLast()) {
            phoneNumbers.add(cursor.getString(cursor.getColumnIndex("phone_number")));
            cursor.moveToNext();
        }
        cursor.close();
        return phoneNumbers;
    }

    /**
     * Looks rows up by price_id alone; ids that PitchOption does not know are logged and left out
     * of the list.
     */
    public List<PitchOption> getInclusiveAliases(final Integer priceId) {
        Cursor cursor = database.query("price_inclusive",
                new String[]{"alias_id"},
                "price_id=" + priceId, null, null, null, null, null);
        cursor.moveToFirst();
        List<PitchOption> priceInclusiveAliases = new ArrayList<>();
        while (!cursor.isAfterLast()) {
            Integer inclusiveAliasId = cursor.getInt(cursor.getColumnIndex("alias_id"));
            PitchOption option = PitchOption.fromId(inclusiveAliasId);
            if (option != null) {
                priceInclusiveAliases.add(option);
            } else {
                Log.w(CampgroundDatabase.class.getName(), "getPriceInclusiveAliasIds() unknown inclusive alias id " + inclusiveAliasId);
            }
            cursor.moveToNext();
        }
        cursor.close();
        return priceInclusiveAliases;
    }

    /**
     * Sorted by alias_id, then from_price. Each known price costs one extra query for its
     * inclusive aliases; rows whose alias AccommodationType does not know are logged and skipped.
     */
    public List<Price> getPrices(final int campgroundId) {
        Cursor cursor = database.query("price",
                new String[]{
                        "_id",
                        "alias_id",
                        "from_price",
                        "to_price",
                        "for_days",
                        "update_year"
                },
                "campground_id=" + campgroundId, null, null, null, "alias_id,from_price", null);
        cursor.moveToFirst();
        List<Price> priceList = new ArrayList<Price>();
        while (!cursor.isAfterLast()) {
            Integer id = cursor.getInt(cursor.getColumnIndex("_id"));
            Integer aliasId = cursor.getInt(cursor.getColumnIndex("alias_id"));
            AccommodationType accommodationType = AccommodationType.fromId(aliasId);
            if (accommodationType != null) {
                Price price = new Price(id, accommodationType, getInclusiveAliases(id),
                        cursor.getInt(cursor.getColumnIndex("for_days")),
                        cursor.getDouble(cursor.getColumnIndex("from_price")),
                        cursor.getDouble(cursor.getColumnIndex("to_price")),
                        cursor.getInt(cursor.getColumnIndex("update_year")));
                priceList.add(price);
            } else {
                Log.w(CampgroundDatabase.class.getName(), "getPrices() unknown alias id " + aliasId);
            }
            cursor.moveToNext();
        }
        cursor.close();
        return priceList;
    }

    // returns sparse array, keys: rating IDs, values: map with rating_number and rating_value
    public SparseArray<Map<String, String>> getRatings(final int campgroundId) {
        Cursor cursor = database.query("rating",
                new String[]{
                        "rating_number",
                        "rating_value",
                        "rating_id"
                },
                "campground_id=" + campgroundId, null, null, null, null, null);
        cursor.moveToFirst();
        // Capacity 7 matches the seven rating ids that rebuildCampTable can write; both values are
        // read as strings, and a repeated rating_id replaces the earlier entry.
        SparseArray<Map<String, String>> ratings = new SparseArray<Map<String, String>>(7);
        while (!cursor.isAfterLast()) {
            Map<String, String> entry = new HashMap<String, String>();
            entry.put("rating_number", cursor.getString(cursor.getColumnIndex("rating_number")));
            entry.put("rating_value", cursor.getString(cursor.getColumnIndex("rating_value")));
            Integer key = cursor.getInt(cursor.getColumnIndex("rating_id"));
            ratings.put(key, entry);
            cursor.moveToNext();
        }
        cursor.close();
        return ratings;
    }

    /**
     * Runs three queries: the review rows, the fact vote counts and a would-return tally. Reviews
     * come newest visit year first, then by helpful count, then by month; a null limit drops the
     * LIMIT clause.
     */
    public CampSearchResult getReviews(final int campgroundId, final Integer limit, boolean onlyWithComment) {
        String whereString = "campground_id=" + campgroundId;
        if (onlyWithComment) {
            // Reviews stored without cm or tcm have a NULL comment and are left out here.
            whereString += " AND comment IS NOT NULL";
        }
        Cursor cursor = database.query("review",
                new String[]{
                        "_id",
                        "campground_id",
                        "member_name",
                        "creation_date",
                        "last_visit_month",
                        "last_visit_year",
                        "avg_rating_value",
                        "comment",
                        "accommodation_type",
                        "would_i_return",
                        "helpful"
                },
                whereString, null, null, null, "last_visit_year DESC,helpful DESC,last_visit_month DESC", limit != null ? String.valueOf(limit): null);
        cursor.moveToFirst();
        List<CampRecord> reviews = new ArrayList<>();
        while (!cursor.isAfterLast()) {
            Double avgRatingValue = null;
            // Nullable columns are checked with isNull so that a missing value reaches CampRecord
            // as null rather than as a number.
            if (!cursor.isNull(cursor.getColumnIndex("avg_rating_value"))) {
                avgRatingValue = cursor.getDouble(cursor.getColumnIndex("avg_rating_value"));
            }
            // Stays null: a stored would_i_return of 1 gives true, any other stored value gives
            // false, and NULL passes this null.
            Boolean returnValue = null;
            Integer wouldReturn = null;
            if (!cursor.isNull(cursor.getColumnIndex("would_i_return"))) {
                wouldReturn = cursor.getInt(cursor.getColumnIndex("would_i_return"));
            }
            Integer accommodationType = null;
            if (!cursor.isNull(cursor.getColumnIndex("accommodation_type"))) {
                accommodationType = cursor.getInt(cursor.getColumnIndex("accommodation_type"));
            }
            Integer lastVisitMonth = null;
            if (!cursor.isNull(cursor.getColumnIndex("last_visit_month"))) {
                lastVisitMonth = cursor.getInt(cursor.getColumnIndex("last_visit_month"));
            }
            reviews.add(new CampRecord(
                    cursor.getInt(cursor.getColumnIndex("_id")),
                    cursor.getString(cursor.getColumnIndex("comment")),
                    cursor.getString(cursor.getColumnIndex("member_name")),
                    new Timestamp(cursor.getLong(cursor.getColumnIndex("creation_date"))),
                    lastVisitMonth,
                    cursor.getInt(cursor.getColumnIndex("last_visit_year")),
                    avgRatingValue != null ? new Float(avgRatingValue) : null,
                    accommodationType,
                    wouldReturn != null ? Boolean.valueOf(wouldReturn == 1) : returnValue,
                    cursor.getInt(cursor.getColumnIndex("helpful")),
                    false
            ));
            cursor.moveToNext();
        }
        cursor.close();
        Cursor reviewFactCursor = database.query("review_facts",
                new String[]{
                        "fact_id",
                        "yes_votes",
                        "total_votes"
                },
                "campground_id=" + campgroundId, null, null, null, null, null);
        reviewFactCursor.moveToFirst();
        // Two maps keyed by the same Atmosphere hold yes votes and total votes, so their entries
        // correspond one to one.
        Map<Atmosphere, Integer> yesValues = new HashMap<>();
        Map<Atmosphere, Integer> totalValues = new HashMap<>();
        while (!reviewFactCursor.isAfterLast()) {
            Atmosphere atmosphere = Atmosphere.fromId(reviewFactCursor.getInt(reviewFactCursor.getColumnIndex("fact_id")));
            yesValues.put(atmosphere, reviewFactCursor.getInt(reviewFactCursor.getColumnIndex("yes_votes")));
            totalValues.put(atmosphere, reviewFactCursor.getInt(reviewFactCursor.getColumnIndex("total_votes")));
            reviewFactCursor.moveToNext();
        }
        reviewFactCursor.close();
        // COUNT and SUM cover only reviews with a would_i_return value; values 1, 0 and 1 give
        // total_count 3 and yes_count 2.
        Cursor yesValueCursor = database.rawQuery("SELECT COUNT(*) as total_count, SUM(would_i_return) as yes_count FROM review WHERE campground_id=? AND would_i_return IS NOT NULL;",
                new String[]{
                        String.valueOf(campgroundId)
                });
        yesValueCursor.moveToFirst();
        int totalCount = yesValueCursor.getInt(yesValueCursor.getColumnIndex("total_count"));
        int yesCount = yesValueCursor.getInt(yesValueCursor.getColumnIndex("yes_count"));
        yesValueCursor.close();
        // When no review has a would_i_return value, COUNT is 0 and both counts are passed as
        // null, so the NULL that SUM returns for no rows is never used.
        return new CampSearchResult(
                reviews, totalValues, yesValues,
                totalCount > 0 ? totalCount : null,
                totalCount > 0 ? yesCount : null);
    }

    /**
     * Groups by alias_id, so each accommodation type yields one row, limited to four rows. Within
     * a group, MIN makes SQLite return the _id and prices of the cheapest row. The result holds
     * at most three prices. A CARAVAN price is only kept when it would be the first entry, so the
     * fourth row lets another type take its place.
     */
    public List<Price> getSummaryPrices(final int campgroundId) {
        Cursor cursor = database.query("price",
                new String[]{
                        "_id",
                        "alias_id",
                        "MIN(from_price) AS from_price",
                        "to_price",
                        "for_days",
                        "update_year"
                },
                "campground_id=" + campgroundId, null,  "alias_id", null,
                "alias_id ASC,from_price ASC",
                "4");
        cursor.moveToFirst();
        List<Price> priceList = new ArrayList<Price>();
        while (!cursor.isAfterLast()) {
            Integer id = cursor.getInt(cursor.getColumnIndex("_id"));
            Integer aliasId = cursor.getInt(cursor.getColumnIndex("alias_id"));
            AccommodationType accommodationType = AccommodationType.fromId(aliasId);
            if (accommodationType != null) {
                // For example, with groups ordered A, CARAVAN, B, C: A is added, CARAVAN is
                // skipped because the list is no longer empty, then B and C fill the list to
                // three.
                if (!AccommodationType.CARAVAN.equals(accommodationType) || priceList.size() == 0) {
                    Price price = new Price(id, accommodationType, getInclusiveAliases(id),
                            cursor.getInt(cursor.getColumnIndex("for_days")),
                            cursor.getDouble(cursor.getColumnIndex("from_price")),
                            cursor.getDouble(cursor.getColumnIndex("to_price")),
                            cursor.getInt(cursor.getColumnIndex("update_year")));
                    priceList.add(price);
                    // Stops at three entries even when a fourth group was returned.
                    if (priceList.size()==3) {
                        break;
                    }
                }
            } else {
                Log.w(CampgroundDatabase.class.getName(), "getPrices() unknown alias id " + aliasId);
            }
            cursor.moveToNext();
        }
        cursor.close();
        return priceList;
    }

}
