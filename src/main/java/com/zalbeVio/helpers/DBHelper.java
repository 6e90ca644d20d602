/*
 * Wraps a local SQLite database with three tables: SP holds one row per ZalbeVio with its file
 * paths, fingerprint and pending HTTP request type, while SPHASHTAGS and SPTAGS hold name lists
 * searched by substring. Callers must call open before any other method, since every query goes
 * through the db field, and call close when done. The inner SQLiteOpenHelper creates the schema or
 * upgrades it. Deletion takes two steps: tempDelete marks a row with request type DELETE, so
 * getDeleteShas reports it and the listing queries skip it, and permaDelete then removes the row.
 */
package com.zalbeVio.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.zalbeVio.events.BusProvider;
import com.zalbeVio.events.UpdateSPOTSEvent;
import com.zalbeVio.models.ZalbeVio;
import com.zalbeVio.utils.Log;

import java.util.ArrayList;
import java.util.List;

public class DBHelper {

    /**
     * Column names used by all three table schemas and by getInsertContentValues; _id is the key
     * column name that Android's CursorAdapter requires.
     */
    public static final String KEY_ID = "_id";
    public static final String KEY_CREATION_DATE = "creation_date";
    public static final String KEY_DURATION = "duration";
    public static final String KEY_FILE_PATH = "file_path";
    public static final String KEY_FILE_SIZE_BYTES = "file_size_bytes";
    public static final String KEY_FINGERPRINT = "fingerprint";
    public static final String KEY_HTTP_REQUEST_TYPE = "http_request_type";
    public static final String KEY_THUMBNAIL_IMAGE_PATH = "thumbnail_image_path";
    public static final String KEY_NAME = "name";

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored version as
     * oldVersion.
     */
    private static final int DB_VERSION = 2;

    private static final String DATABASE_NAME = "SPDB";

    private static final String SP_TABLE = "SP";

    private static final String SP_HASHTAGS_TABLE = "SPHASHTAGS";

    private static final String SP_TAGS_TABLE = "SPTAGS";

    /**
     * In SQLite a STRING column type gets NUMERIC affinity, not TEXT, so a value that looks like a
     * number, such as a duration "1500", is stored as a number.
     */
    private static final String SP_TABLE_CREATE = "create table if not exists SP("
            + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT ,"
            + KEY_CREATION_DATE + " INTEGER,"
            + KEY_DURATION + " STRING, "
            + KEY_FILE_PATH + " TEXT,"
            + KEY_FILE_SIZE_BYTES + " INTEGER, "
            + KEY_FINGERPRINT + " STRING, "
            + KEY_HTTP_REQUEST_TYPE + " STRING, "
            + KEY_THUMBNAIL_IMAGE_PATH + " TEXT, "
            + KEY_NAME + " STRING "
            + ")";

    private static final String SP_HASHTAG_TABLE_CREATE = "create table if not exists SPHASHTAGS("
            + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT ,"
            + KEY_NAME + " STRING "
            + ")";


    private static final String SP_TAG_TABLE_CREATE = "create table if not exists SPTAGS("
            + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT ,"
            + KEY_NAME + " STRING "
            + ")";

    /**
     * db stays null until open is called, and close and every query method use it directly.
     */
    private final Context context;
    private MyCreateOpenHelper createOpenHelper;
    private SQLiteDatabase db;

    public DBHelper(Context context) {
        this.context = context;
        createOpenHelper = new MyCreateOpenHelper(context);
    }

    /**
     * getWritableDatabase creates or upgrades the database file on first use and throws if the
     * file cannot be opened for writing.
     */
    public DBHelper open() throws SQLException {
        db = createOpenHelper.getWritableDatabase();
        return this;
    }

    public SQLiteDatabase getDb() {
        return db;
    }

    public void close() {
        db.close();
    }

    public long insertToSPTable(ZalbeVio zalbeVio) {
        ContentValues contentValues = getInsertContentValues(zalbeVio);
        // Stays -1 for a null zalbeVio, and db.insert also returns -1 on failure.
        long result = -1;
        if (contentValues != null) {
            result = db.insert(SP_TABLE, null, contentValues);
        }
        // The event is posted even when nothing was inserted, so listeners refresh after every
        // call.
        BusProvider.sharedInstance().post(new UpdateSPOTSEvent());
        return result;
    }

