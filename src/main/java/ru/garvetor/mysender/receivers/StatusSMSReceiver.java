/*
 * Updates a stored outgoing SMS when its sent or delivered broadcast comes back. The message URI
 * arrives in the "MESSAGE_URI" extra. The broadcast's result code picks the new MessageType,
 * ContentDataProvider writes it, and StatusDeliveredObserver is notified. Broadcasts without a URI
 * or with another action are ignored.
 */
package ru.garvetor.mysender.receivers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import ru.garvetor.mysender.DataManagement.ContentDataProvider;
import ru.garvetor.mysender.enums.MessageType;
import ru.garvetor.mysender.observers.StatusDeliveredObserver;
import ru.garvetor.mysender.utils.ConstsManager;

public class StatusSMSReceiver extends BroadcastReceiver {

    private static final String DEBUG = StatusSMSReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String uriString = intent.getStringExtra("MESSAGE_URI");
        if (uriString != null && !TextUtils.isEmpty(uriString)) {
            if (intent.getAction().equals("ru.garvetor.mysender.SMS_SENT")) {
                Uri uri = Uri.parse(uriString);
                ConstsManager.debug(DEBUG, "SendDeliveredReceiver onReceive ru.garvetor.mysender.SMS_SENT uri " + uri.toString());
                // For the sent broadcast, RESULT_OK moves the message to the outbox type; any
                // other result code marks it not sent.
                MessageType type = getResultCode() == Activity.RESULT_OK ?
                        MessageType.MESSAGE_TYPE_OUTBOX : MessageType.MESSAGE_TYPE_NOT_SEND;
                ContentDataProvider.getInstance(context).updateMessage(uri, type);
                StatusDeliveredObserver.getInstance().statusUpdate();
            } else if (intent.getAction().equals("ru.garvetor.mysender.SMS_DELIVERED")) {
                Uri uri = Uri.parse(uriString);
                ConstsManager.debug(DEBUG, "DeliveredReceiver onReceive ru.garvetor.mysender.SMS_DELIVERED uri " + uri);
                // On the delivery report, RESULT_OK marks the message sent and any other code
                // marks it failed. A message therefore goes to outbox on SMS_SENT, then to sent or
                // failed on SMS_DELIVERED.
                MessageType type = getResultCode() == Activity.RESULT_OK ? MessageType.MESSAGE_TYPE_SENT
                        : MessageType.MESSAGE_TYPE_FAILED;
                ContentDataProvider.getInstance(context).updateMessage(uri, type);
                StatusDeliveredObserver.getInstance().statusUpdate();
            }
        }
    }
}
