/*
 * Holds one message row (number, body, timestamp, source) and reads, adds to and empties the
 * not_seen_message table through the shared database from DataBaseHandler. insert writes a row,
 * getMessageBeans turns every row into a bean through the cursor constructor, and clear deletes
 * all rows. dateComparatorInverse then orders the loaded beans newest first.
 */
package ru.garvetor.mysender.beans;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Comparator;

import ru.garvetor.mysender.DataManagement.DataBaseHandler;
import ru.garvetor.mysender.enums.MessageSource;

public class SimpleMessageBean {

	/**
	 * Orders by date, largest first. For example, a date of 200 sorts before 100 because compare
	 * returns -1 when the first date is larger. It compares the longs directly instead of
	 * subtracting them, since a difference could overflow the int result.
	 */
	public static final Comparator<SimpleMessageBean> dateComparatorInverse = new Comparator<SimpleMessageBean>() {
		@Override
		public int compare(SimpleMessageBean object1,
				SimpleMessageBean object2) {

			return object1.getDate() > object2.getDate() ? -1
					: object1.getDate() < object2.getDate() ? 1 : 0;
		}

	};

	private String phonenumber;
	private String body;
	private long date;
	private MessageSource messageSource;

	/**
	 * @return the phonenumber
	 */
	public String getPhonenumber() {
		return phonenumber;
	}

	/**
	 * @param phonenumber
	 *            the phonenumber to set
	 */
	public void setPhonenumber(String phonenumber) {
		this.phonenumber = phonenumber;
	}

	/**
	 * @return the body
	 */
	public String getBody() {
		return body;
	}

	/**
	 * @param body
	 *            the body to set
	 */
	public void setBody(String body) {
		this.body = body;
	}

	public SimpleMessageBean(Cursor cursor) {
		init(cursor);
	}
	public SimpleMessageBean(){}
	/**
	 * Expects the cursor to sit on a row with phonenumber, body, date and source columns. The
	 * source text must be the exact name of a MessageSource constant, as insert stores it, or
	 * valueOf throws.
	 */
	private void init(Cursor cursor) {

		setPhonenumber(cursor.getString(cursor
				.getColumnIndex("phonenumber")));

		setBody(cursor.getString(cursor
				.getColumnIndex("body")));

		setDate(cursor.getLong(cursor
				.getColumnIndex("date")));
		setMessageSource(MessageSource.valueOf(cursor.getString(cursor
				.getColumnIndex("source"))));
	}

	public static void insert(Context context, String phonenumber,
			String body, long date, MessageSource source) {
		ContentValues values = new ContentValues();
		values.put("phonenumber", phonenumber);
		values.put("body", body);
		values.put("date", date);
		// Stores the enum by its name so that init can restore it with valueOf.
		values.put("source", source.name());
		SQLiteDatabase db = DataBaseHandler.getInstance(context).getDatabase();
		db.insert("not_seen_message", null, values);

	}

	public static ArrayList<SimpleMessageBean> getMessageBeans(Context context) {
		final SQLiteDatabase db = DataBaseHandler.getInstance(context)
				.getDatabase();
		final Cursor cursor = db.query("not_seen_message",
				null, null, null, null, null, null);
		if (cursor != null) {
			try {
				// An empty table gives null, not an empty list, so callers must check for null.
				if (cursor.moveToFirst()) {
					ArrayList<SimpleMessageBean> res = new ArrayList<SimpleMessageBean>(
							cursor.getCount());

					do {
						res.add(new SimpleMessageBean(cursor));
					} while (cursor.moveToNext());
					return res;
				}
			} finally {
				// Runs even after return res, so the cursor is closed on both paths.
				cursor.close();
			}
		}
		return null;
	}

	public static void clear(Context context) {
		SQLiteDatabase db = DataBaseHandler.getInstance(context).getDatabase();
		db.delete("not_seen_message", null, null);
	}

	/**
	 * @return the date
	 */
	public long getDate() {
		return date;
	}

	/**
	 * @param date
	 *            the date to set
	 */
	public void setDate(long date) {
		this.date = date;
	}

	/**
	 * @return the messageSource
	 */
	public MessageSource getMessageSource() {
		return messageSource;
	}

	/**
	 * @param messageSource
	 *            the messageSource to set
	 */
	public void setMessageSource(MessageSource messageSource) {
		this.messageSource = messageSource;
	}

}
