/*
 * Keeps one Smack XMPP connection to the server named in stored preferences, logs in with the
 * stored phone number and auth, and turns start intents into commands. onStartCommand creates the
 * connection when there is none. If connected, it posts the command to the main-thread handler; if
 * not, it starts a connect attempt and posts the command once that attempt ends. After each
 * authenticated connect, packet listeners route inbound messages, gateway chats, errors, delivery
 * receipts and pings into the local database and observers, and a background thread restores
 * gateway registrations. A lost connection is detected by a ping alarm with a pong timeout and is
 * handled by a reconnect alarm whose delay doubles.
 */
package ru.garvetor.mysender.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.os.Vibrator;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.SmackAndroid;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Registration;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.packet.VCard;
import org.jivesoftware.smackx.ping.PingManager;
import org.jivesoftware.smackx.ping.packet.Ping;
import org.jivesoftware.smackx.ping.provider.PingProvider;
import org.jivesoftware.smackx.provider.DiscoverInfoProvider;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import ru.garvetor.mysender.DataManagement.DataBaseHandler;
import ru.garvetor.mysender.DataManagement.HelperFactory;
import ru.garvetor.mysender.DataManagement.LocalContactManager;
import ru.garvetor.mysender.DataManagement.TitleJidManager;
import ru.garvetor.mysender.R;
import ru.garvetor.mysender.beans.ContactBean;
import ru.garvetor.mysender.beans.IMBean;
import ru.garvetor.mysender.beans.IMContactBean;
import ru.garvetor.mysender.beans.MessageBean;
import ru.garvetor.mysender.beans.SimpleMessageBean;
import ru.garvetor.mysender.beans.StatusListBean;
import ru.garvetor.mysender.beans.TempMessage;
import ru.garvetor.mysender.beans.UserBean;
import ru.garvetor.mysender.enums.MessageSource;
import ru.garvetor.mysender.enums.MessageType;
import ru.garvetor.mysender.observers.MessageObserver;
import ru.garvetor.mysender.observers.StatusContactObserver;
import ru.garvetor.mysender.observers.StatusDeliveredObserver;
import ru.garvetor.mysender.parsers.StatusListParser;
import ru.garvetor.mysender.receivers.StateBroadcastReceiver;
import ru.garvetor.mysender.threads.AbsInitRunnable;
import ru.garvetor.mysender.threads.RequestThread;
import ru.garvetor.mysender.utils.NotificationHelper;
import ru.garvetor.mysender.utils.PreferencesStorage;

import static ru.garvetor.mysender.utils.ConstsManager.debug;

