/*
 * Reads the Android contacts provider through ContentResolver queries and turns its rows into
 * ContactBean objects carrying phones, emails, postal addresses, IM handles, structured names,
 * versions and avatars. The list builders query the Contacts table filtered to HAS_PHONE_NUMBER =
 * 1. They then either fill each bean with further per-contact queries or, in getContacts, join one
 * pass over all phone rows in memory. Two static WeakHashMaps shared by all callers memoize phone
 * lists per contact id and looked-up beans per phone number or contact id, and removeFromCache
 * drops an id's entries so the next read goes back to the provider. Smaller helpers map between
 * raw contact ids, contact ids, IM logins and version numbers, and the caches are created lazily
 * on first use.
 */
package ru.garvetor.mysender.DataManagement;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.WeakHashMap;

import ru.garvetor.mysender.beans.BindingContactBean;
import ru.garvetor.mysender.beans.ContactAccessoriesBean;
import ru.garvetor.mysender.beans.ContactBean;
import ru.garvetor.mysender.beans.IMBean;
import ru.garvetor.mysender.beans.UserBean;
import ru.garvetor.mysender.utils.Utils;

public class LocalContactManager {

    /**
     * Phone lists memoized by contact id; only getPhones fills and reads it, and removeFromCache
     * clears it per id. It is null until the first getPhones call. As a WeakHashMap it may lose an
     * entry once the key object is garbage collected, and getPhones then simply queries the
     * provider again.
     */
    private static WeakHashMap<Long, ArrayList<ContactAccessoriesBean>> mContactsPhoneCache;
    /**
     * Holds beans under two kinds of key: the phone number string used by getContactByPhonenumber
     * and the contact id used by getContactByID. Whichever of those runs first creates it, so
     * every reader checks for null.
     */
    private static WeakHashMap<Object, ContactBean> mContactsCache;

    /**
     * Columns for the whole-list Contacts queries. Of these, only _ID and DISPLAY_NAME are read
     * back by the code here.
     */
    private static final String[] projection_contact = new String[]{
            ContactsContract.Contacts._ID,
            ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER,
            ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY
    };

    /**
     * Minimal columns for the name search and the single-name lookup, which read only _ID and
     * DISPLAY_NAME.
     */
    private static final String[] projection_name = new String[]{
            ContactsContract.Contacts._ID,
            ContactsContract.Contacts.DISPLAY_NAME,
    };

    /**
     * Single-column projection for lookupRawContact, which reads back the raw contact row id.
     */
    public static final String[] PROJECTION = new String[] {
            ContactsContract.RawContacts.Data._ID,
    };

    /**
     * Matches contacts whose names fit searchQuery through the provider's filter URI and keeps
     * only those with a phone number. The result list is created only after moveToFirst succeeds,
     * so no match returns null rather than an empty list.
     */
    public static ArrayList<ContactBean> getContactBySearchQuery(Context context, String searchQuery) {
        ArrayList<ContactBean> result = null;
        ContentResolver cr = context.getContentResolver();
        // App users are indexed by contact id, so each matched contact picks up the user's phone
        // number and online flag with one map lookup instead of a scan over all users.
        HashMap<Long, UserBean> usersCache = new HashMap<>();
        ArrayList<UserBean> users = UserBean.getAll(context);
        if (users != null) {
            for (UserBean user : users)
                usersCache.put(user.getContactId(), user);
        }
        // Uri.encode keeps spaces, slashes and other reserved characters in the query from
        // breaking the filter path segment.
        Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, Uri.encode(searchQuery));
        String where = ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER + " = 1";
        Cursor cur = cr.query(uri, projection_name, where, null, null);
        try {
            if (cur.moveToFirst()) {
                // Sized to the row count, so the list never has to grow while rows are added.
                result = new ArrayList<ContactBean>(cur.getCount());
                do {
                    ContactBean bean = new ContactBean();
                    String _id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                    bean.setId(_id);
                    bean.setName(cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));
                    // Only contacts that are also app users get a user phone number and online
                    // state; the others keep the bean defaults.
                    if (usersCache.containsKey(bean.getId())) {
                        UserBean user = usersCache.get(bean.getId());
                        bean.setUserphonenumber(user.getUserPhonenumber());
                        bean.setOnline(user.isOnline());
                    }
                    // Phones come through getPhones, so a contact already loaded in an earlier
                    // call is served from the shared phone cache without a query.
                    getPhones(context, bean);
                    result.add(bean);
                } while (cur.moveToNext());
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return result;
    }

