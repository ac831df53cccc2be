/*
 * Connects rewarded video ads from Audience Network to Lua using the same scheme as AdmobPlugin.
 * It keeps a static list of loaded ads, a cursor acc for the next one, the callback id of the
 * current show request and an isWaitLoad flag for a request parked until a load finishes. init
 * sets test options by build type and starts the SDK once, and on success it preloads one ad. Each
 * ad carries its own listener, which forwards load results, clicks, impressions, completion and
 * close to Lua through callLua_ on the GL thread. Closing an ad destroys it and loads a
 * replacement, and onDestroy releases listed ads that are not yet invalidated.
 */
package ad;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.core.Cocos2dxActivityUtil;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class FbAdPlugin {
    private static final String TAG = FbAdPlugin.class.getSimpleName();

    /**
     * Activity stored by init, used to read the manifest and to build ads.
     */
    static Activity context;

    /**
     * Ads are appended here when onAdLoaded fires, in load order.
     */
    private static List<RewardedVideoAd> adList = new ArrayList<>();
    /**
     * Index of the next ad in adList to try; show only increments it.
     */
    private static int acc = 0;
    /**
     * Callback id of the latest showOneAd call; a value of 0 or below disables show and the ad
     * event callbacks.
     */
    private static int showAdCallbackId = -1;
    private static boolean isWaitLoad = false;

    public static void init(Activity context) {
        FbAdPlugin.context = context;
        // When the SDK is already initialized, this setup is skipped and a repeated init only
        // replaces the stored activity.
        if (!AudienceNetworkAds.isInitialized(context)) {

            try {
                // Debuggable builds register test devices, enable test mode and crash on
                // integration errors, while release builds clear the test devices.
                boolean isDebug = (FbAdPlugin.context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
                Log.d(TAG, "--------isDebug " + isDebug);
                if (isDebug) {
                    AdSettings.addTestDevice("YOUR_TEST_DEVICE_HASH_1");
                    AdSettings.addTestDevice("YOUR_TEST_DEVICE_HASH_2");
                    AdSettings.turnOnSDKDebugger(FbAdPlugin.context);
                    AdSettings.setTestMode(true);
                    AdSettings.setIntegrationErrorMode(AdSettings.IntegrationErrorMode.INTEGRATION_ERROR_CRASH_DEBUG_MODE);
                } else {
                    AdSettings.clearTestDevices();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A successful initialization preloads one ad with id 0. On failure only an error is
            // logged, and no ad loads until a show request asks for one.
            AudienceNetworkAds
                    .buildInitSettings(context)
                    .withInitListener(new AudienceNetworkAds.InitListener() {
                        @Override
                        public void onInitialized(AudienceNetworkAds.InitResult result) {
                            Log.d(TAG, result.getMessage());
                            if (result.isSuccess()) {
                                createAndLoadRewardedAd(0);
                            } else {
                                Log.e(TAG, "初始化FB广告失败");
                            }
                        }
                    })
                    .initialize();
        }
    }

    /**
     * The unit id is re-read from the FB_AD_ID manifest meta-data on every call. If the package
     * lookup throws, nothing is loaded and no Lua callback fires.
     */
    public static void createAndLoadRewardedAd(final int luaFuncId) {
        String adUnitId = "";
        try {
            ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            adUnitId = app.metaData.getString("FB_AD_ID");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return;
        }

        // Each load builds a new ad object, and the listener closes over it so the error and close
        // handlers destroy that same instance.
        final RewardedVideoAd rewardedVideoAd = new RewardedVideoAd(context, adUnitId);
        rewardedVideoAd.buildLoadAdConfig()
                .withAdListener(new RewardedVideoAdListener() {

                    @Override
                    public void onError(Ad ad, AdError adError) {
                        // Rewarded video ad failed to load
                        Log.e(TAG, "Rewarded video ad failed to load: " + adError.getErrorMessage());
                        // An ad that fails to load is destroyed and never added to adList.
                        if (luaFuncId > 0) callLua_(luaFuncId, "load fail");
                        if (isWaitLoad && showAdCallbackId > 0) {
                            isWaitLoad = false;
                            callLua_(showAdCallbackId, "load fail");
                        }
                        rewardedVideoAd.destroy();
                    }

                    @Override
                    public void onAdLoaded(Ad ad) {
                        // Rewarded video ad is loaded and ready to be displayed
                        Log.d(TAG, "Rewarded video ad is loaded and ready to be displayed!");
                        if (luaFuncId > 0) callLua_(luaFuncId, "loaded");

                        adList.add(rewardedVideoAd);

                        if (isWaitLoad) {
                            isWaitLoad = false;
                            show();
                        }
                    }

                    @Override
                    public void onAdClicked(Ad ad) {
                        // Rewarded video ad clicked
                        Log.d(TAG, "Rewarded video ad clicked!");
                        // Click, impression, completion and close events go to whichever function
                        // showAdCallbackId names when they fire. The impression is reported as
                        // "opened", matching AdmobPlugin's strings.
                        if (showAdCallbackId > 0) callLua_(showAdCallbackId, "clicked");
                    }

                    @Override
                    public void onLoggingImpression(Ad ad) {
                        // Rewarded Video ad impression
                        Log.d(TAG, "Rewarded video ad impression logged!");
                        if (showAdCallbackId > 0) callLua_(showAdCallbackId, "opened");
                    }

                    @Override
                    public void onRewardedVideoCompleted() {
                        // Rewarded Video View Complete
                        Log.d(TAG, "Rewarded video completed!");
                        // Completion is signalled with the plain string "completed" rather than
                        // reward JSON.
                        if (showAdCallbackId > 0) callLua_(showAdCallbackId, "completed");
                    }

                    @Override
                    public void onRewardedVideoClosed() {
                        // The Rewarded Video ad was closed; load the next one
                        Log.d(TAG, "Rewarded video ad closed!");
                        if (showAdCallbackId > 0) callLua_(showAdCallbackId, "closed");
                        // The closed ad is destroyed before a replacement is preloaded with id 0.
                        rewardedVideoAd.destroy();
                        createAndLoadRewardedAd(0);
                    }
                });
        Cocos2dxActivityUtil.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // loadAd is issued on the UI thread, and the listener above fires once the load
                // finishes.
                rewardedVideoAd.loadAd();
            }
        });
    }

    /**
     * Example: after the initial preload, showOneAd(5) shows adList[0] and sets acc to 1. A later
     * showOneAd(6) finds acc equal to the list size, parks the request and loads. onAdLoaded then
     * appends the new ad at index 1, and show plays it, reporting to function 6.
     */
    public static void showOneAd(final int luaFuncId) {
        showAdCallbackId = luaFuncId;
        show();
    }

    private static void show() {
        if (showAdCallbackId <= 0) return;
        if (isWaitLoad) return;

        Cocos2dxActivityUtil.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (adList.size() == 0 || acc >= adList.size()) {
                    isWaitLoad = true;
                    createAndLoadRewardedAd(0);
                    return;
                }
                RewardedVideoAd rewardedVideoAd = adList.get(acc);
                // acc advances past the ad whether it is shown or no longer loaded. In the latter
                // case the request waits for a fresh load.
                if (rewardedVideoAd.isAdLoaded()) {
                    rewardedVideoAd.show();
                    acc++;
                } else {
                    acc++;
                    isWaitLoad = true;
                    createAndLoadRewardedAd(0);
                }
            }
        });
    }

    public static void onDestroy() {
        // Ads the SDK already reports as invalidated are skipped, and every other listed ad is
        // destroyed.
        for (int i = 0; i < adList.size(); i++) {
            RewardedVideoAd rewardedVideoAd = adList.get(i);
            if (!rewardedVideoAd.isAdInvalidated())
                rewardedVideoAd.destroy();
        }
    }

    private static void callLua_(final int luaFuncId, final String params) {
        Cocos2dxActivityUtil.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaFuncId, params);
            }
        });
    }
}
