/*
 * Checks the report queue database under Robolectric. Each test opens a database handle before it
 * runs and closes it afterwards. Sessions from session() are inserted, and single columns are read
 * back through queryReports. The tests check that logs and crashes are stored as JSON arrays that
 * keep earlier items. They also check that a null app id, an unknown row or a repeated delete
 * fails, and that calling the helper's upgrade empties the queue while leaving it usable.
 */
package com.bravotra.sdk;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bravotra.sdk.reporting.ReportDatabase;
import com.bravotra.sdk.reporting.ReportSession;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ReportDatabaseTest {

    /**
     * Opened in open() and closed in close(), so every test method works on its own handle.
     */
    private ReportDatabase db;

    @Before
    public void open() {
        // The tests keep whatever open() returns and use that object, not the one just
        // constructed.
        db = new ReportDatabase(RuntimeEnvironment.getApplication()).open();
    }

    @After
    public void close() {
        db.close();
    }

    /**
     * Fills every session field except appId, which the caller picks; passing null is how the
     * second test makes an insert fail.
     */
    private static ReportSession session(String appId) {
        ReportSession session = new ReportSession();
        session.appId = appId;
        session.appName = "Happy Miners";
        session.appVer = "1.0";
        session.sdkVer = "4.1";
        session.ua = "Mozilla/5.0";
        session.platform = "android";
        return session;
    }

    /**
     * Reads one column of the first queued report and needs at least one row: on an empty cursor
     * moveToFirst leaves no current row, so getString would throw.
     */
    private String column(String name) {
        Cursor c = db.queryReports();
        c.moveToFirst();
        String value = c.getString(c.getColumnIndex(name));
        c.close();
        return value;
    }

    @Test
    public void reportIsStoredQueriedAppendedAndDeleted() throws Exception {
        // The returned row id must equal the _id column, and it is the key every later append and
        // delete uses.
        long row = db.insertReport(session("app-1"));
        Cursor c = db.queryReports();
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("app-1", c.getString(c.getColumnIndex("report_session_APP_ID")));
        assertEquals(row, c.getLong(c.getColumnIndex("_id")));
        c.close();

        // Each appended object becomes an element of a JSON array, so one log reads back as a
        // one-element array string.
        assertTrue(db.appendLog(row, new JSONObject().put("msg", "start")));
        assertTrue(db.appendCrash(row, new JSONObject().put("crash", "npe")));
        assertEquals("[{\"msg\":\"start\"}]", column("logs_array"));
        assertEquals("[{\"crash\":\"npe\"}]", column("crashes_array"));
        assertTrue(db.deleteReport(row));
        assertEquals(0, db.queryReports().getCount());
    }

    @Test
    public void appendsKeepEarlierItemsAndMissingFieldsOrRowsFail() throws Exception {
        // A session with a null appId is refused with -1 instead of a row id.
        assertEquals(-1, db.insertReport(session(null)));
        long row = db.insertReport(session("app-1"));
        // The second crash is added after the first rather than replacing it, which gives the
        // two-element array checked below.
        db.appendCrash(row, new JSONObject().put("n", 1));
        assertTrue(db.appendCrash(row, new JSONObject().put("n", 2)));
        assertEquals("[{\"n\":1},{\"n\":2}]", column("crashes_array"));

        // row + 1 names a row that was never inserted, so both appends return false.
        assertFalse(db.appendLog(row + 1, new JSONObject()));
        assertFalse(db.appendCrash(row + 1, new JSONObject()));
        assertTrue(db.deleteReport(row));
        // A delete of an already removed row returns false.
        assertFalse(db.deleteReport(row));

        // a schema upgrade drops the queue and makes it anew
        db.insertReport(session("app-2"));
        // dbHelper and database are private fields reached by reflection; calling onUpgrade from 1
        // to 2 runs the upgrade path without a real version change.
        SQLiteOpenHelper helper = ReflectionHelpers.getField(db, "dbHelper");
        helper.onUpgrade(ReflectionHelpers.<SQLiteDatabase>getField(db, "database"), 1, 2);
        assertEquals(0, db.queryReports().getCount());
        // A positive id after the upgrade shows the same open handle can still insert into the
        // recreated table.
        assertTrue(db.insertReport(session("app-3")) > 0);
    }
}
