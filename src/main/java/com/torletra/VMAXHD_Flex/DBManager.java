/*
 * Base for SQLite helpers: subclasses return an open database from createDBOpenHelper(), and
 * query() and execSQL() open it lazily on first use, so close() only releases it until the next
 * call. init() stores the Context for subclasses to use.
 */
package com.torletra.VMAXHD_Flex;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

public abstract class DBManager {
	protected SQLiteDatabase _db = null;

	protected Context _context = null;

	protected DBManager() {

	}

	public void init(Context context) {
		_context = context;
	}

	public void close() {
		if (isOpened()) {
			_db.close();
			_db = null;
		}
	}

	abstract protected SQLiteDatabase createDBOpenHelper();

	/**
	 * If opening fails with SQLiteException, _db stays null, the exception reaches the caller and
	 * the next call tries again.
	 */
	protected void open() {
		if (_db == null) {
			try {
				_db = createDBOpenHelper();
			} catch (SQLiteException e) {
				throw e;
			}
		}
	}

	protected boolean isOpened() {
		return _db != null;
	}

	protected Cursor query(String sql, String[] selectionArgs)
			throws SQLException {
		if (!isOpened()) {
			open();
		}

		return _db.rawQuery(sql, selectionArgs);
	}

	protected void execSQL(String sql, Object[] bindArgs) throws SQLException {
		if (!isOpened()) {
			open();
		}

		_db.execSQL(sql, bindArgs);
	}

	/**
	 * Only valid while open; _db is null before the first query or execSQL and after close().
	 */
	protected String path() {
		return _db.getPath();
	}
}
