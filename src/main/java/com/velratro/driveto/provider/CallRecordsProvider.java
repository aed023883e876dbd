/*
 * Stores and pages call records in the local call_records SQLite table. The constructor opens a
 * writable database through DatabaseHelper and keeps it open until close is called. insert adds
 * one row, getCount and find serve paged listing with the newest records first, and removeAll
 * empties the table.
 */
package com.velratro.driveto.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velratro.driveto.DriveToApplication;
import com.velratro.driveto.entity.CallRecord;

import java.util.ArrayList;
import java.util.List;

public class CallRecordsProvider {

	private SQLiteDatabase sqLiteDatabase;
	
	public CallRecordsProvider() {
		DatabaseHelper helper = new DatabaseHelper(DriveToApplication.app);
	    sqLiteDatabase = helper.getWritableDatabase();
	}
	
	public void close(){
		if(sqLiteDatabase != null && sqLiteDatabase.isOpen()){
			sqLiteDatabase.close();
		}
	}
	
	/**
	 * The id is left out so SQLite assigns it, because an integer primary key aliases the rowid.
	 * Returns the new row id, or -1 when the insert fails.
	 */
	public long insert(CallRecord record){
	    ContentValues cv = new ContentValues();
	    cv.put("name", record.getName());
	    cv.put("phone",  record.getPhone());
	    cv.put("time",record.getTime());
	    long rowid = sqLiteDatabase.insert("call_records", null, cv);
	    return rowid;
	}
	
	public int getCount(){
		String sql = "select count(1) from call_records";
		Cursor cursor = sqLiteDatabase.rawQuery(sql, null);
		int count = 0;
		if(cursor.moveToNext()){
			count = cursor.getInt(0);
		}
		cursor.close();
		return count;
	}
	
	public List<CallRecord> find(int index, int rows) {
		// The limit string is "offset,count", so index is a row offset, not a page number:
		// find(20, 10) skips the 20 newest rows and returns the next 10.
		Cursor c=sqLiteDatabase.query("call_records", null, null, null, null, null, "time desc", index + "," + rows);
		List<CallRecord> list = new ArrayList<CallRecord>();
		int idIdx = c.getColumnIndex("id");
		int nameIdx = c.getColumnIndex("name");
		int phoneIdx = c.getColumnIndex("phone");
		int timeIdx = c.getColumnIndex("time");
		while(c.moveToNext()){
			CallRecord item = new CallRecord();
			item.setId(c.getInt(idIdx));
			item.setName(c.getString(nameIdx));
			item.setPhone(c.getString(phoneIdx));
			item.setTime(c.getLong(timeIdx));
			list.add(item);
		}
		c.close();
		return list;
	}
	
	public void removeAll() {
		sqLiteDatabase.delete("call_records", null, null);
	}
}
