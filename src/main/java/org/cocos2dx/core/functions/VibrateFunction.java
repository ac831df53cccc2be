/*
 * Vibrates the device for the given number of milliseconds through the system Vibrator service,
 * and does nothing when there is no activity context or the service is unavailable.
 */
package org.cocos2dx.core.functions;

import android.content.Context;
import android.os.Vibrator;
import android.util.Log;

import org.cocos2dx.core.Cocos2dxActivityWrapper;

public class VibrateFunction {
    public static void apply(int milliseconds){
        Context context = Cocos2dxActivityWrapper.getContext();
        if (context == null) {
            return;
        }

        Vibrator vib = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vib == null) {
            Log.e("VibrateFunction", "VIBRATOR_SERVICE not availiable");
            return;
        }

        vib.vibrate(milliseconds);
    }
}
