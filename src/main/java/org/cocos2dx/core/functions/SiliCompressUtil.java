package org.cocos2dx.core.functions;

import android.content.Context;

import com.iceteck.silicompressorr.SiliCompressor;

import java.net.URISyntaxException;

import org.cocos2dx.core.Cocos2dxActivityUtil;
import org.cocos2dx.core.Cocos2dxActivityWrapper;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

/**
 * Compression helpers that compress on a background thread and answer Lua on the GL thread with the
 * output path, or with the input path when compression fails.
 */
public class SiliCompressUtil {

    /**
     * Output goes into the app's internal files directory.
     */
    public static void compressVideo(final String videoPath, final int callback){
        final Context context = Cocos2dxActivityWrapper.getContext();

        Cocos2dxActivityUtil.runOnBGThread(new Runnable() {
            @Override
            public void run() {
                String diskCachePath = context.getFilesDir().getAbsolutePath();
                String ret;
                try {
                    ret = SiliCompressor.with(context).compressVideo(videoPath, diskCachePath);
                    // The callback is not released afterwards.
                    callLua(callback, ret);
                } catch (URISyntaxException | RuntimeException e){
                    // When compression fails Lua gets the untouched source path back.
                    callLua(callback, videoPath);
                }
            }
        });
    }

    public static void compressImg(final String imgPath, final int callback){
        final Context context = Cocos2dxActivityWrapper.getContext();

        Cocos2dxActivityUtil.runOnBGThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any exception falls through to returning imgPath unchanged.
                    String filePath = SiliCompressor.with(context).compress(imgPath, context.getFilesDir());
                    callLua(callback, filePath);
                    return;
                } catch (Exception e){
                    e.printStackTrace();
                }
                callLua(callback, imgPath);
            }
        });
    }

    public static void compressImgWithDeleteSource(final String imgPath, final int callback){
        final Context context = Cocos2dxActivityWrapper.getContext();

        Cocos2dxActivityUtil.runOnBGThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Same as compressImg, except that true is passed as the third argument to
                    // compress.
                    String filePath = SiliCompressor.with(context).compress(imgPath, context.getFilesDir(), true);
                    callLua(callback, filePath);
                    return;
                } catch (Exception e){
                    e.printStackTrace();
                }
                callLua(callback, imgPath);
            }
        });
    }

    /**
     * Lua functions are called on the GL thread, so each answer is posted there.
     */
    private static void callLua(final int callback, final String value) {
        Cocos2dxActivityUtil.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callback, value);
            }
        });
    }
}