    /**
     * Queries IM data rows only while getChatBeans() is empty; otherwise it returns without
     * touching the bean. ICQ rows become type icq. Custom-protocol rows are kept only when their
     * label names an IMBean.Type constant, and rows with any other protocol are skipped.
     */
    public static void setIM(Context context, ContactBean bean) {
        if (bean.getChatBeans().isEmpty()) {
            String where = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
            String[] whereParameters = new String[]{
                    String.valueOf(bean.getId()),
                    ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE
            };
            Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, where, whereParameters, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        do {
                            ContactAccessoriesBean uin = new ContactAccessoriesBean();
                            // The row id of the IM data row is stored with each handle.
                            uin.setId(cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Im._ID)));
                            String num = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.DATA));
                            int protocol = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.PROTOCOL));
                            // The protocol column holds one of the provider's Im.PROTOCOL_* codes.
                            // Only ICQ and CUSTOM are handled here.
                            switch (protocol) {
                                case ContactsContract.CommonDataKinds.Im.PROTOCOL_ICQ: {
                                    uin.setNum(IMBean.Type.icq.getUIN(num));
                                    uin.setType(IMBean.Type.icq.name());
                                    break;
                                }
                                case ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM: {
                                    // For custom protocols the provider keeps the protocol's name
                                    // in CUSTOM_PROTOCOL. That name has to spell an IMBean.Type
                                    // constant exactly.
                                    String customProtocol = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL));
                                    try {
                                        // valueOf throws IllegalArgumentException for a label that
                                        // is not a constant name, and NullPointerException when
                                        // the label is null. Both are caught below.
                                        IMBean.Type customType = IMBean.Type.valueOf(customProtocol);
                                        uin.setNum(customType.getUIN(num));
                                        uin.setType(customType.name());
                                    } catch (Exception e) {
                                        // Inside a do-while, continue jumps to the moveToNext
                                        // condition, so the bad row is skipped and the loop goes
                                        // on rather than ending.
                                        continue;
                                    }
                                    break;
                                }
                                default:
                                    // Protocols other than ICQ and CUSTOM are dropped the same
                                    // way, before addUin is reached.
                                    continue;
                            }
                            bean.addUin(uin);
                        } while (cursor.moveToNext());
                    }
                } finally {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Fills contactBean's phones from the cache when its id is present. On a miss, it queries
     * Phone rows by CONTACT_ID, sets the resulting list on the bean and stores it under that id.
     */
    public static void getPhones(Context context, ContactBean contactBean) {
        if (mContactsPhoneCache == null)
            mContactsPhoneCache = new WeakHashMap<>();

        if (mContactsPhoneCache.containsKey(contactBean.getId())) {
            contactBean.setPhones(mContactsPhoneCache.get(contactBean.getId()));
        } else {
            ContentResolver cr = context.getContentResolver();
            Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
            String selection = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?";
            String[] selectionArgs = new String[]{
                    String.valueOf(contactBean.getId())
            };
            Cursor cursor = cr.query(uri, null, selection, selectionArgs, null);
            // Each row yields the number from DATA1 and the label that getPhoneType derives from
            // the DATA2 type code.
            ArrayList<ContactAccessoriesBean> adds = new ArrayList<ContactAccessoriesBean>(cursor.getCount());
            while (cursor.moveToNext()) {
                adds.add(new ContactAccessoriesBean(
                        cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1)),
                        getPhoneType(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA2)))
                ));
            }
            cursor.close();
            contactBean.setPhones(adds);
            // An empty list is cached too, so a contact with no phone rows is not queried again
            // while the entry lives.
            mContactsPhoneCache.put(contactBean.getId(), adds);
        }
    }

    /**
     * Maps a postal type code to a label by matching positions in two parallel lists. For example,
     * "2" (StructuredPostal.TYPE_WORK) sits at index 1 and gives "work". A code not in the list,
     * such as TYPE_CUSTOM, gives "other". A null or non-numeric string makes Integer.valueOf throw
     * NumberFormatException, which is caught, so it also ends in "other".
     */
    private static String getAddrType(String type_id) {
        List<Integer> intTypes = Arrays.asList(
                ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME,
                ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK,
                ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER);
        List<String> stringTypes = Arrays.asList("home", "work", "other");
        try {
            int type = Integer.valueOf(type_id);
            int typeIndex = intTypes.indexOf(type);
            if (typeIndex >= 0)
                return stringTypes.get(typeIndex);
        } catch (NumberFormatException ignore) {
        }
        return "other";
    }

    /**
     * Same parallel-list lookup for phone type codes. "2" (Phone.TYPE_MOBILE) gives "mobile", "12"
     * (TYPE_MAIN) gives "main", and an unlisted code such as TYPE_FAX_WORK, a null or a non-number
     * falls through to "other". Public because the phone-loading code and outside callers label
     * numbers the same way.
     */
    public static String getPhoneType(String type_id) {
        List<Integer> intTypes = Arrays.asList(
                ContactsContract.CommonDataKinds.Phone.TYPE_HOME,
                ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE,
                ContactsContract.CommonDataKinds.Phone.TYPE_WORK,
                ContactsContract.CommonDataKinds.Phone.TYPE_OTHER,
                ContactsContract.CommonDataKinds.Phone.TYPE_MAIN);
        // The order must stay aligned with intTypes above, since the label is picked by the same
        // index.
        List<String> stringTypes = Arrays.asList("home", "mobile", "work", "other", "main");
        try {
            int type = Integer.valueOf(type_id);
            int typeIndex = intTypes.indexOf(type);
            if (typeIndex >= 0)
                return stringTypes.get(typeIndex);
        } catch (NumberFormatException ignore) {
        }
        return "other";
    }

    /**
     * Email variant of the lookup. "4" (Email.TYPE_MOBILE) is index 3 and gives "mobile", and
     * everything unmatched or unparsable gives "other".
     */
    private static String getEmailType(String type_id) {
        List<Integer> intTypes = Arrays.asList(
                ContactsContract.CommonDataKinds.Email.TYPE_HOME,
                ContactsContract.CommonDataKinds.Email.TYPE_WORK,
                ContactsContract.CommonDataKinds.Email.TYPE_OTHER,
                ContactsContract.CommonDataKinds.Email.TYPE_MOBILE);
        List<String> stringTypes = Arrays.asList("home", "work", "other", "mobile");
        try {
            int type = Integer.valueOf(type_id);
            int typeIndex = intTypes.indexOf(type);
            if (typeIndex >= 0)
                return stringTypes.get(typeIndex);
        } catch (NumberFormatException ignore) {
        }
        return "other";
    }

    /**
     * Loads the structured postal addresses for contact_id or, when it is null, for the bean's own
     * id. Each address is joined into one comma-separated line labelled by getAddrType.
     */
    public static void getAddresses(Context context, ContactBean bean, String contact_id){
        String id = contact_id == null ? String.valueOf(bean.getId()) : contact_id;
        ContentResolver content_cr = context.getContentResolver();
        // Data rows hold many kinds of information per contact, so the MIME type filter restricts
        // the query to postal address rows.
        String selectAddress = ContactsContract.Data.CONTACT_ID + " = ? AND " +
                ContactsContract.Data.MIMETYPE + " = ?";
        String[] selectParams = new String[]{
                id,
                ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE
        };
        Cursor addrCur = content_cr.query(ContactsContract.Data.CONTENT_URI, null, selectAddress, selectParams, null);
        ArrayList<ContactAccessoriesBean> beans = new ArrayList<ContactAccessoriesBean>();
        while (addrCur.moveToNext()) {
            String pobox = addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POBOX));
            String street = addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET));
            String city = addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY));
            String region = addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION));
            String postCode = addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE));
            String country = addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY));
            String type = addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE));
            // Non-null parts are appended in a fixed order: PO box, street, city, region, post
            // code, country. Each part is followed by a comma, without spaces. For example, street
            // "Main St", city "Town" and all else null give "Main St,Town," before the trim below.
            StringBuilder address_buffer = new StringBuilder();
            if (pobox != null) {
                address_buffer.append(pobox);
                address_buffer.append(",");
            }
            if (street != null) {
                address_buffer.append(street);
                address_buffer.append(",");
            }
            if (city != null) {
                address_buffer.append(city);
                address_buffer.append(",");
            }
            if (region != null) {
                address_buffer.append(region);
                address_buffer.append(",");
            }
            if (postCode != null) {
                address_buffer.append(postCode);
                address_buffer.append(",");
            }
            if (country != null) {
                address_buffer.append(country);
                address_buffer.append(",");
            }
            // Removes the trailing comma. A row with every part null leaves an empty string, which
            // is still added with its type.
            if (address_buffer.length() > 0)
                address_buffer.deleteCharAt(address_buffer.length() - 1);
            beans.add(new ContactAccessoriesBean(address_buffer.toString(), getAddrType(type)));
        }
        // Replaces the bean's address list. It becomes an empty list when the contact has no
        // postal rows.
        bean.setAdressBeans(beans);
        addrCur.close();
    }

    /**
     * Loads email addresses for contact_id, or for the bean's id when contact_id is null.
     * Email.CONTENT_URI already returns only email rows, so the query filters by CONTACT_ID alone.
     * Each address is labelled by getEmailType.
     */
    public static void getEmails(Context context, ContactBean bean, String contact_id){
        String id = contact_id == null ? String.valueOf(bean.getId()) : contact_id;
        ContentResolver content_cr = context.getContentResolver();
        String selectEmail = ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?";
        String[] selectParams = new String[]{
                id
        };
        Cursor emailCur = content_cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, selectEmail, selectParams, null);
        ArrayList<ContactAccessoriesBean> beans = new ArrayList<ContactAccessoriesBean>();
        while (emailCur.moveToNext()) {
            String email = emailCur
                    .getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
            String type = emailCur
                    .getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
            beans.add(new ContactAccessoriesBean(email, getEmailType(type)));
        }
        // Replaces the bean's email list. It becomes empty when no rows match.
        bean.setEmailBeans(beans);
        emailCur.close();
    }

    /**
     * Copies given, family and middle name and prefix from the contact's structured-name rows into
     * the bean. Rows come sorted by GIVEN_NAME, and each row overwrites the previous values, so
     * the last row in that order wins. With no row, the name fields are left unchanged.
     */
    public static void setFullName(Context context, ContactBean bean) {
        String where = ContactsContract.Data.MIMETYPE + " = ? AND " +
                ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID + " = ?";
        String[] whereParameters = new String[]{
                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                String.valueOf(bean.getId())
        };
        Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, where, whereParameters, ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
        while (cursor.moveToNext()) {
            bean.setName_first(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME)));
            bean.setName_last(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME)));
            bean.setName_middle(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME)));
            // The name prefix is stored as name_oth.
            bean.setName_oth(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PREFIX)));
        }
        cursor.close();
    }

    /** Drops the contact's cached bean and phones, so that the next reads query the provider. */
    public static void removeFromCache(long contactId) {
        // Entries that getContactByPhonenumber stored under a phone number string have a different
        // key and stay in the cache.
        if (mContactsCache != null)
            mContactsCache.remove(contactId);
        if (mContactsPhoneCache != null)
            mContactsPhoneCache.remove(contactId);
    }

    /**
     * Builds a bean for each contact with a phone number: display name, structured name parts,
     * local flag and phones. With phonesOnly false it also loads version, emails, IM and avatar.
     * The list is empty, not null, when the query returns nothing.
     */
    public static ArrayList<ContactBean> getLocalContactList(Context context, boolean phonesOnly) {
        ArrayList<ContactBean> contactlist = new ArrayList<ContactBean>();
        ContentResolver cr = context.getContentResolver();
        String where = ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER + " = 1";
        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
                LocalContactManager.projection_contact,
                where, null, null);

        if (cur != null) {
            try {
                if (cur.getCount() > 0) {
                    while (cur.moveToNext()) {
                        ContactBean bean = new ContactBean();
                        String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                        bean.setId(id);
                        bean.setName(cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));
                        // setFullName adds its own Data query per contact on top of the Contacts
                        // row already read.
                        setFullName(context,bean);
                        bean.setLocal(true);
                        // Through getPhones this also fills the shared phone cache for every
                        // contact listed.
                        getPhones(context,bean);
                        // Phones are always loaded; version, emails, IM and avatar are loaded only
                        // when phonesOnly is false, each with its own queries per contact.
                        if (!phonesOnly) {
                            getVersion(context, bean, id);
                            getEmails(context, bean, id);
                            setIM(context, bean);
                            bean.getAvatar(context, null);
                        }
                        contactlist.add(bean);
                    }
                }
            } finally {
                cur.close();
            }
        }
        return contactlist;
    }

    /**
     * Loads all contacts with phones using just two queries. First it reads every phone row once
     * and groups the rows by CONTACT_ID. Then it reads the contacts and attaches each group. This
     * path neither reads nor fills the shared phone cache.
     */
    public static ArrayList<ContactBean> getContacts(Context context) {
        ArrayList<ContactBean> data = new ArrayList<ContactBean>();
        ContentResolver cr = context.getContentResolver();
        HashMap<Long, UserBean> usersCache = new HashMap<>();
        ArrayList<UserBean> users = UserBean.getAll(context);
        if (users != null) {
            for (UserBean user : users)
                usersCache.put(user.getContactId(), user);
        }


        Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                null,
                /*selection*/null,
                /*selectionArgs*/ null,
                /*sortOrder*/ null);
        // Keyed by contact id, each value collecting that contact's numbers in cursor order.
        HashMap<Long, ArrayList<ContactAccessoriesBean>> phones = new HashMap<>();
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        long contact_id = cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                        // The list is created on the first row seen for a contact, so later rows
                        // for the same id append to it.
                        if (!phones.containsKey(contact_id))
                            phones.put(
                                    contact_id,
                                    new ArrayList<ContactAccessoriesBean>());
                        String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1));
                        String type = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA2));
                        phones.get(contact_id).add(new ContactAccessoriesBean(number, getPhoneType(type)));
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
        String where = ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER + " = 1";
        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
                LocalContactManager.projection_contact,
                where, null, null);

        if (cur.moveToFirst()) {
            do {
                ContactBean bean = new ContactBean();
                String _id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                bean.setId(_id);
                bean.setName(cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));
                if (usersCache.containsKey(bean.getId())) {
                    UserBean user = usersCache.get(bean.getId());
                    bean.setUserphonenumber(user.getUserPhonenumber());
                    bean.setOnline(user.isOnline());
                }
                // The _ID string is parsed to match the long keys above. A contact with no grouped
                // phone rows gets null from get and so receives null phones.
                bean.setPhones(phones.get(Long.parseLong(_id)));
                data.add(bean);
            } while (cur.moveToNext());
        }
        cur.close();
        return data;
    }

    /**
     * Decodes the stored avatar bytes for contactId into a bitmap on the bean. When loadAvatarData
     * returns null, data.length throws NullPointerException, which is caught, and the avatar is
     * set to null. BitmapFactory also returns null for bytes it cannot decode.
     */
    public static void getAvatar(Context context, ContactBean contactBean, long contactId, Drawable initials) {
        try {
            byte[] data = Utils.loadAvatarData(contactId, context);
            Bitmap bImage = BitmapFactory.decodeByteArray(data, 0, data.length);
            contactBean.setAvatar(bImage);
        } catch (NullPointerException e) {
            contactBean.setAvatar(null);
        }
    }

    /**
     * Light list of contacts with phones that uses no per-contact queries. Name parts are derived
     * by splitting DISPLAY_NAME on single spaces instead of reading structured-name rows.
     */
    public static ArrayList<ContactBean> getLocalContactListCrop(Context context) {
        ArrayList<ContactBean> contactlist = new ArrayList<ContactBean>();
        ContentResolver cr = context.getContentResolver();
        String where = ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER + " = 1";
        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
                LocalContactManager.projection_contact,
                where, null, null);

        if (cur.getCount() > 0) {
            while (cur.moveToNext()) {
                ContactBean bean = new ContactBean();
                String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                if (name != null) {
                    // The first piece is always the first name. With three or more pieces, every
                    // later piece goes into the last name followed by a space. For example, "Anna
                    // Maria Petrova" gives first "Anna" and last "Maria Petrova " with a trailing
                    // space. "Anna  Petrova", with a double space, yields an empty middle piece
                    // and last " Petrova ".
                    String[] full_name_array = name.split(" ");
                    if (full_name_array.length == 1) {
                        bean.setName_first(full_name_array[0]);
                    } else if (full_name_array.length == 2) {
                        bean.setName_first(full_name_array[0]);
                        bean.setName_last(full_name_array[1]);
                    } else {
                        bean.setName_first(full_name_array[0]);
                        StringBuilder lastName = new StringBuilder();
                        for (int i = 1; i < full_name_array.length; i++)
                            lastName.append(full_name_array[i]).append(" ");
                        bean.setName_last(lastName.toString());
                    }
                }
                bean.setName(name);
                bean.setId(id);
                bean.setLocal(true);
                contactlist.add(bean);
            }
        }
        cur.close();
        // Drops the spare capacity the list gained while growing.
        contactlist.trimToSize();
        return contactlist;
    }

    /**
     * Returns the display name for one contact id, or the four-letter string "null" when no row
     * matches. If several rows came back, the last one read would win.
     */
    public static String getContactName(Context context, long id) {
        ContentResolver cr = context.getContentResolver();
        String name = "null";
        // The numeric id is concatenated straight into the selection rather than passed as an
        // argument.
        String where = ContactsContract.Contacts._ID + " = " + id;
        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
                LocalContactManager.projection_name,
                where, null, null);
        if (cur.getCount() > 0) {
            while (cur.moveToNext()) {
                name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            }
        }
        cur.close();
        return name;
    }

    /**
     * Sets the bean's version from the raw contacts of contact_id, or of the bean's id when
     * contact_id is null. Each raw row overwrites the value, so the bean ends with the version of
     * the last row returned. With no rows, the version is left unchanged.
     */
    public static void getVersion(Context context, ContactBean contactBean, String contact_id) {
        String _id = contact_id == null ? String.valueOf(contactBean.getId()) : contact_id;
        ContentResolver cr = context.getContentResolver();
        String[] version_projection = new String[]{
                ContactsContract.RawContacts.VERSION,
                ContactsContract.RawContacts.CONTACT_ID
        };
        String where = ContactsContract.RawContacts.CONTACT_ID + " = ?";
        Cursor cur = cr.query(ContactsContract.RawContacts.CONTENT_URI, version_projection, where, new String[]{_id}, null);
        while (cur.moveToNext()) {
            contactBean.setVer(cur.getInt(cur.getColumnIndex(ContactsContract.RawContacts.VERSION)));
        }
        cur.close();
    }

    public static String getContactDisplayNameByNumber(String number, Context context) {

        // Uri.encode lets numbers containing characters such as "+" or "#" reach the lookup as one
        // path segment.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        // Stays null when no contact has the number; the check below then gives the number.
        String name = null;

        ContentResolver contentResolver = context.getContentResolver();
        Cursor contactLookup = contentResolver.query(uri, new String[]{ContactsContract.Contacts._ID, ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);

        try {
            if (contactLookup != null && contactLookup.getCount() > 0) {
                // Only the first matching contact is used when several share the number.
                contactLookup.moveToNext();
                name = contactLookup.getString(contactLookup.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            }
        } finally {
            if (contactLookup != null) {
                contactLookup.close();
            }
        }
        // fall back to the phone number when no display name was found
        if (name == null || name.equals(""))
            name = number;
        return name;
    }

    /**
     * Returns the contact that owns phonenumber, or null for a null or empty number, a null
     * context or no match. Only found beans are cached, so an unknown number is looked up in the
     * provider on every call. The cache is the same map getContactByID uses, keyed here by the
     * number string.
     */
    public static ContactBean getContactByPhonenumber(Context context, String phonenumber) {
        if (phonenumber != null && context != null && !TextUtils.isEmpty(phonenumber)) {
            ContactBean contactBean = null;
            if (mContactsCache == null) {
                mContactsCache = new WeakHashMap<>();
            }
            if (mContactsCache.containsKey(phonenumber)) {
                contactBean = mContactsCache.get(phonenumber);
            } else {
                // The number is appended with withAppendedPath as given, without Uri.encode.
                Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, phonenumber);
                Cursor cursor = context.getContentResolver().query(uri, new String[]{ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.LOOKUP_KEY}, null, null, null);
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            contactBean = new ContactBean();
                            // Only id, display name and lookup key are filled; phones and other
                            // details are not loaded here.
                            contactBean.setId(cursor.getInt(cursor.getColumnIndex(ContactsContract.PhoneLookup._ID)));
                            contactBean.setName(cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME)));
                            contactBean.setLookupKey(cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.LOOKUP_KEY)));
                            mContactsCache.put(phonenumber, contactBean);
                        }
                    } finally {
                        cursor.close();
                    }
                }
            }
            return contactBean;
        }
        return null;
    }

    /**
     * Returns the bean for a contact id from the shared cache or, on a miss, builds it from the
     * Contacts row with id, name and lookup key. It then passes the bean to UserBean.initContact
     * and caches it under its id. Returns null when the cursor is null or no row matches.
     */
    public static ContactBean getContactByID (Context context, long id) {
        if (mContactsCache == null || !mContactsCache.containsKey(id)) {
            Cursor cur = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                    new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.LOOKUP_KEY}, ContactsContract.Contacts._ID + "=?" ,
                    new String[]{String.valueOf(id)}, null);
            if (cur != null) {
                ContactBean contactBean = null;
                try {
                    if (cur.moveToFirst()) {
                        contactBean =  new ContactBean();
                        contactBean.setId(cur.getInt(cur.getColumnIndex(ContactsContract.Contacts._ID)));
                        contactBean.setName(cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));
                        contactBean.setLookupKey(cur.getString(cur.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY)));
                        UserBean.initContact(context, contactBean);

                        if (mContactsCache == null) {
                            mContactsCache = new WeakHashMap<>();
                        }
                        mContactsCache.put(contactBean.getId(), contactBean);
                    }
                } finally {
                    cur.close();
                }
                return contactBean;
            }
        } else
            return mContactsCache.get(id);
        return null;
    }

    /**
     * Returns one (contact id, version) pair for each contact with a phone number. The version is
     * read from the last row of that contact's raw contacts, and contacts with no raw rows are
     * left out. The result is null when no contacts match, or when any exception occurs while
     * querying, after the stack trace is printed.
     */
    public static ArrayList<BindingContactBean.Empty> getVersions(Context context) {
        ArrayList<BindingContactBean.Empty> contacts = null;
        Cursor cursor = null;
        try {
            ContentResolver cr = context.getContentResolver();
            String where = ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER + " = 1";
            String[] version_projection;
            cursor = cr.query(ContactsContract.Contacts.CONTENT_URI,
                    LocalContactManager.projection_contact,
                    where, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        contacts = new ArrayList<BindingContactBean.Empty>(cursor.getCount());
                        do {
                            long contact_id = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                            version_projection = new String[]{
                                    ContactsContract.RawContacts.VERSION,
                                    ContactsContract.RawContacts.CONTACT_ID
                            };
                            // One extra query runs for each contact, so the cost grows with the
                            // number of contacts with phones.
                            Cursor cur = cr.query(ContactsContract.RawContacts.CONTENT_URI, version_projection, ContactsContract.RawContacts.CONTACT_ID + " = ?",
                                    new String[]{String.valueOf(contact_id)}, null);
                            if (cur != null) {
                                try {
                                    // moveToLast reads only the final raw row, so with several raw
                                    // contacts the version of the last one returned is reported.
                                    if (cur.moveToLast()) {
                                        long version = cur.getLong(cur.getColumnIndex(ContactsContract.RawContacts.VERSION));
                                        contacts.add(new BindingContactBean.Empty(contact_id, version));
                                    }
                                } finally {
                                    cur.close();
                                }
                            }
                        } while (cursor.moveToNext());
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return contacts;
    }

    /**
     * Finds the contact whose IM data row has DATA1 equal to IMBean.Type.getLogin(UIN). Returns
     * the first match's contact id, or 0 when none matches or the cursor is null.
     */
    public static long getContactByUIN(Context context, String UIN) {
        long contactId = 0;
        String[] projection = new String[]{ContactsContract.CommonDataKinds.Im.CONTACT_ID};
        String where = ContactsContract.CommonDataKinds.Im.DATA1 + " = ?" + " AND " + ContactsContract.Data.MIMETYPE + " = ?";
        String[] whereParameters = new String[]{IMBean.Type.getLogin(UIN), ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE};
        Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection, where, whereParameters, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.CONTACT_ID));
                }
            } finally {
                cursor.close();
            }
        }
        return contactId;
    }

    /**
     * Maps a raw contact row id to its aggregate contact id. Returns 0 when the raw row is not
     * found or the cursor is null.
     */
    public static long getContactIdByRawId (Context context, long rawContactId) {
        String[] projection = new String[] {
                ContactsContract.RawContacts.CONTACT_ID
        };
        String where = ContactsContract.RawContacts._ID + "=" + rawContactId;
        Cursor cursor = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, projection, where, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return cursor.getLong(cursor.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID));
                }
            } finally {
                cursor.close();
            }
        }
        return 0;
    }

    //Проверка добавлен ли сырой контакт
    public static long lookupRawContact(Context context, long authorId) {
        // Returns the _ID of the first raw contact belonging to contact authorId, or 0 when it has
        // none. PROJECTION supplies that single _id column, which is read back here by the
        // RawContacts._ID name.
        long resultId = 0;
        Cursor c = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                PROJECTION,
                ContactsContract.RawContacts.CONTACT_ID + "=?",
                new String[] { String.valueOf(authorId) }, null);
        try {
            if (c.moveToFirst()) {
                resultId = c.getLong(c.getColumnIndex(ContactsContract.RawContacts._ID));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return resultId;
    }
}
