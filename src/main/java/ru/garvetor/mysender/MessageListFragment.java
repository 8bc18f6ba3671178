package ru.garvetor.mysender;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.android.ex.chips.RecipientEditTextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Observable;
import java.util.Observer;

import ru.garvetor.mysender.DataManagement.ContentDataProvider;
import ru.garvetor.mysender.DataManagement.LocalContactManager;
import ru.garvetor.mysender.adapter.ChipsRecipientAdapter;
import ru.garvetor.mysender.adapter.MessageListAdapter;
import ru.garvetor.mysender.beans.ContactAccessoriesBean;
import ru.garvetor.mysender.beans.ContactBean;
import ru.garvetor.mysender.beans.ConversationBean;
import ru.garvetor.mysender.beans.IMBean;
import ru.garvetor.mysender.beans.IMContactBean;
import ru.garvetor.mysender.beans.MessageBean;
import ru.garvetor.mysender.beans.ResponseBean;
import ru.garvetor.mysender.enums.MessageSource;
import ru.garvetor.mysender.observers.MessageObserver;
import ru.garvetor.mysender.observers.StatusDeliveredObserver;
import ru.garvetor.mysender.services.ConnectionService;
import ru.garvetor.mysender.services.MessageSendService;
import ru.garvetor.mysender.threads.MessageLoader;
import ru.garvetor.mysender.ui.Swipe2DismissListenerWrapper;
import ru.garvetor.mysender.utils.ConstsManager;
import ru.garvetor.mysender.utils.NotificationHelper;
import ru.garvetor.mysender.utils.PhoneValidator;
import ru.garvetor.mysender.utils.PreferencesStorage;

/**
 * The thread of one conversation, number, contact or IM contact, or a new message with a
 * recipients field. SMS and in-app messages go through MessageSendService, IM messages through
 * ConnectionService; the list reloads when messages arrive or change state.
 */
public class MessageListFragment extends Fragment implements MessageObserver.OnMessageReceivedListener, Observer {

	private String mInitType;
	/** The thread's phone number or IM login; null for a new message and for a conversation kept under a contact. */
	private String mAddress;
	/** IM recipient as ConnectionService takes it: a full UIN, or a bare login completed with mIMType. */
	private String mIMTo;
	private IMBean.Type mIMType;
	private boolean isIM;
	private long mConversationID;
	private ConversationBean mConversationBean;
	private ContactBean mContactBean;
	private long mContactID;

	private RecipientEditTextView mRecipients;
	private EditText mText;
	private ListView mListView;
	private MessageListAdapter mAdapter;
	private MessageLoader mMessageLoader;
	private Swipe2DismissListenerWrapper mSwipe2DismissListenerWrapper;

