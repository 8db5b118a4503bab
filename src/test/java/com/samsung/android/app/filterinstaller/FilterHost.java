package com.samsung.android.app.filterinstaller;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import com.samsung.android.provider.filterprovider.FilterProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/**
 * Android's part for the tests and the example: the package manager, the filter provider app,
 * package broadcasts and the services that they start.
 */
final class FilterHost {
    static final String SAMPLE_APK = "target/samplefilter.apk";
    static final Uri[] TABLES = { FilterPackageService.packagesUri, FilterPackageService.filtersUri,
            FilterPackageService.iconUri, FilterPackageService.titleUri, FilterPackageService.textureUri };
    static final File DOWN_FILTERS = new File(FilterPackageService.FILTER_DIR).getParentFile();

    final Application app = RuntimeEnvironment.getApplication();

    /** Installs the filter provider's package and registers the provider of stubs/. */
    FilterHost() {
        install(FilterPackageService.FILTER_PROVIDER_PKG, null);
        Robolectric.setupContentProvider(FilterProvider.class, FilterPackageService.FILTER_PROVIDER_PKG);
    }

    /** Installs a package with the given requested permissions; sourceDir, when given, is its apk. */
    PackageInfo install(String packageName, String sourceDir, String... permissions) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.requestedPermissions = permissions;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = sourceDir;
        shadowOf(app.getPackageManager()).installPackage(info);
        return info;
    }

    /** Installs a filter apk as the package manager reads it; gives its package name. */
    String installApk(String apk) {
        String path = new File(apk).getAbsolutePath();
        PackageInfo info = app.getPackageManager().getPackageArchiveInfo(path,
                PackageManager.GET_PERMISSIONS);
        return install(info.packageName, path, info.requestedPermissions).packageName;
    }

    /** Sends a package broadcast to PackageIntentReceiver; gives the service intent it started. */
    Intent broadcast(String action, String packageName) {
        app.sendBroadcast(new Intent(action, Uri.parse("package:" + packageName))
                .setClass(app, PackageIntentReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    /** Builds the started service, starts it with the intent and idles its handler thread. */
    FilterPackageService run(Intent intent) {
        FilterPackageService service = Robolectric.buildService(FilterPackageService.class, intent)
                .create().startCommand(0, 1).get();
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("FilterPackageServiceHandler")) {
                shadowOf(looper).idle();
            }
        }
        return service;
    }

    /** Deletes DownFilters under the data directory, as on a new device. */
    void wipeFilters() {
        delete(DOWN_FILTERS);
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
