/*
 * Moves filter package installs and removals off the main thread. onStartCommand turns each
 * package-added or package-removed intent into a Message that carries the data URI string and an
 * action code. It posts that message to a ServiceHandler running on a background HandlerThread
 * created in onCreate. The handler checks that the filter provider application is not disabled,
 * strips the package prefix and passes the name to FilterInstaller or FilterUninstaller. The
 * latest start id is kept in mStartId so either side can stop the service, and onDestroy lets
 * queued messages drain before the looper ends.
 */
package com.samsung.android.app.filterinstaller;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

public class FilterPackageService extends Service {
    /**
     * FilterUninstaller broadcasts this action after it removes a package's files and provider
     * rows.
     */
    static final String ACTION_FILTER_CHANGED = "com.samsung.android.action.DOWNFILTER_CHANGED";
    /**
     * These directories hold the downloaded filter libraries (32-bit and 64-bit), resources and
     * textures under the data partition; the static block assigns them.
     */
    static final String FILTER_DIR, FILTER_64_DIR, DRAWABLE_DIR, TEXTURE_DIR;

    static final String APK_ASSET_LIB_DIR = "so";
    static final String APK_ASSET_LIB64_DIR = "so_arm64";
    static final String APK_ASSET_TEXTURE_DIR = "tex";
    static final String FILTER_PROVIDER_PKG = "com.samsung.android.provider.filterprovider";
    /**
     * The static block builds every provider URI from FILTER_PROVIDER_PKG; FilterUninstaller
     * queries packagesUri, iconUri and textureUri.
     */
    static final Uri filtersUri, packagesUri, iconUri, titleUri, filtersUri_id, filtersUri_include_deleted, textureUri;
    /**
     * These action codes travel in Message.arg1, and onStartCommand only ever sets ACTION_ADDED or
     * ACTION_REMOVED.
     */
    private static final int ACTION_ADDED = 1;
    private static final int ACTION_CHANGED = 2;
    private static final int ACTION_REPLACED = 3;
    private static final int ACTION_REMOVED = 4;

    /**
     * The value is read once at class load, so a change to the FilterInstaller log level applies
     * only after the process restarts.
     */
    public static final boolean VERBOSE_LOGGING = Log.isLoggable("FilterInstaller", Log.VERBOSE);
    public static final String PRELOAD_FILTER_PACKAGE_NAME = "com.sec.android.filter";
    public static final String PRELOAD_FILTER_PACKAGE_NAME_FILTERPROVIDER = "com.samsung.android.provider.filterprovider";

    public static final String RESET_DB = "com.sec.android.filter.reset";
    public static final String TAG = "FilterInstaller";
    public static final int INDEX_VERSION = 3;
    /**
     * Each index is a position in FILTER_PROJECTION, for example INDEX_VERSION 3 matches VERSION,
     * the fourth entry.
     */
    public static final int INDEX_ID = 0;
    public static final int INDEX_EFFECT_NAME = 1;
    public static final int INDEX_FILE_NAME = 2;
    public static final int INDEX_VENDOR = 4;
    public static final int INDEX_TITLE = 5;
    public static final int INDEX_PACKAGE_NAME = 6;

    public static final String _ID = "_ID";
    public static final String EFFECT_NAME = "name";
    public static final String FILE_NAME = "filename";
    public static final String VERSION = "version";
    public static final String VENDOR = "vendor";
    public static final String TITLE = "title";
    public static final String DELETED = "deleted";
    public static final String PACKAGE_NAME = "package_name";
    public static final String ORDER = "filter_order";

    /**
     * The order must stay in step with the INDEX_ constants; DELETED and ORDER, at positions 7 and
     * 8, have no index constant.
     */
    public static final String[] FILTER_PROJECTION = new String[] { _ID, EFFECT_NAME, FILE_NAME,
        VERSION, VENDOR, TITLE, PACKAGE_NAME, DELETED, ORDER };

    /**
     * This is the start id of the latest onStartCommand; stopSelfResult with it stops the service
     * only if no later start has arrived.
     */
    private int mStartId;
    private ServiceHandler mServiceHandler;

