package ru.garvetor.mysender;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import com.android.internal.telephony.GsmAlphabet;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import ru.garvetor.mysender.enums.Errors;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The presentation, registration with its pin and sign-in, from the launcher. */
public class RegistrationTest extends AppTestBase {

    /** Number and agreement, register, the pin from the SMS, link, clearpin, auth, the account, InitialSync, MainActivity. */
    @Test
    public void registersWithThePinFromTheSms() throws Exception {
        // Each test takes a fresh number, so the server has no earlier registration or pin for it.
        String phone = newPhoneNumber();
        RegistrationActivity activity = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        // The registration form is only usable once frame1 is visible.
        waitFor(() -> shown(activity, R.id.frame1));
        ((EditText) activity.findViewById(R.id.phonenumber)).setText("+" + phone);
        activity.findViewById(R.id.agree_user_agreement).performClick();
        activity.findViewById(R.id.registration).performClick();
        waitFor(() -> shown(activity, R.id.frame2));

        // The sender and the text must match what the app takes a pin from; the next line checks
        // that it filled the code in by itself.
        receiveSms("MySender", server.pinFor(phone));
        assertEquals(server.pinFor(phone), ((EditText) activity.findViewById(R.id.registration_code)).getText().toString());
        activity.findViewById(R.id.confirm).performClick();
        // The negative answer declines the contact import, so the test needs no contacts.
        answerImportDialog(AlertDialog.BUTTON_NEGATIVE);
        // Both conditions are needed: MainActivity can start while InitialSync's tasks are still
        // running.
        waitFor(() -> next(activity).equals(MainActivity.class.getName()) && tasksDone());
        Account[] accounts = AccountManager.get(activity).getAccountsByType("ru.garvetor.mysender");
        // Fails with an index error if no account of this type was added.
        assertEquals(phone, accounts[0].name);
        assertEquals(prefs().getAuth(), AccountManager.get(activity).getPassword(accounts[0]));
        // The server must accept the stored auth, not just the app.
        assertEquals("ok", post(new JSONObject().put("action", "auth").put("phonenumber", phone)
                .put("auth", prefs().getAuth())).getString("status"));
    }

    /** The presentation covers the first registration screen only; its button takes it away. */
    @Test
    public void presentationIsShownOnce() throws Exception {
        RegistrationActivity first = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        Fragment presentation = first.getSupportFragmentManager().findFragmentByTag("presentation");
        presentation.getView().findViewById(R.id.go_to_registration).performClick();
        // The action bar comes back only once the presentation has gone.
        waitFor(() -> first.getSupportActionBar().isShowing());
        assertFalse(presentation.isAdded());

        RegistrationActivity second = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        // The second start must not show the presentation again.
        assertNull(second.getSupportFragmentManager().findFragmentByTag("presentation"));
    }

    /** The screen is turned just after the presentation's button, before the action bar comes back. */
    @Test
    public void presentationButtonThenATurnOfTheScreen() throws Exception {
        ActivityController<RegistrationActivity> controller = Robolectric.buildActivity(RegistrationActivity.class).setup();
        controller.get().findViewById(R.id.go_to_registration).performClick();
        // The recreation falls between the click and the return of the action bar.
        controller.recreate();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(shown(controller.get(), R.id.frame1));
    }

    /** A later start signs in with the stored auth, keeps what auth answers, opens MainActivity. */
    @Test
    public void laterStartSignsInAndOpensMain() throws Exception {
        Robolectric.buildActivity(RegistrationActivity.class).setup();
        signIn(newPhoneNumber());
        prefs().setFirstStart(false);
        // Reset to 0 so that the 10 checked below can only have come from the auth answer.
        prefs().setSMSCOUNT(0);
        RegistrationActivity activity = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        waitFor(() -> next(activity).equals(MainActivity.class.getName()));
        // The auth answer carries these addresses; they point at the test server's port.
        assertEquals("http://127.0.0.1:" + server.getPort() + "/s/", prefs().getUrlShortlink());
        assertEquals("http://127.0.0.1:" + server.getPort() + "/api/", prefs().getUrlAPI());
        assertEquals(10, prefs().getSMSCOUNT());
    }

