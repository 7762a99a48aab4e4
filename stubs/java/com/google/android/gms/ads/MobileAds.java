// Stand-in for Google Mobile Ads (an ad service, not rebuilt): only what the app calls. Every load
// answers later on the main looper: loaded while the stand-in has fill, failed with no fill when
// a test turns fill off.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public class MobileAds {
    /** Whether ad requests are filled; tests turn it off to make loads fail. */
    public static boolean fill = true;

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        return new RewardedVideoAd();
    }

    /** Posts the answer to a load: loaded.run() with fill, else failed.run(). */
    public static void answer(final Runnable loaded, final Runnable failed) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                (fill ? loaded : failed).run();
            }
        });
    }

    /** Posts failed.onAdFailedToLoad(no fill) or loaded.onAdLoaded() on listener. */
    static void answer(final AdListener listener, final Runnable loaded) {
        answer(new Runnable() {
            public void run() {
                loaded.run();
                listener.onAdLoaded();
            }
        }, new Runnable() {
            public void run() {
                listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }
}
