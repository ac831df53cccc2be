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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import start.AppStart;

@RunWith(RobolectricTestRunner.class)
public class FunctionsTest {
    private static File picture(Game game, String name) throws Exception {
        File file = new File(game.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static String lastLuaCall() {
        List<String> calls = AppStart.luaCalls();
        return calls.get(calls.size() - 1);
    }

    @Test
    public void pickedVideoPathReachesLua() {
        Game game = AppStart.launch();
        PickupVideoFunction.apply(50, "video/*");
        AppStart.settle();
        Intent picker = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("video/*", picker.getType());

        shadowOf(game).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/clip.mp4")));
        AppStart.settle();
        assertEquals("call 50 /sdcard/clip.mp4", lastLuaCall());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        PickupVideoFunction.apply(51, "video/*");
        assertTrue(AppStart.luaCalls().contains("release 50"));
        assertEquals("call 51 nosdcard", lastLuaCall());
    }

    @Test
    public void pictureIsSavedToTheGallery() throws Exception {
        Game game = AppStart.launch();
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
        SiliCompressUtil.compressImg(source.getAbsolutePath(), 70);
        AppStart.settle();
        String compressed = lastLuaCall().substring("call 70 ".length());
        assertTrue(compressed, compressed.startsWith(game.getFilesDir().getAbsolutePath()) && new File(compressed).exists());
        assertTrue(source.exists());

        int filesBefore = game.getFilesDir().list().length;
        SiliCompressUtil.compressImg("/nonexistent/x.png", 73);
        AppStart.settle();
        assertEquals("call 73 /nonexistent/x.png", lastLuaCall());
        assertEquals(filesBefore, game.getFilesDir().list().length);

        SiliCompressUtil.compressImgWithDeleteSource(source.getAbsolutePath(), 71);
        AppStart.settle();
        assertTrue(new File(lastLuaCall().substring("call 71 ".length())).exists());
        assertFalse(source.exists());

        File video = new File(game.getCacheDir(), "clip.mp4");
        assertTrue(video.createNewFile());
        SiliCompressUtil.compressVideo(video.getAbsolutePath(), 72);
        AppStart.settle();
        String copy = lastLuaCall().substring("call 72 ".length());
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
        AppStart.callOnGLThread("org.cocos2dx.core.functions.InstallReferrerFunction.apply(80)");
        AppStart.settle();
        assertEquals("call 80 {\"success\":false,\"msg\":\"SERVICE_UNAVAILABLE\"}", lastLuaCall());

        System.setProperty("installreferrer.referrer", "utm_source=test");
        try {
            AppStart.callOnGLThread("org.cocos2dx.core.functions.InstallReferrerFunction.apply(81)");
            AppStart.settle();
        } finally {
            System.clearProperty("installreferrer.referrer");
        }
        assertTrue(AppStart.luaCalls().contains("release 80"));
        assertTrue(lastLuaCall(), lastLuaCall().matches("call 81 \\{\"success\":true,\"referrer\":\"utm_source=test\",\"clickTm\":\\d+,\"installTm\":\\d+}"));
    }
}
