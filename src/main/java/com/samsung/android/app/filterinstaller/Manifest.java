/*
 * Holds permission name strings; PackageIntentReceiver uses USE_EFFECT_FILTER to tell whether a
 * package is a filter package.
 */
package com.samsung.android.app.filterinstaller;

public final class Manifest {
    public static final class permission {
        public static final String RECEIVE_UPDATE = "com.samsung.android.provider.filterprovider.permission.RECEIVE_UPDATE";
        public static final String USE_EFFECT_FILTER = "com.sec.android.camera.permission.USE_EFFECT_FILTER";
    }

}
