/*
 * Logs out first so no session carries over, expects member.get.data to throw an ApiException,
 * then logs in with a known account and expects the same call to succeed, which works only if the
 * session cookie set by access.login is sent with the next request.
 */
package de.calvavio.norcamps.api;

import android.content.Context;

import de.calvavio.norcamps.exception.ApiException;
import de.calvavio.norcamps.testutil.Host;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

/** ApiClient against the backend stand-in: an action that needs the session fails before login and works after it. */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

	@Test
	public void memberDataNeedsLogin() throws Exception {
		Context context = Host.prepare();
		ApiClient.send(context, "access.logout", null); // no session left over from another test

		try {
			ApiClient.send(context, "member.get.data", null);
			fail("member.get.data answered without login");
		} catch (ApiException e) {
			// Any code other than STATUS_OK passes, so the test does not fix which error the
			// backend gives for a missing session.
			assertNotEquals(ApiClient.STATUS_OK, e.getCode());
		}

		JSONObject login = ApiClient.send(context, "access.login",
				new JSONObject().put("email", "camper@norcamps.test").put("password", "camp1234").put("is_premium", false));
		// Id 1 and the nickname checked below come from the member record the backend loads at
		// start, so changing that data breaks these asserts.
		assertEquals(1, login.getInt("id"));

		JSONObject member = ApiClient.send(context, "member.get.data", null);
		// em and nn are the short keys under which member.get.data returns the email and the
		// nickname.
		assertEquals("camper@norcamps.test", member.getString("em"));
		assertEquals("Camper", member.getString("nn"));
	}
}
