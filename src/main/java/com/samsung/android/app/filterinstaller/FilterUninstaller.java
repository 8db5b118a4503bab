/*
 * Removes everything one uninstalled filter package left behind. First it deletes the library and
 * signature files from the 32-bit and 64-bit library directories, and the icon and texture files
 * that the provider lists. Then it deletes the package's provider rows and broadcasts
 * ACTION_FILTER_CHANGED. removeFromFS runs before removeFromDB because it reads the file names and
 * the package id from the provider under this package's URI. The preloaded filter package and the
 * provider package are never removed this way.
 */
package com.samsung.android.app.filterinstaller;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class FilterUninstaller {
    private static final String TAG = "FilterUnInstaller";
    /**
     * This is the bare package name, already stripped of package: by FilterPackageService.
     */
    final String mPackageName;
    final FilterPackageService mServiceContext;

    public FilterUninstaller(FilterPackageService context, String packageName) {
        mPackageName = packageName;
        mServiceContext = context;
    }

    /**
     * It compares canonical paths, so a name with .. or a symlink resolves first. With dir
     * /data/DownFilters/Lib, the name ../x.so becomes /data/DownFilters/x.so and fails the prefix
     * test. The trailing separator stops /data/DownFilters/Lib64/a.so from matching Lib, and an
     * IOException counts as outside.
     */
    private static boolean isInDirectory(String dir, File f) {
        try {
            String base = new File(dir).getCanonicalPath() + File.separator;
            return f.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    public void uninstallFilters() {
        // For either protected name it only logs an error, touching no files or rows and sending
        // no broadcast.
        if (mPackageName.equals(FilterPackageService.PRELOAD_FILTER_PACKAGE_NAME)
                || mPackageName.equals(FilterPackageService.FILTER_PROVIDER_PKG)) {

            Log.e(TAG, "FilterPackageService == " + "PRELOAD_FILTER_PACKAGE_NAME");
        } else {
            Log.d(TAG, "before removeFromFS");
            removeFromFS();
            removeFromDB();
            // The broadcast goes out even when single file deletions fail, because those failures
            // are only logged.
            mServiceContext.sendBroadcast(new Intent(FilterPackageService.ACTION_FILTER_CHANGED));
        }
    }

    private void removeFromDB() {
        ContentResolver cr = mServiceContext.getContentResolver();
        // It deletes through the packages URI with the package name appended; any exception is
        // printed and ignored.
        Uri uri = Uri.withAppendedPath(FilterPackageService.packagesUri, mPackageName);

        if ((cr != null) && (uri != null)) {
            Log.i(TAG, "FilterUninstaller.java : removeFromDB()");
            try {
                cr.delete(uri, null, null);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * It queries the given provider table for rows whose package_id equals packageId and deletes
     * each file, using the filename column directly as its path. With packageId -1, the default
     * left by removeFromFS when there were no filter rows, it asks for package_id = -1.
     */
    private void removeFiles(Uri uri, Long packageId) {
        Cursor c = null;
        File f = null;

        try {
            c = mServiceContext.getContentResolver().query(uri,
                    new String[] { "_ID", "filename" }, "package_id = ?",
                    new String[] { String.valueOf(packageId) }, null);

            // A null cursor means there is nothing to delete.
            if (c == null)
                return;
            while (c.moveToNext()) {
                f = new File(c.getString(1 /* "filename" */));
                if (f.delete()) {
                    if (FilterPackageService.VERBOSE_LOGGING) {
                        Log.v(TAG, f.getName().substring(f.getName().length() - 9)
                                + " is deleted.");
                    }
                } else {
                    if (FilterPackageService.VERBOSE_LOGGING) {
                        Log.v(TAG, f.getName().substring(f.getName().length() - 9)
                                + " isn't deleted,");
                    }
                }
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * For each filter row it deletes the library file from FILTER_DIR and FILTER_64_DIR. In both
     * directories it also deletes a signature file, named by replacing everything from the last
     * .so with .sig. For example blur.so gives blur.sig and libx.so.1 gives libx.sig. The package
     * id from the last row read is kept for the icon and texture removal afterwards.
     */
    private void removeFromFS() {
        Cursor c = null;
        File f = null;
        String s = null;
        int pos = -1;

        // If the cursor has no rows the value stays -1, and removeFiles then matches package_id
        // -1.
        Long packageToBeDeleted = -1L;

        ContentResolver cr = mServiceContext.getContentResolver();
        Uri uri = Uri.withAppendedPath(
                Uri.withAppendedPath(FilterPackageService.packagesUri, mPackageName), "filters");

        // A null cursor skips all file work, including the icons and textures.
        c = cr.query(uri, new String[] { "_ID", "filename", "package_id" }, null, null, null);

        if (c != null) {
            try {
                while (c.moveToNext()) {
                    packageToBeDeleted = c.getLong(2 /* "package_id" */);
                    f = new File(FilterPackageService.FILTER_DIR + "/" + c.getString(1));

                    // isInDirectory is checked before delete, so a name that resolves outside
                    // FILTER_DIR is never deleted and is logged as not deleted.
                    if (isInDirectory(FilterPackageService.FILTER_DIR, f) && f.delete()) {
                        if (FilterPackageService.VERBOSE_LOGGING) {
                            Log.v(TAG, f.getName().substring(f.getName().length() - 9)
                                    + " is deleted.");
                        }
                    } else {
                        if (FilterPackageService.VERBOSE_LOGGING) {
                            Log.v(TAG, f.getName().substring(f.getName().length() - 9)
                                    + " isn't deleted.");
                        }
                    }

                    // A name without .so has no signature file removed.
                    pos = c.getString(1 /* "filename" */).lastIndexOf(".so");

                    if (pos != -1) {
                        s = c.getString(1 /* "filename" */).substring(0, pos) + ".sig";
                        f = new File(FilterPackageService.FILTER_DIR + "/" + s);
                        if (isInDirectory(FilterPackageService.FILTER_DIR, f) && f.delete()) {
                            if (FilterPackageService.VERBOSE_LOGGING) {
                                Log.v(TAG, f.getName().substring(f.getName().length() - 9)
                                        + " is deleted.");
                            }
                        } else {
                            if (FilterPackageService.VERBOSE_LOGGING) {
                                Log.v(TAG, f.getName().substring(f.getName().length() - 9)
                                        + " isn't deleted,");
                            }
                        }
                    }

                    // The same name is removed from the 64-bit directory; if the file is absent,
                    // delete just fails and the miss is logged.
                    f = new File(FilterPackageService.FILTER_64_DIR + "/" + c.getString(1));

                    if (isInDirectory(FilterPackageService.FILTER_64_DIR, f) && f.delete()) {
                        if (FilterPackageService.VERBOSE_LOGGING) {
                            Log.v(TAG, f.getName().substring(f.getName().length() - 9)
                                    + " is deleted.");
                        }
                    } else {
                        if (FilterPackageService.VERBOSE_LOGGING) {
                            Log.v(TAG, f.getName().substring(f.getName().length() - 9)
                                    + " isn't deleted.");
                        }
                    }

                    pos = c.getString(1 /* "filename" */).lastIndexOf(".so");

                    if (pos != -1) {
                        s = c.getString(1 /* "filename" */).substring(0, pos) + ".sig";
                        f = new File(FilterPackageService.FILTER_64_DIR + "/" + s);
                        if (isInDirectory(FilterPackageService.FILTER_64_DIR, f) && f.delete()) {
                            if (FilterPackageService.VERBOSE_LOGGING) {
                                Log.v(TAG, f.getName().substring(f.getName().length() - 9)
                                        + " is deleted.");
                            }
                        } else {
                            if (FilterPackageService.VERBOSE_LOGGING) {
                                Log.v(TAG, f.getName().substring(f.getName().length() - 9)
                                        + " isn't deleted,");
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (c != null) {
                    c.close();
                }
            }

            removeFiles(FilterPackageService.iconUri, packageToBeDeleted);
            removeFiles(FilterPackageService.textureUri, packageToBeDeleted);
        }
    }
}
