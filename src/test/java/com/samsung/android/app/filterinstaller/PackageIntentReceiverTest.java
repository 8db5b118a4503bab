/*
 * Tests how PackageIntentReceiver screens package broadcasts. A package requesting
 * USE_EFFECT_FILTER is recorded as a key in the default shared preferences, and a service intent
 * with the broadcast's action and data is started. Other packages start nothing. A removal is
 * passed on only for a recorded package, and its record is dropped.
 */
package com.samsung.android.app.filterinstaller;

import static android.content.Intent.ACTION_PACKAGE_ADDED;
import static android.content.Intent.ACTION_PACKAGE_CHANGED;
import static android.content.Intent.ACTION_PACKAGE_REMOVED;
import static android.content.Intent.ACTION_PACKAGE_REPLACED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PackageIntentReceiverTest {
    private final FilterHost host = new FilterHost();
    /**
     * The tests look only at which keys these preferences hold, never at their values.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.app);

    @Test
    public void recordsFilterPackageAndStartsServiceWithItsData() {
        // No apk path is needed, since only the requested permissions decide.
        host.install("com.example.filter", null, Manifest.permission.USE_EFFECT_FILTER);

        Intent started = host.broadcast(ACTION_PACKAGE_ADDED, "com.example.filter");

        assertTrue(prefs.contains("com.example.filter"));
        assertEquals(FilterPackageService.class.getName(), started.getComponent().getClassName());
        assertEquals(ACTION_PACKAGE_ADDED, started.getAction());
        assertEquals("package:com.example.filter", started.getDataString());
    }

    @Test
    public void packageWithoutTheFilterPermissionStartsNothing() {
        host.install("com.example.none", null);
        // This package requests a permission, just not the filter one, so having any permission is
        // not enough.
        host.install("com.example.camera", null, "android.permission.CAMERA");

        assertNull(host.broadcast(ACTION_PACKAGE_ADDED, "com.example.none"));
        // CHANGED is screened the same way as ADDED, and the unqualified package is not recorded.
        assertNull(host.broadcast(ACTION_PACKAGE_CHANGED, "com.example.camera"));
        assertFalse(prefs.contains("com.example.camera"));
    }

    @Test
    public void removalIsForwardedOnlyForARecordedPackage() {
        // commit writes at once, so the record exists before the broadcast; the value 0 is
        // arbitrary.
        prefs.edit().putInt("com.example.filter", 0).commit();

        // A removal for a package never recorded starts nothing.
        assertNull(host.broadcast(ACTION_PACKAGE_REMOVED, "com.example.other"));
        // An update ends with REPLACED, which keeps the record.
        assertEquals(ACTION_PACKAGE_REPLACED,
                host.broadcast(ACTION_PACKAGE_REPLACED, "com.example.filter").getAction());
        // Since REPLACED kept the record, REMOVED is forwarded and the record is then dropped.
        Intent started = host.broadcast(ACTION_PACKAGE_REMOVED, "com.example.filter");

        assertEquals(ACTION_PACKAGE_REMOVED, started.getAction());
        assertEquals("package:com.example.filter", started.getDataString());
        assertFalse(prefs.contains("com.example.filter"));
    }
}
