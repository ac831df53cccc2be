package org.cocos2dx.core.utils;

import android.content.ContentResolver;
import android.net.Uri;

import org.cocos2dx.core.functions.PickupVideoFunction;

public class UriUtil {
    /**
     * The file path of a file: Uri, or of a content: Uri through the MediaStore DATA column; null
     * when there is none.
     */
    public static String getPath(Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return null;
        }
        return PickupVideoFunction.getPath_(uri);
    }
}