public class ConnectionService extends Service implements ConnectionListener,
        RosterListener {

    private static final String DEBUG = "ConnectionService";
    /**
     * Extra keys read from start intents. The COMMAND_* values travel in the COMMAND_NAME extra
     * and pick a branch in executeCommand. COMMAND_GET_CONTACTS is also the broadcast action used
     * by sendContactList.
     */
    public static final String TO = "to";
    public static final String TITLE="title";
    public static final String BODY = "body";
    public static final String DATA = "data";
    public static final String IM = "im";
    public static final String COMMAND_NAME = "command_name";
    public static final String COMMAND_SEND = "command_send";
    public static final String COMMAND_SEND_TO_RESIDENT = "command_send_to_resident";
    public static final String COMMAND_RESEND = "command_resend";
    public static final String COMMAND_GET_CONTACTS = "get_contacts";
    public static final String COMMAND_REGISTRATION_IM="command_registration_im";
    public static final String COMMAND_UNREGISTRATION_IM="command_unregistration_im";
    public static final String COMMAND_DISCONNECT = "command_disconnect";
    public static final String COMMAND_CONNECT = "command_connect";
    public static final String COMMAND_RECONNECT = "command_reconnect";
    public static final String COMMAND_PING="command_ping";

    /**
     * Packet ID of the one server ping still waiting for an answer, or null when none is pending.
     * sendServerPing refuses to send while it is set, and the pong listener clears it when an IQ
     * with that ID arrives.
     */
    private String mPingID;
    /**
     * Send time of the pending ping, used only to log round-trip latency when the pong arrives.
     */
    private long mPingTimestamp;

    /**
     * Smack reply timeout in milliseconds, applied in ConnectRunnable. The pong timeout alarm is
     * set 3000 ms beyond it, so it fires 33 s after a ping is sent.
     */
    private static final int PACKET_TIMEOUT=30000;
    private static final String PING_ALARM = "ru.garvetor.mysender.PING_ALARM";
    private static final String PONG_TIMEOUT_ALARM = "ru.garvetor.mysender.PONG_TIMEOUT_ALARM";
    private static final String RECONNECT_ALARM="ru.garvetor.mynseder.RECONNECT_ALARM";
    /**
     * Reconnect delays in seconds. connectionFailed starts at 5 and doubles after each scheduled
     * retry, capped at 600, so the delays run 5, 10, 20, 40, 80, 160, 320, 600, 600 and so on.
     */
    private static final int RECONNECT_AFTER=5;
    private static final int RECONNECT_MAXIMUM=10*60;

    /**
     * The reconnect intent is built once in onCreate; the ping and pong-timeout intents are
     * rebuilt in registerPongListener. All use request code 0, but their actions differ, so they
     * stay separate pending intents.
     */
    private PendingIntent mReconnectAlarmPendIntent;
    private PendingIntent mPingAlarmPendIntent;
    private PendingIntent mPongTimeoutAlarmPendIntent;

    private Intent mAlarmIntent=new Intent(RECONNECT_ALARM);
    private Intent mPingAlarmIntent = new Intent(PING_ALARM);
    private Intent mPongTimeoutAlarmIntent = new Intent(PONG_TIMEOUT_ALARM);

    /**
     * The pong-timeout and ping receivers are registered in registerPongListener after each
     * authenticated connect and unregistered in unRegisterCallback. The reconnect receiver lives
     * from onCreate to onDestroy.
     */
    private PongTimeoutAlarmReceiver mPongTimeoutAlarmReceiver = new PongTimeoutAlarmReceiver();

    private BroadcastReceiver mPingAlarmReceiver = new PingAlarmReceiver();
    private BroadcastReceiver mAlarmReceiver=new ReconnectAlarmReceiver();

    /**
     * Current reconnect delay in seconds. A successful connect resets it to RECONNECT_AFTER.
     */
    private int mReconnectTimeout=RECONNECT_AFTER;

    /**
     * Single-thread pool created in onCreate. Receipt status updates and sends to residents run on
     * it one at a time, in the order they were submitted.
     */
    private ExecutorService mExecutorService;

    private PacketListener mReceiptDeliveryListener;

    private Ringtone mRingtone;

    private static HashMap<IMBean.Type,ArrayList<IMContactBean>> mContactCache;

    /**
     * Non-null while a connect attempt runs. connectTo starts a new ConnectRunnable only when this
     * is null, and ConnectRunnable clears it in its finally block.
     */
    private Thread mConnectingThread;

    /**
     * Static flag set from outside through the accessors at the end of the class. While it is
     * true, StatusInitRunnable skips delivery notifications, vibration and sound.
     */
    private static boolean isUserInMessageListActivity=false;

    private XMPPConnection mXMPPConnection;
    /**
     * Non-null while the gateway restore and registration thread runs, so a reconnect during that
     * work does not start a second copy.
     */
    private Thread workWithIM;

    /**
     * Roster of the current connection, fetched in ConnectRunnable before connecting.
     * LoadContactListData, RegisteredIM and ResendMessage read it from worker threads.
     */
    private Roster mRoster;

    /**
     * Created when the service object is built, so it belongs to the main thread. Commands,
     * connect callbacks, connection failures and UI refreshes posted here run on that thread.
     */
    private Handler handler=new Handler();

    /**
     * Listener instances are kept so that re-registration after a reconnect can remove the
     * previous instance before adding a new one.
     */
    private PacketListener mMessageListener;
    private PacketListener mIMMessageListener;
    private PacketListener mPongListener;
    private PacketListener mErrorListener;

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service: it returns no binder, so clients talk to it only through start
        // intents and broadcasts.
        return null;
    }

    /**
     * Runs on the main thread, posted by onStartCommand. The command name must be present, because
     * every comparison after the first calls a method on it. A name that matches no branch does
     * nothing. Network work is handed to new threads or to the executor.
     */
    private void executeCommand(Bundle extras) {
        String command = extras.getString(COMMAND_NAME);

        if(COMMAND_GET_CONTACTS.equals(command)) {
            sendEmptyPacket();
        }else if(command.equals(COMMAND_SEND)){
            String text=extras.getString(BODY);
            String to=extras.getString(TO);
            String title=extras.getString(TITLE);
            IMBean.Type type;
            try {
                // A missing or unknown CONTACT_TYPE makes valueOf throw, and the catch falls back
                // to icq. For example, null gives icq, and "telegram" gives telegram if that
                // constant exists.
                String stype = extras.getString("CONTACT_TYPE");
                type=IMBean.Type.valueOf(stype);
            }catch (Exception e){
                type= IMBean.Type.icq;
            }
            // The run happens off the main thread because SendMessage writes to the database and
            // sends a packet.
            Thread sendMessage=new Thread(new SendMessage(to,title,text,type));
            sendMessage.setName("Send Message to"+to);
            sendMessage.start();
        }else if(command.equals(COMMAND_RESEND)){
            long id=extras.getLong("message_id");
            new Thread(new ResendMessage(id)).start();
        }else if(command.equals(COMMAND_REGISTRATION_IM)){

            String login=extras.getString("LOGIN");
            String password=extras.getString("PASSWORD");
            // IM_TYPE must name an IMBean.Type constant. Otherwise valueOf throws here, on the
            // main thread, before any thread is started.
            IMBean.Type type=IMBean.Type.valueOf(extras.getString("IM_TYPE"));

            Thread thread=new Thread(new RegisteredIM(new IMBean(login, password, type)));
            thread.setName("Registration IM");
            thread.start();

        }else if (command.equals(COMMAND_UNREGISTRATION_IM)){
            // DATA carries IMBean.Type names; UnRegisteredIM works through them in order on its
            // own thread.
            String[] array = extras.getStringArray(DATA);
            Thread unregThread = new Thread(new UnRegisteredIM(array));
            unregThread.setName("UnRegistrationIM");
            unregThread.start();

        }else if(command.equals(COMMAND_DISCONNECT)){
            // Disconnect does network I/O, so it runs on a separate thread. A normal close ends in
            // connectionClosed, which schedules no reconnect.
            if(mXMPPConnection.isConnected()) {
                Thread disconnect = new Thread() {

                    @Override
                    public void run() {
                        mXMPPConnection.disconnect();
                    }
                };
                disconnect.setName("disconnet");
                disconnect.start();
            }
        }else if(command.equals(COMMAND_CONNECT)){
            // connectTo also does nothing while another connect attempt is still running.
            if(!mXMPPConnection.isConnected())
                connectTo(null);
        }else if(command.equals(COMMAND_PING)){
            // A ping is sent only over an authenticated session, because the pong listener and
            // timeout receivers exist only after login.
            if (mXMPPConnection != null && mXMPPConnection.isConnected() && mXMPPConnection.isAuthenticated())
                sendServerPing();
        } else if(command.equals(COMMAND_SEND_TO_RESIDENT)){
            long message_id=extras.getLong("message_id");
            long contact_id=extras.getLong("contact_id");
            // Queued on the single-thread executor, so sends to residents run in order, alongside
            // receipt updates.
            mExecutorService.execute(new SendMessageToResident(message_id,contact_id));
        }
    }

    /**
     * Sends a raw IQ of type get with no child element and no addressee. It is sent after a
     * contacts request and after a gateway registration succeeds.
     */
    private void sendEmptyPacket() {
        mXMPPConnection.sendPacket(new Packet() {
            @Override
            public String toXML() {
                return "<iq type='get'></iq>";
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restarted or freshly created service may have no connection object yet; one must exist
        // before isConnected is called below.
        if(mXMPPConnection ==null)
            init();

        if(intent!=null){
            Bundle extras=intent.getExtras();
            if(extras!=null){
                // A reconnect request starts a connect attempt and runs no other command, even
                // when the session is already up. ConnectRunnable then disconnects first.
                String command=extras.getString("command_name");
                if(COMMAND_RECONNECT.equals(command)){
                    connectTo(null);
                    return START_STICKY;
                }
            }
            // When offline, the command waits until the connect attempt ends and is then posted
            // whether or not login succeeded. If an attempt is already running, connectTo ignores
            // the call and this command is not run.
            if(!mXMPPConnection.isConnected())
                connectTo(new CommandExecuteRunnable(intent.getExtras()));
            else
                handler.post(new CommandExecuteRunnable(intent.getExtras()));
        }else{
            //Если пришел пустой интент, то при необходимости переподключаемся
            if(!mXMPPConnection.isConnected())
                connectTo(null);

        }

        // START_STICKY makes the system restart the service after it is killed, with a null
        // intent, which leads to the reconnect branch above.
        return START_STICKY;
    }

    /**
     * Broadcasts the list under the DATA extra with the action "get_contacts".
     */
    public void sendContactList(ArrayList<IMContactBean> b) {
        Intent intent=new Intent();
        intent.setAction(COMMAND_GET_CONTACTS);
        intent.putParcelableArrayListExtra(DATA,b);
        sendBroadcast(intent);
    }

    private void connectTo(Runnable callback){
        // Lets only one connect attempt run at a time. A call made while one is running is dropped
        // together with its callback.
        if(mConnectingThread==null) {
            mConnectingThread = new Thread(new ConnectRunnable(callback));
            mConnectingThread.setName("Connect TO");
            mConnectingThread.start();
        }
    }

    /**
     * Registers parsers on Smack's global ProviderManager, so incoming disco#info queries, receipt
     * extensions and pings become typed objects. The receipt listener's cast to DeliveryReceipt
     * and the pong listener's instanceof Ping check depend on this. It also sets the identity this
     * client announces in service discovery. onCreate calls it before any connection exists.
     */
    static void registerSmackProviders() {
        ProviderManager pm = ProviderManager.getInstance();
        // add IQ handling
        pm.addIQProvider("query","http://jabber.org/protocol/disco#info", new DiscoverInfoProvider());

        pm.addExtensionProvider("received", "urn:xmpp:receipts", new DeliveryReceipt.Provider());
        pm.addExtensionProvider("request", "urn:xmpp:receipts", new DeliveryReceiptRequest.Provider());
        // add ping  provider
        pm.addIQProvider("ping", "urn:xmpp:ping", new PingProvider());
        ServiceDiscoveryManager.setIdentityName("app");
        ServiceDiscoveryManager.setIdentityType("phone");
    }

    /**
     * Called after each connect and before login. It announces disco#info and receipt support, and
     * it limits how often the PingManager answers pings to one per 10 s. It also turns on
     * automatic receipts, so incoming messages that ask for a receipt are acknowledged without
     * code here.
     */
    private void initServiceDiscovery() {
        // register connection features
        ServiceDiscoveryManager sdm = ServiceDiscoveryManager
                .getInstanceFor(mXMPPConnection);

        // A manager may not yet exist for this connection object, so one is created and bound to
        // it.
        if (sdm == null) {
            sdm = new ServiceDiscoveryManager(mXMPPConnection);
        }

        sdm.addFeature("http://jabber.org/protocol/disco#info");
        sdm.addFeature("urn:xmpp:receipts");

        // reference PingManager, set ping flood protection to 10s
        PingManager.getInstanceFor(mXMPPConnection).setPingMinimumInterval(10 * 1000);
        DeliveryReceiptManager dm = DeliveryReceiptManager.getInstanceFor(mXMPPConnection);
        dm.enableAutoReceipts();
    }

    /**
     * Attaches four listeners, chosen by message type or extension: normal messages (server
     * commands and phone messages), chat messages from IM gateways, error messages, and delivery
     * receipts. ConnectRunnable calls this after each successful login.
     */
    private void registerMessageListener() {
        // do not register multiple packet listeners
        if (mMessageListener != null)
            mXMPPConnection.removePacketListener(mMessageListener);

        mMessageListener = new PacketListener() {

            @Override
            public void processPacket(Packet packet) {
                if (packet instanceof Message) {
                    Message msg = (Message) packet;
                    if (msg.getBody() != null){
                        debug(DEBUG,"message "+msg.toXML());
                        // The local part of the bare sender address is the sender key. "system" of
                        // this server carries JSON control commands in the body. Anything else is a
                        // phone number for an inbound message.
                        String phoneNumber=StringUtils.parseBareAddress(msg.getFrom()).split("@")[0];
                        if(StringUtils.parseBareAddress(msg.getFrom()).equals("system@".concat(mXMPPConnection.getServiceName()))) {
                            String data = msg.getBody();

                            try {
                                // Any key read with getString or getLong that is missing raises
                                // JSONException. The catch at the end logs it, and that message is
                                // dropped. An action that no case matches is ignored.
                                final JSONObject json = (JSONObject) new JSONTokener(data).nextValue();
                                String action = json.getString("action");

                                switch (action) {
                                    // Server-relayed text: "title" is stored as the sender and
                                    // "text" as the body of an inbox message. The runnable passed
                                    // along with the handler records the simple message and
                                    // notifies message observers.
                                    case "message":
                                        final String body = json.getString("text");
                                        final String from = json.getString("title");

                                        DataBaseHandler.getInstance(getBaseContext()).insert(from, body, System.currentTimeMillis(), MessageType.MESSAGE_TYPE_INBOX, handler,
                                                new Runnable() {
                                                    @Override
                                                    public void run() {
                                                            SimpleMessageBean.insert(getBaseContext(), from, body, System.currentTimeMillis(), MessageSource.internal);
                                                        MessageObserver.getInstance().received(from);
                                                        debug(DEBUG, "Got text [" + body + "] from [" + from + "]");
                                                    }
                                                });
                                        break;
                                    // Maps a jid to a display title and persists the map. A title
                                    // already stored for that jid wins over the one sent. For
                                    // example, if jid j is stored as "Alice" and the command says
                                    // "Bob", j stays "Alice".
                                    case "feedback":
                                        String fb_from=json.getString("title");
                                        final String jid=json.getString("jid");
                                        String title=TitleJidManager.getTitleByJid(jid);
                                        if(title!=null)
                                            fb_from=title;
                                        TitleJidManager.add(fb_from,jid);
                                        TitleJidManager.store(getBaseContext());
                                        break;
                                    // Asks the server for the status list using the stored phone
                                    // number and auth. StatusInitRunnable processes the reply. A
                                    // JSONException while building the request is swallowed here.
                                    case "status.list":
                                        PreferencesStorage preferencesStorage = PreferencesStorage.getInstance(getBaseContext());
                                        JSONObject request = new JSONObject();
                                        try {
                                            request.put("action", "status.list");
                                            request.put("phonenumber", preferencesStorage.getPhoneNumber());
                                            request.put("auth", preferencesStorage.getAuth());
                                            RequestThread requestThread = new RequestThread(
                                                    request.toString(), getBaseContext(),
                                                    new StatusListParser(),
                                                    new StatusInitRunnable(), true);
                                            requestThread.start();

                                        } catch (JSONException e) {
                                        }
                                        break;
                                    // Starts InitialSync.SyncContact on its own thread with the
                                    // version sent by the server.
                                    case "contact.list":
                                        long version = json.getLong("version");
                                        new InitialSync.SyncContact(getBaseContext(), version).start();
                                        break;
                                }
                            } catch (JSONException e) {
                                debug(DEBUG, "mMessageListener " + e.toString());
                            }

                        } else{
                            // The received time comes from the device clock when the packet
                            // arrives, not from the message.
                            final String body = msg.getBody();
                            final long date = System.currentTimeMillis();
                            // Numbers without a plus sign get one and are then formatted by
                            // PhoneNumberUtils. For example, "79001234567" is formatted from
                            // "+79001234567".
                            if (!phoneNumber.startsWith("+"))
                                phoneNumber = PhoneNumberUtils.formatNumber("+".concat(phoneNumber));

                            DataBaseHandler.getInstance(getBaseContext()).insert(phoneNumber, body, date, MessageType.MESSAGE_TYPE_INBOX,
                                    handler, new DoAfterInsert(phoneNumber, body, date));

                        }

                    }
                }
            }
        };
        PacketFilter messagefilter = new MessageTypeFilter(Message.Type.normal);
        mXMPPConnection.addPacketListener(mMessageListener, messagefilter);


        if(mIMMessageListener!=null)
            mXMPPConnection.removePacketListener(mIMMessageListener);

        // Gateway chat messages are stored on an AsyncTask, so database work stays off Smack's
        // listener thread.
        mIMMessageListener=new PacketListener(){

            @Override
            public void processPacket(Packet packet) {
                if (packet instanceof Message) {
                    final Message msg = (Message) packet;
                    debug(DEBUG, "Got XMPP text [" + msg.getBody() + "] from [" + msg.getFrom() + "]");
                    InsertXMMPMessage insertXMMPMessage=new InsertXMMPMessage();
                    insertXMMPMessage.execute(msg);
                }
            }
        };
        PacketFilter chatFilter = new MessageTypeFilter(Message.Type.chat);
        mXMPPConnection.addPacketListener(mIMMessageListener, chatFilter);

        // Handles error-type messages by error code; codes other than 500 and 401 are only logged.
        // Unlike the other listeners, the previous instance is not removed before this one is
        // replaced.
        mErrorListener=new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                debug(DEBUG,"error "+packet.toXML());

                if (packet != null && packet instanceof Message) {
                    Message message = (Message) packet;
                    Message.Type type = message.getType();
                    if (type.equals(Message.Type.error)) {
                        XMPPError error = message.getError();
                        Bundle bundle = new Bundle();
                        Intent intent;
                        switch (error.getCode()) {
                            // Code 500 is treated as a gateway login failure. The first label of
                            // the sender is taken as the IM type; for example, "icq.example.org"
                            // gives "icq". The IM is marked unregistered and "im_auth_error" is
                            // broadcast with the error text and the type. A label that is not an
                            // IMBean.Type only logs and leaves the switch.
                            case 500:
                                String im = message.getFrom().split("\\.")[0];
                                IMBean.Type typeIM = null;
                                try {
                                    typeIM = IMBean.Type.valueOf(im);
                                } catch (IllegalArgumentException e) {
                                    debug(DEBUG, "ErrorListener " + e.getLocalizedMessage());
                                    break;
                                }
                                IMBean.setRegistration(getBaseContext(), typeIM, false);

                                bundle.putString("error_text", message.getBody());
                                bundle.putString("IM_TYPE", im);
                                intent = new Intent("im_auth_error");
                                intent.putExtras(bundle);
                                sendBroadcast(intent);
                                break;
                            // Code 401 flags the gateway's IM as needing re-authentication, using
                            // the same first-label rule. Any exception, such as an unknown type,
                            // is only logged.
                            case 401:
                                try {
                                    String from = message.getFrom().split("\\.")[0];

                                    IMBean.Type type401 = IMBean.Type.valueOf(from);
                                    IMBean.setNeenReAuth(getBaseContext(),type401,true);
                                } catch (Exception e) {
                                    debug(DEBUG, "ErrorListener " + e.getLocalizedMessage());
                                }
                                break;
                        }

                    }

                }
            }
        };
        PacketFilter errorFilter=new MessageTypeFilter(Message.Type.error);
        mXMPPConnection.addPacketListener(mErrorListener, errorFilter);

        // do not register multiple packet listeners
        if (mReceiptDeliveryListener != null)
            mXMPPConnection.removePacketListener(mReceiptDeliveryListener);

        // The receipt's ID is the packet ID of the message it confirms. Only error-free receipts
        // with a non-empty ID go to the executor, where UpdateMessageStatusByReceipt looks the
        // message up.
        mReceiptDeliveryListener = new PacketListener() {

            @Override
            public void processPacket(Packet packet) {
                DeliveryReceipt deliveryReceipt = (DeliveryReceipt)packet.getExtension("received","urn:xmpp:receipts");

                if (deliveryReceipt != null)
                {
                    final String receiptData =deliveryReceipt.getId();
                    if(receiptData!=null&& !TextUtils.isEmpty(receiptData)) {
                        if (packet.getError() == null) {
                            mExecutorService.execute(new UpdateMessageStatusByReceipt(receiptData));
                        }
                    }


                }
            }
        };

        // The namespace filter matches both receipt requests and receipts. The listener acts only
        // on packets that carry a "received" element.
        mXMPPConnection.addPacketListener(mReceiptDeliveryListener,new PacketExtensionFilter("urn:xmpp:receipts"));
    }

    /**
     * Builds a new connection from the stored host and port, with TLS required. STARTTLS checks
     * the server certificate against the trust store file named by the javax.net.ssl.trustStore
     * setting, or Smack's default store when it is unset. The SSLContext made here is not used by
     * the connection.
     */
    private void init() {
        PreferencesStorage storage=PreferencesStorage.getInstance(getBaseContext());
        ConnectionConfiguration connConfig = new ConnectionConfiguration(storage.getUrlXMPP(), storage.getPortXMPP());

        // TLS is required
        connConfig.setSecurityMode(ConnectionConfiguration.SecurityMode.required);

        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            // Smack 3.2.1 takes no SSLContext: STARTTLS uses the trust store file set below
            sc.init(null, null, new SecureRandom());
            connConfig.setTruststorePath(System.getProperty("javax.net.ssl.trustStore", connConfig.getTruststorePath()));
        } catch (GeneralSecurityException e) {
        }

        // A new connection object is made from the current preferences. Listeners are added to it
        // later, during connect and login.
        mXMPPConnection = new XMPPConnection(connConfig);

    }

    @Override
    public void onCreate() {
        // The order matters. The database helper and SmackAndroid are set up first, and the
        // providers are registered before the connection is built. The reconnect receiver and
        // executor are created last and live until onDestroy.
        super.onCreate();
        debug(DEBUG, "onCreate");
        HelperFactory.setHelper(this);
        SmackAndroid.init(this);
        registerSmackProviders();

        init();

        StateBroadcastReceiver.initNetworkStatus(getBaseContext());

        // FLAG_UPDATE_CURRENT reuses one pending intent, so setting the reconnect alarm again
        // replaces the earlier one instead of adding another.
        mReconnectAlarmPendIntent=PendingIntent.getBroadcast(this, 0, mAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        registerReceiver(mAlarmReceiver,new IntentFilter(RECONNECT_ALARM));
        mExecutorService= Executors.newFixedThreadPool(1);

    }

    @Override
    public void reconnectionSuccessful() {
        debug(DEBUG, "reconnectionSuccessful");
    }

    @Override
    public void reconnectionFailed(Exception e) {
        debug(DEBUG, "reconnectionFailed "+e.toString());
    }

    @Override
    public void reconnectingIn(int seconds) {
        debug(DEBUG, "reconnectingIn " + seconds);
    }

    @Override
    public void connectionClosedOnError(Exception e) {
        // Marks every IM contact and app user offline and refreshes observers, then goes through
        // connectionFailed, which either schedules a reconnect or tears down listeners when there
        // is no network.
        IMContactBean.setOfflineAll(getBaseContext());
        UserBean.setAllOffline(getBaseContext());
        StatusContactObserver.getInstance().statusUpdate();
        connectionFailed("connectionClosedOnError "+e.getLocalizedMessage());
    }

    @Override
    public void connectionClosed() {
        // A normal close, for example after COMMAND_DISCONNECT, only marks everyone offline. No
        // reconnect is scheduled.
        IMContactBean.setOfflineAll(getBaseContext());
        UserBean.setAllOffline(getBaseContext());
        StatusContactObserver.getInstance().statusUpdate();
        debug(DEBUG,"connectionClosed");
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        debug(DEBUG,"onLowMemory");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Disconnects only a live session. The reconnect alarm and receiver are then released, and
        // the database helper is released last.
        if(mXMPPConnection!=null&&mXMPPConnection.isConnected())
            mXMPPConnection.disconnect();


        AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmMgr.cancel(mReconnectAlarmPendIntent);

        unregisterReceiver(mAlarmReceiver);

        HelperFactory.releaseHelper();
        debug(DEBUG,"OnDestroy");
    }

    @Override
    public void presenceChanged(Presence presence) {
        String uin=presence.getFrom().replace("/bot","");

        boolean isAvailable=presence.getType()== Presence.Type.available? true:false;

        String[] data=presence.getFrom().split("\\@");
        if(data[0].matches("[0-9]{10,}")){
            UserBean.updateStatus(getBaseContext(),data[0], isAvailable);
            StatusContactObserver.getInstance().statusUpdate(uin,isAvailable,-1);
        } else if(data.length>1) {
            IMBean.Type imType;
            try {
                imType = IMBean.Type.valueOf(uin.split("\\@")[1].split("\\.")[0]);
            } catch (RuntimeException e) {
                debug(DEBUG, "presenceChanged " + e.toString());
                return;
            }
            IMContactBean.update(uin, isAvailable, getBaseContext());

            StatusContactObserver.getInstance().statusUpdate(uin,isAvailable,imType.ordinal());
        }
    }

    @Override
    public void entriesUpdated(Collection<String> collection) {
        collection.toString();
    }

    @Override
    public void entriesDeleted(Collection<String> collection) {
        debug(DEBUG,"entriesDeleted :"+collection);
        // Deletion runs on its own thread, so database work stays off the roster callback.
        Thread load=new Thread(new DeleteContactListData(getBaseContext(),(List<String>)collection));
        load.setName("Delete added entries");
        load.start();
    }

    @Override
    public void entriesAdded(Collection<String> newEntries) {

        debug(DEBUG,"entriesAdded : "+newEntries.size());
        // Loading needs roster lookups, database writes and vCard requests, so it runs on its own
        // thread.
        Thread load=new Thread(new LoadContactListData(getBaseContext(),(List<String>) newEntries));
        load.setName("Load added entries");
        load.start();
    }

    private class CommandExecuteRunnable implements Runnable{

        private Bundle bundle;

        public CommandExecuteRunnable(Bundle bundle){
            this.bundle=bundle;
        }

        @Override
        public void run() {
            // An intent without extras gives a null bundle, which is skipped.
            if(bundle!=null)
                executeCommand(bundle);
        }
    }

    private class DeleteContactListData implements Runnable{

        private List<String> entries;
        private Context mContext;

        public DeleteContactListData(Context context,List<String> entries){
            this.entries=entries;
            this.mContext=context;
        }

        @Override
        public void run() {
        for (String uin : entries) {
            IMContactBean.delete(uin, mContext);
        }
        }
    }

    /**
     * Makes two passes over the given roster JIDs. The first stores new gateway contacts and
     * presence, or updates app-user presence. The second fetches vCards for contacts without a
     * nickname and refreshes presence again. Only entries whose domain's first label matches a
     * stored IM type are used. Entries no longer in the roster are skipped.
     */
    private class LoadContactListData implements Runnable{

        private List<String> entries;
        private Context mContext;

        public LoadContactListData(Context context,List<String> entries){
            this.entries=entries;
            this.mContext=context;
        }

        @Override
        public void run() {

            ExecutorService service=Executors.newFixedThreadPool(5);
            List<IMContactBean> imContactBeans=new ArrayList<>();

            // The list of already stored UINs is read once, before either pass. In the second
            // pass, entries added during the first pass are still treated as new.
            ArrayList<String> addedIMContacts = IMContactBean.getIMContactsUIN(getBaseContext());
            for (String uin : this.entries) {

                RosterEntry rosterEntry = mRoster.getEntry(uin);

                if (rosterEntry != null) {
                    String[] data = rosterEntry.getUser().split("\\@");

                    if (data.length > 1) {
                        ArrayList<String> typesList = new ArrayList<>();
                        for (IMBean b : IMBean.getIMsList(mContext)) {
                            typesList.add(b.getType().name());
                        }
                        if (typesList.contains(data[1].split("\\.")[0])) {
                            // A local part of ten or more digits on a gateway domain counts as an
                            // app user: only that user's presence is updated and the entry is not
                            // stored as an IM contact.
                            if (data[0].matches("[0-9]{10,}")) {
                                Presence presence = mRoster.getPresence(uin);
                                UserBean.updateStatus(mContext, data[0], presence.getType() == Presence.Type.available ? true : false);

                                continue;
                            }
                            if (data.length > 1) {
                                if (!addedIMContacts.contains(uin)) {
                                    IMContactBean contactBean = new IMContactBean();
                                    String bareUIN = rosterEntry.getUser();
                                    contactBean.setUIN(bareUIN);
                                    contactBean.setType(IMBean.Type.valueOf(data[1].split("\\.")[0]));
                                    if(contactBean.getType()== IMBean.Type.telegram){
                                        // The Java literal "\\20" is the three characters
                                        // backslash, 2, 0, the escaped space in a JID's local
                                        // part. For example, "John\20Doe" is shown as "John Doe".
                                        data[0]=data[0].replace("\\20"," ");
                                    }
                                    contactBean.setDisplayName(data[0]);
                                    IMContactBean.insert(contactBean, mContext);

                                }
                                Presence presence = mRoster.getPresence(uin);
                                IMContactBean.update(uin, presence.getType() == Presence.Type.available ? true : false, getBaseContext());

                            }
                        }
                    }
                }
            }

            // second pass: load vCards of IM contacts and refresh their presence
            for (String uin : this.entries) {
                RosterEntry rosterEntry = mRoster.getEntry(uin);
                if (rosterEntry != null) {
                    String[] data = rosterEntry.getUser().split("\\@");
                    if (data.length > 1) {
                        ArrayList<String> typesList = new ArrayList<>();
                        for (IMBean b : IMBean.getIMsList(mContext)) {
                            typesList.add(b.getType().name());
                        }
                        if (typesList.contains(data[1].split("\\.")[0]) && data.length > 1) {
                            // Waits one second per matching entry before requesting its vCard.
                            // Thirty matching entries therefore take at least thirty seconds.
                            SystemClock.sleep(1000);

                            IMContactBean contactBean;
                            if (!addedIMContacts.contains(uin)) {
                                contactBean = new IMContactBean();
                            } else
                                contactBean = IMContactBean.getIMContactBean(getBaseContext(),rosterEntry.getUser());

                            if (contactBean != null && contactBean.getNickName() == null)
                                new Thread(new LoadVCard(contactBean, rosterEntry)).start();

                            Presence presence = mRoster.getPresence(uin);
                            IMContactBean.update(uin, presence.getType() == Presence.Type.available ? true : false, getBaseContext());
                        }
                    }
                }
            }

            // Observers are refreshed on the main thread once, after both passes finish.
            ConnectionService.this.handler.post(new Runnable() {
                @Override
                public void run() {
                    //updateUI
                    StatusContactObserver.getInstance().statusUpdate();
                }
            });
        }
    }

    /**
     * Fetches the vCard on its own thread and stores the avatar and nickname. The display name
     * comes from the roster name if there is one, else the vCard nickname, else "first last" when
     * both parts are non-empty; otherwise the name is left as it was. Any exception, such as a
     * timeout, is swallowed.
     */
    private class LoadVCard implements Runnable{

        private IMContactBean contactBean;
        private RosterEntry rosterEntry;

        public LoadVCard(IMContactBean contactBean,RosterEntry rosterEntry){
            this.contactBean=contactBean;
            this.rosterEntry=rosterEntry;
        }

        @Override
        public void run() {
            try {
                VCard card=new VCard();
                card.load(mXMPPConnection,rosterEntry.getUser());
                contactBean.setAvatar(card.getAvatar());
                contactBean.setNickName(card.getNickName());
                if(rosterEntry.getName()!=null)
                    contactBean.setDisplayName(rosterEntry.getName());
                else if(card.getNickName()!=null&&!TextUtils.isEmpty(card.getNickName()))
                    contactBean.setDisplayName(card.getNickName());
                else if(!TextUtils.isEmpty(card.getFirstName())&&!TextUtils.isEmpty(card.getLastName()))
                    contactBean.setDisplayName(card.getFirstName().concat(" ").concat(card.getLastName()));
                IMContactBean.update(contactBean,getBaseContext());
            } catch (Exception e) {
            }
        }
    }

    /**
     * Detaches the roster listener and packet listeners, cancels the ping and pong alarms, and
     * unregisters their receivers. Everything happens in one try block, so the first exception
     * skips the remaining steps. The disconnect below runs in any case, on its own thread,
     * whenever the session is still up.
     */
    public void unRegisterCallback() {
        debug(DEBUG, "unRegisterCallback()");
        try {
            mXMPPConnection.getRoster().removeRosterListener(this);
            mXMPPConnection.removePacketListener(mMessageListener);
            mXMPPConnection.removePacketListener(mIMMessageListener);
            mXMPPConnection.removePacketListener(mPongListener);
            mXMPPConnection.removePacketListener(mErrorListener);

            ((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(mPingAlarmPendIntent);
            ((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(mPongTimeoutAlarmPendIntent);

            unregisterReceiver(mPingAlarmReceiver);
            unregisterReceiver(mPongTimeoutAlarmReceiver);

        } catch (Exception e) {
            // ignore it
        }

        if (mXMPPConnection.isConnected()) {
            new Thread() {
                @Override
                public void run() {
                    debug(DEBUG, "shutDown thread started");
                    mXMPPConnection.disconnect();
                    debug(DEBUG, "shutDown thread finished");
                }
            }.start();



        }
    }

    /**
     * Asks each IM type's gateway at "<type>.<service>" whether this account is already
     * registered. For example, icq on "example.org" is queried at "icq.example.org". The collector
     * is created before sending so that a fast reply is not missed. Each query waits up to the
     * reply timeout. When the gateway reports "registered", an IMBean is stored with the login
     * taken from "username", or else from "email".
     */
    private void restoreIMRegistration(){
        for (int i = 0; i < IMBean.Type.values().length; i++) {
            IMBean.Type imType = IMBean.Type.values()[i];
            String host = imType.name().concat(".").concat(mXMPPConnection.getServiceName());

            final Registration registration = new Registration();
            registration.setType(IQ.Type.GET);
            registration.setTo(host);
            registration.setFrom(mXMPPConnection.getUser());
            debug(DEBUG, "isRegistration Request : " + registration.toXML());

            PacketCollector collector = mXMPPConnection.createPacketCollector(new PacketIDFilter(registration.getPacketID()));

            if (mXMPPConnection.isConnected()) {
                mXMPPConnection.sendPacket(registration);

                IQ responce = (IQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
                collector.cancel();
                if (responce != null&&!responce.getType().equals(IQ.Type.ERROR)) {
                    if (responce instanceof Registration) {
                        Registration responceRegistration = (Registration) responce;
                        if (responceRegistration.getAttributes() != null) {
                            Map<String, String> imregdata = responceRegistration.getAttributes();
                            if(imregdata.containsKey("registered")) {
                                IMBean imBean=new IMBean();
                                if(imregdata.containsKey("username"))
                                    imBean.setLogin(imregdata.get("username"));
                                else if(imregdata.containsKey("email"))
                                    imBean.setLogin(imregdata.get("email"));
                                imBean.setRegistered(true);
                                imBean.setType(imType);

                                IMBean.insert(getBaseContext(),imBean);

                            }
                        }
                    }
                }
            }else
                break;
        }
    }

    /**
     * For each stored IM, an unregistered one is registered at its gateway and marked registered
     * on success. A registered one gets an available presence, so the gateway logs it back in.
     */
    private void registrationAllIM() {
        if (mXMPPConnection.isConnected()) {

            List<IMBean> imBeanList = IMBean.getIMsList(getBaseContext());
            if (imBeanList != null) {
                for (IMBean imBean : imBeanList) {
                    if(!imBean.isRegistered()) {
                        if(registrationIM(imBean.getLogin(),imBean.getPassword(),imBean.getType().name().concat(".").concat(mXMPPConnection.getServiceName()),imBean.getType())) {
                            imBean.setRegistered(true);
                            IMBean.update(getBaseContext(), imBean);
                        }else debug(DEBUG,"Can not registraion this IM "+imBean.toString());
                    }
                    else {
                        Presence presence=new Presence(Presence.Type.available);
                        presence.setFrom(mXMPPConnection.getUser());
                        presence.setTo(imBean.getType().name().concat(".").concat(mXMPPConnection.getServiceName()));
                        mXMPPConnection.sendPacket(presence);
                    }
                }
            }
        }
    }

    /**
     * Sends a registration set IQ to the gateway, waits up to the reply timeout, and always
     * broadcasts ACTION_REGISTERED_IM. ACTION_RESULT is true only on a RESULT reply, and
     * ACTION_RESULT_TITLE holds the error text, which is empty on success. On success an available
     * presence goes to the gateway. Exceptions and Errors are caught, so the calling thread does
     * not die.
     */
    private boolean registrationIM(String login,String password,String gatewayHost,IMBean.Type type){
        boolean result=false;
        String errorTitle="";
        Map<String, String> attributes;
        Intent intent=new Intent("ACTION_REGISTERED_IM");
        try {
            attributes = new HashMap<String, String>();
            // The cases fall through on purpose. twitter and telegram send only username. icq,
            // skype, vk and fb send username, email and password. mrim sends email and password.
            // Any other type sends only password.
            switch (type) {
                case twitter:
                case telegram:
                    attributes.put("username", login);
                    break;
                case icq:
                case skype:
                case vk:
                case fb:
                    attributes.put("username", login);
                case mrim:
                    attributes.put("email", login);
                default:
                    attributes.put("password", password);
                    break;
            }

            Registration registration = new Registration();
            registration.setType(IQ.Type.SET);
            registration.setTo(gatewayHost);
            registration.setAttributes(attributes);
            PacketCollector collector = mXMPPConnection.createPacketCollector(new PacketIDFilter(registration.getPacketID()));
            mXMPPConnection.sendPacket(registration);
            debug(DEBUG, "registration request : " + registration.getPacketID());

            IQ responce = (IQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
            collector.cancel();
            if (responce != null) {
                debug(DEBUG, "registration responce : " + responce.toXML());
                if (responce.getType().equals(IQ.Type.RESULT)) {
                    Presence presence = new Presence(Presence.Type.available);
                    presence.setFrom(mXMPPConnection.getUser());
                    presence.setTo(gatewayHost);
                    mXMPPConnection.sendPacket(presence);
                    debug(DEBUG, "Presence= "+presence.toXML());
                    result=true;
                } else if (responce.getType().equals(IQ.Type.ERROR)) {
                    errorTitle=responce.getError().getMessage();
                }

            } else errorTitle=getString(R.string.not_responce);

        } catch (Exception e) {
            e.printStackTrace();
            debug(DEBUG, e.toString());
            errorTitle=getString(R.string.not_responce);
        } catch (Error e){
            debug(DEBUG, e.toString());
            errorTitle=getString(R.string.not_responce);
        }

        intent.putExtra("ACTION_RESULT",result);
        intent.putExtra("ACTION_RESULT_TITLE",errorTitle);

        sendBroadcast(intent);

        return result;
    }

    /**
     * Removes gateway registrations for the given type names, one after another. If a type's local
     * row exists but was never registered, the row is deleted and the loop goes on with the next
     * type in the array. After a successful remove, the type's IM row,
     * conversations and contacts are deleted. ACTION_UNREGITERED_IM_FINISHED is always broadcast
     * at the end.
     */
    private class UnRegisteredIM implements Runnable{

        private String[] imTypes;

        public UnRegisteredIM(String[]imTypes){
            this.imTypes=imTypes;
        }

        @Override
        public void run() {
            for(int i=0;i<this.imTypes.length;i++) {
                IMBean.Type type = IMBean.Type.valueOf(this.imTypes[i]);
                ArrayList<IMBean> imBeans = IMBean.getIMsList(getBaseContext());
                boolean isReturn=false;
                // Only the first stored row of this type counts. If it was never registered, the
                // row is deleted and no request is sent to the gateway.
                for (IMBean imBean : imBeans) {
                    if (!imBean.getType().equals(type)) continue;
                    if (!imBean.isRegistered()) {
                        DataBaseHandler.getInstance(getBaseContext()).getDatabase().delete("IMs",
                                "type" + "=" + "'" + type.name() + "'", null);
                        isReturn = true;
                    }
                    break;
                }

                if(isReturn) continue;

                try {

                    Map<String, String> attributes = new HashMap<>();
                    // The "remove" attribute with an empty value asks the gateway to cancel the
                    // registration. Local rows are deleted only after a RESULT reply, so a timeout
                    // or error keeps them.
                    attributes.put("remove", "");

                    Registration registration = new Registration();
                    registration.setType(IQ.Type.SET);
                    registration.setTo(type.name().concat(".").concat(mXMPPConnection.getServiceName()));
                    registration.setAttributes(attributes);
                    PacketCollector collector = mXMPPConnection.createPacketCollector(new PacketIDFilter(registration.getPacketID()));
                    mXMPPConnection.sendPacket(registration);
                    debug(DEBUG, "unregistration request : " + registration.toXML());

                    IQ responce = (IQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
                    collector.cancel();
                    if (responce != null) {
                        debug(DEBUG, "unregistration responce : " + responce.toXML());
                        if (responce.getType().equals(IQ.Type.RESULT)){
                            DataBaseHandler.getInstance(getBaseContext()).getDatabase().delete("IMs",
                                    "type" + "=" + "'" + type.name() + "'", null);


                            // Conversations are matched by the type's ordinal, while the IMs table
                            // is matched by its name.
                            DataBaseHandler.getInstance(getBaseContext()).getDatabase().delete("CONVERSATION",
                                    "type" + "=" + "'" + type.ordinal() + "'", null);
                            IMContactBean.deleteAllByType(getBaseContext(),type);
                        }
                    }
                } catch (Exception | Error e) {
                    e.printStackTrace();
                    debug(DEBUG, e.toString());
                }
            }

            Intent intent=new Intent("ACTION_UNREGITERED_IM_FINISHED");
            sendBroadcast(intent);
        }
    }

    /**
     * Keeps at most one ping in flight. If no pong with the same ID arrives within 33 s,
     * PongTimeoutAlarmReceiver treats the connection as lost.
     */
    public void sendServerPing() {
        if (mPingID != null) {
            debug(DEBUG, "Ping: requested, but still waiting for " + mPingID);
            return; // a ping is still on its way
        }
        Ping ping = new Ping();
        ping.setType(IQ.Type.GET);
        ping.setTo(mXMPPConnection.getServiceName());
        mPingID = ping.getPacketID();
        mPingTimestamp = System.currentTimeMillis();
        debug(DEBUG, "Ping: sending ping " + mPingID);

        // register timeout for response (before sending, so that a quick pong cancels it)
        ((AlarmManager) getSystemService(ALARM_SERVICE)).set(
                AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis()+PACKET_TIMEOUT+3000,
                mPongTimeoutAlarmPendIntent);
        mXMPPConnection.sendPacket(ping);
    }

    /**
     * Clears any pending ping, then adds a listener for every IQ. The listener ends the pending
     * ping when its ID comes back, and answers server pings with a result IQ that carries the same
     * ID. It then registers both alarm receivers and sets an inexact repeating ping alarm, first
     * due in fifteen minutes and then every fifteen minutes.
     */
    private void registerPongListener() {
        // reset ping expectation on new connection
        mPingID = null;

        if (mPongListener != null)
            mXMPPConnection.removePacketListener(mPongListener);

        mPongListener = new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                if (packet != null ) {
                    // Any IQ whose ID equals the pending ping ID counts as the pong, whatever its
                    // type.
                    if (packet.getPacketID().equals(mPingID)) {
                        debug(DEBUG, String.format("Ping: server latency %1.3fs",
                                (System.currentTimeMillis() - mPingTimestamp) / 1000.));
                        mPingID = null;
                        ((AlarmManager) ConnectionService.this.getSystemService(ALARM_SERVICE)).cancel(mPongTimeoutAlarmPendIntent);
                    }
                    // answer pings coming from the server
                    if(packet instanceof Ping){
                        debug(DEBUG,"Pong to server "+packet.getFrom()+" ping packet id "+packet.getPacketID());
                        Ping pong=new Ping();
                        pong.setTo(packet.getFrom());
                        pong.setPacketID(packet.getPacketID());
                        pong.setType(IQ.Type.RESULT);
                        mXMPPConnection.sendPacket(pong);
                    }
                }
            }
        };

        mXMPPConnection.addPacketListener(mPongListener, new PacketTypeFilter(IQ.class));

        mPingAlarmPendIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, mPingAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mPongTimeoutAlarmPendIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, mPongTimeoutAlarmIntent,PendingIntent.FLAG_UPDATE_CURRENT);

        registerReceiver(mPingAlarmReceiver, new IntentFilter(PING_ALARM));
        registerReceiver(mPongTimeoutAlarmReceiver, new IntentFilter(PONG_TIMEOUT_ALARM));

        AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+AlarmManager.INTERVAL_FIFTEEN_MINUTES, AlarmManager.INTERVAL_FIFTEEN_MINUTES, mPingAlarmPendIntent);

    }

    private class SendMessage implements Runnable {


        private String to;
        private String title;
        private String body;
        private IMBean.Type type;

        public SendMessage(String to,String title,String body, IMBean.Type type){
            this.to=to;
            this.title=title;
            this.body=body;
            this.type=type;
        }

        @Override
        public void run() {
            sendMessage(to,title,body);
        }

        private void sendMessage(String to,String title,String body){
        try {

            if (to.contains(mXMPPConnection.getServiceName())) {

                Message msg = new Message(to, Message.Type.chat);
                msg.setFrom(mXMPPConnection.getUser());
                msg.setBody(body);

                DeliveryReceiptRequest receiptRequest = new DeliveryReceiptRequest();
                msg.addExtension(receiptRequest);

                MessageType messageType=MessageType.MESSAGE_TYPE_OUTBOX;
                DataBaseHandler dbh = DataBaseHandler.getInstance(getBaseContext());
                long date = System.currentTimeMillis();
                debug(DEBUG, "Message= " + msg.toXML());
                String correctUIN = to.split("@")[0];
                // The stored IM type comes from the address domain, not from the constructor's
                // type. An address without "@" throws here, and the outer catch only logs it.
                IMBean.Type type = IMBean.Type.valueOf(to.split("\\@")[1].split("\\.")[0]);
                // The row is stored as outbox before sending, with the packet ID as its receipt
                // key, so a fast receipt can find it.
                dbh.insertNotAsync(title,body, date, messageType, msg.getPacketID(), type.ordinal());
                // A send failure marks the row as not sent.
                try {
                    mXMPPConnection.sendPacket(msg);
                } catch (Exception e) {
                    dbh.messageTypeUpdate(msg.getPacketID(), MessageType.MESSAGE_TYPE_NOT_SEND);
                }
                // Observers are notified even when the send failed and the row was marked not
                // sent.
                MessageObserver.getInstance().sent(correctUIN);
                StatusDeliveredObserver.getInstance().statusUpdate(true);

            } else {
                sendMessage(to.concat("@").concat(this.type.name()).concat(".").concat(mXMPPConnection.getServiceName()),title,body);
            }
        } catch (Exception e){debug(DEBUG,"SendMessage: sendMessage "+e.toString());}
    }
    }

    /**
     * Core thread which performs the connection to the configured server
     * and does the authentication
     */
    private class ConnectRunnable implements Runnable {

        private Runnable callback;

        public ConnectRunnable(Runnable callbackable){
            this.callback=callbackable;
        }

        @Override
        public void run() {
            try {
                debug(DEBUG, "start connecting");

                // Drops any existing session first, so a reconnect request always starts from a
                // fresh login.
                if (mXMPPConnection.isConnected()) {
                    try {
                        mXMPPConnection.disconnect();
                    } catch (Exception e) {
                        debug(DEBUG, "Failed to disconnect to "
                                + mXMPPConnection.getHost() + " " + e.toString());
                    }
                }

                // These Smack settings are global. The reply timeout becomes 30 s, and Smack's
                // keep-alive and automatic pinging are turned off, so only this service's alarm
                // pings check the link.
                SmackConfiguration.setPacketReplyTimeout(PACKET_TIMEOUT);
                SmackConfiguration.setKeepAliveInterval(-1);
                PingManager.setDefaultPingInterval(0);

                // make sure we have the newest roster
                mRoster=mXMPPConnection.getRoster();

                mRoster.addRosterListener(ConnectionService.this);

                // connect throws XMPPException when the server cannot be reached or TLS fails. The
                // catch below then schedules a retry.
                mXMPPConnection.connect();
                if (mXMPPConnection.isConnected()) {
                    debug(DEBUG, "Connected to " + mXMPPConnection.getHost());
                } else {
                    throw new XMPPException();
                }
                initServiceDiscovery();

                mXMPPConnection.addConnectionListener(ConnectionService.this);

                if (!mXMPPConnection.isAuthenticated()) {
                    PreferencesStorage storage = PreferencesStorage.getInstance(ConnectionService.this);
                    String login=storage.getPhoneNumber();
                    String password = storage.getAuth();
                    // Logs in with the stored phone number and auth under the resource "app".
                    mXMPPConnection.login(login, password, "app");

                    debug(DEBUG,"Logged in as " + mXMPPConnection.getUser());
                } else
                    debug(DEBUG,"already login to " + mXMPPConnection.getHost());

                // Message, receipt and ping handling exist only for an authenticated session; the
                // pong receivers and ping alarm are set up here too.
                if(mXMPPConnection.isAuthenticated()){

                    // register packet listeners
                    registerMessageListener();
                    // register connection state receiver for pong server
                    registerPongListener();
                }

                Presence presence = new Presence(Presence.Type.available);

                mXMPPConnection.sendPacket(presence);
                // Gateway restore and registration wait on server replies, so they run on their
                // own thread. The field is cleared when the thread finishes.
                if(workWithIM==null){
                    workWithIM=new Thread(){
                        @Override
                        public void run() {
                            restoreIMRegistration();
                            registrationAllIM();
                            workWithIM=null;
                        }
                    };
                    workWithIM.setName("WorkWithIM");
                    workWithIM.start();

                }

                mReconnectTimeout=RECONNECT_AFTER;

            } catch (XMPPException ex) {
                StateBroadcastReceiver.initNetworkStatus(getBaseContext());
                debug(DEBUG, "Failed to connect to " + mXMPPConnection.getHost()
                        + " reason " + ex.toString());

                final XMPPException finalEx = ex;
                // Failure handling is posted to the main thread, which sets the reconnect alarm or
                // tears down when there is no network.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        connectionFailed("Failed to connect to " + mXMPPConnection.getHost()
                                + " reason " + finalEx.toString());
                    }
                });

            } catch (IllegalStateException e) {
                connectTo(callback);
            } finally {

                // The callback is posted whether the attempt succeeded or failed, so a queued
                // command still runs. It may then meet a disconnected session.
                if(callback!=null)
                    handler.post(callback);

                // Clearing the field lets the next connectTo start a fresh attempt.
                if(mConnectingThread!=null)
                    synchronized (mConnectingThread) {
                        mConnectingThread = null;
                    }
            }
        }
    }

    /**
     * With no active network, it detaches listeners, cancels the ping alarms and disconnects,
     * leaving reconnection to the network state receiver. With a network, it sets a one-shot
     * reconnect alarm at the current delay and then doubles the delay up to the cap. For example,
     * a delay of 5 gives an alarm in 5 s and leaves 10 for next time.
     */
    private void connectionFailed(String reason) {

        debug(DEBUG, "connectionFailed: " + reason);

        if (!networkConnected()) {
            unRegisterCallback();
            //Initialization state receiver if changes network state!
            StateBroadcastReceiver.initNetworkStatus(getApplicationContext());

        } else {
            // schedule reconnection
            debug(DEBUG, "connectionFailed(): registering reconnect in "
                    + mReconnectTimeout + "s");

            ((AlarmManager) getSystemService(ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+mReconnectTimeout*1000,mReconnectAlarmPendIntent);

            mReconnectTimeout = mReconnectTimeout * 2;
            if (mReconnectTimeout > RECONNECT_MAXIMUM)
                mReconnectTimeout = RECONNECT_MAXIMUM;
        }
    }

    /*Alarm Receivers*/
    private class PingAlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Pings only an authenticated session; otherwise the alarm is just logged.
            if (mXMPPConnection.isAuthenticated())
                sendServerPing();
            else
                debug(DEBUG,"Ping: alarm received, but not connected to server.");
        }
    }

    /**
     * No pong arrived within 33 s, so the link is treated as lost: a retry is scheduled, or
     * everything is torn down when there is no network, and the session is then closed. mPingID
     * stays set until registerPongListener clears it after the next login, so no ping is sent in
     * between.
     */
    private class PongTimeoutAlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            debug(DEBUG, "Ping: timeout for " + mPingID);
            connectionFailed("Ping: timeout for " + mPingID);
            unRegisterCallback();
        }
    }


    private class ReconnectAlarmReceiver extends BroadcastReceiver{
        @Override
        public void onReceive (Context context,Intent intent) {
            // A new attempt starts only if none is already running.
            connectTo(null);
        }
    }

    private NetworkInfo getNetworkInfo() {
        ConnectivityManager connMgr =  (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return connMgr.getActiveNetworkInfo();
    }

    /**
     * True only when an active network exists and reports itself connected.
     */
    private boolean networkConnected() {
        NetworkInfo info = getNetworkInfo();
        return info != null && info.isConnected();
    }

    private class InsertXMMPMessage extends AsyncTask<Message,Void,Message>{

        @Override
        protected Message doInBackground(Message... params) {
            Message msg=params[0];
            if(msg.getBody()!=null&&!TextUtils.isEmpty(msg.getBody())) {
                DataBaseHandler dbh = DataBaseHandler.getInstance(getBaseContext());

                long date = System.currentTimeMillis();

                IMBean.Type type;
                String title;

                try {
                    if (msg.getFrom().contains("@")) {
                        type = IMBean.Type.valueOf(msg.getFrom().split("\\@")[1].split("\\.")[0]);
                        title = msg.getFrom().substring(0, msg.getFrom().lastIndexOf("@"));
                    } else {
                        type = IMBean.Type.valueOf(msg.getFrom().split("\\.")[0]);
                        title = msg.getFrom();
                    }
                } catch (RuntimeException e) {
                    debug(DEBUG, "InsertXMMPMessage: " + e.toString());
                    return msg;
                }


                int imtype = type.ordinal();

                dbh.insertNotAsync(title, msg.getBody(), date, MessageType.MESSAGE_TYPE_INBOX, null, imtype);
                SimpleMessageBean.insert(getBaseContext(), title, msg.getBody(), System.currentTimeMillis(), MessageSource.im);

                ArrayList<String> addedIMContacts = IMContactBean.getIMContactsUIN(getBaseContext());
                // Senders not yet stored are added as hidden contacts under the full sender
                // address, resource included.
                if (!addedIMContacts.contains(msg.getFrom())) {
                    try {
                        IMContactBean contactBean = new IMContactBean();
                        contactBean.setShow(false);
                        contactBean.setType(type);
                        contactBean.setUIN(msg.getFrom());
                        contactBean.setDisplayName(title);
                        IMContactBean.insert(contactBean, getBaseContext());
                    } catch (Exception e) {
                        e.printStackTrace();
                        debug(DEBUG, "InsertXMMPMessage: "+e.toString());
                    }

                }

            }

            return msg;
        }

        @Override
        protected void onPostExecute(Message result) {
            super.onPostExecute(result);
            // Runs on the main thread and notifies observers with the sender's local part, even
            // when nothing was stored.
            MessageObserver.getInstance().received(result.getFrom().split("@")[0]);

        }
    }

    /**
     * Runs with the parsed reply to the status.list request. It first acknowledges the last ID to
     * the server. It then marks SMS and XMPP delivered IDs as sent and rejected SMS IDs as failed.
     * It alerts the user only when the message list is not on screen. Nothing happens when the
     * reply has errors.
     */
    private class StatusInitRunnable extends AbsInitRunnable{
        @Override
        public void run() {
            if(mResponseBean.getErrors()==null){
                StatusListBean statusListBean=mResponseBean.getStatusListBean();
                sendProcessedIDS(statusListBean);
                // Delivered IDs are merged into one array, SMS IDs first. For example, two SMS IDs
                // and one XMPP ID give a three-element array.
                long array[]=new long[statusListBean.getSmsdelivered().size()+statusListBean.getXmppdelivered().size()];
                int i=0;
                for(long s:statusListBean.getSmsdelivered()) {
                    array[i]=s;
                    i++;
                }
                for(long s:statusListBean.getXmppdelivered()){
                    array[i]=s;
                    i++;
                }
                if(!isUserInMessageListActivity) {
                    // The full notification is built on its own thread. Without it, the user may
                    // get a 500 ms vibration and the default notification sound, whose Ringtone is
                    // created once and reused.
                    if(PreferencesStorage.getInstance(getBaseContext()).isDeliveredNotification()) {
                        Thread notify=new Thread(new DeliveredNotification(array));
                        notify.setName("DeliveredNotification");
                        notify.start();
                    }
                    else {
                        if(PreferencesStorage.getInstance(getBaseContext()).isDeliveredNotificationVibration())
                            ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(500);
                        if (PreferencesStorage.getInstance(getBaseContext()).isDeliveredNotificationSound()) {
                            if(mRingtone==null) {
                                Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION ) ;
                                mRingtone = RingtoneManager.getRingtone(getBaseContext(), alert);
                            }
                            mRingtone.play();
                        }
                    }
                }
                DataBaseHandler.getInstance(getBaseContext()).messageTypeUpdateByServerID(array, MessageType.MESSAGE_TYPE_SENT);
                long rejectarray[]=new long[statusListBean.getSmsrejected().size()];
                i=0;
                for(long s:statusListBean.getSmsrejected()) {
                    rejectarray[i]=s;
                    i++;
                }

                if(rejectarray.length>0){
                    DataBaseHandler.getInstance(getBaseContext()).messageTypeUpdateByServerID(rejectarray,MessageType.MESSAGE_TYPE_FAILED);
                    // For each rejected message that has a temp record, the attempt count goes up
                    // by one and the last attempt time is set to now.
                    for(int j=0;j<rejectarray.length;j++){

                        TempMessage tempMessage= TempMessage.get(getBaseContext(), rejectarray[j]);
                        if(tempMessage==null) continue;
                        int numberofattempts=tempMessage.getNumberOfAttemptsToSend();
                        tempMessage.setLastAttempt(System.currentTimeMillis());
                        tempMessage.setNumberOfAttemptsToSend(numberofattempts + 1);
                        TempMessage.update(getBaseContext(),tempMessage);
                    }
                }
                // Observers are refreshed only when at least one status changed.
                if(array.length>0||rejectarray.length>0) StatusDeliveredObserver.getInstance().statusUpdate();
            }
        }
    }

    private class DeliveredNotification implements Runnable{

		private long[] array;

		public DeliveredNotification(long[] array){
			this.array=array;
		}

		@Override
		public void run() {
			// An empty ID array shows no notification.
			if(array.length>0){
                NotificationHelper notificationHelper = new NotificationHelper(getBaseContext(),handler);
                ArrayList<MessageBean> tempMessages = TempMessage.getMessages(getBaseContext(), array);
                notificationHelper.deliveredNotify(tempMessages);
            }
		}
	}

    /**
     * Registers one IM at "<type>.<service>" and, on success, stores it as registered. It then
     * loads the roster entries already under that gateway and sends an empty IQ. A failed
     * registration is only logged; registrationIM has already broadcast the result.
     */
    private class RegisteredIM implements Runnable{

        private IMBean imBean;

        public RegisteredIM(IMBean imBean){
            this.imBean=imBean;
        }

        @Override
        public void run() {
            String gateway=imBean.getType().name().concat(".").concat(mXMPPConnection.getServiceName());
            if(registrationIM(imBean.getLogin(),imBean.getPassword(),gateway,imBean.getType())) {
                imBean.setRegistered(true);
                IMBean.insert(getBaseContext(), imBean);
                // Entries that the gateway pushed before the IM was stored were skipped: load them now.
                List<String> entries = new ArrayList<>();
                for (RosterEntry entry : mRoster.getEntries())
                    if (entry.getUser().endsWith("@".concat(gateway)))
                        entries.add(entry.getUser());
                new Thread(new LoadContactListData(getBaseContext(), entries)).start();
                sendEmptyPacket();
            }else debug(DEBUG,":Can not registraion this IM "+imBean.toString());
        }
    }

    /**
     * Resends a stored message to the first roster entry whose local part equals the stored
     * address. The message asks for a receipt, and its row becomes outbox or, if sending throws,
     * not sent. If no entry matches, nothing changes and no observer is notified.
     */
    private class ResendMessage implements Runnable{

        private long id;

        public ResendMessage(long id){
            this.id=id;
        }

        @Override
        public void run() {

            MessageBean messageBean= MessageBean.getMessageBeanByID(getBaseContext(), id);
            if(messageBean==null) return;

            String to=messageBean.getAddress();

            for (RosterEntry rosterEntry : mRoster.getEntries()) {
                String uin = rosterEntry.getUser();
                String[] data = uin.split("@");
                if(data[0].equals(to)){
                    final Message msg = new Message(uin, Message.Type.chat);
                    msg.setFrom(mXMPPConnection.getUser());
                    msg.setBody(messageBean.getBody());

                    DeliveryReceiptRequest receiptRequest = new DeliveryReceiptRequest();
                    msg.addExtension(receiptRequest);

                    MessageType messageType = null;
                    try {
                        mXMPPConnection.sendPacket(msg);
                        messageType = MessageType.MESSAGE_TYPE_OUTBOX;
                    } catch (Exception e) {
                        messageType = MessageType.MESSAGE_TYPE_NOT_SEND;
                    }
                    messageBean.setType(messageType);
                    MessageBean.update(getBaseContext(), messageBean);
                    MessageObserver.getInstance().sent(to);
                    break;
                }

            }
        }
    }

    /**
     * Runs after an inbound phone message is inserted. It records the simple message copy and
     * notifies message observers with the formatted number.
     */
    private class DoAfterInsert implements Runnable{

        private String phonenumber;
        private String body;
        private long date;

        public DoAfterInsert(String phonenumber,String body,long date) {
            this.phonenumber=phonenumber;
            this.body=body;
            this.date=date;
        }

        @Override
        public void run() {
            SimpleMessageBean.insert(getBaseContext(), phonenumber, body, date, MessageSource.internal);
            MessageObserver.getInstance().received(phonenumber);
            debug(DEBUG, "Got text [" + body + "] from [" + phonenumber + "]");
        }
    }

    /**
     * Tells the server which status-list entries were processed, by sending "status.received" with
     * the last ID, phone number and auth on a RequestThread.
     */
    private void sendProcessedIDS(StatusListBean statusListBean) {
        JSONObject json=new JSONObject();
        try {
            PreferencesStorage prefs=PreferencesStorage.getInstance(getBaseContext());
            json.put("action","status.received");
            json.put("phonenumber", prefs.getPhoneNumber());
            json.put("auth", prefs.getAuth());
            json.put("lastid", statusListBean.getLastID());
            RequestThread requestThread=new RequestThread(json.toString(),getBaseContext());
            requestThread.start();
        } catch (JSONException e) {
            debug(DEBUG, "StatusInitRunnable "+e.getMessage());
        }
    }

    /**
     * Sends a stored message to an app user as a normal message to "<phone>@<service>". The phone
     * number comes from the local contact after UserBean.initContact. If the contact, its phone
     * number or the message is missing, nothing is sent.
     */
    private class SendMessageToResident implements Runnable{

        private long message_id;
        private long contact_id;

        public SendMessageToResident(long message_id,long contact_id){
            this.message_id=message_id;
            this.contact_id=contact_id;
        }

        @Override
        public void run() {
            ContactBean contactBean= LocalContactManager.getContactByID(getBaseContext(),contact_id);
            String to=null;
            if(contactBean!=null) {
                UserBean.initContact(getBaseContext(),contactBean);
                to=contactBean.getUserphonenumber();
            }

            MessageBean mb=MessageBean.getMessageBeanByID(getBaseContext(),message_id);
            if(mb!=null && to!=null) {
                String body = mb.getBody();
                to=to.concat("@").concat(mXMPPConnection.getServiceName());
                final Message msg = new Message(to, Message.Type.normal);
                msg.setFrom(mXMPPConnection.getUser());
                msg.setBody(body);

                DeliveryReceiptRequest receiptRequest = new DeliveryReceiptRequest();
                msg.addExtension(receiptRequest);

                // The receipt mapping and the outbox state are stored before sending, so that a
                // quick receipt finds them.
                mb.setType(MessageType.MESSAGE_TYPE_OUTBOX);
                TempMessage tempMessage=new TempMessage(message_id,msg.getPacketID());
                TempMessage.insert(getBaseContext(),tempMessage);
                MessageBean.updateExternal(getBaseContext(), mb);
                try {
                    mXMPPConnection.sendPacket(msg);
                } catch (Exception e) {
                    mb.setType(MessageType.MESSAGE_TYPE_NOT_SEND);
                    MessageBean.updateExternal(getBaseContext(), mb);
                }
                // Observers are refreshed whether the send succeeded or the message was marked not
                // sent.
                StatusDeliveredObserver.getInstance().statusUpdate(true);

                debug(DEBUG, "SendMessageToResident receipt= " + msg.getPacketID());
            }
        }
    }

    private class UpdateMessageStatusByReceipt implements Runnable{

        private String mReceiptID;

        public UpdateMessageStatusByReceipt(String receiptID){
            this.mReceiptID=receiptID;
        }

        @Override
        public void run() {
            // A receipt ID that maps to a local message, as for sends to residents, updates that
            // message. The temp mapping is deleted only if a row actually changed. An ID of 0
            // means no mapping, and the receipt ID is then matched against the packet ID stored
            // with chat messages by SendMessage.
            long local_id=TempMessage.getMessageIdByReceipt(getBaseContext(),mReceiptID);

            if(local_id!=0) {
                int count = DataBaseHandler.getInstance(getBaseContext()).messageTypeUpdate(new long[]{local_id}, MessageType.MESSAGE_TYPE_SENT);
                if (count > 0)
                    TempMessage.delete(getBaseContext(), mReceiptID);
            }else try{
                DataBaseHandler.getInstance(getBaseContext()).messageTypeUpdate(mReceiptID, MessageType.MESSAGE_TYPE_SENT);
                StatusDeliveredObserver.getInstance().statusUpdate();
                } catch (Exception e){
                    Log.v("джигурда","ошибка");
                }
        }
    }

    /**
     * Read by StatusInitRunnable to decide whether delivery alerts are shown.
     */
    public static boolean isUserInMessageListActivity() {
        return isUserInMessageListActivity;
    }

    public static void setUserInMessageListActivity(boolean userInMessageListActivity) {
        isUserInMessageListActivity = userInMessageListActivity;
    }

}
