package ru.garvetor.mysender.contact;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import ru.garvetor.mysender.AppTestBase;
import ru.garvetor.mysender.ContactsTestProvider;

import ru.garvetor.mysender.MainActivity;
import ru.garvetor.mysender.MessageListActivity;
import ru.garvetor.mysender.R;
import ru.garvetor.mysender.DataManagement.ContentDataProvider;
import ru.garvetor.mysender.beans.ContactAccessoriesBean;
import ru.garvetor.mysender.beans.ContactBean;
import ru.garvetor.mysender.beans.IMBean;
import ru.garvetor.mysender.beans.IMContactBean;
import ru.garvetor.mysender.enums.ContactDataTypes;
import ru.garvetor.mysender.enums.LeftMenuItem;
import ru.garvetor.mysender.observers.StatusContactObserver;
import ru.garvetor.mysender.services.SyncService;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The contacts section, a contact's details, the IM contact lists and the invite with its contact
 * picker, each started as the program starts it, over contacts in a stand-in contacts provider.
 */
public class ContactsTest extends AppTestBase {

    @Before
    public void setUpContacts() throws Exception {
        // Installed before sign-in and before any screen queries contacts, so every read goes to
        // this provider.
        ContactsTestProvider.install();
        Application app = RuntimeEnvironment.getApplication();
        // All permissions the manifest asks for are granted, so the screens go straight to their
        // lists instead of asking.
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        signIn(newPhoneNumber());
    }

