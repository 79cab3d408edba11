// Stand-in for a mobile ads service, which is not rebuilt here. Nothing is requested from any
// network and no ad is ever shown: an interstitial "loads" at once and showing it only logs.
package standin.ads;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/** Ads set-up and interstitial ads. */
public final class Ads {
    private static final String TAG = "AdsStandIn";

    private Ads() {}

    /** (Re)initialises ads with the user's consent to personalised ads. */
    public static void initialize(Context context, boolean personalized) {
        Log.d(TAG, "initialize, personalized=" + personalized);
    }

    /** A full-screen ad shown between screens. */
    public static final class InterstitialAd {
        /** Receives the loaded ad. */
        public interface LoadCallback {
            void onAdLoaded(InterstitialAd ad);
        }

        private InterstitialAd() {}

        /** Loads an ad and hands it to the callback before returning. */
        public static void load(Context context, boolean personalized, LoadCallback callback) {
            Log.d(TAG, "interstitial loaded (stand-in), personalized=" + personalized);
            callback.onAdLoaded(new InterstitialAd());
        }

        /** Would show the ad; the stand-in only logs. */
        public void show(Activity activity) {
            Log.d(TAG, "interstitial not shown (stand-in)");
        }
    }
}
