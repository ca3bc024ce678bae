/*
 * Wraps one SQLite file with a single beacons table, created on first open. open() must run before
 * any query or write, because db is null until then; close() closes the helper's database. Insert
 * and update build their columns with one shared helper.
 */
package com.prirolix;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The beacons table: _id is the beacon's id, the other columns are the parameters of addBeacon.
 */
public class DBBeaconsAdapter {

	private static final String TABLE = "beacons";

	private final SQLiteOpenHelper helper;
	private SQLiteDatabase db;

	public DBBeaconsAdapter(final Context context) {
		helper = new SQLiteOpenHelper(context, "beacons.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// INTEGER PRIMARY KEY makes _id the rowid, so an insert with an id already stored
				// fails.
				db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY, enabled INTEGER, uuid TEXT, major INTEGER, "
						+ "minor INTEGER, longitude REAL, latitude REAL, message TEXT, redirect_url TEXT, distance TEXT, timeout INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	/**
	 * Returns this so that creation and opening chain in one expression.
	 */
	public DBBeaconsAdapter open() {
		db = helper.getWritableDatabase();
		return this;
	}

	public void close() {
		helper.close();
	}

	public void disableAllBeacons() {
		ContentValues values = new ContentValues();
		// A Boolean false is stored as 0 in the INTEGER column, and for every row, since there is
		// no where clause.
		values.put("enabled", false);
		db.update(TABLE, values, null, null);
	}

	/**
	 * The caller owns the cursor and must close it.
	 */
	public Cursor getAllBeacons() {
		return db.query(TABLE, null, null, null, null, null, null);
	}

	public long addBeacon(final int id, final boolean enabled, final String uuid, final int major, final int minor,
			final double longitude, final double latitude, final String message, final String redirectUrl,
			final String distance, final int timeout) {
		ContentValues values = values(enabled, uuid, major, minor, longitude, latitude, message, redirectUrl, distance, timeout);
		values.put("_id", id);
		// insert returns the new rowid, or -1 when it fails, as it does for a duplicate id.
		return db.insert(TABLE, null, values);
	}

	public int updateBeacon(final int id, final boolean enabled, final String uuid, final int major, final int minor,
			final double longitude, final double latitude, final String message, final String redirectUrl,
			final String distance, final int timeout) {
		ContentValues values = values(enabled, uuid, major, minor, longitude, latitude, message, redirectUrl, distance, timeout);
		// Returns the number of rows changed: 1 for a stored id, 0 when no row has it. The id is
		// passed as a bound argument.
		return db.update(TABLE, values, "_id = ?", new String[] { String.valueOf(id) });
	}

	/**
	 * Covers every column but _id, so an update never changes a beacon's id.
	 */
	private static ContentValues values(final boolean enabled, final String uuid, final int major, final int minor,
			final double longitude, final double latitude, final String message, final String redirectUrl,
			final String distance, final int timeout) {
		ContentValues values = new ContentValues();
		values.put("enabled", enabled);
		values.put("uuid", uuid);
		values.put("major", major);
		values.put("minor", minor);
		values.put("longitude", longitude);
		values.put("latitude", latitude);
		values.put("message", message);
		values.put("redirect_url", redirectUrl);
		values.put("distance", distance);
		values.put("timeout", timeout);
		return values;
	}
}
