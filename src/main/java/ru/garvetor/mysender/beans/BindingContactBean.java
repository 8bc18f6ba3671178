/*
 * Stores links between external and internal contact ids, together with an external version, in an
 * SQLite table reached through the DataBaseHandler singleton. Static helpers insert a link, look
 * up either id from the other, update a version, delete links and read every external id with its
 * version. getVersionsData returns these pairs as Empty objects, which compare and equal each
 * other by id alone.
 */
package ru.garvetor.mysender.beans;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;

import java.util.ArrayList;

import ru.garvetor.mysender.DataManagement.DataBaseHandler;
import ru.garvetor.mysender.utils.ConstsManager;

public class BindingContactBean implements BaseColumns {

	public static final String TABLE_NAME = "binding_contacts";
	public static final String EXTERNAL_ID = "external_id";
	public static final String INTERNAL_ID = "internal_id";
	public static final String EXTERNAL_VERSION = "external_version";

	/**
	 * The UNIQUE constraint is on the pair, so one external id may link to several internal ids
	 * and the reverse; inserting an existing pair fails.
	 */
	public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME
			+ " (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + EXTERNAL_ID
			+ " INTEGER," + INTERNAL_ID + " INTEGER "
			+ "," + EXTERNAL_VERSION+ " INTEGER, UNIQUE(" + EXTERNAL_ID + ","+INTERNAL_ID+"))";
	
	private static final String DEBUG = BindingContactBean.class.getSimpleName();

	/**
	 * Returns the new row id, or -1 as SQLiteDatabase.insert does when the row can't be added,
	 * such as on a duplicate pair.
	 */
	public static long insert(Context context, long externalID, long internalID,long version) {
		ContentValues args = new ContentValues();
		args.put(EXTERNAL_ID, externalID);
		args.put(INTERNAL_ID, internalID);
		args.put(EXTERNAL_VERSION, version);
		return DataBaseHandler.getInstance(context).getDatabase()
				.insert(TABLE_NAME, null, args);
	}

	/**
	 * Takes the first matching row in whatever order SQLite returns; 0 when none is found, which
	 * can't be told apart from a stored 0.
	 */
	public static long getExternalId(Context context, long internalID) {
		Cursor cursor = DataBaseHandler.getInstance(context).getDatabase().query(
				TABLE_NAME, new String[] { EXTERNAL_ID }, INTERNAL_ID + "=?",
				new String[] { String.valueOf(internalID) }, null, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					return cursor
							.getLong(cursor.getColumnIndex(EXTERNAL_ID));
				}
			} finally {
				cursor.close();
			}
		}
		return 0;
	}

	/**
	 * Mirror of getExternalId: first match by external id, 0 when absent.
	 */
	public static long getInternalId(Context context, long externalId) {
		Cursor cursor = DataBaseHandler.getInstance(context).getDatabase().query(
				TABLE_NAME, new String[] { INTERNAL_ID }, EXTERNAL_ID + "=?",
				new String[] { String.valueOf(externalId) }, null, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					return cursor
							.getLong(cursor.getColumnIndex(INTERNAL_ID));
				}
			} finally {
				cursor.close();
			}
		}
		return 0;
	}

	
	/**
	 * Updates every row with this external id, so all its internal links get the same version; the
	 * count is only logged.
	 */
	public static void setVersion(Context context, long externalID, long version) {
		ContentValues args = new ContentValues();
		args.put(EXTERNAL_VERSION, version);
		int count = DataBaseHandler.getInstance(context).getDatabase().update(TABLE_NAME, args,
				EXTERNAL_ID + "=?", new String[] { String.valueOf(externalID) });
		ConstsManager.debug(DEBUG, "setVersion count = "+count+" externalId= "+externalID +" version= "+version);
	}
	
	/**
	 * Removes every link for the external id at once.
	 */
	public static void delete(Context context, long externalID) {
		int count = DataBaseHandler.getInstance(context).getDatabase().delete(TABLE_NAME, EXTERNAL_ID + "=?",
				new String[] { String.valueOf(externalID) });
		ConstsManager.debug(DEBUG, "delete count= "+count+" externalId= "+externalID);
	}

	
	/**
	 * Returns an empty list when the table has no rows.
	 */
	public static ArrayList<Empty> getVersionsData(Context context) {
		// Reads all rows with no filter or order, so the result order is whatever SQLite returns.
		Cursor cursor = DataBaseHandler.getInstance(context).getDatabase().query(
				TABLE_NAME, new String[] { EXTERNAL_ID,EXTERNAL_VERSION }, null,
				null, null, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					// Presized to the row count so the loop adds without growing.
					ArrayList<Empty> result = new ArrayList<Empty>(cursor.getCount());
					do {
						long id = cursor.getLong(cursor.getColumnIndex(EXTERNAL_ID));
						long version = cursor.getLong(cursor.getColumnIndex(EXTERNAL_VERSION));
						result.add(new Empty(id,version));
					}while(cursor.moveToNext());
					return result;
				}
			} finally {
				cursor.close();
			}
		}
		return new ArrayList<Empty>();
	}
	
	
	/**
	 * An external id with its version; equals and compareTo both look at id only, so pairs with
	 * the same id and different versions count as equal and sort together.
	 */
	public static class Empty implements Comparable<Empty>{
		public Empty(long id,long version){
			this.id = id;
			this.version = version;
		}
		
		public long id;
		public long version;
		
		@Override
		public boolean equals(Object o) {
			return (id == ((Empty)o).id);
		}
		
		@Override
		public int compareTo(Empty another) {
			// Explicit comparison instead of subtraction, so large ids can't overflow the int
			// result.
			return (id > another.id ? 1 : (id < another.id ? -1: 0));
		}
		
	}
}
