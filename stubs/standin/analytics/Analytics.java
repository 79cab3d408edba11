// Stand-in for an analytics service, which is not rebuilt here. Nothing is sent anywhere: an
// event is only written to the log with android.util.Log, and only while collection is enabled.
package standin.analytics;

import android.content.Context;
import android.util.Log;

/** Analytics collection switch and event logging. */
public final class Analytics {
    private static final String TAG = "AnalyticsStandIn";
    private static boolean enabled;

    private Analytics() {}

    public static void setCollectionEnabled(Context context, boolean enable) {
        enabled = enable;
        Log.d(TAG, "collection enabled=" + enable);
    }

    /** Logs the event when collection is enabled. */
    public static void logEvent(String name) {
        if (enabled) Log.i(TAG, "event " + name);
    }
}
