/*
 * Connects rewarded video ads from the Mobile Ads SDK to Lua scripts in a Cocos2d-x game. init
 * stores the activity, reads the ad unit id, configures requests and starts the SDK, whose
 * completion callback preloads the first ad. Each loaded ad is appended to a static list, and the
 * cursor acc marks the next one to show. showOneAd records the Lua callback id; show then either
 * presents the ad at the cursor or sets isWaitLoad and requests a load, and a successful load
 * calls show again. Every event reaches Lua as a string through callLua_, and loading and showing
 * both rely on the activity stored by init.
 */
package ad;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.cocos2dx.core.Cocos2dxActivityUtil;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;

public class AdmobPlugin {
    private static final String TAG = AdmobPlugin.class.getSimpleName();
    /**
     * Activity passed to init, used both to load and to show ads.
     */
    private static Activity context;
    /**
     * Index into adList of the next ad to show; it is only ever incremented, so entries before it
     * have already been handed to show.
     */
    private static int acc;
    /**
     * Each successfully loaded ad is appended here in load order.
     */
    private static List<RewardedAd> adList = new ArrayList<>();
    /**
     * Lua function id of the current show request; a value of 0 or below means no request, and the
     * events of a shown ad are reported to it.
     */
    private static int showAdCallbackId = -1;
    /**
     * True while a show request waits for a load; it makes further show calls return early and
     * tells the load callbacks to resume or answer that request.
     */
    private static boolean isWaitLoad = false;
    private static String admob_unit_id = "";

    public static void init(Activity context) {
        AdmobPlugin.context = context;
        try {
            // The unit id comes from manifest meta-data. If the lookup throws or the key is
            // missing, it is "" and createAndLoadRewardedAd skips loading.
            ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            AdmobPlugin.admob_unit_id = app.metaData.getString("com.google.android.gms.ads.__AD_UNIT_ID", "");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        try {
            // Debug builds are detected from the FLAG_DEBUGGABLE bit of the application flags.
            boolean isDebug = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            RequestConfiguration.Builder builder = new RequestConfiguration.Builder();
            if (isDebug) {
                builder.setTestDeviceIds(Arrays.asList("YOUR_TEST_DEVICE_ID"));
            } else {
                builder.setTestDeviceIds(null);
            }
            MobileAds.setRequestConfiguration(builder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Once the SDK reports that initialization is complete, adapter states are logged and one
        // ad is preloaded with id 0, so no Lua function hears about that load.
        MobileAds.initialize(context, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                Log.d(TAG, ">>>>>>>>> initializationStatus" + initializationStatus);
                Map<String, AdapterStatus> statusMap = MobileAds.getInitializationStatus().getAdapterStatusMap();
                for (String adapterClass : statusMap.keySet()) {
                    AdapterStatus status = statusMap.get(adapterClass);
                    Log.d(TAG, ">>>>>>>>>>>> MobileAds.getInitializationStatus() key " + adapterClass);
                    Log.d(TAG, ">>>>>>>>>>>> MobileAds.getInitializationStatus() status " + status.getDescription());
                }
                createAndLoadRewardedAd(0);
            }
        });
    }

    /**
     * Example: showOneAd(7) with one loaded ad and acc at 0 shows adList[0] and moves acc to 1.
     * Lua function 7 then gets "opened", the reward JSON and "closed". A call made while a load is
     * pending only replaces the callback id.
     */
    public static void showOneAd(int luaFuncId) {
        showAdCallbackId = luaFuncId;
        show();
    }

    private static void show() {
        if (showAdCallbackId <= 0) return;
        if (isWaitLoad) return;
        Cocos2dxActivityUtil.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // Once the cursor has passed the last loaded ad, the request is parked. onAdLoaded
                // later calls show again, or onAdFailedToLoad sends "load fail" to the waiting
                // function.
                if (adList.size() == 0 || acc >= adList.size()) {
                    isWaitLoad = true;
                    createAndLoadRewardedAd(0);
                    return;
                }
                RewardedAd rewardedAd = adList.get(acc);
                // These callbacks read showAdCallbackId when the event fires, so a later showOneAd
                // sends the remaining events of this ad to the newer Lua function.
                rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdShowedFullScreenContent() {
                        if (showAdCallbackId > 0) callLua_(showAdCallbackId, "opened");
                        Log.d(TAG, "opened");
                    }

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        if (showAdCallbackId > 0) callLua_(showAdCallbackId, "closed");
                        // Dismissal preloads a replacement with id 0, so a later request can find
                        // an ad ready.
                        createAndLoadRewardedAd(0);
                        Log.d(TAG, "closed");
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        if (showAdCallbackId > 0) callLua_(showAdCallbackId, "fail");
                    }
                });
                // The reward reaches Lua as JSON with type, amount and completed set to true, for
                // example {"type":"coins","amount":10,"completed":true}. If building it throws,
                // "fail" is sent instead.
                OnUserEarnedRewardListener onUserEarnedRewardListener = new OnUserEarnedRewardListener() {
                    @Override
                    public void onUserEarnedReward(RewardItem rewardItem) {
                        try {
                            JSONObject item = new JSONObject();
                            item.put("type", rewardItem.getType());
                            item.put("amount", rewardItem.getAmount());
                            item.put("completed", true);
                            if (showAdCallbackId > 0)
                                callLua_(showAdCallbackId, item.toString());
                            Log.d(TAG, "reward " + item.toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (showAdCallbackId > 0)
                                callLua_(showAdCallbackId, "fail");
                            Log.d(TAG, "reward err");
                        }
                    }
                };
                // acc advances before show is called, so this ad is not picked again even if it
                // fails to show.
                acc++;
                rewardedAd.show(context, onUserEarnedRewardListener);
            }
        });
    }

    /**
     * Loads one rewarded ad on the UI thread. A luaFuncId above 0 receives "loaded" or "load
     * fail", while 0 means a silent preload. A pending show request is resumed on success or
     * answered with "load fail" on failure, and isWaitLoad is cleared first in both cases.
     */
    public static void createAndLoadRewardedAd(final int luaFuncId) {
        Log.d(TAG, ">>>>>>>>>>>>>> admob_unit_id " + AdmobPlugin.admob_unit_id);
        if (AdmobPlugin.admob_unit_id.equals("")) {
            Log.d(TAG, ">>>>>>>>>>>>>>>>>>> error:no admob_unit_id");
            return;
        }
        RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(RewardedAd rewardedAd) {
                Log.d(TAG, "load success");
                Log.d(TAG, "adapter class name: " + rewardedAd.getResponseInfo().getMediationAdapterClassName());
                if (luaFuncId > 0) callLua_(luaFuncId, "loaded");

                adList.add(rewardedAd);
                if( isWaitLoad ){
                    isWaitLoad = false;
                    show();
                }
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                Log.d(TAG, "load fail");
                if (luaFuncId > 0) callLua_(luaFuncId, "load fail");
                if( isWaitLoad && showAdCallbackId > 0 ){
                    isWaitLoad = false;
                    callLua_(showAdCallbackId, "load fail");
                }
            }
        };
        Cocos2dxActivityUtil.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, ">>>>>>>>>>>>>>>>>>> start loading reward ad");
                RewardedAd.load(AdmobPlugin.context, AdmobPlugin.admob_unit_id, new AdRequest.Builder().build(), adLoadCallback);
            }
        });
    }

    /**
     * Lua functions are invoked on the GL thread rather than on the thread that raised the ad
     * event.
     */
    private static void callLua_(final int luaFuncId, final String params) {
        Cocos2dxActivityUtil.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaFuncId, params);
            }
        });
    }
}
