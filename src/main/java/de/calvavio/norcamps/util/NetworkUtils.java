package de.calvavio.norcamps.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import de.calvavio.norcamps.api.camp.SystemUrl;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Connectivity checks through the ConnectivityManager (needs ACCESS_NETWORK_STATE) and a
 * reachability check of a download URL.
 */
public class NetworkUtils {

    /**
     * True when the active network is connected.
     */
    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    /**
     * True when the active, connected network is Wi-Fi.
     */
    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Asks the server for the URL with a HEAD request and answers true on HTTP 200. Blocks: call it
     * off the main thread.
     */
    public static boolean urlExists(SystemUrl systemUrl) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(systemUrl.getUrl()).openConnection();
            connection.setRequestMethod("HEAD");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (IOException | RuntimeException e) {
            Log.w(NetworkUtils.class.getName(), "urlExists() " + systemUrl, e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }
}
