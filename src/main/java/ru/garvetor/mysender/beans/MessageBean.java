/*
 * Holds one SMS-style message and moves it between a cursor row, ContentValues and two stores: the
 * app's own MESSAGE table reached through DataBaseHandler and the system SMS content provider. The
 * source field decides which store a message belongs to. deleteMessage branches on it, while
 * update writes only to the local table and updateExternal only to the provider.
 * getMessageBeanByID searches the local table before the provider, so a local row shadows a
 * provider message with the same id. Deleting can also remove or rewrite the related
 * ConversationBean row.
 */
package ru.garvetor.mysender.beans;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import ru.garvetor.mysender.DataManagement.ContentDataProvider;
import ru.garvetor.mysender.DataManagement.DataBaseHandler;
import ru.garvetor.mysender.enums.MessageSource;
import ru.garvetor.mysender.enums.MessageType;
import ru.garvetor.mysender.utils.ConstsManager;

public class MessageBean {

	/**
	 * Tag passed to ConstsManager.debug by update and updateExternal.
	 */
	private static final String DEBUG = MessageBean.class.getSimpleName();
	private long id;
	private long thread_id;
	private long date;
	private long person;
	private int type;
	private int read;
	private String receipt_id;
	private int seen;
	private String address;
	private String body;
	private MessageSource mSource;
	private long internalID;
	private int numberOfAttemptsToSend;
	private long lastAttempt;
	
	// формат времени сообщения
	private static SimpleDateFormat mDateFormar = new SimpleDateFormat("HH:mm");

	public long getID () {
		return id;
	}
	public void setID (long id) {
		this.id = id;
	}
	public long getThreadID () {
		return thread_id;
	}
	public void setThreadID (long thread_id) {
		this.thread_id = thread_id;
	}
	public long getDate () {
		return date;
	}
	/**
	 * Formats date as hours and minutes through one formatter shared by all instances, using the
	 * default time zone; day and month are dropped.
	 */
	public String getFormatDate () {
		return mDateFormar.format(date);
	}
	public void setDate (long date) {
		this.date = date;
	}
	public long getPerson () {
		return person;
	}
	public void setPerson (long person) {
		this.person = person;
	}
	public int getType () {
		return type;
	}
	
	/**
	 * Maps the stored int to a MessageType by ordinal, so the result depends on the enum's
	 * declaration order; a value outside the enum's range, e.g. 99 or -1, is logged and yields
	 * MESSAGE_TYPE_ALL.
	 */
	public MessageType getMessageType () {
		MessageType type;
		try {
			type = MessageType.values()[this.type];
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
			type = MessageType.MESSAGE_TYPE_ALL;
		}
		return type;
	}
	
	public void setType (int type) {
		this.type = type;
	}
	/**
	 * Stores the ordinal, the same form getMessageType and isInbox read back; reordering
	 * MessageType constants would change the meaning of rows already stored.
	 */
	public void setType (MessageType type) {
		this.type = type.ordinal();
	}
	public int getRead () {
		return read;
	}
	public void setRead (int read) {
		this.read = read;
	}
	public int getSeen () {
		return seen;
	}
	public void setSeen (int seen) {
		this.seen = seen;
	}
	public String getAddress () {
		return address;
	}
	/**
	 * Turns each literal backslash-4-0 sequence into '@', e.g. user\40host becomes user@host;
	 * address must not be null.
	 */
	public String getFormatAddress () {
		return address.replace("\\40", "@");
	}
	public void setAddress (String address) {
		this.address = address;
	}
	public String getBody () {
		return body;
	}
	public void setBody (String body) {
		this.body = body;
	}
	public long getInternalID () {
		return internalID;
	}
	public void setInternalID (long internalID) {
		this.internalID = internalID;
	}
	
	public MessageSource getSource () {
		return mSource;
	}
	
	public void setSource (MessageSource source) {
		mSource = source;
	}
	
	/**
	 * Any exception from valueOf, for an unknown name or null, is caught, and the source falls
	 * back to internal.
	 */
	public void setSource (String source) {
		try {
			mSource = MessageSource.valueOf(source);
		} catch (Exception e) {
			mSource = MessageSource.internal;
		}
	}
	
	/**
	 * Compares the raw stored int with the inbox ordinal, so an out-of-range type counts as not
	 * inbox.
	 */
	public boolean isInbox () {
		return type == MessageType.MESSAGE_TYPE_INBOX.ordinal();
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("id=");
		builder.append(id);
		builder.append(" | address ");
		builder.append(address);
		builder.append(" | body ");
		builder.append(body);
		builder.append(" | thread_id ");
		builder.append(thread_id);
		return builder.toString();
	}
	
	public MessageBean(Cursor cursor) {
		init(cursor);
	}
	