    public boolean isSPExists(String sha) {
        String where = KEY_FINGERPRINT + "=?";
        // String.valueOf turns a null sha into the text "null", so a null argument matches only
        // rows whose fingerprint is that literal text.
        Cursor queryCursor = db.query(SP_TABLE, null, where, new String[]{String.valueOf(sha)}, null, null, null);
        boolean isExist = false;
        // The cursor is closed on both the found and the not-found path before the result is
        // returned.
        if (queryCursor != null && queryCursor.getCount() > 0 && queryCursor.moveToFirst()) {
            isExist = true;
        }
        if (queryCursor != null) {
            queryCursor.close();
        }
        return isExist;
    }

    public Cursor getAllExceptDelete() {
        // The IS NULL branch is needed because comparing NULL with != gives NULL in SQL, which
        // would drop rows that have no request type; rows come oldest first by creation_date.
        String where = KEY_HTTP_REQUEST_TYPE + " != \"DELETE\" OR " + KEY_HTTP_REQUEST_TYPE + " IS NULL";
        return db.query(SP_TABLE, null, where, null, null, null, KEY_CREATION_DATE + " ASC");
    }

    public List<String> getSyncShas() {
        // Uses the same filter as getAllExceptDelete but returns only fingerprints, so a row
        // without a fingerprint adds null to the list.
        String where = KEY_HTTP_REQUEST_TYPE + " != \"DELETE\" OR " + KEY_HTTP_REQUEST_TYPE + " IS NULL";
        Cursor c = db.query(SP_TABLE, new String[]{KEY_FINGERPRINT}, where, null, null, null, null);
        List<String> shas = new ArrayList<>();
        if (c != null) {
            while (c.moveToNext()) {
                shas.add(c.getString(c.getColumnIndex(KEY_FINGERPRINT)));
            }
            c.close();
        }
        return shas;
    }

    public void saveHashTags(List<String> hashTags) {
        for (String hashTag : hashTags) {
            ContentValues cv = new ContentValues();
            cv.put(KEY_NAME, hashTag);
            // Matching ignores case, so with "Cat" stored, "cat" is skipped; repeats inside the
            // same list are also skipped, because each insert is visible to the next check.
            if (!isDataAlreadyInDBorNot(SP_HASHTAGS_TABLE, KEY_NAME, hashTag)) {
                db.insert(SP_HASHTAGS_TABLE, null, cv);
            }
        }
    }

    public void saveTags(List<String> tagsList) {
        for (String tag : tagsList) {
            ContentValues cv = new ContentValues();
            cv.put(KEY_NAME, tag);
            if (!isDataAlreadyInDBorNot(SP_TAGS_TABLE, KEY_NAME, tag)) {
                db.insert(SP_TAGS_TABLE, null, cv);
            }
        }
    }

