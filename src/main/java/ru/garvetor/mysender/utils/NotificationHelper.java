/*
 * Builds status-bar notifications for incoming messages and for delivery reports, choosing ticker,
 * text, style and tap target by how many messages and distinct senders a batch holds. Both paths
 * read user settings from PreferencesStorage for vibration, sound and whether message text may be
 * shown. They then hand the finished builder to the Handler, which posts it two seconds later
 * under one of two fixed ids. The getStartIntent overloads set the notification title from the
 * contact name and build the intent that opens MessageListActivity for that address.
 * hideNotification cancels both ids.
 */
package ru.garvetor.mysender.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import ru.garvetor.mysender.DataManagement.LocalContactManager;
import ru.garvetor.mysender.MainActivity;
import ru.garvetor.mysender.MessageListActivity;
import ru.garvetor.mysender.R;
import ru.garvetor.mysender.beans.ContactBean;
import ru.garvetor.mysender.beans.IMContactBean;
import ru.garvetor.mysender.beans.MessageBean;
import ru.garvetor.mysender.beans.SimpleMessageBean;
import ru.garvetor.mysender.enums.LeftMenuItem;
import ru.garvetor.mysender.enums.MessageSource;

/**
 * One instance holds a context, the system NotificationManager and a Handler, and every
 * notification it shows is posted through that Handler.
 */
public class NotificationHelper {

    private Context mContext;
    private NotificationManager mNotificationManager;

    /**
     * Both notify paths call postDelayed on it, so it must be tied to a running Looper for
     * anything to appear.
     */
    private Handler mHandler;

    public NotificationHelper(Context context, Handler handler){

        mContext = context;
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        mHandler = handler;
    }

    /**
     * Shows one notification for a batch of received messages, and null or empty lists do nothing.
     * It handles three shapes: one message, several from one number, and several from different
     * numbers. Only the last of these taps through to MainActivity's conversations list instead of
     * a single conversation.
     */
    public void receivedNotify(ArrayList<SimpleMessageBean> messageBeans){

        if(messageBeans != null && messageBeans.size() > 0) {
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
            builder.setSmallIcon(R.drawable.ic_stat_notification);
            builder.setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_stat_bar_open));

            // Lights are always set, and vibration and sound are OR-ed in per setting; with both
            // enabled the value is DEFAULT_LIGHTS|DEFAULT_VIBRATE|DEFAULT_SOUND.
            int defines = Notification.DEFAULT_LIGHTS;

            if (PreferencesStorage.getInstance(mContext).isVibrationEnabled())
                defines |= Notification.DEFAULT_VIBRATE;

            if (PreferencesStorage.getInstance(mContext).isSoundEnabled())
                defines |= Notification.DEFAULT_SOUND;

            builder.setDefaults(defines);
            builder.setAutoCancel(true);

            PendingIntent intentPending;

