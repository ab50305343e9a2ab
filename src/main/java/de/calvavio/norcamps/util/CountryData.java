package de.calvavio.norcamps.util;

import android.content.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The countries the app covers, in display order, and their per-country properties: the aliases
 * of the backend's system URLs, offline map file data, phone area code and currency. Names come
 * from the string resources "country_" + code.
 */
public class CountryData {

    private static final Set<String> COUNTRY_CODES = Collections.unmodifiableSet(
            new LinkedHashSet<>(Arrays.asList("no", "se", "dk", "fi", "de")));

    /**
     * Countries preselected for users without premium.
     */
    public static final Set<String> FREE_COUNTRIES = Collections.unmodifiableSet(
            new LinkedHashSet<>(Collections.singletonList("no")));

    /**
     * Review languages a user can choose.
     */
    public static final String[] supportedLanguages = {"en", "de", "no", "sv"};

    public static Set<String> getCountryCodes() {
        return COUNTRY_CODES;
    }

    /**
     * Returns the property key of country countryCode, or null for an unknown country or key.
     * System URL aliases are "<cc>_<key>"; callers append "_" + language where the files differ
     * per language.
     */
    public static String getCountryProperty(String countryCode, String key) {
        if (!COUNTRY_CODES.contains(countryCode) || key == null) {
            return null;
        }
        switch (key) {
            case "camp_sync_json":
            case "offlinesearch_download":
            case "offlinemap_download":
                return countryCode + "_" + key;
            case "offlinemap_filename":
                return countryCode + ".map";
            case "offlinemap_compatibility_version":
                return "1";
            case "fallback_camp_data_file":
                return countryCode + "_camps.json";
            case "fallback_search_file_prefix":
                return countryCode + "_places";
            case "phone_area_code":
                return pick(countryCode, "+47", "+46", "+45", "+358", "+49");
            case "currency":
                return pick(countryCode, "NOK", "SEK", "DKK", "EUR", "EUR");
            default:
                return null;
        }
    }

    /**
     * The country's name from the string resource "country_" + code, or the code when there is no
     * such resource.
     */
    public static String getCountryName(Context context, String countryCode) {
        int id = context.getResources().getIdentifier("country_" + countryCode, "string", context.getPackageName());
        return id != 0 ? context.getString(id) : countryCode;
    }

    /**
     * The value in the position of countryCode within the ordered country codes.
     */
    private static String pick(String countryCode, String... values) {
        int i = 0;
        for (String cc : COUNTRY_CODES) {
            if (cc.equals(countryCode)) {
                return values[i];
            }
            i++;
        }
        return null;
    }
}
