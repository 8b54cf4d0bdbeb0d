/*
 * Stores the user's sites in a SQLite table and turns its rows into Site objects. Reads go through
 * query and writes go through execSQL, both inherited from DBManager. The database is opened by
 * createDBOpenHelper through SiteDBOpenHelper, which creates the table on first use. Callers reach
 * the manager only through getInstance. addSite and updateSite catch SQLException, log it and
 * return false; deleteSite only logs it.
 */
package com.torletra.VMAXHD_Flex;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.torletra.base.Base64;

import java.io.IOException;

/**
 * Singleton over sites.db, with the one table GC.SiteDB.TABLE. Passwords are stored Base64 encoded.
 */
public class SiteDBManager extends DBManager
{
	/**
	 * Created lazily by getInstance and then kept for the life of the process.
	 */
	private static SiteDBManager _instance = null;

	/**
	 * Private, so getInstance is the only way to obtain the manager.
	 */
	private SiteDBManager()
	{
	}

	public static SiteDBManager getInstance()
	{
		if(_instance == null)
		{
			_instance = new SiteDBManager();
		}
		return _instance;
	}

	@Override
	protected SQLiteDatabase createDBOpenHelper()
	{
		// Opened writable, since the same handle serves reads as well as the insert, update and
		// delete statements.
		return new SiteDBOpenHelper(_context).getWritableDatabase();
	}

	/**
	 * Columns come in GC.SiteDB.INDEX_ order. The caller closes the cursor.
	 */
	public Cursor getAllSites()
	{
		String sql = String.format("SELECT * FROM %s", GC.SiteDB.TABLE);
		return query(sql, null);
	}

	public int getSiteCount()
	{
		Cursor cursor = getAllSites();
		// Counts by loading every row into a cursor, which is closed before the count is returned.
		int result = cursor.getCount();
		cursor.close();

		return result;
	}

	/**
	 * Returns null when no row has the id. The password comes back decoded.
	 */
	public Site getSite(long id)
	{
		Site site = null;
		String sql = String.format("SELECT * FROM %s WHERE %s = ?", GC.SiteDB.TABLE, GC.SiteDB.COL_ID);
		// The id is passed as a bound string argument rather than formatted into the SQL text.
		Cursor cursor = query(sql, new String[] { Long.toString(id) });
		if(cursor.moveToFirst())
		{
			site = readSite(cursor);
		}
		cursor.close();

		return site;
	}

	/**
	 * Reads the cursor's current row of the sites table. Passwords are stored Base64 encoded; if
	 * decoding fails, the password is left unset.
	 */
	static Site readSite(Cursor cursor)
	{
		Site site = new Site();
		// The index constants must follow the column order of the CREATE TABLE in
		// SiteDBOpenHelper, because SELECT * returns the columns in that order. The id column is
		// not copied into the Site.
		site.name = cursor.getString(GC.SiteDB.INDEX_NAME);
		site.address = cursor.getString(GC.SiteDB.INDEX_ADDRESS);
		site.port = cursor.getInt(GC.SiteDB.INDEX_PORT);
		// Booleans are stored as integers: 1 reads as true and any other value as false.
		site.autoLogin = (cursor.getInt(GC.SiteDB.INDEX_AUTOLOGIN) == 1);
		site.username = cursor.getString(GC.SiteDB.INDEX_USERNAME);
		try
		{
			site.password = new String(Base64.decode(cursor.getString(GC.SiteDB.INDEX_PASSWORD)));
		}
		catch(IOException e)
		{
			Log.v("App", e.toString());
		}
		site.pushnotification = (cursor.getInt(GC.SiteDB.INDEX_PUSHNOTIFICATION) == 1);
		return site;
	}

	public boolean addSite(String name, String address, int port, boolean autoLogin, String username, String password, boolean pushnotification)
	{
		boolean result = true;
		try
		{
			// Argument order must match the column order after the id: name, address, port,
			// autologin, username, encoded password, push notification. For example, a site with
			// autoLogin true and push off stores 1 and 0.
			Object[] args = new Object[] { name, address, port, autoLogin ? 1 : 0, username, Base64.encodeBytes(password.getBytes()), pushnotification ? 1 : 0 };
			// The null in the id position lets the AUTOINCREMENT primary key assign the next id.
			String sql = String.format("INSERT INTO %s VALUES(null, ?, ?, ?, ?, ?, ?, ?)", GC.SiteDB.TABLE);
			execSQL(sql, args);
		}
		catch(SQLException e)
		{
			Log.v("App", e.toString());
			result = false;
		}
		return result;
	}

	public boolean updateSite(long id, String name, String address, int port, boolean autoLogin, String username, String password, boolean pushnotification)
	{
		boolean result = true;
		try
		{
			// The id comes last because it binds the WHERE placeholder, which follows the seven
			// SET placeholders.
			Object[] args = new Object[] { name, address, port, autoLogin ? 1 : 0, username, Base64.encodeBytes(password.getBytes()), pushnotification ? 1 : 0, id };
			String sql = String.format("UPDATE %s SET %s = ?, %s = ?, %s = ?, %s = ?, %s = ?, %s = ?, %s = ? WHERE %s = ?", GC.SiteDB.TABLE,
					GC.SiteDB.COL_NAME, GC.SiteDB.COL_ADDRESS, GC.SiteDB.COL_PORT, GC.SiteDB.COL_AUTOLOGIN,
					GC.SiteDB.COL_USERNAME, GC.SiteDB.COL_PASSWORD, GC.SiteDB.COL_PUSHNOTIFICATION, GC.SiteDB.COL_ID);
			execSQL(sql, args);
		}
		catch(SQLException e)
		{
			Log.v("App", e.toString());
			result = false;
		}
		return result;
	}

	public void deleteSite(long id)
	{
		try
		{
			String sql = String.format("DELETE FROM %s WHERE %s = ?", GC.SiteDB.TABLE, GC.SiteDB.COL_ID);
			// A failed delete is only logged, and the caller gets no result.
			execSQL(sql, new Object[] { Long.valueOf(id) });
		}
		catch(SQLException e)
		{
			Log.v("App", e.toString());
		}
	}

	/**
	 * An inner class, so that createDBOpenHelper can build it with the manager's context. The
	 * schema is database version 1.
	 */
	class SiteDBOpenHelper extends SQLiteOpenHelper
	{
		public SiteDBOpenHelper(Context context)
		{
			super(context, GC.SiteDB.FILENAME, null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			// Column types: id is an integer key; name, address, username and password are text;
			// port, autologin and push notification are integers.
			String sql = String.format(
					"CREATE TABLE %s ( %s INTEGER PRIMARY KEY AUTOINCREMENT, %s TEXT, %s TEXT, %s INTEGER, %s INTEGER, %s TEXT, %s TEXT, %s INTEGER)",
					GC.SiteDB.TABLE, GC.SiteDB.COL_ID, GC.SiteDB.COL_NAME, GC.SiteDB.COL_ADDRESS, GC.SiteDB.COL_PORT,
					GC.SiteDB.COL_AUTOLOGIN, GC.SiteDB.COL_USERNAME, GC.SiteDB.COL_PASSWORD, GC.SiteDB.COL_PUSHNOTIFICATION);
			db.execSQL(sql);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
		}
	}
}
