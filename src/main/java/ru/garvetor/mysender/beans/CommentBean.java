/*
 * Holds one comment on a photo, filled from JSON, from a COMMENT table row or created locally with
 * the current time. The creation time is kept twice: as a string in INPUT_DATE_FORMAT and as
 * millis. setCreated keeps the two in step, and the comparators sort by the millis. The display
 * name is the "me" string for the user's own number, else the matching contact's name, cached
 * after lookup, else a masked number. Static helpers insert a comment and load all comments of a
 * photo.
 */
package ru.garvetor.mysender.beans;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import ru.garvetor.mysender.DataManagement.DataBaseHandler;
import ru.garvetor.mysender.R;
import ru.garvetor.mysender.utils.ConstsManager;
import ru.garvetor.mysender.utils.PreferencesStorage;

public class CommentBean implements ParsingBean {

	private long id;

	private String userphonenumber;

	/**
	 * Creation time as text in INPUT_DATE_FORMAT; it is what gets stored and shown.
	 */
	private String created;

	private String text;

	private ContactBean contactBean;

	private long photoID;

	/**
	 * Millis derived from created, used by both comparators; setCreatedDate changes it without
	 * touching created.
	 */
	private long createdDate;

	/**
	 * The string and the millis come from two separate clock reads and can differ slightly; id
	 * stays 0.
	 */
	public CommentBean(String comment, String userID, long photoID) {
		text = comment;
		userphonenumber = userID;
		this.photoID = photoID;
		created = ConstsManager.INPUT_DATE_FORMAT.format(System
				.currentTimeMillis());
		this.createdDate = System.currentTimeMillis();
	}

	@Override
	public void parse(JSONObject jsonObject) throws JSONException {
		setId(jsonObject.getLong("id"));
		setUserPhoneNumber(jsonObject.getString("userphonenumber"));
		setCreated(jsonObject.getString("created"));
		setText(jsonObject.getString("text"));
	}

	/**
	 * The cursor must be on a row with these columns; createdDate is filled through setCreated.
	 */
	public CommentBean(Cursor cursor) {
		this.setId(cursor.getLong(cursor.getColumnIndex("_id")));
		this.setUserPhoneNumber(cursor.getString(cursor
				.getColumnIndex("userphonenumber")));
		this.setCreated(cursor.getString(cursor.getColumnIndex("created")));
		this.setPhotoID(cursor.getLong(cursor.getColumnIndex("photo_id")));
		this.setText(cursor.getString(cursor.getColumnIndex("text")));
	}

	public CommentBean() {

	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getUserPhoneNumber() {
		return userphonenumber;
	}

	public void setUserPhoneNumber(String userphonenumber) {
		this.userphonenumber = userphonenumber;
	}

	public Date getCreatedDate() throws ParseException {
		return ConstsManager.INPUT_DATE_FORMAT.parse(created);
	}

	/** Creation time in millis; the current time if it can't be parsed. */
	public long getCreatedDateUTS() {
		// Any failure, including a null created, falls back to the current time.
		try {
			Date date = ConstsManager.INPUT_DATE_FORMAT.parse(created);
			return date.getTime();
		} catch (Exception e) {
			return System.currentTimeMillis();
		}
	}

	public String getCreated() {
		return created;
	}

	public void setCreated(String created) {
		// Assigned first because getCreatedDateUTS parses this field.
		this.created = created;
		createdDate = getCreatedDateUTS();
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public ContactBean getContactBean() {
		return contactBean;
	}

	public void setContactBean(ContactBean contactBean) {
		this.contactBean = contactBean;
	}

	/**
	 * A contact found by lookup is cached, but a failed lookup leaves contactBean null and is
	 * retried next call; the mask keeps the last four characters, so "12345678" shows as
	 * "*******5678", and a number needs at least four characters.
	 */
	public String getDisplayName(Context context) {
		if (userphonenumber.equals(PreferencesStorage.getInstance(context)
				.getPhoneNumber())) {
			return context.getResources().getString(R.string.me);
		}
		if (contactBean == null) {
			this.contactBean = UserBean.getContactByUserPhonenumber(context,
					userphonenumber);
			if (contactBean != null) {
				return contactBean.getSortName();
			}
			// если контакта нет
			return "*******"
					+ userphonenumber.substring(userphonenumber.length() - 4,
							userphonenumber.length());
		}
		return contactBean.getSortName();
	}

	/**
	 * contactBean is set only by setContactBean or a successful getDisplayName lookup, so without
	 * one of them the default picture is returned.
	 */
	public Drawable getAvatar(Context context) {
		Drawable value = context.getResources().getDrawable(
				R.drawable.ic_contact_picture);
		if (contactBean != null) {
			value = contactBean.getAvatar(context, value);
		}
		return value;
	}

	public long getPhotoID() {
		return photoID;
	}

	public void setPhotoID(long photoID) {
		this.photoID = photoID;
	}

	/**
	 * Falls back to the raw string when it doesn't parse in INPUT_DATE_FORMAT.
	 */
	public String getCreatedDateFormat(SimpleDateFormat df) {
		String value;
		try {
			value = df.format(ConstsManager.INPUT_DATE_FORMAT.parse(created));
		} catch (ParseException e) {
			value = created;
		}

		return value;
	}

	/**
	 * The bean's own id is stored as _id; createdDate isn't stored and is parsed again from
	 * created on reading.
	 */
	public static void insert(Context context, CommentBean comment) {
		ContentValues args = new ContentValues();
		args.put("_id", comment.getId());
		args.put("created", comment.getCreated());
		args.put("photo_id", comment.getPhotoID());
		args.put("text", comment.getText());
		args.put("userphonenumber", comment.getUserPhoneNumber());
		DataBaseHandler.getInstance(context).getDatabase().insert("COMMENT", null, args);
	}

	/**
	 * Returns null, not an empty list, when the photo has no comments; rows come back in no set
	 * order.
	 */
	public static ArrayList<CommentBean> getList(Context context, long photoID) {
		ArrayList<CommentBean> result = null;
		Cursor cursor = DataBaseHandler.getInstance(context).getDatabase().query("COMMENT", null,
				"photo_id=" + photoID, null, null, null, null);
		if (cursor.moveToFirst()) {
			result = new ArrayList<CommentBean>(cursor.getCount());
			do {
				result.add(new CommentBean(cursor));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return result;
	}

	public void setCreatedDate(long createdDate) {
		this.createdDate = createdDate;
	}

	public long getCreatedDateLong() {
		return this.createdDate;
	}

	/**
	 * Ascending by creation millis; byDateInverse below gives the descending order.
	 */
	public static Comparator<CommentBean> byDate = new Comparator<CommentBean>() {
		@Override
		public int compare(CommentBean lhs, CommentBean rhs) {
			return (lhs.getCreatedDateLong() > rhs.getCreatedDateLong() ? 1
					: (lhs.getCreatedDateLong() < rhs.getCreatedDateLong() ? -1
							: 0));
		}
	};

	public static Comparator<CommentBean> byDateInverse = new Comparator<CommentBean>() {
		@Override
		public int compare(CommentBean lhs, CommentBean rhs) {
			return (lhs.getCreatedDateLong() > rhs.getCreatedDateLong() ? -1
					: (lhs.getCreatedDateLong() < rhs.getCreatedDateLong() ? 1
							: 0));
		}
	};

}
