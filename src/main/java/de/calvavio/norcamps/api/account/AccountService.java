/*
 * Handles member login state and account data through ApiClient. autoLogin first asks the server
 * whether the current session is still valid. Only then does it fall back to a password login with
 * credentials kept in AppPreferences. login records member id, nick and level in Preferences and
 * starts a watchlist rebuild when the member changed. It then hands unclaimed watchlist entries to
 * that member and, when auto_login is on, saves the credentials for later automatic logins.
 */
package de.calvavio.norcamps.api.account;

import android.content.Context;
import android.util.Log;

import de.calvavio.norcamps.api.ApiClient;
import de.calvavio.norcamps.api.NoConnectionException;
import de.calvavio.norcamps.api.camp.Account;
import de.calvavio.norcamps.r0.Defaults;
import de.calvavio.norcamps.exception.ApiException;
import de.calvavio.norcamps.exception.FatalException;
import de.calvavio.norcamps.prefs.AppPreferences;
import de.calvavio.norcamps.prefs.Preferences;
import de.calvavio.norcamps.database2.WatchlistStore;
import de.calvavio.norcamps.watchlist3.WatchlistSyncTask;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountService
{

	/**
	 * Reads em, nn and nl from the reply. An nl of 1 means newsletter on and any other number
	 * means off; a missing field becomes FatalException.
	 */
	public static Account getMemberVO(Context context)
			throws NoConnectionException, ApiException, FatalException
	{
		try {
			JSONObject jsonParams = new JSONObject();

			JSONObject jsonResponse = ApiClient.send(context, "member.get.data", jsonParams);

			int newsletter = jsonResponse.getInt("nl");

			// extract member info
			return new Account(jsonResponse.getString("em"), jsonResponse.getString("nn"),
					(newsletter == 1) ? Boolean.TRUE : Boolean.FALSE);
		} catch (JSONException e) {
			throw new FatalException("getMemberPhotosVO() failed with JSONException", e);
		}
	}

	/**
	 * Returns true when the session is still valid or a stored-credential login succeeds.
	 * ApiException and FatalException from login are only logged and give false;
	 * NoConnectionException still reaches the caller.
	 */
	public static boolean autoLogin(Context context, boolean attemptPasswordLogin)
			throws NoConnectionException
	{
		if (isLoggedIn(context)) {
			return true;
		}

		if (attemptPasswordLogin
				&& Preferences.getGenericSetting(context, "auto_login", Boolean.class, Defaults.defaultTrue).booleanValue()) {
			AppPreferences prefs = new AppPreferences(context);

			String email = prefs.getString("email", null);
			String password = prefs.getString("password", null);

			if ((email != null) && (email.length() > 0) && (password != null)
					&& (password.length() > 0)) {
				try {
					login(email, password, context, true);
					return true;
				} catch (ApiException e) {
					Log.w(AccountService.class.getName(), "login failed");
				} catch (FatalException e) {
					Log.e(AccountService.class.getName(), "login failed");
				}
			}
		}
		return false;
	}

	/**
	 * Any ApiException, whether a non-zero status or an IO error, counts as logged out.
	 */
	private static boolean isLoggedIn(Context context) throws NoConnectionException
	{
		try {
			ApiClient.send(context, "access.check_login", null);
			return true;
		} catch (ApiException e) {
			return false;
		}
	}

	public static void login(String email, String password, Context context, boolean isAutoLogin)
			throws NoConnectionException, ApiException, FatalException
	{
		JSONObject jsonParams = new JSONObject();

		try {
			if ((email == null) || (email.length() <= 0) || (password == null)
					|| (password.length() <= 0)) {
				throw new FatalException("login() email or password empty");
			}

			Boolean isPremium = Preferences.getGenericSetting(context, "premium_enabled", Boolean.class, Defaults.defaultFalse);

			jsonParams.put("email", email);
			jsonParams.put("password", password);
			jsonParams.put("is_premium", isPremium);

			// On automatic login the previously stored member id, if any, is sent as auto_login.
			if (isAutoLogin) {
				Integer oldMemberId = Preferences.getGenericSetting(context, "member_id", Integer.class, null);
				if (oldMemberId != null) {
					jsonParams.put("auto_login", oldMemberId);
				}
			}

			JSONObject jsonResponse = ApiClient.send(context, "access.login", jsonParams);

			// Stays 0 when level is missing. If level parses but a later field fails, that parsed
			// level is still stored below.
			Integer memberLevel = 0;

			try {
				memberLevel = jsonResponse.getInt("level");

				Integer memberId = jsonResponse.getInt("id");
				String memberNick = jsonResponse.getString("nick");

				Integer oldMemberId = Preferences.getGenericSetting(context, "member_id", Integer.class, null);
				String oldMemberNick = Preferences.getGenericSetting(context, "member_nick", String.class, null);

				// A new or different member id clears the last sync time and starts a
				// WatchlistSyncTask, so the watchlist is rebuilt for this member.
				if (oldMemberId == null || !oldMemberId.equals(memberId)) {
					Preferences.setGenericSetting(context, "member_id", memberId);
					// remove "last watchlist sync" timestamp
					Preferences.removeSetting(context, "last_watchlist_sync_time");

					// start rebuild
					new WatchlistSyncTask(context, false, null).execute();
				}

				if (oldMemberNick == null || !oldMemberNick.equals(memberNick)) {
					Preferences.setGenericSetting(context, "member_nick", memberNick);
				}

				// claim unclaimed watchlist entries
				WatchlistStore watchlistStore = new WatchlistStore(context);
				watchlistStore.open();
				watchlistStore.claimUnclaimedEntries(memberId);
				watchlistStore.close();
			} catch (JSONException e) {
				Log.w(AccountService.class.getName(), "json error", e);
			}

			// store member level
			Preferences.setGenericSetting(context, "member_level", memberLevel);

			// enable premium if it is not enabled yet and can be upgraded
			if (!isPremium) {
				if (Preferences.isMember(context)) {
					Preferences.setGenericSetting(context, "premium_enabled", Boolean.TRUE);
				}
			}

			boolean autoLoginEnabled = Preferences.getGenericSetting(context, "auto_login", Boolean.class, Defaults.defaultTrue);
			// Credentials are saved only while auto_login is on, the same setting autoLogin checks
			// before reading them.
			if (autoLoginEnabled) {
				AppPreferences prefs = new AppPreferences(context);
				{
					AppPreferences.Editor prefsEditor = prefs.edit();
					prefsEditor.putString("email", email);
					prefsEditor.commit();
				}
				{
					AppPreferences.Editor prefsEditor = prefs.edit();
					prefsEditor.putString("password", password);
					prefsEditor.commit();
				}
			}
		} catch (JSONException e) {
			throw new FatalException("login() failed with JSONException", e);
		}
	}

	/**
	 * Only sends access.logout; nothing stored locally is changed here.
	 */
	public static void logout(Context context) throws NoConnectionException, ApiException, FatalException
	{
		ApiClient.send(context, "access.logout", null);
	}
}
