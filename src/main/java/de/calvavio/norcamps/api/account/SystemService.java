package de.calvavio.norcamps.api.account;

import android.content.Context;

import de.calvavio.norcamps.api.NoConnectionException;
import de.calvavio.norcamps.api.camp.SystemUrl;
import de.calvavio.norcamps.exception.ApiException;
import de.calvavio.norcamps.exception.FatalException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import de.calvavio.norcamps.api.ApiClient;

/**
 * Service class that is responsible for retrieving data from the API server.
 * Each action of the API is contained in a static method.
 */

public class SystemService {

    // <editor-fold defaultstate="collapsed" desc="getSystemProperties()">

    /**
     * Retrieve properties from the remote system.
     *
     * @param context Android application context
     * @param name    Name of the system property. Set to null to retrieve all properties
     *
     * @return Map of system properties (name, value)
     *
     * @throws NoConnectionException
     * @throws ApiException
     * @throws FatalException
     */
    public static Map<String, String> getSystemProperties(Context context, String name) throws NoConnectionException, ApiException, FatalException {
        // Returns an empty map when "props" is an empty array; a missing "props" key throws
        // FatalException.
        JSONObject params;
        JSONObject result;

        try {
            params = new JSONObject();
            if (name != null)
                params.put("name", name);

            // request system properties
            result = ApiClient.send(context, "get_system_properties", params);

            // add all matching system properties
            JSONArray props = result.getJSONArray("props");

            int propCount = props.length();
            Map<String, String> systemProperties = new HashMap<>();
            for (int i = 0; i < propCount; i++) {
                JSONObject prop = props.getJSONObject(i);
                // Duplicate names keep only the last value, since HashMap.put overwrites.
                systemProperties.put(prop.getString("nm"), prop.getString("vl"));
            }

            // return result
            return systemProperties;
        } catch (JSONException e) {
            throw new FatalException("getSystemProperties() failed with JSONException", e);
        }
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="getSystemUrls()">
    public static List<SystemUrl> getSystemUrls(Context context, String alias) throws NoConnectionException, ApiException, FatalException {
        JSONObject params;
        JSONObject result;

        try {
            // build request
            params = new JSONObject();
            if (alias != null)
                params.put("alias", alias);

            // request system url's
            result = ApiClient.send(context, "get_system_urls", params);

            // add all url's to the result
            JSONArray urlsJsonArray = result.getJSONArray("urls");

            int urlCount = urlsJsonArray.length();
            List<SystemUrl> systemUrls = new ArrayList<>();
            for (int i = 0; i < urlCount; i++) {
                JSONObject urlObject = urlsJsonArray.getJSONObject(i);

                // "fn" and "fs" are optional and stay null when absent; "alias", "prio" and "url"
                // are required.
                String fileName = null;
                Long fileSize = null;
                try{ fileName = urlObject.getString("fn");} catch (JSONException ignored){}
                // "fs" is sent as a string and parsed to Long, e.g. "2048" gives 2048; a
                // non-numeric value throws NumberFormatException, which is not caught.
                try{ fileSize = Long.valueOf(urlObject.getString("fs"));} catch (JSONException ignored){}

                // Entries are kept in server order; "prio" is parsed but not used for sorting
                // here.
                systemUrls.add(new SystemUrl(
                        urlObject.getString("alias"),
                        Integer.valueOf(urlObject.getString("prio")),
                        urlObject.getString("url"),
                        fileName,
                        fileSize
                ));
            }

            // return result
            return systemUrls;
        } catch (JSONException e) {
            throw new FatalException("getSystemUrlVOs() failed with JSONException", e);
        }
    }
    // </editor-fold>

}
