/*
 * Reads packaged asset files as text, inverts maps, and writes a camp to the device contacts as
 * one batch. saveContact queues a raw-contact insert first, then data rows that addData and the
 * postal step link to it by back reference to operation 0, and applies them together. A null asset
 * name or a read failure gives null, and a failing batch is logged, not thrown.
 */
package de.calvavio.norcamps.util;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.provider.ContactsContract;
import android.util.Log;

import de.calvavio.norcamps.api.camp.Camp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Cache sizes, packaged data files, and small helpers shared by the map and detail screens.
 */
public class CacheSettings {

    /**
     * Maximum number of cluster icons kept by the map presenters' LruCache (default sizeOf counts
     * entries).
     */
    public static int bitmapCacheSize = 50;

    /**
     * Reads a file packaged in the app's assets as UTF-8 text, or null when it cannot be read.
     */
    public static String readFile(Context context, String fileName) {
        // A null name gives null without touching the assets.
        if (fileName == null) {
            return null;
        }
        try (InputStream in = context.getAssets().open(fileName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            // Copies in 8 KB chunks until read returns -1, so a 20,000-byte file needs at least
            // three reads.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // Decoding happens only after all bytes are collected, so a multi-byte UTF-8 character
            // split across two chunks stays whole.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.w(CacheSettings.class.getName(), "readFile() could not read " + fileName, e);
            return null;
        }
    }

    /**
     * Swaps keys and values, e.g. an option-to-position map into a position-to-option map.
     */
    public static <K, V> Map<V, K> invert(Map<K, V> map) {
        Map<V, K> inverted = new HashMap<>();
        // With duplicate values the entry iterated last wins, so the given map's iteration order
        // decides, e.g. {a=1, b=1} inverts to either {1=a} or {1=b}.
        for (Map.Entry<K, V> entry : map.entrySet()) {
            inverted.put(entry.getValue(), entry.getKey());
        }
        return inverted;
    }

    /**
     * Stores the camp as a device contact (name, phone numbers, e-mail, website, address). Needs
     * WRITE_CONTACTS, which the caller has checked.
     */
    public static void saveContact(Activity activity, Camp camp) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // Operation 0 is the raw contact with null account type and name; every later row points
        // back to its id through withValueBackReference(..., 0).
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build());
        addData(ops, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, camp.getName());
        // Each phone number becomes its own Phone row, and a null list adds none.
        if (camp.getPhoneNumbers() != null) {
            for (String phone : camp.getPhoneNumbers()) {
                addData(ops, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.Phone.NUMBER, phone);
            }
        }
        addData(ops, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Email.ADDRESS, camp.getEmail());
        addData(ops, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Website.URL, camp.getUrl());
        // The postal row is added even when street, zip and city are all null, and the country
        // code is turned into its display name first.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, camp.getStreet())
                .withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, camp.getZip())
                .withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY, camp.getCity())
                .withValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, CountryData.getCountryName(activity, camp.getCountry()))
                .build());
        try {
            // On any exception the failure is only logged and the caller is not told.
            activity.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (Exception e) {
            Log.e(CacheSettings.class.getName(), "saveContact() failed", e);
        }
    }

    private static void addData(ArrayList<ContentProviderOperation> ops, String mimeType, String column, String value) {
        // A null value adds no row, so a camp without e-mail or website gets none of those rows.
        if (value != null) {
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, mimeType)
                    .withValue(column, value)
                    .build());
        }
    }
}
