/*
 * Reads and writes the device SMS/MMS content providers and merges them with the app's own
 * database, all through one shared instance. On construction it caches the canonical address table
 * (address id to number string), which later resolves conversation recipients and looks up thread
 * ids by phone number. initConversation imports provider threads into the app's conversation
 * store, one entry per distinct contact or unmatched address, and clears a preference flag when it
 * finishes. Message reads combine provider rows with the internal MESSAGE table and sort them with
 * MessageBean.dateComparator. Updates that mark messages read or seen run on new background
 * threads.
 */
package ru.garvetor.mysender.DataManagement;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ru.garvetor.mysender.beans.ContactAccessoriesBean;
import ru.garvetor.mysender.beans.ContactBean;
import ru.garvetor.mysender.beans.ConversationBean;
import ru.garvetor.mysender.beans.MessageBean;
import ru.garvetor.mysender.beans.SimpleMessageBean;
import ru.garvetor.mysender.beans.TempMessage;
import ru.garvetor.mysender.enums.MessageSource;
import ru.garvetor.mysender.enums.MessageType;
import ru.garvetor.mysender.utils.ConstsManager;
import ru.garvetor.mysender.utils.PhoneValidator;
import ru.garvetor.mysender.utils.PreferencesStorage;

public class ContentDataProvider {

	private static final String DEBUG = ContentDataProvider.class.getSimpleName();

	/**
	 * Each row of this table pairs a numeric address id (column 0) with an address string (column
	 * 1); conversation rows refer to recipients by these ids.
	 */
	private static final Uri sAllCanonical = Uri.parse("content://mms-sms/canonical-addresses");

	public static final Uri sSMS = Uri.parse("content://sms");
	private static final Uri sSMSInbox = Uri.parse("content://sms/inbox");
	/**
	 * The "simple=true" parameter asks for the per-thread conversation list, whose columns match
	 * ALL_CONVERSATIONS_PROJECTION.
	 */
	private static final Uri sAllConversationsUri = Uri
			.withAppendedPath(Uri.parse("content://mms-sms/"), "conversations").buildUpon()
			.appendQueryParameter("simple", "true").build();

	private Context mContext;
	/**
	 * Static, but replaced with a new empty map each time the constructor runs; getContactID reads
	 * it with the raw phone string as key.
	 */
	private static HashMap<String, ContactBean> mContactHash;
	private static ContentDataProvider mInstance;

	/**
	 * Thread ids that have a draft, filled by initDraftCache and read by initConversation.
	 */
	private Set<Long> draftCache;

	/**
	 * Address id to number string, filled once by initResipientCache when the instance is built,
	 * so lookups reflect the canonical addresses present at that time.
	 */
	private static HashMap<Long, String> mRecipientCache;

	/**
	 * Reads every canonical address row into mRecipientCache; a null cursor leaves the map empty,
	 * and the cursor is closed even if reading fails.
	 */
	private void initResipientCache() {
		mRecipientCache = new HashMap<Long, String>();
		Cursor c = mContext.getContentResolver().query(sAllCanonical, null, null, null, null);
		if (c != null)
			try {
				synchronized (mRecipientCache) {
					mRecipientCache.clear();
					while (c.moveToNext()) {
						long id = c.getLong(0);
						String number = c.getString(1);
						mRecipientCache.put(id, number);
					}
				}
			} finally {
				c.close();
			}
	}

	/**
	 * Double-checked lazy creation; the Context kept is the one passed on the first call, and
	 * contexts passed later are ignored.
	 */
	public static ContentDataProvider getInstance(Context context) {
		if (mInstance == null)
			synchronized (ContentDataProvider.class) {
				if (mInstance == null) {
					mInstance = new ContentDataProvider(context);

				}
			}
		return mInstance;
	}

	private ContentDataProvider(Context context) {
		mContext = context;
		mContactHash = new HashMap<String, ContactBean>();
		initResipientCache();
	}

	/**
	 * Only provider ("external") messages are deleted, by row id; any other source does nothing
	 * here.
	 */
	public void deleteSMS(MessageSource source, long id) {
		switch (source) {
		case external:
			Uri uri = Uri.parse("content://sms");
			mContext.getContentResolver().delete(uri, "_id=" + id, null);
			break;
		default:
			break;
		}
	}

