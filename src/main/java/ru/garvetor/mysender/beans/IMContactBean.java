/*
 * Maps instant-messenger contacts between the IMCONTACTS SQLite table, Parcels and UI objects.
 * Rows are read by the Cursor constructor and written by the static insert and update helpers,
 * with UIN as the primary key and booleans stored as the text "true" or "false". The Parcel
 * constructor and writeToParcel must keep the same field order. getDisplayName, getSpannedString
 * and comparatorByStatus pass the name through the contact's Type, so type must be set before any
 * of them, and before insert, update or writeToParcel, is called.
 */
package ru.garvetor.mysender.beans;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Log;

import java.util.ArrayList;
import java.util.Comparator;

import ru.garvetor.mysender.DataManagement.DataBaseHandler;
import ru.garvetor.mysender.R;
import ru.garvetor.mysender.beans.IMBean.Type;
import ru.garvetor.mysender.utils.ConstsManager;
import ru.garvetor.mysender.utils.ImageSpanCenterVertical;
import ru.garvetor.mysender.utils.Utils;

public class IMContactBean implements Parcelable, BaseColumns {

	private static final String DEBUG = IMContactBean.class.getSimpleName();
	public static final String TABLE_NAME = "IMCONTACTS";

	public static final String UIN = "UIN";
	public static final String DISPLAY_NAME = "DISPLAY_NAME";
	public static final String AVATAR = "AVATAR";
	public static final String TYPE = "TYPE";
	public static final String IS_ONLINE = "IS_ONLINE";
	public static final String NICKNAME = "NICKNAME";
	public static final String IS_SHOW = "IS_SHOW";
	public static final String SEARCH_TEXT = "SEARCH_TEXT";

	/**
	 * UIN is the key, not _ID, which is a plain INTEGER column that no method here writes. IS_SHOW
	 * defaults to 'true', so a row without it still passes the IS_SHOW='true' filters in
	 * getIMContacts(Context, Type) and search.
	 */
	public static final String CREATE_QUERY = "CREATE TABLE "
			+ TABLE_NAME
			+ " ( "
			+ _ID
			+ " INTEGER , "
			+ UIN
			+ " TEXT PRIMARY KEY , "
			+ DISPLAY_NAME
			+ " TEXT , " + TYPE + " TEXT , " + AVATAR + " BLOB , " + IS_ONLINE
			+ " TEXT , " + NICKNAME + " TEXT ," + IS_SHOW + " TEXT DEFAULT "
			+ "'true'" + ", " + SEARCH_TEXT + " TEXT) ";

	private String uin;
	private String displayName;
	private byte[] avatar;
	/**
	 * Must be non-null before getDisplayName, writeToParcel, insert or update, because each of
	 * them dereferences it.
	 */
	private Type type;
	private boolean isOnline = false;
	private String nickName;
	private boolean isShow = true;

	public static final Parcelable.Creator<IMContactBean> CREATOR = new Creator<IMContactBean>() {

		@Override
		public IMContactBean[] newArray(int size) {
			return new IMContactBean[size];
		}

		@Override
		public IMContactBean createFromParcel(Parcel source) {
			return new IMContactBean(source);
		}
	};

	/**
	 * Expects a cursor positioned on a row that has every column. Type.valueOf throws when TYPE is
	 * null or not a constant name. Both flags go through Boolean.valueOf, so any text other than
	 * "true" (ignoring case), including null, becomes false.
	 */
	public IMContactBean(Cursor cursor) {
		setUIN(cursor.getString(cursor.getColumnIndex(UIN)));
		setDisplayName(cursor.getString(cursor.getColumnIndex(DISPLAY_NAME)));
		setAvatar(cursor.getBlob(cursor.getColumnIndex(AVATAR)));
		setType(Type.valueOf(cursor.getString(cursor.getColumnIndex(TYPE))));
		setOnline(Boolean.valueOf(cursor.getString(cursor
				.getColumnIndex(IS_ONLINE))));
		setNickName(cursor.getString(cursor.getColumnIndex(NICKNAME)));
		setShow(Boolean.valueOf(cursor.getString(cursor.getColumnIndex(IS_SHOW))));
	}

