/*
 * Models one row of the CONVERSATION SQLite table and, through static helpers, reads, writes and
 * deletes those rows and keeps a shared in-memory list in mCache. newMessage routes each message
 * to a conversation. It first looks for a contact by phone number or UIN through
 * LocalContactManager, then finds the conversation by contact_id or by a matching recipient id,
 * and either updates it or creates one through newConversation and insert. comparatorForList
 * orders the list shown to the user: conversations with a nonzero read come before those with
 * zero, and newer ones come first within each group. DeleteConversation merges a conversation
 * keyed by recipient into the one keyed by the contact.
 */
package ru.garvetor.mysender.beans;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import ru.garvetor.mysender.DataManagement.ContentDataProvider;
import ru.garvetor.mysender.DataManagement.DataBaseHandler;
import ru.garvetor.mysender.DataManagement.LocalContactManager;
import ru.garvetor.mysender.enums.ConversationSource;
import ru.garvetor.mysender.enums.MessageSource;
import ru.garvetor.mysender.enums.MessageType;
import ru.garvetor.mysender.threads.OnLoadConversationList;
import ru.garvetor.mysender.utils.ConstsManager;
import ru.garvetor.mysender.utils.PhoneValidator;

public class ConversationBean {
	/**
	 * Newest first: dates 200 and 100 compare as -1, so the conversation dated 200 sorts ahead.
	 */
	public static Comparator<ConversationBean> comparatorByDate = new Comparator<ConversationBean>() {

		@Override
		public int compare(ConversationBean object1, ConversationBean object2) {
			return (object1.getDate() > object2.getDate() ? -1 : (object1.getDate() < object2.getDate() ? 1 : 0));
		}
	};
	/**
	 * Orders by descending id, so the highest id comes first.
	 */
	public static Comparator<ConversationBean> comparatorByID = new Comparator<ConversationBean>() {

		@Override
		public int compare(ConversationBean object1, ConversationBean object2) {
			return (object1.getID() > object2.getID() ? -1 : (object1.getID() < object2.getID() ? 1 : 0));
		}
	};
	/**
	 * Splits on read first, then on date. Example: A with read 2 and date 100 against B with read
	 * 0 and date 500 gives -1, so A sorts first although it is older. A negative read matches no
	 * branch and compares as equal.
	 */
	public static Comparator<ConversationBean> comparatorForList = new Comparator<ConversationBean>() {
		@Override
		public int compare(ConversationBean lhs, ConversationBean rhs) {
			if (lhs.getRead() > 0 && rhs.getRead() > 0) {
				return comparatorByDate.compare(lhs, rhs);
			} else if (lhs.getRead() == 0 && rhs.getRead() == 0) {
				return comparatorByDate.compare(lhs, rhs);
			} else if (lhs.getRead() > 0 && rhs.getRead() == 0) {
				return -1;
			} else if (lhs.getRead() == 0 && rhs.getRead() > 0) {
				return 1;
			}
			return 0;
		}
	};
	private long id;
	private long date;
	private int count;
	/**
	 * Used as a counter: newMessage adds 1 for each incoming message and sets it back to 0 for an
	 * outgoing one.
	 */
	private int read;
	/**
	 * The address of a conversation that has no contact; newMessage matches it with
	 * PhoneValidator.equalsPhonenumber.
	 */
	private String recipiets_id;
	private String snippet;
	private long externalID;
	private long contactID;

	/**
	 * Neither insert, update nor init reads or writes this field, so it lives only in memory.
	 */
	private ConversationSource mConversationSource;
	/**
	 * Persisted as its ordinal in the type column, where -1 stands for null.
	 */
	private IMBean.Type recipientType;


	public ConversationBean() {
	}

	public ConversationBean(Cursor cursor) {
		init(cursor);
	}

	public String getSnippet() {
		return snippet;
	}

