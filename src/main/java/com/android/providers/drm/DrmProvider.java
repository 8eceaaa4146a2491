/*
 * Serves a SQLite database of DRM media rows and one clock stamp table through content Uris whose
 * first path segment is the table name and whose optional second segment is a row id. Queries and
 * plain updates go straight to that table, with the id turned into an extra _id=? condition.
 * Inserting into a media table also creates an empty file in the app's files folder and records
 * its path in _data, and openFile later opens that path through openFileHelper. A bulk_update_
 * prefix on the table switches update to a per-path rewrite of the existence column.
 */
package com.android.providers.drm;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The DRM database at authority "drm": the media collections images, audio, video and jar, and the
 * stamp table that holds the DRM clock.
 */
public class DrmProvider extends ContentProvider {

    /**
     * The four collections that share one column layout; onCreate builds one table per entry, and
     * insert gives only these tables a backing file.
     */
    private static final List<String> MEDIA_TABLES = Arrays.asList("images", "audio", "video", "jar");
    /**
     * For bulk_update_images, update strips these 12 characters and runs the per-path update on
     * images.
     */
    private static final String BULK_UPDATE_PREFIX = "bulk_update_";

    private SQLiteOpenHelper mOpenHelper;

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, "drm.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            for (String table : MEDIA_TABLES) {
                db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " _data TEXT, existence TEXT, title TEXT, mime_type TEXT)");
            }
            db.execSQL("CREATE TABLE stamp (_id INTEGER PRIMARY KEY AUTOINCREMENT, time_stamp INTEGER,"
                    + " clock_stamp INTEGER, timezone_stamp INTEGER, network_sync TEXT,"
                    + " time_differential INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return mOpenHelper.getReadableDatabase().query(table(uri), projection,
                where(uri, selection), whereArgs(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        // Works on a copy, so setting _data below leaves the caller's values as they were.
        values = new ContentValues(values);
        if (MEDIA_TABLES.contains(table)) {
            try {
                // Any _data the caller gave is replaced by a new empty file named after the table;
                // openFile opens this path, which is how content gets written into the row. If the
                // file can't be made, no row is inserted.
                values.put("_data", File.createTempFile(table, null, getContext().getFilesDir()).getPath());
            } catch (IOException e) {
                return null;
            }
        }
        long id = mOpenHelper.getWritableDatabase().insert(table, null, values);
        // SQLiteDatabase.insert returns -1 on failure, such as a column the table lacks, and the
        // caller then gets null instead of a row Uri.
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    /**
     * Updates the rows that the Uri names, or, for bulk_update_<table>, gives each row whose _data is
     * the i-th of the "_data" list the i-th of the "existence" list.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        String table = table(uri);
        if (!table.startsWith(BULK_UPDATE_PREFIX)) {
            return db.update(table, values, where(uri, selection), whereArgs(uri, selectionArgs));
        }
        table = table.substring(BULK_UPDATE_PREFIX.length());
        // Both lists are matched by position, so existence needs at least as many entries as
        // _data.
        ArrayList<String> paths = values.getStringArrayList("_data");
        ArrayList<String> existence = values.getStringArrayList("existence");
        int count = 0;
        // Each path is a separate update; a path matching no row adds 0 to the count, one matching
        // two rows adds 2.
        for (int i = 0; i < paths.size(); i++) {
            ContentValues row = new ContentValues(1);
            row.put("existence", existence.get(i));
            count += db.update(table, row, "_data=?", new String[] {paths.get(i)});
        }
        return count;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return openFileHelper(uri, mode);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("delete " + uri);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private static String table(Uri uri) {
        // The segment is used as the table name as it stands, so the Uri needs at least one path
        // segment.
        return uri.getPathSegments().get(0);
    }

    private static String where(Uri uri, String selection) {
        return uri.getPathSegments().size() > 1 ? DatabaseUtils.concatenateWhere(selection, "_id=?") : selection;
    }

    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        return uri.getPathSegments().size() > 1
                ? DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {uri.getLastPathSegment()})
                : selectionArgs;
    }
}
