package ru.garvetor.mysender;

import android.os.Looper;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;
import java.util.Scanner;
import java.util.concurrent.Callable;

import ru.garvetor.mysender.observers.MessageObserver;
import ru.garvetor.mysender.server.ApiServer;
import ru.garvetor.mysender.server.Gateway;
import ru.garvetor.mysender.utils.PreferencesStorage;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests that run the app against the API replacement (started once per JVM, on a
 * free port) and, where a test needs it, the XMPP server that .ci/run starts on this machine.
 * Each test gets a fresh application: the app's singletons and process-wide caches are dropped.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTestBase {

    protected static ApiServer server;
    private static Gateway gateway;
    private static final Random RANDOM = new Random();

    @Before
    public void setUpApp() throws Exception {
        // Static, so it is started once per JVM and reused by every test.
        if (server == null) {
            server = ApiServer.start(0, "localhost", 5222);
        }
        // Before init, so MessageObserver and the other singletons bind to this test's
        // application.
        dropSingletons();
        MessageObserver.getInstance().init(RuntimeEnvironment.getApplication());
        // Set after the singletons are dropped, because prefs() makes a fresh PreferencesStorage
        // that would not have it.
        prefs().setUrlAPI("http://127.0.0.1:" + server.getPort() + "/");
    }

    /** Also after each test, so that a test class that does not use this base starts afresh too. */
    @After
    public void dropSingletons() throws Exception {
        // a request still running would bring the singletons back with this test's context
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("RequestThread".equals(thread.getName())) {
                // Waits at most 10 s per thread; a thread still running after that is left alone.
                thread.join(10000);
            }
        }
        // Each entry is a static field reached by name; renaming a field makes getDeclaredField
        // throw and fails every test.
        for (String[] singleton : new String[][]{
                {"ru.garvetor.mysender.utils.PreferencesStorage", "mInstanse"},
                {"ru.garvetor.mysender.DataManagement.DataBaseHandler", "dbh"},
                {"ru.garvetor.mysender.DataManagement.ContentDataProvider", "mInstance"},
                {"ru.garvetor.mysender.DataManagement.OrmDB", "mInstance"},
                {"ru.garvetor.mysender.parsers.ContactManager", "mInstance"},
                {"ru.garvetor.mysender.observers.MessageObserver", "mInstance"},
                {"ru.garvetor.mysender.observers.StatusDeliveredObserver", "mInstance"},
                {"ru.garvetor.mysender.observers.StatusContactObserver", "mInstance"},
                {"ru.garvetor.mysender.observers.BalanceObserver", "mInstance"},
                {"ru.garvetor.mysender.observers.ImageLoadObserver", "mInstance"},
                {"ru.garvetor.mysender.observers.ImageAlbumLoadObserver", "mInstance"},
                {"ru.garvetor.mysender.beans.ImageBean$ImageUpdateObserver", "mInstance"},
                {"ru.garvetor.mysender.DataManagement.LocalContactManager", "mContactsPhoneCache"},
                {"ru.garvetor.mysender.DataManagement.LocalContactManager", "mContactsCache"},
                {"ru.garvetor.mysender.MainActivity", "lastLeftMenuItem"},
                {"com.j256.ormlite.android.apptools.OpenHelperManager", "helper"}}) {
            Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        // Reset together with helper, so the count matches the dropped helper.
        Field count = OpenHelperManager.class.getDeclaredField("instanceCount");
        count.setAccessible(true);
        count.setInt(null, 0);
    }

    /** The IM gateway stand-in, connected to prosody once per JVM (one connection per domain). */
    protected static void startGateway() throws Exception {
        if (gateway == null) {
            // Static, so one gateway serves every test in the JVM.
            gateway = Gateway.start("127.0.0.1", 5347, "gateway-secret", "localhost");
        }
    }

    protected static PreferencesStorage prefs() {
        return PreferencesStorage.getInstance(RuntimeEnvironment.getApplication());
    }

    /** A phone number no other test uses (the XMPP server keeps its accounts for the whole run). */
    protected static String newPhoneNumber() {
        // Gives "7916" plus 1000000..9999999, e.g. 79161234567. The number is random, not checked
        // against earlier ones.
        return "7916" + (1000000 + RANDOM.nextInt(9000000));
    }

    /** One call to the API replacement, as the app makes it. */
    protected static JSONObject post(JSONObject request) throws Exception {
        // Posts to the URL in prefs, so setUpApp must have run first.
        HttpURLConnection connection = (HttpURLConnection) new URL(prefs().getUrlAPI()).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.getOutputStream().write(request.toString().getBytes("UTF-8"));
        // The "\\A" delimiter reads the whole body as one token; an empty body makes next throw.
        Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
        return new JSONObject(scanner.next());
    }

    /** Registers the number on the API replacement and stores it, signed in, as the app's user. */
    protected static void signIn(String phone) throws Exception {
        // The order matters: register, then link with the server's pin to get auth, then auth to
        // get the URLs.
        post(new JSONObject().put("action", "register").put("phonenumber", phone));
        String auth = post(new JSONObject().put("action", "link").put("phonenumber", phone)
                .put("pin", server.pinFor(phone))).getString("auth");
        JSONObject ok = post(new JSONObject().put("action", "auth").put("phonenumber", phone).put("auth", auth));
        prefs().setPhoneNumber(phone);
        prefs().setAuth(auth);
        prefs().setUrlXMPP(ok.getString("url-xmpp"));
        prefs().setUrlPhotoUpload(ok.getString("url-photoupload"));
        // session may be missing from the answer; optString does not throw then.
        prefs().setSession(ok.optString("session"));
    }

    /** Runs the main looper (and so the app's handlers) until the condition holds, for at most 40 s. */
    /** A Smack session of the user on that resource, as another device of his. */
    protected static XMPPConnection login(String user, String password, String resource) throws Exception {
        ConnectionConfiguration config = new ConnectionConfiguration("localhost", 5222);
        // Takes the truststore from the system property, so TLS to the local server can be
        // checked.
        config.setTruststorePath(System.getProperty("javax.net.ssl.trustStore"));
        // No reconnection, so a closed session stays closed and cannot reconnect during later
        // tests.
        config.setReconnectionAllowed(false);
        XMPPConnection connection = new XMPPConnection(config);
        connection.connect();
        connection.login(user, password, resource);
        return connection;
    }

    /**
     * Checks the condition after each idle, so one that already holds returns at once; otherwise
     * it throws AssertionError after 40 s.
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 40000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in 40 s");
            }
            Thread.sleep(50);
            // The looper is paused, so its clock is moved on 50 ms to let delayed messages run.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        }
    }
}
