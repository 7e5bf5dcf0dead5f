/*
 * Reads and writes two SQLite stores: a BoundDevice table listing bound devices by name and MAC,
 * and a Log table holding the last connected MAC and the is_frist first-run flag. Every method
 * builds a new DatabaseHelper for its file, opens it writable, runs one query or change and closes
 * it, so no connection stays open between calls. The static fields only hold the most recent
 * helper and database. BoundDevice_Read copies the table into Variables.BoundDeviceData, which the
 * BLE timer then ages.
 */
package com.example.nightlamp.Data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/*蓝牙绑定设备*/

public class SqliteUtil{
    private static DatabaseHelper BoundDeviceHelper;
    private static DatabaseHelper LogDeviceHelper;

    private static SQLiteDatabase BoundDevicedb;
    private static SQLiteDatabase LogDevicedb;

    /**
     * Inserts without checking for an existing MAC; BoundDevice_Read_IsRepeat and
     * BoundDevice_ReadName_IsRepeat tell whether a MAC or a name is already stored.
     */
    public static void BoundDevice_Add(Context applicationContext,String LastDeviceName, String LastDeviceMac){
        //创建数据库
        BoundDeviceHelper = new DatabaseHelper(applicationContext.getApplicationContext(),"BoundDevice",null,0);
        BoundDevicedb = BoundDeviceHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("BoundDeviceName",LastDeviceName);
        values.put("BoundDeviceMac", LastDeviceMac);
        BoundDevicedb.insert("BoundDevice",null,values);
        values.clear();
        BoundDevicedb.close();
    }

    /**
     * Matches on the current name rather than the MAC, so every row that has NowName is renamed.
     */
    public static void BoundDevice_ChangeName(Context applicationContext,String NowName, String ChangeName){
        //创建数据库
        BoundDeviceHelper = new DatabaseHelper(applicationContext.getApplicationContext(),"BoundDevice",null,0);
        BoundDevicedb = BoundDeviceHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("BoundDeviceName",ChangeName);
        BoundDevicedb.update("BoundDevice",values,"BoundDeviceName = ?",new String[]{NowName});
        values.clear();
        BoundDevicedb.close();
    }

    /**
     * Also clears the MAC in Log, so ConnectLog will not try to reconnect to a device that is
     * no longer bound. The row stays, as it carries the first-run flag.
     */
    public static void BoundDevice_Delete(Context applicationContext,String Mac){
        //创建数据库
        BoundDeviceHelper = new DatabaseHelper(applicationContext.getApplicationContext(),"BoundDevice",null,0);
        BoundDevicedb = BoundDeviceHelper.getWritableDatabase();
        LogDeviceHelper = new DatabaseHelper(applicationContext.getApplicationContext(),"Log",null,0);
        LogDevicedb = LogDeviceHelper.getWritableDatabase();
        BoundDevicedb.delete("BoundDevice",  "BoundDeviceMac = ?", new String[]{Mac});
        BoundDevicedb.close();
        ContentValues values = new ContentValues();
        values.put("LastDeviceMac", "");
        // Only Log rows whose MAC equals the deleted one are blanked; a Log entry for another
        // device is left as it is.
        LogDevicedb.update("Log", values, "LastDeviceMac = ?", new String[]{Mac});
        LogDevicedb.close();
    }

    /**
     * Returns true as soon as one row matches; the loop after that reads nothing.
     */
    public static boolean BoundDevice_Read_IsRepeat(Context applicationContext,String mac) {
        boolean b = false;
        BoundDeviceHelper = new DatabaseHelper(applicationContext.getApplicationContext(),"BoundDevice",null,0);
        BoundDevicedb = BoundDeviceHelper.getWritableDatabase();
        Cursor cursor = BoundDevicedb.query("BoundDevice", null, "BoundDeviceMac = ?", new String[]{mac}, null, null, null);
        if (cursor.moveToFirst()) {
            b = true;
            do {
            } while (cursor.moveToNext());
        }
        cursor.close();
        BoundDevicedb.close();
        return b;
    }
    public static boolean BoundDevice_ReadName_IsRepeat(Context applicationContext,String name) {
        boolean b = false;
        BoundDeviceHelper = new DatabaseHelper(applicationContext.getApplicationContext(),"BoundDevice",null,0);
        BoundDevicedb = BoundDeviceHelper.getWritableDatabase();
        Cursor cursor = BoundDevicedb.query("BoundDevice", null, "BoundDeviceName = ?", new String[]{name}, null, null, null);
        if (cursor.moveToFirst()) {
            b = true;
            do {
            } while (cursor.moveToNext());
        }
        cursor.close();
        BoundDevicedb.close();
        return b;
    }

