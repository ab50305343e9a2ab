/*
 * Defines and upgrades the app's local SQLite schema: campgrounds with their ratings, phones,
 * facilities, prices, price inclusions and reviews, plus a place search table and the watchlist.
 * Each schema setup drops and recreates every table except the watchlist, which is created only if
 * absent, so catalogue data is rebuilt while watchlist rows survive. An upgrade reruns that setup
 * and then adds any watchlist columns that older databases lack, probing the live columns first so
 * no column is added twice.
 */
package de.calvavio.norcamps.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.calvavio.norcamps.util.DateFormatUtil;

public class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper(Context context) {
        // The database file is "norcamps.db" at schema version 18; SQLiteOpenHelper calls onCreate
        // for a new file and onUpgrade when the stored version is lower than 18.
        super(context, "norcamps.db", null, 18);
    }

    private boolean columnExists(SQLiteDatabase database, String table, String compareColumn) {
        boolean exists = false;
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("PRAGMA table_info(" + table + ")", null);
            final int columnIndex = cursor.getColumnIndexOrThrow("name");
            while (cursor.moveToNext()) {
                if (cursor.getString(columnIndex).equals(compareColumn)) {
                    exists = true;
                    break;
                }
            }
        } finally {
            // The cursor is closed in finally so it is released even when getColumnIndexOrThrow or
            // rawQuery throws.
            if (cursor != null) {
                cursor.close();
            }
        }
        return exists;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // The drops make onCreate repeatable, since onUpgrade calls it on an existing database;
        // dependent tables are dropped before campground, which they reference.
        database.execSQL("DROP TABLE IF EXISTS search_place;");
        database.execSQL("DROP TABLE IF EXISTS facility;");
        database.execSQL("DROP TABLE IF EXISTS phone;");
        database.execSQL("DROP TABLE IF EXISTS rating;");
        database.execSQL("DROP TABLE IF EXISTS price_inclusive;");
        database.execSQL("DROP TABLE IF EXISTS price;");
        database.execSQL("DROP TABLE IF EXISTS review_facts;");
        database.execSQL("DROP TABLE IF EXISTS review;");
        database.execSQL("DROP TABLE IF EXISTS campground;");
        // Coordinates are stored as TEXT, which is why readers that sort by lat or lon cast them
        // to REAL first.
        database.execSQL("CREATE TABLE campground(_id INTEGER PRIMARY KEY, name TEXT NOT NULL, camp_type INTEGER, city TEXT NOT NULL, zip TEXT NOT NULL, country TEXT NOT NULL, lat TEXT NOT NULL, lon TEXT NOT NULL, stars INTEGER, email TEXT, url TEXT, street TEXT, hut_number INTEGER, cabin_number INTEGER, campervan_pitches INTEGER, caravan_pitches INTEGER, tent_pitches INTEGER, cabin_rental INTEGER, room_rental INTEGER, caravan_rental INTEGER, caravan_rental_number INTEGER, glamping_rental INTEGER, holiday_home_rental INTEGER, open_from_day INTEGER, open_from_month INTEGER, open_to_day INTEGER, open_to_month INTEGER, closed_temporarily INTEGER);");
        database.execSQL("CREATE INDEX camp_country ON campground (country);");
        database.execSQL("CREATE TABLE rating(_id INTEGER PRIMARY KEY, campground_id INTEGER NOT NULL, rating_id INTEGER NOT NULL, rating_number INTEGER NOT NULL, rating_value TEXT NOT NULL, FOREIGN KEY(campground_id) REFERENCES campground(_id));");
        database.execSQL("CREATE INDEX rating_camp_id ON rating (campground_id);");
        database.execSQL("CREATE TABLE phone(_id INTEGER PRIMARY KEY, campground_id INTEGER NOT NULL, phone_number TEXT NOT NULL, FOREIGN KEY(campground_id) REFERENCES campground(_id));");
        database.execSQL("CREATE INDEX phone_camp_id ON phone (campground_id);");
        database.execSQL("CREATE TABLE facility(_id INTEGER PRIMARY KEY, campground_id INTEGER NOT NULL, facility_key INTEGER NOT NULL, facility_value INTEGER NOT NULL, FOREIGN KEY(campground_id) REFERENCES campground(_id));");
        database.execSQL("CREATE INDEX facility_camp_id ON facility (campground_id);");
        database.execSQL("CREATE TABLE price(_id INTEGER PRIMARY KEY, campground_id INTEGER NOT NULL, alias_id INTEGER NOT NULL, from_price REAL NOT NULL, to_price REAL, for_days INTEGER, update_year INTEGER NOT NULL, FOREIGN KEY(campground_id) REFERENCES campground(_id));");
        database.execSQL("CREATE INDEX price_camp_id ON price (campground_id);");
        // Each inclusion row points both to its price row and to the campground, but only price_id
        // is indexed.
        database.execSQL("CREATE TABLE price_inclusive(_id INTEGER PRIMARY KEY, price_id INTEGER NOT NULL, campground_id INTEGER NOT NULL, alias_id INTEGER NOT NULL, FOREIGN KEY(price_id) REFERENCES price(_id),FOREIGN KEY(campground_id) REFERENCES campground(_id));");
        database.execSQL("CREATE INDEX price_inclusive_price_id ON price_inclusive (price_id);");
        database.execSQL("CREATE TABLE search_place(_id INTEGER PRIMARY KEY, name TEXT NOT NULL, name_ascii TEXT NOT NULL, lat TEXT NOT NULL, lon TEXT NOT NULL, area_lat TEXT, area_lon TEXT, type INTEGER NOT NULL, country TEXT NOT NULL);CREATE INDEX sp_name_index ON search_place(name);");
        database.execSQL("CREATE INDEX search_place_name_ascii ON search_place (name_ascii, name);");
        // Unlike the other tables, watchlist is never dropped and is created only when missing, so
        // user watchlist rows outlive every upgrade; a newly created table already has every
        // column that onUpgrade would add.
        database.execSQL("CREATE TABLE IF NOT EXISTS watchlist(_id INTEGER PRIMARY KEY, campground_id INTEGER NOT NULL, member_id INTEGER, add_time INTEGER, del_time INTEGER, sync_time INTEGER, FOREIGN KEY(campground_id) REFERENCES campground(_id));");
        database.execSQL("CREATE TABLE review(_id INTEGER PRIMARY KEY, campground_id INTEGER NOT NULL, member_name TEXT NOT NULL, creation_date INTEGER NOT NULL, last_visit_month INTEGER, last_visit_year INTEGER NOT NULL, avg_rating_value REAL, comment TEXT, accommodation_type INTEGER, would_i_return INTEGER, helpful INTEGER NOT NULL, FOREIGN KEY(campground_id) REFERENCES campground(_id));");
        database.execSQL("CREATE INDEX review_camp_id ON review (campground_id);");
        database.execSQL("CREATE TABLE review_facts(_id INTEGER PRIMARY KEY, campground_id INTEGER NOT NULL, fact_id INTEGER NOT NULL, yes_votes INTEGER NOT NULL, total_votes INTEGER NOT NULL, FOREIGN KEY(campground_id) REFERENCES campground(_id));");
        database.execSQL("CREATE INDEX review_facts_camp_id ON review_facts (campground_id);");
        // Allows at most one fact row per campground and fact_id, so inserting a duplicate pair
        // fails.
        database.execSQL("CREATE UNIQUE INDEX review_facts_camp_unique_id ON review_facts (campground_id, fact_id);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.i(DatabaseHelper.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion);
        // Rebuilding runs first, so every catalogue table is emptied on any version change, and
        // only the watchlist keeps its rows and may still need columns added below.
        onCreate(database);

        // Each column is added only if the probe misses it, which keeps the step harmless when the
        // watchlist was just created with the full schema by onCreate.
        if (oldVersion < 11) {
            if (!columnExists(database, "watchlist", "member_id")) {
                database.execSQL("ALTER TABLE watchlist ADD COLUMN member_id INTEGER;");
            }
            if (!columnExists(database, "watchlist", "add_time")) {
                database.execSQL("ALTER TABLE watchlist ADD COLUMN add_time INTEGER;");
                // Rows that predate add_time are given the time of the upgrade, so no existing
                // entry is left without an add time.
                database.execSQL("UPDATE watchlist SET add_time = " + DateFormatUtil.currentTimeMillis() + ";");
            }
            if (!columnExists(database, "watchlist", "del_time")) {
                database.execSQL("ALTER TABLE watchlist ADD COLUMN del_time INTEGER;");
            }
        }

        // The version checks are cumulative: a database at version 10 passes both blocks and gains
        // all four columns.
        if (oldVersion < 12) {
            if (!columnExists(database, "watchlist", "sync_time")) {
                database.execSQL("ALTER TABLE watchlist ADD COLUMN sync_time INTEGER;");
            }
        }
    }
}
