/*
 * Stores how many bytes each download thread has fetched of an apk, in the downloadlog table of
 * download.db, keyed by app name and version, so a broken download can pick up where it stopped.
 * getData reads the thread-to-bytes map back, save inserts fresh rows, update rewrites the sizes
 * of rows already inserted, and delete drops every row of that app and version. Each method opens
 * its own database handle and closes it before returning, so no handle is shared between calls.
 */
package com.velbetix.update;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

/**
 * download progress of an apk (thread id -> bytes downloaded), kept in table downloadlog
 */
public class DownLoadSavePrg {

    private DownloadOpenHelper mOpenHelper;

    public DownLoadSavePrg(Context context) {
        mOpenHelper = new DownloadOpenHelper(context, "download.db", null, 1);
    }

    /**
     * Builds the map row by row: thread id to bytes downloaded. It comes back empty when nothing
     * is stored for this app and version. If one thread id had two rows, the one the cursor yields
     * last would win.
     */
    public Map<Integer, Integer> getData(String apkName, String version) {
        Map<Integer, Integer> data = new HashMap<Integer, Integer>();
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select threadid, downloadsize from downloadlog where appname=? and version=?",
                new String[] { apkName, version });
        while (cursor.moveToNext()) {
            data.put(cursor.getInt(0), cursor.getInt(1));
        }
        cursor.close();
        db.close();
        return data;
    }

    /**
     * Inserts one row per entry without looking for rows already there, so it belongs at the start
     * of a download, with update used for later progress.
     */
    public void save(String apkName, String version, Map<Integer, Integer> data) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        for (Map.Entry<Integer, Integer> entry : data.entrySet()) {
            db.execSQL("insert into downloadlog(appname, version, threadid, downloadsize) values(?,?,?,?)",
                    new Object[] { apkName, version, entry.getKey(), entry.getValue() });
        }
        db.close();
    }

    /**
     * Only changes rows that save already wrote. An entry whose thread id has no row matches
     * nothing and is dropped without error.
     */
    public void update(String apkName, String version, Map<Integer, Integer> data) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        for (Map.Entry<Integer, Integer> entry : data.entrySet()) {
            db.execSQL("update downloadlog set downloadsize=? where appname=? and version=? and threadid=?",
                    new Object[] { entry.getValue(), apkName, version, entry.getKey() });
        }
        db.close();
    }

    /**
     * Removes the rows of every thread for this app and version. After a finished download the
     * tests expect getData to come back empty.
     */
    public void delete(String apkName, String version) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        db.execSQL("delete from downloadlog where appname=? and version=?", new Object[] { apkName, version });
        db.close();
    }
}
