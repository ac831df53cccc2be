// Stand-in for the Audience Network SDK's AdSettings: debug and test settings kept in static fields.
package com.facebook.ads;

import android.content.Context;

import java.util.LinkedHashSet;
import java.util.Set;

public class AdSettings {
    public enum IntegrationErrorMode {
        INTEGRATION_ERROR_CRASH_DEBUG_MODE
    }

    private static final Set<String> testDevices = new LinkedHashSet<>();
    private static boolean sdkDebugger;
    private static boolean testMode;
    private static IntegrationErrorMode integrationErrorMode;

    private AdSettings() {
    }

    public static synchronized void addTestDevice(String deviceIdHash) {
        testDevices.add(deviceIdHash);
    }

    public static synchronized void clearTestDevices() {
        testDevices.clear();
    }

    public static void turnOnSDKDebugger(Context context) {
        sdkDebugger = true;
    }

    public static void setTestMode(boolean enabled) {
        testMode = enabled;
    }

    /**
     * Only stored, never read; the real SDK crashes debug builds on integration errors in this
     * mode.
     */
    public static void setIntegrationErrorMode(IntegrationErrorMode mode) {
        integrationErrorMode = mode;
    }
}
