/*
 * Main Cocos2d-x activity for the game. onCreate publishes the instance through static fields and
 * starts the bridges and ad plugins, and onSetupPlugins registers the Facebook and billing plugins
 * under string keys. System bars are hidden again on create, resume, focus gain and volume-key
 * release. Notification data from the launch intent and from each new intent goes to
 * FirebaseBridge. The back key is offered first to LuaJavaBridge.doBackWebView.
 */
package com.mivato.richercasino;

import ad.AdmobPlugin;
import ad.FbAdPlugin;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import facebook.FacebookPlugin;

import firebase.messaging.MyFirebaseMessagingService;

import iab.BillingManager;

import org.cocos2dx.core.Cocos2dxActivityWrapper;
import org.cocos2dx.core.PluginManager;
import org.cocos2dx.core.functions.ClipboardManagerFunction;
import org.cocos2dx.core.functions.GetFBkeyhashFunction;

import util.AppsFlyerBridge;
import util.FirebaseBridge;
import util.GameWebView;
import util.LuaJavaBridge;

public class Game extends Cocos2dxActivityWrapper {
    private static final String TAG = Game.class.getSimpleName();
    private static Game _instance;
    /**
     * Set in onCreate, so both this field and _instance are null before then; getContext casts
     * this field.
     */
    public static Context STATIC_REF;

    public static Cocos2dxActivityWrapper getContext() {
        return (Cocos2dxActivityWrapper) STATIC_REF;
    }

    public static Game getInstance() {
        return _instance;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Log.d(TAG, ">>>>>>>>>>>>>>>> onNewIntent");
        checkNotificationClick(intent);
    }

    /**
     * Only a non-empty "data" extra is forwarded, as RECEIVED_MSG_JSON. It is checked for the
     * launch intent in onCreate and for each intent delivered through onNewIntent.
     */
    private void checkNotificationClick(Intent intent) {
        String customContent = intent.getStringExtra("data");
        Log.d(TAG, ">>>>>>>>>>>>>>> customContent " + customContent);
        if (!TextUtils.isEmpty(customContent)) {
            FirebaseBridge.callRegisteredCallback(FirebaseBridge.RECEIVED_MSG_JSON, true, customContent);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Runs before super.onCreate, so it comes before the superclass's own setup.
        GameWebView.initPieWebView(Game.this);
        super.onCreate(savedInstanceState);

        //隐藏 status bar
        hideSystemUI();
        // Assigned before the bridge, notification and ad initialisation calls below.
        STATIC_REF = this;
        _instance = Game.this;

        //添加桌面快捷方式
        addShortcutIfNeeded(this, R.string.app_name, R.drawable.icon);
        LuaJavaBridge.setOriginOrientation();
        LuaJavaBridge.requestAdvertisingId();
        MyFirebaseMessagingService.createNotificationChannel(this);
        checkNotificationClick(getIntent());

        AppsFlyerBridge.init("YOUR_APPSFLYER_DEV_KEY");
        GetFBkeyhashFunction.apply();
        FbAdPlugin.init(this);
        AdmobPlugin.init(this);
    }

    @Override
    protected void onSetupPlugins(PluginManager pm) {
        pm.addPlugin("facebook", new FacebookPlugin());
        pm.addPlugin("IN_APP_BILLING", new BillingManager(this, getString(R.string.google_public_key)));
    }

    @Override
    protected void onResume() {
        Log.v(TAG, ">>>>>>>>>>>>>>>>>>>> onResume");
        super.onResume();
        hideSystemUI();
        storeClipboardData();
    }

    @Override
    public void onPause() {
        Log.v(TAG, ">>>>>>>>>>>>>>>>>>>> onPause");
        super.onPause();
    }

    private void storeClipboardData() {
        // Posted to the decor view, so the clipboard read runs later on the UI thread rather than
        // inside onResume.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, ">>>>>>>>>>>> storeClipboardData");
                ClipboardManagerFunction.storePasteString();
            }
        });
    }

    private void hideSystemUI() {
        int mFlags;
        // From KitKat on, sticky immersive mode hides both bars and lays content out behind them,
        // and a swipe shows the bars only briefly. Older versions only hide the navigation bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            Log.v(TAG, "mSystemUiVisibility = nimeinimei");
        } else {
            mFlags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        Log.v(TAG, "mSystemUiVisibility = ddddddddd");
        this.getWindow().getDecorView().setSystemUiVisibility(mFlags);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        super.onKeyUp(keyCode, event);
        // Volume keys can bring the system bars back, so the flags are reapplied. The method
        // returns false whatever the superclass returned.
        if(keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            this.hideSystemUI();
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is consumed when doBackWebView returns true; otherwise default handling runs.
            boolean intercept = LuaJavaBridge.doBackWebView();
            if (intercept) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.d(TAG, "onWindowFocusChanged() hasFocus=" + hasFocus);

        super.onWindowFocusChanged(hasFocus);
        // Focus returns, for example after a dialog closes, with the bars possibly shown, so they
        // are hidden again.
        if(hasFocus) {
            hideSystemUI();
        }
    }
}
