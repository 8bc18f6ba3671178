/*
 * Keeps a local record in temp_messages that links a message URI from the SMS provider to a server
 * id and an optional receipt id, along with a send attempt count and the time of the last attempt.
 * Static methods insert, update, look up and delete these rows in the shared DataBaseHandler
 * database, keyed by server id or receipt id. getMessages maps server ids back to full MessageBean
 * objects by querying the content provider. A row is written with insert and later changed with
 * update, which matches on server id, so a record must keep the same server id between the two
 * calls.
 */
package ru.garvetor.mysender.beans;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.ArrayList;

import ru.garvetor.mysender.DataManagement.ContentDataProvider;
import ru.garvetor.mysender.DataManagement.DataBaseHandler;
import ru.garvetor.mysender.utils.ConstsManager;

/**
 * This Entity is used to store Messages with theirs Server's Id, date of last
 * attempt to send, number of attempts and finally messaggeUri
 * 
 * 
 */

public class TempMessage {

	private static final String DEBUG = TempMessage.class.getSimpleName();
	private Uri messageUri;
	private long serverId;
	/**
	 * Local row key from the _ID column. Only the cursor constructor sets it, and insert does not
	 * write it because the table assigns it.
	 */
	private long id;
	private int numberOfAttemptsToSend;
	private long lastAttempt;
	private String receiptId;

	public TempMessage(long serverId, final Uri messageUri) {
		setServerId(serverId);
		this.messageUri = messageUri;
	}

	/**
	 * Reads every column of the temp_messages row the cursor sits on. MESSAGE_URI must not be
	 * null, because Uri.parse needs a string.
	 */
	public TempMessage(Cursor cursor) {
		setId(cursor.getLong(cursor.getColumnIndex(TempMessageBaseColumns._ID)));
		setServerId(cursor.getLong(cursor
				.getColumnIndex(TempMessageBaseColumns.SERVER_ID)));
		lastAttempt = cursor.getLong(cursor
				.getColumnIndex(TempMessageBaseColumns.LAST_ATTEMPT));
		numberOfAttemptsToSend = cursor.getInt(cursor
				.getColumnIndex(TempMessageBaseColumns.NUMBER_OF_ATTEMPTS_TO_SEND));
		messageUri = Uri.parse(cursor.getString(cursor
				.getColumnIndex(TempMessageBaseColumns.MESSAGE_URI)));
		receiptId = cursor.getString(cursor
				.getColumnIndex(TempMessageBaseColumns.RECEIPT_ID));
	}

	/**
	 * Builds the URI by appending the message id to ContentDataProvider.sSMS, the same form that
	 * getByMessageId matches against. serverId stays 0 here.
	 */
	public TempMessage(long messageId, String receiptId) {
		this.messageUri = Uri.withAppendedPath(ContentDataProvider.sSMS,
				String.valueOf(messageId));
		this.receiptId = receiptId;
	}

	public Uri getMessageUri() {
		return messageUri;
	}

	public void setMessageUri(Uri messagesUri) {
		this.messageUri = messagesUri;

	}

	/**
	 * Leaves out the _ID column so that the table's autoincrement key assigns it. The returned row
	 * id is only logged, and db.insert reports a failed insert as -1 instead of throwing.
	 */
	public static void insert(Context context, TempMessage tempMessage) {
		ContentValues values = new ContentValues();
		values.put(TempMessageBaseColumns.SERVER_ID, tempMessage.getServerId());
		values.put(TempMessageBaseColumns.MESSAGE_URI, tempMessage
				.getMessageUri().toString());
		values.put(TempMessageBaseColumns.LAST_ATTEMPT,
				tempMessage.getLastAttempt());
		values.put(TempMessageBaseColumns.NUMBER_OF_ATTEMPTS_TO_SEND,
				tempMessage.getNumberOfAttemptsToSend());
		values.put(TempMessageBaseColumns.RECEIPT_ID,
				tempMessage.getReceiptId());

		SQLiteDatabase db = DataBaseHandler.getInstance(context).getDatabase();
		final long id = db
				.insert(TempMessageBaseColumns.TABLE_NAME, null, values);
		ConstsManager.debug(DEBUG, "insert id " + id + " msg id "
				+ tempMessage.getServerId());
	}

