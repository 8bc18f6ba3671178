package ru.garvetor.mysender.settings;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Telephony;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Registration;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import ru.garvetor.mysender.AppTestBase;
import ru.garvetor.mysender.MainActivity;
import ru.garvetor.mysender.R;
import ru.garvetor.mysender.RegistrationActivity;
import ru.garvetor.mysender.SettingFragment;
import ru.garvetor.mysender.beans.IMBean;
import ru.garvetor.mysender.enums.LeftMenuItem;
import ru.garvetor.mysender.services.ConnectionService;
import ru.garvetor.mysender.ui.StyledDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings, IM accounts, launch password and rate the app, from the drawer or the launcher. */
public class SettingsTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One service instance across runConnectionService calls, as the system keeps a live service.
     */
    private ServiceController<ConnectionService> service;
    private ActivityController<MainActivity> mainController;
    /**
     * Start ids grow 1, 2, 3... across all starts in a test.
     */
    private int serviceStarts;

    @Test
    public void notificationSwitchesChangeWhatAReceivedSmsPosts() throws Exception {
        signIn(newPhoneNumber());
        prefs().setInitConvList(false);
        MainActivity main = openSettings();
        // Becoming the default SMS app goes through the system dialog; the test only sees the
        // request.
        main.findViewById(R.id.set_default).performClick();
        Intent change = shadowOf(app).getNextStartedActivity();
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, change.getAction());
        assertEquals(app.getPackageName(), change.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName()); // the system's answer to that request

        // Vibration starts on; this click turns it off.
        main.findViewById(R.id.vibration).performClick();
        receiveSms("79990000001", "first");
        waitFor(() -> notifications().size() == 1);
        // The notification asks for no vibration, and the vibrator was not run.
        assertEquals(0, notifications().get(0).defaults & Notification.DEFAULT_VIBRATE);
        assertEquals(0, vibrator().getMilliseconds());

        main.findViewById(R.id.vibration).performClick();
        main.findViewById(R.id.notifitacion).performClick();
        assertFalse(prefs().isNotificatonEnabled());
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll(); // the user swipes it away
        receiveSms("79990000002", "second");
        // With notifications off, a message still vibrates for 500 ms.
        waitFor(() -> vibrator().getMilliseconds() == 500);
        // the unseen-message loader, had it been started, has run once this marker passes the serial executor
        FutureTask<Void> loadersDone = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(loadersDone);
        loadersDone.get();
        // Lets anything already posted to the main looper run, so a late notification would show.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(0, notifications().size());
    }

    @Test
    public void settingsPagesShowTheirMenuItemsAndThemesRestartWithThatTheme() throws Exception {
        signIn(newPhoneNumber());
        MainActivity main = openSettings();
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
        // The night theme item shows on the first page only.
        assertTrue(nightItemShown(main));
        pager.setCurrentItem(1);
        assertFalse(nightItemShown(main));
        // a tap on the IM list's header is no item click
        ListView ims = (ListView) pager.findViewById(android.R.id.list);
        // Row 0 is the list header; a tap on it must open nothing.
        tap(ims, ims.getChildAt(0));
        // Past the tap and long-press timeouts, so any delayed click would have fired.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // the IM page's add item opens the list of IMs to add
        Menu menu = ((Toolbar) main.findViewById(R.id.action_bar)).getMenu();
        assertTrue(menu.findItem(R.id.add_im).isVisible());
        shadowOf(main).clickMenuItem(R.id.add_im);
        // The dialog fragment is committed on the looper, so it exists only after idling.
        ShadowLooper.idleMainLooper();
        assertTrue(settingsDialog(main, "chooseIM").isVisible());
        settingsDialog(main, "chooseIM").dismiss();
        pager.setCurrentItem(0);
        assertTrue(nightItemShown(main));
        assertFalse(menu.findItem(R.id.add_im).isVisible());

        // A theme change asks for confirmation, then finishes and restarts the activity.
        main.findViewById(R.id.choose_red_theme).performClick();
        confirm();
        assertTrue(main.isFinishing());
        // The restarted activity is built from the intent it started, as the system would.
        MainActivity red = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals(R.style.Theme_Red, (int) shadowOf(red).callGetThemeResId());

        assertTrue(nightItemShown(red));
        shadowOf(red).clickMenuItem(R.id.night_theme_item);
        confirm();
        MainActivity night = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals(R.style.Theme_Night, (int) shadowOf(night).callGetThemeResId());
    }

    @Test
    public void imAddedThroughTheDialogReachesTheGatewayIsListedAndRemovedAgain() throws Exception {
        startGateway();
        String phone = newPhoneNumber();
        signIn(phone);
        MainActivity main = openSettings();
        // Runs the starts queued so far, including the connect after sign-in.
        runConnectionService();
        // the service is logged in once it has armed its ping alarm
        waitFor(() -> shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().stream()
                .anyMatch(alarm -> alarm.interval == AlarmManager.INTERVAL_FIFTEEN_MINUTES));
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
        pager.setCurrentItem(1);
        ListView list = (ListView) pager.findViewById(android.R.id.list);
        // Row 0 is the header; the ICQ row is row 1.
        waitFor(() -> list.getChildCount() > 1);
        assertEquals("ICQ", rowText(list, 1, android.R.id.text1));

        shadowOf(list).performItemClick(1);
        ShadowLooper.idleMainLooper();
        View dialog = settingsDialog(main, "addIM").getView();
        ((EditText) dialog.findViewById(R.id.field1)).setText("12345");
        ((EditText) dialog.findViewById(R.id.field2)).setText("secret");
        dialog.findViewById(R.id.done).performClick();
        // Adding the account is only a service start until the service runs it.
        runConnectionService();
        waitFor(() -> "12345".equals(rowText(list, 1, android.R.id.text1)));
        assertEquals("ICQ", rowText(list, 1, android.R.id.text2));
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.error_title).getVisibility());
        // The gateway holds the new login, not just the local list.
        assertEquals("12345", gatewayLogin(phone, "icq"));

        IMBean.setNeenReAuth(app, IMBean.Type.icq, true); // the gateway asked to log in again
        // An auth error reopens the add dialog with the login filled in and the error shown.
        app.sendBroadcast(new Intent("im_auth_error").putExtra("IM_TYPE", "icq").putExtra("error_text", "Неверный пароль"));
        ShadowLooper.idleMainLooper();
        View reAuth = settingsDialog(main, "addIM").getView();
        assertEquals("12345", ((EditText) reAuth.findViewById(R.id.field1)).getText().toString());
        assertEquals("Неверный пароль", ((TextView) reAuth.findViewById(R.id.error_title)).getText().toString());
        reAuth.findViewById(R.id.cancel).performClick();
        ShadowLooper.idleMainLooper();
        // Cancelling the re-login leaves the error on the row.
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.error_title).getVisibility());
        assertEquals(app.getString(R.string.im_auth_error_setting), rowText(list, 1, R.id.error_title));

        // true means the long-click was taken; it opens the menu that has remove.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 0));
        ShadowLooper.idleMainLooper();
        main.getWindow().getDecorView().findViewById(R.id.remove).performClick();
        runConnectionService();
        waitFor(() -> "ICQ".equals(rowText(list, 1, android.R.id.text1)));
        assertEquals(View.GONE, list.getChildAt(1).findViewById(android.R.id.text2).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.imageButtonAddOrDeleteIM).getVisibility());
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.error_title).getVisibility());
        // null: the gateway holds no login after removal.
        assertNull(gatewayLogin(phone, "icq"));
        // Destroyed so its connection ends with the test.
        service.destroy();
    }

    @Test
    public void imChoiceDialogOutlivesATurnOfTheScreen() throws Exception {
        signIn(newPhoneNumber());
        launchMain();
        // A second activity opened straight on settings, apart from the one launchMain made.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra(MainActivity.DATA, LeftMenuItem.settings.name())).setup();
        ShadowLooper.idleMainLooper();
        ((ViewPager) controller.get().findViewById(R.id.viewpager)).setCurrentItem(1);
        shadowOf(controller.get()).clickMenuItem(R.id.add_im);
        ShadowLooper.idleMainLooper();
        assertTrue(settingsDialog(controller.get(), "chooseIM").isVisible());
        controller.recreate();
        ShadowLooper.idleMainLooper();
        // The settings fragment comes back resumed with the recreated activity.
        assertTrue(controller.get().getSupportFragmentManager().findFragmentByTag(LeftMenuItem.settings.name()).isResumed());
    }

    @Test
    public void passwordSavedOnThePasswordScreenTurnsProtectionOn() throws Exception {
        signIn(newPhoneNumber());
        MainActivity main = launchMain();
        SettingFragment setting = new SettingFragment();
        // commitNow attaches the fragment at once, so its view exists below.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, setting).commitNow();
        // Protection is switched on before the passwords are typed.
        setting.getView().findViewById(R.id.setting_activity_isPassw).performClick();
        ((EditText) setting.getView().findViewById(R.id.setting_activity_passw)).setText("2468");
        ((EditText) setting.getView().findViewById(R.id.setting_activity_confirm_passw)).setText("2468");
        setting.getView().findViewById(R.id.setting_activity_save_button).performClick();
        assertEquals("2468", prefs().getPassw());
        assertTrue(prefs().isPassw());
    }

    @Test
    public void launchPasswordIsAskedAndOnlyTheRightOneOpensMainActivity() throws Exception {
        signIn(newPhoneNumber());
        prefs().setInitConvList(false);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        MainActivity main = openSettings();
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        View askOnLaunch = main.findViewById(R.id.request_for_input);
        // Asking on launch can only be turned on once a password is set.
        assertFalse(askOnLaunch.isEnabled());
        main.findViewById(R.id.set_password).performClick();
        ShadowLooper.idleMainLooper();
        View dialog = settingsDialog(main, "passw").getView();
        ((EditText) dialog.findViewById(R.id.passw)).setText("2468");
        ((EditText) dialog.findViewById(R.id.confirm_passw)).setText("2468");
        dialog.findViewById(R.id.success).performClick();
        assertTrue(askOnLaunch.isEnabled());
        askOnLaunch.performClick();

        receiveSms("79990000003", "secret text");
        waitFor(() -> notifications().size() == 1);
        // With launch protection, the notification shows a count, not the message text.
        assertEquals("1 новое сообщение", shadowOf(notifications().get(0)).getContentText().toString());

        // The launcher asks for the password before anything else opens.
        RegistrationActivity launcher = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.password_edit) != null);
        enterLaunchPassword("1357");
        assertEquals(app.getString(R.string.wrong_password), ShadowToast.getTextOfLatestToast());
        // A wrong password starts nothing and leaves the launcher open.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(launcher.isFinishing());
        enterLaunchPassword("2468");
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void builtDialogShowsItsTextsAndButtonsAndDialogsOutliveARecreatedScreen() throws Exception {
        signIn(newPhoneNumber());
        MainActivity main = openSettings();
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.set_password).performClick(); // its dialog stays open, as does this built one
        boolean[] saved = {false};
        StyledDialog styled = new StyledDialog.Builder(main).setTitle(R.string.set_password).setMessage("2468")
                .setPositiveButton(R.string.save, v -> saved[0] = true).setNegativeButton(R.string.cancel, null).create();
        styled.show(main.getSupportFragmentManager(), "styled");
        ShadowLooper.idleMainLooper();
        View view = styled.getView();
        assertEquals(app.getString(R.string.set_password), ((TextView) view.findViewById(R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, view.findViewById(R.id.header).getVisibility());
        assertEquals("2468", ((TextView) view.findViewById(R.id.message)).getText().toString());
        assertEquals(app.getString(R.string.cancel), ((TextView) view.findViewById(R.id.negative)).getText().toString());
        view.findViewById(R.id.positive).performClick();
        assertTrue(saved[0]);

        // re-created by the system, as after a change of language: the settings come back with their pages
        main.getIntent().removeExtra(MainActivity.DATA); // as the launcher starts it, with no section asked for
        // mainController is the one launchMain made for this activity.
        main = mainController.recreate().get();
        ShadowLooper.idleMainLooper();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("styled") instanceof StyledDialog);
        assertEquals(3, ((ViewPager) main.findViewById(R.id.viewpager)).getAdapter().getCount());
    }

    @Test
    public void rateMailAndAgreementOpenTheirPages() throws Exception {
        signIn(newPhoneNumber());
        MainActivity main = launchMain();
        // Drawer positions are the LeftMenuItem ordinals.
        shadowOf((ListView) main.findViewById(R.id.left_drawer)).performItemClick(LeftMenuItem.like_me.ordinal());
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=ru.garvetor.mysender", store.getDataString());
        // The store item leaves the current section, so the title stays.
        assertEquals(app.getString(R.string.conversation), main.getSupportActionBar().getTitle().toString());

        shadowOf((ListView) main.findViewById(R.id.left_drawer)).performItemClick(LeftMenuItem.settings.ordinal());
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.support).performClick();
        // The mail intent is wrapped in a chooser, inside EXTRA_INTENT.
        Intent mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The "@" of the address is encoded as %40.
        assertEquals("mailto:support%40company.example", mail.getDataString());
        main.findViewById(R.id.user_agreement).performClick();
        assertEquals("http://company.example/agreement_m.html", shadowOf(app).getNextStartedActivity().getDataString());
    }

    private MainActivity launchMain() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.RECEIVE_SMS, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CALL_PHONE,
                Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_PHONE_STATE);
        // The conversations section, as opened from the launcher.
        Intent intent = new Intent(app, MainActivity.class).putExtra(MainActivity.DATA, LeftMenuItem.conversations.name());
        mainController = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return mainController.get();
    }

    private MainActivity openSettings() {
        MainActivity main = launchMain();
        shadowOf((ListView) main.findViewById(R.id.left_drawer)).performItemClick(LeftMenuItem.settings.ordinal());
        ShadowLooper.idleMainLooper();
        return main;
    }

    private static DialogFragment settingsDialog(MainActivity main, String tag) {
        // The settings dialogs are children of the settings fragment, which carries the section
        // name as its tag.
        Fragment tabs = main.getSupportFragmentManager().findFragmentByTag(LeftMenuItem.settings.name());
        return (DialogFragment) tabs.getChildFragmentManager().findFragmentByTag(tag);
    }

    private static boolean nightItemShown(MainActivity main) {
        // Menu updates apply on the looper, so it is idled before reading visibility.
        ShadowLooper.idleMainLooper();
        return ((Toolbar) main.findViewById(R.id.action_bar)).getMenu().findItem(R.id.night_theme_item).isVisible();
    }

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** A finger's tap on the row, as the list gets it. */
    private static void tap(ListView list, View row) {
        long now = SystemClock.uptimeMillis();
        // y is in the list's coordinates: the row's top plus half its height.
        float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Down and up at one point 50 ms apart: a short tap, not a long press or move.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static String rowText(ListView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    private void enterLaunchPassword(String password) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.password_edit)).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Runs the ConnectionService starts that the app made, in order, in one service as the system would. */
    private void runConnectionService() {
        Intent intent;
        // Drains the queue; starts of other services are dropped.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(ConnectionService.class.getName())) {
                // Created once; later starts go to the same live service.
                if (service == null) {
                    service = Robolectric.buildService(ConnectionService.class, intent).create();
                }
                service.withIntent(intent).startCommand(0, ++serviceStarts);
            }
        }
    }

    /** Asks the gateway, as the same user on another resource, which login it holds for him (null: none). */
    private static String gatewayLogin(String phone, String type) throws Exception {
        ConnectionConfiguration config = new ConnectionConfiguration("localhost", 5222);
        // The trust store of the JVM, so TLS to the local gateway is accepted.
        config.setTruststorePath(System.getProperty("javax.net.ssl.trustStore"));
        // No presence is sent, so the probe session does not show as online.
        config.setSendPresence(false);
        XMPPConnection connection = new XMPPConnection(config);
        connection.connect();
        try {
            // Another resource, "probe", so the app's own session is not replaced.
            connection.login(phone, prefs().getAuth(), "probe");
            Registration query = new Registration();
            query.setType(IQ.Type.GET);
            // The gateway component's address, e.g. "icq.localhost".
            query.setTo(type + ".localhost");
            PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(query.getPacketID()));
            connection.sendPacket(query);
            Registration answer = (Registration) collector.nextResult(10000);
            // A "registered" attribute means the gateway holds a login; its username is that
            // login.
            return answer.getAttributes().containsKey("registered") ? answer.getAttributes().get("username") : null;
        } finally {
            connection.disconnect();
        }
    }

    /** Delivers an SMS as the radio does: an SMS-DELIVER PDU (3GPP TS 23.040) with UCS-2 text. */
    private void receiveSms(String from, String body) throws Exception {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // The length byte counts digits, not bytes: 11 for "79990000001".
        pdu.write(new byte[]{0x00, 0x04, (byte) from.length(), (byte) 0x91});
        // An odd digit count is padded with F to fill the last byte.
        String digits = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            // Each byte holds two digits, swapped: "79" becomes 0x97, and the padded "1F" becomes
            // 0xF1.
            pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        pdu.write(new byte[]{0x00, 0x08, 0x52, 0x10, 0x21, 0x21, 0x43, 0x65, 0x00});
        // UTF-16BE takes two bytes a character: "first" is 10 bytes.
        byte[] text = body.getBytes("UTF-16BE");
        // write keeps only the low 8 bits, so a body must stay within 127 characters.
        pdu.write(text.length);
        pdu.write(text);
        app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{pdu.toByteArray()}).putExtra("format", "3gpp"));
    }

    private java.util.List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private org.robolectric.shadows.ShadowVibrator vibrator() {
        return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
    }
}
