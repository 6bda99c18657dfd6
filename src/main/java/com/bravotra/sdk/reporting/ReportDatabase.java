/*
 * Stores report sessions as rows of an SQLite queue table. Each row holds session metadata plus
 * two text columns that hold JSON arrays, one for logs and one for crashes. open must run before
 * any other method, because only open sets the database field, and close releases it. insertReport
 * returns the new row id. appendLog and appendCrash use that id to read the row, add one item to
 * the matching array and write the row back. queryReports reads all queued rows, and deleteReport
 * removes one by id.
 */
package com.bravotra.sdk.reporting;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportDatabase {

    /**
     * When context is null, open returns null and database stays unset.
     */
    private Context context = null;
    private ReportDbHelper dbHelper;
    private SQLiteDatabase database;

    public ReportDatabase(final Context context) {
        this.context = context;
    }

    /**
     * Returns this so calls can be chained, or null when no context was given. Each call creates a
     * fresh helper, replacing the earlier reference.
     */
    public ReportDatabase open() throws SQLException {
        if (context == null) {
            return null;
        }
        dbHelper = new ReportDbHelper(context);
        database = dbHelper.getWritableDatabase();
        return this;
    }

    /**
     * Closing the helper also closes the database obtained from it. This does nothing if open
     * never created a helper.
     */
    public void close() {
        if (null != this.dbHelper) {
            this.dbHelper.close();
        }
    }

    /**
     * prepare() runs before any field is copied. The result is the new _id, or -1 if the insert
     * fails, for example when a not-null column gets a null field.
     */
    public long insertReport(final ReportSession reportSession) {
        reportSession.prepare();
        ContentValues contentValues = new ContentValues();
        contentValues.put("report_session_GUID", reportSession.guid);
        contentValues.put("report_session_START_TIME", reportSession.startTime);
        contentValues.put("report_session_UTC", reportSession.utc);

        contentValues.put("report_session_APP_ID", reportSession.appId);
        contentValues.put("report_session_APP_NAME", reportSession.appName);
        contentValues.put("report_session_APP_VER", reportSession.appVer);
        contentValues.put("report_session_SDK_VER", reportSession.sdkVer);
        contentValues.put("report_session_UA", reportSession.ua);
        contentValues.put("report_session_PLATFORM", reportSession.platform);
        contentValues.put("logs_array", reportSession.logsArray);
        contentValues.put("crashes_array", reportSession.crashesArray);

        return database.insert("reports12_queue", null, contentValues);
    }

    /**
     * The long id is joined straight into the where clause, so row 7 gives "_id=7". The result is
     * true only if at least one row was removed.
     */
    public boolean deleteReport(final long row) {
        return (database.delete("reports12_queue", "_id" + "=" + row, null) > 0);
    }

    /**
     * Returns every row, with _id last, in no specified order. It returns null if the query
     * throws. The caller must close the returned cursor.
     */
    public Cursor queryReports() {
        Cursor c = null;
        try {
            c = database.query("reports12_queue", new String[]{"report_session_GUID", "report_session_START_TIME", "report_session_UTC", "report_session_APP_ID", "report_session_APP_NAME", "report_session_APP_VER", "report_session_SDK_VER", "report_session_UA", "report_session_PLATFORM", "logs_array", "crashes_array", "_id"}, null, null, null, null, null, null);
        } catch (Exception e) {
            c = null;
        }
        return c;
    }

    /**
     * Performs a read-modify-write of logs_array. For example, stored [{"a":1}] plus {"b":2}
     * becomes [{"a":1},{"b":2}]. It returns false when no row has this id, when the stored text
     * fails to parse, or when the update changes no row.
     */
    public boolean appendLog(final long id, final JSONObject logitem) {
        boolean appendSuccess = false;
        Cursor c = database.query("reports12_queue", new String[]{"report_session_GUID", "report_session_START_TIME", "report_session_UTC", "report_session_APP_ID", "report_session_APP_NAME", "report_session_APP_VER", "report_session_SDK_VER", "report_session_UA", "report_session_PLATFORM", "logs_array", "crashes_array", "_id"}, "_id=" + id, null, null, null, null, null);
        if (c != null) {
            if (c.getCount() > 0) {
                if (c.moveToFirst()) {
                    String logsRaw = c.getString(c.getColumnIndex("logs_array"));
                    // A null value is treated as an empty array, so the first item starts a new
                    // list.
                    if (logsRaw == null) {
                        logsRaw = "[]";
                    }

                    try {
                        JSONArray json = new JSONArray(logsRaw);
                        if (json != null) {
                            json.put(logitem);
                            ContentValues args = new ContentValues();
                            args.put("logs_array", json.toString());
                            appendSuccess = database.update("reports12_queue", args, "_id" + "=" + id, null) > 0;
                        } else {
                            appendSuccess = false;
                        }
                    } catch (JSONException e) {
                        // On a parse failure the row is left unchanged and the result stays false.
                        e.printStackTrace();
                    }
                }
            }
            // The cursor is closed whether or not a row was found.
            c.close();
        }

        return appendSuccess;
    }

    /**
     * Works the same way as appendLog, but on crashes_array only. Each append rewrites just its
     * own column.
     */
    public boolean appendCrash(final long id, final JSONObject crashitem) {
        boolean appendSuccess = false;
        Cursor c = database.query("reports12_queue", new String[]{"report_session_GUID", "report_session_START_TIME", "report_session_UTC", "report_session_APP_ID", "report_session_APP_NAME", "report_session_APP_VER", "report_session_SDK_VER", "report_session_UA", "report_session_PLATFORM", "logs_array", "crashes_array", "_id"}, "_id=" + id, null, null, null, null, null);
        if (c != null) {
            if (c.getCount() > 0) {
                if (c.moveToFirst()) {
                    String crashesRaw = c.getString(c.getColumnIndex("crashes_array"));
                    if (crashesRaw == null) {
                        crashesRaw = "[]";
                    }

                    try {
                        JSONArray json = new JSONArray(crashesRaw);
                        if (json != null) {
                            json.put(crashitem);
                            ContentValues args = new ContentValues();
                            args.put("crashes_array", json.toString());
                            appendSuccess = database.update("reports12_queue", args, "_id" + "=" + id, null) > 0;
                        } else {
                            appendSuccess = false;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            c.close();
        }

        return appendSuccess;
    }

    /**
     * Opens the reports12_db file at schema version 1 and creates the queue table on first use.
     */
    private static class ReportDbHelper extends SQLiteOpenHelper {

        ReportDbHelper(final Context context) {
            super(context, "reports12_db", null, 1);
        }

        @Override
        public void onCreate(final SQLiteDatabase db) {
            // The autoincrement _id supplies the ids that insertReport returns and the other
            // methods take. report_session_UTC is the only data column that allows null.
            db.execSQL("create table reports12_queue (_id integer primary key autoincrement, "
                    + "report_session_GUID text not null,"
                    + "report_session_START_TIME text not null,"
                    + "report_session_UTC long,"
                    + "report_session_APP_ID text not null,"
                    + "report_session_APP_NAME text not null,"
                    + "report_session_APP_VER text not null,"
                    + "report_session_SDK_VER text not null,"
                    + "report_session_UA text not null,"
                    + "report_session_PLATFORM text not null,"
                    + "logs_array text not null,"
                    + "crashes_array text not null"
                    + ");");
        }

        @Override
        public void onUpgrade(final SQLiteDatabase db, int oldVersion, int newVersion) {
            // An upgrade discards every queued report, then recreates the empty table.
            db.execSQL("DROP TABLE IF EXISTS reports12_queue");
            onCreate(db);
        }
    }
}
