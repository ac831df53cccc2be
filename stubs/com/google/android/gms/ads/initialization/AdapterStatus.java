// Stand-in for the AdMob SDK's AdapterStatus: the state of one ad adapter after initialization.
package com.google.android.gms.ads.initialization;

public class AdapterStatus {
    private final String description;

    public AdapterStatus(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return description;
    }
}