	/**
	 * Copies the current row into the fields; the caller positions the cursor and keeps ownership,
	 * and this method neither moves nor closes it.
	 */
	private void init(Cursor cursor) {
		
		int index = cursor.getColumnIndex("address");
		setAddress(cursor.getString(index));
		
		index = cursor.getColumnIndex("body");
		setBody(cursor.getString(index));
		
		index = cursor.getColumnIndex("date");
		setDate(cursor.getLong(index));
		
		index = cursor.getColumnIndex("_id");
		setID(cursor.getLong(index));
		
		index = cursor.getColumnIndex("person");
		setPerson(cursor.getLong(index));
		
		index = cursor.getColumnIndex("read");
		setRead(cursor.getInt(index));
		
		index = cursor.getColumnIndex("seen");
		setSeen(cursor.getInt(index));
		
		index = cursor.getColumnIndex("thread_id");
		setThreadID(cursor.getLong(index));
		
		index = cursor.getColumnIndex("type");
		setType(cursor.getInt(index));
		
		// An absent source column means external; a present but unknown value becomes internal
		// through setSource(String).
		index = cursor.getColumnIndex("source");
		if (index != -1) {
			setSource(cursor.getString(index));
		} else {
			setSource(MessageSource.external);
		}
		
		// These columns are optional; when absent, the fields keep their defaults, 0 or null.
		index = cursor.getColumnIndex("internal_id");
		if (index != -1) {
			setInternalID(cursor.getLong(index));
		}
		
		index = cursor.getColumnIndex("receiptId");
		if (index != -1) {
			setReceiptID(cursor.getString(index));
		}
		
		index = cursor.getColumnIndex("number_of_attempts_to_send");
		if (index != -1) {
			setNumberOfAttemptsToSend(cursor.getInt(index));
		}
		
		index = cursor.getColumnIndex("last_attempt");
		if (index != -1) {
			setLastAttempt(cursor.getLong(index));
		}
		
	}
	
	/**
	 * Leaves every field at its default, including a null source, so setSource must be called
	 * before insert, which stores the source by name().
	 */
	public MessageBean () {
	}
	
	// статические методы
	// помещаем в БД
	public static long insert (Context context, MessageBean bean) {
		// Writes every persisted field except _id and internal_id, letting the table assign the
		// key.
		ContentValues cv = new ContentValues();
		
		cv.put("address", bean.getAddress());
		cv.put("body", bean.getBody());
		cv.put("date", bean.getDate());
		cv.put("person", bean.getPerson());
		cv.put("read", bean.getRead());
		cv.put("seen", bean.getSeen());
		cv.put("type", bean.getType());
		cv.put("thread_id", bean.getThreadID());
		cv.put("source", bean.getSource().name());
		cv.put("receiptId", bean.getReceiptID());
		cv.put("number_of_attempts_to_send", bean.getNumberOfAttemptsToSend());
		cv.put("last_attempt", bean.getLastAttempt());
		
		SQLiteDatabase db = DataBaseHandler.getInstance(context).getDatabase();
		// With CONFLICT_IGNORE a clashing row is skipped and -1 is returned, and that -1 is then
		// stored as this bean's id.
		long id = db.insertWithOnConflict("MESSAGE", null, cv,
				SQLiteDatabase.CONFLICT_IGNORE);
		bean.setID(id);
		
		return id;
	}
	
	// удаляем сообщение
	public static void deleteMessage (Context context, MessageBean bean, ConversationBean ct, boolean isLastInThread, boolean isNewThread) {
		// A null context makes the whole call do nothing; otherwise the row is deleted from the
		// store its source names, the provider for external and the MESSAGE table for anything
		// else.
		if (context != null) {
			
			if (bean.getSource().equals(MessageSource.external)) { // внешняя СМС
				Uri uri = Uri.parse("content://sms/");
				context.getContentResolver().delete(uri, "_id=" + bean.getID(), null);
			} else { // внутренняя
				DataBaseHandler.getInstance(context).getDatabase()
				.delete("MESSAGE", "_id=?", new String[]{String.valueOf(bean.getID())});
			}
			
			// корректируем диалог
			if (ct != null) {
				// isNewThread takes precedence over isLastInThread: the conversation row is
				// dropped outright and its fields are not adjusted.
				if (isNewThread) { // удалим тред - одно-единственное сообщение
					DataBaseHandler.getInstance(context).getDatabase()
					.delete("CONVERSATION", "_id=" + ct.getID(), null);
				} else if (isLastInThread) { // удалим последнее сообщение в диалоге - поменяем настройки
					
					// берем последнее сообщение из БД
					ContentDataProvider provider = ContentDataProvider.getInstance(context);
					// The conversation's messages are re-read and sorted ascending by date, so the
					// last element is the newest; its date and body become the conversation's date
					// and snippet, the count drops by one, and ConversationBean.update saves it.
					ArrayList<MessageBean> list = 	provider.getMessages(ct);
					if (list != null) {
						Collections.sort(list, MessageBean.dateComparator);
					}
					MessageBean messageBean = list.get(list.size() - 1);
					
					// корректируем
					ct.setDate(messageBean.getDate());
					ct.setSnippet(messageBean.getBody());
					ct.setCount(ct.getCount() - 1);
					ConversationBean.update(ct, context);
				}
			}
		}
	}
	
