/*
 * Robolectric tests that launch the game through AppStart, call several native functions and check
 * what reaches Lua by reading AppStart.luaCalls(), a recorded list of strings such as "call <id>
 * <value>" and "release <id>". After each action, AppStart.settle() lets queued work run before
 * the assertions. The compression checks go through compressedOnTheGLThread, which holds the GL
 * thread so the test can show that results reach Lua only through that thread. The install
 * referrer checks switch the stubbed referrer on and off with a system property.
 */
package org.cocos2dx.core.functions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Vibrator;

import com.mivato.richercasino.Game;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.core.Cocos2dxActivityUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import start.AppStart;

@RunWith(RobolectricTestRunner.class)
public class FunctionsTest {
    /**
     * Writes a blank 64x48 PNG into the cache dir. This gives the gallery and compression tests a
     * real image that can be decoded.
     */
    private static File picture(Game game, String name) throws Exception {
        File file = new File(game.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Runs a compression while the GL thread is busy, checks that Lua hears nothing until the GL
     * thread is free, and returns what Lua then heard.
     */
    private static String compressedOnTheGLThread(Runnable compress) throws Exception {
        // The GL thread blocks on this latch, so any result posted to it waits behind this task
        // until countDown runs.
        CountDownLatch glBusy = new CountDownLatch(1);
        Cocos2dxActivityUtil.runOnGLThread(() -> {
            try {
                glBusy.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        // The list size before compressing; Lua calls are counted, not matched, while the GL
        // thread is held.
        int before = AppStart.luaCalls().size();
        try {
            compress.run();
            // An empty task queued on the background thread and awaited for at most 10 seconds, so
            // the size check below runs after the background queue has reached it.
            FutureTask<Void> bgDone = new FutureTask<>(() -> null);
            Cocos2dxActivityUtil.runOnBGThread(bgDone);
            bgDone.get(10, TimeUnit.SECONDS);
            // No new Lua call may show up while the GL thread is held. This shows that the result
            // is delivered on the GL thread and not straight from the background thread.
            assertEquals(before, AppStart.luaCalls().size());
        } finally {
            // Done in finally, so a failed assertion still frees the GL thread for later work.
            glBusy.countDown();
        }
        AppStart.settle();
        return lastLuaCall();
    }

    /**
     * Throws IndexOutOfBoundsException when nothing has been recorded yet.
     */
    private static String lastLuaCall() {
        List<String> calls = AppStart.luaCalls();
        return calls.get(calls.size() - 1);
    }

    @Test
    public void pickedVideoPathReachesLua() {
        Game game = AppStart.launch();
        // 50 is the Lua callback id; it comes back as the number after "call".
        PickupVideoFunction.apply(50, "video/*");
        AppStart.settle();
        Intent picker = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("video/*", picker.getType());

        shadowOf(game).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/clip.mp4")));
        AppStart.settle();
        assertEquals("call 50 /sdcard/clip.mp4", lastLuaCall());

        // With storage removed, the answer "nosdcard" is checked without settle, so it is recorded
        // during apply itself. The earlier callback 50 is released.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        PickupVideoFunction.apply(51, "video/*");
        assertTrue(AppStart.luaCalls().contains("release 50"));
        assertEquals("call 51 nosdcard", lastLuaCall());
    }

    @Test
    public void pictureIsSavedToTheGallery() throws Exception {
        Game game = AppStart.launch();
        // An existing file is reported as 1 and a missing one as 0, each against its own callback
        // id.
        SavePicToGallery.savePhotoAlbum(picture(game, "shot.png").getAbsolutePath(), 60);
        AppStart.settle();
        assertTrue(AppStart.luaCalls().contains("call 60 1"));

        SavePicToGallery.savePhotoAlbum111(new File(game.getCacheDir(), "missing.png").getAbsolutePath(), 61);
        AppStart.settle();
        assertTrue(AppStart.luaCalls().contains("call 61 0"));
    }

    @Test
    public void imagesAndVideosAreCompressed() throws Exception {
        Game game = AppStart.launch();
        File source = picture(game, "big.png");
        // The "call 70 " prefix is cut off, leaving the output path, which is also used as the
        // failure message below.
        String compressed = compressedOnTheGLThread(() -> SiliCompressUtil.compressImg(source.getAbsolutePath(), 70)).substring("call 70 ".length());
        assertTrue(compressed, compressed.startsWith(game.getFilesDir().getAbsolutePath()) && new File(compressed).exists());
        // Plain compressImg leaves the source file in place.
        assertTrue(source.exists());

        int filesBefore = game.getFilesDir().list().length;
        // For a source that cannot be read, Lua gets the input path back unchanged, and no file is
        // added under filesDir.
        assertEquals("call 73 /nonexistent/x.png", compressedOnTheGLThread(() -> SiliCompressUtil.compressImg("/nonexistent/x.png", 73)));
        assertEquals(filesBefore, game.getFilesDir().list().length);

        String kept = compressedOnTheGLThread(() -> SiliCompressUtil.compressImgWithDeleteSource(source.getAbsolutePath(), 71));
        assertTrue(new File(kept.substring("call 71 ".length())).exists());
        // The WithDeleteSource variant removes the source but keeps its output.
        assertFalse(source.exists());

        File video = new File(game.getCacheDir(), "clip.mp4");
        // An empty file is enough for compressVideo to report a copy under filesDir.
        assertTrue(video.createNewFile());
        String copy = compressedOnTheGLThread(() -> SiliCompressUtil.compressVideo(video.getAbsolutePath(), 72)).substring("call 72 ".length());
        assertTrue(copy, copy.startsWith(game.getFilesDir().getAbsolutePath()) && new File(copy).exists());
    }

    @Test
    public void vibrates() {
        Game game = AppStart.launch();
        VibrateFunction.apply(300);
        assertEquals(300, shadowOf(game.getSystemService(Vibrator.class)).getMilliseconds());
    }

    @Test
    public void installReferrerReachesLua() throws Exception {
        AppStart.launch();
        // The call is passed as text and run on the GL thread. Without the property, the stub
        // answers SERVICE_UNAVAILABLE, which reaches Lua as a JSON failure.
        AppStart.callOnGLThread("org.cocos2dx.core.functions.InstallReferrerFunction.apply(80)");
        AppStart.settle();
        assertEquals("call 80 {\"success\":false,\"msg\":\"SERVICE_UNAVAILABLE\"}", lastLuaCall());

        // The stub reads this property. It is cleared in finally so that later lookups and tests
        // see no referrer.
        System.setProperty("installreferrer.referrer", "utm_source=test");
        try {
            AppStart.callOnGLThread("org.cocos2dx.core.functions.InstallReferrerFunction.apply(81)");
            AppStart.settle();
        } finally {
            System.clearProperty("installreferrer.referrer");
        }
        // Starting lookup 81 released the callback of lookup 80.
        assertTrue(AppStart.luaCalls().contains("release 80"));
        // Both timestamps are checked only as digit strings.
        assertTrue(lastLuaCall(), lastLuaCall().matches("call 81 \\{\"success\":true,\"referrer\":\"utm_source=test\",\"clickTm\":\\d+,\"installTm\":\\d+}"));

        // The successful lookup ended its connection; the next one still reaches Lua.
        AppStart.callOnGLThread("org.cocos2dx.core.functions.InstallReferrerFunction.apply(82)");
        AppStart.settle();
        assertEquals("call 82 {\"success\":false,\"msg\":\"SERVICE_UNAVAILABLE\"}", lastLuaCall());
    }
}
