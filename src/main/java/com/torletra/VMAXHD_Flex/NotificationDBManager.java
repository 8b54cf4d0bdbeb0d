/*
 * Stores notifications in one SQLite table in notifications.db, reached through a single lazily
 * created instance. NotificationActivity reads all rows, then after a refresh deletes every row
 * and inserts the merged list; passwords are Base64 encoded on insert and decoded by the reader.
 */
package com.torletra.VMAXHD_Flex;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.torletra.base.Base64;

public class NotificationDBManager extends DBManager
{
	private static NotificationDBManager _instance = null;
	
	private NotificationDBManager()
	{
	}
	
    public static NotificationDBManager getInstance()
    {
        if(_instance == null)
        {
            _instance = new NotificationDBManager();
        }
        return _instance;
    }

	@Override
	protected SQLiteDatabase createDBOpenHelper()
	{
		return new NotificationDBOpenHelper(_context).getWritableDatabase();
	}

	/**
	 * Returns every row in table order; the caller must close the cursor.
	 */
	public Cursor getAllNotifications()
	{
		String sql = String.format("SELECT * FROM %s", "notifications");
		return query(sql, null);

	}
	
	/**
	 * Counts by opening a full cursor and closing it.
	 */
	public int getNotificationsCount()
	{
    	int result = 0;

        Cursor cursor = getAllNotifications();
        result = cursor.getCount();
        cursor.close();

        return result;
	}
	
	public boolean addNotification(Notification notification)
	{
		return addNotification(notification.name, notification.type, notification.channel, notification.datetime, notification.address, notification.port, notification.username, notification.password);
	}
	
	/**
	 * The null first value lets AUTOINCREMENT assign _id, so ids keep rising even after
	 * deleteNotificationAll; the other values follow the column order in onCreate. Returns false
	 * and logs when the SQL fails.
	 */
	public boolean addNotification(String name, int type, int channel, String datetime, String address, int port, String username, String password)
	{
		boolean result = true;
		try
		{
	        // The password bytes use the platform default charset, the same one the reader uses to
	        // turn decoded bytes back into a String.
	        Object[] args = new Object[] { name, type, channel, datetime, address, port, username, Base64.encodeBytes(password.getBytes()) };
		    String sql = String.format("INSERT INTO %s VALUES(null, ?, ?, ?, ?, ?, ?, ?, ?)", "notifications");
		    execSQL(sql, args);
		    
		}
		catch(SQLException e)
		{
		    Log.v("App", e.toString());
		    result = false;
		}
		return result;
	}
	
	public void deleteNotification(long id)
	{
		try
		{
		    String sql = String.format("DELETE FROM %s WHERE _id = ?", "notifications");
		    Object[] args = new Object[] { Long.valueOf(id) };
		    execSQL(sql, args);
		}
		catch(SQLException e)
		{
		}
	}

	public void deleteNotificationAll()
	{
		try
		{
		    String sql = String.format("DELETE FROM %s", "notifications");
		    Object[] args = new Object[] { };
		    execSQL(sql, args);
			
		    // VACUUM rebuilds the file so the space of the deleted rows is freed.
		    execSQL("VACUUM", args);
		}
		catch(SQLException e)
		{
			Log.v("App", e.toString());
		}
	}
	
	class NotificationDBOpenHelper extends SQLiteOpenHelper
	{
		public NotificationDBOpenHelper(Context context)
		{
			// Version 1; onUpgrade is empty, so raising the version would leave the table as it
			// is.
			super(context, "notifications.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			String sql = String.format(
					"CREATE TABLE %s ( _id INTEGER PRIMARY KEY AUTOINCREMENT, %s TEXT, %s INTEGER, %s INTEGER, %s TEXT,%s TEXT, %s INTEGER, %s TEXT, %s TEXT)",
					"notifications", "name", "type", "channel", "datetime", "address", "port", "username", "password");
			db.execSQL(sql);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
		}
	}

	
}
