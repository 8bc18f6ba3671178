package ru.garvetor.mysender;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Registration;
import org.jivesoftware.smackx.ping.packet.Ping;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephony;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import ru.garvetor.mysender.DataManagement.DataBaseHandler;
import ru.garvetor.mysender.beans.IMBean;
import ru.garvetor.mysender.enums.MessageType;
import ru.garvetor.mysender.receivers.StateBroadcastReceiver;
import ru.garvetor.mysender.services.AddressBookSyncService;
import ru.garvetor.mysender.services.ConnectionService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * ConnectionService against prosody and the IM gateway stand-in,
 * started as the program starts it; the other side is a Smack connection of the test.
 */
public class ConnectionServiceTest extends AppTestBase {

    /**
     * alarm() matches these actions by exact string equality, so each must equal, letter for
     * letter, the action the service schedules.
     */
    private static final String PING_ALARM = "ru.garvetor.mysender.PING_ALARM";
    private static final String PONG_TIMEOUT_ALARM = "ru.garvetor.mysender.PONG_TIMEOUT_ALARM";
    private static final String RECONNECT_ALARM = "ru.garvetor.mynseder.RECONNECT_ALARM";

    private ServiceController<ConnectionService> controller;
    private XMPPConnection other;

    @Before
    public void connectGateway() throws Exception {
        // Each test runs against a freshly started gateway.
        startGateway();
    }

    @After
    public void stop() {
        if (controller != null) {
            // The service is destroyed first, then the test's own connection is closed; either may
            // be null if the test never set it.
            controller.destroy();
        }
        if (other != null) {
            other.disconnect();
        }
    }

