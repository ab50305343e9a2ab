/*
 * Static helpers over the private "nr_setting_prefferences" store. Values are kept in three
 * encodings: Java-serialized objects in Base64 (setGenericSetting and getGenericSetting),
 * ';'-joined string lists (the watchlist and other string lists), and native SharedPreferences
 * types (setNativeSetting and getLongSetting). A key must always be read with the helper of the
 * encoding it was written in. Map file completion, member level, the watchlist reward end time and
 * a pending request queue are built on the generic pair. Every write uses commit(), so it is
 * written to disk before the call returns.
 */
package de.calvavio.norcamps.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import de.calvavio.norcamps.q0.Flags;
import de.calvavio.norcamps.exception.SerializationException;
import de.calvavio.norcamps.model.RequestQueue;
import de.calvavio.norcamps.types.MemberLevel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Static access to the "nr_setting_prefferences" store. setGenericSetting writes Java-serialized,
 * Base64 strings and getGenericSetting reads only those. setNativeSetting writes primitive wrappers
 * as native types.
 */
public class Preferences {

    /**
     * Prefix to which a map file name is added; the entry holds either Boolean true or an Integer
     * version.
     */
    public static final String KEY_MAP_FILE_COMPLETE = "map_file_complete_";
    public static final String KEY_MEMBER_LEVEL = "member_level";
    public static final String KEY_REWARD_UNLOCK_WATCHLIST_TO_DATE = "reward_unlock_watchlist_to_date";
    public static final String KEY_REQUEST_QUEUE = "request_queue";

    /**
     * Read-modify-write of a ';'-joined list: a value already present is not added again, and a
     * missing list starts with just this value. A value that contains ';' splits into several
     * entries when read back.
     */
    public static void addToStringList(Context context, String key, String value){
        List<String> identifiers = Preferences.getStringList(context, key);
        if(identifiers != null){
            if(!identifiers.contains(value)){
                identifiers.add(value);
            }
        }else{
            identifiers = new ArrayList<>();
            identifiers.add(value);
        }
        Preferences.setStringList(context, key, identifiers);
    }

    /**
     * Loads the queue, or starts an empty one if none is stored or it cannot be read, adds the
     * request and stores the whole queue again.
     */
    public static void addRequest(Context context, String resId, String requestType){
        RequestQueue requests = Preferences.getGenericSetting(context, Preferences.KEY_REQUEST_QUEUE, RequestQueue.class, null);
        if(requests == null){
            requests = new RequestQueue();
        }
        requests.putRequest(resId, requestType);
        setGenericSetting(context, Preferences.KEY_REQUEST_QUEUE, requests);
    }

    /**
     * Returns the ids stored in "camp_watchlist" split on ';', or null when nothing is stored.
     * saveWatchlist removes the key instead of writing an empty list, so a non-null result has at
     * least one element.
     */
    public static List<String> getWatchlist(Context context) {
        SharedPreferences pref = context.getSharedPreferences("nr_setting_prefferences", 0); // 0 - for private mode
        String watchlistIdsString = pref.getString("camp_watchlist", null); // getting String
        if (watchlistIdsString != null) {
            List<String> watchlistIds = new ArrayList<String>();
            String[] watchlistIdsArray = watchlistIdsString.split(";");
            for(String id :  watchlistIdsArray){
                watchlistIds.add(id);
            }
            return watchlistIds;
        }
        return  null;
    }

    public static  <T> T getGenericSetting(Context context, String key, Class<T> type, T defaultValue)  {
        // with this flag set, the stored premium setting is ignored
        if(Flags.ignorePremiumSetting && "premium_enabled".equals(key)){
            return defaultValue;
        }
        SharedPreferences pref = context.getSharedPreferences("nr_setting_prefferences", 0); // 0 - for private mode
        // The key must have been written as a String; a value written natively by
        // setNativeSetting makes getString throw before the try block.
        String serializedValue = pref.getString(key, null); // getting String
        // A missing key returns defaultValue without any decoding.
        if(serializedValue == null){
            return defaultValue;
        }
        T value = null;
        try {
            value = ObjectSerializer.deserialize(serializedValue, type);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.w(Preferences.class.getName(), e);
            return defaultValue;
        }
        return value;
    }

