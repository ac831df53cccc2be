// Stand-in for the Audience Network SDK's RewardedVideoAd. loadAd() checks the placement id's form
// (<digits>_<digits>) and answers at once on the calling thread; show() plays nothing and reports
// impression, completion and close in that order. An ad is good for one show.
package com.facebook.ads;

import android.content.Context;

import java.util.regex.Pattern;

public class RewardedVideoAd implements Ad {
    private static final Pattern PLACEMENT_ID = Pattern.compile("\\d+_\\d+");
    private static final int INVALID_PLACEMENT = 1;

    private final String placementId;
    private RewardedVideoAdListener listener;
    private boolean loaded;
    private boolean invalidated;

    public RewardedVideoAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public RewardedVideoLoadConfigBuilder buildLoadAdConfig() {
        return new RewardedVideoLoadConfigBuilder();
    }

    public void loadAd() {
        RewardedVideoAdListener l = listener;
        if (invalidated || placementId == null || !PLACEMENT_ID.matcher(placementId).matches()) {
            if (l != null) {
                String why = invalidated ? "Ad was destroyed or already shown" : "Invalid placement id: " + placementId;
                l.onError(this, new AdError(INVALID_PLACEMENT, why));
            }
            return;
        }
        loaded = true;
        if (l != null) {
            l.onAdLoaded(this);
        }
    }

    public boolean isAdLoaded() {
        return loaded && !invalidated;
    }

    public boolean show() {
        if (!isAdLoaded()) {
            return false;
        }
        loaded = false;
        invalidated = true;
        RewardedVideoAdListener l = listener;
        if (l != null) {
            l.onLoggingImpression(this);
            l.onRewardedVideoCompleted();
            l.onRewardedVideoClosed();
        }
        return true;
    }

    public void destroy() {
        loaded = false;
        invalidated = true;
        listener = null;
    }

    public boolean isAdInvalidated() {
        return invalidated;
    }

    public class RewardedVideoLoadConfigBuilder {
        RewardedVideoLoadConfigBuilder() {
        }

        /** Sets the ad's listener right away; the chain needs no build(). */
        public RewardedVideoLoadConfigBuilder withAdListener(RewardedVideoAdListener adListener) {
            listener = adListener;
            return this;
        }
    }
}
