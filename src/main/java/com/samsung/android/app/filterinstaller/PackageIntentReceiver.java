/*
 * Receives package broadcasts, keeps a record of filter packages in the default shared preferences
 * and forwards matching events to FilterPackageService. An added or changed package is recorded
 * and forwarded only when it requests USE_EFFECT_FILTER, and a removed or replaced package is
 * forwarded only when a record exists. Any other action starts nothing.
 */
package com.samsung.android.app.filterinstaller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Arrays;

public class PackageIntentReceiver extends BroadcastReceiver {
    private static final String TAG = "FilterPackageIntentReceiver";

    private SharedPreferences mPkgPref;

    @Override
    public void onReceive(final Context context, Intent intent) {

        String pkgName;

        // No package name can be taken without a data URI.
        if (intent.getDataString() == null) {
            return;
        }

        String action = intent.getAction();

        // It strips the eight-character package: prefix, so package:com.example.filter gives
        // com.example.filter.
        pkgName = intent.getDataString().substring("package:".length());

        mPkgPref = PreferenceManager.getDefaultSharedPreferences(context);

        if (Intent.ACTION_PACKAGE_ADDED.equals(action)
                || Intent.ACTION_PACKAGE_CHANGED.equals(action)) {
            PackageInfo pkgInfo = null;

            try {
                pkgInfo = context.getPackageManager().getPackageInfo(pkgName,
                        PackageManager.GET_PERMISSIONS);

                // A package that requests no permissions, or does not request USE_EFFECT_FILTER,
                // returns without starting the service.
                if (pkgInfo == null || pkgInfo.requestedPermissions == null) {
                    Log.e(TAG, "This package doen not have permission");
                    return;
                } else {
                    if (Arrays.asList(pkgInfo.requestedPermissions).contains(
                            Manifest.permission.USE_EFFECT_FILTER)) {
                        Log.d(TAG, "Stores new effect filter " + pkgName);
                        SharedPreferences.Editor editor = mPkgPref.edit();
                        // The value 0 is never read; only the key's presence marks a filter
                        // package.
                        editor.putInt(pkgName, 0);
                        // commit writes synchronously, so the record exists before the service
                        // starts.
                        editor.commit();
                    } else {
                        Log.e(TAG, "This package is not a effect filter");
                        return;
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)
                || Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
            if (mPkgPref.contains(pkgName)) {
                Log.d(TAG, "Removes deprecated effect filter " + pkgName);
                SharedPreferences.Editor editor = mPkgPref.edit();
                // An update ends with REPLACED after ADDED, so the record stays for its removal.
                if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                    editor.remove(pkgName);
                }
                editor.commit();
            } else {
                Log.d(TAG, "FilterInstaller does not have information of this package " + pkgName);
                return;
            }
        }

        try {
            Intent serviceIntent = new Intent(context, FilterPackageService.class);
            if (Intent.ACTION_PACKAGE_ADDED.equals(action)
                    || Intent.ACTION_PACKAGE_REMOVED.equals(action)
                    || Intent.ACTION_PACKAGE_REPLACED.equals(action)
                    || Intent.ACTION_PACKAGE_CHANGED.equals(action)) {
                // The service intent has no action or data of its own, so fillIn copies both the
                // broadcast's action and its package URI, and onStartCommand reads both.
                serviceIntent.fillIn(intent, Intent.FILL_IN_DATA);
                context.startService(serviceIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
