/*
 * Sends JSON requests to the camping backend over HTTPS and returns the parsed reply. sendOrQueue
 * stamps each request with action, language, caller and a per-install identifier, and can park the
 * request when offline. sendImmediate posts the parameters as given. Both end in post, which
 * writes the body and unzips a gzip reply if needed. post turns a non-zero status into
 * ApiException and keeps the PHPSESSID cookie in a static field and in AppPreferences, so later
 * calls reuse one server session.
 */
package de.calvavio.norcamps.api;

import android.content.Context;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import de.calvavio.norcamps.R;
import de.calvavio.norcamps.exception.ApiException;
import de.calvavio.norcamps.prefs.AppPreferences;
import de.calvavio.norcamps.prefs.Preferences;
import de.calvavio.norcamps.util.NetworkUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient
{

	/**
	 * Value of the reply's status field that means success; any other value makes post throw
	 * ApiException.
	 */
	public static final Integer STATUS_OK = 0;
	/**
	 * Cookie header value such as PHPSESSID=abc; shared by all calls in the process, loaded from
	 * AppPreferences while still null and replaced when a successful reply sets a new one.
	 */
	private static         String  sessionCookie;

	/**
	 * Same as sendOrQueue without a request key, so nothing is stored for later when offline, but
	 * the default parameters are still added.
	 */
	public static JSONObject send(Context context, String remoteFunction, JSONObject jsonParams)
			throws NoConnectionException, ApiException
	{
		return sendOrQueue(context, remoteFunction, jsonParams, null);
	}

	/**
	 * Adds the default parameters to jsonParams, changing the caller's object or a new one when
	 * null. With a non-null requestKey, an offline call stores the request under that key before
	 * throwing NoConnectionException. An online call removes any request stored under that key
	 * before the post is tried.
	 */
	public static JSONObject sendOrQueue(Context context, String remoteFunction,
			JSONObject jsonParams, String requestKey)
			throws NoConnectionException, ApiException
	{
		if (jsonParams == null) {
			jsonParams = new JSONObject();
		}
		try {
			jsonParams.put("action", remoteFunction);
			jsonParams.put("language", context.getString(R.string.language_short));
			jsonParams.put("caller", "norcamp-android-app");

			// The install identifier is created once and persisted, so every later request carries
			// the same app_ident.
			String appIdent = Preferences.getGenericSetting(context, "app_id", String.class, null);
			if (appIdent == null) {
				appIdent = UUID.randomUUID().toString();
				Preferences.setGenericSetting(context, "app_id", appIdent);
			}

			Log.d(ApiClient.class.getName(), "sendRequest() appIdent=" + appIdent);

			jsonParams.put("app_ident", appIdent);
		} catch (JSONException e1) {
			FirebaseCrashlytics.getInstance().recordException(e1);
			throw new ApiException(e1);
		}

		if (!NetworkUtils.isNetworkConnected(context)) {
			if (requestKey != null) {
				Log.d(ApiClient.class.getName(),
						"sendRequest() added queue request requestKey=" + requestKey
								+ " jsonParams=" + jsonParams);
				Preferences.addRequest(context, requestKey, jsonParams.toString());
			}
			throw new NoConnectionException();
		} else {
			if (requestKey != null) {
				Preferences.removeRequest(context, requestKey);
			}
		}

		return post(context, jsonParams);
	}

	/**
	 * Sends the given parameters directly to the API as a POST request, without adding the default
	 * parameters and without queueing the request.
	 * 
	 * @param context app context
	 * @param jsonParams  request parameters
	 * 
	 * @return JSONObject from backend
	 * @throws NoConnectionException if no network connection is available
	 * @throws ApiException if the request failed
	 */
	public static JSONObject sendImmediate(Context context, JSONObject jsonParams) throws NoConnectionException, ApiException
	{
		if (!NetworkUtils.isNetworkConnected(context)) {
			throw new NoConnectionException();
		}

		return post(context, jsonParams);
	}

	/**
	 * Performs one POST and returns the reply only when its status equals STATUS_OK. jsonParams
	 * must not be null, since its toString runs outside any handled case. IO, JSON and TLS setup
	 * errors are reported to Crashlytics and rethrown as ApiException. HTTP error statuses arrive
	 * the same way, because getInputStream throws IOException for them.
	 */
	private static JSONObject post(Context context, JSONObject jsonParams) throws ApiException
	{
		URL url;
		DataOutputStream wr = null;
		BufferedReader reader = null;
		HttpsURLConnection connection = null;

		try {

			// only the action is logged, the parameters may contain credentials
			Log.d(ApiClient.class.getName(), "sendRequest() action="
					+ (jsonParams != null ? jsonParams.opt("action") : null));

			// The norcamps.api_url system property overrides the built-in endpoint.
			url = new URL(System.getProperty("norcamps.api_url", "https://www.camping-app.example/api/json.php"));
			connection = (HttpsURLConnection) url.openConnection();

			byte[] postData = jsonParams.toString().getBytes("UTF-8");

			// Passing nulls to init selects the platform's default key and trust managers.
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, null, new SecureRandom());
			connection.setSSLSocketFactory(sslContext.getSocketFactory());

			// Milliseconds: 7 seconds to connect and 7 seconds between reads.
			connection.setReadTimeout(7000);
			connection.setConnectTimeout(7000);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/xml");
			connection.setRequestProperty("Content-Length", String.valueOf(postData.length));
			connection.setRequestProperty("Accept-Encoding", "gzip");

			if (sessionCookie == null) {
				sessionCookie = new AppPreferences(context).getString("php_session_id", null);
			}

			if (sessionCookie != null) {
				connection.setRequestProperty("Cookie", sessionCookie);
			}

			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.connect();

			//Send request
			wr = new DataOutputStream(connection.getOutputStream());
			wr.write(postData);
			wr.flush();

			Log.d(ApiClient.class.getName(),
					"content encoding " + connection.getContentEncoding());

			// Only an exact gzip encoding is unzipped; any other value is read as plain UTF-8.
			if ("gzip".equals(connection.getContentEncoding())) {
				reader = new BufferedReader(new InputStreamReader(
						new GZIPInputStream(connection.getInputStream()), "UTF-8"));
			} else {
				reader = new BufferedReader(
						new InputStreamReader(connection.getInputStream(), "UTF-8"));
			}

			StringBuilder strBuilder = new StringBuilder();

			String line;
			while ((line = reader.readLine()) != null) {
				strBuilder.append(line);
			}

			JSONObject jsonResponse = new JSONObject(strBuilder.toString());

			Log.d(ApiClient.class.getName(), "sendRequest() jsonResponse=" + jsonResponse);

			// A reply without a numeric status throws JSONException and ends as ApiException.
			// Example: a status of 3 with a message x gives an ApiException with status 3, message
			// x and null response code and value.
			Integer statusInt = jsonResponse.getInt("status");
			if (!STATUS_OK.equals(statusInt)) {
				String responseCode = null;
				if (!jsonResponse.isNull("response_code")) {
					responseCode = jsonResponse.getString("response_code");
				}
				String message = null;
				if (!jsonResponse.isNull("message")) {
					message = jsonResponse.getString("message");
				}
				String responseValue = null;
				if (!jsonResponse.isNull("response_value")) {
					responseValue = jsonResponse.getString("response_value");
				}

				throw new ApiException(
						"sendRequest() failed with json response " + jsonResponse, statusInt,
						responseCode, message, responseValue);
			}

			// Reached only on success, since failures threw above. Example: PHPSESSID=abc; path=/
			// gives idx 0 and endIdx 13, so substring(0, 14) keeps PHPSESSID=abc; with its
			// semicolon. Without a semicolon after PHPSESSID the cookie is left as it was.
			String cookies = connection.getHeaderField("Set-Cookie");
			if (cookies != null) {
				int idx = cookies.indexOf("PHPSESSID");
				if (idx != -1) {
					int endIdx = cookies.indexOf(";", idx);
					if (endIdx != -1) {
						sessionCookie = cookies.substring(idx, endIdx + 1);
						if (sessionCookie != null) {
							AppPreferences appPreferences = new AppPreferences(context);
							AppPreferences.Editor prefsEditor = appPreferences.edit();
							prefsEditor.putString("php_session_id", sessionCookie);
							prefsEditor.commit();
						}
					}
				}
			}

			return jsonResponse;

		} catch (IOException e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			throw new ApiException(e);
		} catch (JSONException e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			throw new ApiException(e);
		} catch (NoSuchAlgorithmException e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			throw new ApiException(e);
		} catch (KeyManagementException e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			throw new ApiException(e);
		} finally {
			// Close failures are ignored, so they cannot replace the result or the exception
			// already under way.
			try {
				if (wr != null) {
					wr.close();
				}
				if (reader != null) {
					reader.close();
				}
			} catch (IOException ignored) {
			}

			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