	/**
	 * Bound to the thread that creates the fragment. MessageLoader posts LIST with the list in
	 * obj, and arg1 is 1 when the view should scroll to the newest message.
	 */
	private Handler mHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MessageLoader.LIST) {
				ArrayList<MessageBean> list = (ArrayList<MessageBean>) msg.obj;
				mAdapter.setObjects(list);
				mAdapter.notifyDataSetChanged();
				if (msg.arg1 == 1) {
					// The newest message is the last row.
					mListView.setSelection(mAdapter.getCount() - 1);
				}
				// Every delivered list marks its unread SMS read, so messages arriving while the
				// screen is open are read at once.
				setRead(list);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
		// Removed in onDestroy. Its update() reloads the list when a message changes state.
		StatusDeliveredObserver.getInstance().addObserver(this);
	}

	/**
	 * Reads the thread from the arguments: init_type and data (a long for conversation and
	 * contact, a String otherwise).
	 */
	private void init() {
		Bundle args = getArguments();
		mInitType = args.getString("init_type");
		String title = getString(R.string.ml_new_message);
		if ("conversation".equals(mInitType)) {
			mConversationID = args.getLong("data");
			mConversationBean = ConversationBean.getConversationByID(getActivity(), mConversationID);
			if (mConversationBean != null) {
				mContactID = mConversationBean.getContactID();
				mAddress = mConversationBean.getRecipietsID();
				mIMType = mConversationBean.getRecipientType();
				isIM = mIMType != null;
				// Contact name when the conversation is linked to a contact, otherwise the bare
				// address.
				title = mContactID != 0 ? LocalContactManager.getContactName(getActivity(), mContactID) : mAddress;
			}
		} else if ("contact".equals(mInitType)) {
			mContactID = args.getLong("data");
			mContactBean = LocalContactManager.getContactByID(getActivity(), mContactID);
			if (mContactBean != null) {
				LocalContactManager.getPhones(getActivity(), mContactBean);
				// The contact's first phone is the thread address. With no phones, mAddress stays
				// null and getAddress falls back to the newest message's address.
				if (!mContactBean.getPhones().isEmpty()) {
					mAddress = mContactBean.getPhones().get(0).getNum();
				}
				title = mContactBean.getSortName();
			}
		} else if ("phone_number".equals(mInitType)) {
			mAddress = args.getString("data");
			ContactBean contactBean = LocalContactManager.getContactByPhonenumber(getActivity(), mAddress);
			if (contactBean != null) {
				mContactID = contactBean.getId();
			}
			title = LocalContactManager.getContactDisplayNameByNumber(mAddress, getActivity());
		} else if ("im".equals(mInitType)) {
			// data is a full UIN (contact list) or the login that messages are stored under (notification)
			isIM = true;
			mIMTo = args.getString("data");
			// The lookup may fail, and then mIMTo keeps the raw "data" and mIMType stays null.
			IMContactBean imContactBean = IMContactBean.getIMContactBean(getActivity(), mIMTo);
			if (imContactBean != null) {
				mIMTo = imContactBean.getUIN();
				mIMType = imContactBean.getType();
			}
			// Only the part before "@" is kept, e.g. "name@host" gives "name". A login without "@"
			// is kept whole.
			mAddress = mIMTo.split("@")[0];
			mContactID = LocalContactManager.getContactByUIN(getActivity(), mAddress);
			title = imContactBean != null ? imContactBean.getDisplayName() : mAddress;
		}
		getActivity().setTitle(title);
	}

	/**
	 * A null init_type counts as a new message as well.
	 */
	private boolean isNewMessage() {
		return mInitType == null || mInitType.equals("new_msg");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.message_list_fragment, container, false);

		mAdapter = new MessageListAdapter(getActivity(), new ResendOnClickListener(), new RemoveOnClickListener());
		mListView = (ListView) view.findViewById(android.R.id.list);
		mListView.setAdapter(mAdapter);

		mText = (EditText) view.findViewById(R.id.message_text);
		mRecipients = (RecipientEditTextView) view.findViewById(R.id.recipients);
		if (isNewMessage()) {
			// send() parses the field with the same tokenizer, so each chip is one RFC 822 entry.
			mRecipients.setTokenizer(new Rfc822Tokenizer());
			mRecipients.setAdapter(new ChipsRecipientAdapter(getActivity()));
			// A SENDTO intent brings the number and maybe the text; otherwise the draft is restored.
			String recipients = getArguments().getString("data");
			String body = getArguments().getString("sms_body");
			if (recipients == null) {
				PreferencesStorage ps = PreferencesStorage.getInstance(getActivity());
				recipients = ps.getDraftRecipients();
				body = ps.getDraftMessage();
			}
			mRecipients.setText(recipients);
			mText.setText(body);
		} else {
			mRecipients.setVisibility(View.GONE);
		}

		view.findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered only while resumed; onPause removes it.
		MessageObserver.getInstance().addOnMessageReceivedListener(this);
		// As on the conversation list: an open screen marks the messages seen and hides the notification.
		ContentDataProvider.getInstance(getActivity()).setAllMessageSeen();
		new NotificationHelper(getActivity(), mHandler).hideNotification();

		mSwipe2DismissListenerWrapper = new Swipe2DismissListenerWrapper(getActivity(), R.id.content);
		mListView.setOnTouchListener(mSwipe2DismissListenerWrapper.getTouchListener());

		// Every resume reloads the thread and scrolls to the bottom.
		load(true);
	}

	@Override
	public void onPause() {
		MessageObserver.getInstance().removeOnMessageReceivedListener(this);
		// A new message left unsent is kept as the draft.
		if (isNewMessage()) {
			PreferencesStorage ps = PreferencesStorage.getInstance(getActivity());
			// Stored on every pause. send() clears it, and a sent single-recipient message stops
			// being a new message, so it is no longer stored.
			ps.setDraftRecipient(mRecipients.getText().toString());
			ps.setDraftMessage(mText.getText().toString());
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		StatusDeliveredObserver.getInstance().deleteObserver(this);
		if (mMessageLoader != null) {
			// Stops a running loader so it delivers nothing after the fragment is gone.
			mMessageLoader.interrupt();
		}
		// Drops queued LIST messages and posted reloads, so none of them touches views after
		// destroy.
		mHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * Starts a loader for the thread; an interrupted earlier loader delivers nothing.
	 */
	private void load(boolean isScrollToBottom) {
		if (mMessageLoader != null) {
			mMessageLoader.interrupt();
		}
		// Conversation wins over contact, and contact over bare address. A new message with no
		// recipient yet loads nothing.
		if (mConversationBean != null) {
			mMessageLoader = new MessageLoader(mHandler, getActivity(), mConversationBean, isScrollToBottom);
		} else if (mContactBean != null) {
			mMessageLoader = new MessageLoader(mHandler, getActivity(), mContactBean, isScrollToBottom);
		} else if (mAddress != null) {
			mMessageLoader = new MessageLoader(mHandler, getActivity(), mAddress, isScrollToBottom);
		} else {
			return;
		}
		mMessageLoader.start();
	}

	/**
	 * Marks the shown SMS read and resets the conversation's unread count.
	 */
	private void setRead(ArrayList<MessageBean> list) {
		HashSet<Long> ids = new HashSet<Long>();
		for (MessageBean bean : list) {
			// Only unread incoming messages from the phone's own SMS store are marked here.
			if (bean.isInbox() && bean.getRead() == 0 && bean.getSource() == MessageSource.external) {
				ids.add(bean.getID());
			}
		}
		ContentDataProvider.getInstance(getActivity()).setReadExternalMessages(ids);

		// The application context is captured because the thread may outlive this fragment's
		// activity.
		final Context context = getActivity().getApplicationContext();
		Thread thread = new Thread() {
			@Override
			public void run() {
				ConversationBean conversationBean = findConversation(context);
				// Written only when the count is non-zero, so an already read conversation costs
				// no update.
				if (conversationBean != null && conversationBean.getRead() != 0) {
					conversationBean.setRead(0);
					ConversationBean.setRead(conversationBean, context);
				}
			}
		};
		thread.setName("Set Read");
		thread.start();
	}

	/**
	 * The thread's row in the CONVERSATION table, looked up the way ConversationBean.newMessage
	 * files messages: by contact, else by address.
	 */
	private ConversationBean findConversation(Context context) {
		// An explicit conversation ID comes first.
		if (mConversationID != 0) {
			return ConversationBean.getConversationByID(context, mConversationID);
		} else if (mContactID != 0) {
			return ConversationBean.getConversationByContactID(context, mContactID);
		} else if (mAddress != null) {
			return ConversationBean.getConversationByRecipient(context, mAddress);
		}
		return null;
	}

	/**
	 * A conversation kept under a contact has no address of its own; its newest message's address
	 * is used.
	 */
	private String getAddress() {
		// The adapter keeps the newest message last.
		if (mAddress == null && mAdapter.getCount() > 0) {
			return ((MessageBean) mAdapter.getItem(mAdapter.getCount() - 1)).getAddress();
		}
		return mAddress;
	}

	/**
	 * True when the address is one of the contact's phones or the thread address. The comparison
	 * uses PhoneValidator.equalsPhonenumber, not string equality.
	 */
	private boolean isThreadAddress(String address) {
		if (address == null) {
			return false;
		}
		if (mContactBean != null) {
			for (ContactAccessoriesBean phone : mContactBean.getPhones()) {
				if (PhoneValidator.equalsPhonenumber(address, phone.getNum())) {
					return true;
				}
			}
		}
		String threadAddress = getAddress();
		return threadAddress != null && PhoneValidator.equalsPhonenumber(address, threadAddress);
	}

	private void send() {
		String body = mText.getText().toString();
		// A whitespace-only body is refused, but a valid body is sent untrimmed.
		if (TextUtils.isEmpty(body.trim())) {
			Toast.makeText(getActivity(), R.string.ml_empty_body, Toast.LENGTH_SHORT).show();
			return;
		}

		String[] recipients;
		if (isNewMessage()) {
			ArrayList<String> list = new ArrayList<String>();
			// Each entry yields its bare address, e.g. "Ann <123>" gives "123". Empty entries,
			// such as after a trailing comma, are skipped.
			for (Rfc822Token token : Rfc822Tokenizer.tokenize(mRecipients.getText())) {
				if (!TextUtils.isEmpty(token.getAddress())) {
					list.add(token.getAddress());
				}
			}
			recipients = list.toArray(new String[list.size()]);
		} else {
			String address = getAddress();
			recipients = address != null ? new String[]{address} : new String[0];
		}
		if (recipients.length == 0) {
			Toast.makeText(getActivity(), R.string.ml_no_recipient, Toast.LENGTH_SHORT).show();
			return;
		}
		if (recipients.length > ConstsManager.MAX_RECIPIENTS_COUNT) {
			Toast.makeText(getActivity(), getString(R.string.ml_too_many_recipients, ConstsManager.MAX_RECIPIENTS_COUNT), Toast.LENGTH_SHORT).show();
			return;
		}

		if (isNewMessage()) {
			PreferencesStorage ps = PreferencesStorage.getInstance(getActivity());
			ps.setDraftRecipient(null);
			ps.setDraftMessage(null);
			// A new message to one recipient becomes that number's thread.
			if (recipients.length == 1) {
				// The arguments change too, so a recreated fragment reopens on this number's
				// thread. From here on isNewMessage() is false.
				getArguments().putString("init_type", "phone_number");
				getArguments().putString("data", recipients[0]);
				init();
				mRecipients.setVisibility(View.GONE);
			}
		}

		Intent intent;
		// isIM is set only by init(). A new message switched to "phone_number" above always goes
		// as SMS.
		if (isIM) {
			intent = new Intent(getActivity(), ConnectionService.class);
			intent.putExtra(ConnectionService.COMMAND_NAME, ConnectionService.COMMAND_SEND);
			// mIMTo is the resolved UIN when the IM contact was found, otherwise the first
			// recipient.
			intent.putExtra(ConnectionService.TO, mIMTo != null ? mIMTo : recipients[0]);
			// the title is the address the sent message is stored under
			intent.putExtra(ConnectionService.TITLE, recipients[0]);
			intent.putExtra(ConnectionService.BODY, body);
			if (mIMType != null) {
				intent.putExtra(ConstsManager.CONTACT_TYPE, mIMType.name());
			}
		} else {
			intent = new Intent(getActivity(), MessageSendService.class);
			intent.setAction(MessageSendService.ACTION_SEND);
			intent.putExtra(MessageSendService.RECIPIENTS, recipients);
			intent.putExtra(MessageSendService.BODY, body);
			// 0 when the thread has no contact.
			intent.putExtra(MessageSendService.CONTACT_ID, mContactID);
		}
		getActivity().startService(intent);
		// Cleared only after the intent holds its own copy of the body.
		mText.setText("");

		// Sent to several recipients: their threads are in the conversation list.
		if (isNewMessage()) {
			// Reached only with several recipients. Clearing both fields before finish makes
			// onPause store an empty draft.
			mRecipients.setText("");
			getActivity().finish();
		}
	}

	@Override
	public boolean onMessageReceived(String id) {
		// Reloads on every incoming message, whatever its thread.
		load(true);
		// A message of this thread is seen here, so it only sounds.
		return !isThreadAddress(id);
	}

	@Override
	public void update(Observable observable, final Object data) {
		// Senders also notify from their worker threads, so the work is posted to the UI thread.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (data instanceof String) {
					Toast.makeText(getActivity(), (String) data, Toast.LENGTH_LONG).show();
				} else if (data instanceof ResponseBean && ((ResponseBean) data).getErrors() != null) {
					((ResponseBean) data).printError(getActivity());
				}
				// Only Boolean true scrolls to the bottom. A toast, an error response or any other
				// value reloads in place.
				load(data instanceof Boolean && (Boolean) data);
			}
		});
	}

	/**
	 * Sends a not sent or not delivered message again; the button's tag is its MessageBean.
	 */
	public class ResendOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			MessageBean bean = (MessageBean) v.getTag();
			Intent intent;
			if (bean.getSource() == MessageSource.im) {
				intent = new Intent(getActivity(), ConnectionService.class);
				intent.putExtra(ConnectionService.COMMAND_NAME, ConnectionService.COMMAND_RESEND);
				intent.putExtra(ConstsManager.MESSAGE_ID, bean.getID());
			} else {
				intent = new Intent(getActivity(), MessageSendService.class);
				intent.setAction(MessageSendService.ACTION_RESEND);
				intent.putExtra(MessageSendService.MESSAGE_ID, bean.getID());
				intent.putExtra(MessageSendService.CONTACT_ID, mContactID);
			}
			getActivity().startService(intent);
		}
	}

	/**
	 * Deletes the message whose MessageBean is the button's tag, then reloads the list.
	 */
	public class RemoveOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			final MessageBean bean = (MessageBean) v.getTag();
			ArrayList<MessageBean> list = mAdapter.getObjects();
			// "isNewThread" means the message is the only one in the list.
			final boolean isNewThread = list.size() == 1;
			// Compared by reference, so the tag must be the very bean the adapter holds, the
			// newest being last.
			final boolean isLastInThread = list.get(list.size() - 1) == bean;
			final Context context = getActivity().getApplicationContext();
			Thread thread = new Thread() {
				@Override
				public void run() {
					MessageBean.deleteMessage(context, bean, findConversation(context), isLastInThread, isNewThread);
					// The reload runs on the UI thread and keeps the scroll position.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							load(false);
						}
					});
				}
			};
			thread.setName("Remove Message");
			thread.start();
		}
	}
}
