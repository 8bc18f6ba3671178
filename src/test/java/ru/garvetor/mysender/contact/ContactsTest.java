package ru.garvetor.mysender.contact;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.Intent;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import ru.garvetor.mysender.AppTestBase;
import ru.garvetor.mysender.DataManagement.LocalContactManager;
import ru.garvetor.mysender.MainActivity;
import ru.garvetor.mysender.MessageListActivity;
import ru.garvetor.mysender.R;
import ru.garvetor.mysender.beans.IMBean;
import ru.garvetor.mysender.beans.IMContactBean;
import ru.garvetor.mysender.enums.LeftMenuItem;
import ru.garvetor.mysender.observers.StatusContactObserver;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The contacts section, a contact's details, the IM contact lists and the invite with its contact
 * picker, each started as the program starts it, over contacts in a stand-in contacts provider.
 */
public class ContactsTest extends AppTestBase {

    private static final String[] PERMISSIONS = {"android.permission.READ_SMS", "android.permission.READ_CONTACTS",
            "android.permission.WRITE_CONTACTS", "android.permission.RECEIVE_SMS", "android.permission.CAMERA",
            "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CALL_PHONE",
            "android.permission.GET_ACCOUNTS", "android.permission.READ_PHONE_STATE"};

    @Before
    public void setUpContacts() throws Exception {
        Robolectric.setupContentProvider(TestContactsProvider.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        signIn(newPhoneNumber());
        // The app keeps contacts and their phones by contact id for the life of its process.
        for (String cache : new String[]{"mContactsPhoneCache", "mContactsCache"}) {
            Field field = LocalContactManager.class.getDeclaredField(cache);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** Adds a contact as a contacts app does: a raw contact, its name and its phones and e-mail. */
    private static long addContact(String first, String last, String email, String... phones) throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.DISPLAY_NAME, first + " " + last)
                .withValue(StructuredName.GIVEN_NAME, first)
                .withValue(StructuredName.FAMILY_NAME, last).build());
        for (String phone : phones) {
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                    .withValue(Phone.NUMBER, phone)
                    .withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
        }
        if (email != null) {
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
                    .withValue(Email.DATA, email)
                    .withValue(Email.TYPE, Email.TYPE_WORK).build());
        }
        return Long.parseLong(RuntimeEnvironment.getApplication().getContentResolver()
                .applyBatch(ContactsContract.AUTHORITY, ops)[0].uri.getLastPathSegment());
    }

    @After
    public void forgetSection() throws Exception {
        // MainActivity keeps the last section for the life of the process; others start afresh.
        Field field = MainActivity.class.getDeclaredField("lastLeftMenuItem");
        field.setAccessible(true);
        field.set(null, null);
    }

    private static MainActivity openSection(LeftMenuItem item) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(MainActivity.DATA, item.name());
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** The texts of the views with the given id in the rows the list shows. */
    private static List<String> rows(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    private static ListView addressBook(Activity activity) {
        return ((StickyListHeadersListView) activity.findViewById(android.R.id.list)).getWrappedList();
    }

    private static void waitForRows(final ListView list, final int id, final String... texts) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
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
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery(query, false);
    }

    @Test
    public void addressBookShowsAndFiltersContacts() throws Exception {
        addContact("Boris", "Ivanov", null, "+7 916 200-00-01", "+7 916 200-00-02");
        addContact("Anna", "Petrova", null, "+7 916 100-00-01");
        addContact("Carl", "Nophone", "carl@example.org");
        MainActivity activity = openSection(LeftMenuItem.address_book);

        ListView list = addressBook(activity);
        waitForRows(list, R.id.contact_name_tw, "Anna Petrova", "Boris Ivanov");

        search(activity, "iva");
        waitForRows(list, R.id.contact_name_tw, "Boris Ivanov");
    }

    @Test
    public void contactOpensItsDetails() throws Exception {
        long id = addContact("Anna", "Petrova", "anna@example.org", "+7 916 100-00-01");
        MainActivity main = openSection(LeftMenuItem.address_book);
        ListView list = addressBook(main);
        waitForRows(list, R.id.contact_name_tw, "Anna Petrova");
        list.performItemClick(list.getChildAt(0), 0, 0);

        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ContactPagerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(id, intent.getLongExtra("contact_id", 0));
        final ContactPagerActivity details = Robolectric.buildActivity(ContactPagerActivity.class, intent).setup().get();
        assertEquals("Anna Petrova", details.getTitle().toString());
        final ViewGroup info = (ViewGroup) details.findViewById(R.id.details);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return info.getChildCount() > 0;
            }
        });
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < info.getChildCount(); i++) {
            View title = info.getChildAt(i).findViewById(R.id.title);
            titles.add(((TextView) title).getText().toString());
        }
        assertEquals(Arrays.asList("ТЕЛЕФОН", "+7 916 100-00-01", "E-MAIL", "anna@example.org"), titles);
    }

    @Test
    public void pickedNumberIsInvited() throws Exception {
        String number = newPhoneNumber();
        addContact("Boris", "Ivanov", null, "+7 916 200-00-01", "+" + number);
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
        shadowOf(numbers).clickOnItem(1);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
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
        addContact("Boris", "Ivanov", null, "+7 916 200-00-01", "+7 916 200-00-02");
        addContact("Anna", "Petrova", null, "+7 916 100-00-01");
        MainActivity main = openSection(LeftMenuItem.invite_friends);
        AutoCompleteTextView input = (AutoCompleteTextView) main.findViewById(R.id.add_number);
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
        assertEquals(main.getString(R.string.field_required), ShadowToast.getTextOfLatestToast());

        input.setText(user);
        main.findViewById(R.id.invite).performClick();
        waitForToast(main.getString(R.string.already_registered));
        assertTrue(input.isEnabled());
    }

    @Test
    public void registeredImContactsShowWithPresence() throws Exception {
        IMBean im = new IMBean("100500", "secret", IMBean.Type.icq);
        im.setRegistered(true);
        IMBean.insert(RuntimeEnvironment.getApplication(), im);
        // As ConnectionService stores roster entries and their presence.
        for (String uin : new String[]{"111111@icq.localhost", "222222@icq.localhost"}) {
            IMContactBean contact = new IMContactBean();
            contact.setUIN(uin);
            contact.setType(IMBean.Type.icq);
            contact.setDisplayName(uin.split("@")[0]);
            IMContactBean.insert(contact, RuntimeEnvironment.getApplication());
        }
        IMContactBean.update("222222@icq.localhost", true, RuntimeEnvironment.getApplication());

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                        .putExtra(MainActivity.DATA, LeftMenuItem.address_book.name())).setup();
        MainActivity main = controller.get();
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
        assertEquals(2, pager.getAdapter().getCount());
        pager.setCurrentItem(1);
        ListView list = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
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
        StatusContactObserver.getInstance().statusUpdate("111111@icq.localhost", true, IMBean.Type.icq.ordinal());
        waitForRows(list, R.id.status, online, online);

        search(main, "2222");
        waitForRows(list, R.id.name, "222222");
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(MessageListActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("im", chat.getStringExtra("init_type"));
        assertEquals("222222@icq.localhost", chat.getStringExtra("data"));
        // The list stops observing presence.
        controller.pause().stop().destroy();
    }
}
