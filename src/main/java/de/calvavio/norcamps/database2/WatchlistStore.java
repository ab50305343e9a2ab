/*
 * Keeps the user's campground watchlist in the local watchlist table, scoped to the member id held
 * in preferences, or to rows with a NULL member when no one is logged in. open() must run before
 * any other method, since every query uses the database handle it sets. Adds clear del_time and
 * refresh add_time, while removals either delete rows or, for a logged-in member, set del_time, so
 * that deletions can be reported later. When asked to sync, changes go to a WatchlistSyncer; if
 * that is not possible, the last sync time preference is cleared. Readers return maps keyed by
 * campground id, optionally joined with campground details.
 */
package de.calvavio.norcamps.database2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.calvavio.norcamps.api.camp.WatchlistEntry;
import de.calvavio.norcamps.api.camp.WatchlistEntryDetail;
import de.calvavio.norcamps.database.DatabaseHelper;
import de.calvavio.norcamps.prefs.Preferences;
import de.calvavio.norcamps.model.SortWatchlist;
import de.calvavio.norcamps.sync.WatchlistSyncer;
import de.calvavio.norcamps.r0.PlaceType;
import de.calvavio.norcamps.util.DateFormatUtil;
import de.calvavio.norcamps.util.NetworkUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class WatchlistStore {

    private Context context;
    /**
     * Null until open() assigns the writable database; methods called earlier fail on it.
     */
    private SQLiteDatabase database;
    private DatabaseHelper dbHelper;

    public WatchlistStore(Context context) {
        dbHelper = new DatabaseHelper(context);
        this.context = context;
    }

    /**
     * Reuses an existing row for this campground and member, including one marked deleted, instead
     * of inserting a duplicate. Passing sync as false stamps sync_time with the same time as
     * add_time, while true leaves sync_time NULL and hands the change to the syncer.
     */
    public void addEntry(final Integer campId, boolean sync) {
        final Integer memberId = Preferences.getGenericSetting(context, "member_id", Integer.class, null);
        // Matching on member_id keeps anonymous rows (NULL) and each member's rows apart, so the
        // same campground can appear once per owner.
        String query = "SELECT * FROM watchlist WHERE campground_id = " + campId;
        if (memberId != null) {
            query += " AND member_id = " + memberId;
        } else {
            query += " AND member_id IS NULL";
        }
        query += ";";
        final Cursor cursor = database.rawQuery(query, null);
        final long now = DateFormatUtil.currentTimeMillis();

        // Only the first matching row is updated; rewriting member_id with the current value
        // leaves the owner unchanged.
        if (cursor.moveToFirst()) {
            // campId already exists -> update add time
            final Integer watchlistEntryId = cursor.getInt(cursor.getColumnIndex("_id"));
            Log.d(WatchlistStore.class.getName(), "set add time for entry campId=" + campId + " memberId=" + memberId + " watchlistEntryId=" + watchlistEntryId);
            database.beginTransaction();
            final ContentValues updateValues = new ContentValues();
            if (memberId != null) {
                updateValues.put("member_id", String.valueOf(memberId));
            } else {
                updateValues.put("member_id", (String) null);
            }
            updateValues.put("add_time", now);
            // Clearing del_time revives an entry that was soft-deleted by removeEntry.
            updateValues.put("del_time", (String) null);
            if (sync) {
                updateValues.put("sync_time", (String) null);
            } else {
                updateValues.put("sync_time", String.valueOf(now));
            }

            Log.d(WatchlistStore.class.getName(), "addEntry() updateValues=" + updateValues);

            database.update("watchlist", updateValues, "_id = ?", new String[]{ String.valueOf(watchlistEntryId) });
            database.setTransactionSuccessful();
            database.endTransaction();
        } else {
            // campId not existing, create new watchlist entry
            Log.d(WatchlistStore.class.getName(), "adding entry campId=" + campId + " memberId=" + memberId);
            database.beginTransaction();
            final ContentValues insertValues = new ContentValues();
            // Values are passed as text, but the INTEGER columns convert well-formed integer
            // strings, so they are stored as integers just like the update branch's long values.
            insertValues.put("campground_id", campId.toString());
            if (memberId != null) {
                insertValues.put("member_id", String.valueOf(memberId));
            } else {
                insertValues.putNull("member_id");

            }
            insertValues.put("add_time", String.valueOf(now));
            insertValues.putNull("del_time");
            if (sync) {
                insertValues.putNull("sync_time");
            } else {
                insertValues.put("sync_time", String.valueOf(now));
            }

            Log.d(WatchlistStore.class.getName(), "addEntry() insertValues=" + insertValues);

            database.insert("watchlist", null, insertValues);
            database.setTransactionSuccessful();
            database.endTransaction();
        }
        cursor.close();

        // A sync needs both a logged-in member and a network connection; otherwise the stored last
        // sync time is dropped.
        if (sync) {
            // trigger a sync, if we have an internet connection and a logged in user. If not, clear the last_watchlist_sync_time preference
            if (memberId != null && NetworkUtils.isNetworkConnected(context)) {
                // The first map given to start carries additions, mapping the campground id as a
                // string to the add time; removeEntry passes removals as the second map instead.
                new WatchlistSyncer(context).start(new HashMap<String, Long>() {{
                    put(String.valueOf(campId), now);
                }}, null);
            } else {
                Preferences.removeSetting(context, "last_watchlist_sync_time");
            }
        }
    }

    /**
     * Assigns unclaimed watichlist entries (member_id IS NULL) to the given member.
     */
    public void claimUnclaimedEntries(Integer memberId) {
        if (memberId == null) {
            return;
        }
        Log.d(WatchlistStore.class.getName(), "claiming unclaimed entries for member " + memberId);
        database.beginTransaction();
        final ContentValues cv = new ContentValues();
        cv.put("member_id", memberId);
        database.update("watchlist", cv, "member_id IS NULL", null);
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * An entry counts only while del_time is NULL, so soft-deleted rows report false.
     */
    public boolean isOnWatchlist(final Integer campId) {
        final Integer memberId = Preferences.getGenericSetting(context, "member_id", Integer.class, null);
        String query = "SELECT * FROM watchlist WHERE campground_id = " + campId + " AND del_time IS NULL";
        if (memberId != null) {
            query += " AND member_id = " + memberId;
        } else {
            query += " AND member_id IS NULL";
        }
        query += ";";

        final Cursor cursor = database.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            cursor.close();
            return true;
        }
        cursor.close();
        return false;
    }

    /**
     * Get all current watchlist entries.
     *
     * @param activeOnly Set to true to return all current entries. Returns history of entries otherwise.
     */
    public Map<Integer, WatchlistEntry> getEntries(boolean activeOnly) {
        final Integer memberId = Preferences.getGenericSetting(context, "member_id", Integer.class, null);
        final Map<Integer, WatchlistEntry> watchlist = new HashMap<>();
        final String[] projection = new String[]{
                "_id", "campground_id",
                "add_time", "del_time",
                "member_id", "sync_time"
        };
        // Produces, for example, "member_id = 7 AND del_time IS NULL" for member 7 with activeOnly
        // set.
        String selection = "";
        if (memberId != null) {
            selection = "member_id = " + memberId;
        } else {
            selection += "member_id IS NULL";
        }
        if (activeOnly) {
            selection += " AND del_time IS NULL";
        }

        final Cursor cursor = database.query("watchlist", projection, selection, null, null, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            final Integer campId = cursor.getInt(cursor.getColumnIndex("campground_id"));
            final Long delTime = cursor.isNull(cursor.getColumnIndex("del_time")) ? null : cursor.getLong(cursor.getColumnIndex("del_time"));
            final Long syncTime = cursor.isNull(cursor.getColumnIndex("sync_time")) ? null : cursor.getLong(cursor.getColumnIndex("sync_time"));

            final WatchlistEntry entry = new WatchlistEntry(cursor.getInt(cursor.getColumnIndex("_id")),
                    campId, null, cursor.getInt(cursor.getColumnIndex("member_id")),
                    cursor.getLong(cursor.getColumnIndex("add_time")),
                    delTime, syncTime);
            watchlist.put(campId, entry);
            Log.d(WatchlistStore.class.getName(), "found entry " + entry);
            cursor.moveToNext();
        }
        cursor.close();
        return watchlist;
    }

    /**
     * The inner join on campground drops watchlist rows whose campground is not in the local
     * table; hasOrphanedEntries reports those. The LinkedHashMap keeps the SQL row order in the
     * result.
     */
    public Map<Integer, WatchlistEntryDetail> getInstalledWatchlist(boolean activeOnly, SortWatchlist order) {
        final Integer memberId = Preferences.getGenericSetting(context, "member_id", Integer.class, null);
        final Map<Integer, WatchlistEntryDetail> watchlist = new LinkedHashMap<>();

        String query = "";
        if (memberId != null) {
            query += "SELECT watchlist._id, campground_id, add_time, del_time, member_id, name, sync_time, camp_type, city, country, lat, lon FROM campground, watchlist WHERE campground._id=watchlist.campground_id AND member_id = " + memberId;
        } else {
            query += "SELECT watchlist._id, campground_id, add_time, del_time, member_id, name, sync_time, camp_type, city, country, lat, lon FROM campground, watchlist WHERE campground._id=watchlist.campground_id AND member_id IS NULL";
        }
        if (activeOnly) {
            query += " AND del_time IS NULL";
        }
        query += " ORDER BY ";
        // lat and lon are TEXT, so without the cast "10.5" would sort before "9.2" as a string;
        // casting to REAL orders them numerically. Any other field is appended to the query as it
        // is.
        if (order != null && order.getOrderField() != null) {
            if ("lat".equals(order.getOrderField()) || "lon".equals(order.getOrderField())) {
                query += "CAST(" + order.getOrderField() + " AS REAL)";
            } else {
                query += order.getOrderField();
            }
        } else {
            query += "add_time";
        }
        // A null order sorts by add_time newest first. A non-null order sorts ascending unless
        // getDesc is true, even when its field is null and add_time is used.
        if (order != null) {
            if (order.getDesc() != null && order.getDesc()) {
                query += " DESC";
            }
        } else {
            query += " DESC";
        }

        final Cursor cursor = database.rawQuery(query, null);

        Log.d(WatchlistStore.class.getName(), "getWatchlistForInstalledCamps() found query=" + query);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            final Integer campId = cursor.getInt(cursor.getColumnIndex("campground_id"));
            final Long delTime = cursor.isNull(cursor.getColumnIndex("del_time")) ? null : cursor.getLong(cursor.getColumnIndex("del_time"));
            final Long syncTime = cursor.isNull(cursor.getColumnIndex("sync_time")) ? null : cursor.getLong(cursor.getColumnIndex("sync_time"));

            final WatchlistEntryDetail entry = new WatchlistEntryDetail(cursor.getInt(cursor.getColumnIndex("_id")),
                    campId, cursor.getString(cursor.getColumnIndex("name")), cursor.getInt(cursor.getColumnIndex("member_id")),
                    cursor.getLong(cursor.getColumnIndex("add_time")),
                    delTime, syncTime,
                    cursor.isNull(cursor.getColumnIndex("camp_type")) ? null : PlaceType.fromId(cursor.getInt(cursor.getColumnIndex("camp_type"))),
                    cursor.getString(cursor.getColumnIndex("city")), cursor.getString(cursor.getColumnIndex("country")),
                    cursor.getDouble(cursor.getColumnIndex("lat")), cursor.getDouble(cursor.getColumnIndex("lon")));
            watchlist.put(campId, entry);
            Log.d(WatchlistStore.class.getName(), "getWatchlistForInstalledCamps() found entry " + entry.getCampName());
            cursor.moveToNext();
        }
        cursor.close();
        return watchlist;
    }

    /**
     * Reads all entries that have no add time and sets add time to current time
     */
    public void migrateOldEntries() {
        final Integer memberId = Preferences.getGenericSetting(context, "member_id", Integer.class, null);
        if (memberId != null) {
            claimUnclaimedEntries(memberId);
            final long now = DateFormatUtil.currentTimeMillis();
            Log.d(WatchlistStore.class.getName(), "migrating old entries for member " + memberId);
            database.beginTransaction();
            final ContentValues updateValues = new ContentValues();
            updateValues.put("add_time", now);
            database.update("watchlist", updateValues, "add_time IS NULL OR add_time < 1", null);
            database.setTransactionSuccessful();
            database.endTransaction();
        }
    }

    /**
     * Must be called before any other method, since each of them uses the handle assigned here.
     */
    public void open() {
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Removes the campId entry. For a logged in member it is only marked as removed (sets del_time)
     * unless permanent is set.
     */
    public void removeEntry(final Integer campId, boolean permanent, boolean sync) {
        final Integer memberId = Preferences.getGenericSetting(context, "member_id", Integer.class, null);
        if (memberId == null) {
            Log.d(WatchlistStore.class.getName(), "removing entry campId=" + campId + " memberId=" + memberId);
            database.beginTransaction();
            database.delete("watchlist", "campground_id= ? AND member_id IS NULL", new String[]{String.valueOf(campId)});
            database.setTransactionSuccessful();
            database.endTransaction();
        } else {
            if (permanent) {
                Log.d(WatchlistStore.class.getName(), "removing entry campId=" + campId + " memberId=" + memberId);
                database.beginTransaction();
                database.delete("watchlist", "campground_id= ? AND member_id = ?", new String[]{String.valueOf(campId), String.valueOf(memberId)});
                database.setTransactionSuccessful();
                database.endTransaction();
            } else {
                final long now = DateFormatUtil.currentTimeMillis();
                Log.d(WatchlistStore.class.getName(), "set del time for entry campId=" + campId + " memberId=" + memberId);
                database.beginTransaction();
                final ContentValues updateValues = new ContentValues();
                // Only del_time changes; add_time and sync_time keep their values, and the row
                // still matches addEntry, which can revive it.
                updateValues.put("del_time", now);
                database.update("watchlist", updateValues, "campground_id= ? AND member_id = ?", new String[]{String.valueOf(campId), String.valueOf(memberId)});
                database.setTransactionSuccessful();
                database.endTransaction();

                // The member is known to be logged in on this path, so only the network is checked
                // before starting the syncer with the removal in its second map.
                if (sync) {
                    // trigger a sync, if we have an internet connection and a logged in user. If not, clear the last_watchlist_sync_time preference
                    if (NetworkUtils.isNetworkConnected(context)) {
                        new WatchlistSyncer(context).start(null, new HashMap<String, Long>() {{
                            put(String.valueOf(campId), now);
                        }});
                    } else {
                        Preferences.removeSetting(context, "last_watchlist_sync_time");
                    }
                }
            }
        }
    }

    /**
     * Has no effect when no member is logged in; otherwise it stamps the current time on every row
     * for this campground and member, whether active or soft-deleted.
     */
    public void markSynced(final Integer campId) {
        final Integer memberId = Preferences.getGenericSetting(context, "member_id", Integer.class, null);


        if (memberId != null) {
            final long now = DateFormatUtil.currentTimeMillis();
            Log.d(WatchlistStore.class.getName(), "set sync time for entry campId=" + campId + " memberId=" + memberId);
            database.beginTransaction();
            final ContentValues updateValues = new ContentValues();
            updateValues.put("sync_time", now);
            database.update("watchlist", updateValues, "campground_id= ? AND member_id = ?", new String[]{String.valueOf(campId), String.valueOf(memberId)});
            database.setTransactionSuccessful();
            database.endTransaction();
        }
    }


    /**
     * Returns true if any watchlist row of the current owner points to a campground id that is
     * missing from the campground table, which happens after an upgrade empties that table.
     */
    public boolean hasOrphanedEntries(boolean activeOnly) {
        final Integer memberId = Preferences.getGenericSetting(context, "member_id", Integer.class, null);
        // The LEFT JOIN keeps watchlist rows without a match, and requiring c._id IS NULL keeps
        // only those rows.
        String query = "SELECT count(*) FROM watchlist w LEFT JOIN campground c ON w.campground_id = c._id WHERE c._id IS NULL";

        if (memberId != null) {
            query += " AND w.member_id = " + memberId;
        } else {
            query += " AND w.member_id IS NULL";
        }
        if (activeOnly) {
            query += " AND w.del_time IS NULL";
        }
        query += ";";

        final Cursor cursor = database.rawQuery(query, null);

        // count(*) always returns exactly one row, so reading column 0 after moveToFirst is valid
        // even when nothing matches, giving 0 and false.
        cursor.moveToFirst();
        final int result = cursor.getInt(0);
        cursor.close();
        return result > 0;
    }

}
