/*
 * Creates and upgrades the SQLite schema used by SqliteUtil, which opens two database files,
 * "BoundDevice" and "Log"; onCreate gives each file both tables. getInstance offers a cached
 * writable database built from the first call's arguments, and later calls return that same
 * database whatever name they pass.
 */
package com.example.nightlamp.Data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.Nullable;

public class DatabaseHelper extends SQLiteOpenHelper {
    public final static String sql_bound_device = "create table BoundDevice(  BoundDeviceName text,  BoundDeviceMac text" + ")";
    public final static String sql_log = "create table Log(  LastDeviceName text,  LastDeviceMac text,  is_frist text" + ")";

    private static SQLiteDatabase mDatabase;
    private static DatabaseHelper instance;

    public DatabaseHelper(@Nullable Context context, @Nullable String name, @Nullable SQLiteDatabase.CursorFactory factory, int version) {
        // The version argument is not used: the schema version is always 2, so a version-1 file is
        // upgraded when it is opened.
        super(context.getApplicationContext(), name, factory, 2);
    }

    public static synchronized SQLiteDatabase getInstance(@Nullable Context context, @Nullable String name, @Nullable SQLiteDatabase.CursorFactory factory, int version) {
        if (instance == null) {
            instance = new DatabaseHelper(context.getApplicationContext(), name, factory, version);
        }

        if (mDatabase == null) {
            mDatabase = instance.getWritableDatabase();
        }
        return mDatabase;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(sql_bound_device);
        db.execSQL(sql_log);
    }

    /**
     * 升级新版本，在已有的版本上改动数据库
     *
     * @param oldVersion   老版本
     * @param newVersion   新版本
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Steps one version at a time. Opening a version-1 file runs one pass that adds is_frist,
        // while new files already have that column from sql_log.
        while (oldVersion < newVersion) {
            if (oldVersion == 1) {
                db.execSQL("alter table Log add column is_frist text");
            }
            oldVersion++;
        }
    }
}
