package ru.garvetor.mysender;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.ContactsContract;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.telephony.PhoneNumberUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import ru.garvetor.mysender.DataManagement.ContentDataProvider;
import ru.garvetor.mysender.DataManagement.DataBaseHandler;
import ru.garvetor.mysender.DataManagement.LocalContactManager;
import ru.garvetor.mysender.beans.ConversationBean;
import ru.garvetor.mysender.beans.MessageBean;
import ru.garvetor.mysender.enums.MessageSource;
import ru.garvetor.mysender.enums.MessageType;
import ru.garvetor.mysender.parsers.ContactManager;
import ru.garvetor.mysender.services.ConnectionService;
import ru.garvetor.mysender.services.MessageSendService;
import ru.garvetor.mysender.utils.NotificationHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Conversations and the chat screen: the conversation list, reading a thread, sending
 * through MessageSendService with the delivery statuses over XMPP (and, with no SMS left, as an XMPP message to
 * an online app user), receiving an SMS broadcast.
 */
public class MessagesTest extends AppTestBase {

    private ServiceController<ConnectionService> xmpp;
    private XMPPConnection other;

    @Before
    public void setUpMessages() throws Exception {
        prefs().setInitConvList(false); // as a finished registration leaves it
        shadowOf(app()).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.RECEIVE_SMS, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CALL_PHONE,
                Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_PHONE_STATE);
    }

    @After
    public void stopXmpp() {
        if (xmpp != null) {
            xmpp.destroy();
        }
        if (other != null) {
            other.disconnect();
        }
    }

    @Test
    public void conversationOpensFromTheListWithItsMessages() throws Exception {
        signIn(newPhoneNumber());
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.mms");
        String other = newPhoneNumber();
        DataBaseHandler dbh = DataBaseHandler.getInstance(app());
        long now = System.currentTimeMillis();
        // Two messages in one thread, the received one a minute older, so the list has one row and
        // the thread shows it first.
        dbh.insertNotAsync(other, "Привет", now - 60000, MessageType.MESSAGE_TYPE_INBOX, null, -1);
        dbh.insertNotAsync(other, "Как дела?", now, MessageType.MESSAGE_TYPE_OUTBOX, null, -1);

        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app(), MainActivity.class).putExtra(MainActivity.DATA, "conversations")).setup().get();
        final ListView conversations = (ListView) main.findViewById(android.R.id.list);
        waitFor(count(conversations, 1));
        assertEquals(View.VISIBLE, main.findViewById(R.id.banner_layout).getVisibility()); // not the default SMS app
        TextView name = (TextView) conversations.getAdapter().getView(0, null, conversations).findViewById(R.id.sender_name);
        assertEquals(other, name.getText().toString());

        conversations.performItemClick(null, 0, 0);
        // Robolectric does not launch the started activity, so it is built from the intent the
        // click started.
        MessageListActivity chat = Robolectric.buildActivity(MessageListActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(other, chat.getTitle().toString());
        final ListView messages = (ListView) chat.findViewById(android.R.id.list);
        waitFor(count(messages, 2));
        assertEquals("Привет", ((MessageBean) messages.getAdapter().getItem(0)).getBody());
        assertEquals("Как дела?", ((MessageBean) messages.getAdapter().getItem(1)).getBody());
        TextView state = (TextView) messages.getAdapter().getView(1, null, messages).findViewById(R.id.date);
        // The text is passed as the message so a failure shows what was displayed.
        assertTrue(state.getText().toString(), state.getText().toString().startsWith(chat.getString(R.string.sent)));

        // a tap on the thread leaves the window's dimmed background as it was
        ColorDrawable background = (ColorDrawable) chat.findViewById(android.R.id.content).getBackground();
        int dimmed = background.getColor();
        // Down at 0 ms and up at 50 ms at the same point, which makes a tap.
        messages.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        messages.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, 10, 0));
        // Lets delayed main-thread work from the tap run before the colour is compared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(dimmed, background.getColor());
    }

    @Test
    public void conversationTabsComeBackWithTheirViewAndEmptyWhenTheLastIsRemoved() throws Exception {
        signIn(newPhoneNumber());
        DataBaseHandler.getInstance(app()).insertNotAsync(newPhoneNumber(), "Привет", System.currentTimeMillis(),
                MessageType.MESSAGE_TYPE_INBOX, null, -1);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(app(), MainActivity.class).putExtra(MainActivity.DATA, "conversations")).setup();
        MainActivity main = controller.get();
        waitFor(count((ListView) main.findViewById(android.R.id.list), 1));
        // the section's view is made again, as on coming back from the back stack: its tabs are there again
        Fragment tabs = main.getSupportFragmentManager().findFragmentByTag("conversations");
        // Detaching and attaching destroys and recreates the fragment's view, as a return from the
        // back stack does.
        main.getSupportFragmentManager().beginTransaction().detach(tabs).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(tabs).commitNow();
        assertEquals(1, ((ViewPager) main.findViewById(R.id.viewpager)).getAdapter().getCount());
        final ListView conversations = (ListView) main.findViewById(android.R.id.list);
        waitFor(count(conversations, 1));

        // the conversation is removed elsewhere; coming back to the list empties it
        ConversationBean.deleteByID(app(), DataBaseHandler.getInstance(app()).getConversations().get(0).getID());
        // Pausing and resuming makes the list reload, with the conversation now gone.
        controller.pause().resume();
        waitFor(count(conversations, 0));
        assertEquals(View.VISIBLE, main.findViewById(R.id.internalEmpty).getVisibility());
    }

    @Test
    public void newMessageToTwoNumbersIsSentThenDeliveredOrRejected() throws Exception {
        String phone = newPhoneNumber();
        signIn(phone);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.mms");
        final String a = newPhoneNumber();

        // the app is offline: the server's status.list push is lost and the statuses wait on the server
        MessageListActivity chat = newMessage(a + ", 12345", "Всем привет");
        // the typed recipients show below the action bar
        int[] bar = new int[2], field = new int[2];
        chat.findViewById(R.id.action_bar).getLocationInWindow(bar);
        chat.findViewById(R.id.recipients).getLocationInWindow(field);
        // The recipients field's top must be at or below the action bar's bottom edge.
        assertTrue(field[1] >= bar[1] + chat.findViewById(R.id.action_bar).getHeight());
        chat.findViewById(R.id.send).performClick();
        // Sending closes the compose screen.
        assertTrue(chat.isFinishing());
        // The send itself runs only when the started MessageSendService is run here.
        sendService();
        waitFor(type(a, "Всем привет", MessageType.MESSAGE_TYPE_OUTBOX));
        waitFor(type("12345", "Всем привет", MessageType.MESSAGE_TYPE_OUTBOX));

        // online, a reply in a's thread brings the next push, and the statuses of all three
        connect();
        chat = Robolectric.buildActivity(MessageListActivity.class, new Intent(app(), MessageListActivity.class)
                .putExtra("init_type", "phone_number").putExtra("data", a)).setup().get();
        assertEquals(a, chat.getTitle().toString()); // not in the address book: titled by the number
        ((EditText) chat.findViewById(R.id.message_text)).setText("Ещё раз");
        chat.findViewById(R.id.send).performClick();
        sendService();

        waitFor(type(a, "Всем привет", MessageType.MESSAGE_TYPE_SENT));
        waitFor(type(a, "Ещё раз", MessageType.MESSAGE_TYPE_SENT));
        // Each recipient gets its own row and status: "12345" ends up failed while a's messages
        // are sent.
        waitFor(type("12345", "Всем привет", MessageType.MESSAGE_TYPE_FAILED));
        // the screen reloads once the statuses are stored (the rows are SENT a moment before)
        final ListView messages = (ListView) chat.findViewById(android.R.id.list);
        final String delivered = chat.getString(R.string.delivered);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both of a's messages must be listed and the first must show as delivered.
                return messages.getAdapter().getCount() == 2 && ((TextView) messages.getAdapter().getView(0, null, messages)
                        .findViewById(R.id.date)).getText().toString().startsWith(delivered);
            }
        });
    }

    @Test
    public void receivedSmsMakesAConversationAndANotification() throws Exception {
        signIn(newPhoneNumber());
        // With the app as default SMS package, the received broadcast is handled by it.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app().getPackageName());
        final String from = "+" + newPhoneNumber();
        byte[] pdu = deliverPdu(from, "Здравствуйте");
        // The extras the system puts on a received-SMS broadcast: the raw PDUs and their format.
        app().sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu}).putExtra("format", "3gpp"));

        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Cursor cursor = DataBaseHandler.getInstance(app()).getDatabase().rawQuery(
                        "SELECT snippet FROM CONVERSATION WHERE recipient_ids=?", new String[]{from});
                try {
                    return cursor.moveToFirst() && cursor.getString(0).equals("Здравствуйте");
                } finally {
                    cursor.close();
                }
            }
        });
        final NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(manager).getNotification(R.id.notification) != null;
            }
        });
        Notification notification = shadowOf(manager).getNotification(R.id.notification);
        assertEquals("Здравствуйте", shadowOf(notification).getContentText().toString());
        assertEquals(from, shadowOf(notification).getContentTitle().toString());
        // The chat is the second of the pending intent's saved intents.
        Intent open = shadowOf(notification.contentIntent).getSavedIntents()[1];
        assertEquals(MessageListActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(from, open.getStringExtra("data"));

        // a delivery report for another number, as ConnectionService posts it, leaves the tap on this one
        MessageBean sent = new MessageBean();
        sent.setAddress(newPhoneNumber());
        sent.setSource(MessageSource.external);
        new NotificationHelper(app(), new Handler()).deliveredNotify(new ArrayList<>(Arrays.asList(sent)));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(manager).getNotification(R.id.delivered_notification) != null;
            }
        });
        // The same notification's tap still opens this sender, after a notification for another
        // number was posted.
        assertEquals(from, shadowOf(notification.contentIntent).getSavedIntents()[1].getStringExtra("data"));

        // the conversation list shows it, and being shown clears the notification
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app(), MainActivity.class).putExtra(MainActivity.DATA, "conversations")).setup().get();
        final ListView conversations = (ListView) main.findViewById(android.R.id.list);
        waitFor(count(conversations, 1));
        TextView snippet = (TextView) conversations.getAdapter().getView(0, null, conversations).findViewById(R.id.snippet);
        assertEquals("Здравствуйте", snippet.getText().toString());
        // Showing the conversation list cancels the new-message notification.
        assertNull(shadowOf(manager).getNotification(R.id.notification));
    }

    /** The service's SMS, from "mysender", names its sender at the start of its text. */
    @Test
    public void serviceSmsIsStoredUnderTheNumberInItsText() throws Exception {
        signIn(newPhoneNumber());
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app().getPackageName());
        final String from = "+" + newPhoneNumber();
        // One text has a body after the number and one is the number alone; the last one stored
        // leaves the snippet empty.
        for (String text : new String[]{from + " Привет", from}) {
            byte[] pdu = deliverPdu("1", text);
            byte[] oa = {14, (byte) 0xD0, (byte) 0xED, (byte) 0xFC, (byte) 0xBC, (byte) 0xEC, 0x26, (byte) 0x97, (byte) 0xE5}; // "mysender", 7-bit
            // The one-digit address "1" takes 3 bytes (length, type, one digit octet), so a
            // 30-byte PDU becomes 30 - 3 + 9 = 36 bytes.
            byte[] service = new byte[pdu.length - 3 + oa.length]; // its address in place of "1"
            // Byte 0 stays 0, the empty service-centre address. Byte 1 is the first octet.
            service[1] = pdu[1];
            System.arraycopy(oa, 0, service, 2, oa.length);
            // Everything after the old address, from byte 5 on, follows the new address.
            System.arraycopy(pdu, 5, service, 2 + oa.length, pdu.length - 5);
            app().sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                    .putExtra("pdus", new Object[]{service}).putExtra("format", "3gpp"));
        }
        waitFor(() -> {
            Cursor cursor = DataBaseHandler.getInstance(app()).getDatabase().rawQuery(
                    "SELECT message_count, snippet FROM CONVERSATION WHERE recipient_ids=?", new String[]{from});
            try {
                // Two messages in one conversation under the number in the text, and an empty
                // snippet from the last one.
                return cursor.moveToFirst() && cursor.getInt(0) == 2 && cursor.getString(1).isEmpty();
            } finally {
                cursor.close();
            }
        });
    }

    @Test
    public void emptyBodyAndNoRecipientAreRefused() throws Exception {
        signIn(newPhoneNumber());
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.mms");
        // A body of only spaces counts as empty.
        MessageListActivity chat = newMessage(newPhoneNumber(), "  ");
        chat.findViewById(R.id.send).performClick();
        assertEquals(chat.getString(R.string.ml_empty_body), ShadowToast.getTextOfLatestToast());

        ((EditText) chat.findViewById(R.id.recipients)).setText("");
        ((EditText) chat.findViewById(R.id.message_text)).setText("Текст");
        chat.findViewById(R.id.send).performClick();
        assertEquals(chat.getString(R.string.ml_no_recipient), ShadowToast.getTextOfLatestToast());
        // Neither refusal starts a service or closes the screen.
        assertNull(shadowOf(app()).getNextStartedService());
        assertTrue(!chat.isFinishing());
    }

    @Test
    public void withNoSmsLeftTheMessageGoesOverXmppToAnOnlineAppUser() throws Exception {
        ContactsTestProvider.install();
        final String a = newPhoneNumber();
        final String b = newPhoneNumber();
        ContactsTestProvider.add(app().getContentResolver(), "Борис", "+" + b);
        signIn(a);
        // The backup flag must be set for the address book to be sent below.
        prefs().setUserAllowsBackup(true);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.mms");
        JSONArray ten = new JSONArray();
        for (int i = 0; i < 10; i++) {
            ten.put(newPhoneNumber());
        }
        // the 10 free SMS are spent, and the address book was backed up (Борис is not a user yet)
        post(new JSONObject().put("action", "sms").put("phonenumber", a).put("auth", prefs().getAuth())
                .put("to", ten).put("message", "10 SMS"));
        assertTrue(ContactManager.getInstance(app()).sendContact(LocalContactManager.getLocalContactList(app(), true), true).isSuccess());
        connect();

        // Борис registers: the server's contact.list push makes him an app user in A's users table
        post(new JSONObject().put("action", "register").put("phonenumber", b));
        String auth = post(new JSONObject().put("action", "link").put("phonenumber", b).put("pin", server.pinFor(b)))
                .getString("auth");
        // His row is stored offline before he logs in.
        waitFor(users(b, 0));
        other = login(b, auth, "test");
        // Automatic receipts make his client confirm each message that asks for one.
        DeliveryReceiptManager.getInstanceFor(other).enableAutoReceipts();
        // The collector exists before anything is sent, so the message cannot be missed.
        PacketCollector received = other.createPacketCollector(new MessageTypeFilter(Message.Type.normal));
        // the server links their rosters: his presence marks him online
        waitFor(users(b, 1));

        MessageListActivity chat = Robolectric.buildActivity(MessageListActivity.class, new Intent(app(), MessageListActivity.class)
                .putExtra("init_type", "phone_number").putExtra("data", "+" + b)).setup().get();
        ((EditText) chat.findViewById(R.id.message_text)).setText("Привет, Борис");
        chat.findViewById(R.id.send).performClick();
        sendService();
        final Intent[] resident = new Intent[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Keeps the intent it took from the queue, since taking it removes it.
                return (resident[0] = shadowOf(app()).getNextStartedService()) != null;
            }
        });
        assertEquals("command_send_to_resident", resident[0].getStringExtra("command_name"));
        // Start id 2, since connect() used 1 for this service.
        xmpp.withIntent(resident[0]).startCommand(0, 2);

        // Waits up to 20 seconds and gives null on timeout.
        Message message = (Message) received.nextResult(20000);
        assertNotNull("no message", message);
        assertEquals("Привет, Борис", message.getBody());
        assertEquals(a + "@localhost", StringUtils.parseBareAddress(message.getFrom()));
        waitFor(type("+" + b, "Привет, Борис", MessageType.MESSAGE_TYPE_SENT));

        // his answer from his own address comes in as an in-app message
        Message reply = new Message(a + "@localhost", Message.Type.normal);
        reply.setBody("Привет!");
        other.sendPacket(reply);
        // His reply is stored under his number as formatted for display.
        waitFor(type(PhoneNumberUtils.formatNumber("+" + b), "Привет!", MessageType.MESSAGE_TYPE_INBOX));
    }

    /** A database left by the app's first version gets the tables and columns of every later one when opened. */
    @Test
    public void databaseOfTheFirstVersionIsUpgraded() {
        // The table layout a first-version database had.
        SQLiteDatabase old = app().openOrCreateDatabase("sendsms.db", 0, null);
        old.execSQL("CREATE TABLE MESSAGE (_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT, body TEXT, date REAL,"
                + " person INTEGER, read INTEGER, seen INTEGER, type INTEGER, internal_id INTEGER, source TEXT, receiptId TEXT)");
        old.execSQL("CREATE TABLE RESIPIENT (_id INTEGER PRIMARY KEY, address TEXT)");
        old.execSQL("CREATE TABLE IMs (_id INTEGER, login TEXT, password TEXT, type TEXT PRIMARY KEY, is_registered INTEGER)");
        old.execSQL("CREATE TABLE IMCONTACTS (_id INTEGER, UIN TEXT PRIMARY KEY, DISPLAY_NAME TEXT, TYPE TEXT, AVATAR BLOB,"
                + " IS_ONLINE TEXT, NICKNAME TEXT)");
        // Version 1 makes opening it run every upgrade step after it.
        old.setVersion(1);
        old.close();

        SQLiteDatabase db = DataBaseHandler.getInstance(app()).getDatabase();
        // Each query throws if a column or table added by an upgrade is missing; the cursors are
        // only closed.
        db.rawQuery("SELECT number_of_attempts_to_send, last_attempt FROM MESSAGE", null).close();
        db.rawQuery("SELECT IS_SHOW, SEARCH_TEXT FROM IMCONTACTS", null).close();
        db.rawQuery("SELECT phonenumber FROM not_seen_message", null).close();
    }

    /** IM messages from an address that a contact's IM row holds all go to that contact's one conversation. */
    @Test
    public void messagesFromAContactsImAddressShareOneConversation() throws Exception {
        ContactsTestProvider.install();
        long vika = ContactsTestProvider.add(app().getContentResolver(), "Вика", "+" + newPhoneNumber());
        ContentValues im = new ContentValues();
        im.put("raw_contact_id", vika);
        im.put("mimetype", ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE);
        // The IM row's data1 holds the address the messages come from.
        im.put("data1", "5551003");
        app().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, im);

        ConversationBean.newMessage(app(), "5551003", "Привет", true);
        ConversationBean.newMessage(app(), "5551003", "Ты тут?", true);
        // Both messages go to one conversation bound to Вика, with a count of 2.
        Cursor cursor = DataBaseHandler.getInstance(app()).getDatabase().rawQuery("SELECT contact_id, message_count FROM CONVERSATION", null);
        try {
            assertEquals(1, cursor.getCount());
            assertTrue(cursor.moveToFirst());
            assertEquals(vika, cursor.getLong(0));
            assertEquals(2, cursor.getInt(1));
        } finally {
            cursor.close();
        }
    }

    /** A status set by message ids is stored as its number; an SMS rewritten in the system store keeps its row. */
    @Test
    public void statusByIdsIsReadableAndARewrittenSmsKeepsItsRow() throws Exception {
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.mms");
        DataBaseHandler dbh = DataBaseHandler.getInstance(app());
        long id = dbh.insertNotAsync("12345", "Текст", System.currentTimeMillis(), MessageType.MESSAGE_TYPE_OUTBOX, null, -1);
        // The status is set from the row ids as strings.
        dbh.update(new String[]{String.valueOf(id)}, MessageType.MESSAGE_TYPE_SENT);
        assertTrue(type("12345", "Текст", MessageType.MESSAGE_TYPE_SENT).call());

        MessageBean sms = new MessageBean();
        sms.setID(7);
        sms.setAddress("+79161234567");
        sms.setBody("Привет");
        ContentDataProvider.getInstance(app()).updateExternalMessage(sms);
        // The rewrite updates the system row in place: nothing is deleted and the first update
        // targets the message's own URI.
        assertTrue(shadowOf(app().getContentResolver()).getDeletedUris().isEmpty());
        assertEquals("content://sms/7", shadowOf(app().getContentResolver()).getUpdateStatements().get(0).getUri().toString());
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The compose screen as the conversations menu opens it, with what the user typed. */
    private static MessageListActivity newMessage(String recipients, String text) {
        MessageListActivity chat = Robolectric.buildActivity(MessageListActivity.class,
                new Intent(app(), MessageListActivity.class).putExtra("init_type", "new_msg")).setup().get();
        ((EditText) chat.findViewById(R.id.recipients)).setText(recipients);
        ((EditText) chat.findViewById(R.id.message_text)).setText(text);
        return chat;
    }

    /** Starts ConnectionService as the program does and waits until it is logged in and listening. */
    private void connect() throws Exception {
        xmpp = Robolectric.buildService(ConnectionService.class,
                new Intent(app(), ConnectionService.class).putExtra("command_name", "get_contacts"));
        // Start id 1; later commands to this service use higher ids.
        final ConnectionService service = xmpp.create().startCommand(0, 1).get();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Private fields are read by reflection. Waiting for both login and the message
                // listener means no incoming message arrives before it can be handled.
                Field field = ConnectionService.class.getDeclaredField("mXMPPConnection");
                field.setAccessible(true);
                Field listener = ConnectionService.class.getDeclaredField("mMessageListener");
                listener.setAccessible(true);
                return ((XMPPConnection) field.get(service)).isAuthenticated() && listener.get(service) != null;
            }
        });
    }

    /** A's users table holds the app user with that number and online state. */
    private static Callable<Boolean> users(final String phone, final int online) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Cursor cursor = DataBaseHandler.getInstance(app()).getDatabase().rawQuery(
                        "SELECT is_online FROM users WHERE userphonenumber=?", new String[]{phone});
                try {
                    return cursor.moveToFirst() && cursor.getInt(0) == online;
                } finally {
                    cursor.close();
                }
            }
        };
    }

    /** Runs the MessageSendService start that the screen asked for. */
    private static void sendService() {
        Intent intent = shadowOf(app()).getNextStartedService();
        // The next started service must be MessageSendService; a missing start throws here.
        assertEquals(MessageSendService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(MessageSendService.class, intent).create().startCommand(0, 1);
    }

    /** An SMS-DELIVER PDU (3GPP TS 23.040) made by the framework's GSM SmsMessage. */
    private static byte[] deliverPdu(String from, String text) throws Exception {
        // A null service-centre address is passed; the sender, text and time go into the PDU.
        Object deliver = Class.forName("com.android.internal.telephony.gsm.SmsMessage")
                .getMethod("getDeliverPdu", String.class, String.class, String.class, long.class)
                .invoke(null, null, from, text, System.currentTimeMillis());
        byte[] tpdu = (byte[]) deliver.getClass().getField("encodedMessage").get(deliver);
        // The leading 0 byte is the length of that empty address.
        byte[] pdu = new byte[tpdu.length + 1]; // led by an empty service-centre address, as the radio gives it
        System.arraycopy(tpdu, 0, pdu, 1, tpdu.length);
        return pdu;
    }

    private static Callable<Boolean> count(final ListView list, final int count) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The adapter is null until the list first loads.
                return list.getAdapter() != null && list.getAdapter().getCount() == count;
            }
        };
    }

    private static Callable<Boolean> type(final String address, final String body, final MessageType type) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Cursor cursor = DataBaseHandler.getInstance(app()).getDatabase().rawQuery(
                        "SELECT type FROM MESSAGE WHERE address=? AND body=?", new String[]{address, body});
                try {
                    // The type column stores the enum's ordinal.
                    return cursor.moveToFirst() && cursor.getInt(0) == type.ordinal();
                } finally {
                    cursor.close();
                }
            }
        };
    }
}
