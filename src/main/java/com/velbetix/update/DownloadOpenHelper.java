/*
 * Creates and opens a SQLite database whose downloadlog table stores an app name, version, thread
 * id and downloaded size in each row. The table is created only when the database file is first
 * made.
 */
package com.velbetix.update;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DownloadOpenHelper extends SQLiteOpenHelper{

    final String CREATE_TABLE_SQL = "create table downloadlog(id integer primary key autoincrement , appname, version, threadid, downloadsize)";
    public DownloadOpenHelper(Context context, String name,
            SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A version change only logs both numbers, so the schema and rows stay as they are.
        System.out.println("------onUpdate called-------"
            + oldVersion + "------" + newVersion);

    }
}
