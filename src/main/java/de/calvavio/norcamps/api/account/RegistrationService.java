/*
 * Sends registration and password-reset requests through ApiClient.send. Empty input is rejected
 * with FatalException before any network call. Both methods ignore the reply, so success just
 * means no exception was thrown.
 */
package de.calvavio.norcamps.api.account;

import android.content.Context;

import de.calvavio.norcamps.api.ApiClient;
import de.calvavio.norcamps.api.NoConnectionException;
import de.calvavio.norcamps.exception.ApiException;
import de.calvavio.norcamps.exception.FatalException;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationService
{
	public static void register(String email, String password, String nickname, boolean newsletter,
			Context context) throws NoConnectionException, ApiException, FatalException
	{
		JSONObject jsonParams = new JSONObject();

		try {
			if ((email == null) || (email.length() <= 0) || (password == null)
					|| (password.length() <= 0) || (nickname == null) || (nickname.length() <= 0)) {
				throw new FatalException("register() email, password or nickname empty");
			}

			jsonParams.put("email", email);
			jsonParams.put("nickname", nickname);
			jsonParams.put("password", password);

			// The newsletter field is sent as 1 when chosen and left out entirely otherwise.
			if (newsletter) {
				jsonParams.put("newsletter", 1);
			}

			// execute registration call
			ApiClient.send(context, "register.register_member", jsonParams);
		} catch (JSONException e) {
			throw new FatalException("register() failed with JSONException", e);
		}
	}

	/**
	 * Only the email is sent; an empty or null email fails locally.
	 */
	public static void sendResetPasswordLink(String email, Context context)
			throws NoConnectionException, ApiException, FatalException
	{
		JSONObject jsonParams = new JSONObject();

		try {
			if ((email == null) || (email.length() <= 0)) {
				throw new FatalException("sendResetPasswordLink() email empty");
			}

			jsonParams.put("email", email);

			ApiClient.send(context, "register.send_reset_password", jsonParams);
		} catch (JSONException e) {
			throw new FatalException("sendResetPasswordLink() failed with JSONException", e);
		}
	}
}