    /**
     * Takes two passes over the same key. For a stored Boolean true, the first read returns true
     * and the version is 1. For a stored Integer 3, the Boolean cast fails and the first read
     * returns false (after a Crashlytics report), so the second read returns 3. With nothing
     * stored, both reads return their defaults and the result is null.
     */
    public static Integer getMapFileVersion(Context activity, String mapFileName){
        String settingKey = KEY_MAP_FILE_COMPLETE + mapFileName;
        Boolean isDownloaded = getGenericSetting(activity, settingKey, Boolean.class, false);
        if(isDownloaded != null && isDownloaded){
            // a stored boolean flag counts as version 1
            return 1;
        }else{
            return getGenericSetting(activity, settingKey, Integer.class, null);
        }
    }

    public static List<String> getStringList(Context context, String key) {
        SharedPreferences pref = context.getSharedPreferences("nr_setting_prefferences", 0); // 0 - for private mode
        // Same ';' format that setStringList writes; returns null, not an empty list, when the key
        // is missing.
        String ids = pref.getString(key, null); // getting String
        if (ids != null) {
            List<String> identifiers = new ArrayList<>();
            String[] idArray = ids.split(";");
            for(String id :  idArray){
                identifiers.add(id);
            }
            return identifiers;
        }
        return  null;
    }

    /**
     * Reads only a natively stored long, as written by setNativeSetting with a Long. A key written
     * by setGenericSetting holds a String, and getLong throws ClassCastException for it.
     */
    public static Long getLongSetting(Context context, String key, Long defaultValue) {
        SharedPreferences pref = context.getSharedPreferences("nr_setting_prefferences", 0); // 0 - for private mode
        return pref.getLong(key, defaultValue);
    }

    public static boolean isMember(Context activity){
        Integer memberLevel = Preferences.getGenericSetting(activity, Preferences.KEY_MEMBER_LEVEL, Integer.class, null);
        // A missing or unreadable level counts as not a member.
        return memberLevel != null && memberLevel >= MemberLevel.MEMBER;
    }

    public static boolean isWatchlistRewardActive(Context activity){
        Long rewardMaxDate = Preferences.getGenericSetting(activity, Preferences.KEY_REWARD_UNLOCK_WATCHLIST_TO_DATE, Long.class, null);
        // The stored value is compared to System.currentTimeMillis() as an epoch time in
        // milliseconds; the reward ends once that instant has passed.
        return rewardMaxDate != null && System.currentTimeMillis() < rewardMaxDate;
    }

    /**
     * The int id is compared as text, so it must match the stored id exactly; for example 42
     * matches "42" but not "042".
     */
    public static void removeFromWatchlist(Context context, int id) {
        String stringId = String.valueOf(id);
        List<String> watchlist = Preferences.getWatchlist(context);
        if(watchlist != null && watchlist.contains(stringId)) {
            // Removes the first match only. If the list becomes empty, saveWatchlist deletes the
            // key.
            watchlist.remove(stringId);
            saveWatchlist(context, watchlist);
        }
    }

    public static void removeFromStringList(Context context, String key, String value) {
        List<String> identifiers = getStringList(context, key);
        // Saves only when something was removed; an empty result deletes the key through
        // setStringList.
        if(identifiers != null && identifiers.contains(value)) {
            identifiers.remove(value);
            setStringList(context, key, identifiers);
        }
    }

