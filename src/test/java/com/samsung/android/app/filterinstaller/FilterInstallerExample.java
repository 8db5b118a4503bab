/*
 * Runs the app end to end through one FilterHost: it installs each apk first, sends every ADDED
 * broadcast and then every REMOVED one, and dumps the state after each phase. print clears the
 * recorded broadcasts after listing them, so the second dump shows only what the removals sent.
 * The final activity launch reads the app's launcher from its own manifest instead of naming a
 * class.
 */
package com.samsung.android.app.filterinstaller;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * The start: plays Android's part for the filter apks named by -Dapk (comma separated), adding
 * and then removing each, and prints what the app leaves in the provider and under DownFilters.
 * Run by the README's command; surefire does not pick it up by itself.
 */
@RunWith(RobolectricTestRunner.class)
public class FilterInstallerExample {
    private final FilterHost host = new FilterHost();

    @Test
    public void addThenRemove() throws Exception {
        // Wiping first means the file listing shows only what this run writes.
        host.wipeFilters();
        List<String> packages = new ArrayList<>();
        // The apk property must be set, or split is called on null and the run fails at once;
        // "-Dapk=a.apk,b.apk" gives two packages, all installed before any broadcast so the
        // receiver can read their permissions.
        for (String apk : System.getProperty("apk").split(",")) {
            packages.add(host.installApk(apk));
        }
        for (String pkg : packages) {
            deliver(Intent.ACTION_PACKAGE_ADDED, pkg);
        }
        print("after installing " + packages);
        for (String pkg : packages) {
            deliver(Intent.ACTION_PACKAGE_REMOVED, pkg);
        }
        print("after removing " + packages);

        // The launcher class is loaded by name from the launch intent, then created, started and
        // resumed with that intent.
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        System.out.println(activity.getClass().getSimpleName() + " finished: " + activity.isFinishing());
    }

    /**
     * The receiver starts no service for a package it ignores, so only a started intent is run.
     */
    private void deliver(String action, String pkg) {
        Intent started = host.broadcast(action, pkg);
        if (started != null) {
            host.run(started);
        }
    }

    /**
     * Each table is labelled by its URI's last segment, such as "filters".
     */
    private void print(String title) throws IOException {
        System.out.println("==== " + title);
        for (Uri table : FilterHost.TABLES) {
            try (Cursor c = host.app.getContentResolver().query(table, null, null, null, null)) {
                System.out.println(table.getLastPathSegment() + ": " + DatabaseUtils.dumpCursorToString(c));
            }
        }
        System.out.println("files:");
        // DownFilters may not exist after the wipe if nothing was written, and walking a missing
        // path would throw.
        if (Files.exists(FilterHost.DOWN_FILTERS.toPath())) {
            try (Stream<Path> files = Files.walk(FilterHost.DOWN_FILTERS.toPath())) {
                files.filter(Files::isRegularFile).forEach(f -> System.out.println("  " + f));
            }
        }
        System.out.println("broadcasts:");
        for (Intent sent : shadowOf(host.app).getBroadcastIntents()) {
            System.out.println("  " + sent.getAction() + " " + sent.getDataString());
        }
        shadowOf(host.app).clearBroadcastIntents();
    }
}
