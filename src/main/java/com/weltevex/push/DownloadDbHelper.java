/*
 * Opens the app_download database at schema version 1 and creates its table on first open. Because
 * the version stays at 1, the empty onUpgrade has nothing to migrate.
 */
package com.weltevex.push;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

final class DownloadDbHelper extends SQLiteOpenHelper {

	final DownloadDao manager;

	public DownloadDbHelper(DownloadDao manager, Context context, String name) {
		super(context, name, null, 1);
		this.manager = manager;
	}

	// package_name , app_name , icon , url , status , completed ,
	// total , isSdcard , filepath
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Column order matters because DownloadDao.queryRecord reads columns by index. SQLite
		// treats sizes such as varchar(32) as type names, not length limits.
		StringBuilder sb = new StringBuilder(1024);
		sb.append("CREATE TABLE IF NOT EXISTS app_download (");
		sb.append("package_name varchar(32) not null default '',");
		sb.append("app_name varchar(32) not null default '',");
		sb.append("icon varchar(32) not null default '',");
		sb.append("url varchar(32) not null default '',");
		sb.append("status int(1) not null default 0,");
		sb.append("completed int (11) not null default 0,");
		sb.append("total int(11) not null default '0',");
		sb.append("isSdcard int(1) not null default 0,");
		sb.append("filepath varchar(128) not null default '')");
		db.execSQL(sb.toString());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