	public void setSnippet(String snippet) {
		this.snippet = snippet;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public long getID() {
		return id;
	}

	public void setID(long id) {
		this.id = id;
	}

	public int getType() {
		return recipientType != null ? recipientType.ordinal() : -1;
	}

	/**
	 * An index outside IMBean.Type.values() is printed and leaves the previous recipientType in
	 * place, so a row holding 5 when there are three types keeps whatever was set before.
	 */
	public void setType(int type) {
		if (type != -1) {
			try {
				recipientType = IMBean.Type.values()[type];
			} catch (ArrayIndexOutOfBoundsException e) {
				e.printStackTrace();
			}
		} else {
			recipientType = null;
		}
	}

	public String getRecipietsID() {
		return recipiets_id;
	}

	public void setRecipietsID(String recipiets_id) {
		this.recipiets_id = recipiets_id;
	}

	public int getRead() {
		return read;
	}

	public void setRead(int read) {
		this.read = read;
	}

	/**
	 * Any exception, such as a required column the cursor lacks, is printed and not thrown, and
	 * the fields set before it keep their values. contact_id and external_id are optional and are
	 * read only when getColumnIndex finds them.
	 */
	public void init(Cursor cursor) {
		try {
			setID(cursor.getLong(cursor.getColumnIndex("_id")));
			setCount(cursor.getInt(cursor.getColumnIndex("message_count")));
			setDate(cursor.getLong(cursor.getColumnIndex("date")));
			setRead(cursor.getInt(cursor.getColumnIndex("read")));
			setRecipietsID(cursor.getString(cursor.getColumnIndex("recipient_ids")));
			setSnippet(cursor.getString(cursor.getColumnIndex("snippet")));
			setType(cursor.getInt(cursor.getColumnIndex("type")));
			int index = cursor.getColumnIndex("contact_id");
			if (index != -1)
				setContactID(cursor.getLong(index));
			index = cursor.getColumnIndex("external_id");
			if (index != -1)
				setExternalID(cursor.getLong(index));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public ConversationSource getSource() {
		return mConversationSource;
	}

	public void setSource(ConversationSource source) {
		this.mConversationSource = source;
	}

	/**
	 * Enum.valueOf throws IllegalArgumentException for an unknown name and NullPointerException
	 * for null.
	 */
	public void setSource(String source) {
		this.mConversationSource = ConversationSource.valueOf(source);
	}

	public long getExternalID() {
		return externalID;
	}

	public void setExternalID(long externalID) {
		this.externalID = externalID;
	}

	public long getContactID() {
		return contactID;
	}

	public void setContactID(long contactID) {
		this.contactID = contactID;
	}

	/**
	 * Writes every column except _id and copies the new row id onto the bean.
	 * SQLiteDatabase.insert returns -1 on failure, and the bean then holds -1.
	 */
	public static long insert(ConversationBean conversationBean, Context context) {
		ContentValues values = new ContentValues();
		values.put("date", conversationBean.getDate());
		values.put("message_count", conversationBean.getCount());
		values.put("read", conversationBean.getRead());
		values.put("recipient_ids", conversationBean.getRecipietsID());
		values.put("snippet", conversationBean.getSnippet());
		values.put("external_id", conversationBean.getExternalID());
		values.put("type", conversationBean.getType());
		values.put("contact_id", conversationBean.getContactID());
		long id = DataBaseHandler.getInstance(context).getDatabase().insert("CONVERSATION", null, values);
		conversationBean.setID(id);
		return id;
	}

	/**
	 * Writes only the read column of the row whose _id equals the bean's id.
	 */
	public static void setRead(ConversationBean conversationBean, Context context) {
		ContentValues values = new ContentValues();
		values.put("read", conversationBean.getRead());

		int count = DataBaseHandler.getInstance(context).getDatabase().update("CONVERSATION", values, "_id=" + conversationBean.getID(), null);
		ConstsManager.debug("Conversation", "setRead conversation: Count= " + count + " , ID= " + conversationBean.getID());
	}

	/**
	 * Rewrites every column except _id; the logged count is 0 when no row has the bean's id.
	 */
	public static void update(ConversationBean conversationBean, Context context) {
		ContentValues values = new ContentValues();
		values.put("date", conversationBean.getDate());
		values.put("message_count", conversationBean.getCount());
		values.put("read", conversationBean.getRead());
		values.put("snippet", conversationBean.getSnippet());
		values.put("external_id", conversationBean.getExternalID());
		values.put("type", conversationBean.getType());
		values.put("recipient_ids", conversationBean.getRecipietsID());
		values.put("contact_id", conversationBean.getContactID());
		int count = DataBaseHandler.getInstance(context).getDatabase().update("CONVERSATION", values, "_id=" + conversationBean.getID(), null);
		ConstsManager.debug("Conversation", "update conversation: Count= " + count + " , ID= " + conversationBean.getID());
	}

	/**
	 * Shared list filled by getConversationList and replaced by setConversationList and by the
	 * new-conversation branch of newMessage. The found-conversation branch of newMessage writes
	 * only to the database.
	 */
	private static ArrayList<ConversationBean> mCache;

	/**
	 * Loads from ContentDataProvider only on the first call, or after the list was set to null.
	 * Later calls sort the same shared list in place and hand it to the callback on the calling
	 * thread. A null event only fills the cache.
	 */
	public static void getConversationList(Context context, OnLoadConversationList event) {
		if (mCache == null) {
			mCache = ContentDataProvider.getInstance(context).getConversations();
		}

		if (event != null) {
			if (mCache != null) {
				Collections.sort(mCache, comparatorForList);
			}
			event.onLoad(mCache);
		}
	}

	public static ConversationBean getConversationByContactID(Context context, long contactID) {
		ConversationBean conversationBean = null;
		// Returns the first matching row, or null when there is none.
		Cursor cursor = DataBaseHandler.getInstance(context).getDatabase().query("CONVERSATION", null, "contact_id=" + contactID, null, null, null, null);
		if (cursor != null)
			try {
				if (cursor.moveToFirst()) {
					conversationBean = new ConversationBean(cursor);
				}
			} finally {
				cursor.close();
			}

		return conversationBean;
	}

	public static ConversationBean getConversationByRecipient(Context context, String recipient) {
		ConversationBean conversationBean = null;
		// The escaped recipient is compared as an exact string, unlike the phone-number comparison
		// that newMessage uses.
		Cursor cursor = DataBaseHandler.getInstance(context).getDatabase().query("CONVERSATION", null, "recipient_ids=" + DatabaseUtils.sqlEscapeString(recipient), null, null, null, null);
		if (cursor != null)
			try {
				if (cursor.moveToFirst()) {
					conversationBean = new ConversationBean(cursor);
				}
			} finally {
				cursor.close();
			}

		return conversationBean;
	}

	public static ConversationBean getConversationByID(Context context, long ID) {
		ConversationBean conversationBean = null;
		Cursor cursor = DataBaseHandler.getInstance(context).getDatabase().query("CONVERSATION", null,
				"_id=" + ID,
				null, null, null, null);
		if (cursor.moveToFirst()) {
			conversationBean = new ConversationBean(cursor);
		}
		cursor.close();

		return conversationBean;
	}

	/**
	 * Deletes only CONVERSATION rows; the messages of those conversations stay.
	 */
	public static void deleteByRecipient(Context context, String IMID) {
		String where = "recipient_ids=" + DatabaseUtils.sqlEscapeString(IMID);
		int count = DataBaseHandler.getInstance(context).getDatabase().delete("CONVERSATION", where, null);
		ConstsManager.debug(ConversationBean.class.getSimpleName(), "deleteByRecipient count = " + count);
	}

	public static void delete(Context context, ConversationBean conversationBean) {
		ArrayList<MessageBean> list = ContentDataProvider.getInstance(context).getMessages(conversationBean);
		Set<Long> setExternal = new HashSet<Long>();
		Set<Long> setInternal = new HashSet<Long>();
		for (MessageBean messageBean : list) {
			if (messageBean.getSource().equals(MessageSource.external)) {
				setExternal.add(messageBean.getID());
			} else {
				setInternal.add(messageBean.getID());
			}
		}

		if (setExternal.size() > 0) {
			Uri uri = Uri.parse("content://sms/");
			ContentResolver resolver = context.getContentResolver();
			resolver.delete(uri, getWhere(setExternal), null);
		}
		if (setInternal.size() > 0) {
			DataBaseHandler.getInstance(context).getDatabase().delete("MESSAGE", getWhere(setInternal), null);
		}

		int count = DataBaseHandler.getInstance(context).getDatabase().delete("CONVERSATION", "_id=" + conversationBean.getID(), null);
		Log.d(ConversationBean.class.getSimpleName(), "delete count = " + count);
	}

	/**
	 * Deletes every conversation row whose contact_id matches, leaving their messages.
	 */
	public static void delete(Context context, long contactID) {
		DataBaseHandler.getInstance(context).getDatabase().delete("CONVERSATION", "contact_id=" + contactID, null);
	}

	public static void deleteByID(Context context, long ID) {
		DataBaseHandler.getInstance(context).getDatabase().delete("CONVERSATION", "_id=" + ID, null);
	}

	/**
	 * Builds an IN clause by cutting the final " , ". Example: ids {3, 7} build "_id in ( 3 , 7 ,
	 * ", which is cut to "_id in ( 3 , 7" and closed to "_id in ( 3 , 7 ) ". The order follows the
	 * HashSet's iteration.
	 */
	private static String getWhere(Set<Long> ids) {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("_id");
		stringBuilder.append(" in ( ");
		for (Long id : ids) {
			stringBuilder.append(id);
			stringBuilder.append(" , ");
		}
		stringBuilder.replace(stringBuilder.length() - 3, stringBuilder.length(), "");
		stringBuilder.append(" ) ");
		return stringBuilder.toString();
	}

	public static void justDeleteMessage(Context context, MessageBean messageBean) {
		if (messageBean.getSource().equals(MessageSource.external)) {

		}
	}

	/**
	 * Replaces the shared list by reference, so later sorts in getConversationList reorder the
	 * caller's list.
	 */
	public static void setConversationList(ArrayList<ConversationBean> conversationBeans) {
		mCache = conversationBeans;
	}

	/**
	 * The message gets the current time and is marked inbox only when isInbox is set; imType -1
	 * leaves the conversation without a recipient type.
	 */
	public static void newMessage(Context context, String phoneNumber, String body, boolean isInbox) {
		MessageBean messageBean = new MessageBean();
		messageBean.setAddress(phoneNumber);
		messageBean.setBody(body);
		messageBean.setDate(System.currentTimeMillis());
		if (isInbox) {
			messageBean.setType(MessageType.MESSAGE_TYPE_INBOX);
		}
		newMessage(context, messageBean, -1);
	}


	/**
	 * Requires a contact or a phone number. A conversation for a contact is keyed by contact_id
	 * and leaves recipient_ids null; one without a contact is keyed by the number. It starts with
	 * a count of 1 and is inserted at once, so it has its row id on return.
	 */
	public static ConversationBean newConversation(Context context, long date, String snippet, int imType, boolean isInbox, ContactBean contactBean, String phoneNumber) throws IllegalArgumentException {
		if (contactBean == null && phoneNumber == null) {
			throw new IllegalArgumentException("Contact and adress is null");
		}


		ConversationBean conversationBean = new ConversationBean();
		conversationBean.setCount(1);
		conversationBean.setDate(date);
		if (isInbox) {
			// An incoming first message starts read at 1 and an outgoing one at 0, matching the
			// counting in newMessage.
			conversationBean.setRead(1);
		} else {
			conversationBean.setRead(0);
		}
		conversationBean.setSnippet(snippet);

		if (contactBean != null) {
			conversationBean.setType(imType);
			conversationBean.setContactID(contactBean.getId());
		} else {
			conversationBean.setType(imType);
			conversationBean.setRecipietsID(phoneNumber);

		}

		insert(conversationBean, context);
		return conversationBean;
	}

	/**
	 * Ties the message to a conversation by setting its thread id. The message itself is not saved
	 * here.
	 */
	public static void newMessage(Context context, MessageBean messageBean, int imType) {
		// Works on a fresh list from DataBaseHandler, not on mCache; a null result becomes an
		// empty list so the scan and the append below still work.
		ArrayList<ConversationBean> conversationBeans = DataBaseHandler.getInstance(context).getConversations();
		if (conversationBeans == null) {
			conversationBeans = new ArrayList<ConversationBean>();
		}
		//We need to search for Contact bean
		ContactBean contactBean = LocalContactManager.getContactByPhonenumber(context, messageBean.getAddress());

		// 0 means no contact was found; the UIN lookup below also returns 0 when nothing matches.
		long contact_id = 0;

		if (contactBean != null) {
			contact_id = contactBean.getId();
		} else {
			contact_id = LocalContactManager.getContactByUIN(context, messageBean.getAddress());
			// a contact found by UIN keys a new conversation by its id too, as the lookup below does
			if (contact_id != 0) {
				contactBean = new ContactBean();
				contactBean.setId(contact_id);
			}
		}

		boolean isFindedConversation = false;
		ConversationBean conversationBean = null;

		// Without a contact, takes the first conversation whose recipient id
		// PhoneValidator.equalsPhonenumber matches; with a contact, it queries by contact_id.
		if (contact_id == 0) {
			for (ConversationBean bean : conversationBeans) {
				if (bean.getRecipietsID() != null && PhoneValidator.equalsPhonenumber(bean.getRecipietsID(), messageBean.getAddress())) {
					conversationBean = bean;
					isFindedConversation = true;
					break;
				}
			}
		} else {
			conversationBean = getConversationByContactID(context, contact_id);
			if (conversationBean != null) {
				isFindedConversation = true;
			}
		}


		// Updates the existing conversation. The date becomes the current time rather than the
		// message's date, and read counts incoming messages, for example 2 becomes 3, while an
		// outgoing message resets it to 0. The count goes up by 1.
		if (isFindedConversation) {
			conversationBean.setSnippet(messageBean.getBody());
			conversationBean.setDate(System.currentTimeMillis());
			if (messageBean.isInbox()) {
				conversationBean.setRead(conversationBean.getRead() + 1);
			} else {
				conversationBean.setRead(0);
			}
			conversationBean.setCount(conversationBean.getCount() + 1);
			update(conversationBean, context);
			messageBean.setThreadID(conversationBean.getID());
		} else {
			conversationBean = newConversation(context, messageBean.getDate(), messageBean.getBody(), imType, messageBean.isInbox(), contactBean, messageBean.getAddress());
			messageBean.setThreadID(conversationBean.getID());
			conversationBeans.add(conversationBean);
			Collections.sort(conversationBeans, comparatorForList);

			mCache = conversationBeans;
		}
	}

	public IMBean.Type getRecipientType() {
		return recipientType;
	}

	public void setRecipientType(IMBean.Type recipientType) {
		this.recipientType = recipientType;
	}

	/**
	 * Moves the conversation keyed by uin onto the contact mContactId. If the contact already has
	 * a conversation, the two are merged: the snippet of the newer one, the later date and the
	 * summed read are kept, while count and message threads stay unchanged. Example: contact (date
	 * 100, "a", read 1) and uin (date 200, "b", read 2) give "b", 200 and 3. Otherwise the uin
	 * conversation is inserted again under the contact id with no recipient type.
	 */
	public static class DeleteConversation extends Thread {
		private Context context;
		private String uin;
		private long mContactId;

		public DeleteConversation(Context context, String uin, long contactId) {
			super();
			this.setName("Delete Conv");
			this.context = context;
			this.uin = uin;
			this.mContactId = contactId;
		}

		public void run() {
			ConversationBean imConversationBean = ConversationBean.getConversationByRecipient(context, uin);
			if (imConversationBean != null) {
				ConversationBean.deleteByRecipient(context, uin);
				ConversationBean conversationBean = ConversationBean.getConversationByContactID(context, mContactId);
				if (conversationBean != null) {
					conversationBean.setSnippet(conversationBean.getDate() >= imConversationBean.getDate() ? conversationBean.getSnippet() : imConversationBean.getSnippet());
					conversationBean.setDate(Math.max(conversationBean.getDate(), imConversationBean.getDate()));
					conversationBean.setRead(conversationBean.getRead() + imConversationBean.getRead());
					ConversationBean.update(conversationBean, context);
				} else {
					imConversationBean.setType(-1);
					imConversationBean.setContactID(mContactId);
					imConversationBean.setRecipientType(null);
					// insert gives the copy a new row id and stores it on the bean, while the row
					// it came from was deleted above.
					ConversationBean.insert(imConversationBean, context);
				}
			}
		}
	}
}
