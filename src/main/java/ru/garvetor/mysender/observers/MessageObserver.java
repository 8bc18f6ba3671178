/*
 * Singleton that passes message events out to registered listeners and decides how the user is
 * alerted. received asks each listener about the incoming message. From the answer it either shows
 * a status-bar notification with sound and vibration, or plays only sound and vibration. sent
 * calls the same callbacks with no alert. init must supply a Context before received is used,
 * since preferences, the vibrator and the ringtone all need it.
 */
package ru.garvetor.mysender.observers;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;

import java.util.ArrayList;

import ru.garvetor.mysender.beans.SimpleMessageBean;
import ru.garvetor.mysender.utils.NotificationHelper;
import ru.garvetor.mysender.utils.PreferencesStorage;

public final class MessageObserver {
	
	/**
	 * Set only by init; read by received, notifyStatusBar and the background task.
	 */
	private Context mContext;
	/**
	 * Created at first need and reused for later alerts in both received and notifyStatusBar.
	 */
	private Ringtone mRingtone;
	private static MessageObserver mInstance;
	/**
	 * Duplicates are allowed: a listener added twice is called twice and must be removed twice.
	 */
	private ArrayList<OnMessageReceivedListener> mReceivedListeners = new ArrayList<MessageObserver.OnMessageReceivedListener>();

	public void init(Context cxt){
		mContext = cxt;
	}
	
	private MessageObserver() {

	}

	public static MessageObserver getInstance() {
		if (mInstance == null) {
			synchronized (MessageObserver.class) {
				if (mInstance == null) {
					mInstance = new MessageObserver();
				}
			}
		}
		return mInstance;
	}
	
	public void addOnMessageReceivedListener(MessageObserver.OnMessageReceivedListener listener){
		mReceivedListeners.add(listener);
	}
	
	public void removeOnMessageReceivedListener(MessageObserver.OnMessageReceivedListener listener){
		mReceivedListeners.remove(listener);
		// remove drops only the first matching entry; trimToSize then shrinks the backing array to
		// the remaining count.
		mReceivedListeners.trimToSize();
	}
	
	public void received(String to){
		int count = mReceivedListeners.size();
		Log.d(getClass().getSimpleName(), "received count " + count);
		// With no listeners registered, the message always goes to the status bar.
		if (count > 0){
			boolean isNotify = false;
			// Listeners must not add or remove themselves inside onMessageReceived, as the
			// for-each iterator over the ArrayList would then throw
			// ConcurrentModificationException.
			for (OnMessageReceivedListener listener : mReceivedListeners) {
				if (listener != null){
					// Each call overwrites isNotify, so only the last non-null listener's answer
					// counts; with answers true then false, no status-bar notification is shown.
					isNotify = listener.onMessageReceived(to);
				}
			}
			
			if (isNotify){
				notifyStatusBar();
			}
			else{
				if (PreferencesStorage.getInstance(mContext).isVibrationEnabled()) {
					Vibrator v = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
					// Vibrates for 500 milliseconds whenever the vibration preference is on.
					v.vibrate(500);
				}

				if (PreferencesStorage.getInstance(mContext).isSoundEnabled()) {
					if (mRingtone == null) {
						Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
						mRingtone = RingtoneManager.getRingtone(mContext, notification);
					}
					// getRingtone can return null, in which case no sound plays and the lookup is
					// tried again on the next message.
					if (mRingtone != null) {
						mRingtone.play();
					}
				}
			}
		}
		else{
			notifyStatusBar();
		}
		
	}
	
	public void sent(String to){
		// Same callback as in received, but the return value is ignored and no sound, vibration or
		// notification follows.
		for (OnMessageReceivedListener listener : mReceivedListeners) {
			if (listener != null){
				listener.onMessageReceived(to);
			}
		}

		
	}
	
	private void notifyStatusBar(){
		PreferencesStorage ps = PreferencesStorage.getInstance(mContext);
		if (ps.isNotificatonEnabled()) {
			// A new task on each call reads the unseen messages off the main thread, and
			// onPostExecute builds the notification.
			LoadNotSeenMessage loadNotSeenMessage = new LoadNotSeenMessage();
			loadNotSeenMessage.execute();
		}
		if (PreferencesStorage.getInstance(mContext).isVibrationEnabled()) {
			Vibrator v = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
			v.vibrate(500);
		}

		if (PreferencesStorage.getInstance(mContext).isSoundEnabled()) {
			if (mRingtone == null) {
				Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				mRingtone = RingtoneManager.getRingtone(mContext, notification);
			}
			if (mRingtone != null) {
				mRingtone.play();
			}
		}
	}
	
	private class LoadNotSeenMessage extends AsyncTask<Void, Void, ArrayList<SimpleMessageBean>>{

		@Override
		protected ArrayList<SimpleMessageBean> doInBackground(Void... params) {
			return SimpleMessageBean.getMessageBeans(mContext);
		}
		
		@Override
		protected void onPostExecute(ArrayList<SimpleMessageBean> result) {
			super.onPostExecute(result);
			// The Handler is created here, on the main thread where onPostExecute runs.
			NotificationHelper notificationHelper = new NotificationHelper(mContext, new Handler());
			notificationHelper.receivedNotify(result);
		}
		
	}
	
	public interface OnMessageReceivedListener{
		/**
		 * 
		 * @param id
		 * @return true - status bar notification is shown, otherwise only sound and vibration are played
		 */
		boolean onMessageReceived(String id);
	}

}
