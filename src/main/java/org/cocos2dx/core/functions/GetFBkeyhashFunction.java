/*
 * Reads the app's signing certificates from the package manager and logs one line per certificate:
 * its SHA-1 digest in Base64, with no line breaks. Nothing is returned, and any exception is only
 * logged.
 */
package org.cocos2dx.core.functions;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;
import android.util.Log;

import java.security.MessageDigest;

import org.cocos2dx.core.Cocos2dxActivityWrapper;

/**
 * Logs the key hash that Facebook asks for: the Base64 SHA-1 of each signing certificate.
 */
public class GetFBkeyhashFunction {
    private static final String TAG = "KeyHash";

    public static void apply() {
        Context context = Cocos2dxActivityWrapper.getContext();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (info.signatures == null) {
                return;
            }
            for (Signature signature : info.signatures) {
                // Each signature gets a new digest, so a hash never mixes the bytes of two
                // certificates; "SHA" names SHA-1 in the standard providers.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d(TAG, ">>>>>>>> KeyHash " + Base64.encodeToString(md.digest(), Base64.NO_WRAP));
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }
}
