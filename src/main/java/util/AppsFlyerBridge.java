/*
 * Static bridge that starts the AppsFlyer SDK once and then forwards game events to it as named
 * in-app events. init stores the context, the SDK instance and the device's AppsFlyer ID in static
 * fields that every other method reads, so it must run first. Until then afid is an empty string
 * and the event methods reach a null SDK, which their catch blocks log. The conversion listener
 * only writes attribution data and errors to the log and passes nothing back to the game.
 */
package util;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.core.Cocos2dxActivityWrapper;

public class AppsFlyerBridge {

    private static final String TAG = AppsFlyerBridge.class.getSimpleName();
    private static AppsFlyerLib appFlyer;
    private static  Application application;
    private static Context context;
    private static  String afid = "";

    public static void init(String appkey) {
        context = Cocos2dxActivityWrapper.getContext();
        application = Cocos2dxActivityWrapper.getContext().getApplication();
        appFlyer = AppsFlyerLib.getInstance();
        Log.d(TAG, ">>>>>>>>>> appkey " + appkey);
        final AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
            @Override
            public void onConversionDataSuccess(Map<String, Object> conversionData) {
                for (String attrName : conversionData.keySet())
                    Log.e("LOG_TAG", "attribute: " + attrName + " = " + conversionData.get(attrName));

            }

            @Override
            public void onConversionDataFail(String errorMessage) {
                Log.d("LOG_TAG", "error getting conversion data: " + errorMessage);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> conversionData) {
                for (String attrName : conversionData.keySet())
                    Log.d("LOG_TAG", "attribute: " + attrName + " = " + conversionData.get(attrName));
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
                Log.d("LOG_TAG", "error onAttributionFailure : " + errorMessage);
            }
        };
        // The key and listener are registered with the application context before start begins
        // tracking.
        appFlyer.init(appkey, conversionListener, context.getApplicationContext());

        // Debug logging and IMEI and Android ID collection are switched off before start, so they
        // hold from the first session.
        appFlyer.setDebugLog(false);
        appFlyer.setCollectIMEI(false);
        appFlyer.setCollectAndroidID(false);
        appFlyer.start(context.getApplicationContext());
        // Read once right after start; getAfid returns this cached value without asking the SDK
        // again.
        afid = appFlyer.getAppsFlyerUID(context); //获取 appsflyer ID
        Log.d(TAG, "getAppsFlyerUID " + afid);
    }


    public static String getAfid() {
        return afid;
    }

    /**
     * Ties later events to the game's own user id. Any exception, including the null SDK before
     * init, is logged and swallowed.
     */
    public static void setUid(String uid) {
        try {
            Log.d(TAG, "SET_ID<------>方法调用启动中");
            appFlyer.setCustomerUserId(uid);
        } catch (Exception e) {
            Log.d(TAG, "AF异常", e);
        }
    }

    /**
     * Sends the caller's map unchanged as the event values; login and play below follow the same
     * pattern under their own event names.
     */
    public static void register(HashMap map) {
        try {

            Log.d(TAG, "REGISTER<------>方法调用启动中");
            appFlyer.logEvent(context, "af_complete_registration", map);

        } catch (Exception e) {
            Log.d(TAG, "AF异常", e);
        }
    }

    public static void login(HashMap map) {
        try {
            Log.d(TAG, "Login<------>方法调用启动中");
            appFlyer.logEvent(context, "af_login", map);
        } catch (Exception e) {
            Log.d(TAG, "AF异常", e);
        }
    }

    public static void play(HashMap map) {
        try {
            Log.d(TAG, "PLAY<-------------->方法调用启动中");
            appFlyer.logEvent(context, "playGame", map);
        } catch (Exception e) {
            Log.d(TAG, "AF异常", e);
        }
    }

    /**
     * Unlike the other events, the caller's map is not sent as is: four of its keys are copied
     * into purchase fields. For example {pant=9.99, pmode=x, pgid=7, unit=USD} becomes
     * af_revenue=9.99, af_content_type=x, af_content_id=7, af_currency=USD. Extra keys are
     * dropped, and missing ones give null values.
     */
    public static void pay(HashMap map) {
        try {
            Log.d(TAG, "PAY<-------------------->方法调用启动中" + map);

            Map eventValue = new HashMap();
            eventValue.put("af_revenue", map.get("pant"));
            eventValue.put("af_content_type", map.get("pmode"));
            eventValue.put("af_content_id", map.get("pgid"));
            eventValue.put("af_currency", map.get("unit"));
            appFlyer.logEvent(context, "af_purchase", eventValue);
        } catch (Exception e) {
            Log.d(TAG, "AF异常", e);
        }
    }
}
