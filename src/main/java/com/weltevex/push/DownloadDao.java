/*
 * Stores one download record per package in the SQLite table app_download, opened through
 * DownloadDbHelper. The writable database is opened in the constructor and reopened lazily by
 * getDb after close or a failed open. saveRecord replaces a package's row by deleting and then
 * inserting.
 */
package com.weltevex.push;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

public final class DownloadDao {

	private SQLiteDatabase db = null;
	private DownloadDbHelper helper;

	/**
	 * Closes the database if it is still open when the object is garbage-collected.
	 */
	@Override
	protected void finalize() throws Throwable {
		if (db != null) {
			db.close();
			db = null;
		}
		super.finalize();
	}

	private final int version = 1;

	public DownloadDao(Context context) {
		helper = new DownloadDbHelper(this, context, "app_downloaddb.db");
		// A failure leaves db null; getDb tries again on the next delete or query.
		try {
			db = helper.getWritableDatabase();
		} catch (Exception e) {

		}
	}

	public void deleteRecord(String packagename) {
		db = getDb();
		db.execSQL("delete from app_download where package_name=?", new Object[] { packagename });
	}

	public void saveRecord(String packagename, String url, int status, int completed, int total,
			int isSdcard, String filepath) {
		// deleteRecord goes through getDb first, so the insert below uses the reopened database.
		deleteRecord(packagename);
		db.execSQL("insert into app_download (package_name, url, status, completed, total, isSdcard, filepath)"
				+ " values (?, ?, ?, ?, ?, ?, ?)",
				new Object[] { packagename, url, status, completed, total, isSdcard, filepath });
	}

	/**
	 * Reads columns by position in onCreate's order, from 0 package_name to 8 filepath, and
	 * returns null when no row matches. saveRecord does not write app_name or icon, so those hold
	 * their '' defaults.
	 */
	public Bundle queryRecord(String packagename) {
		Bundle bundle = null;
		db = getDb();
		String sql = "select * from app_download where package_name = ?";
		Cursor cursor = db.rawQuery(sql, new String[] { packagename });
		if (cursor.moveToNext()) {
			bundle = new Bundle();
			bundle.putString("package_name", cursor.getString(0));
			bundle.putString("app_name", cursor.getString(1));
			bundle.putString("icon", cursor.getString(2));
			bundle.putString("url", cursor.getString(3));
			bundle.putInt("status", cursor.getInt(4));
			bundle.putInt("completed", cursor.getInt(5));
			bundle.putInt("total", cursor.getInt(6));
			bundle.putInt("isSdcard", cursor.getInt(7));
			bundle.putString("filepath", cursor.getString(8));
		}
		cursor.close();
		return bundle;
	}
	
	private SQLiteDatabase getDb(){
		if(db == null){
			try {
				db = helper.getWritableDatabase();
			} catch (Exception e) {
			}
		}
		return db;
	}

	/**
	 * After closing, the next delete or query reopens the database through getDb.
	 */
	public void close() {
		if (db != null) {
			db.close();
			db = null;
		}
	}
	
	
}
