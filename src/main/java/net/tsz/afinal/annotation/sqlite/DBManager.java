/*
 * Keeps one writable database from dbHelper for the object's whole lifetime and wraps each delete,
 * query, insert and update on the device list table in its own transaction. Rows are keyed by an
 * autoincrement _id, while mac carries a unique index, so delete works by _id but update finds its
 * row by the old mac. Callers should call close when done, after which the other methods can no
 * longer use the database.
 */
package net.tsz.afinal.annotation.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DBManager {
	private dbHelper helper;
	private SQLiteDatabase db;
	private final String TABLE_NAME = "smartwifi_device_list";
	public final String FIELD_ID = "_id";
	public final String FIELD_MAC = "mac";
	public final String FIELD_IP = "ip";
	public final String FIELD_PORT="port";
	public final String FIELD_TIME = "time";
	public final String FIELD_STATE = "state";
	public final String FIELD_TYPE = "type";
	public final String FIELD_WORD = "word";
	public DBManager(Context context) {
		helper = new dbHelper(context);

		db = helper.getWritableDatabase();
	}

	public void cleanNewDevice() {
		db.beginTransaction();
		// LIKE with %new% removes every row whose state contains new anywhere, for example both
		// new and renewed, and SQLite matches ASCII letters case-insensitively here.
		db.delete(TABLE_NAME, FIELD_STATE + " LIKE ?",
				new String[] { "%new%" });
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	public Cursor select() {
		db.beginTransaction();
		// All columns and all rows are returned in table order; the caller owns the cursor and
		// must close it.
		Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, null);
		db.setTransactionSuccessful();
		db.endTransaction();
		return cursor;
	}

	public long insert(String port, String mac, String ip, String state,
			String type, String word, int nowtime) {
		db.beginTransaction();
		ContentValues cv = new ContentValues();
		cv.put("mac", mac);
		cv.put("ip", ip);
		cv.put("port", port);
		cv.put("time", nowtime);
		cv.put("state", state);
		cv.put("type", type);
		cv.put("word", word);
		// SQLiteDatabase.insert returns the new row id, or -1 on failure, such as a mac that
		// already exists under the unique index.
		long row = db.insert(TABLE_NAME, null, cv);
		db.setTransactionSuccessful();
		db.endTransaction();
		return row;
	}

	public void delete(int id) {
		db.beginTransaction();
		String where = FIELD_ID + "=?";
		// The id is bound as a string argument; an id with no matching row deletes nothing and
		// raises no error.
		String[] whereValue = { Integer.toString(id) };
		db.delete(TABLE_NAME, where, whereValue);
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	public void update(String key, String port, String mac, String ip,
			String state, String type, String word, int nowtime) {
		db.beginTransaction();
		// Rows are found by key, their current mac, and mac replaces it. Changing it to another row's
		// mac violates the unique index.
		String where = "mac=?";
		String[] whereValue = { key };

		ContentValues cv = new ContentValues();
		cv.put("mac", mac);
		cv.put("ip", ip);
		cv.put("port", port);
		cv.put("time", nowtime);
		cv.put("state", state);
		cv.put("type", type);
		cv.put("word", word);
		// If update throws, setTransactionSuccessful is skipped and the finally block still ends
		// the transaction, so the change is rolled back.
		try {
			db.update(TABLE_NAME, cv, where, whereValue);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public boolean isOpen() {
		return db.isOpen();
	}

	public void close() {
		if (db != null)
			db.close();
	}
}
