package ru.garvetor.mysender.contact;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stands in for the system contacts provider (authority com.android.contacts), which Robolectric
 * does not have: raw contacts and their data rows in SQLite, served under the ContactsContract
 * URIs and column names the app queries. Each raw contact is its own contact (no aggregation);
 * its display name is that of its name row, and the name filter matches the start of any word.
 */
public class TestContactsProvider extends ContentProvider {
    private static final String NAME = ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE;
    private static final String PHONE = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
    private static final String EMAIL = ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE;
    private static final String PHOTO = ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE;

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        StringBuilder data = new StringBuilder();
        for (int i = 1; i <= 14; i++) {
            data.append(", data").append(i).append(" TEXT");
        }
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT,"
                + " account_type TEXT, version INTEGER NOT NULL DEFAULT 1, deleted INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
                + " mimetype TEXT NOT NULL" + data + ", data15 BLOB)");
        db.execSQL("CREATE VIEW contacts AS SELECT r._id AS _id,"
                + " (SELECT MAX(data1) FROM data WHERE raw_contact_id = r._id AND mimetype = '" + NAME + "') AS display_name,"
                + " 'key' || r._id AS lookup,"
                + " EXISTS (SELECT 1 FROM data WHERE raw_contact_id = r._id AND mimetype = '" + PHONE + "') AS has_phone_number"
                + " FROM raw_contacts r WHERE r.deleted = 0");
        db.execSQL("CREATE VIEW view_raw_contacts AS SELECT *, _id AS contact_id FROM raw_contacts");
        db.execSQL("CREATE VIEW view_data AS SELECT d.*, c._id AS contact_id, c.display_name, c.lookup,"
                + " c.has_phone_number FROM data d JOIN contacts c ON c._id = d.raw_contact_id");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        String table;
        String where = null;
        String[] args = new String[0];
        if (path.equals(Arrays.asList("contacts"))) {
            table = "contacts";
        } else if (path.size() <= 3 && path.get(0).equals("contacts") && path.get(1).equals("filter")) {
            table = "contacts";
            String query = path.size() == 3 ? path.get(2) : "";
            where = "display_name LIKE ? OR display_name LIKE ?";
            args = new String[]{query + "%", "% " + query + "%"};
        } else if (path.size() == 3 && path.get(0).equals("contacts") && path.get(2).equals("photo")) {
            table = "view_data";
            where = "contact_id = ? AND mimetype = ?";
            args = new String[]{path.get(1), PHOTO};
        } else if (path.equals(Arrays.asList("raw_contacts"))) {
            table = "view_raw_contacts";
        } else if (path.equals(Arrays.asList("data"))) {
            table = "view_data";
        } else if (path.equals(Arrays.asList("data", "phones"))) {
            table = "view_data";
            where = "mimetype = ?";
            args = new String[]{PHONE};
        } else if (path.equals(Arrays.asList("data", "emails"))) {
            table = "view_data";
            where = "mimetype = ?";
            args = new String[]{EMAIL};
        } else {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (selection != null) {
            where = where == null ? selection : "(" + where + ") AND (" + selection + ")";
            List<String> all = new ArrayList<>(Arrays.asList(args));
            if (selectionArgs != null) {
                all.addAll(Arrays.asList(selectionArgs));
            }
            args = all.toArray(new String[all.size()]);
        }
        return db.query(table, projection, where, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = uri.getLastPathSegment();
        if (!table.equals("raw_contacts") && !table.equals("data")) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return ContentUris.withAppendedId(uri, db.insertOrThrow(table, null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // A contact's lookup URI, contacts/lookup/<key>/<id>: its raw contact is marked deleted.
        List<String> path = uri.getPathSegments();
        if (path.size() != 4 || !path.get(1).equals("lookup") || !path.get(2).equals("key" + path.get(3))) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        ContentValues deleted = new ContentValues();
        deleted.put("deleted", 1);
        return db.update("raw_contacts", deleted, "_id = ? AND deleted = 0", new String[]{path.get(3)});
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
