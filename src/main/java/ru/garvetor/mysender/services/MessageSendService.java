/*
 * Sends SMS messages through a server request for each incoming intent, records each message in
 * the local database and reports results to StatusDeliveredObserver. onStartCommand queues a
 * SendingMessage (new text) or a ResendMessage (stored message) on mExecutorService. Each of those
 * marks its rows as queued, notifies the observer and hands a Send task to
 * mSendingExecutorService. Send calls send, which posts the JSON request, updates the stored rows
 * from the response and posts a StatusUpdate through handler, then stops the service for its start
 * id. Both pools have one thread, so preparation tasks run in arrival order and requests go out
 * one at a time.
 */
package ru.garvetor.mysender.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.google.i18n.phonenumbers.NumberParseException;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import ru.garvetor.mysender.DataManagement.DataBaseHandler;
import ru.garvetor.mysender.DataManagement.LocalContactManager;
import ru.garvetor.mysender.beans.ContactBean;
import ru.garvetor.mysender.beans.MessageBean;
import ru.garvetor.mysender.beans.ResponseBean;
import ru.garvetor.mysender.enums.Errors;
import ru.garvetor.mysender.enums.MessageSource;
import ru.garvetor.mysender.enums.MessageType;
import ru.garvetor.mysender.enums.ResponseStatus;
import ru.garvetor.mysender.observers.StatusDeliveredObserver;
import ru.garvetor.mysender.threads.RequestThread;
import ru.garvetor.mysender.utils.PhoneValidator;
import ru.garvetor.mysender.utils.PreferencesStorage;

public class MessageSendService extends Service {
	
	public static final String CONTACT_ID = "contact_id";
	public static final String ACTION_SEND = "action_send";
	public static final String ACTION_RESEND = "action_resend";
	public final static String RECIPIENTS = "recipients";
	public final static String BODY = "body";
	public final static String MESSAGE_ID = "message_id";
	/**
	 * Services are created on the main thread, so this handler runs each StatusUpdate there rather
	 * than on a pool thread.
	 */
	private Handler handler = new Handler();
	/**
	 * Two separate pools let the database preparation for a later intent run while an earlier
	 * network request is still in progress.
	 */
	private ExecutorService mExecutorService;
	private ExecutorService mSendingExecutorService;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		mExecutorService = Executors.newFixedThreadPool(1);
		mSendingExecutorService = Executors.newFixedThreadPool(1);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The system passes a null intent on a sticky restart, and such an intent carries nothing
		// to send.
		if (intent == null) {
			return super.onStartCommand(intent, flags, startId);
		}
		
		String action = intent.getAction();
		// Read for both actions; it is 0 when the extra is absent, which send treats as having no
		// contact to hand over to.
		long contactID = intent.getExtras().getLong(CONTACT_ID);
		
