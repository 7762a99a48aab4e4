// Stand-in for Google Mobile Ads (an ad service, not rebuilt): a rewarded video that, shown,
// reports opened, started, rewarded and closed.
package com.google.android.gms.ads.reward;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;

public class RewardedVideoAd {
    private RewardedVideoAdListener listener;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(String adUnitId, AdRequest request) {
        MobileAds.answer(new Runnable() {
            public void run() { listener.onRewardedVideoAdLoaded(); }
        }, new Runnable() {
            public void run() { listener.onRewardedVideoAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL); }
        });
    }

    public void show() {
        listener.onRewardedVideoAdOpened();
        listener.onRewardedVideoStarted();
        listener.onRewarded(new RewardItem() {});
        listener.onRewardedVideoAdClosed();
    }
}
