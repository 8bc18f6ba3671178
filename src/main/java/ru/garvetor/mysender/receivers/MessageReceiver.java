/*
 * Handles incoming SMS broadcasts. onReceive joins the PDU parts into one sender address and body.
 * Unless PreferencesStorage.isInitConvList() is true, it schedules NewMessageRunnable, skipping
 * class 0 messages, and starts ConnectionService. The runnable stores the message through
 * SimpleMessageBean and ConversationBean and notifies MessageObserver. Messages from the
 * "mysender" address carry the real sender as a leading +digits number in the body, which is split
 * off before storing.
 */
package ru.garvetor.mysender.receivers;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.garvetor.mysender.DataManagement.ContentDataProvider;
import ru.garvetor.mysender.DataManagement.HelperFactory;
import ru.garvetor.mysender.beans.ConversationBean;
import ru.garvetor.mysender.beans.MessageBean;
import ru.garvetor.mysender.beans.SimpleMessageBean;
import ru.garvetor.mysender.enums.MessageSource;
import ru.garvetor.mysender.observers.MessageObserver;
import ru.garvetor.mysender.services.ConnectionService;
import ru.garvetor.mysender.utils.ConstsManager;
import ru.garvetor.mysender.utils.PreferencesStorage;

public class MessageReceiver extends BroadcastReceiver {

    private static final String ACTION = "android.provider.Telephony.SMS_RECEIVED";
    /**
     * Messages from this sender name, matched case-insensitively, carry the real sender's number
     * at the start of the body.
     */
    private static final String DEFAUTL_ADDRESS_NAME = "mysender";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(ACTION)) {
            HelperFactory.setHelper(context);
            // Получаем данные пересылаемые Bundle-ом
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // может придти несколько частей сообщения сразу, которые сохраняются
                // в массиве
                Object[] pdus = (Object[]) bundle.get("pdus");
                SmsMessage[] msgs = new SmsMessage[pdus.length];
                String address = null;
                String body = "";
                for (int i = 0; i < msgs.length; i++) {
                    msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                    if (msgs[i] != null) {
                        try {
                            // The address is read from every part, so the last part that yields
                            // one wins. A NullPointerException keeps the earlier value, or null.
                            address = msgs[i].getOriginatingAddress();
                        } catch (NullPointerException e) {
                            //не определил номер принимаем как null в этом случае
                        }
                        // Bodies are joined in PDU order, and a part with a null body adds
                        // nothing: parts "Hel" and "lo" give "Hello".
                        body = body.concat((msgs[i].getMessageBody() != null ? msgs[i].getMessageBody() : ""));
                    }
                }
                if (!PreferencesStorage.getInstance(context).isInitConvList()) {
                    // Only the first part's class is checked. A class 0 message is not stored, but
                    // ConnectionService is still started.
                    if (msgs[0].getMessageClass() != SmsMessage.MessageClass.CLASS_0) {
                        // new Handler() binds to the looper of the thread running onReceive, so
                        // the runnable runs there 1500 ms after onReceive has returned.
                        new Handler().postDelayed(
                                new NewMessageRunnable(context, address, body),
                                1500
                        );
                    }
                    Intent service = new Intent(context, ConnectionService.class);
                    context.startService(service);
                }
            }

        }
    }

    /**
     * Holds the joined address and body. run may rewrite both when the sender is the mysender
     * name, and the final values are what gets stored and logged.
     */
    private class NewMessageRunnable implements Runnable {

        private Context context;
        private String address;
        private String body;

        public NewMessageRunnable(Context context, String address, String body) {
            this.context = context;
            this.body = body;
            this.address = address;
        }

        @Override
        public void run() {
            // From KitKat on, only the default SMS app may write to the SMS provider, so the inbox
            // insert is limited to that case.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                String myPackageName = context.getPackageName();
                // сообщение сохраняем сами, только если это приложение стоит по умолчанию для СМС
                String defaultSMSApp = Telephony.Sms.getDefaultSmsPackage(context);
                if (defaultSMSApp != null && defaultSMSApp.equals(myPackageName)) {

                    // если это сообщение от mysender, то вытаскиваем нужный нам адрес из текста
                    if (DEFAUTL_ADDRESS_NAME.equalsIgnoreCase(address)) {
                        // Example: body "+100 Hi" matches "+100" at 0..4, so the address becomes
                        // "+100" and the body becomes the text after the next single character,
                        // "Hi". For a body of just "+100", Math.min clamps the start to 4 and the
                        // body becomes empty.
                        Pattern pattern = Pattern.compile("^\\+\\d+");
                        Matcher matcher = pattern.matcher(body);
                        if (matcher.find()) {
                            // начало и конец номера отправителя в теле сообщения
                            int s = matcher.start();
                            int e = matcher.end();
                            // подготавливаем новое сообщение чтобы как будто мы видим обычное сообщение
                            // вытаскиваем нужный нам адрес
                            address = body.substring(s, e);
                            // подготавливаем нужный нам текст
                            body = body.substring(Math.min(e + 1, body.length()), body.length());
                        }
                    }
                    // Written to the system inbox with only address and body, then to the app's
                    // own tables; MessageObserver is told the message was received.
                    ContentValues values = new ContentValues();
                    values.put("address", address);
                    values.put("body", body);
                    context.getContentResolver().insert(Uri.parse("content://sms/inbox"), values);
                    SimpleMessageBean.insert(context, address, body, System.currentTimeMillis(), MessageSource.external);
                    ConversationBean.newMessage(context, address, body, true);
                    MessageObserver.getInstance().received(address);
                } else {
                    ConversationBean.newMessage(context, address, body, true);
                    SimpleMessageBean.insert(context, address, body, System.currentTimeMillis(), MessageSource.external);
                    MessageObserver.getInstance().sent(address);
                }
            } else {
                // Before KitKat, the last entry of getMessages(address) is taken. Its stored body
                // replaces the broadcast body, is split the same way, and that entry is rewritten
                // through updateExternalMessage with the new address and body.
                if (DEFAUTL_ADDRESS_NAME.equalsIgnoreCase(address)) {
                    ArrayList<MessageBean> messageBeans = ContentDataProvider.getInstance(context).getMessages(address);
                    if (messageBeans != null && !messageBeans.isEmpty()) {
                        MessageBean messageBean = messageBeans.get(messageBeans.size() - 1);
                        Pattern pattern = Pattern.compile("^\\+\\d+");
                        body = messageBean.getBody();
                        Matcher matcher = pattern.matcher(body);
                        if (matcher.find()) {
                            // начало и конец номера отправителя в теле сообщения
                            int s = matcher.start();
                            int e = matcher.end();
                            // подготавливаем новое сообщение чтобы как будто мы видим обычное сообщение
                            // вытаскиваем нужный нам адрес
                            address = body.substring(s, e);
                            // подготавливаем нужный нам текст
                            body = body.substring(Math.min(e + 1, body.length()), body.length());
                            messageBean.setAddress(address);
                            messageBean.setBody(body);
                            ContentDataProvider.getInstance(context).updateExternalMessage(messageBean);
                        }
                    }
                }
                // Runs for every pre-KitKat message; address and body are changed only when the
                // pattern matched.
                SimpleMessageBean.insert(context, address, body, System.currentTimeMillis(), MessageSource.external);
                ConversationBean.newMessage(context, address, body, true);
                MessageObserver.getInstance().received(address);
            }
            ConstsManager.debug(getClass().getSimpleName(), "onReceive " + address + " " + body);
        }
    }
}
