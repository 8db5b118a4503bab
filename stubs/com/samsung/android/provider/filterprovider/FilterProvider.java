/*
 * Stand-in for the content provider of the separate filter provider app, which the camera reads.
 * It keeps, in SQLite, just the tables, URIs and columns that the filter installer inserts,
 * queries and deletes; a row inserted with package_name gets that package's package_id.
 */
package com.samsung.android.provider.filterprovider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class FilterProvider extends ContentProvider {
    private static final String AUTHORITY = "com.samsung.android.provider.filterprovider";
    /** Each table's URI matches its index here. */
    private static final String[] TABLES = { "packages", "filters", "icons", "titles", "textures" };
    private static final int PACKAGE = 10, PACKAGE_FILTERS = 11, FILTER = 12;
    private static final String OF_PACKAGE = "package_id IN (SELECT _id FROM packages WHERE name = ?)";
    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        for (int i = 0; i < TABLES.length; i++) {
            sMatcher.addURI(AUTHORITY, TABLES[i], i);
        }
        sMatcher.addURI(AUTHORITY, "packages/*", PACKAGE);
        sMatcher.addURI(AUTHORITY, "packages/*/filters", PACKAGE_FILTERS);
        sMatcher.addURI(AUTHORITY, "filters/#", FILTER);
    }

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), "filters.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                String key = "_id INTEGER PRIMARY KEY AUTOINCREMENT, package_id INTEGER, package_name TEXT, ";
                db.execSQL("CREATE TABLE packages (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)");
                db.execSQL("CREATE TABLE filters (" + key + "name TEXT, filename TEXT, vendor TEXT,"
                        + " version TEXT, posx INTEGER, posy INTEGER, width INTEGER, height INTEGER,"
                        + " filter_type TEXT, handler TEXT)");
                db.execSQL("CREATE TABLE icons (" + key + "filename TEXT, filter_id INTEGER)");
                db.execSQL("CREATE TABLE titles (" + key + "filter_id INTEGER, country TEXT, title TEXT,"
                        + " resource_name TEXT)");
                db.execSQL("CREATE TABLE textures (" + key + "filename TEXT, filter_id INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int table = sMatcher.match(uri);
        if (table < 0 || table >= TABLES.length) {
            return null;
        }
        SQLiteDatabase db = mHelper.getWritableDatabase();
        if (values.containsKey("package_name")) {
            values.put("package_id", DatabaseUtils.longForQuery(db,
                    "SELECT _id FROM packages WHERE name = ?",
                    new String[] { values.getAsString("package_name") }));
        }
        return ContentUris.withAppendedId(uri, db.insert(TABLES[table], null, values));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteDatabase db = mHelper.getReadableDatabase();
        int table = sMatcher.match(uri);
        if (table == PACKAGE_FILTERS) {
            return db.query("filters", projection, OF_PACKAGE,
                    new String[] { uri.getPathSegments().get(1) }, null, null, sortOrder);
        }
        if (table < 0 || table >= TABLES.length) {
            return null;
        }
        return db.query(TABLES[table], projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        switch (sMatcher.match(uri)) {
        case FILTER:
            return db.delete("filters", "_id = ?", new String[] { uri.getLastPathSegment() });
        case PACKAGE: {
            String[] name = { uri.getLastPathSegment() };
            int count = 0;
            for (int i = 1; i < TABLES.length; i++) {
                count += db.delete(TABLES[i], OF_PACKAGE, name);
            }
            return count + db.delete("packages", "name = ?", name);
        }
        default:
            return 0;
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
