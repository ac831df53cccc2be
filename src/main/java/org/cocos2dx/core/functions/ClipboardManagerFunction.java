/*
 * storePasteString copies the clipboard's first item, coerced to text, into a static field.
 * getPasteString returns that stored copy and does not read the clipboard again.
 */
package org.cocos2dx.core.functions;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.Log;

import org.cocos2dx.core.Cocos2dxActivityWrapper;

/**
 * Keeps the clipboard's primary text, read by Lua through getPasteString.
 */
public class ClipboardManagerFunction {
    private static final String TAG = "ClipboardManagerFunction";
    /**
     * Starts empty, and keeps its last value when the clipboard has no clip or the clip has no
     * items.
     */
    private static String _pasteString = "";

    public static void storePasteString() {
        Context context = Cocos2dxActivityWrapper.getContext();
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null || !clipboard.hasPrimaryClip()) {
            return;
        }
        ClipData clip = clipboard.getPrimaryClip();
        if (clip != null && clip.getItemCount() > 0) {
            // coerceToText also turns URI and intent items into text; a null result is stored as
            // an empty string.
            CharSequence text = clip.getItemAt(0).coerceToText(context);
            _pasteString = text == null ? "" : text.toString();
            Log.d(TAG, ">>>>>>>> storePasteString " + _pasteString);
        }
    }

    public static String getPasteString() {
        return _pasteString;
    }
}