    /** Error paths of registration and sign-in: an empty number, an invalid one, a wrong pin, a number the server does not know. */
    @Test
    public void refusesEmptyNumberWrongPinAndUnknownNumber() throws Exception {
        String phone = newPhoneNumber();
        RegistrationActivity activity = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        waitFor(() -> shown(activity, R.id.frame1));
        activity.findViewById(R.id.agree_user_agreement).performClick();
        activity.findViewById(R.id.registration).performClick();
        // An empty number is refused with a toast and nothing else; the screen stays on frame1.
        assertEquals(activity.getString(R.string.input_phonenumber), ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.phonenumber)).setText("12345");
        activity.findViewById(R.id.registration).performClick();
        String phoneInvalid = Errors.phonenumber_invalid.getTitle(activity);
        waitFor(() -> phoneInvalid.equals(ShadowToast.getTextOfLatestToast()));
        // A number the app refuses keeps the user on frame1.
        assertTrue(shown(activity, R.id.frame1));

        ((EditText) activity.findViewById(R.id.phonenumber)).setText("+" + phone);
        activity.findViewById(R.id.registration).performClick();
        waitFor(() -> shown(activity, R.id.frame2));
        // Chosen so that it can never equal the real pin.
        String wrong = server.pinFor(phone).equals("0000") ? "1111" : "0000";
        ((EditText) activity.findViewById(R.id.registration_code)).setText(wrong);
        activity.findViewById(R.id.confirm).performClick();
        String pinInvalid = Errors.pin_invalid.getTitle(activity);
        waitFor(() -> pinInvalid.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shown(activity, R.id.frame2));
        // A refused pin must not store any auth.
        assertEquals("", prefs().getAuth());

        // MainActivity with an auth the server does not know goes back to registration.
        prefs().setPhoneNumber(newPhoneNumber());
        // A well-formed auth that this server never issued.
        prefs().setAuth("0123456789abcdef");
        // Granted first, so that MainActivity goes on to sign-in instead of stopping at its
        // permission request.
        grantPermissions();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> main.isFinishing() && next(main).equals(RegistrationActivity.class.getName()));
    }

    static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The class of the activity the given one has started last, or "". */
    static String next(Activity activity) {
        // Peeking leaves the intent in place, so this can be polled repeatedly.
        Intent intent = shadowOf(activity).peekNextStartedActivity();
        return intent == null ? "" : intent.getComponent().getClassName();
    }

    /** The user granted what the app asks for (MainActivity asks at its first start). */
    static void grantPermissions() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Grants every permission the manifest requests.
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
    }

    /** No AsyncTask of the app is still running (it would outlive the test's application). */
    static boolean tasksDone() {
        // Only tasks being executed are counted; queued ones are not.
        return ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0;
    }

    /** Waits for InitialSync's "import contacts?" dialog and answers it. */
    static void answerImportDialog(int button) throws Exception {
        String message = RuntimeEnvironment.getApplication().getString(R.string.reg_import_contact_title1);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        // Called once the dialog's message shows that it is the import question.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    }

    /** An SMS_RECEIVED broadcast with one 7-bit GSM deliver PDU, as the phone's telephony sends it. */
    private static void receiveSms(String from, String body) throws Exception {
        // For "MySender" the first byte is 8, followed by 7 packed bytes.
        byte[] sender = GsmAlphabet.stringToGsm7BitPacked(from); // septet count, then the septets
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // no SMSC, SMS-DELIVER, an alphanumeric sender; then protocol 0, 7-bit text, time stamp, the text
        pdu.writeBytes(new byte[]{0, 4, (byte) ((from.length() * 7 + 3) / 4), (byte) 0xD0});
        // The septet count byte is skipped, because the address field already carries its length.
        pdu.write(sender, 1, sender.length - 1);
        // Protocol 0 and coding 0 (7-bit), then the seven time stamp bytes.
        pdu.writeBytes(new byte[]{0, 0, 0x52, 0x10, 0x10, 0x21, 0x43, 0x65, 0x00});
        // Here the leading septet count is kept, since it serves as the user data length.
        pdu.writeBytes(GsmAlphabet.stringToGsm7BitPacked(body));
        // The receiver takes it only from a holder of BROADCAST_SMS, the phone's telephony.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.BROADCAST_SMS);
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu.toByteArray()}), null);
        // The receiver runs on the main looper; without idling it, the pin would never arrive.
        ShadowLooper.idleMainLooper();
    }
}