    public static void removeRequest(Context context, String resId){
        RequestQueue requests = Preferences.getGenericSetting(context, Preferences.KEY_REQUEST_QUEUE, RequestQueue.class, null);
        if(requests != null){
            if(requests.removeRequest(resId)){
                Preferences.setGenericSetting(context, Preferences.KEY_REQUEST_QUEUE, requests);
            }
        }
    }

    /**
     * Deletes the key in any encoding and commits synchronously.
     */
    public static void removeSetting(Context context, String key) {
        SharedPreferences pref = context.getSharedPreferences("nr_setting_prefferences", 0); // 0 - for private mode
        SharedPreferences.Editor editor = pref.edit();

        editor.remove(key);
        editor.commit();
    }

    private static void saveWatchlist(Context context, List<String> watchlistIds) {
        SharedPreferences pref = context.getSharedPreferences("nr_setting_prefferences", 0); // 0 - for private mode
        SharedPreferences.Editor editor = pref.edit();

        // Joins ids with ';' and no trailing separator; for example ["3","17"] is stored as
        // "3;17".
        if(watchlistIds != null && watchlistIds.size() > 0){
            boolean first = true;
            String txt = "";
            for(String s : watchlistIds){
                if(first){
                    first = false;
                }else{
                    txt += ";";
                }
                txt += s;

            }
            editor.putString("camp_watchlist", txt); // Storing string
        }else {
            editor.remove("camp_watchlist");
        }

        editor.commit(); // commit changes
    }

    /**
     * A null value is only logged and leaves the stored entry as it was. A serialization failure
     * is reported to Crashlytics and also leaves it unchanged.
     */
    public static void setGenericSetting(Context context, String key, Serializable value)  {
        if(value != null) {
            try {
                SharedPreferences pref = context.getSharedPreferences("nr_setting_prefferences", 0); // 0 - for private mode
                SharedPreferences.Editor editor = pref.edit();
                String serializedValue = ObjectSerializer.serialize(value);

                // Stored as a String so that getGenericSetting's getString can read it back.
                editor.putString(key, serializedValue); // Storing string
                editor.commit(); // commit changes
            } catch (SerializationException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }else{
            Log.w(Preferences.class.getName(), "setGenericSetting() value s null");
        }
    }

    public static void setStringList(Context context, String key, Collection<String> identifiers) {
        SharedPreferences pref = context.getSharedPreferences("nr_setting_prefferences", 0); // 0 - for private mode
        SharedPreferences.Editor editor = pref.edit();

        // An empty or null collection deletes the key, so getStringList then returns null rather
        // than an empty list.
        if(identifiers != null && identifiers.size() > 0){
            boolean first = true;
            String txt = "";
            for(String s : identifiers){
                if(first){
                    first = false;
                }else{
                    txt += ";";
                }
                txt += s;

            }
            editor.putString(key, txt); // Storing string
        }else {
            editor.remove(key);
        }

        editor.commit(); // commit changes
    }

    /**
     * Long, String, Boolean, Integer and Float are stored natively; those other than String cannot
     * be read back through getGenericSetting. Other objects are stored as String.valueOf text, not
     * serialized. Null leaves the stored value untouched.
     */
    public static void setNativeSetting(Context context, String key, Object value) {
        if(value != null) {
            SharedPreferences pref = context.getSharedPreferences("nr_setting_prefferences", 0); // 0 - for private mode
            SharedPreferences.Editor editor = pref.edit();

            // Checks run in a fixed order and the first matching type decides how the value is
            // stored; any other type falls through to its String.valueOf text.
            if (value instanceof Long) {
                editor.putLong(key, (Long) value);
            } else if (value instanceof String) {
                editor.putString(key, (String) value);
            } else if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof Float) {
                editor.putFloat(key, (Float) value);
            } else {
                editor.putString(key, String.valueOf(value));
            }

            // Commits synchronously like the other writers.
            editor.commit(); // commit changes
        }else{
            Log.w(Preferences.class.getName(), "setSetting() value s null");
        }
    }
}
