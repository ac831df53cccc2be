/*
 * Robolectric tests of the LuaJavaBridge entry points: device values, the orientation lock and its
 * callback, the web page overlay, sharing intents and voice recording. Each test launches the game
 * through AppStart. Effects are read from Robolectric shadows, and calls back to Lua from
 * AppStart.luaCalls(). A callback registered for a slot replaces the earlier one, which is seen as
 * "release <id>".
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.MediaRecorder;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.mivato.richercasino.Game;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaRecorder;

import start.AppStart;

@RunWith(RobolectricTestRunner.class)
public class LuaJavaBridgeTest {
    /**
     * Depth-first search of the view tree. It returns the first WebView found, or null when there
     * is none, which is how the tests detect a closed overlay.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void deviceFactsForLua() {
        AppStart.launch();
        assertEquals("400", LuaJavaBridge.getChannelId());
        assertEquals("YOUR_BM_AGENT_ID", LuaJavaBridge.getAgentId());
        assertEquals("YOUR_FACEBOOK_APP_ID", LuaJavaBridge.getFBappid());
        // Robolectric reports no SIM cards and no notch, so both values are 0.
        assertEquals(0, LuaJavaBridge.getSimCount());
        assertEquals(0, GetNotchFunction.getNotchHeight());
    }

    @Test
    public void orientationIsKeptAndReportedOnce() throws Exception {
        Game game = AppStart.launch();
        LuaJavaBridge.setOrientationSwitch(false);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, game.getRequestedOrientation());
        // A fresh launch also comes up in landscape, so the setting outlasts the launch that made
        // it.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, AppStart.launch().getRequestedOrientation());

        LuaJavaBridge.setOrientationCallback(20);
        // Registering 21 replaces and releases 20. The two orientation changes then give exactly
        // one "call 21 ", while getOrientation still returns the latest value, 2.
        LuaJavaBridge.setOrientationCallback(21);
        AppStart.callOnGLThread("util.LuaJavaBridge.setOrientation(1)");
        AppStart.callOnGLThread("util.LuaJavaBridge.setOrientation(2)");
        AppStart.settle();
        assertEquals(2, LuaJavaBridge.getOrientation());
        assertEquals(Collections.frequency(AppStart.luaCalls(), "call 21 "), 1);
        assertTrue(AppStart.luaCalls().contains("release 20"));
    }

    @Test
    public void orientationCallbackWaitsForResume() throws Exception {
        Game game = AppStart.launch();
        // While the game is paused, the orientation callback is held back and delivered after
        // resume.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(game);
        LuaJavaBridge.setOrientationCallback(22);
        AppStart.callOnGLThread("util.LuaJavaBridge.setOrientation(1)");
        AppStart.settle();
        assertFalse(AppStart.luaCalls().contains("call 22 "));

        InstrumentationRegistry.getInstrumentation().callActivityOnResume(game);
        AppStart.settle();
        assertTrue(AppStart.luaCalls().contains("call 22 "));
    }

    @Test
    public void webPageOverlayBackKeyLinkAndCache() {
        Game game = AppStart.launch();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        LuaJavaBridge.openWebview("https://example.com/", "", 800, 600, 1, 1, 30);
        AppStart.settle();
        WebView web = findWebView(game.getWindow().getDecorView());
        assertEquals("https://example.com/", shadowOf(web).getLastLoadedUrl());

        // A link on the same host loads inside the WebView. A link to another host that some
        // activity resolves is opened with ACTION_VIEW instead, and the WebView's URL stays as it
        // was.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://example.com/next");
        assertEquals("https://example.com/next", shadowOf(web).getLastLoadedUrl());
        Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example.org/"));
        shadowOf(game.getPackageManager()).addResolveInfoForIntent(browse, new ResolveInfo());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://other.example.org/");
        assertEquals("https://example.com/next", shadowOf(web).getLastLoadedUrl());
        assertEquals(browse.getData(), shadowOf(game).getNextStartedActivity().getData());
        // Two history entries make the first Back go back in the page. The second Back closes the
        // overlay and calls 30 once; after that, doBackWebView reports nothing to handle.
        shadowOf(web).pushEntryToHistory("https://example.com/");
        shadowOf(web).pushEntryToHistory("https://example.com/next");
        assertTrue(game.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertTrue(game.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        AppStart.settle();
        assertNull(findWebView(game.getWindow().getDecorView()));
        assertEquals(1, Collections.frequency(AppStart.luaCalls(), "call 30 "));
        assertFalse(LuaJavaBridge.doBackWebView());

        LuaJavaBridge.openWebview("https://example.com/", "", 800, 600, 0, 1, 31);
        AppStart.settle();
        web = findWebView(game.getWindow().getDecorView());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "richergame://com.mivato.richercasino");
        AppStart.settle();
        assertNull(findWebView(game.getWindow().getDecorView()));
        assertTrue(AppStart.luaCalls().contains("call 31 "));

        // getDir creates the app's "webview" directory; clearWebViewCache removes it.
        File cache = game.getDir("webview", 0);
        LuaJavaBridge.clearWebViewCache();
        assertFalse(cache.exists());
    }

    @Test
    public void sharingOpensLineAndTheChooser() {
        Game game = AppStart.launch();
        LuaJavaBridge.shareTextToLine("see you");
        // The text is URL-encoded, so the space becomes "+".
        assertEquals("line://msg/text/see+you", shadowOf(game).getNextStartedActivity().getDataString());
        LuaJavaBridge.shareTextToSystem("see you");
        Intent chooser = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the send intent in EXTRA_INTENT, and the text is read from that
        // inner intent.
        assertEquals("see you", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void voiceMessageRecording() throws Exception {
        Game game = AppStart.launch();
        File voice = new File(game.getFilesDir(), "voice.amr");
        HashMap<String, Object> params = new HashMap<>();
        params.put("path", voice.getAbsolutePath());
        params.put("startCallback", 40);
        params.put("completeCallback", 41);
        params.put("writingCallback", 42);
        // maxTime 60 becomes a recorder limit of 60000 ms, as checked below.
        params.put("maxTime", 60);
        params.put("maxSize", 100000);

        // Without RECORD_AUDIO, PermissionsActivity is started and Lua gets no "succ" yet.
        LuaJavaBridge.startRecorder(params);
        AppStart.settle();
        assertEquals(PermissionsActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        assertFalse(AppStart.luaCalls().contains("call 40 succ"));

        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        LuaJavaBridge.startRecorder(params);
        AppStart.settle();
        assertTrue(AppStart.luaCalls().contains("call 40 succ"));

        // The recorder is taken from the private static field so its shadow can fire events.
        MediaRecorder recorder = (MediaRecorder) getStatic(Class.forName("audioRecord.RecordManagerBridge"), "mMediaRecorder");
        ShadowMediaRecorder shadow = shadowOf(recorder);
        assertEquals(60000, shadow.getMaxDuration());
        // A simulated max-duration event reaches Lua as "overTime" on the complete callback, 41.
        shadow.getInfoListener().onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        AppStart.settle();
        assertTrue(AppStart.luaCalls().contains("call 41 overTime"));

        // The file is created so that its deletion by cancelRecorder can be seen.
        assertTrue(voice.createNewFile());
        LuaJavaBridge.cancelRecorder();
        AppStart.settle();
        assertFalse(voice.exists());
    }

    /**
     * Reads a static field through reflection, ignoring access checks; the null receiver works
     * because the field is static.
     */
    private static Object getStatic(Class<?> type, String name) throws Exception {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }
}
