package de.calvavio.norcamps.api;

import android.content.Context;
import android.provider.Settings;

import de.calvavio.norcamps.exception.ApiException;
import de.calvavio.norcamps.testutil.Backend;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

/** ApiClient against the backend stand-in: an action that needs the session fails before login and works after it. */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

	@BeforeClass
	public static void startBackend() {
		Backend.start();
	}

	@Test
	public void memberDataNeedsLogin() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// a device has an ANDROID_ID (AppPreferences derives its key from it); Robolectric's has none
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
		ApiClient.send(context, "access.logout", null); // no session left over from another test

		try {
			ApiClient.send(context, "member.get.data", null);
			fail("member.get.data answered without login");
		} catch (ApiException e) {
			assertNotEquals(ApiClient.STATUS_OK, e.getCode());
		}

		JSONObject login = ApiClient.send(context, "access.login",
				new JSONObject().put("email", "camper@norcamps.test").put("password", "camp1234").put("is_premium", false));
		assertEquals(1, login.getInt("id"));

		JSONObject member = ApiClient.send(context, "member.get.data", null);
		assertEquals("camper@norcamps.test", member.getString("em"));
		assertEquals("Camper", member.getString("nn"));
	}
}
