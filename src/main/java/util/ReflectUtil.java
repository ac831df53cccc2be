package util;

import android.util.Log;

import java.lang.reflect.Method;

public class ReflectUtil {
    /**
     * The system property through android.os.SystemProperties, or def when it can't be read.
     */
    public static String getProperty(String key, String def) {
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class, String.class);
            return (String) get.invoke(null, key, def);
        } catch (Exception e) {
            Log.e("ReflectUtil", "getProperty " + key, e);
            return def;
        }
    }
}
