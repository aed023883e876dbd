/*
 * Opens driver_to.sqlite at schema version 1 and creates the call_records table the first time the
 * database is opened. Because onUpgrade does nothing, raising the version alone changes no
 * existing table.
 */
package com.velratro.driveto.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "driver_to.sqlite";
	
	private static final int version = 1;
	
	private static final String CREATE_SQL_CALL_RECORDS = "create table call_records("
	        + "id integer primary key,"
	        + "name text,"
	        + "phone text,"
	        + "time integer"
	        + ")";
	
	public DatabaseHelper(Context context) {
		super(context, DB_NAME, null, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_SQL_CALL_RECORDS);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
