// Stand-in for the Play Install Referrer library's InstallReferrerClient. There is no Play Store
// here: the referrer comes from the JVM system property "installreferrer.referrer". With it set,
// the connection answers OK; without it, SERVICE_UNAVAILABLE. Both timestamps are the app's first
// install time, as the click time isn't known. Answers come at once on the calling thread. A
// client whose connection was ended can't connect again: it answers DEVELOPER_ERROR.
package com.android.installreferrer.api;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.RemoteException;

public class InstallReferrerClient {
    static final String REFERRER_PROPERTY = "installreferrer.referrer";

    public static final class InstallReferrerResponse {
        public static final int OK = 0;
        public static final int SERVICE_UNAVAILABLE = 1;
        public static final int FEATURE_NOT_SUPPORTED = 2;
        public static final int DEVELOPER_ERROR = 3;

        private InstallReferrerResponse() {
        }
    }

    private final Context context;
    private String referrer;
    private boolean ended;

    private InstallReferrerClient(Context context) {
        this.context = context;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public synchronized void startConnection(InstallReferrerStateListener listener) {
        if (ended) {
            listener.onInstallReferrerSetupFinished(InstallReferrerResponse.DEVELOPER_ERROR);
            return;
        }
        String value = System.getProperty(REFERRER_PROPERTY);
        referrer = value == null || value.isEmpty() ? null : value;
        listener.onInstallReferrerSetupFinished(referrer != null
                ? InstallReferrerResponse.OK : InstallReferrerResponse.SERVICE_UNAVAILABLE);
    }

    public synchronized ReferrerDetails getInstallReferrer() throws RemoteException {
        if (referrer == null) {
            throw new RemoteException("Install referrer service is not connected");
        }
        long installSeconds;
        try {
            installSeconds = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).firstInstallTime / 1000;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RemoteException("Package not found: " + context.getPackageName());
        }
        return new ReferrerDetails(referrer, installSeconds, installSeconds);
    }

    public synchronized void endConnection() {
        referrer = null;
        ended = true;
    }

    public static final class Builder {
        private final Context context;

        private Builder(Context context) {
            this.context = context;
        }

        public InstallReferrerClient build() {
            return new InstallReferrerClient(context);
        }
    }
}