    /**
     * The list is cleared before the query, so on return it mirrors the table. Rows with a null
     * name are skipped, and new entries start offline with a timeout of 0.
     */
    public static void BoundDevice_Read(Context applicationContext) {
        BoundDeviceHelper = new DatabaseHelper(applicationContext.getApplicationContext(),"BoundDevice",null,0);
        BoundDevicedb = BoundDeviceHelper.getWritableDatabase();
        Variables.BoundDeviceData.clear();
        Cursor cursor = BoundDevicedb.query("BoundDevice", null, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                String DeviceName = cursor.getString(cursor.getColumnIndex("BoundDeviceName"));
                String DeviceAddress = cursor.getString(cursor.getColumnIndex("BoundDeviceMac"));
                BoundDeviceList mBoundDeviceList = new BoundDeviceList();
                if (DeviceName == null) {
                } else {
                    mBoundDeviceList.setDeviceName(DeviceName);
                    mBoundDeviceList.setDeviceMacAddress(DeviceAddress);
                    Variables.BoundDeviceData.add(mBoundDeviceList);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        BoundDevicedb.close();
    }
    /**
     * Returns the name from the last matching row, "" when the MAC is not stored, or null if that
     * row's name column is null.
     */
    public static String BoundDevice_ReadName(Context applicationContext,String mac) {
        String name = "";
        BoundDeviceHelper = new DatabaseHelper(applicationContext.getApplicationContext(),"BoundDevice",null,0);
        BoundDevicedb = BoundDeviceHelper.getWritableDatabase();
        Cursor cursor = BoundDevicedb.query("BoundDevice", null, "BoundDeviceMac = ?", new String[]{mac}, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                name = cursor.getString(cursor.getColumnIndex("BoundDeviceName"));
            } while (cursor.moveToNext());
        }
        cursor.close();
        BoundDevicedb.close();
        return name;
    }

    /**
     * Returns LastDeviceMac from the last row, or "" for an empty table. A row inserted by
     * LogDevice_Read_is_first has no MAC, so this can return null, which ConnectLog's
     * TextUtils.isEmpty check treats as empty.
     */
    public static String LogDevice_Read(Context applicationContext) { String LastDevice;
        LogDeviceHelper = new DatabaseHelper(applicationContext.getApplicationContext(),"Log",null,0);
        LogDevicedb = LogDeviceHelper.getWritableDatabase();
        LastDevice = "";
        Cursor cursor = LogDevicedb.query("Log", null, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                LastDevice = cursor.getString(cursor.getColumnIndex("LastDeviceMac"));
            } while (cursor.moveToNext());
        }
        cursor.close();
        LogDevicedb.close();
        return  LastDevice;
    }

    /**
     * Returns whether a row with is_frist "1" exists, and inserts one if not. On a fresh Log the
     * first call returns false and every later call returns true, because LogDevice also writes
     * the flag.
     */
    public static boolean LogDevice_Read_is_first(Context applicationContext) {
        boolean b = false;
        LogDeviceHelper = new DatabaseHelper(applicationContext.getApplicationContext(),"Log",null,0);
        LogDevicedb = LogDeviceHelper.getWritableDatabase();
        Cursor cursor = LogDevicedb.query("Log", null, "is_frist = ?", new String[]{"1"}, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                b = true;
            } while (cursor.moveToNext());
        }else {
            ContentValues values = new ContentValues();
            values.put("is_frist", "1");
            LogDevicedb.insert("Log",null,values);
            values.clear();
        }
        cursor.close();
        LogDevicedb.close();
        return  b;
    }

    /**
     * Deletes every row before inserting, so Log holds exactly one row with this MAC. is_frist is
     * written again because the delete would otherwise lose the first-run flag.
     */
    public static void LogDevice(Context applicationContext,String mac){
        LogDeviceHelper = new DatabaseHelper(applicationContext.getApplicationContext(),"Log",null,0);
        LogDevicedb = LogDeviceHelper.getWritableDatabase();
        LogDevicedb.delete("Log",   null, null);
        ContentValues values = new ContentValues();
        values.put("LastDeviceMac",mac);
        values.put("is_frist","1");
        LogDevicedb.insert("Log",null,values);
        values.clear();
        LogDevicedb.close();
    }
}
