package de.calvavio.norcamps.testutil;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;

import de.calvavio.norcamps.api.ApiClient;
import de.calvavio.norcamps.prefs.AppPreferences;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.ThreadPoolExecutor;

import static org.robolectric.Shadows.shadowOf;

/** What the tests need of the host: the backend stand-in, a device id, and waiting for the app's tasks. */
public final class Host {

	/** Starts the backend stand-in and gives the device an ANDROID_ID, as a phone has (AppPreferences needs it). */
	public static Context prepare() {
		Backend.start();
		Context context = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
		return context;
	}

	/** No session and no stored login (AppPreferences keeps its store in a static that outlives a test). */
	public static void logOut(Context context) throws Exception {
		new AppPreferences(context).edit().clear().commit();
		ApiClient.send(context, "access.logout", null);
	}

	/** The device's network: a ConnectivityManager type (TYPE_WIFI, TYPE_MOBILE), or -1 for none. */
	public static void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Runs the main looper and waits for the app's AsyncTasks until both are quiet (60 s at most). */
	public static void settle() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long end = System.currentTimeMillis() + 60000;
		for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < end; ) {
			ShadowLooper.idleMainLooper();
			boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() || !shadowOf(Looper.getMainLooper()).isIdle();
			quiet = busy ? 0 : quiet + 1;
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	private Host() {
	}
}