    /** Adds a contact as a contacts app does: a raw contact, its name and its phones. */
    private static long addContact(String first, String last, String... phones) throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // A raw contact with no account, as a local phone contact is stored.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());
        // Back reference 0 is the raw contact inserted by the first operation; every data row
        // hangs off it.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.DISPLAY_NAME, first + " " + last)
                .withValue(StructuredName.GIVEN_NAME, first)
                .withValue(StructuredName.FAMILY_NAME, last).build());
        // With no phones, the contact has a name only, which the address book leaves out ("Carl
        // Nophone" below).
        for (String phone : phones) {
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                    .withValue(Phone.NUMBER, phone)
                    .withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
        }
        // The raw contact's id; the tests compare it with the contact ids the screens pass on.
        return Long.parseLong(RuntimeEnvironment.getApplication().getContentResolver()
                .applyBatch(ContactsContract.AUTHORITY, ops)[0].uri.getLastPathSegment());
    }

    private static MainActivity openSection(LeftMenuItem item) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(MainActivity.DATA, item.name());
        // setup() takes the activity through create, start and resume, as a launch does.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** The texts of the views with the given id in the rows the list shows. */
    private static List<String> rows(ViewGroup list, int id) {
        List<String> texts = new ArrayList<>();
        // Only the rows laid out now, not every adapter item, so the checks see what the screen
        // shows.
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    private static ListView addressBook(Activity activity) {
        // The sticky-header view wraps a plain ListView; rows and item clicks go through that one.
        return ((StickyListHeadersListView) activity.findViewById(android.R.id.list)).getWrappedList();
    }

    private static void waitForRows(final ViewGroup list, final int id, final String... texts) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Order and number of rows must match exactly, not just contain the texts.
                return rows(list, id).equals(Arrays.asList(texts));
            }
        });
    }

    private static void waitForToast(final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /** Types the query into the search field of the action bar. */
    private static void search(Activity activity, String query) {
        MenuItem search = ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu().findItem(R.id.search);
        // The action view must be expanded first; setQuery with submit false filters as typing
        // does.
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery(query, false);
    }

    /** The next service started is SyncService with the action for the contact. */
    private static void assertSync(String action, long id) {
        Intent sync = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Other services started meanwhile are skipped until SyncService is reached.
        while (!sync.getComponent().getClassName().equals(SyncService.class.getName())) {
            sync = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        assertEquals(action, sync.getAction());
        // The default 0 never equals an added contact's id, so a missing extra fails.
        assertEquals(id, sync.getLongExtra("contact_id", 0));
    }

    @Test
    public void addressBookShowsFiltersAndAddsContacts() throws Exception {
        addContact("Boris", "Ivanov", "+7 916 200-00-01", "+7 916 200-00-02");
        addContact("Anna", "Petrova", "+7 916 100-00-01");
        addContact("Carl", "Nophone");
        MainActivity main = openSection(LeftMenuItem.address_book);

        ListView list = addressBook(main);
        // Sorted by name, and the contact without phones is not listed.
        waitForRows(list, R.id.contact_name_tw, "Anna Petrova", "Boris Ivanov");
        // A lower-case part of the family name is enough to match.
        search(main, "iva");
        waitForRows(list, R.id.contact_name_tw, "Boris Ivanov");

        shadowOf(main).clickMenuItem(R.id.add_contact);
        Intent insert = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        // What the system editor saves and returns.
        long id = addContact("Dora", "Sidorova", "+7 916 300-00-01");
        shadowOf(main).receiveResult(insert, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id)));
        assertSync("action_add_contact", id);
    }

    @Test
    public void contactOpensItsDetailsToEditAndDelete() throws Exception {
        long id = addContact("Anna", "Petrova", "+7 916 100-00-01");
        MainActivity main = openSection(LeftMenuItem.address_book);
        ListView list = addressBook(main);
        waitForRows(list, R.id.contact_name_tw, "Anna Petrova");
        // Item click at position 0 opens the contact's details with its id.
        list.performItemClick(list.getChildAt(0), 0, 0);

        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ContactPagerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(id, intent.getLongExtra("contact_id", 0));
        final ContactPagerActivity details = Robolectric.buildActivity(ContactPagerActivity.class, intent).setup().get();
        assertEquals("Anna Petrova", details.getTitle().toString());
        final LinearLayout info = (LinearLayout) details.findViewById(R.id.details);
        // The section header and its values share the title view id, so both show as rows.
        waitForRows(info, R.id.title, "ТЕЛЕФОН", "+7 916 100-00-01");

        shadowOf(details).clickMenuItem(R.id.edit);
        Intent edit = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        // The editor changes the number and adds an e-mail.
        ContentValues number = new ContentValues();
        number.put(Phone.NUMBER, "+7 916 100-00-09");
        // Every phone row of that raw contact gets the new number; the contact has one.
        RuntimeEnvironment.getApplication().getContentResolver().update(ContactsContract.Data.CONTENT_URI, number,
                "raw_contact_id = ? AND mimetype = ?", new String[]{String.valueOf(id), Phone.CONTENT_ITEM_TYPE});
        ContentValues email = new ContentValues();
        email.put(ContactsContract.Data.RAW_CONTACT_ID, id);
        email.put(ContactsContract.Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
        email.put(Email.DATA, "anna@example.org");
        RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, email);
        // The OK result makes the details reload from the provider and start a sync.
        shadowOf(details).receiveResult(edit, Activity.RESULT_OK, new Intent().setData(
                ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id)));
        waitForRows(info, R.id.title, "ТЕЛЕФОН", "+7 916 100-00-09", "E-MAIL", "anna@example.org");
        assertSync("action_edit_contact", id);

        shadowOf(details).clickMenuItem(R.id.remove);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The delete runs after the confirmation, so finishing is awaited rather than checked at
        // once.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return details.isFinishing();
            }
        });
        assertSync("action_delete_contact", id);
        // The contact is gone from the provider, not just from the screen.
        assertEquals(0, RuntimeEnvironment.getApplication().getContentResolver().query(
                ContactsContract.Contacts.CONTENT_URI, null, "_id = " + id, null, null).getCount());

        // without a contact, or for one that does not exist, the screen closes as it is created (so it is never shown)
        Intent none = new Intent(RuntimeEnvironment.getApplication(), ContactPagerActivity.class);
        assertTrue(Robolectric.buildActivity(ContactPagerActivity.class, none).create().get().isFinishing());
        // An id 1000 past the last one added names no contact.
        none.putExtra("contact_id", id + 1000);
        assertTrue(Robolectric.buildActivity(ContactPagerActivity.class, none).create().get().isFinishing());
    }

    @Test
    public void pickedNumberIsInvited() throws Exception {
        String number = newPhoneNumber();
        // The second phone, at index 1 of the number dialog, is a fresh number with "+" in front.
        addContact("Boris", "Ivanov", "+7 916 200-00-01", "+" + number);
        MainActivity main = openSection(LeftMenuItem.invite_friends);
        main.findViewById(R.id.add).performClick();
        Intent request = shadowOf(main).getNextStartedActivity();
        assertEquals("action_choose_contact", request.getAction());

        ContactListChooseActivity picker = Robolectric.buildActivity(ContactListChooseActivity.class, request)
                .setup().get();
        ListView list = addressBook(picker);
        waitForRows(list, R.id.contact_name_tw, "Boris Ivanov");
        list.performItemClick(list.getChildAt(0), 0, 0);
        AlertDialog numbers = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // A contact with two numbers asks which one; the second is picked.
        shadowOf(numbers).clickOnItem(1);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // Picker and inviting screen are separate activities here, so the picker's result is
        // handed over by hand.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        TextView input = (TextView) main.findViewById(R.id.add_number);
        assertEquals("+" + number, input.getText().toString());
        main.findViewById(R.id.invite).performClick();
        waitForToast(main.getString(R.string.invite_successful_sent));
        assertEquals(main.getString(R.string.invite_more), ((TextView) main.findViewById(R.id.invite)).getText());

        // The replacement keeps the invite: the same number again is refused.
        input.setText(number);
        main.findViewById(R.id.invite).performClick();
        waitForToast(main.getString(R.string.already_invited));
    }

    @Test
    public void typedNameSuggestsTheContactsNumbers() throws Exception {
        addContact("Boris", "Ivanov", "+7 916 200-00-01", "+7 916 200-00-02");
        addContact("Anna", "Petrova", "+7 916 100-00-01");
        MainActivity main = openSection(LeftMenuItem.invite_friends);
        AutoCompleteTextView input = (AutoCompleteTextView) main.findViewById(R.id.add_number);
        // A name prefix brings one suggestion per phone of the matching contact: 2 for Boris.
        input.setText("Bor");
        final ListAdapter suggestions = input.getAdapter();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return suggestions.getCount() == 2;
            }
        });
        for (int i = 0; i < 2; i++) {
            TextView number = (TextView) suggestions.getView(i, null, null).findViewById(R.id.snippet);
            assertEquals("+7 916 200-00-0" + (i + 1), number.getText().toString());
        }
        // Choosing a suggestion fills in the number, not the name.
        assertEquals("+7 916 200-00-02",
                ((Filterable) suggestions).getFilter().convertResultToString(suggestions.getItem(1)));
    }

    @Test
    public void inviteOfUserOrEmptyNumberIsRefused() throws Exception {
        String user = prefs().getPhoneNumber();
        MainActivity main = openSection(LeftMenuItem.invite_friends);
        TextView input = (TextView) main.findViewById(R.id.add_number);
        input.setText("  ");
        main.findViewById(R.id.invite).performClick();
        // Whitespace only counts as empty, and the toast comes at once, with no wait.
        assertEquals(main.getString(R.string.field_required), ShadowToast.getTextOfLatestToast());

        input.setText(user);
        main.findViewById(R.id.invite).performClick();
        waitForToast(main.getString(R.string.already_registered));
        // A refused invite leaves the field editable.
        assertTrue(input.isEnabled());
    }

    @Test
    public void belarusianNumberInNationalFormatIsInvited() throws Exception {
        MainActivity main = openSection(LeftMenuItem.invite_friends);
        TextView input = (TextView) main.findViewById(R.id.add_number);
        // "8 029 ..." is the national form of "+375 29 ..."; both must resolve to one number.
        input.setText("8 029 123-45-67");
        main.findViewById(R.id.invite).performClick();
        waitForToast(main.getString(R.string.invite_successful_sent));
        // the same number in international format was the one invited
        input.setText("+375 29 123-45-67");
        main.findViewById(R.id.invite).performClick();
        waitForToast(main.getString(R.string.already_invited));
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void registeredImContactsShowWithPresence() throws Exception {
        IMBean im = new IMBean("100500", "secret", IMBean.Type.icq);
        // Only a registered account gets its own tab in the address book.
        im.setRegistered(true);
        IMBean.insert(RuntimeEnvironment.getApplication(), im);
        // As ConnectionService stores roster entries and their presence.
        for (String uin : new String[]{"111111@icq.localhost", "222222@icq.localhost"}) {
            IMContactBean contact = new IMContactBean();
            contact.setUIN(uin);
            contact.setType(IMBean.Type.icq);
            // The name shown is the part before "@", e.g. "111111".
            contact.setDisplayName(uin.split("@")[0]);
            IMContactBean.insert(contact, RuntimeEnvironment.getApplication());
        }
        // 222222 is online; 111111 stays offline.
        IMContactBean.update("222222@icq.localhost", true, RuntimeEnvironment.getApplication());

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                        .putExtra(MainActivity.DATA, LeftMenuItem.address_book.name())).setup();
        MainActivity main = controller.get();
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
        // Two pages: the address book and the ICQ list.
        assertEquals(2, pager.getAdapter().getCount());
        // the ICQ tab's icon is as high as its counter's 10sp text
        ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.titles)).getChildAt(0);
        // At hdpi (1.5) and font scale 1, 10 sp gives 15 px; the cast to int drops any fraction.
        assertEquals((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, main.getResources().getDisplayMetrics()),
                tabs.getChildAt(1).findViewById(R.id.title).getLayoutParams().height);
        pager.setCurrentItem(1);
        ListView list = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The pager holds views of several pages; the IM list's page is the one with
            // internalEmpty.
            if (pager.getChildAt(i).findViewById(R.id.internalEmpty) != null) {
                list = (ListView) pager.getChildAt(i).findViewById(android.R.id.list);
            }
        }
        String online = main.getString(R.string.online);
        // Online contacts first.
        waitForRows(list, R.id.name, "222222", "111111");
        assertEquals(Arrays.asList(online, main.getString(R.string.offline)), rows(list, R.id.status));

        // As ConnectionService passes a presence on.
        IMContactBean.update("111111@icq.localhost", true, main);
        // The row changes only when the observer is told; the stored update alone is not awaited.
        StatusContactObserver.getInstance().statusUpdate("111111@icq.localhost", true, IMBean.Type.icq.ordinal());
        waitForRows(list, R.id.status, online, online);

        // The search filters the IM list too.
        search(main, "2222");
        waitForRows(list, R.id.name, "222222");
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(MessageListActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("im", chat.getStringExtra("init_type"));
        // The chat opens with the full address, not the display name.
        assertEquals("222222@icq.localhost", chat.getStringExtra("data"));
        // The list stops observing presence.
        controller.pause().stop().destroy();
    }

    /** A saved type that is not in the row's type list (a "vk" uin) is shown as saved in the type spinner. */
    @Test
    public void savedTypeOutsideTheListShowsInTheSpinner() {
        View row = new ContactAccessoriesBean("id100", "vk").getView(RuntimeEnvironment.getApplication(), null, ContactDataTypes.uin);
        Spinner types = (Spinner) row.findViewById(R.id.type_choose);
        // The two listed types plus the saved one appended at position 2.
        assertEquals(3, types.getAdapter().getCount());
        assertEquals("vk", ((TextView) types.getAdapter().getView(2, null, types)).getText().toString());
        assertEquals("vk", ((TextView) types.getAdapter().getDropDownView(2, null, types)).getText().toString());
    }

    /** The contact info is read for the contact asked for. */
    @Test
    public void contactInfoIsReadForTheGivenContact() throws Exception {
        addContact("Анна", "Петрова", "+79160000001");
        long boris = addContact("Борис", "Иванов", "+79160000002");
        ContactBean bean = new ContactBean();
        // The long id is narrowed to int; the ids here are small.
        ContentDataProvider.getInstance(RuntimeEnvironment.getApplication()).getContactInfo((int) boris, bean);
        assertEquals("Борис Иванов", bean.getName());
    }
}
