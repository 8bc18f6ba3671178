/*
 * A content observer whose onChange only passes the call to the base class.
 */
package ru.garvetor.mysender.DataManagement;

import android.database.ContentObserver;
import android.os.Handler;

public class SendingMessageObserver extends ContentObserver{

	public SendingMessageObserver(Handler handler) {
		super(handler);
	}
	
	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
	}

}
