/*
 * Static entry points that the Lua script side calls for platform features: advertising and
 * channel ids, manifest metadata, screen orientation, an in-game web view, SIM counting, text
 * sharing and voice recording. Work that touches views or the recorder is posted to the UI thread.
 * The advertising id lookup runs on a background thread and is cached for later reads. The chosen
 * orientation is stored in the "SETTING" preferences so setOriginOrientation can restore it. One
 * web view and one pending orientation callback are kept in static fields; the callback is a Lua
 * function handle that fires once and is then released.
 */
package util;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import audioRecord.RecordManagerBridge;

import com.raltatro.nineke.R;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.net.URLEncoder;
import java.util.HashMap;

import org.cocos2dx.core.Cocos2dxActivityUtil;
import org.cocos2dx.core.Cocos2dxActivityWrapper;
import org.cocos2dx.core.functions.GetChannelIdFunction;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

/**
 * JNI 接口类，提供一些平台相关功能
 */
public class LuaJavaBridge
{
    private static final String TAG = "LuaJavaBridge";
    /**
     * Empty until a non-empty id arrives through setAdvertisingId; getAdvertisingId returns it as
     * is.
     */
    private static String _advertisingId = "";
    /**
     * Stays -1 until setOrientation receives 1 or 2.
     */
    private static int AppOrientation = -1;
    /**
     * Last requested orientation constant, shared by the restore and switch methods.
     */
    private static int ORIENTATION_ID;
    /**
     * Created lazily on the UI thread by openWebview and kept afterwards; the back and remove
     * calls do nothing while it is null.
     */
    private static GameWebView m_webLayout;
    private static FrameLayout.LayoutParams m_lytp;