    public boolean isDataAlreadyInDBorNot(String tableName,
                                          String dbField, String fieldValue) {
        // Table and column names are joined into the SQL text, so these arguments must be
        // identifiers; only the value is bound as a parameter.
        String query = "Select * from " + tableName + " where " + dbField
                + " = ? COLLATE NOCASE";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(fieldValue)});
        if (cursor.getCount() <= 0) {
            cursor.close();
            return false;
        }
        cursor.close();
        return true;
    }

    public Cursor getTags(String term) {
        // Matches the term anywhere in the name, ignoring case: "ca" finds "Cat" and "Pecan", an
        // empty term returns every row, and % or _ inside the term act as wildcards.
        return db.query(SP_TAGS_TABLE, new String[]{KEY_ID, KEY_NAME}, KEY_NAME + " like ? COLLATE NOCASE",
                new String[]{"%" + term + "%"}, null, null, null);
    }

    public Cursor getHashTags(String term) {
        return db.query(SP_HASHTAGS_TABLE, new String[]{KEY_ID, KEY_NAME}, KEY_NAME + " like ? COLLATE NOCASE",
                new String[]{"%" + term + "%"}, null, null, null);
    }

    public List<String> getDeleteShas() {
        // Rows with a null request type never match this equality, so only rows marked by
        // tempDelete are returned.
        String where = KEY_HTTP_REQUEST_TYPE + " == \"DELETE\"";
        Cursor c = db.query(SP_TABLE, new String[]{KEY_FINGERPRINT}, where, null, null, null, null);
        List<String> shas = new ArrayList<>();
        if (c != null) {
            while (c.moveToNext()) {
                shas.add(c.getString(c.getColumnIndex(KEY_FINGERPRINT)));
            }
            c.close();
        }
        return shas;
    }

    public ZalbeVio getSPByFingerPrint(String sha) {
        String where = KEY_FINGERPRINT + "=?";
        ZalbeVio zalbeVio = null;
        try {
            Cursor queryCursor = db.query(SP_TABLE, null, where, new String[]{String.valueOf(sha)}, null, null, null);
            // Only the first matching row is read, and ZalbeVio.getFromCursor builds the object
            // from the cursor's current row; a query error is logged and the method returns null.
            if (queryCursor.moveToFirst()) {
                zalbeVio = ZalbeVio.getFromCursor(queryCursor, context);
            }
            queryCursor.close();
        } catch (SQLiteException e) {
            Log.d(e);
        }
        return zalbeVio;
    }

    public ZalbeVio getSPFromId(long id) {
        // id is a long, so joining it into the where clause can only produce a number.
        String where = KEY_ID + "=" + id;
        ZalbeVio zalbeVio = null;
        try {
            Cursor queryCursor = db.query(SP_TABLE, null, where, null, null, null, null);
            if (queryCursor.moveToFirst()) {
                zalbeVio = ZalbeVio.getFromCursor(queryCursor, context);
            }
            queryCursor.close();
        } catch (SQLiteException e) {
            Log.d(e);
        }
        return zalbeVio;
    }

    /**
     * The update count is not checked, so an id with no row still returns true; only an
     * SQLiteException gives false.
     */
    public boolean tempDelete(long id) {
        ContentValues cv = new ContentValues();
        cv.put(KEY_HTTP_REQUEST_TYPE, "DELETE");
        String where = KEY_ID + "=" + id;
        boolean result = true;
        try {
            db.update(SP_TABLE, cv, where, null);
        } catch (SQLiteException se) {
            Log.d(se);
            result = false;
        }
        return result;
    }

    /**
     * Removes the corresponding SP from the internal SQLite database only. Files in the storage are not deleted.
     *
     * @param id the database record id
     * @return false if the delete failed, true otherwise
     */
    public boolean permaDelete(long id) {
        // As in tempDelete, an id that matches no row still counts as success.
        String where = KEY_ID + "=" + id;
        boolean result = true;
        try {
            db.delete(SP_TABLE, where, null);
        } catch (SQLiteException se) {
            Log.d(se);
            result = false;
        }
        return result;
    }

    private ContentValues getInsertContentValues(ZalbeVio zalbeVio) {

        // Null or empty fields are left out, so their columns get SQL NULL, since no defaults are
        // declared; duration and file size are stored as decimal strings, e.g. 1500 becomes
        // "1500".
        if (zalbeVio == null) {
            return null;
        }

        ContentValues contentValues = new ContentValues();

        if (zalbeVio.getCreationTimeInMillis() != null) {
            contentValues.put(KEY_CREATION_DATE, zalbeVio.getCreationTimeInMillis());
        }
        if (zalbeVio.getDuration() != null) {
            contentValues.put(KEY_DURATION, Long.toString(zalbeVio.getDuration()));
        }
        if (zalbeVio.getFile() != null) {
            contentValues.put(KEY_FILE_PATH, zalbeVio.getFile().getAbsolutePath());
        }
        if (zalbeVio.getFileSizeBytes() != null) {
            contentValues.put(KEY_FILE_SIZE_BYTES, Long.toString(zalbeVio.getFileSizeBytes()));
        }

        if (!TextUtils.isEmpty(zalbeVio.getFingerprint())) {
            contentValues.put(KEY_FINGERPRINT, zalbeVio.getFingerprint());
        }
        if (!TextUtils.isEmpty(zalbeVio.getHttpRequestType())) {
            contentValues.put(KEY_HTTP_REQUEST_TYPE, zalbeVio.getHttpRequestType());
        }
        if (zalbeVio.getThumbImage() != null) {
            contentValues.put(KEY_THUMBNAIL_IMAGE_PATH, zalbeVio.getThumbImage().getAbsolutePath());
        }
        if (!TextUtils.isEmpty(zalbeVio.getName())) {
            contentValues.put(KEY_NAME, zalbeVio.getName());
        }

        return contentValues;
    }

    /**
     * SQLiteOpenHelper calls onCreate only when the database file does not exist yet, and
     * onUpgrade when the stored version is lower than DB_VERSION.
     */
    private class MyCreateOpenHelper extends SQLiteOpenHelper {

        public MyCreateOpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(SP_TABLE_CREATE);
            db.execSQL(SP_HASHTAG_TABLE_CREATE);
            db.execSQL(SP_TAG_TABLE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            // Upgrading from version 1 adds the two name tables, and IF NOT EXISTS makes this
            // harmless if they are already there.
            switch (oldVersion) {
                case 1:
                    db.execSQL(SP_HASHTAG_TABLE_CREATE);
                    db.execSQL(SP_TAG_TABLE_CREATE);
                    break;
                case 2:
                    break;
            }
        }
    }

}
