// Stand-in for the AdMob SDK's RewardedAd. Loading checks the ad unit id's form
// (ca-app-pub-<digits>/<digits>) and answers at once on the calling thread; showing displays
// nothing, reports the ad shown, grants one reward of 1 "coins", then reports it dismissed. Each ad
// shows once; a second show fails to show.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.ResponseInfo;

import java.util.regex.Pattern;

public class RewardedAd {
    private static final Pattern AD_UNIT_ID = Pattern.compile("ca-app-pub-\\d+/\\d+");
    private static final int ERROR_CODE_INVALID_REQUEST = 1;
    private static final int ERROR_CODE_AD_REUSED = 1;

    private final ResponseInfo responseInfo = new ResponseInfo(RewardedAd.class.getName());
    private boolean shown;
    private FullScreenContentCallback fullScreenContentCallback;

    private RewardedAd() {
    }

    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
        if (adUnitId == null || !AD_UNIT_ID.matcher(adUnitId).matches()) {
            callback.onAdFailedToLoad(new LoadAdError(ERROR_CODE_INVALID_REQUEST,
                    "Invalid ad unit id: " + adUnitId));
            return;
        }
        callback.onAdLoaded(new RewardedAd());
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        FullScreenContentCallback callback = fullScreenContentCallback;
        if (shown) {
            if (callback != null) {
                callback.onAdFailedToShowFullScreenContent(new AdError(ERROR_CODE_AD_REUSED, "The ad has already been shown"));
            }
            return;
        }
        shown = true;
        if (callback != null) {
            callback.onAdShowedFullScreenContent();
        }
        if (listener != null) {
            listener.onUserEarnedReward(new RewardItem("coins", 1));
        }
        if (callback != null) {
            callback.onAdDismissedFullScreenContent();
        }
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        fullScreenContentCallback = callback;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }
}