		if (action.equals(ACTION_SEND)) {
			String[] recipients =  intent.getExtras().getStringArray(MessageSendService.RECIPIENTS);
			String body =  intent.getExtras().getString(MessageSendService.BODY);
			// startId travels with the task, so stopSelf(startId) in Send stops the service only
			// if no newer start has arrived since.
			mExecutorService.execute(new SendingMessage(getBaseContext(), recipients, body, startId, contactID));
		} else if(action.equals(ACTION_RESEND)) {
			long messageID =  intent.getExtras().getLong(MessageSendService.MESSAGE_ID);
			mExecutorService.execute(new ResendMessage(getBaseContext(), messageID, startId, contactID));
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Builds the request from stored preferences and from the recipients as normalised by
	 * PhoneValidator, then waits for RequestThread.getResponse on this pool thread. An error-free
	 * response with status accepted stores the server id on every row in ids; other error-free
	 * statuses leave the rows as they are. Errors mark the rows not sent, unless insufficient_sms
	 * lets an online contact take the message over.
	 */
	private void send(Context context, long[] ids, String[] recipients, String body, long contactID) {
		DataBaseHandler dbh = DataBaseHandler.getInstance(context);
		try {
			JSONObject json = new JSONObject();
			PreferencesStorage ps = PreferencesStorage.getInstance(context);
			json.put("action", "sms");
			json.put("phonenumber", ps.getPhoneNumber());
			json.put("auth", ps.getAuth());
			json.put("to", PhoneValidator.getPhoneNumbers(recipients));
			json.put("message", body);
	
			ResponseBean responseBean = RequestThread.getResponse(context, json.toString(), null);
			if (responseBean.getErrors() == null) {
				if (responseBean.getStatus() != null && responseBean.getStatus().equals(ResponseStatus.accepted)) {
					dbh.update(ids, responseBean.getServerID());
				}
			} else {
				boolean errorOccurs = true;
				
				// The do/while(false) block exists only so that break can skip the contact lookup
				// when contactID is 0, which falls through to marking the rows not sent.
				do {
					if (contactID == 0) {
						break;
					}

					// Not enough SMS left: hand the message over to an online contact, if possible
					for (Errors er : responseBean.getErrors()) {
						if (er.equals(Errors.insufficient_sms)) {
							ContactBean bean = LocalContactManager.getContactByID(getBaseContext(), contactID);
							if (bean != null && bean.getUserphonenumber() != null && bean.getUserphonenumber().length() > 0 && bean.isOnline()) {
								errorOccurs = false;
								Intent intent = new Intent(getBaseContext(),  ConnectionService.class);
								intent.putExtra("command_name", "command_send_to_resident");
								// Only the first message id is passed, although ids may hold one
								// row per recipient.
								intent.putExtra(MessageSendService.MESSAGE_ID, ids[0]);
								intent.putExtra(MessageSendService.CONTACT_ID, contactID);
								startService(intent);
								// Returning here skips both the not-sent marking and the
								// StatusUpdate post, so the observer gets no response for a
								// handed-over message.
								return;
							}
						}
					}
				} while (false);

				if (errorOccurs) {
					dbh.messageTypeUpdate(ids, MessageType.MESSAGE_TYPE_NOT_SEND);
				}
			}
			handler.post(new StatusUpdate(responseBean));
		} catch (JSONException e) {
			dbh.messageTypeUpdate(ids, MessageType.MESSAGE_TYPE_NOT_SEND);
			handler.post(new StatusUpdate("Ошибка при отправке сообщения"));
		} catch(NumberParseException e) {
			dbh.messageTypeUpdate(ids, MessageType.MESSAGE_TYPE_NOT_SEND);
			handler.post(new StatusUpdate("Ошибка. Один или несколько номеров введены некорректно. Отправка прервана."));
		}
	}
	
	/**
	 * Carries either a response or an error text, whichever constructor was used; run forwards the
	 * response when one is set and the text otherwise.
	 */
	private class StatusUpdate implements Runnable {
		
		private ResponseBean mResponseBean;
		private String mError;
		
		public StatusUpdate(ResponseBean responseBean) {
			mResponseBean = responseBean;
		}
		
		public StatusUpdate(String error) {
			mError = error;
		}
		
		@Override
		public void run() {
			if (mResponseBean != null) {
				StatusDeliveredObserver.getInstance().statusUpdate(mResponseBean);
			} else {
				StatusDeliveredObserver.getInstance().statusUpdate(mError);
			}
		}
	}
	
	/**
	 * Inserts one queued row per recipient, all with the same timestamp, so ids matches
	 * mRecipients index by index. The stored address is trimmed, while Send receives the original
	 * array.
	 */
	private class SendingMessage implements Runnable {
		
		private Context mContext;
		private String mBody;
		private String[] mRecipients;
		private int startId;
		private long contactID;
		
		public SendingMessage(Context context, String[] recipients, String body, int startId, long contactID) {
			mContext = context;
			mBody = body;
			mRecipients = recipients;
			this.startId = startId;
			this.contactID = contactID;
		}
		
		@Override
		public void run() {
			DataBaseHandler dbh = DataBaseHandler.getInstance(mContext);
			long currentDate = System.currentTimeMillis();
			long[] ids = new long[mRecipients.length];
			for (int i = 0; i < mRecipients.length; i++) {
				ids[i] = dbh.insertNotAsync(mRecipients[i].trim(), mBody, currentDate, MessageType.MESSAGE_TYPE_QUEUED, null, -1);
			}
			
			// The observer is notified right after the rows are written and before any network
			// request starts.
			StatusDeliveredObserver.getInstance().statusUpdate(true);
			mSendingExecutorService.execute(new Send(mContext, ids, mRecipients, mBody, contactID, startId));
		}
	}
	
	/**
	 * Runs on mSendingExecutorService and stops the service for its startId once send returns,
	 * whatever the outcome.
	 */
	private class Send implements Runnable {
		
		private Context mContext;
		private long[] ids;
		private String[] recipients;
		private String body;
		private int startId;
		private long contactID;
		
		public Send(Context context, long[] ids, String[] recipients, String body, long contactID, int startId) {
			mContext = context;
			this.ids = ids;
			this.recipients = recipients;
			this.body = body;
			this.contactID = contactID;
			this.startId = startId;
		}
		
		@Override
		public void run() {
			send(mContext, ids, recipients, body, contactID);
			stopSelf(startId);
		}
	}
	
	/**
	 * Reloads the stored message, stamps it with the current time and the queued type, and writes
	 * it back through the update that matches its source. It then resends it as a single-recipient
	 * Send.
	 */
	private class ResendMessage implements Runnable {
		
		private long messageID;
		private Context mContext;
		private int startId;
		private long contactID;
		
		public ResendMessage(Context context, long messageID, int startId, long contactID) {
			mContext = context;
			this.messageID = messageID;
			this.startId = startId;
			this.contactID = contactID;
		}
		
		@Override
		public void run() {
			MessageBean messageBean = MessageBean.getMessageBeanByID(mContext, messageID);
			
			// An unknown id sends nothing and never calls stopSelf for this startId.
			if (messageBean != null) {
				long currentDate = System.currentTimeMillis();
				messageBean.setDate(currentDate);
				// The type is stored as the enum's ordinal.
				messageBean.setType(MessageType.MESSAGE_TYPE_QUEUED.ordinal());				
				
				if (messageBean.getSource().equals(MessageSource.external)) {
					MessageBean.updateExternal(mContext, messageBean);
				} else {
					MessageBean.update(mContext, messageBean);
				}
				StatusDeliveredObserver.getInstance().statusUpdate(true);
				long[] ids = new long[]{messageBean.getID()};
				String[] recipients = new String[]{messageBean.getAddress()};
				
				mSendingExecutorService.execute(new Send(mContext, ids, recipients, messageBean.getBody(), contactID, startId));
			}
		}
	}
}