            if (messageBeans.size() == 1) {

                // With isRequestForInput set, the ticker and collapsed text show a fixed count
                // text instead of the body, while the expanded BigTextStyle below still carries
                // the body.
                if(!PreferencesStorage.getInstance(mContext).isRequestForInput()) {
                    builder.setTicker(messageBeans.get(0).getBody());
                    builder.setContentText(messageBeans.get(0).getBody());
                }else {
                    builder.setTicker("1 новое сообщение");
                    builder.setContentText("1 новое сообщение");
                }
                builder.setStyle(new NotificationCompat.BigTextStyle().bigText(messageBeans.get(0).getBody()));

                TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext.getApplicationContext());
                // Adds the manifest-declared parents of MessageListActivity so Back goes up
                // through them; the parent stack is skipped when isRequestForInput is set.
                if(!PreferencesStorage.getInstance(mContext).isRequestForInput()) {
                    try {
                        stackBuilder.addParentStack(MessageListActivity.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // getStartIntent also sets the content title on this builder, so it has to run
                // before build().
                stackBuilder.addNextIntent(getStartIntent(messageBeans.get(0), builder));

                // Request code 0 with FLAG_UPDATE_CURRENT replaces the extras of an earlier
                // pending intent with the same code, so the tap opens the latest conversation.
                intentPending = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

            }else {

                // Collects distinct trimmed numbers and skips messages with no number; for example
                // ' 123' and '123' count as one sender.
                ArrayList<String> addresses = new ArrayList<>();
                for(SimpleMessageBean bean : messageBeans) {

                    if(bean.getPhonenumber() == null)
                        continue;

                    if (!addresses.contains(bean.getPhonenumber().trim()))
                        addresses.add(bean.getPhonenumber().trim());
                }

                if (addresses.size() == 1) {
                    //сообщения от одного абонента

                    if(!PreferencesStorage.getInstance(mContext).isRequestForInput()) {
                        // The ticker uses the body of the last message in list order.
                        builder.setTicker(messageBeans.get(messageBeans.size() - 1).getBody());
                    }else {
                        builder.setTicker("Новые сообщения (" + messageBeans.size() + ")");
                    }
                    builder.setContentText("Новые сообщения (" + messageBeans.size() + ")");
                    // Each message body becomes one line of the expanded inbox view, in list
                    // order.
                    NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                    for (SimpleMessageBean bean : messageBeans) {
                        inboxStyle.addLine(bean.getBody());
                    }
                    builder.setStyle(inboxStyle);

                    TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext.getApplicationContext());
                    if(!PreferencesStorage.getInstance(mContext).isRequestForInput()) {
                        // Adds the back stack for the Intent (but not the Intent itself)
                        stackBuilder.addParentStack(MessageListActivity.class);
                    }

                    // The title and tap target come from the last message, whose number is the
                    // single one collected above.
                    stackBuilder.addNextIntent(getStartIntent(messageBeans.get(messageBeans.size() - 1), builder));

                    intentPending = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
                }else {

                    //сообщения от разных абонентов
                    if(!PreferencesStorage.getInstance(mContext).isRequestForInput()) {
                        builder.setTicker(messageBeans.get(messageBeans.size() - 1).getBody());
                    }else {
                        builder.setTicker("Новые сообщения (" + messageBeans.size() + ")");
                    }
                    builder.setContentTitle("Новые сообщения (" + messageBeans.size() + ")");

                    // Sorting before the loop decides which message per sender is kept: the first
                    // one seen in dateComparatorInverse order goes into addressesWithMessage.
                    Collections.sort(messageBeans, SimpleMessageBean.dateComparatorInverse);
                    // The list is reused for display keys rather than raw numbers. IM senders map
                    // to their IM display name and others to the trimmed number, while a missing
                    // number or unknown IM contact gives a null key.
                    addresses.clear();
                    String name;
                    HashMap<String, SimpleMessageBean> addressesWithMessage = new HashMap<>();
                    for (SimpleMessageBean bean : messageBeans) {

                        String phonenumber = null;
                        if(bean.getPhonenumber() != null){

                            if(bean.getMessageSource() == MessageSource.im){

                                IMContactBean contactBean = IMContactBean.getIMContactBean(mContext, bean.getPhonenumber());
                                if(contactBean != null){
                                    phonenumber = contactBean.getDisplayName();
                                }
                            }else {
                                phonenumber = bean.getPhonenumber().trim();
                            }
                        }

                        if (!addresses.contains(phonenumber)) {
                            addresses.add(phonenumber);
                            addressesWithMessage.put(phonenumber, bean);
                        }
                    }
                    StringBuilder sb = new StringBuilder();
                    NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                    for (String address : addresses){
                        // IM display-name keys are also looked up as phone numbers; when no
                        // contact matches, the key itself is shown.
                        ContactBean contactBean = LocalContactManager.getContactByPhonenumber(mContext, address);

                        if(contactBean != null)
                            name = contactBean.getSortName();
                        else
                            name = address;

                        sb.append(name).append(" , ");

                        try {
                            // Bolds the name over its own length at the start of the line, e.g.
                            // 'Ann hi' bolds characters 0..3; an exception while building a line
                            // drops only that line.
                            SpannableString line = new SpannableString(name.concat(" ").concat(addressesWithMessage.get(address).getBody()));
                            line.setSpan(new StyleSpan(Typeface.BOLD), 0, name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            inboxStyle.addLine(line);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }

                    // Cuts the last two characters of the joined names, e.g. 'A , B , ' becomes 'A
                    // , B '.
                    builder.setContentText(sb.substring(0, sb.length() - 2));

                    builder.setStyle(inboxStyle);

                    // With several senders the tap opens MainActivity on the conversations menu
                    // item rather than a single thread.
                    Intent activityIntent = new Intent(mContext.getApplicationContext(), MainActivity.class);
                    activityIntent.putExtra("from_notification", true);
                    activityIntent.putExtra("data", LeftMenuItem.conversations.name());
                    intentPending = PendingIntent.getActivity(mContext.getApplicationContext(), 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                }
            }

            builder.setContentIntent(intentPending);

            // Waits 2000 ms on the Handler; the builder is final so the Runnable can capture it.
            // The fixed R.id.notification makes a new batch replace the previous received
            // notification.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mNotificationManager.notify(R.id.notification, builder.build());
                }
            }, 2000);

        }
    }

    /**
     * Performs the same delayed post as receivedNotify but with a caller-chosen id;
     * deliveredNotify uses it.
     */
    private void issueNotification(final NotificationCompat.Builder builder, final int id){

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mNotificationManager.notify(id, builder.build());
            }
        }, 2000);
    }

    /**
     * Removes both the received and the delivered notification by their fixed ids.
     */
    public void hideNotification(){

        mNotificationManager.cancel(R.id.notification);
        mNotificationManager.cancel(R.id.delivered_notification);
    }

    /**
     * Mirrors receivedNotify for delivery reports, but with its own vibration and sound settings
     * and its own id, so it does not replace a received-message notification.
     */
    public void deliveredNotify(ArrayList<MessageBean> messageBeans){

        if(messageBeans != null && messageBeans.size() > 0) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
            builder.setSmallIcon(R.drawable.ic_stat_notification);
            builder.setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_stat_bar_open));

            int defines = Notification.DEFAULT_LIGHTS;

            if (PreferencesStorage.getInstance(mContext).isDeliveredNotificationVibration())
                defines |= Notification.DEFAULT_VIBRATE;

            if (PreferencesStorage.getInstance(mContext).isDeliveredNotificationSound())
                defines |= Notification.DEFAULT_SOUND;

            builder.setDefaults(defines);
            builder.setAutoCancel(true);

            PendingIntent intentPending;

            if(messageBeans.size() == 1){

                String address;
                // Shows the contact's sort name when the address matches a local contact, else the
                // raw address; getStartIntent below sets the title again by message source.
                ContactBean contactBean = LocalContactManager.getContactByPhonenumber(mContext, messageBeans.get(0).getAddress());

                if(contactBean != null)
                    address = contactBean.getSortName();
                else
                    address = messageBeans.get(0).getAddress();

                // message_for_delivered is a format string that takes the name as its argument.
                String header = String.format(mContext.getResources().getString(R.string.message_for_delivered), address);
                builder.setTicker(header);
                builder.setContentTitle(address);
                builder.setContentText(mContext.getResources().getString(R.string.message_delivered));
                builder.setStyle(new NotificationCompat.BigTextStyle().bigText(mContext.getResources().getString(R.string.message_delivered)));

                TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext.getApplicationContext());
                if(!PreferencesStorage.getInstance(mContext).isRequestForInput())
                    stackBuilder.addParentStack(MessageListActivity.class);

                stackBuilder.addNextIntent(getStartIntent(messageBeans.get(0), builder));

                // A request code of its own: with the received-message one (0) it would update that
                // notification's intent to this conversation.
                intentPending = stackBuilder.getPendingIntent(R.id.delivered_notification,
                        PendingIntent.FLAG_UPDATE_CURRENT);

            }else {

                // Joins the count, the plural form from getWordEnd and a fixed suffix; for
                // example, 21 takes the singular form and 12 the genitive plural.
                String str = messageBeans.size() + " " + getWordEnd(messageBeans.size()) + " доставлено";

                builder.setTicker(str);
                builder.setContentTitle(str);

                // Uses the same target and extras as receivedNotify's several-sender case.
                Intent activityIntent = new Intent(mContext.getApplicationContext(), MainActivity.class);
                activityIntent.putExtra("from_notification", true);
                activityIntent.putExtra("data", LeftMenuItem.conversations.name());
                intentPending = PendingIntent.getActivity(mContext.getApplicationContext(), 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            builder.setContentIntent(intentPending);

            issueNotification(builder, R.id.delivered_notification);
        }
    }

    /**
     * Picks the Russian noun form for a count. Last two digits 11..14 take the genitive plural;
     * otherwise a last digit of 1 takes the singular, 2..4 the paucal form, and anything else the
     * genitive plural. For example, 21 gives the singular, 112 the genitive plural and 23 the
     * paucal form.
     */
    private String getWordEnd(int size) {

        int ost = size % 10;
        int ost100 = size % 100;
        // 11..14 всегда во множественном числе родительного падежа
        if (ost100 >= 11 && ost100 <= 14)
            return "сообщений";
        else if (ost == 1)
            return "сообщение";
        else if (ost > 1 && ost < 5)
            return "сообщения";
        else
            return "сообщений";
    }

    /**
     * Sets the title and builds the MessageListActivity intent from a received message. The
     * internal and external sources use the local contact's sort name and init_type phone_number,
     * while im uses the IM contact's display name and init_type im. Both fall back to the raw
     * number as title.
     */
    private Intent getStartIntent(SimpleMessageBean messageBean, NotificationCompat.Builder builder){

        Intent intent = new Intent(mContext.getApplicationContext(), MessageListActivity.class);
        intent.putExtra("from_notification", true);

        switch (messageBean.getMessageSource()){

            case internal:
            case external:

                ContactBean bean = LocalContactManager.getContactByPhonenumber(mContext, messageBean.getPhonenumber());
                if(bean != null)
                    builder.setContentTitle(bean.getSortName());
                else
                    builder.setContentTitle(messageBean.getPhonenumber());
                intent.putExtra("init_type", "phone_number");
                intent.putExtra("data", messageBean.getPhonenumber());
                break;

            case im:

                IMContactBean imContactBean = IMContactBean.getIMContactBean(mContext, messageBean.getPhonenumber());
                if(imContactBean != null)
                    builder.setContentTitle(imContactBean.getDisplayName());
                else
                    builder.setContentTitle(messageBean.getPhonenumber());
                intent.putExtra("init_type", "im");
                intent.putExtra("data", messageBean.getPhonenumber());
                break;
        }

        return intent;
    }

    /**
     * Works like the overload above, but reads getSource and getAddress from the MessageBean used
     * for delivery reports.
     */
    private Intent getStartIntent(MessageBean messageBean, NotificationCompat.Builder builder){

        Intent intent = new Intent(mContext.getApplicationContext(), MessageListActivity.class);
        intent.putExtra("from_notification", true);

        switch (messageBean.getSource()){

            case internal:
            case external:

                ContactBean bean = LocalContactManager.getContactByPhonenumber(mContext, messageBean.getAddress());
                if(bean != null)
                    builder.setContentTitle(bean.getSortName());
                else
                    builder.setContentTitle(messageBean.getAddress());
                intent.putExtra("init_type", "phone_number");
                intent.putExtra("data", messageBean.getAddress());
                break;

            case im:

                IMContactBean imContactBean = IMContactBean.getIMContactBean(mContext, messageBean.getAddress());
                if(imContactBean != null)
                    builder.setContentTitle(imContactBean.getDisplayName());
                else
                    builder.setContentTitle(messageBean.getAddress());
                intent.putExtra("init_type", "im");
                intent.putExtra("data", messageBean.getAddress());
                break;
        }

        return intent;
    }

}
