package ru.garvetor.mysender;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Arrays;

import ru.garvetor.mysender.DataManagement.DataBaseHandler;
import ru.garvetor.mysender.DataManagement.HelperFactory;
import ru.garvetor.mysender.DataManagement.LocalContactManager;
import ru.garvetor.mysender.DataManagement.OrmDB;
import ru.garvetor.mysender.beans.BindingContactBean;
import ru.garvetor.mysender.beans.ContactBean;
import ru.garvetor.mysender.beans.ConversationBean;
import ru.garvetor.mysender.beans.UserBean;
import ru.garvetor.mysender.enums.ContactDataTypes;
import ru.garvetor.mysender.parsers.ContactManager;
import ru.garvetor.mysender.services.AddressBookSyncService;
import ru.garvetor.mysender.services.SyncService;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The address book backed up at the first start, find friends, and the background sync. */
public class ContactBackupTest extends AppTestBase {

    private Application app;
    private ContentResolver resolver;

    @Before
    public void setUpContacts() throws Exception {
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        // Registers a fresh provider with no SMS threads, so each test starts with an empty
        // address book and no threads left by an earlier test.
        ContactsTestProvider.install();
        // the address-book caches live as long as the process; each test has a new address book
        for (String name : new String[]{"mContactsCache", "mContactsPhoneCache"}) {
            // The fields are read as statics (set on null), so they outlive a test unless they are
            // cleared here.
            Field field = LocalContactManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** At a first start the import dialog's yes uploads the address book and imports the SMS threads. */
    @Test
    public void firstStartUploadsTheAddressBook() throws Exception {
        // Thread 1's canonical address matches Анна's number once formatting is ignored, so that
        // thread gets her contact id. Thread 2's number is in no contact.
        ContactsTestProvider.install("+79160000001", "+79160000003");
        long anna = ContactsTestProvider.add(resolver, "Анна", "+7 916 000-00-01");
        ContactsTestProvider.add(resolver, "Борис", "+7 916 000-00-02");
        signIn(newPhoneNumber());
        prefs().isReinitalisation(); // read once by the first launch, the one that registered
        RegistrationActivity activity = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        RegistrationTest.answerImportDialog(AlertDialog.BUTTON_POSITIVE);
        // done when FullUploadContacts has stored the version its contact.set answered (adds 1-2, sets 3-4)
        waitFor(() -> RegistrationTest.next(activity).equals(MainActivity.class.getName()) && prefs().getContactVersion() == 4);
        JSONArray contacts = serverContacts();
        assertEquals(2, contacts.length());
        assertEquals("Анна", contacts.getJSONObject(0).getString("name_first"));
        assertEquals("+7 916 000-00-02", contacts.getJSONObject(1).getJSONArray("phone").getJSONObject(0).getString("mobile"));
        assertEquals("true", post(request("userinfo.get").put("fields", new JSONArray().put("is_user_allows_backup")))
                .getString("is_user_allows_backup"));
        ArrayList<ConversationBean> conversations = DataBaseHandler.getInstance(app).getConversations();
        assertEquals(2, conversations.size());
        // Thread 2 has the later date (2000 against 1000), so it comes first and Анна's thread is
        // second.
        assertEquals(anna, conversations.get(1).getContactID());
        assertEquals("+79160000003", conversations.get(0).getRecipietsID());
    }

    /** Settings' find friends makes the contact whose number is a registered user a row of users. */
    @Test
    public void findFriendsMarksTheRegisteredContact() throws Exception {
        String friend = newPhoneNumber();
        // Registering and linking on the server first makes this number a registered user before
        // the address book is backed up.
        post(new JSONObject().put("action", "register").put("phonenumber", friend));
        post(new JSONObject().put("action", "link").put("phonenumber", friend).put("pin", server.pinFor(friend)));
        // The "+" lets the stored number compare equal to the server's bare number.
        long friendId = ContactsTestProvider.add(resolver, "Друг", "+" + friend);
        ContactsTestProvider.add(resolver, "Сосед", "+7 999 000-00-00");
        String me = newPhoneNumber();
        signIn(me);
        prefs().setFirstStart(false);
        // Contacts the app creates go under this account type, which the raw-contact count below
        // counts.
        AccountManager.get(app).addAccountExplicitly(new Account(me, "ru.garvetor.mysender"), prefs().getAuth(), null);
        // the backup made at the first start
        ContactManager.getInstance(app).sendContact(LocalContactManager.getLocalContactList(app, true), true);
        RegistrationTest.grantPermissions();
        ActivityController<MainActivity> settings = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("data", "settings")).setup();
        MainActivity main = settings.get();
        waitFor(() -> main.findViewById(R.id.findFriends) != null);
        main.findViewById(R.id.findFriends).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // the user leaves the settings while the search waits for the server; it is done all the same
        synchronized (server) {
            waitFor(() -> Thread.getAllStackTraces().values().stream().anyMatch(stack -> Arrays.stream(stack)
                    .anyMatch(call -> call.getClassName().endsWith("$FindFriends"))));
            settings.pause().stop().destroy();
        }
        // Done only when the users are stored, the backup flag is set and the background tasks
        // have finished.
        waitFor(() -> UserBean.getAll(app) != null && prefs().isUserAllowsBackup() && RegistrationTest.tasksDone());

        ArrayList<UserBean> users = UserBean.getAll(app);
        // Only the registered friend becomes a user; Сосед's number is not on the server.
        assertEquals(1, users.size());
        assertEquals(friend, users.get(0).getUserPhonenumber());
        assertEquals(friendId, users.get(0).getContactId());
        Cursor appContacts = resolver.query(ContactsContract.RawContacts.CONTENT_URI, null, "account_type = 'ru.garvetor.mysender'", null, null);
        // Exactly one raw contact is made under the app's account, for the friend alone.
        assertEquals(1, appContacts.getCount());

        // the address book's whole list marks him, as its search does
        MainActivity book = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("data", "address_book")).setup().get();
        ListView list = ((StickyListHeadersListView) book.findViewById(android.R.id.list)).getWrappedList();
        // Two rows: Друг and Сосед.
        waitFor(() -> list.getChildCount() == 2);
        assertEquals("Друг", ((TextView) list.getChildAt(0).findViewById(R.id.contact_name_tw)).getText().toString());
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.status).getVisibility());
        assertEquals(book.getString(R.string.offline), ((TextView) list.getChildAt(0).findViewById(R.id.status)).getText().toString());
    }

    /** A contact added, renamed and deleted in the address book is added, set and deleted on the server. */
    @Test
    public void addressBookChangesReachTheServer() throws Exception {
        signIn(newPhoneNumber());
        prefs().setFirstStart(false);
        long anna = ContactsTestProvider.add(resolver, "Анна", "+7 916 000-00-01");
        // Анна reaches the server through a direct add intent, before any observer exists.
        syncService(new Intent(app, SyncService.class).setAction("action_add_contact").putExtra("contact_id", anna));
        waitFor(() -> serverContacts().length() == 1);

        Field observer = AddressBookSyncService.class.getDeclaredField("ourObserver");
        observer.setAccessible(true);
        // With a stale observer left from an earlier test, the boot path could skip registering a
        // new one.
        observer.set(null, null); // a new process: no observer yet
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)); // BootReceiver starts AddressBookSyncService
        // Delivers the boot broadcast so the receiver can start its service.
        ShadowLooper.idleMainLooper();
        // Runs the AddressBookSyncService started at boot, which must be running before Борис is
        // added.
        startedServices();
        long boris = ContactsTestProvider.add(resolver, "Борис", "+7 916 000-00-02");
        // The insert notified Contacts.CONTENT_URI; this runs whatever services that change
        // started.
        startedServices();
        waitFor(() -> serverContacts().length() == 2);

        ContentValues name = new ContentValues();
        name.put(StructuredName.GIVEN_NAME, "Аня");
        // Updating a data row fires the provider's version trigger, so the contact looks changed.
        resolver.update(ContactsContract.Data.CONTENT_URI, name, "raw_contact_id = ? AND mimetype = ?",
                new String[]{String.valueOf(anna), StructuredName.CONTENT_ITEM_TYPE});
        startedServices();
        waitFor(() -> serverContacts().getJSONObject(0).getString("name_first").equals("Аня"));
        ContentValues number = new ContentValues();
        number.put(Phone.NUMBER, "+7 916 000-00-09");
        resolver.update(ContactsContract.Data.CONTENT_URI, number, "raw_contact_id = ? AND mimetype = ?",
                new String[]{String.valueOf(anna), Phone.CONTENT_ITEM_TYPE});
        startedServices();
        waitFor(() -> serverContacts().getJSONObject(0).getJSONArray("phone").toString().contains("+7 916 000-00-09"));

        resolver.delete(ContactsContract.RawContacts.CONTENT_URI, "_id = ?", new String[]{String.valueOf(boris)});
        startedServices();
        // The binding going to 0 shows that the delete was handled before the server list is
        // checked.
        waitFor(() -> BindingContactBean.getInternalId(app, boris) == 0);
        assertEquals(1, serverContacts().length());
        assertEquals("Аня", serverContacts().getJSONObject(0).getString("name_first"));
    }

    /** A sync with no contact bound yet adds them, and one with none of them left deletes them; a gone contact's edit does nothing. */
    @Test
    public void syncAddsAndDeletesWithNothingInCommon() throws Exception {
        signIn(newPhoneNumber());
        prefs().setFirstStart(false);
        long anna = ContactsTestProvider.add(resolver, "Анна", "+7 916 000-00-01");
        syncService(new Intent(app, SyncService.class).setAction("action_sync_contact"));
        // A non-zero internal id means the sync bound Анна to her server contact.
        waitFor(() -> serverContacts().length() == 1 && BindingContactBean.getInternalId(app, anna) != 0);

        ContactsTestProvider.add(resolver, "Борис", "+7 916 000-00-02");
        // Анна is gone before her edit intent is handled, so the edit must find nothing to send.
        resolver.delete(ContactsContract.RawContacts.CONTENT_URI, "_id = ?", new String[]{String.valueOf(anna)});
        syncService(new Intent(app, SyncService.class).setAction("action_edit_contact").putExtra("contact_id", anna));
        // The service stopping itself with the latest start id means the edit command has
        // finished.
        waitFor(() -> shadowOf(sync.get()).getStopSelfId() == startId);
        syncService(new Intent(app, SyncService.class).setAction("action_sync_contact"));
        // The second sync has no local contact in common with the bound ones: Анна's binding goes
        // and Борис is added.
        waitFor(() -> BindingContactBean.getInternalId(app, anna) == 0 && serverContacts().toString().contains("Борис"));
        assertEquals(1, serverContacts().length());
    }

    /** Server contacts stored again keep one row per phone and uin; a phone lookup with no database finds nothing. */
    @Test
    public void serverContactsStoredTwiceKeepOneRowPerPhone() throws Exception {
        // OrmDB needs the helper set before it has a database to work on.
        HelperFactory.setHelper(app);
        String anna = "{\"id\":5,\"name_first\":\"Аня\",\"phone\":[{\"mobile\":\"+79160000001\"}],\"chat\":[{\"icq\":\"5551004\"}]}";
        // Two passes stand for two syncs storing the same server contact.
        for (int sync = 0; sync < 2; sync++) {
            OrmDB.getInstance().addContacts(new ArrayList<>(Collections.singletonList(ContactBean.parse(new JSONObject(anna)))));
        }
        // Contact 5 keeps one phone row, not one per pass.
        assertEquals(1, OrmDB.getInstance().getContactAccessoriesListByType(5, ContactDataTypes.phone).size());
        assertEquals(5, OrmDB.getInstance().getContactByUIN("5551004").getId());

        HelperFactory.releaseHelper();
        dropSingletons(); // a new OrmDB, over no database
        assertNull(OrmDB.getInstance().getContactByPhone("+79160000001"));
    }

    /** Sending a contact's new avatar leaves the bitmap usable; contacts without phones, or null, are not equal. */
    @Test
    public void avatarSurvivesSendingAndContactsWithoutPhonesCompare() throws Exception {
        ContactBean anna = ContactBean.parse(new JSONObject().put("phone", new JSONArray().put(new JSONObject().put("mobile", "+79160000001"))));
        Bitmap avatar = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        anna.setAvatar(avatar);
        assertTrue(anna.toJsonObject().has("photo"));
        assertFalse(avatar.isRecycled());
        assertFalse(anna.equals(null));
        // A contact parsed with no phone must not equal one that has a phone.
        assertFalse(ContactBean.parse(new JSONObject()).equals(anna));
    }

    private ServiceController<SyncService> sync;
    private int startId;

    /** Delivers an intent to the one SyncService, as the system does with each startService. */
    private void syncService(Intent intent) {
        // One controller is built and created once, so every intent reaches the same service
        // instance, as the system does.
        sync = sync != null ? sync : Robolectric.buildService(SyncService.class, intent).create();
        // Start ids rise from 1, so getStopSelfId can be matched to the latest command.
        sync.withIntent(intent).startCommand(0, ++startId);
    }

    /** Runs the AddressBookSyncService and SyncService intents the app has started since the last call. */
    private void startedServices() {
        // Drains every start queued since the last call; starts for other services are dropped.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(SyncService.class.getName())) {
                syncService(intent);
            } else if (intent.getComponent().getClassName().equals(AddressBookSyncService.class.getName())) {
                // Each AddressBookSyncService start gets a new instance with start id 1.
                Robolectric.buildService(AddressBookSyncService.class, intent).create().startCommand(0, 1);
            }
        }
    }

    private static JSONObject request(String action) throws Exception {
        return new JSONObject().put("action", action).put("phonenumber", prefs().getPhoneNumber()).put("auth", prefs().getAuth());
    }

    private static JSONArray serverContacts() throws Exception {
        JSONArray result = post(request("contact.list")).optJSONArray("result");
        // A missing or non-array "result" reads as an empty list, so the waits see length 0 rather
        // than a null.
        return result == null ? new JSONArray() : result;
    }
}
