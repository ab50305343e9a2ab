// Stand-in for the library the app reaches as cache.core.setup.CacheManager (not available here;
// its callers show only setConfig(new Config(30, 20)), init(context), start(context)). Own code:
// it keeps the config and only logs the calls.
package cache.core.setup;

import android.content.Context;
import android.util.Log;

public class CacheManager {
    private static final String TAG = "CacheManager";
    private static Config config;

    public static void setConfig(Config newConfig) {
        config = newConfig;
    }

    public static void init(Context context) {
        Log.d(TAG, "init " + config);
    }

    public static void start(Context context) {
        Log.d(TAG, "start " + config);
    }

    public static class Config {
        private final int first;
        private final int second;

        public Config(int first, int second) {
            this.first = first;
            this.second = second;
        }

        @Override
        public String toString() {
            return "Config(" + first + ", " + second + ")";
        }
    }
}
