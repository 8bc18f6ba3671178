package ru.garvetor.mysender;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.telephony.PhoneNumberUtils;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stands in for the phone's contacts provider (raw contacts and data rows in SQLite, one contact a
 * raw contact, the URIs the app uses; the name filter matches the start of any word; a data change
 * bumps the version; changes notify Contacts.CONTENT_URI) and, read-only, its SMS threads
 * (mms-sms): thread i has threads[i-1] as canonical address i. Robolectric has neither.
 */
public class ContactsTestProvider extends ContentProvider {

    /**
     * Static, so every provider instance reads the numbers given to the latest install.
     */
    private static String[] threads = {};
    private SQLiteDatabase db;

    public static void install(String... threadNumbers) {
        threads = threadNumbers;
        Robolectric.setupContentProvider(ContactsTestProvider.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(ContactsTestProvider.class, "mms-sms");
    }

    /** Adds a contact as the phone's contacts app would (a name and a mobile number); returns its id. */
    public static long add(ContentResolver resolver, String name, String phone) {
        // Empty values still insert, because insert puts a null _id.
        long id = ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
        for (String[] row : new String[][]{{StructuredName.CONTENT_ITEM_TYPE, name, name}, {Phone.CONTENT_ITEM_TYPE, phone, "2"}}) {
            ContentValues values = new ContentValues();
            values.put("raw_contact_id", id);
            values.put("mimetype", row[0]);
            // The name row sets data1 and data2 to the same name.
            values.put("data1", row[1]); // DISPLAY_NAME, NUMBER
            values.put("data2", row[2]); // GIVEN_NAME, TYPE (TYPE_MOBILE)
            resolver.insert(ContactsContract.Data.CONTENT_URI, values);
        }
        return id;
    }

    @Override
    public boolean onCreate() {
        // An in-memory database: its contents go with this provider instance.
        db = SQLiteDatabase.create(null);
        StringBuilder data = new StringBuilder();
        // Columns data1 through data15, as a contacts data row has.
        for (int i = 1; i <= 15; i++) {
            data.append(", data").append(i);
        }
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, version INTEGER DEFAULT 1,"
                + " account_type TEXT, account_name TEXT)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT" + data + ")");
        // A new raw contact starts at version 1. Each data insert or update adds 1, so after add()
        // it is at 3.
        for (String event : new String[]{"INSERT", "UPDATE"}) {
            db.execSQL("CREATE TRIGGER version_" + event + " AFTER " + event + " ON data BEGIN UPDATE raw_contacts"
                    + " SET version = version + 1 WHERE _id = new.raw_contact_id; END");
        }
        // One contact per raw contact, so contact_id is the raw contact's own id.
        db.execSQL("CREATE VIEW v_raw_contacts AS SELECT *, _id AS contact_id FROM raw_contacts");
        db.execSQL("CREATE VIEW v_data AS SELECT data.*, raw_contact_id AS contact_id, (SELECT n.data1 FROM data n"
                + " WHERE n.raw_contact_id = r._id AND n.mimetype = '" + StructuredName.CONTENT_ITEM_TYPE
                + "') AS display_name FROM data JOIN raw_contacts r ON r._id = raw_contact_id");
        // The lookup key is the id, and has_phone_number is 0 or 1.
        db.execSQL("CREATE VIEW v_contacts AS SELECT _id, _id AS lookup,"
                + " (SELECT data1 FROM data WHERE raw_contact_id = r._id AND mimetype = '" + StructuredName.CONTENT_ITEM_TYPE
                + "') AS display_name, EXISTS (SELECT 1 FROM data WHERE raw_contact_id = r._id AND mimetype = '"
                + Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number FROM raw_contacts r");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String path = uri.getPath();
        if (uri.getAuthority().equals("mms-sms")) {
            return threads(path, projection);
        }
        if (path.startsWith("/phone_lookup/")) {
            // The list starts with 0, so the IN clause is never empty; 0 matches no row because
            // ids start at 1.
            StringBuilder ids = new StringBuilder("0");
            Cursor phones = db.rawQuery("SELECT contact_id, data1 FROM v_data WHERE mimetype = ?", new String[]{Phone.CONTENT_ITEM_TYPE});
            while (phones.moveToNext()) {
                // Compared with PhoneNumberUtils, so "+7 916 000-00-01" matches "+79160000001".
                if (PhoneNumberUtils.compare(uri.getLastPathSegment(), phones.getString(1))) {
                    ids.append(',').append(phones.getLong(0));
                }
            }
            phones.close();
            return db.query("v_contacts", projection, "_id IN (" + ids + ")", null, null, null, null);
        }
        if (path.startsWith("/contacts/filter/")) {
            String query = uri.getLastPathSegment();
            // "Бор" matches "Борис" and "Иван Борисов". The caller's arguments follow the two name
            // patterns, as their placeholders do.
            List<String> all = new ArrayList<>(Arrays.asList(query + "%", "% " + query + "%"));
            all.addAll(Arrays.asList(args == null ? new String[0] : args));
            args = all.toArray(new String[all.size()]);
            path = "/contacts";
            selection = "(display_name LIKE ? OR display_name LIKE ?)" + (selection == null ? "" : " AND (" + selection + ")");
        }
        // The phone and email paths become data queries restricted to that mimetype.
        String mimetype = path.equals("/data/phones") ? Phone.CONTENT_ITEM_TYPE : path.equals("/data/emails") ? Email.CONTENT_ITEM_TYPE : null;
        if (mimetype != null) {
            path = "/data";
            selection = "mimetype = '" + mimetype + "'" + (selection == null ? "" : " AND (" + selection + ")");
        }
        // Any other path yields a null cursor.
        if (!path.equals("/contacts") && !path.equals("/raw_contacts") && !path.equals("/data")) {
            return null;
        }
        // "/contacts" reads view "v_contacts".
        return db.query("v" + path.replace('/', '_'), projection, selection, args, null, null, sortOrder);
    }

    private static Cursor threads(String path, String[] projection) {
        // Canonical addresses always have _id and address. Other thread queries use the caller's
        // projection, and values for columns it lacks are dropped.
        MatrixCursor cursor = new MatrixCursor(path.equals("/canonical-addresses") ? new String[]{"_id", "address"} : projection);
        // A draft query never gets rows.
        for (int i = 1; i <= threads.length && !path.equals("/draft"); i++) {
            if (path.equals("/canonical-addresses")) {
                cursor.addRow(new Object[]{i, threads[i - 1]});
            } else {
                // Thread i is dated i seconds, so later threads are newer, and its single
                // recipient id i points to canonical address i.
                cursor.newRow().add("_id", i).add("date", i * 1000L).add("message_count", 1)
                        .add("recipient_ids", String.valueOf(i)).add("snippet", "Привет").add("read", 1);
            }
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // A null _id lets SQLite assign one, discards any id the caller gave, and keeps otherwise
        // empty values insertable.
        values.putNull("_id");
        // The table is the path without its slash: "/raw_contacts" inserts into raw_contacts.
        return ContentUris.withAppendedId(uri, changed(db.insert(uri.getPath().substring(1), null, values)));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return (int) changed(db.update(uri.getPath().substring(1), values, selection, args));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        if (uri.getPath().startsWith("/contacts/lookup/")) { // contacts/lookup/<key>/<id>
            // The last segment of a lookup URI is the raw contact id.
            return (int) changed(db.delete("raw_contacts", "_id = ?", new String[]{uri.getLastPathSegment()}));
        }
        return (int) changed(db.delete(uri.getPath().substring(1), selection, args));
    }

    private long changed(long result) {
        // Every write notifies Contacts.CONTENT_URI, even when no row changed, so observers there
        // see data edits too.
        getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        return result;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
