/*
 * Robolectric tests of the app's start and its bridges to Lua, checked through ShadowLog entries
 * and AppStart.luaCalls. They cover what a launch sets up, and how a notification's "data" extra
 * is kept until Lua has a callback. They check that the push token goes to the latest registered
 * callback after the earlier one is released. They also check which event names and purchase
 * fields the attribution bridge logs.
 */
package com.mivato.richercasino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import firebase.messaging.MyFirebaseMessagingService;

import java.util.HashMap;
import java.util.List;

import org.cocos2dx.core.functions.ClipboardManagerFunction;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import start.AppStart;
import util.AppsFlyerBridge;
import util.FirebaseBridge;
import util.LuaJavaBridge;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
    /**
     * Returns the latest message for the tag, or an empty string when none was logged, so a
     * contains check fails instead of throwing.
     */
    private static String lastLog(String tag) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        return logs.isEmpty() ? "" : logs.get(logs.size() - 1).msg;
    }

    @Test
    public void startUpPreparesTheGame() {
        ClipboardManager clipboard = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class);
        // Put on the clipboard before launch, because the test expects the game to have stored it
        // by the time launch returns.
        clipboard.setPrimaryClip(ClipData.newPlainText("invite", "code-42"));

        Game game = AppStart.launch();

        // Immersive sticky mode, sensor landscape and the notification channel must all be in
        // place as soon as launch returns.
        assertTrue((game.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, game.getRequestedOrientation());
        assertNotNull(game.getSystemService(NotificationManager.class).getNotificationChannel(MyFirebaseMessagingService.CHANNEL_ID));
        assertFalse(AppsFlyerBridge.getAfid().isEmpty());
        assertFalse(LuaJavaBridge.getAdvertisingId().isEmpty());
        assertEquals("code-42", ClipboardManagerFunction.getPasteString());
        // Both ad plugins must have loaded an ad during the settle inside launch.
        assertTrue(ShadowLog.getLogsForTag("AdmobPlugin").stream().anyMatch(l -> l.msg.equals("load success")));
        assertTrue(ShadowLog.getLogsForTag("FbAdPlugin").stream().anyMatch(l -> l.msg.startsWith("Rewarded video ad is loaded")));
    }

    @Test
    public void notificationTapIsKeptThenReachesLua() {
        // With callback -1 set, the payload of the starting intent is expected only to be kept for
        // getPushContent.
        FirebaseBridge.setRegisteredCallback(-1);
        ActivityController<Game> controller = Robolectric.buildActivity(Game.class,
                new Intent().putExtra("data", "{\"room\":7}")).setup();
        assertEquals("{\"room\":7}", FirebaseBridge.getPushContent());

        FirebaseBridge.setRegisteredCallback(11);
        // A second tap arriving through newIntent with callback 11 set must reach Lua as a JSON
        // message whose detail holds the payload as an escaped string.
        controller.newIntent(new Intent().putExtra("data", "{\"room\":8}"));
        AppStart.settle();
        assertTrue(AppStart.luaCalls().contains("call 11 {\"type\":\"g_msg_queue_push_json\",\"success\":true,\"detail\":\"{\\\"room\\\":8}\"}"));
    }

    @Test
    public void pushTokenReachesTheLatestCallback() {
        AppStart.launch();
        FirebaseBridge.setRegisteredCallback(12);
        // Setting 13 over 12 must release 12 on the bridge, and the token answer must be the last
        // call, sent to 13 with a non-empty detail.
        FirebaseBridge.setRegisteredCallback(13);
        FirebaseBridge.register();
        AppStart.settle();

        List<String> calls = AppStart.luaCalls();
        assertTrue(calls.contains("release 12"));
        String call = calls.get(calls.size() - 1);
        assertTrue(call, call.matches("call 13 \\{\"type\":\"GOT_PUSH_TOKEN\",\"success\":true,\"detail\":\".+\"}"));
    }

    @Test
    public void attributionEventsAreLogged() {
        AppStart.launch();
        AppsFlyerBridge.setUid("user-1");
        HashMap<String, Object> values = new HashMap<>();
        values.put("uid", "user-1");
        // Each event is checked only against the latest attribution log line, so each assertion
        // has to come straight after its own call.
        AppsFlyerBridge.register(values);
        assertTrue(lastLog("AppsFlyerLib").contains("af_complete_registration"));
        AppsFlyerBridge.login(values);
        assertTrue(lastLog("AppsFlyerLib").contains("af_login"));
        AppsFlyerBridge.play(values);
        assertTrue(lastLog("AppsFlyerLib").contains("playGame"));

        // Purchase fields use short keys; the assertions below map pant to af_revenue, pmode to
        // af_content_type, pgid to af_content_id and unit to af_currency.
        HashMap<String, Object> purchase = new HashMap<>();
        purchase.put("pant", "9.99");
        purchase.put("pmode", "gold");
        purchase.put("pgid", "g1");
        purchase.put("unit", "USD");
        AppsFlyerBridge.pay(purchase);
        String paid = lastLog("AppsFlyerLib");
        assertTrue(paid, paid.contains("af_purchase") && paid.contains("af_revenue=9.99") && paid.contains("af_content_type=gold")
                && paid.contains("af_content_id=g1") && paid.contains("af_currency=USD"));
    }
}
