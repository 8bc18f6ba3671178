/*
 * Maps app users to local contacts in the users table, storing a user id, the user's phone number,
 * the linked contact id and an online flag as 1 or 0. Static methods insert rows, set the online
 * flag for one phone number or for all rows, copy the stored phone number and status onto a
 * ContactBean, and resolve a phone number back to a contact through LocalContactManager. The
 * cursor constructor is the way a row becomes a UserBean again.
 */
package ru.garvetor.mysender.beans;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import java.util.ArrayList;

import ru.garvetor.mysender.DataManagement.DataBaseHandler;
import ru.garvetor.mysender.DataManagement.LocalContactManager;
import ru.garvetor.mysender.utils.ConstsManager;

public class UserBean {
	private static final String DEBUG = UserBean.class.getSimpleName();
	private long id;
	private long contactId;
	private String userPhonenumber;

	private boolean isOnline;

	/**
	 * @return the id
	 */
	public long getId() {
		return id;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(long id) {
		this.id = id;
	}

	/**
	 * @return the userPhonenumber
	 */
	public String getUserPhonenumber() {
		return userPhonenumber;
	}

	/**
	 * @param userPhonenumber
	 *            the userPhonenumber to set
	 */
	public void setUserPhonenumber(String userPhonenumber) {
		this.userPhonenumber = userPhonenumber;
	}

	/**
	 * Takes the user id from contactBean.getId() and the contact link from the separate contactId
	 * argument. isOnline starts as false.
	 */
	public UserBean(ContactBean contactBean, long contactId) {
		this.id = contactBean.getId();
		this.userPhonenumber = contactBean.getUserphonenumber();
		this.contactId = contactId;
	}

	public UserBean(Cursor cursor) {
		setId(cursor.getLong(cursor.getColumnIndex(UserBaseColumns._ID)));
		setUserPhonenumber(cursor.getString(cursor
				.getColumnIndex(UserBaseColumns.USERPHONENUMBER)));
		setContactId(cursor.getLong(cursor
				.getColumnIndex(UserBaseColumns.CONTACT_ID)));
		// Any stored value other than 1 reads as offline.
		setOnline(cursor.getInt(cursor.getColumnIndex(UserBaseColumns.IS_ONLINE)) == 1);
	}

	/**
	 * Writes the id explicitly, because _ID in this table is a plain INTEGER and not an
	 * autoincrement key. A second row with the same id and phone number breaks the UNIQUE
	 * constraint, and SQLiteDatabase.insert then returns -1 instead of throwing, so the duplicate
	 * is dropped without notice.
	 */
	public static void insert(Context context, UserBean userBean) {
		ContentValues values = new ContentValues();
		values.put(UserBaseColumns._ID, userBean.getId());
		values.put(UserBaseColumns.USERPHONENUMBER, userBean.getUserPhonenumber());
		values.put(UserBaseColumns.CONTACT_ID, userBean.getContactId());
		values.put(UserBaseColumns.IS_ONLINE, userBean.isOnline() ? 1 : 0);

		SQLiteDatabase db = DataBaseHandler.getInstance(context).getDatabase();
		db.insert(UserBaseColumns.TABLE_NAME, null, values);
	}

	/**
	 * Sets the flag on every row whose phone number equals userPhone exactly. A number stored in
	 * another format matches nothing, and the logged count is 0.
	 */
	public static void updateStatus(Context context, String userPhone,
			boolean isOnline) {

		ContentValues values = new ContentValues();
		values.put(UserBaseColumns.IS_ONLINE, isOnline ? 1 : 0);

		SQLiteDatabase db = DataBaseHandler.getInstance(context).getDatabase();
		int count = db.update(UserBaseColumns.TABLE_NAME, values,
				UserBaseColumns.USERPHONENUMBER + "= ?",
				new String[] { userPhone });
		ConstsManager.debug(DEBUG, "updateStatus: count= " + count);
	}

	/**
	 * Clears the online flag on every row, since the update has no selection.
	 */
	public static void setAllOffline(Context context) {
		ContentValues values = new ContentValues();
		values.put(UserBaseColumns.IS_ONLINE, 0);

		SQLiteDatabase db = DataBaseHandler.getInstance(context).getDatabase();
		int count = db.update(UserBaseColumns.TABLE_NAME, values, null, null);
		ConstsManager.debug(DEBUG, "setAllOffline: count= " + count);
	}

	/**
	 * Finds the first users row whose contact_id equals the contact's id and copies its phone
	 * number and online flag onto the contact. A null contact, or no matching row, leaves the
	 * contact unchanged.
	 */
	public static void initContact(Context context, ContactBean contact) {

		if (contact != null) {

			SQLiteDatabase db = DataBaseHandler.getInstance(context)
					.getDatabase();
			Cursor cursor = db.query(
					UserBaseColumns.TABLE_NAME,
					null,
					UserBaseColumns.CONTACT_ID + "= ?",
					new String[] { String.valueOf(contact.getId()) }, null,
					null, null);
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						UserBean userbean = new UserBean(cursor);
						contact.setUserphonenumber(userbean
								.getUserPhonenumber());
						contact.setOnline(userbean.isOnline());
					}
				} finally {
					cursor.close();
				}
			}
		}
	}

	/**
	 * Returns null instead of an empty list when the table has no rows. The finally block closes
	 * the cursor on both paths.
	 */
	public static ArrayList<UserBean> getAll(Context context) {
		final SQLiteDatabase db = DataBaseHandler.getInstance(context)
				.getDatabase();
		final Cursor cursor = db.query(UserBaseColumns.TABLE_NAME, null, null,
				null, null, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					ArrayList<UserBean> res = new ArrayList<UserBean>(
							cursor.getCount());

					do {
						res.add(new UserBean(cursor));
					} while (cursor.moveToNext());
					return res;
				}
			} finally {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * @return the isOnline
	 */
	public boolean isOnline() {
		return isOnline;
	}

	/**
	 * @param isOnline
	 *            the isOnline to set
	 */
	public void setOnline(boolean isOnline) {
		this.isOnline = isOnline;
	}

	public long getContactId() {
		return contactId;
	}

	public void setContactId(long contactId) {
		this.contactId = contactId;
	}

	/**
	 * Reads the contact id of the first row with exactly this phone number and loads that contact
	 * through LocalContactManager. Returns null if no row matches.
	 */
	public static ContactBean getContactByUserPhonenumber(Context context,
			String userPhone) {

		ContactBean contactBean = null;
		SQLiteDatabase db = DataBaseHandler.getInstance(context).getDatabase();
		Cursor cursor = db.query(UserBaseColumns.TABLE_NAME,
				new String[] { UserBaseColumns.CONTACT_ID },
				UserBaseColumns.USERPHONENUMBER + "= ?",
				new String[] { userPhone }, null, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					long contactID = cursor.getLong(cursor
							.getColumnIndex(UserBaseColumns.CONTACT_ID));
					contactBean = LocalContactManager.getContactByID(context,
							contactID);
				}
			} finally {
				cursor.close();
			}
		}

		return contactBean;

	}

	public interface UserBaseColumns extends BaseColumns {

		public static final String TABLE_NAME = "users";

		/* _ID refers userId */

		public static final String CONTACT_ID = "contact_id";

		public static final String USERPHONENUMBER = "userphonenumber";

		public static final String IS_ONLINE = "is_online";

		/**
		 * The UNIQUE pair lets one id appear with several phone numbers, and one number appear
		 * under several ids, but never the same pair twice.
		 */
		public static final String CREATE_QUERY = "CREATE TABLE " + TABLE_NAME
				+ " (" + _ID + " INTEGER, " + USERPHONENUMBER + " TEXT , "
				+ CONTACT_ID + " INTEGER, " + IS_ONLINE + " INTEGER,  "
				+ "UNIQUE(" + _ID + "," + USERPHONENUMBER + "))";
	}
}