	/**
	 * Builds an "_id in (...)" clause from the ids and sets read=1 on a new thread, so the caller
	 * returns before the update finishes. An empty set does no update at all.
	 */
	public void setReadExternalMessages(final Set<Long> ids) {
		new Thread() {
			public void run() {
				if (ids.size() > 0) {
					ContentValues values = new ContentValues();
					values.put("read", 1);
					StringBuilder builder = new StringBuilder();
					builder.append("_id").append(" in ( ");
					for (long id : ids)
						builder.append(id).append(" , ");
					// drop the trailing " , "
					builder.replace(builder.length() - 3, builder.length(), "");
					builder.append(" ) ");
					int count = mContext.getContentResolver().update(Uri.parse("content://sms/"), values, builder.toString(),
							null);
					ConstsManager.debug(DEBUG, "setReadExternalMessages() count " + count);
				}
			};
		}.start();

	}

	/**
	 * Rebuilds draftCache from the thread_id of every draft row; it must run before the thread
	 * loop in initConversation, which filters on it.
	 */
	private void initDraftCache() {
		final Uri draftUri = Uri.parse("content://mms-sms/draft");
		draftCache = new HashSet<Long>();
		final Cursor cursor = mContext.getContentResolver().query(draftUri, new String[] { "thread_id" }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst())
				do {
					long threadId = cursor.getLong(0);
					draftCache.add(threadId);
				} while (cursor.moveToNext());
			cursor.close();
		}
	}

	public void updateExternalMessage(MessageBean bean) {

		// Only address and body are rewritten, in place, so the row keeps its id, date, type and
		// read state.
		ContentValues values = new ContentValues();
		values.put("address", bean.getAddress());
		values.put("body", bean.getBody());
		mContext.getContentResolver().update(ContentUris.withAppendedId(sSMS, bean.getID()), values, null, null);

	}

	/**
	 * For each provider thread, newest first, resolves each recipient id through mRecipientCache
	 * and inserts the reused bean once per distinct contact, or once per distinct unmatched
	 * address, across the whole run. A thread whose contact was already inserted by an earlier
	 * thread adds nothing more.
	 */
	public void initConversation() {
		initDraftCache();
		Cursor cursor = mContext.getContentResolver().query(sAllConversationsUri, ALL_CONVERSATIONS_PROJECTION, null, null,
				"date desc");
		if (cursor != null && cursor.moveToFirst()) {
			try {
				HashSet<Long> contacts = new HashSet<Long>();
				HashSet<String> address = new HashSet<>();
				ConversationBean bean;
				do {
					bean = new ConversationBean(cursor);
					// skip empty draft-only threads
					if (!draftCache.contains(bean.getID()) || bean.getCount() != 0) {
						// Type -1 marks conversations imported from the provider;
						// modifyConversationList selects on this value.
						bean.setType(-1);
						bean.setRead(0);

						// recipient_ids is a space-separated list of address ids; blank and
						// non-numeric pieces are skipped, and an id missing from the cache yields
						// a null phone.
						String[] recipientIDs = bean.getRecipietsID().split(" ");
						for (int i = 0; i < recipientIDs.length; i++) {
							if (TextUtils.isEmpty(recipientIDs[i].trim()))
								continue;

							String phone = null;
							try {

								phone = mRecipientCache.get(Long.parseLong(recipientIDs[i]));
							} catch (NumberFormatException e) {
								continue;
							}
							ContactBean contact = LocalContactManager.getContactByPhonenumber(mContext, phone);
							if (contact != null) {

								if (!contacts.contains(contact.getId())) {
									bean.setExternalID(bean.getID());
									bean.setContactID(contact.getId());
									contacts.add(contact.getId());
									ConversationBean.insert(bean, mContext);
								}
							} else {
								if (!address.contains(phone)) {
									bean.setExternalID(bean.getID());
									bean.setRecipietsID(phone);
									address.add(phone);
									ConversationBean.insert(bean, mContext);
								}
							}
						}
					}
				} while (cursor.moveToNext());

				// Reached only after every row is processed; if the query returns no rows the flag
				// is left unchanged.
				PreferencesStorage.getInstance(mContext).setInitConvList(false);
			} finally {
				cursor.close();
			}
		}
	}

	/**
	 * Collects unseen inbox messages from the provider and from the internal MESSAGE table;
	 * returns null when neither has any, otherwise one list sorted by date.
	 */
	public ArrayList<MessageBean> getNotSeenMessage() {
		ArrayList<MessageBean> messages = null;
		Uri uri = Uri.parse("content://sms/");
		Cursor cursor = mContext.getContentResolver().query(uri, null, "seen='0' and type='"
				+ MessageType.MESSAGE_TYPE_INBOX.ordinal() + "'", null, null);
		if (cursor.moveToFirst()) {
			messages = new ArrayList<MessageBean>(cursor.getCount());
			do {
				MessageBean bean = new MessageBean(cursor);
				messages.add(bean);

			} while (cursor.moveToNext());

		}
		cursor.close();
		cursor = DataBaseHandler.getInstance(mContext)
				.getDatabase()
				.query("MESSAGE", null,
						"seen='0' and type='" + MessageType.MESSAGE_TYPE_INBOX.ordinal() + "'",
						null, null, null, null);
		if (cursor.moveToFirst()) {
			if (messages == null)
				messages = new ArrayList<MessageBean>(cursor.getCount());
			do {
				MessageBean bean = new MessageBean(cursor);
				messages.add(bean);

			} while (cursor.moveToNext());

		}
		cursor.close();

		if (messages != null)
			Collections.sort(messages, MessageBean.dateComparator);
		return messages;
	}

	/**
	 * Sets seen=1 in both stores on a new thread, then clears the SimpleMessageBean records.
	 */
	public void setAllMessageSeen() {
		new Thread() {
			public void run() {
				Uri uri = Uri.parse("content://sms/");
				ContentValues values = new ContentValues();
				values.put("seen", 1);
				int count = mContext.getContentResolver().update(uri, values, "seen='0'", null);
				ConstsManager.debug(DEBUG, "setAllMessageSeen external count: " + count);
				count = DataBaseHandler.getInstance(mContext).getDatabase()
						.update("MESSAGE", values, "seen='0'", null);
				ConstsManager.debug(DEBUG, "setAllMessageSeen internal count: " + count);
				SimpleMessageBean.clear(mContext);
			}
		}.start();

	}

	/**
	 * Returns provider messages for an address plus the app's own messages for it, never null.
	 * Numbers with more than ten digits are matched loosely, shorter ones by exact address or by
	 * digits only.
	 */
	public ArrayList<MessageBean> getMessages(String address) {

		ArrayList<MessageBean> messages = null;
		Uri uri = Uri.parse("content://sms/");
		String where = null;
		final String normalizePhonenumber = PhoneNumberUtil.normalizeDigitsOnly(address);
		if (normalizePhonenumber.length() > 10) {
			// match the digits after the first one, in order, with anything in between
			StringBuilder builder = new StringBuilder();
			for (int i = 1; i < normalizePhonenumber.length(); i++) {
				builder.append("%").append(normalizePhonenumber.charAt(i));
			}
			where = "address like " + DatabaseUtils.sqlEscapeString(builder.toString() + "%");
		} else
			where = "address = " + DatabaseUtils.sqlEscapeString(address) + " or address="
					+ DatabaseUtils.sqlEscapeString(normalizePhonenumber);

		Cursor cursor = mContext.getContentResolver().query(uri, null, where, null, "date desc");
		if (cursor != null) {

			if (cursor.moveToFirst()) {
				messages = new ArrayList<MessageBean>(cursor.getCount());
				do {
					MessageBean bean = new MessageBean(cursor);
					messages.add(bean);

				} while (cursor.moveToNext());

			}
			cursor.close();
		}
		if (messages == null)
			messages = new ArrayList<>();

		try {
			// If the internal lookup throws a NullPointerException, the list holds only provider
			// messages.
			messages.addAll(DataBaseHandler.getInstance(mContext).getMessages(address));
		} catch (NullPointerException e) {
		}

		if (messages != null)
			Collections.sort(messages, MessageBean.dateComparator);
		return messages;
	}

	public ArrayList<MessageBean> getMessages(ContactAccessoriesBean uin) {
		ArrayList<MessageBean> list = new ArrayList<MessageBean>();
		return list;
	}

	/**
	 * A conversation linked to a contact gathers messages for every phone number and IM handle of
	 * that contact; otherwise it uses the stored recipient address. The merged list is sorted by
	 * date.
	 */
	public ArrayList<MessageBean> getMessages(ConversationBean bean) {
		ArrayList<MessageBean> list = new ArrayList<>();
		long contactID = bean.getContactID();
		if (contactID != 0) {
			ContactBean contactBean = LocalContactManager.getContactByID(mContext, contactID);
			if (contactBean != null) {
				LocalContactManager.getPhones(mContext, contactBean);
				LocalContactManager.setIM(mContext, contactBean);
				ArrayList<ContactAccessoriesBean> phones = contactBean.getPhones();
				for (ContactAccessoriesBean phone : phones)
					list.addAll(getMessages(phone.getNum()));
				ArrayList<ContactAccessoriesBean> chat = contactBean.getChatBeans();
				if (chat != null)
					for (ContactAccessoriesBean beanItem : chat)
						list.addAll(getMessages(beanItem.getNum()));
			}
		} else {
			list.addAll(getMessages(bean.getRecipietsID()));
		}

		if (list != null)
			Collections.sort(list, MessageBean.dateComparator);
		return list;
	}

	public static class Entry {
		public Entry(long id, String number) {
			this.id = id;
			this.number = number;
		}

		public long id;
		public String number;
	}

	/**
	 * Scans the cached canonical addresses for one equal to phoneNumber and returns the thread
	 * whose recipient_ids is exactly that id, so only single-recipient threads can match; returns
	 * 0 when none is found.
	 */
	public long getConversationIDByAddress(String phoneNumber) {
		for (Map.Entry<Long, String> entry : mRecipientCache.entrySet()) {
			String number = entry.getValue();
			if (PhoneValidator.equalsPhonenumber(phoneNumber, number)) {
				long id = entry.getKey();
				Cursor cursor = mContext.getContentResolver().query(sAllConversationsUri, new String[] { "_id" },
						"recipient_ids" + "=" + id, null, null);
				try {
					if (cursor.moveToFirst())
						return cursor.getLong(cursor.getColumnIndex("_id"));
				} finally {
					cursor.close();
				}
			}
		}
		return 0;
	}

	/**
	 * Links the first imported conversation (no contact, type -1) whose recipient matches any
	 * phone of the contact, clears its stored address and saves it; it stops after that one
	 * update.
	 */
	public void modifyConversationList(ContactBean contactBean) {
		ArrayList<ConversationBean> list = DataBaseHandler.getInstance(mContext).getConversations();
		if (list != null) {
			for (ConversationBean bean : list)
				if (bean.getContactID() == 0 && bean.getType() == -1)
					for (ContactAccessoriesBean phone : contactBean.getPhones())
						if (PhoneValidator.equalsPhonenumber(phone.getNum(), bean.getRecipietsID())) {
							bean.setContactID(contactBean.getId());
							bean.setRecipietsID(null);
							ConversationBean.update(bean, mContext);
							return;
						}

		}
	}

	public ArrayList<ConversationBean> getConversationsByType(int type) {
		long d1 = System.currentTimeMillis();
		ArrayList<ConversationBean> list = DataBaseHandler.getInstance(mContext).getConversationsByType(type);
		if (list != null)
			Collections.sort(list, ConversationBean.comparatorForList);
		long d2 = System.currentTimeMillis();
		long delay = d2 - d1;

		ConstsManager.debug(getClass().getSimpleName(), "getConversationsByType :" + delay);
		return list;
	}

	public ArrayList<ConversationBean> getConversations() {
		long d1 = System.currentTimeMillis();
		ArrayList<ConversationBean> list = DataBaseHandler.getInstance(mContext).getConversations();
		if (list != null)
			Collections.sort(list, ConversationBean.comparatorForList);
		long d2 = System.currentTimeMillis();
		long delay = d2 - d1;

		ConstsManager.debug(getClass().getSimpleName(), "getConversationsList :" + delay);
		return list;
	}

	/**
	 * Equal strings compare as 0; otherwise the order ignores case.
	 */
	Comparator<String> comparatorByAddress = new Comparator<String>() {
		public int compare(String lhs, String rhs) {
			return lhs.equals(rhs) ? 0 : lhs.compareToIgnoreCase(rhs);
		}
	};
	Comparator<ContactBean> comparatorByID = new Comparator<ContactBean>() {
		public int compare(ContactBean lhs, ContactBean rhs) {
			return lhs.getId() > rhs.getId() ? 1 : lhs.getId() < rhs.getId() ? -1 : 0;
		}

	};

	/**
	 * Column order must match what the ConversationBean cursor constructor reads.
	 */
	public static final String[] ALL_CONVERSATIONS_PROJECTION = { "_id",
			"date", "message_count", "recipient_ids", "snippet",
			"snippet_cs", "read", "error",
			"has_attachment", "type", };

	private static final String[] projection_contact = new String[] { "_id", ContactsContract.PhoneLookup.DISPLAY_NAME };

	/**
	 * Reads the display name from the first Data row of the contact into bean.
	 */
	public void getContactInfo(int id, ContactBean bean) {
		if (bean == null)
			bean = new ContactBean();

		Cursor cur = mContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
				ContactsContract.Data.CONTACT_ID + " = ?", new String[] { String.valueOf(id) }, null);
		if (cur.moveToFirst()) {
			String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
			bean.setName(name);
		}
		cur.close();

	}

	/**
	 * Adds every phone number of the contact, with its type text mapped by
	 * LocalContactManager.getPhoneType.
	 */
	private void initPhones(ContactBean bean) {

		String phone;
		String type;
		Cursor cursor = mContext.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
				new String[] { String.valueOf(bean.getId()) }, null);
		while (cursor.moveToNext()) {
			phone = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
			type = LocalContactManager.getPhoneType(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)));
			bean.addPhone(phone, type);
		}
		cursor.close();

	}

	public void getContact(int id) {

		Uri addressUri = ContentUris.withAppendedId(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, id);

		Cursor cursor = mContext.getContentResolver().query(addressUri, new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME,
				ContactsContract.PhoneLookup.NUMBER }, null, null, null);

		if (cursor.moveToFirst()) {
			String name = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
			name.toString();
		
		}

		cursor.close();
	}

	/**
	 * A bean cached in mContactHash under the exact string wins; otherwise PhoneLookup is queried,
	 * and 0 is returned when no contact matches.
	 */
	public long getContactID(String phoneNumber) {
		ContactBean bean = mContactHash.get(phoneNumber);
		long id = 0;
		if (bean == null) {

			Uri personUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, phoneNumber);
			Cursor cur = mContext.getContentResolver().query(personUri, new String[] { ContactsContract.Contacts._ID }, null, null,
					null);
			if (cur.moveToFirst()) {
				id = cur.getInt(cur.getColumnIndex(ContactsContract.Contacts._ID));

			}
			cur.close();
		} else
			id = bean.getId();
		return id;

	}

	/**
	 * serverIDs, when not null, is read in step with ids, so it needs at least as many entries.
	 * Each row gets the new type, and each server id is stored with the row Uri as a TempMessage.
	 */
	public void updateMessageStatus(long[] ids, long[] serverIDs, MessageType type) {
		for (int i = 0; i < ids.length; i++) {
			Uri uri = Uri.withAppendedPath(sSMS, String.valueOf(ids[i]));
			ContentDataProvider.getInstance(mContext).updateMessage(uri, type);
			if (serverIDs != null)
				TempMessage.insert(mContext, new TempMessage(serverIDs[i], uri));

		}
	}

	/**
	 * New rows start unread and unseen; type is stored as the enum ordinal, so MessageType order
	 * must follow the provider's type codes.
	 */
	public Uri insertMessage(String address, String text, long date, MessageType type) {
		ContentValues values = new ContentValues();
		values.put("address", address);
		values.put("body", text);
		values.put("date", date);
		values.put("read", 0);
		values.put("seen", 0);
		values.put("type", type.ordinal());

		return mContext.getContentResolver().insert(Uri.parse("content://sms/"), values);

	}

	/**
	 * A null Uri is ignored; otherwise only the type column of that row changes.
	 */
	public void updateMessage(Uri uri, MessageType type) {
		if (uri != null) {
			ContentValues values = new ContentValues();
			values.put("type", type.ordinal());
			int count = mContext.getContentResolver().update(uri, values, null, null);
			ConstsManager.debug("ContentDataProvider", "updateMessage uri " + uri.toString() + " count " + count);
		}
	}

	/**
	 * Returns null when no provider row has this id or the query yields no cursor.
	 */
	public MessageBean getMessageBeanByID(long id) {
		MessageBean bean = null;
		final Cursor c = mContext.getContentResolver().query(sSMS, null, "_id" + "=?",
				new String[] { String.valueOf(id) }, null);
		if (c != null)
			try {
				if (c.moveToFirst())
					bean = new MessageBean(c);
			} finally {
				c.close();
			}
		return bean;
	}

}
