/*
 * Keeps two SQLite tables. The device table holds one row per user and camera uid, so the same
 * camera can be listed under several users. The ability table holds one JSON string per uid, and
 * all users share it. Both writers use insert-or-replace, so writing an existing key overwrites
 * the row and does not fail. Every read opens a cursor and closes it in a finally block, including
 * when the read throws.
 */
package com.zaldefen.ulifeplus.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Local store of each user's devices and of each device's ability set (JSON).
 */
public class DbHelper extends SQLiteOpenHelper {
    /**
     * These names are joined into the CREATE statements and also passed to query, insert and
     * delete, so a rename must match in both places.
     */
    private static final String TABLE_DEVICE = "device";
    private static final String TABLE_ABILITY = "ability";

    public DbHelper(Context context) {
        // Opens ulifeplus.db at schema version 1; onCreate runs only when the file does not exist
        // yet.
        super(context, "ulifeplus.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The composite key (user, uid) is what CONFLICT_REPLACE in addDevice matches on, so
        // writing the same pair twice leaves one row.
        db.execSQL("CREATE TABLE " + TABLE_DEVICE + " (user TEXT NOT NULL, uid TEXT NOT NULL, name TEXT,"
                + " owner TEXT, push_enable INTEGER, PRIMARY KEY (user, uid))");
        // Keyed by uid alone, so setDeviceAbility for a camera overwrites the JSON seen by every
        // user of that camera.
        db.execSQL("CREATE TABLE " + TABLE_ABILITY + " (uid TEXT PRIMARY KEY, json TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public boolean hasUid(String user, String uid) {
        Cursor c = getReadableDatabase().query(TABLE_DEVICE, new String[]{"uid"}, "user = ? AND uid = ?",
                new String[]{user, uid}, null, null, null);
        try {
            // moveToFirst is false on an empty cursor, so this is true only when this exact user
            // and uid pair is stored.
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    public void addDevice(String user, String uid, String name, String owner) {
        // Devices added through this overload have pushes enabled.
        addDevice(user, uid, name, owner, true);
    }

    /**
     * Inserts the device, or replaces the row the user already has for that uid.
     */
    public void addDevice(String user, String uid, String name, String owner, boolean pushEnable) {
        ContentValues values = new ContentValues();
        values.put("user", user);
        values.put("uid", uid);
        values.put("name", name);
        values.put("owner", owner);
        // Stored as 1 or 0; getDevices reads any non-zero value as true.
        values.put("push_enable", pushEnable ? 1 : 0);
        // SQLite's REPLACE deletes the old row and inserts a new one, so a replaced device gets a
        // new rowid and moves to the end of getDevices' order.
        getWritableDatabase().insertWithOnConflict(TABLE_DEVICE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void removeDevices(String user) {
        // Deletes every device row of this user; ability rows stay, since they are keyed by uid
        // only.
        getWritableDatabase().delete(TABLE_DEVICE, "user = ?", new String[]{user});
    }

    /**
     * The user's devices in the order they were stored; owner is true where the owner column
     * holds the user.
     */
    public List<Device> getDevices(String user) {
        List<Device> devices = new ArrayList<>();
        // A null user returns an empty list without a query, which also keeps user.equals below
        // from being reached with null.
        if (user == null) {
            return devices;
        }
        Cursor c = getReadableDatabase().query(TABLE_DEVICE, new String[]{"uid", "name", "owner", "push_enable"},
                "user = ?", new String[]{user}, null, null, "rowid");
        try {
            while (c.moveToNext()) {
                Device device = new Device(c.getString(0), c.getString(1));
                device.user = user;
                // Compares the stored owner with the querying user: owner "a" read for user "a"
                // gives true, and a null owner gives false.
                device.setOwner(user.equals(c.getString(2)));
                device.pushEnable = c.getInt(3) != 0;
                devices.add(device);
            }
        } finally {
            c.close();
        }
        return devices;
    }

    public String getDeviceAbility(String uid) {
        Cursor c = getReadableDatabase().query(TABLE_ABILITY, new String[]{"json"}, "uid = ?",
                new String[]{uid}, null, null, null);
        try {
            // Null when no JSON has been stored for this uid.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    public void setDeviceAbility(String uid, String json) {
        ContentValues values = new ContentValues();
        values.put("uid", uid);
        values.put("json", json);
        // Replaces any JSON already stored under the uid.
        getWritableDatabase().insertWithOnConflict(TABLE_ABILITY, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