	public IMContactBean() {

	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; reordering only one side shifts
	 * every later value. A length of 0 leaves avatar null, so an empty avatar array comes back as
	 * null.
	 */
	private IMContactBean(Parcel parcel) {
		setDisplayName(parcel.readString());
		setUIN(parcel.readString());
		setType(Type.valueOf(parcel.readString()));
		setOnline((parcel.readInt() == 1) ? true : false);
		setNickName(parcel.readString());
		setShow((parcel.readInt() == 1) ? true : false);
		int lenght = parcel.readInt();
		if (lenght > 0) {
			avatar = new byte[lenght];
			parcel.readByteArray(avatar);
		}
	}

	/**
	 * Decodes the avatar bytes again on every call; with no avatar, the default contact picture
	 * resource is returned.
	 */
	public Drawable getAvatarDrawable(Context mContext) {
		if (avatar != null)
			return new BitmapDrawable(mContext.getResources(),
					BitmapFactory.decodeByteArray(avatar, 0, avatar.length));
		else
			return mContext.getResources()
					.getDrawable(R.drawable.ic_contact_picture);
	}

	public String getUIN() {
		return uin;
	}

	public void setUIN(String uin) {
		this.uin = uin;
	}

	public String getDisplayName() {
		// Falls back to the UIN when no display name is set: with displayName null and uin
		// "12345", "12345" is passed to type.getDisplayUIN.
		return type.getDisplayUIN(displayName != null ? displayName : uin);
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public byte[] getAvatar() {
		return avatar;
	}

	public void setAvatar(byte[] avatar) {
		this.avatar = avatar;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(displayName);
		dest.writeString(uin);
		dest.writeString(type.name());
		dest.writeInt(isOnline ? 1 : 0);
		dest.writeString(nickName);
		dest.writeInt(isShow ? 1 : 0);
		// The length is written first so the reader can size its array before readByteArray; a
		// null avatar is written as length 0.
		if (avatar != null) {
			dest.writeInt(avatar.length);
			dest.writeByteArray(avatar);
		} else {
			dest.writeInt(0);
		}
	}

	public boolean isOnline() {
		return isOnline;
	}

	public void setOnline(boolean isOnline) {
		this.isOnline = isOnline;
	}

	/**
	 * Stores getDisplayName(), meaning the type-processed name or the UIN fallback, not the raw
	 * displayName field. SEARCH_TEXT holds only that name in lower case, without the nickname that
	 * update adds. This is a plain insert, so a duplicate UIN breaks the primary key and
	 * SQLiteDatabase.insert returns -1 instead of replacing the row.
	 */
	public static void insert(IMContactBean contactBean, Context mContext) {
		ContentValues cValues = new ContentValues();
		cValues.put(UIN, contactBean.getUIN());
		cValues.put(DISPLAY_NAME, contactBean.getDisplayName());
		cValues.put(TYPE, contactBean.getType().name());
		cValues.put(IS_ONLINE, String.valueOf(contactBean.isOnline()));
		cValues.put(AVATAR, contactBean.getAvatar());
		cValues.put(NICKNAME, contactBean.getNickName());
		cValues.put(IS_SHOW, String.valueOf(contactBean.isShow()));
		cValues.put(SEARCH_TEXT, contactBean.getDisplayName().toLowerCase());
		DataBaseHandler.getInstance(mContext).getDatabase()
				.insert(TABLE_NAME, null, cValues);
	}

	/**
	 * Rewrites only the name, avatar, nickname, search text and visibility of the row with this
	 * UIN; TYPE and IS_ONLINE stay as stored. When no row matches, the failure is only logged.
	 */
	public static void update(IMContactBean contactBean, Context mContext) {
		ContentValues cValues = new ContentValues();
		cValues.put(DISPLAY_NAME, contactBean.getDisplayName());
		cValues.put(AVATAR, contactBean.getAvatar());
		cValues.put(NICKNAME, contactBean.getNickName());
		// Example: name "Ivan" with nickname "Vanya" gives "ivan vanya"; with no nickname it gives
		// "ivan " with a trailing space.
		cValues.put(
				SEARCH_TEXT,
				contactBean.getDisplayName().toLowerCase()
						+ " " + (contactBean.getNickName() == null ? "" : contactBean.getNickName()
								.toLowerCase()));
		// Every updated contact becomes visible again, whatever the bean's isShow value.
		cValues.put(IS_SHOW, "true");
		int updateCount = DataBaseHandler
				.getInstance(mContext)
				.getDatabase()
				.update(TABLE_NAME, cValues,
						UIN + "=" + DatabaseUtils.sqlEscapeString(contactBean.getUIN()), null);
		if (updateCount > 0) {
			ConstsManager.debug(IMContactBean.class.getSimpleName(), "update "
					+ contactBean.getUIN());
		} else {
			ConstsManager.debug(IMContactBean.class.getSimpleName(), "wrong update "
					+ contactBean.getUIN());
		}
	}

	public static void delete(String uin, Context mContext) {
		DataBaseHandler.getInstance(mContext).getDatabase()
				.delete(TABLE_NAME, UIN + "=" + DatabaseUtils.sqlEscapeString(uin), null);
	}

	/**
	 * Removes every contact of the given type with the same statement as delete(Context, Type).
	 */
	public static void deleteAllByType(Context mContext, Type type) {
		DataBaseHandler.getInstance(mContext).getDatabase()
				.delete(TABLE_NAME, TYPE + "='" + type.name() + "'", null);
	}

	public static void delete(Context mContext, Type type) {
		DataBaseHandler.getInstance(mContext).getDatabase()
				.delete(TABLE_NAME, TYPE + "='" + type.name() + "'", null);
	}

	/**
	 * Returns the open cursor, which the caller must close. Unlike getIMContacts(Context, Type),
	 * it includes rows whose IS_SHOW is not 'true'.
	 */
	public static Cursor getIMContactsByType(Type type, Context mContext) {
		return DataBaseHandler.getInstance(mContext).getDatabase()
				.query(TABLE_NAME, null, TYPE + "='" + type.name() + "'", null,
						null, null, null);
	}

	/**
	 * Returns null, not an empty list, when the table has no rows, so callers must check for null.
	 * Hidden contacts are included.
	 */
	public static ArrayList<IMContactBean> getIMContacts(Context mContext) {
		ArrayList<IMContactBean> contactBeans = null;
		Cursor cursor = DataBaseHandler.getInstance(mContext).getDatabase()
				.query(TABLE_NAME, null, null, null, null, null, null);
		if (cursor.moveToFirst()) {
			contactBeans = new ArrayList<IMContactBean>(cursor.getCount());
			do {
				IMContactBean imContactBean = new IMContactBean(cursor);
				contactBeans.add(imContactBean);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return contactBeans;
	}

	/**
	 * Follows the same null-on-empty rule, limited to one type and to rows whose IS_SHOW text is
	 * exactly 'true'.
	 */
	public static ArrayList<IMContactBean> getIMContacts(Context mContext,
			Type type) {
		ArrayList<IMContactBean> contactBeans = null;
		Cursor cursor = DataBaseHandler
				.getInstance(mContext)
				.getDatabase()
				.query(TABLE_NAME,
						null,
						TYPE + "='" + type.name() + "' and " + IS_SHOW + "='"
								+ "true" + "'", null, null, null,
						null);
		if (cursor.moveToFirst()) {
			contactBeans = new ArrayList<IMContactBean>(cursor.getCount());
			do {
				IMContactBean imContactBean = new IMContactBean(cursor);
				contactBeans.add(imContactBean);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return contactBeans;
	}

	/**
	 * Unlike the getIMContacts overloads, returns an empty list when there are no rows.
	 */
	public static ArrayList<String> getIMContactsUIN(Context mContext) {
		Log.d(IMContactBean.class.getSimpleName(), "getIMContactsUIN");
		ArrayList<String> contactBeans = new ArrayList<String>();
		Cursor cursor = DataBaseHandler.getInstance(mContext).getDatabase()
				.query(TABLE_NAME, new String[] { UIN }, null, null, null, null, null);
		if (cursor.moveToFirst()) {
			do {
				contactBeans.add(cursor.getString(cursor.getColumnIndex(UIN)));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return contactBeans;
	}

	/**
	 * A null where clause marks every stored contact offline, whatever its type.
	 */
	public static void setOfflineAll(Context mContext) {
		ContentValues cValues = new ContentValues();
		cValues.put(IS_ONLINE, String.valueOf(false));
		DataBaseHandler.getInstance(mContext).getDatabase()
				.update(TABLE_NAME, cValues, null, null);
	}

	/**
	 * Changes only IS_ONLINE for the given UIN. count is 0 when no row matches; that is logged but
	 * not reported to the caller.
	 */
	public static void update(String uin, boolean status, Context mContext) {
		ContentValues cValues = new ContentValues();
		cValues.put(IS_ONLINE, String.valueOf(status));
		int count = DataBaseHandler
				.getInstance(mContext)
				.getDatabase()
				.update(TABLE_NAME, cValues,
						UIN + "=" + DatabaseUtils.sqlEscapeString(uin), null);
		ConstsManager.debug(DEBUG, "update status: count= "+count+" uin: " + uin
				+ " isOnline: " + status);
	}

	/**
	 * Prefix match: a UIN of "12" also finds "123". The shortest matching row is returned, so an
	 * exact match wins, and the cursor is closed on every path.
	 */
	public static IMContactBean getIMContactBean(Context mContext, String uin) {
		Cursor cursor = null;
		try {
			cursor = DataBaseHandler.getInstance(mContext).getDatabase()
					.query(TABLE_NAME, null, UIN + " LIKE " + DatabaseUtils.sqlEscapeString(uin + "%"), null, null, null, "length(" + UIN + ")");
			if (cursor != null && cursor.moveToFirst()) {
				return new IMContactBean(cursor);
			}
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Online contacts sort before offline ones, and within the same status names compare
	 * case-insensitively. Example: online "bob" comes before offline "Alice", and of two offline
	 * contacts "alice" and "Bob", alice comes first.
	 */
	public static final Comparator<IMContactBean> comparatorByStatus = new Comparator<IMContactBean>() {

		@Override
		public int compare(IMContactBean lhs, IMContactBean rhs) {
			if ((lhs.isOnline() && rhs.isOnline())
					|| (!lhs.isOnline() && !rhs.isOnline())) {
				return lhs.getDisplayName().compareToIgnoreCase(
						rhs.getDisplayName());
			}
			if (lhs.isOnline() && !rhs.isOnline()) {
				return -1;
			}
			if (!lhs.isOnline() && rhs.isOnline()) {
				return 1;
			}
			return 0;
		}
	};

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public SpannableString getSpannedString(Context mContext) {
		String uin = getDisplayName();
		// The leading "l" is a placeholder that the image span over [0,1) replaces with the status
		// icon, and the space keeps the icon apart from the name: "Ivan" becomes "l Ivan".
		uin = "l ".concat(uin);
		SpannableString spannedUin = new SpannableString(
				uin);
		Bitmap icon = Utils.drawableToBitmap(mContext.getResources()
				.getDrawable(getType().getStatusIcon(isOnline())));
		ImageSpanCenterVertical imageSpan = new ImageSpanCenterVertical(mContext, icon,
				ImageSpan.ALIGN_BASELINE);
		spannedUin.setSpan(imageSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spannedUin;
	}

	/**
	 * position indexes Type.values(), so it must be between 0 and the number of types minus one,
	 * or an ArrayIndexOutOfBoundsException is thrown. Only visible contacts of that type can
	 * match.
	 */
	public static ArrayList<IMContactBean> search(Context mContext, String text,
			int position) {
		ArrayList<IMContactBean> contactBeans = new ArrayList<IMContactBean>();
		// The text matches anywhere in the lower-cased SEARCH_TEXT, or as a prefix of the UIN
		// exactly as typed: "Iv" becomes SEARCH_TEXT like '%iv%' or UIN like 'Iv%'.
		// sqlEscapeString quotes the value, but a % or _ in the text still acts as a LIKE
		// wildcard.
		String selection = "( " + SEARCH_TEXT + " like " + DatabaseUtils.sqlEscapeString("%" + text.toLowerCase() + "%")
						+ " or " + UIN + " like " + DatabaseUtils.sqlEscapeString(text + "%") + ")  and " + TYPE + "='"
						+ Type.values()[position].name() + "' and " + IS_SHOW + "='"
						+ "true" + "'";

		Cursor cursor = DataBaseHandler.getInstance(mContext).getDatabase()
				.query(TABLE_NAME, null, selection, null, null, null, null);
		if (cursor.moveToFirst()) {
			do {
				contactBeans.add(new IMContactBean(cursor));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return contactBeans;
	
	}

	public boolean isShow() {
		return isShow;
	}

	public void setShow(boolean isShow) {
		this.isShow = isShow;
	}
}