    @Test
    public void systemStatusListMarksTheSmsDelivered() throws Exception {
        final String phone = newPhoneNumber();
        signIn(phone);
        // another app is the default SMS app, so the app keeps its messages in its own MESSAGE table
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.mms");
        // an SMS sent through the server before the service runs, stored as the app stores it with its server id
        long serverId = sms(phone).getLong(0);
        DataBaseHandler dbh = DataBaseHandler.getInstance(RuntimeEnvironment.getApplication());
        // The row starts as outbox; setting internal_id to the server id is what lets the status
        // list find it.
        long row = dbh.insertNotAsync("+79160000001", "hello", System.currentTimeMillis(), MessageType.MESSAGE_TYPE_OUTBOX, null, -1);
        dbh.getDatabase().execSQL("UPDATE MESSAGE SET internal_id=? WHERE _id=?", new Object[]{serverId, row});

        final ConnectionService service = start(null);
        waitFor(loggedIn(service));
        // A second SMS makes the server push the status list to the now connected service.
        sms(phone); // the server pushes {"action":"status.list"} from system@localhost

        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return MessageType.MESSAGE_TYPE_SENT.ordinal() == queryInt("SELECT type FROM MESSAGE WHERE body='hello'");
            }
        });
        // and the statuses were acknowledged with status.received
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The server's status list is empty once the service has acknowledged every
                // status.
                return post(new JSONObject().put("action", "status.list").put("phonenumber", phone).put("auth", prefs().getAuth()))
                        .getJSONArray("result").length() == 0;
            }
        });
    }

    @Test
    public void imRegistrationLandsInTheIMsTableWithItsContacts() throws Exception {
        // a user of the ICQ network already: the gateway adds him with the registration
        String b = newPhoneNumber();
        signIn(b);
        other = login(b, prefs().getAuth(), "test");
        register(other, "5550002");
        signIn(newPhoneNumber());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConnectionService.class);
        intent.putExtra("command_name", "command_registration_im");
        intent.putExtra("LOGIN", "5550001");
        intent.putExtra("PASSWORD", "secret");
        intent.putExtra("IM_TYPE", "icq");
        start(intent);

        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both the registration and the contact the gateway adds must land, the contact as
                // its gateway address.
                return queryInt("SELECT count(*) FROM IMs WHERE type='icq' AND login='5550001' AND is_registered=1") == 1
                        && queryInt("SELECT count(*) FROM IMCONTACTS WHERE uin='5550002@icq.localhost'") == 1;
            }
        });
    }

    @Test
    public void bootAndNetworkChangesStartTheConnectionOnlyOnceSignedIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowConnectivityManager network = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        // Offline at boot, and recorded as offline, so the later connectivity change counts as
        // going online.
        network.setActiveNetworkInfo(null);
        StateBroadcastReceiver.initNetworkStatus(app); // as the service records it: offline
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        // Before sign-in, boot starts only AddressBookSyncService; ConnectionService is not
        // started at all.
        assertEquals(AddressBookSyncService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());

        signIn(newPhoneNumber());
        network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Once signed in, coming online starts the service with a reconnect and going offline with
        // a disconnect.
        waitFor(command("command_reconnect"));
        network.setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(command("command_disconnect"));
    }

    /** Whether the app has started ConnectionService with that command since the last call. */
    private static Callable<Boolean> command(final String name) {
        return () -> {
            // Drains the started-service queue, so intents before the match are discarded and a
            // later call sees only newer ones.
            for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                if (name.equals(intent.getStringExtra("command_name"))) {
                    return true;
                }
            }
            return false;
        };
    }

    @Test
    public void chatFromGatewayContactIsStoredAndReceiptGoesBack() throws Exception {
        String b = newPhoneNumber();
        signIn(b);
        other = login(b, prefs().getAuth(), "test");
        // b is the contact on 5551002; a registers 5551001 and then disconnects, so the service
        // holds a's only session.
        register(other, "5551002");
        String a = newPhoneNumber();
        signIn(a);
        XMPPConnection self = login(a, prefs().getAuth(), "test");
        register(self, "5551001");
        self.disconnect();

        start(null);
        // the registration on the gateway is restored on connect, after the message listeners are set
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return queryInt("SELECT count(*) FROM IMs WHERE type='icq' AND login='5551001' AND is_registered=1") == 1;
            }
        });
        Message chat = new Message("5551001@icq.localhost", Message.Type.chat);
        chat.setBody("hi from icq");
        chat.addExtension(new DeliveryReceiptRequest());
        PacketCollector receipts = other.createPacketCollector(new PacketExtensionFilter("received", "urn:xmpp:receipts"));
        other.sendPacket(chat);

        // nextResult gives null after 20 s with no receipt.
        Packet receipt = receipts.nextResult(20000);
        assertNotNull("no receipt", receipt);
        assertEquals(chat.getPacketID(), ((DeliveryReceipt) receipt.getExtension("received", "urn:xmpp:receipts")).getId());
        // The receipt comes back from a's gateway address, not from a's own JID.
        assertEquals("5551001@icq.localhost", receipt.getFrom());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return MessageType.MESSAGE_TYPE_INBOX.ordinal()
                        == queryInt("SELECT type FROM MESSAGE WHERE address='5551002' AND body='hi from icq' AND source='im'");
            }
        });
    }

    @Test
    public void lostConnectionReconnectsByTheBackOffAlarm() throws Exception {
        String phone = newPhoneNumber();
        signIn(phone);
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        final ConnectionService service = start(null);
        waitFor(loggedIn(service));

        // a second login with the app's resource takes the session over: the service's stream is closed
        other = login(phone, prefs().getAuth(), "app");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return alarm(RECONNECT_ALARM) != null;
            }
        });
        ShadowAlarmManager.ScheduledAlarm reconnect = alarm(RECONNECT_ALARM);
        long delay = reconnect.triggerAtTime - System.currentTimeMillis();
        // The first back-off delay is expected above 2 s and at most 5 s.
        assertTrue("reconnect in " + delay + " ms", delay > 2000 && delay <= 5000);
        // Kept so the reconnect can be told apart by a new pong listener, which only the service's
        // own connect sets.
        final Object listener = field(service, "mPongListener");
        reconnect.operation.send();

        // logged in again through the service's own connect, which sets new listeners
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return connection(service).isAuthenticated() && field(service, "mPongListener") != listener;
            }
        });
    }

    @Test
    public void unregistrationGoesOnPastAnUnregisteredIM() throws Exception {
        String a = newPhoneNumber();
        signIn(a);
        XMPPConnection self = login(a, prefs().getAuth(), "test");
        register(self, "5553001");
        self.disconnect();
        start(null);
        waitFor(() -> queryInt("SELECT count(*) FROM IMs WHERE type='icq' AND is_registered=1") == 1);

        // a vk account stored but never registered, then both removed, the vk one first
        IMBean.insert(RuntimeEnvironment.getApplication(), new IMBean("vkuser", "secret", IMBean.Type.vk));
        // Start id 2 follows the first start; the vk name comes first, so the icq removal has to
        // survive the failed vk one.
        controller.withIntent(new Intent().putExtra(ConnectionService.COMMAND_NAME, ConnectionService.COMMAND_UNREGISTRATION_IM)
                .putExtra(ConnectionService.DATA, new String[]{"vk", "icq"})).startCommand(0, 2);
        // Both rows gone means the icq unregistration still ran after the vk account failed.
        waitFor(() -> queryInt("SELECT count(*) FROM IMs") == 0);

    }

    @Test
    public void pingAlarmPingsTheServerAndThePongCancelsTheTimeout() throws Exception {
        String phone = newPhoneNumber();
        signIn(phone);
        final ConnectionService service = start(null);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return alarm(PING_ALARM) != null;
            }
        });
        // The ping alarm repeats every fifteen minutes.
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarm(PING_ALARM).interval);
        alarm(PING_ALARM).operation.send();

        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // A set timestamp, a cleared ping id and no pending pong timeout together show the
                // pong arrived and was handled.
                return (Long) field(service, "mPingTimestamp") > 0 && field(service, "mPingID") == null
                        && alarm(PONG_TIMEOUT_ALARM) == null;
            }
        });

        // pings to the app are answered with their own ids, also the second within the ping manager's 10 s
        other = login(phone, prefs().getAuth(), "test");
        // Two pings in a row: the second falls within the ping manager's 10 s and must still get
        // its own answer.
        for (int i = 0; i < 2; i++) {
            Ping ping = new Ping();
            ping.setTo(connection(service).getUser());
            PacketCollector pongs = other.createPacketCollector(new PacketIDFilter(ping.getPacketID()));
            other.sendPacket(ping);
            IQ pong = (IQ) pongs.nextResult(10000);
            assertNotNull("no pong", pong);
            assertEquals(IQ.Type.RESULT, pong.getType());
        }
    }

    private static ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        AlarmManager alarmManager = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            // Alarms are told apart by the action of their saved intent; the first match is
            // returned.
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    private ConnectionService start(Intent intent) {
        controller = Robolectric.buildService(ConnectionService.class, intent);
        // Flags 0 and start id 1, as for the service's first start.
        return controller.create().startCommand(0, 1).get();
    }

    private static Object field(ConnectionService service, String name) throws Exception {
        // getDeclaredField sees only fields declared in ConnectionService itself, not in its
        // superclasses.
        Field field = ConnectionService.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(service);
    }

    private static XMPPConnection connection(ConnectionService service) throws Exception {
        return (XMPPConnection) field(service, "mXMPPConnection");
    }

    /** Logged in, with the packet listeners that follow the login in place. */
    private static Callable<Boolean> loggedIn(final ConnectionService service) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // A pong listener is taken as the sign that the listeners following the login are
                // in place.
                return connection(service).isAuthenticated() && field(service, "mPongListener") != null;
            }
        };
    }

    private static JSONArray sms(String phone) throws Exception {
        return post(new JSONObject().put("action", "sms").put("phonenumber", phone).put("auth", prefs().getAuth())
                .put("to", new JSONArray().put("79160000001")).put("message", "hello")).getJSONArray("id");
    }

    private static int queryInt(String sql) {
        Cursor cursor = DataBaseHandler.getInstance(RuntimeEnvironment.getApplication()).getDatabase().rawQuery(sql, null);
        try {
            // -1 when no row matches, so a missing row never equals a count or a message type
            // ordinal.
            return cursor.moveToFirst() ? cursor.getInt(0) : -1;
        } finally {
            cursor.close();
        }
    }

    /** Registers the connection's user on the icq gateway with that login. */
    private static void register(XMPPConnection connection, String login) {
        Registration registration = new Registration();
        registration.setType(IQ.Type.SET);
        registration.setTo("icq.localhost");
        Map<String, String> attributes = new HashMap<String, String>();
        attributes.put("username", login);
        attributes.put("password", "secret");
        registration.setAttributes(attributes);
        PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(registration.getPacketID()));
        connection.sendPacket(registration);
        // With no answer within 10 s the result is null and getType throws, failing the test.
        assertEquals(IQ.Type.RESULT, ((IQ) collector.nextResult(10000)).getType());
        // Cancelled so the collector stops gathering packets on a connection that stays open.
        collector.cancel();
    }
}
