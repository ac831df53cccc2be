/*
 * Lets Lua pick a media file through the system chooser and sends the file's resolved path back to
 * a stored Lua callback. apply stores the callback id, registers the shared observer with the
 * activity wrapper, and 50 ms later launches a GET_CONTENT chooser from the UI thread with a fixed
 * request code. The observer's onActivityResult checks for that code, turns the returned Uri into
 * a path with UriUtil.getPath and passes the path to the callback. The two sides share only
 * callbackMethodId, so a result goes to whichever callback the latest apply call stored.
 */
package org.cocos2dx.core.functions;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import org.cocos2dx.core.Cocos2dxActivityUtil;
import org.cocos2dx.core.Cocos2dxActivityWrapper;
import org.cocos2dx.core.ILifecycleObserver;
import org.cocos2dx.core.LifecycleObserverAdapter;
import org.cocos2dx.core.utils.UriUtil;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

/**
 * 使用系统方法选择视频
 */
public class PickupVideoFunction {

    private static final String TAG = "PickupPicFunction";
    /**
     * Ties the startActivityForResult call in apply to the check in onActivityResult; results that
     * carry any other request code are ignored.
     */
    private static final int PICK_REQUEST_CODE = 20200224;

    /**
     * One shared instance is added to the activity wrapper on every apply call and reacts only to
     * results that use this class's request code.
     */
    private static final ILifecycleObserver observer = new LifecycleObserverAdapter() {

        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
            // Any result code except RESULT_CANCELED passes, so RESULT_OK and custom result codes
            // are both handled.
            if(resultCode != Activity.RESULT_CANCELED && requestCode == PICK_REQUEST_CODE){

                Uri selectedVideo = data.getData();
                String videoPath = UriUtil.getPath(selectedVideo);
                Log.d(TAG, "selectedVideo:" + selectedVideo + ",videoPath:" + videoPath);
                
                // With no stored callback the chosen file is only logged.
                if(callbackMethodId != -1){

                    // 获取成功，视频路径写入 LuaStack
                    // The path reaches Lua in three hops: a background thread, then a wait until
                    // the activity is resumed, then the GL thread after a 50 ms delay.
                    Cocos2dxActivityUtil.runOnBGThread(new Runnable() {
                        @Override
                        public void run(){
                            Cocos2dxActivityUtil.runOnResumed(new Runnable() {
                                @Override
                                public void run() {
                                    Cocos2dxActivityUtil.runOnGLThreadDelay(new Runnable() {
                                        @Override
                                        public void run() {
                                            // callbackMethodId is read when this GL runnable runs,
                                            // not when the result arrives, and it is not released
                                            // afterwards, so the same Lua function can be called
                                            // again by a later pick.
                                            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callbackMethodId, videoPath);
                                        }
                                    }, 50);
                                }
                            });
                        }
                    });
                }
            }
        }
    };

    /**
     * -1 means that no Lua callback is stored.
     */
    private static int callbackMethodId = -1;
    
    public static void apply(int callback, String mimeType) {
        // Releases the previously stored Lua function before it is overwritten, so each callback
        // id is released once.
        if(callbackMethodId != -1){
            Cocos2dxLuaJavaBridge.releaseLuaFunction(callbackMethodId);
            callbackMethodId = -1;
        }
        callbackMethodId = callback;
        
        // Without mounted external storage the callback gets "nosdcard" straight away on the
        // calling thread, no chooser opens, and the callback stays stored.
        if (!isSDCARDMounted()) {
            Log.d(TAG, "SD Card is not found!");
            if(callbackMethodId != -1){
                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callbackMethodId,"nosdcard");
            }
            return;
        }
        
        final Intent intent = new Intent(Intent.ACTION_PICK, null);
        // setAction replaces ACTION_PICK, so the chooser receives ACTION_GET_CONTENT.
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mimeType);
        // The observer is registered before the launch so that it is in place when the result
        // comes back.
        Cocos2dxActivityWrapper.getContext().addObserver(observer);

        Cocos2dxActivityUtil.runOnUiThreadDelay(new Runnable() {
            @Override
            public void run() {
                Cocos2dxActivityWrapper context = Cocos2dxActivityWrapper.getContext();
                // If no activity exists when the delayed runnable runs, nothing is launched and
                // the callback is never answered.
                if (context != null) {
                    context.startActivityForResult(intent, PICK_REQUEST_CODE);
                }
            }
        }, 50);
    }

    private static void readPath(Intent intent){
        Uri uri = intent.getData();
        uri.getPath();
        getPath_(uri);
    }

    private static boolean isSDCARDMounted() {
        String status = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts as available, so storage mounted read-only returns false.
        if (status.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        }
        return false;
    }

    /**
     * Returns the DATA column of the first row for uri, or null when the query yields no row.
     */
    public static String getPath_(Uri uri){
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = Cocos2dxActivityWrapper.getContext().getContentResolver().query(uri,
                projection, null, null, null);
        if (cursor!=null) {
            int column_index = cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            // moveToFirst is false on an empty cursor, and that case yields null.
            String path = cursor.moveToFirst() ? cursor.getString(column_index) : null;
            cursor.close();
            return path;
        }
        return null;
    }
}
