/*
 * Creates and versions the SQLite database file for the device list. On first open it builds the
 * table and a unique index on mac. On any version change it drops the table and rebuilds it empty,
 * so all stored rows are lost.
 */
package net.tsz.afinal.annotation.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class dbHelper extends SQLiteOpenHelper {
	
	private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "smartwifi_device_db3";
    private final String TABLE_NAME = "smartwifi_device_list";
    public final String FIELD_ID = "_id";
    public final String FIELD_MAC = "mac";
    public final String FIELD_IP = "ip";
    public final String FIELD_PORT="port";
    public final String FIELD_TIME = "time";
    public final String FIELD_STATE = "state";
    public final String FIELD_TYPE = "type";
    public final String FIELD_WORD = "word";
    SQLiteDatabase db;
    
	public dbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		
	}

	@Override
    public void onCreate(SQLiteDatabase db) {

        // The autoincrement _id is never reused after a delete; time is the only other integer
        // column.
        String sql = "Create table "+TABLE_NAME+"(_id integer primary key autoincrement,port text, mac text , ip text, state text, type text, word text, time INTEGER);";
        db.execSQL(sql);
        // This index makes any insert or update that would give two rows the same mac fail.
        String sql2 = "create unique index uk_t1 on smartwifi_device_list (mac);";
        db.execSQL(sql2);
    }
	
	@Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		 String sql = " DROP TABLE IF EXISTS "+TABLE_NAME;
	     db.execSQL(sql);
	     onCreate(db);
	}

	

}