    static {
        // If the data directory is /data, the library directory becomes /data/DownFilters/Lib.
        FILTER_DIR = Environment.getDataDirectory().getPath() + "/DownFilters/Lib";
        FILTER_64_DIR = Environment.getDataDirectory().getPath() + "/DownFilters/Lib64";
        DRAWABLE_DIR = Environment.getDataDirectory().getPath() + "/DownFilters/Res";
        TEXTURE_DIR = Environment.getDataDirectory().getPath() + "/DownFilters/Tex";
        filtersUri = Uri.parse("content://" + FILTER_PROVIDER_PKG + "/filters");
        filtersUri_include_deleted = Uri.parse("content://" + FILTER_PROVIDER_PKG
                + "/filters/include_deleted");
        filtersUri_id = Uri.parse("content://" + FILTER_PROVIDER_PKG + "/filters/#");
        packagesUri = Uri.parse("content://" + FILTER_PROVIDER_PKG + "/packages");
        iconUri = Uri.parse("content://" + FILTER_PROVIDER_PKG + "/icons");
        titleUri = Uri.parse("content://" + FILTER_PROVIDER_PKG + "/titles");
        textureUri = Uri.parse("content://" + FILTER_PROVIDER_PKG + "/textures");
    }

    /**
     * It returns null, so clients cannot bind, and work arrives only through startService.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * It drops the first eight characters, the length of "package:", so package:com.example.filter
     * gives com.example.filter. Null or empty input gives null, which handleMessage rejects.
     */
    private String removePackageColon(String packageUri) {
        if (TextUtils.isEmpty(packageUri)) {
            return null;
        }

        return packageUri.substring("package:".length());
    }

    @Override
    public void onCreate() {
        if (VERBOSE_LOGGING) {
            Log.v(TAG, "FilterPackageService.onCreate()");
        }
        // Background priority keeps file and provider work off the main thread that delivers
        // onStartCommand.
        HandlerThread thread = new HandlerThread("FilterPackageServiceHandler",
                Process.THREAD_PRIORITY_BACKGROUND);

        thread.start();

        // getLooper waits until the started thread has prepared its looper; it returns null only
        // when the thread is not alive.
        if (thread.getLooper() != null) {
            mServiceHandler = new ServiceHandler(thread.getLooper());

        } else {
            Log.e(TAG, "cannot get thread looper");
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // With START_STICKY the system restarts a killed service and redelivers a null intent, and
        // a null intent is answered with START_NOT_STICKY.
        int returnValue = Service.START_STICKY;

        if (intent == null) {
            returnValue = Service.START_NOT_STICKY;
            Log.d(TAG, "onStartCommand(null)");
        } else {

            String action = intent.getAction();
            Log.i(TAG, "FilterPackageService : " + action);

            // The id is overwritten on every start, so it always holds the most recent one.
            mStartId = startId;

            Message msg = mServiceHandler.obtainMessage();
            msg.obj = intent.getData().toString();
            // Only the added and removed actions reach the handler. Any other action, such as
            // changed or replaced from PackageIntentReceiver, just asks to stop the service.
            if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                msg.arg1 = ACTION_ADDED;
                mServiceHandler.sendMessage(msg);

            } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                msg.arg1 = ACTION_REMOVED;
                mServiceHandler.sendMessage(msg);
            } else {
                stopSelfResult(mStartId);
            }
        }
        return returnValue;
    }

    /**
     * The removal branch calls this; the service stops only if no start has arrived since mStartId
     * was recorded.
     */
    public void stopFilterInstaller() {
        stopSelfResult(mStartId);
    }

    @Override
    public void onDestroy() {
        if (VERBOSE_LOGGING) {
            Log.v(TAG, "FilterPackageService.onDestroy()");
        }
        // Messages already queued are still handled before the thread ends.
        mServiceHandler.getLooper().quitSafely();
    }

    /**
     * A single looper handles the messages one at a time in arrival order, so installs and
     * uninstalls of different packages never run at the same time.
     */
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (VERBOSE_LOGGING) {
                Log.v(TAG, "handleMessage " + msg.arg1);
            }

            PackageManager packageManager = getPackageManager();

            if (packageManager == null) {
                Log.e(TAG, "There is no packageManager returned");
                return;
            }

            // Only an explicit disabled state skips the work; both the default state and the
            // enabled state proceed.
            int filterProviderState = packageManager
                    .getApplicationEnabledSetting(FILTER_PROVIDER_PKG);

            if (filterProviderState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                Log.v(TAG, "FilterProvider application is not enabled");
                return;
            }

            String packageName = removePackageColon((String) msg.obj);

            if (packageName == null) {
                Log.e(TAG, "packageName is null");
                return;
            }

            switch (msg.arg1) {
            // Unlike the removal branch, this branch leaves the service running.
            case ACTION_ADDED: {
                FilterInstaller installer = new FilterInstaller(FilterPackageService.this,
                        packageName);
                installer.installFilters();
                break;
            }
            case ACTION_REMOVED: {
                FilterUninstaller uninstaller = new FilterUninstaller(FilterPackageService.this,
                        packageName);
                uninstaller.uninstallFilters();
                stopFilterInstaller();
                break;
            }
            // onStartCommand never posts any other code, so this branch is not reached from it.
            default:
                stopSelfResult(mStartId);
                break;
            }
        }
    }
}