	// обновление внутренних сообщений
	public static long update (Context context, MessageBean bean) {
		// Writes the getContentValues columns to the row with this id and returns the number of
		// rows changed, 0 if none matched; source, thread_id and person are not among those values
		// and stay as stored.
		long up = DataBaseHandler.getInstance(context).getDatabase()
				.update("MESSAGE", bean.getContentValues(), "_id=" + bean.getID(), null);
		ConstsManager.debug(DEBUG, "update id = "+bean.getID()+" count = "+up);
		return up;
	}
	
	// обновление внешних сообщений
	public static long updateExternal (Context context, MessageBean bean) {
		// Only date, read, seen, type, address and body are sent; the row is addressed by
		// appending the id to ContentDataProvider.sSMS, and the provider's affected-row count is
		// returned.
		ContentValues cv = new ContentValues();
		cv.put("date", bean.getDate());
		cv.put("read", bean.getRead());
		cv.put("seen", bean.getSeen());
		cv.put("type", bean.getType());
		cv.put("address", bean.getAddress());
		cv.put("body", bean.getBody());
		Uri uri = Uri.withAppendedPath(ContentDataProvider.sSMS, String.valueOf(bean.getID()));
		
		long up = context.getContentResolver().update(uri, cv, null, null);
		ConstsManager.debug(DEBUG, "updateExternal id = "+bean.getID()+" count = "+up);
		return up;
	}
	
	/**
	 * Column set used by update: unlike insert it includes internal_id but leaves out source,
	 * thread_id and person.
	 */
	public ContentValues getContentValues() {
		ContentValues cv = new ContentValues();
		cv.put("date", getDate());
		cv.put("read", getRead());
		cv.put("seen", getSeen());
		cv.put("type", getType());
		cv.put("internal_id", getInternalID());
		cv.put("number_of_attempts_to_send", getNumberOfAttemptsToSend());
		cv.put("last_attempt", getLastAttempt());
		cv.put("receiptId", getReceiptID());
		cv.put("address", getAddress());
		cv.put("body", getBody());
		return cv;
	}
	
	// простые comparator для сортировки
	public static final Comparator<MessageBean> dateComparator = new Comparator<MessageBean>() {

		@Override
		public int compare(MessageBean object1, MessageBean object2) {
			// Compares with > and < instead of subtracting, so dates far apart cannot overflow
			// into a wrong sign; orders oldest first.
			return object1.getDate() > object2.getDate() ? 1
					: object1.getDate() < object2.getDate() ? -1 : 0;
		}
	};

	public static final Comparator<MessageBean> dateComparatorInverse = new Comparator<MessageBean>() {

		@Override
		public int compare(MessageBean object1, MessageBean object2) {
			// Same comparison reversed: newest first.
			return object1.getDate() > object2.getDate() ? -1
					: object1.getDate() < object2.getDate() ? 1 : 0;
		}
	};
	
	public String getReceiptID() {
		return receipt_id;
	}

	public void setReceiptID(String receiptID) {
		this.receipt_id = receiptID;
	}
	@Override
	public boolean equals(Object o) {
		// Equality is by id alone, so beans built from different stores that share an id compare
		// equal.
		MessageBean m = (MessageBean)o;
		return getID() == m.getID();
	}
	
	public int getNumberOfAttemptsToSend() {
		return numberOfAttemptsToSend;
	}
	public void setNumberOfAttemptsToSend(int numberOfAttemptsToSend) {
		this.numberOfAttemptsToSend = numberOfAttemptsToSend;
	}
	public long getLastAttempt() {
		return lastAttempt;
	}
	public void setLastAttempt(long lastAttempt) {
		this.lastAttempt = lastAttempt;
	}
	
	// получить MessageBean
	public static MessageBean getMessageBeanByID (Context context, long id) {
		MessageBean messageBean = null;

		// The local MESSAGE table is checked first; a hit returns at once, and the finally block
		// still closes the cursor.
		Cursor cursor = DataBaseHandler.getInstance(context).getDatabase()
				.query("MESSAGE", null,
						"_id=" + id, null, null, null, null);

		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					messageBean = new MessageBean(cursor);
					return messageBean;
				}
			} finally {
				cursor.close();
			}
		}

		// если сообщения нет в нашей БД
		cursor = context.getContentResolver().query(
				Uri.withAppendedPath(ContentDataProvider.sSMS,
						String.valueOf(id)), null, null, null, null);

		// Fallback to the system SMS provider at sSMS plus the id; if neither store has the row,
		// null is returned.
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					messageBean = new MessageBean(cursor);
					return messageBean;
				}
			} finally {
				cursor.close();
			}
		}
		
		return messageBean;
	}
	
}
