/*
 * Robolectric tests for the rewarded-ad plugins. Each test launches the app through AppStart,
 * makes a plugin call with a callback ID, and compares the Lua bridge log lines that call
 * produced. showAndSettle notes the log size before the call, runs every looper, and returns only
 * the new lines. setAdIds writes unusable ad IDs into the app's metadata, so that a failed load
 * can be checked.
 */
package ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.mivato.richercasino.Game;

import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.core.Cocos2dxActivityUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.AppStart;

@RunWith(RobolectricTestRunner.class)
public class AdPluginsTest {
    private static List<String> showAndSettle(Runnable show) {
        int before = AppStart.luaCalls().size();
        show.run();
        AppStart.settle();
        List<String> calls = AppStart.luaCalls();
        return calls.subList(before, calls.size());
    }

    private static void setAdIds(Game game, String admobUnitId, String fbPlacementId) throws Exception {
        // Changes the metadata in the shadow package manager's own package info, so later reads of
        // the app's metadata see these values.
        Bundle metaData = shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).applicationInfo.metaData;
        metaData.putString("com.google.android.gms.ads.__AD_UNIT_ID", admobUnitId);
        metaData.putString("FB_AD_ID", fbPlacementId);
    }

    @Test
    public void admobRewardedAds() throws Exception {
        AppStart.launch();
        assertEquals("[call 90 loaded]", showAndSettle(() -> AdmobPlugin.createAndLoadRewardedAd(90)).toString());
        String shown = "[call 91 opened, call 91 {\"type\":\"coins\",\"amount\":1,\"completed\":true}, call 91 closed]";
        assertEquals(shown, showAndSettle(() -> AdmobPlugin.showOneAd(91)).toString());
        // A second show gives the same three calls, so an ad is ready again after the first one
        // closes.
        assertEquals(shown, showAndSettle(() -> AdmobPlugin.showOneAd(91)).toString());
    }

    @Test
    public void admobLoadFailureReachesTheWaitingShow() throws Exception {
        Game game = AppStart.launch();
        setAdIds(game, "not-an-ad-unit", "not-a-placement");
        AdmobPlugin.init(game);
        AppStart.settle();
        // The show for 92 is not checked; only the show after it must report the load failure to
        // its own callback.
        showAndSettle(() -> AdmobPlugin.showOneAd(92));
        assertEquals("[call 93 load fail]", showAndSettle(() -> AdmobPlugin.showOneAd(93)).toString());
    }

    @Test
    public void audienceNetworkRewardedAds() throws Exception {
        AppStart.launch();
        assertEquals("[call 94 loaded]", showAndSettle(() -> FbAdPlugin.createAndLoadRewardedAd(94)).toString());
        List<String> shown = showAndSettle(() -> FbAdPlugin.showOneAd(95));
        assertEquals("[call 95 opened, call 95 completed, call 95 closed]", shown.toString());
        FbAdPlugin.onDestroy();

        // The queued ads are destroyed now: each is passed over and a fresh one shown.
        int before = AppStart.luaCalls().size();
        FbAdPlugin.showOneAd(98);
        for (int i = 0; i < 20; i++) {
            // The main looper is stepped task by task instead of settled. The GL thread is then
            // flushed with an empty task; once that task is done, every GL post queued before it
            // has run.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        FutureTask<Void> glDone = new FutureTask<>(() -> null);
        Cocos2dxActivityUtil.runOnGLThread(glDone);
        glDone.get(10, TimeUnit.SECONDS);
        List<String> calls = AppStart.luaCalls();
        assertEquals("[call 98 opened, call 98 completed, call 98 closed]", calls.subList(before, calls.size()).toString());
    }

    @Test
    public void audienceNetworkLoadFailureReachesTheWaitingShow() throws Exception {
        Game game = AppStart.launch();
        setAdIds(game, "not-an-ad-unit", "not-a-placement");
        FbAdPlugin.onDestroy();
        // onDestroy comes before any show here, so this show must go through a new load with the
        // unusable IDs and report its failure.
        assertEquals("[call 97 load fail]", showAndSettle(() -> FbAdPlugin.showOneAd(97)).toString());
    }
}
