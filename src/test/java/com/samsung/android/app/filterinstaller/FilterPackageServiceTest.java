/*
 * Tests FilterPackageService through FilterHost: each test starts from a wiped DownFilters with
 * the sample apk installed. It then sends a package broadcast or builds a service intent, and runs
 * the service with its handler thread idled. The checks cover the files under the filter, drawable
 * and texture directories, the provider's rows, the ACTION_FILTER_CHANGED broadcast and whether
 * the service stopped itself. The floating feature stub reads a system property, so a test that
 * sets it depends on clearFeature to unset it.
 */
package com.samsung.android.app.filterinstaller;

import static android.content.Intent.ACTION_PACKAGE_ADDED;
import static android.content.Intent.ACTION_PACKAGE_CHANGED;
import static android.content.Intent.ACTION_PACKAGE_REMOVED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FilterPackageServiceTest {
    private static final String FEATURE = "SEC_FLOATING_FEATURE_CAMERA_CONFIG_VERSION_FILTER_PROVIDER";

    /**
     * JUnit makes a new instance per test, so each test gets its own host and provider
     * registration.
     */
    private final FilterHost host = new FilterHost();
    private String pkg;

    @Before
    public void installSample() {
        host.wipeFilters();
        // The package name is read from target/samplefilter.apk, so that apk must be built before
        // the tests run.
        pkg = host.installApk(FilterHost.SAMPLE_APK);
    }

    @After
    public void clearFeature() {
        // System properties outlive a test in the same JVM; without this the value "2" would leak
        // into later tests.
        System.clearProperty(FEATURE);
    }

    @Test
    public void installCopiesSignedFiltersAndRegistersThem() {
        // The intent the receiver started is what runs the service, so this also covers the
        // receiver's forwarding.
        FilterPackageService service = host.run(host.broadcast(ACTION_PACKAGE_ADDED, pkg));

        // Only the sepia pair must survive in both FILTER_DIR and FILTER_64_DIR.
        for (String dir : new String[] { FilterPackageService.FILTER_DIR, FilterPackageService.FILTER_64_DIR }) {
            assertTrue(new File(dir, pkg + ".sepia.so").exists());
            assertTrue(new File(dir, pkg + ".sepia.sig").exists());
        }
        // forged's signature is sepia's: the pair is deleted and never registered.
        assertFalse(new File(FilterPackageService.FILTER_DIR, pkg + ".forged.so").exists());
        assertFalse(new File(FilterPackageService.FILTER_DIR, pkg + ".forged.sig").exists());
        // unsigned has no .sig to check: its library is deleted too.
        assertFalse(new File(FilterPackageService.FILTER_DIR, pkg + ".unsigned.so").exists());
        // The apk holds several filters but gives one package row.
        assertEquals(List.of(pkg), values(FilterPackageService.packagesUri, "name"));
        // noicon has no drawable: its filter row is deleted.
        assertEquals(List.of("Sepia"), values(FilterPackageService.filtersUri, "name"));
        assertEquals(List.of(pkg + ".sepia.so"), values(FilterPackageService.filtersUri, "filename"));
        assertEquals(List.of("Sepia"), values(FilterPackageService.titleUri, "title"));
        String icon = FilterPackageService.DRAWABLE_DIR + "/" + pkg + ".sepia.png";
        assertEquals(List.of(icon), values(FilterPackageService.iconUri, "filename"));
        // The icon is decoded back from disk, and its 256 by 128 size is what the service wrote.
        Bitmap scaled = BitmapFactory.decodeFile(icon);
        assertEquals(256, scaled.getWidth());
        assertEquals(128, scaled.getHeight());
        String texture = FilterPackageService.TEXTURE_DIR + "/" + pkg + ".tex_sepia.png";
        assertEquals(List.of(texture), values(FilterPackageService.textureUri, "filename"));
        assertTrue(new File(texture).exists());
        // Install must announce the change by broadcast.
        assertTrue(filtersChanged());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void uninstallRemovesFilesAndRows() {
        host.run(host.broadcast(ACTION_PACKAGE_ADDED, pkg));
        // Clearing the install's broadcasts means filtersChanged below sees only what the removal
        // sent; otherwise the install's broadcast would satisfy it.
        shadowOf(host.app).clearBroadcastIntents();

        FilterPackageService service = host.run(host.broadcast(ACTION_PACKAGE_REMOVED, pkg));

        for (String dir : new String[] { FilterPackageService.FILTER_DIR, FilterPackageService.FILTER_64_DIR }) {
            assertFalse(new File(dir, pkg + ".sepia.so").exists());
            assertFalse(new File(dir, pkg + ".sepia.sig").exists());
        }
        assertFalse(new File(FilterPackageService.DRAWABLE_DIR, pkg + ".sepia.png").exists());
        assertFalse(new File(FilterPackageService.TEXTURE_DIR, pkg + ".tex_sepia.png").exists());
        // Every one of the five tables is checked empty through its _id column.
        for (Uri table : FilterHost.TABLES) {
            assertEquals(List.of(), values(table, "_id"));
        }
        assertTrue(filtersChanged());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void previewIconIsRenderedWithTheFilterWhereTheFeatureIsTwo() {
        // In these tests the floating feature is read from this property.
        System.setProperty(FEATURE, "2");

        host.run(host.broadcast(ACTION_PACKAGE_ADDED, pkg));

        // The preview goes under EXT_RES_PATH, not DRAWABLE_DIR, and contains is used, so other
        // icon rows may be present.
        String preview = FilterInstaller.EXT_RES_PATH + pkg + ".sepia.png";
        assertTrue(values(FilterPackageService.iconUri, "filename").contains(preview));
        // The preview has effect_example's size, not that of the filter's drawable.
        assertEquals(64, BitmapFactory.decodeFile(preview).getWidth());
    }

    @Test
    public void preloadAndProviderPackagesAreNeverUninstalled() {
        // The preload row is inserted straight into the provider, so a removal would have a row to
        // delete.
        ContentValues preload = new ContentValues();
        preload.put("name", FilterPackageService.PRELOAD_FILTER_PACKAGE_NAME);
        host.app.getContentResolver().insert(FilterPackageService.packagesUri, preload);

        // The intents go straight to the service, since the receiver forwards REMOVED only for
        // recorded packages.
        host.run(service(ACTION_PACKAGE_REMOVED, FilterPackageService.PRELOAD_FILTER_PACKAGE_NAME));
        host.run(service(ACTION_PACKAGE_REMOVED, FilterPackageService.FILTER_PROVIDER_PKG));

        // The preload row is left and no change is broadcast, so neither package name led to any
        // deletion.
        assertEquals(List.of(FilterPackageService.PRELOAD_FILTER_PACKAGE_NAME),
                values(FilterPackageService.packagesUri, "name"));
        assertFalse(filtersChanged());
    }

    @Test
    public void nothingIsDoneWhileTheProviderIsDisabled() {
        // The provider app is disabled through the shadow package manager before the service runs.
        host.app.getPackageManager().setApplicationEnabledSetting(FilterPackageService.FILTER_PROVIDER_PKG,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);

        host.run(service(ACTION_PACKAGE_ADDED, pkg));

        // The wipe in installSample removed FILTER_DIR, so its absence shows nothing was written.
        assertFalse(new File(FilterPackageService.FILTER_DIR).exists());
        assertEquals(List.of(), values(FilterPackageService.packagesUri, "name"));
        assertFalse(filtersChanged());
    }

    @Test
    public void nullIntentIsNotStickyAndChangedStopsAtOnce() {
        // Created but not started, so onStartCommand is called directly with a null intent.
        FilterPackageService idle = Robolectric.buildService(FilterPackageService.class).create().get();
        assertEquals(Service.START_NOT_STICKY, idle.onStartCommand(null, 0, 1));

        FilterPackageService changed = host.run(service(ACTION_PACKAGE_CHANGED, pkg));

        assertTrue(shadowOf(changed).isStoppedBySelf());
        assertFalse(new File(FilterPackageService.FILTER_DIR).exists());
    }

    /**
     * Addresses FilterPackageService directly with a "package:" data URI like the broadcast's,
     * bypassing PackageIntentReceiver and its checks.
     */
    private Intent service(String action, String packageName) {
        return new Intent(action, Uri.parse("package:" + packageName))
                .setClass(host.app, FilterPackageService.class);
    }

    /**
     * Looks at every broadcast recorded since the last clear and is true if any has
     * ACTION_FILTER_CHANGED.
     */
    private boolean filtersChanged() {
        for (Intent sent : shadowOf(host.app).getBroadcastIntents()) {
            if (FilterPackageService.ACTION_FILTER_CHANGED.equals(sent.getAction())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The projection holds one column, so index 0 is that column; an empty table gives an empty
     * list, which tests compare with List.of().
     */
    private List<String> values(Uri table, String column) {
        List<String> values = new ArrayList<>();
        try (Cursor c = host.app.getContentResolver().query(table, new String[] { column }, null, null, null)) {
            while (c.moveToNext()) {
                values.add(c.getString(0));
            }
        }
        return values;
    }
}