	/**
	 * Rewrites every stored field except the server id, which is the match key. Every row with
	 * that server id is changed, because the column is not unique, and the logged count shows how
	 * many rows were hit.
	 */
	public static void update(Context context, TempMessage tempMessage) {
		ContentValues values = new ContentValues();
		values.put(TempMessageBaseColumns.MESSAGE_URI, tempMessage
				.getMessageUri().toString());
		values.put(TempMessageBaseColumns.LAST_ATTEMPT,
				tempMessage.getLastAttempt());
		values.put(TempMessageBaseColumns.NUMBER_OF_ATTEMPTS_TO_SEND,
				tempMessage.getNumberOfAttemptsToSend());
		values.put(TempMessageBaseColumns.RECEIPT_ID,
				tempMessage.getReceiptId());

		SQLiteDatabase db = DataBaseHandler.getInstance(context).getDatabase();
		final int count = db.update(TempMessageBaseColumns.TABLE_NAME, values,
				TempMessageBaseColumns.SERVER_ID + "=?",
				new String[] { String.valueOf(tempMessage.getServerId()) });
		ConstsManager.debug(DEBUG, "update count " + count);
	}

	/**
	 * Returns the numeric last path segment of the first stored URI with this receipt id, or 0
	 * when no row matches. For example, a URI ending in /42 gives 42. The receipt is quoted with
	 * sqlEscapeString instead of being bound as an argument.
	 */
	public static long getMessageIdByReceipt(Context context, String receipt) {

		long messageID = 0;
		SQLiteDatabase db = DataBaseHandler.getInstance(context).getDatabase();
		final Cursor cursor = db.query(TempMessageBaseColumns.TABLE_NAME,
				new String[] { TempMessageBaseColumns.MESSAGE_URI },
				TempMessageBaseColumns.RECEIPT_ID + "="
						+ DatabaseUtils.sqlEscapeString(receipt), null, null,
				null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					String messageUrl = cursor.getString(cursor
							.getColumnIndex(TempMessageBaseColumns.MESSAGE_URI));
					messageID = ContentUris.parseId(Uri.parse(messageUrl));
				}
			} finally {
				cursor.close();
			}
		}
		return messageID;
	}

	/**
	 * Returns the stored message URI of the first row with this server id, or null when there is
	 * none.
	 */
	public static Uri getUri(Context context, long serverId) {

		Uri messageUri = null;
		SQLiteDatabase db = DataBaseHandler.getInstance(context).getDatabase();
		final Cursor cursor = db.query(TempMessageBaseColumns.TABLE_NAME,
				new String[] { TempMessageBaseColumns.MESSAGE_URI },
				TempMessageBaseColumns.SERVER_ID + "=?",
				new String[] { String.valueOf(serverId) }, null, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					String messageUrl = cursor.getString(cursor
							.getColumnIndex(TempMessageBaseColumns.MESSAGE_URI));
					messageUri = Uri.parse(messageUrl);
				}
			} finally {
				cursor.close();
			}
		}
		return messageUri;

	}

	public static TempMessage get(Context context, long serverId) {

		TempMessage tempMessage = null;
		SQLiteDatabase db = DataBaseHandler.getInstance(context).getDatabase();
		final Cursor cursor = db.query(TempMessageBaseColumns.TABLE_NAME, null,
				TempMessageBaseColumns.SERVER_ID + "=?",
				new String[] { String.valueOf(serverId) }, null, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					tempMessage = new TempMessage(cursor);
				}
			} finally {
				cursor.close();
			}
		}
		return tempMessage;

	}

	/**
	 * Matches MESSAGE_URI as an exact string, so it finds only rows whose URI was built the same
	 * way, by appending the id to ContentDataProvider.sSMS.
	 */
	public static TempMessage getByMessageId(Context context, long messageId) {

		TempMessage tempMessage = null;
		SQLiteDatabase db = DataBaseHandler.getInstance(context).getDatabase();
		final Cursor cursor = db.query(
				TempMessageBaseColumns.TABLE_NAME,
				null,
				TempMessageBaseColumns.MESSAGE_URI + "=?",
				new String[] { Uri
						.withAppendedPath(ContentDataProvider.sSMS,
								String.valueOf(messageId)).toString() }, null,
				null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					tempMessage = new TempMessage(cursor);
				}
			} finally {
				cursor.close();
			}
		}
		return tempMessage;

	}

	/**
	 * Looks up the stored message URIs for the given server ids, then loads those messages from
	 * the provider by their _ID. For example, ids {5, 7} give "server_id in ( 5 , 7 ) ". Returns
	 * null when either step finds nothing. The result follows the provider's order, not the order
	 * of serverIds.
	 */
	public static ArrayList<MessageBean> getMessages(Context context,
			long[] serverIds) {
		final StringBuilder selection = new StringBuilder();
		selection.append(TempMessageBaseColumns.SERVER_ID);
		selection.append(" in ( ");
		int i = 0;
		for (; i < serverIds.length; i++) {
			selection.append(serverIds[i]);
			selection.append(" , ");
		}
		// Removes the three characters of the trailing " , " that the loop leaves, before the list
		// is closed.
		selection.replace(selection.length() - 3, selection.length(), "");
		selection.append(" ) ");

		SQLiteDatabase db = DataBaseHandler.getInstance(context).getDatabase();
		Cursor cursor = db.query(TempMessageBaseColumns.TABLE_NAME, null,
				selection.toString(), null, null, null, null);

		long[] internalIDs;
		// Collects one internal message id per matching row by parsing the last path segment of
		// each stored URI. For example, a URI ending in /42 contributes 42.
		if (cursor != null && cursor.moveToFirst()) {
			internalIDs = new long[cursor.getCount()];
			i = 0;
			do {
				internalIDs[i] = Long.parseLong(Uri.parse(
						cursor.getString(cursor
								.getColumnIndex(TempMessageBaseColumns.MESSAGE_URI)))
						.getLastPathSegment());
				i++;
			} while (cursor.moveToNext());
			cursor.close();
		} else {
			if (cursor != null)
				cursor.close();
			return null;
		}

		// Reuses the builder for the second selection, which runs over the provider's _ID column.
		selection.setLength(0);

		selection.append(BaseColumns._ID);
		selection.append(" in ( ");
		for (i = 0; i < internalIDs.length; i++) {
			selection.append(internalIDs[i]);
			selection.append(" , ");
		}
		selection.replace(selection.length() - 3, selection.length(), "");
		selection.append(" ) ");

		// This second query goes through the ContentResolver to the provider at sSMS, not to the
		// local database, and each row becomes a MessageBean.
		cursor = context.getContentResolver().query(ContentDataProvider.sSMS,
				null, selection.toString(), null, null);
		if (cursor != null && cursor.moveToFirst()) {

			ArrayList<MessageBean> messages = new ArrayList<MessageBean>(
					cursor.getCount());

			do {
				final MessageBean messageBean = new MessageBean(cursor);
				messages.add(messageBean);
			} while (cursor.moveToNext());
			cursor.close();
			return messages;
		} else {
			return null;
		}

	}

	/**
	 * Removes every row with this server id and logs how many were deleted.
	 */
	public static void delete(Context context, long serverId) {
		SQLiteDatabase db = DataBaseHandler.getInstance(context).getDatabase();
		int count = db.delete(TempMessageBaseColumns.TABLE_NAME,
				TempMessageBaseColumns.SERVER_ID + "=?",
				new String[] { String.valueOf(serverId) });
		ConstsManager.debug(DEBUG, "delete id= " + serverId + " ; count= "
				+ count);

	}

	/**
	 * Works like the server id overload but is keyed by receipt id, which is quoted with
	 * sqlEscapeString.
	 */
	public static void delete(Context context, String receiptId) {
		SQLiteDatabase db = DataBaseHandler.getInstance(context).getDatabase();
		int count = db.delete(TempMessageBaseColumns.TABLE_NAME,
				TempMessageBaseColumns.RECEIPT_ID + "="
						+ DatabaseUtils.sqlEscapeString(receiptId), null);
		ConstsManager.debug(DEBUG, "delete receiptId= " + receiptId
				+ " ; count= " + count);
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

	public String getReceiptId() {
		return receiptId;
	}

	public void setReceiptId(String receiptId) {
		this.receiptId = receiptId;
	}

	public long getServerId() {
		return serverId;
	}

	public void setServerId(long serverId) {
		this.serverId = serverId;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	/**
	 * Column names and the create statement for temp_messages. _ID comes from BaseColumns and
	 * becomes the autoincrement key.
	 */
	public interface TempMessageBaseColumns extends BaseColumns {

		public static final String TABLE_NAME = "temp_messages";

		// server's id of messages
		public static final String SERVER_ID = "server_id";

		public static final String MESSAGE_URI = "message_uri";

		public static final String NUMBER_OF_ATTEMPTS_TO_SEND = "number_of_attempts_to_send";

		public static final String LAST_ATTEMPT = "last_attempt";

		public static final String RECEIPT_ID = "receiptId";

		/**
		 * server_id and receiptId have no UNIQUE constraint, so several rows may share a value.
		 * The single-row lookups above take only the first match.
		 */
		public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME
				+ " (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT , "
				+ SERVER_ID + " INTEGER , " + MESSAGE_URI + " TEXT, "
				+ NUMBER_OF_ATTEMPTS_TO_SEND + " INTEGER , " + LAST_ATTEMPT
				+ " INTEGER, " + RECEIPT_ID + " TEXT)";

	}
}
