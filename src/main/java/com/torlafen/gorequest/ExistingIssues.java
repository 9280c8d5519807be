/*
 * SQLite store of submitted issues, one row per issue, keyed by an autoincrement _id and looked up
 * by the pair site plus displayid. insert adds a row with statuschanged set to "0". updateStatus
 * compares a new status with the stored one and sets statuschanged to "1" only when they differ;
 * statusChangedCount counts those rows and clearStatus resets one. getAll and getRecord return
 * cursors the caller must close, and the getX helpers read one column from the cursor's current
 * row, returning 0 or an empty string when the read fails.
 */
package com.torlafen.gorequest;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ExistingIssues extends SQLiteOpenHelper {
    private static final int SCHEMA_VERSION = 1;
    private static final String DATABASE_NAME = "gorequest.db";

    public ExistingIssues(Context context) {
        super(context, DATABASE_NAME, null, SCHEMA_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every column except _id is TEXT, including statuschanged, so the flag is stored and
        // compared as the strings "0" and "1".
        db.execSQL("create table issues (_id INTEGER PRIMARY KEY AUTOINCREMENT, displayid TEXT, url TEXT, site TEXT, status TEXT, statuschanged TEXT, topic TEXT, issuedate TEXT, location TEXT, thumbnail TEXT);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void insert(String displayId, String url, String site, String status, String topic, String issueDate, String location, String thumbnail) {
        ContentValues cv=new ContentValues();
        cv.put("displayid", displayId);
        cv.put("url", url);
        cv.put("site", site);
        cv.put("status", status);
        cv.put("statuschanged", "0");
        cv.put("topic", topic);
        cv.put("issuedate", issueDate);
        cv.put("location", location);
        cv.put("thumbnail", thumbnail);
        // The second argument names the column SQLite fills with NULL when the values are empty;
        // here all nine columns are always set.
        getWritableDatabase().insert("issues", "displayid", cv);
    }

    public void delete(long rowId) {
        String[] args={String.valueOf(rowId)};
        // Deletes by primary key; _ID matches _id because SQLite column names are
        // case-insensitive.
        getWritableDatabase().delete("issues", "_ID=?", args);
    }

    public boolean updateStatus(String site, String displayId, String status) {
        boolean didChange = false;
        String[] columns={"status"};
        String[] args={site, displayId};
        // Reads the stored status first. If no row matches, didChange stays false and the later
        // update affects no rows. Example: stored "Open" and new "Closed" set didChange.
        Cursor c = getReadableDatabase().query("issues", columns, "site=? and displayid=?", args, "", "", "");
        if (c.moveToFirst()) {
            String oldStatus = c.getString(0);
            if (!oldStatus.contentEquals(status)) {
                didChange = true;
            }
        }
        c.close();

        ContentValues values;
        // The flag is only ever set here, never cleared, so an issue stays flagged through later
        // identical updates until clearStatus resets it.
        if (didChange) {
            values = new ContentValues(2);
            values.put("status", status);
            values.put("statuschanged", "1");
        } else {
            values=new ContentValues(1);
            values.put("status", status);
        }
        try {
            getWritableDatabase().update("issues", values, "site=? and displayid=?", args);
        }
        catch (Exception e) {
        }
        return(didChange);
    }

    public void clearStatus(long rowId) {
        String[] args={String.valueOf(rowId)};
        ContentValues values=new ContentValues(1);
        values.put("statuschanged", "0");
        getWritableDatabase().update("issues", values, "_ID=?", args);
    }

    public int statusChangedCount() {
        // Counts the rows whose flag is the string "1", meaning issues with a status change not
        // yet cleared by clearStatus.
        Cursor c=getReadableDatabase().rawQuery("SELECT _id from issues where statuschanged=\"1\"", null);
        int i = c.getCount();
        c.close();
        return(i);
    }

    public Cursor getRecord(String site, String displayId) {
        String[] args={site, displayId};
        // A null column list selects every column; the caller must close the returned cursor.
        return(getReadableDatabase().query("issues", null, "site=? and displayid=?", args, "", "", ""));
    }

    public Cursor getAll() {
        // Newest rows come first because AUTOINCREMENT makes _id grow with each insert.
        return(getReadableDatabase().rawQuery("SELECT _id, displayid, url, site, status, topic, issuedate, location, thumbnail, statuschanged from issues ORDER BY _id DESC", null));
    }

    private int getInt(Cursor c, String colName) {
        int ret = 0;
        // Any exception, such as one from a missing column or a cursor that is not on a row, is
        // caught and the default 0 is returned.
        try {
            ret = c.getInt(c.getColumnIndex(colName));
        }
        catch (Exception e) {
        }
        return(ret);
    }

    private long getLong(Cursor c, String colName) {
        long ret = 0;
        try {
            ret = c.getInt(c.getColumnIndex(colName));
        }
        catch (Exception e) {
        }
        return(ret);
    }

    private String getString(Cursor c, String colName) {
        String ret = "";
        try {
            ret = c.getString(c.getColumnIndex(colName));
        }
        catch (Exception e) {
        }
        return(ret);
    }

    public long getId(Cursor c) {
        return(getLong(c, "_id"));
    }

    public String getDisplayId(Cursor c) {
        return(getString(c, "displayid"));
    }

    public String getURL(Cursor c) {
        return(getString(c, "url"));
    }

    public String getSite(Cursor c) {
        return(getString(c, "site"));
    }

    public String getStatus(Cursor c) {
        return(getString(c, "status"));
    }

    public String getTopic(Cursor c) {
        return(getString(c, "topic"));
    }

    public String getIssueDate(Cursor c) {
        return(getString(c, "issuedate"));
    }
    public String getLocation(Cursor c) {
        return(getString(c, "location"));
    }
    public String getThumbnailLocation(Cursor c) {
        return(getString(c, "thumbnail"));
    }
    public int getStatusChanged(Cursor c) {
        return(getInt(c, "statuschanged"));
    }

}
