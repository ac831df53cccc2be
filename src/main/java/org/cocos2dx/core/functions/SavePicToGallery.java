/*
 * Copies the image file at a given path into the device gallery and answers a Lua callback with
 * "1" on success or "0" on failure. Both public entry points release any earlier callback, store
 * the new one, decode the file into a Bitmap and then branch on API level. On Android 10 (Q) and
 * later they insert a pending MediaStore row, stream PNG data into it and then clear the pending
 * flag. On older versions they go through MediaStore.Images.Media.insertImage and send a
 * media-scanner broadcast. callSavePhotoAlbumCallback delivers the state on the GL thread once the
 * activity is resumed and then frees the callback.
 */
package org.cocos2dx.core.functions;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.cocos2dx.core.Cocos2dxActivityUtil;
import org.cocos2dx.core.Cocos2dxActivityWrapper;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class SavePicToGallery {

    public static String TAG = SavePicToGallery.class.getSimpleName();

    /**
     * Captured once, when the class is initialized; every resolver query, insert and broadcast in
     * this class uses this value.
     */
    public static Context ctx = Cocos2dxActivityWrapper.getContext();
    /**
     * Lua callback waiting for a "1" or "0" answer; -1 means that none is stored.
     */
    private static int _savePhotoAlbumCallback = -1;

    /**
     * Before Q this variant first writes the decoded bitmap as a PNG into the app's external
     * pictures directory and hands that copy to insertImage, unlike savePhotoAlbum, which passes
     * the source file.
     */
    public static void savePhotoAlbum111(String picPath, final int callback)
            throws IOException, URISyntaxException {
        // Releases the earlier Lua function before it is replaced, so a callback from a previous
        // call that has not yet been answered gets no answer.
        if (_savePhotoAlbumCallback != -1) {
            Log.d(TAG, "release lua function " + _savePhotoAlbumCallback);
            Cocos2dxLuaJavaBridge.releaseLuaFunction(_savePhotoAlbumCallback);
            _savePhotoAlbumCallback = -1;
        }
        _savePhotoAlbumCallback = callback;
        Log.e(TAG, "picPath " + picPath);

        Bitmap bitmap = null;
        try {
            BufferedInputStream bis = new BufferedInputStream(
                    new FileInputStream(picPath));
            bitmap = BitmapFactory.decodeStream(bis);
            bis.close();
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            // The "0" is only queued; execution continues, bitmap stays null, and the bitmap check
            // below skips all saving.
            callSavePhotoAlbumCallback("0");
        } catch (IOException e) {
            e.printStackTrace();
            callSavePhotoAlbumCallback("0");
        }
        // If decodeStream returns null without throwing, neither branch runs and no answer is
        // queued.
        if (bitmap != null) {
            // 首先保存图片
            long time = System.currentTimeMillis() ;
            // The pattern "hh" gives a 12-hour clock, so 14:05:09 and 02:05:09 on the same day
            // both give the time part 02-05-09.
            String selectedDate = new SimpleDateFormat("yyyy-MM-dd-hh-mm-ss")
                    .format(new Date(time));
            // picName is used only on the pre-Q branch; the Q branch stores selectedDate, without
            // an extension, as DISPLAY_NAME.
            String picName = selectedDate + ".png";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                ContentValues contentValues = new ContentValues();
                // RELATIVE_PATH places the entry in the "nineke" subfolder of the shared Pictures
                // directory.
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + "nineke");
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, selectedDate);
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
                // MediaStore dates are in seconds, so a time of 5,432 ms is stored as 5.
                contentValues.put(MediaStore.MediaColumns.DATE_ADDED, time / 1000);
                contentValues.put(MediaStore.MediaColumns.DATE_MODIFIED, time / 1000);
                // Sets an expiry one day ahead: 86400 * 1000 = 86,400,000 ms is added before the
                // division, which still fits in an int.
                contentValues.put(MediaStore.MediaColumns.DATE_EXPIRES, (time + 86400 * 1000) / 1000);
                // While IS_PENDING is 1, other apps do not see the row; it is cleared only after
                // the PNG data is written.
                contentValues.put(MediaStore.MediaColumns.IS_PENDING, 1);

                ContentResolver resolver = ctx.getContentResolver();
                Uri insertUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);

                if (insertUri == null) {
                    callSavePhotoAlbumCallback("0");
                    return;
                }
                try {
                    try (OutputStream os = resolver.openOutputStream(insertUri)) {
                        // A false result from compress is turned into an IOException so that the
                        // catch below deletes the incomplete row.
                        if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, os)) {
                            throw new IOException("Failed to compress");
                        }
                    }
                    // The cleared values mean that the update changes only the pending flag and
                    // removes the expiry, leaving the other columns as inserted.
                    contentValues.clear();
                    contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0);
                    contentValues.putNull(MediaStore.MediaColumns.DATE_EXPIRES);
                    resolver.update(insertUri, contentValues, null, null);
                } catch (IOException e){
                    // Removes the row that was inserted but not completely written, so no broken
                    // image stays in the gallery.
                    resolver.delete(insertUri, null, null);
                    callSavePhotoAlbumCallback("0");
                    return;
                }

                callSavePhotoAlbumCallback("1");
                return;

            }else{

                File file = null;
                try {
                    // Writes into the app-specific external pictures directory, which is what gets
                    // copied into the media store.
                    File path = ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                    file = new File(path, picName);
                }catch (Exception e) {
                    callSavePhotoAlbumCallback("0");
                    e.printStackTrace();
                }
                if(file == null){
                    callSavePhotoAlbumCallback("0");
                    return;
                }
                try {
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.flush();
                    }

                } catch (FileNotFoundException e) {
                    callSavePhotoAlbumCallback("0");
                    e.printStackTrace();
                    return;
                } catch (IOException e) {
                    callSavePhotoAlbumCallback("0");
                    e.printStackTrace();
                    return;
                }

                String url;
                try{
                    // Copies the file into the media store and returns the new entry's content URI
                    // as a string, or null when the insert fails.
                    url = MediaStore.Images.Media.insertImage(
                            ctx.getContentResolver(), file.getAbsolutePath(),
                            picName, null);
                } catch (FileNotFoundException e) {
                    callSavePhotoAlbumCallback("0");
                    e.printStackTrace();
                    return;
                }
                if (url == null) {
                    callSavePhotoAlbumCallback("0");
                    return;
                }

                // Resolves the new content URI back to a file path so that the scanner broadcast
                // can name the file.
                File picFile = new File(getRealPathFromURI(Uri.parse(url)));
                updatePhotoMedia(picFile);
                callSavePhotoAlbumCallback("1");
            }
        }
    }

    /**
     * Shares the Q branch with savePhotoAlbum111, but before Q it passes the original picPath
     * straight to insertImage, so there the decoded bitmap is used only as a check that the file
     * decodes.
     */
    public static void savePhotoAlbum(String picPath, final int callback)
            throws IOException, URISyntaxException {
        if (_savePhotoAlbumCallback != -1) {
            Log.d(TAG, "release lua function " + _savePhotoAlbumCallback);
            Cocos2dxLuaJavaBridge.releaseLuaFunction(_savePhotoAlbumCallback);
            _savePhotoAlbumCallback = -1;
        }
        _savePhotoAlbumCallback = callback;
        Log.e(TAG, "picPath " + picPath);

        Bitmap bitmap = null;
        try {
            BufferedInputStream bis = new BufferedInputStream(
                    new FileInputStream(picPath));
            bitmap = BitmapFactory.decodeStream(bis);
            bis.close();
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            callSavePhotoAlbumCallback("0");
        } catch (IOException e) {
            e.printStackTrace();
            callSavePhotoAlbumCallback("0");
        }
        if (bitmap != null) {
            // 首先保存图片
            long time = System.currentTimeMillis() ;
            String selectedDate = new SimpleDateFormat("yyyy-MM-dd-hh-mm-ss")
                    .format(new Date(time));
            String picName = selectedDate + ".png";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + "nineke");
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, selectedDate);
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
                contentValues.put(MediaStore.MediaColumns.DATE_ADDED, time / 1000);
                contentValues.put(MediaStore.MediaColumns.DATE_MODIFIED, time / 1000);
                contentValues.put(MediaStore.MediaColumns.DATE_EXPIRES, (time + 86400 * 1000) / 1000);
                contentValues.put(MediaStore.MediaColumns.IS_PENDING, 1);

                ContentResolver resolver = ctx.getContentResolver();
                Uri insertUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);

                if (insertUri == null) {
                    callSavePhotoAlbumCallback("0");
                    return;
                }
                try {
                    try (OutputStream os = resolver.openOutputStream(insertUri)) {
                        if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, os)) {
                            throw new IOException("Failed to compress");
                        }
                    }
                    contentValues.clear();
                    contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0);
                    contentValues.putNull(MediaStore.MediaColumns.DATE_EXPIRES);
                    resolver.update(insertUri, contentValues, null, null);
                } catch (IOException e){
                    resolver.delete(insertUri, null, null);
                    callSavePhotoAlbumCallback("0");
                    return;
                }

                callSavePhotoAlbumCallback("1");
                return;

            }else{

                File file = new File(picPath);
                String url;
                try{
                    // Inserts a copy of the file into the media store and returns the content URI
                    // of the new entry as a string, or null when the insert fails.
                    url = MediaStore.Images.Media.insertImage(
                            ctx.getContentResolver(), file.getAbsolutePath(),
                            picName, null);
                } catch (FileNotFoundException e) {
                    callSavePhotoAlbumCallback("0");
                    e.printStackTrace();
                    return;
                }
                if (url == null) {
                    callSavePhotoAlbumCallback("0");
                    return;
                }

                // The content URI is looked up to find the path of the stored copy, which is then
                // announced to the media scanner.
                File picFile = new File(getRealPathFromURI(Uri.parse(url)));
                updatePhotoMedia(picFile);
                callSavePhotoAlbumCallback("1");
            }
        }
    }

    private static void updatePhotoMedia(File file) {
        // notify
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri = Uri.fromFile(file);
        intent.setData(uri);
        ctx.sendBroadcast(intent);

    }

    /**
     * Returns the DATA column of the first row that the resolver gives back for contentUri.
     */
    private static String getRealPathFromURI(Uri contentUri) {
        String res = null;
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = ctx.getContentResolver().query(contentUri, proj, null,
                null, null);
        int column_index = cursor
                .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        res = cursor.getString(column_index);
        cursor.close();
        return res;
    }

    /**
     * Runs nothing when ctx is null; otherwise it waits until the activity is resumed, then
     * switches to the GL thread, where Lua functions are called.
     */
    public static void callSavePhotoAlbumCallback(final String state) {
        if (ctx != null) {
            Cocos2dxActivityUtil.runOnResumed(new Runnable() {
                @Override
                public void run() {
                    // 调用lua中的回调函数
                    Cocos2dxActivityUtil.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, "_savePhotoAlbumCallback "
                                    + _savePhotoAlbumCallback);
                            // The callback id is read at delivery time; once one answer has been
                            // delivered the id is -1, so any state queued later is dropped.
                            if (_savePhotoAlbumCallback == -1) {
                                return;
                            }
                            Cocos2dxLuaJavaBridge
                                    .callLuaFunctionWithString(
                                            _savePhotoAlbumCallback, state);
                            Cocos2dxLuaJavaBridge
                                    .releaseLuaFunction(_savePhotoAlbumCallback);
                            // Resets the field after the release so that a later call to
                            // savePhotoAlbum or savePhotoAlbum111 does not release the same
                            // function again.
                            _savePhotoAlbumCallback = -1;
                        }
                    });
                }
            });
        }
    }
}
