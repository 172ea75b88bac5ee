/*
 * Caches server responses in a SQLite table keyed by an MD5 string, with a timestamp stored beside
 * each response. Each method opens the database, does one operation and closes it again. SQLite
 * errors are swallowed: insert reports false, find returns null, and update does nothing.
 */
package com.soltelio.artplacemuseum.cc;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

public class RequestCache extends SQLiteOpenHelper {

	private String[] columns = {"md5", "timestamp", "response"};
	private Context context;

	public RequestCache(Context context) {
		// Schema version 1 with an empty onUpgrade, so changing the table requires a version bump
		// and upgrade code.
		super(context, "requests.db", null, 1);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE REQUESTS("
				+ "md5 TEXT PRIMARY KEY,"
				+ "timestamp TEXT,"
				+ "response TEXT"
				+ ")");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

	public boolean insertRequest(CacheRecord request){

		boolean result = true;
		long resultI = -1;

		try {
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("timestamp", request.getTimestamp());
			values.put("md5", request.getMd5());
			values.put("response", request.getResponse());
			// Because md5 is the primary key, inserting an existing key makes insert return -1 and
			// this method return false; existing rows must go through updateRequest.
			resultI = db.insert("REQUESTS", null, values);
			db.close();
		} catch (SQLiteException sqle){ result = false; }

		if (resultI == -1){ result = false; }
		return result;

	}

	public CacheRecord findRequest(String md5){
		CacheRecord request2Read = null;
		try{
			SQLiteDatabase db = this.getWritableDatabase();
			Cursor cursor = db.query("REQUESTS",
								columns,
								"md5 LIKE ?",
								new String[] {md5},
								null,
								null,
								null);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()){
				request2Read = new CacheRecord (context, cursor.getString(0), cursor.getString(1), cursor.getString(2));
				cursor.moveToNext();
			}
			cursor.close();
			db.close();

		} catch (SQLiteException e){ return null; }

		return request2Read;
	}

	public void updateRequest(CacheRecord r){
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("timestamp", r.getTimestamp());
			values.put("response", r.getResponse());
			// The row is matched by the md5, and only the timestamp and response change. A
			// missing key updates nothing and reports nothing.
			db.update("REQUESTS", values, "md5=?", new String[] {r.getMd5()});
			db.close();
		} catch (SQLiteException sqle){}
	}
}
