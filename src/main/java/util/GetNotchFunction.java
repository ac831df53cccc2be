/*
 * Works out how many pixels a screen notch takes at the top, and caches the result after the first
 * call. getNotchHeight is the only public entry point. On Android P and later it reads the display
 * cutout's top safe inset from the activity window. On older systems it picks a vendor check by
 * the upper-cased manufacturer name; when that check reports a notch, it takes either the
 * vendor-reported notch height or the status bar height. The vendor checks use reflection, a
 * system feature flag or a system property. Both static fields are written during the first call
 * and then only read.
 */
package util;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.Window;
import android.view.WindowInsets;

import java.lang.reflect.Method;

import org.cocos2dx.core.Cocos2dxActivityWrapper;

public class GetNotchFunction {
    private static final String TAG = "GetNotchFunction";

    /**
     * Set at the start of the first getNotchHeight call, so every later call returns _notchHeight
     * as it stood, including 0 from an unmatched or failed lookup.
     */
    private static boolean _isInit = false;
    /**
     * Height in pixels; stays 0 when no notch is found or the manufacturer matches none of the
     * four names handled.
     */
    private static int _notchHeight = 0;

    /**
     * 判断是否存在刘海屏
     */
    private static boolean hasNotchAtHuawei(Context context) {
        boolean ret = false;
        try {
            // Loads the helper class by name through the app's class loader and calls its static
            // no-argument method; invoke gets the Class object as receiver, which a static call
            // ignores.
            ClassLoader cl = context.getClassLoader();
            Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
            ret = (boolean) get.invoke(HwNotchSizeUtil);

            Log.d(TAG, ">>>>>>>>>>>>>>>>>>>>>>> hasNotchAtHuawei " + ret);
        } catch (ClassNotFoundException e) {
            Log.e("Notch", "hasNotchAtHuawei ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.e("Notch", "hasNotchAtHuawei NoSuchMethodException");
        } catch (Exception e) {
            Log.e("Notch", "hasNotchAtHuawei Exception");
        } finally {
            // Returning from finally makes the method yield ret in every case, so any missing
            // class, missing method or invoke failure gives false.
            return ret;
        }
    }

    /**
     * 获取刘海尺寸：width、height
     * int[0]值为刘海宽度 int[1]值为刘海高度
     */
    private static int[] getNotchSizeAtHuawei(Context context) {
        int[] ret = new int[]{0, 0};
        try {
            ClassLoader cl = context.getClassLoader();
            Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("getNotchSize");
            // The array returned by the reflected method is cast directly; getNotchHeight reads
            // its [1] element as the height.
            ret = (int[]) get.invoke(HwNotchSizeUtil);

            Log.d(TAG, ">>>>>>>>>>>>>>>>>>>>>>> getNotchSizeAtHuawei width " + ret[0]);
            Log.d(TAG, ">>>>>>>>>>>>>>>>>>>>>>> getNotchSizeAtHuawei height " + ret[1]);
        } catch (ClassNotFoundException e) {
            Log.e("Notch", "getNotchSizeAtHuawei ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.e("Notch", "getNotchSizeAtHuawei NoSuchMethodException");
        } catch (Exception e) {
            Log.e("Notch", "getNotchSizeAtHuawei Exception");
        } finally {
            // On any failure the preallocated {0, 0} is returned, so the caller can index [1]
            // without a null or length check.
            return ret;
        }
    }

    private static boolean hasNotchAtVivo(Context context) {
        boolean ret = false;
        try {
            ClassLoader cl = context.getClassLoader();
            Class FtFeature = cl.loadClass("android.util.FtFeature");
            Method get = FtFeature.getMethod("isFeatureSupport", int.class);
            // Same reflection pattern, but the static method takes one int, so VIVO_NOTCH is boxed
            // and passed as the single argument.
            ret = (boolean) get.invoke(FtFeature, VIVO_NOTCH);

            Log.d(TAG, ">>>>>>>>>>>>>>>>>>>> hasNotchAtVivo " + ret);
        } catch (ClassNotFoundException e) {
            Log.e("Notch", "hasNotchAtVivo ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.e("Notch", "hasNotchAtVivo NoSuchMethodException");
        } catch (Exception e) {
            Log.e("Notch", "hasNotchAtVivo Exception");
        } finally {
            return ret;
        }
    }

    private static final int VIVO_NOTCH = 0x00000020;//是否有刘海
    private static final int VIVO_FILLET = 0x00000008;//是否有圆角

    /**
     * @return 是否为刘海屏
     */
    private static boolean hasNotchAtOPPO(Context context) {
        // Only a declared system feature is checked, which gives no size, so the caller uses the
        // status bar height for this brand.
        boolean ret = context.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");

        Log.d(TAG, ">>>>>>>>>>>>>>>>> hasNotchAtOPPO " + ret);
        return ret;
    }

    private static boolean hasNotchAtXiaomi(Context context) {
        // Reads the system property with "0" passed as the fallback; only the exact value 1 counts
        // as a notch, so "1" gives true and an absent property gives false.
        int result = Integer.parseInt(ReflectUtil.getProperty("ro.miui.notch", "0"));

        Log.d(TAG, ">>>>>>>>>>>>>>>>>>>> hasNotchAtXiaomi " + result);
        return result == 1;
    }

    private static int getDisplayCutoutHeight(Window window) {
        // getRootWindowInsets returns null while the decor view is not attached, in which case the
        // checks are skipped and 0 is returned.
        WindowInsets windowInsets = window.getDecorView().getRootWindowInsets();
        int result = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && windowInsets != null) {
            DisplayCutout cutout = windowInsets.getDisplayCutout();

            // Needs at least one cutout rectangle and a positive top safe inset, so a cutout that
            // only affects a side or the bottom yields 0; a top inset of 96 returns 96.
            if (cutout != null && cutout.getBoundingRects() != null && cutout.getBoundingRects().size() > 0 && cutout.getSafeInsetTop() > 0) {
                result = cutout.getSafeInsetTop();
            }
        }

        return result;
    }

    public static int getNotchHeight() {
        if (_isInit) {
            Log.d(TAG, ">>>>>>>>>>>>>>>>> isInit getNotchHeight " + _notchHeight);
            return _notchHeight;
        }

        // The flag is set before any lookup, so if the first call runs before the window has
        // insets, 0 is cached for the rest of the process.
        _isInit = true;

        Cocos2dxActivityWrapper context = Cocos2dxActivityWrapper.getContext();

        // On P and later the vendor branches below are never reached, even when the cutout lookup
        // returns 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            _notchHeight = getDisplayCutoutHeight(context.getWindow());

            Log.d(TAG, ">>>>>>>>>>>>>>>>> android P getNotchHeight " + _notchHeight);
            return _notchHeight;
        }

        // Upper-casing lets a manufacturer reported as "Xiaomi" match "XIAOMI"; any other brand
        // falls through every branch and leaves the height at 0.
        String _notchBrand = Build.MANUFACTURER.toUpperCase();

        Log.d(TAG, ">>>>>>>>>>>>>>>>> getNotchBrand " + _notchBrand);

        boolean _hasNotch = false;
        if (_notchBrand.equals("HUAWEI")) {
            _hasNotch = hasNotchAtHuawei(context);
            if (_hasNotch) {
                // Element 1 of the vendor array is the height; element 0, the width, is not used.
                _notchHeight = getNotchSizeAtHuawei(context)[1];
            }
        } else if (_notchBrand.equals("OPPO")) {
            _hasNotch = hasNotchAtOPPO(context);
            if (_hasNotch) {
                // For this brand and the two below, the status bar height is taken as the notch
                // height once a notch is reported.
                _notchHeight = getStatusBarHeight();
            }
        } else if (_notchBrand.equals("VIVO")) {
            _hasNotch = hasNotchAtVivo(context);
            if (_hasNotch) {
                _notchHeight = getStatusBarHeight();
            }
        } else if (_notchBrand.equals("XIAOMI")) {
            _hasNotch = hasNotchAtXiaomi(context);
            if (_hasNotch) {
                _notchHeight = getStatusBarHeight();
            }
        }

        Log.d(TAG, ">>>>>>>>>>>>>>>>> getNotchHeight " + _notchHeight);

        return _notchHeight;
    }

    /**
     * 获取状态栏高度
     */
    private static int getStatusBarHeight() {
        Resources resources = Cocos2dxActivityWrapper.getContext().getResources();
        // Looks up the platform's own dimension by name; getIdentifier returns 0 when it is
        // absent, which the check below turns into a height of 0.
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        int height = 0;
        if (resourceId > 0) {
            // getDimensionPixelSize converts the dimension to whole pixels for this display's
            // density.
            height = Cocos2dxActivityWrapper.getContext().getResources().getDimensionPixelSize(resourceId);
        }

        Log.d(TAG, ">>>>>>>>>>>>>>>> statusBarHeight " + height);
        return height;
    }
}