    public static void requestAdvertisingId() {
        // getAdvertisingIdInfo blocks and may not be called on the main thread, so it runs as a
        // delayed background task; any failure only prints the stack trace and leaves the cached
        // id unchanged.
        Cocos2dxActivityUtil.runOnBGThreadDelay(new Runnable()
        {
            @Override
            public void run() {
                try {
                    String id = AdvertisingIdClient.getAdvertisingIdInfo(Cocos2dxActivityWrapper.getContext()).getId();
                    setAdvertisingId(id);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 5);
    }

    public static void setAdvertisingId(String id) {
        Log.d(TAG, ">>>>>> setAdvertisingId" + id);
        // Null or empty ids are ignored, so a failed lookup cannot wipe an id already cached.
        if (id != null && !id.isEmpty()) {
            _advertisingId = id;
        }
    }

    public static String getAdvertisingId() {
        return _advertisingId;
    }

    public static String getChannelId() {
        return GetChannelIdFunction.apply();
    }

    public static String getAgentId() {
        Context context = Cocos2dxActivityWrapper.getContext();
        String msg = null;
        if (context != null) {
            try {
                ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                // Reads the BM_AGENT_ID entry from the manifest metadata; if metaData or the entry
                // is absent, the exception is logged and the method returns null.
                Object obAgentId = appInfo.metaData.get("BM_AGENT_ID");
                Log.d(TAG, ">>>>>>>>>>>>>>> getAgentId " + obAgentId.toString());

                msg = obAgentId.toString();
                if (msg != null)
                    msg = msg.trim();
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }

        return msg;
    }

    public static String getFBappid() {
        return Cocos2dxActivityWrapper.getContext().getString(R.string.facebook_app_id);
    }

    public static void setOriginOrientation() {
        SharedPreferences sp = Cocos2dxActivityWrapper.getContext().getSharedPreferences("SETTING", Context.MODE_PRIVATE);

        // 设置方向，默认 SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        ORIENTATION_ID = sp.getInt("ORIENTATION_ID", ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        // Applied to the activity at once; the value is the one setOrientationSwitch saved earlier
        // under the same file and key.
        Cocos2dxActivityWrapper.getContext().setRequestedOrientation(ORIENTATION_ID);
    }

    public static void setOrientationSwitch(boolean direction) {
        // 设置方向
        if (direction) {
            // true lets the sensor turn the screen between both landscape directions; false locks
            // it to the single standard landscape.
            ORIENTATION_ID = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        } else {
            ORIENTATION_ID = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }

        Cocos2dxActivityWrapper.getContext().setRequestedOrientation(ORIENTATION_ID);

        //获取编辑器对象
        SharedPreferences sp = Cocos2dxActivityWrapper.getContext().getSharedPreferences("SETTING", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        //更改横竖屏
        editor.putInt("ORIENTATION_ID", ORIENTATION_ID);
        // commit writes synchronously, so the choice is stored before the method returns and
        // setOriginOrientation picks it up on a later launch.
        editor.commit();
    }

    public static void openWebview(
            final String gotoUrl
            , final String tip
            , final int screenWidth
            , final int screenHeight
            , final int isShowBg
            , final int isShowClose
            , final int callbackId
    ) {
        Log.d(TAG, "openWebview() Game width " + screenWidth + " height " + screenHeight);

        // Posted to the UI thread after a short delay because the view and its layout must be
        // built there; the parameters are final so the runnable can capture them.
        Cocos2dxActivityUtil.runOnUiThreadDelay(new Runnable()
        {
            @Override
            public void run() {
                // One layout params object is shared across calls; later calls only change its
                // size and keep the centered gravity.
                if (m_lytp == null) {
                    m_lytp = new FrameLayout.LayoutParams(screenWidth, screenHeight);
                    m_lytp.gravity = Gravity.CENTER;
                } else {
                    m_lytp.width = screenWidth;
                    m_lytp.height = screenHeight;
                }

                // The web view is added to the activity's content view only once; later calls
                // reuse it and only pass in the new page and options.
                if (m_webLayout == null) {
                    m_webLayout = new GameWebView(Cocos2dxActivityWrapper.getContext());
                    m_webLayout.bringToFront();
                    Cocos2dxActivityWrapper.getContext().addContentView(m_webLayout, m_lytp);
                }

                m_webLayout.openWebview(gotoUrl, tip, screenWidth, screenHeight, isShowBg, isShowClose, callbackId);
            }
        }, 50);
    }

    /**
     * Handles a back press: returns true if the page went back in its history or an open web view
     * was closed, and false when there was nothing to do, so the caller handles the back press
     * itself.
     */
    public static boolean doBackWebView() {
        if (m_webLayout != null) {
            // 先判断网页能否后退
            if (m_webLayout.makeGoBack()) {
                return true;
            }

            if (m_webLayout.isWebViewExist()) {
                removeAllWebView();
                return true;
            }
        }

        return false;
    }

    public static void removeAllWebView() {
        if (m_webLayout != null) {
            m_webLayout.removeAllWebView();
        }
    }

    public static void clearWebViewCache() {
        GameWebView.clearWebViewCache(Cocos2dxActivityWrapper.getContext());
    }

    public static int getSimCount() {
        Context context = Cocos2dxActivityWrapper.getContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            TelephonyManager mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // The slot count is only logged; the value returned is the active subscription count.
            int slotSize = mTelephonyManager.getPhoneCount();

            Log.d(TAG, ">>>>>>>>>>>>>>>> slot count " + slotSize);
            // Reading subscriptions needs READ_PHONE_STATE; without it, or below Android M, 1 is
            // returned. A dual-slot phone with two active cards returns 2 with the permission and
            // 1 without it.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                SubscriptionManager mSubscriptionManager = SubscriptionManager.from(context);
                int activeSize = mSubscriptionManager.getActiveSubscriptionInfoCount();

                Log.d(TAG, ">>>>>>>>>>>>>>>> active count " + activeSize);
                return activeSize;
            }
        }

        return 1;
    }

    public static void shareTextToLine(final String text) {
        try {
            Uri uri = Uri.parse("line://msg/text/" + URLEncoder.encode(text, "UTF-8"));
            Cocos2dxActivityWrapper.getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void shareTextToSystem(final String text) {
        try {
            Intent share_intent = new Intent();
            share_intent.setAction(Intent.ACTION_SEND);
            share_intent.setType("text/plain");
            share_intent.putExtra(Intent.EXTRA_TEXT, text);
            // Wrapping the intent in a chooser makes the system show its app picker each time,
            // with "hello" as the title.
            share_intent = Intent.createChooser(share_intent, "hello");
            Cocos2dxActivityWrapper.getContext().startActivity(share_intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Recorder calls are posted to the UI thread with the same short delay, and params is passed
     * unchanged to the recorder bridge.
     */
    public static void startRecorder(final HashMap params) {
        // 在 ui 线程里运行
        Cocos2dxActivityUtil.runOnUiThreadDelay(new Runnable()
        {
            @Override
            public void run() {
                RecordManagerBridge.startRecorder(params);
            }
        }, 50);
    }

    public static void stopRecorder() {
        Cocos2dxActivityUtil.runOnUiThreadDelay(new Runnable()
        {
            @Override
            public void run() {
                RecordManagerBridge.stopRecorder();
            }
        }, 50);
    }

    public static void cancelRecorder() {
        Cocos2dxActivityUtil.runOnUiThreadDelay(new Runnable()
        {
            @Override
            public void run() {
                RecordManagerBridge.cancel();
            }
        }, 50);
    }

    private static void setOrientation(final int orientation) {
        Log.d(TAG, ">>>>>>>>>>>>>>>> setOrientation " + orientation);
        // Only 2 (sensor landscape) and 1 (portrait) are acted on; any other value leaves the
        // orientation and AppOrientation unchanged but still fires the callback.
        if (orientation == 2) {
            Cocos2dxActivityWrapper.getContext().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            AppOrientation = 2;
        } else if (orientation == 1) {
            Cocos2dxActivityWrapper.getContext().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            AppOrientation = 1;
        }

        callOrientationCallback();
    }

    public static int getOrientation() {
        Log.d(TAG, ">>>>>>>>>>>>>>>> getOrientation " + AppOrientation);
        return AppOrientation;
    }

    /**
     * Lua function handle for the pending orientation callback; -1 means none is registered.
     */
    private static int _orientationCallback = -1;

    public static void callOrientationCallback() {
        if (Cocos2dxActivityWrapper.getContext() == null) {
            return;
        }

        // Waits until the activity is resumed, then moves to the GL thread, where the calls into
        // the Lua state are made.
        Cocos2dxActivityUtil.runOnResumed(new Runnable()
        {
            @Override
            public void run() {
                Cocos2dxActivityUtil.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "callOrientationCallback " + _orientationCallback);
                        // The handle is read when the GL task runs, not when it is posted, so a
                        // callback registered in between is still used; with none registered,
                        // nothing happens.
                        if (_orientationCallback == -1) {
                            return;
                        }

                        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(_orientationCallback, "");
                        // Calling, then releasing and resetting, makes the callback one-shot: it
                        // fires for one orientation change and must be set again for the next.
                        Cocos2dxLuaJavaBridge.releaseLuaFunction(_orientationCallback);
                        _orientationCallback = -1;
                    }
                });
            }
        });
    }

    public static void setOrientationCallback(int callbackId) {
        Log.d(TAG, "setOrientationCallback " + callbackId);

        // Releases a handle that never fired before replacing it, so the Lua side does not keep an
        // unreachable function reference.
        if (_orientationCallback != -1) {
            Log.d(TAG, "release lua function " + _orientationCallback);
            Cocos2dxLuaJavaBridge.releaseLuaFunction(_orientationCallback);
            _orientationCallback = -1;
        }
        _orientationCallback = callbackId;
    }
}
