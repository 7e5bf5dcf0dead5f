/*
 * Checks SqliteUtil against an SQLite database under Robolectric: adding, renaming, deleting and
 * reading bound lamps, the last-lamp log, the first-run flag, and opening a database made at
 * version 1. The upgrade test first builds the old schema with a throwaway helper, then reads
 * through the app's code to check that the old row survives.
 */
package com.example.nightlamp.Data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.example.nightlamp.Lamp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Bound lamps, the last lamp's log, the first-run flag and the upgrade from version 1. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    private final Context c = RuntimeEnvironment.getApplication();

    @Rule
    public final Lamp.Reset reset = new Lamp.Reset();

    @Test
    public void boundLampsAddRenameDeleteRead() {
        SqliteUtil.BoundDevice_Add(c, "炫彩夜灯1", "a1b2c3d4");
        SqliteUtil.BoundDevice_Add(c, "炫彩夜灯2", "01020304");
        // Renames by the old name, as the later read by id shows.
        SqliteUtil.BoundDevice_ChangeName(c, "炫彩夜灯2", "卧室");
        SqliteUtil.LogDevice(c, "a1b2c3d4");
        assertEquals("a1b2c3d4", SqliteUtil.LogDevice_Read(c));
        assertTrue(SqliteUtil.BoundDevice_Read_IsRepeat(c, "a1b2c3d4"));

        SqliteUtil.BoundDevice_Delete(c, "a1b2c3d4");
        // Deleting the logged lamp also clears the log, while the other lamp stays.
        assertEquals("deleting the last lamp clears its log", "", SqliteUtil.LogDevice_Read(c));
        assertFalse(SqliteUtil.BoundDevice_Read_IsRepeat(c, "a1b2c3d4"));
        assertEquals("卧室", SqliteUtil.BoundDevice_ReadName(c, "01020304"));
        // The old name is no longer found once the rename is done.
        assertFalse(SqliteUtil.BoundDevice_ReadName_IsRepeat(c, "炫彩夜灯2"));
        SqliteUtil.BoundDevice_Read(c);
        assertEquals(1, Variables.BoundDeviceData.size());
        assertEquals("卧室", Variables.BoundDeviceData.get(0).getDeviceName());
        assertEquals("01020304", Variables.BoundDeviceData.get(0).getDeviceMacAddres());
    }

    @Test
    public void firstRunFlagAndUpgradeFromVersion1() {
        // A helper at version 1 on the same Log database builds the old schema, whose Log table
        // has no is_frist column.
        SQLiteOpenHelper v1 = new SQLiteOpenHelper(c, "Log", null, 1) {
            public void onCreate(SQLiteDatabase db) {
                db.execSQL(DatabaseHelper.sql_bound_device);
                db.execSQL("create table Log(  LastDeviceName text,  LastDeviceMac text)");
            }

            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        ContentValues row = new ContentValues();
        row.put("LastDeviceMac", "a1b2c3d4");
        v1.getWritableDatabase().insert("Log", null, row);
        v1.close();

        // Reading through SqliteUtil opens the database with the app's helper, which upgrades it,
        // and the old row must still be there.
        assertEquals("the old log survives the upgrade", "a1b2c3d4", SqliteUtil.LogDevice_Read(c));
        SQLiteDatabase db = new DatabaseHelper(c, "Log", null, 0).getReadableDatabase();
        assertEquals(2, db.getVersion());
        Cursor cursor = db.query("Log", null, null, null, null, null, null);
        assertTrue("is_frist added", cursor.getColumnIndex("is_frist") >= 0);
        cursor.close();
        db.close();

        // The first read returns false and every later read returns true, so the read itself
        // records that the first run happened.
        assertFalse("first run", SqliteUtil.LogDevice_Read_is_first(c));
        assertTrue(SqliteUtil.LogDevice_Read_is_first(c));
        assertTrue(SqliteUtil.LogDevice_Read_is_first(c));
    }
}
