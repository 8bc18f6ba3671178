package ru.garvetor.mysender.threads;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Collections;

import ru.garvetor.mysender.DataManagement.ContentDataProvider;
import ru.garvetor.mysender.DataManagement.LocalContactManager;
import ru.garvetor.mysender.beans.ContactAccessoriesBean;
import ru.garvetor.mysender.beans.ContactBean;
import ru.garvetor.mysender.beans.ConversationBean;
import ru.garvetor.mysender.beans.MessageBean;
import ru.garvetor.mysender.utils.ConstsManager;

public class MessageLoader extends Thread {

	private Handler mHandler;

	private Context mContext;

	/** Address for retrieving messages from DB */
	private String mAddress;

	private ContactBean mContactBean;

    private ConversationBean mConversationBean;

	private boolean isScrollToBottom = false;

	/** code send after load list messages to UI thread */
	public static final int LIST = 0;

	/** code for errors sent to UI thread */
	public static final int ERROR = 1;

	/**
	 * @param h
	 *            Handler for send loaded list to UI
	 * @param c
	 *            Context for DB connection
	 * @param address
	 *            Address for retrieve message into DB
	 */
	public MessageLoader(Handler h, Context c, String address, boolean isScrollToBottom) {
		super();
		setName("LoadMSG");
		setPriority(MIN_PRIORITY + 2);
		mHandler = h;
		mContext = c;
		mAddress = address;
		this.isScrollToBottom = isScrollToBottom;
	}

	/**
	 * @param h
	 *            Handler for send loaded list to UI
	 * @param c
	 *            Context for DB connection
	 * @param bean
	 *            ContactBean for retrieve messages from DB
	 */
	public MessageLoader(Handler h, Context c, ContactBean bean, boolean isScrollToBottom) {
		super();
		setName("LoadMSG");
		setPriority(MIN_PRIORITY + 2);
		mHandler = h;
		mContext = c;
		mContactBean = bean;
		this.isScrollToBottom = isScrollToBottom;
	}

	public MessageLoader(Handler h, Context c, ConversationBean conversationBean, boolean isScrollToBottom) {
        setName("LoadMSG");
        setPriority(MIN_PRIORITY + 2);
        mHandler = h;
        mContext = c;
        mConversationBean = conversationBean;
        this.isScrollToBottom = isScrollToBottom;
    }

    @Override
	public void run() {
		// If none of the three sources is set, list stays null and the dedupe loop below throws.
		ArrayList<MessageBean> list = null;
		ContentDataProvider cdp = ContentDataProvider.getInstance(mContext);
		long start = System.currentTimeMillis();
		// Source priority: a conversation wins over an address, which wins over a contact bean.
		if (mConversationBean != null) {
			list = cdp.getMessages(mConversationBean);
		} else if (mAddress != null) {
			list = cdp.getMessages(mAddress);
		} else if (mContactBean != null) {
			// get all phones and UsernInstantMessages from phonebook
			LocalContactManager.getPhones(mContext, mContactBean);
			// load messages by all phones in contact beans
			list = new ArrayList<MessageBean>();
			for(ContactAccessoriesBean phone : mContactBean.getPhones()) {
				list.addAll(cdp.getMessages(phone.getNum()));
			}
			ArrayList<ContactAccessoriesBean> chatBeans =
				mContactBean.getChatBeans();
			// Chat entries may be null, so they are guarded; phones are iterated without a null
			// check.
			if(chatBeans != null) {
				for(ContactAccessoriesBean chat : chatBeans) {
					list.addAll(cdp.getMessages(chat.getNum()));
				}
			}
		}
		// drop a duplicate with the same ID and source
		for (int i = 0; i < list.size(); i++ ) {
			MessageBean bean1 = list.get(i);
			for (int j = i + 1; j < list.size(); j++) {
				MessageBean bean2 = list.get(j);
				if (bean1.getID() == bean2.getID() && bean1.getSource().equals(bean2.getSource())) {
					list.remove(j);
					break;
				}
			}
		}
		// Sorted after deduplication so messages merged from several numbers interleave by date.
		Collections.sort(list, MessageBean.dateComparator);
		long end = System.currentTimeMillis();
		ConstsManager.debug("MessageLoader", "load message by " + (end - start) + " ms; count " + list.size());
		// A thread interrupted during loading never delivers its list; arg1 carries the scroll
		// flag as 1 or 0.
		if (!interrupted() && mHandler != null) {
			mHandler.sendMessage(mHandler.obtainMessage(LIST, isScrollToBottom ? 1 : 0, 0, list));
		}
	}
}
