/*
 * Builds JSON requests for a remote contact, group and profile service, sends them with
 * ConnectionManager.sendDataApache, and turns the reply's status field into ContactResultBean or
 * GroupBean results. Every request carries an action name plus the phone number and auth value
 * read from the static PreferencesStorage, which the constructor sets. Contact adds and updates go
 * through sendContact, which splits the list into chunks of up to 100 and runs each chunk as a
 * SendingContactsToServerCallable on a one-thread executor. Error replies are mapped to Errors
 * values by parseErrors, and contact deletion writes the highest returned version back to storage.
 */
package ru.garvetor.mysender.parsers;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import ru.garvetor.mysender.beans.ContactBean;
import ru.garvetor.mysender.beans.ContactResultBean;
import ru.garvetor.mysender.beans.GroupBean;
import ru.garvetor.mysender.enums.Errors;
import ru.garvetor.mysender.utils.ConnectionManager;
import ru.garvetor.mysender.utils.ConstsManager;
import ru.garvetor.mysender.utils.PreferencesStorage;

/**
 * Holds no per-request state: each method builds its own JSON, opens its own ConnectionManager and
 * parses the reply on the calling thread (sendContact blocks until its worker finishes).
 */
public class ContactManager {

    /**
     * Tag passed to ConstsManager.debug for this class's log messages.
     */
    private static final String DEBUG = ContactManager.class
            .getSimpleName();

    /**
     * Values for the ACTION key; each request sent from this class carries exactly one of them.
     */
    private static final String PROFILE_GET = "profile.get";
    private static final String PROFILE_SET = "profile.set";

    private static final String CONTACT_LIST = "contact.list";
    private static final String CONTACT_ADD = "contact.add";
    private static final String CONTACT_DEL = "contact.del";
    private static final String CONTACT_SET = "contact.set";

    private static final String GROUP_LIST = "group.list";
    private static final String GROUP_ADD = "group.add";
    private static final String GROUP_DEL = "group.del";
    private static final String GROUP_SET = "group.set";

    private static final String GROUP_CONTACT_ADD = "group.contact.add";
    private static final String GROUP_CONTACT_DEL = "group.contact.del";

    private static final String ACTION = "action";
    private static final String PHONENUMBER = "phonenumber";

    /**
     * Reply keys: RESULT holds the array of found items and ERRORS the array of error names.
     * CONTACTS is also used as a request key, for the id array sent on delete.
     */
    private static final String AUTH = "auth";
    private static final String RESULT = "result";
    private static final String ERRORS = "errors";
    private static final String FOUND = "found";
    private static final String CONTACTS = "contacts";
    private static final String ID = "id";

    /**
     * Reply status values shared by several methods; "added", "updated" and "deleted" are written
     * inline where they are checked.
     */
    private static final String STATUS = "status";
    private static final String ERROR = "error";
    private static final String NOT_FOUND = "not_found";

    /**
     * Static, so every constructor call replaces it; all request builders, including the inner
     * callable, read the phone number and auth from it.
     */
    private static PreferencesStorage storage;
    /**
     * Passed to each new ConnectionManager and, in deleteContacts, to
     * PreferencesStorage.getInstance.
     */
    private Context mContext;
    private static ContactManager mInstance;

    /**
     * Public, so callers can create instances besides the shared one; each call still rewrites the
     * static storage field.
     */
    public ContactManager(Context c) {
        mContext = c;
        storage = PreferencesStorage.getInstance(mContext);
    }

    /**
     * Double-checked creation under the class lock; the context given on the first call is kept
     * and contexts passed later are ignored.
     */
    public static ContactManager getInstance(Context c) {

        if (mInstance == null) {
            synchronized (ContactManager.class) {
                if (mInstance == null) {
                    mInstance = new ContactManager(c);
                }
            }
        }
        return mInstance;
    }

    /**
     * Returns how many contacts the list action reports, asking only for the id field to keep the
     * reply small. A version of 0 omits the version key; any other value is sent as is. Returns 0
     * when the request cannot be built, the reply cannot be parsed, or the status is anything but
     * "found".
     */
    public long getContactListSize(long ver) {
        JSONObject jsonObject = new JSONObject();
        long result = 0;

        try {
            jsonObject.put(ACTION, CONTACT_LIST);
            jsonObject.put(PHONENUMBER, storage.getPhoneNumber());
            jsonObject.put(AUTH, storage.getAuth());
            if (ver != 0) {
                jsonObject.put("version", ver);
            }
            jsonObject.put("showfields", "id");
        } catch (JSONException e) {
            ConstsManager.debug(DEBUG, "getContactList " + e.getMessage());
            return result;
        }
        ConnectionManager cm = new ConnectionManager(mContext);
        String response = cm.sendDataApache(jsonObject.toString());
        try {

            // nextValue reads the first JSON value of the reply; it is expected to be an object
            // holding the status.
            Object o = new JSONTokener(response).nextValue();
            JSONObject object = (JSONObject) o;

            String status = object.getString(STATUS);
            if (status.equals(ERROR)) {
            } else if (status.equals(FOUND)) {

                JSONArray array = object.getJSONArray(RESULT);
                result = array.length();
            }

        } catch (JSONException e) {
        }

        return result;
    }

    /**
     * Same list request as getContactList, but with an optional showfields key limiting which
     * contact fields come back. Outcome by status: "error" gives success false plus parsed errors,
     * "found" gives the parsed contacts, "not_found" gives success with an empty list; any other
     * status leaves the bean as constructed.
     */
    public ContactResultBean getContactListWithFields(long ver, String[] fields) {
        ContactResultBean result = new ContactResultBean();
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put(ACTION, CONTACT_LIST);
            jsonObject.put(PHONENUMBER, storage.getPhoneNumber());
            jsonObject.put(AUTH, storage.getAuth());
            if (ver != 0) {
                jsonObject.put("version", ver);
            }
            // A null or empty fields array sends no showfields key at all.
            if (fields!= null && fields.length>0){
                StringBuilder builder = new StringBuilder();
                for (int i = 0; i<fields.length; i++){
                    builder.append(fields[i]);
                    builder.append(",");
                }
                // Each field is appended with a trailing comma, and the final comma is cut here;
                // e.g. {"id","name_first"} builds "id,name_first," and sends "id,name_first".
                jsonObject.put("showfields", builder.substring(0,builder.length()-1));
            }
        } catch (JSONException e) {
            ConstsManager.debug(DEBUG, "getContactList " + e.getMessage());
            return result;
        }
        ConnectionManager cm = new ConnectionManager(mContext);
        String response = cm.sendDataApache(jsonObject.toString());
        try {

            Object o = new JSONTokener(response).nextValue();
            JSONObject object = (JSONObject) o;

            String status = object.getString(STATUS);
            // Success is set to false before parseErrors runs, so if the errors array is missing
            // the JSONException below leaves a failed result with no errors.
            if (status.equals(ERROR)) {
                result.setSuccess(false);

                Collection<Errors> errs = parseErrors(object);
                for (Errors e : errs) {
                    result.addError(e);
                }
            } else if (status.equals(FOUND)) {
                result.setSuccess(true);

                JSONArray array = object.getJSONArray(RESULT);

                for (int i = 0; i < array.length(); i++) {
                    // Each array element is turned into a ContactBean by ContactBean.parse, in
                    // reply order.
                    ContactBean cont = ContactBean.parse(array
                            .getJSONObject(i));
                    result.addContact(cont);
                }
            } else if (status.equals(NOT_FOUND)) {
                result.setSuccess(true);
                result.setContacts(new ArrayList<ContactBean>());
            }
        } catch (JSONException e) {
            ConstsManager.debug(DEBUG, "getContactList " + e.getMessage());
        }
        return result;
    }

    /**
     * Fetches the full contact list without a field filter; a version of 0 omits the version key.
     * If the request JSON cannot be built, nothing is sent and the freshly constructed bean is
     * returned.
     */
    public ContactResultBean getContactList(long ver) {
        ContactResultBean result = new ContactResultBean();

        String request = null;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(ACTION, CONTACT_LIST);
            jsonObject.put(PHONENUMBER, storage.getPhoneNumber());
            jsonObject.put(AUTH, storage.getAuth());
            if (ver != 0) {
                jsonObject.put("version", ver);
            }
            request = jsonObject.toString();
        } catch (JSONException e) {
            ConstsManager.debug(DEBUG, "getContactList " + e.getMessage());
            request = null;
        }
        if (request != null) {
            ConnectionManager cm = new ConnectionManager(mContext);
            String response = cm.sendDataApache(request);

            try {

                Object o = new JSONTokener(response).nextValue();
                JSONObject object = (JSONObject) o;

                String status = object.getString(STATUS);
                if (status.equals(ERROR)) {
                    result.setSuccess(false);

                    Collection<Errors> errs = parseErrors(object);
                    for (Errors e : errs) {
                        result.addError(e);
                    }
                } else if (status.equals(FOUND)) {
                    result.setSuccess(true);

                    JSONArray array = object.getJSONArray(RESULT);

                    for (int i = 0; i < array.length(); i++) {
                        ContactBean cont = ContactBean.parse(array
                                .getJSONObject(i));
                        result.addContact(cont);
                    }
                } else if (status.equals(NOT_FOUND)) {
                    result.setSuccess(true);
                    result.setContacts(new ArrayList<ContactBean>());
                }
            } catch (JSONException e) {
                ConstsManager.debug(DEBUG, "getContactList ver " + ver + " " + e.getMessage());
            }
        }
        return result;
    }

    /**
     * Maps each string in the reply's errors array to an Errors constant by name; a name that
     * Errors.valueOf rejects becomes json_invalid, so ["foo"] yields [json_invalid]. Throws
     * JSONException when the errors key is missing or not an array, leaving that to the caller's
     * catch.
     */
    private Collection<Errors> parseErrors(JSONObject object) throws JSONException {
        JSONArray errors = object.getJSONArray(ERRORS);
        Collection<Errors> errs = new ArrayList<Errors>();

        for (int i = 0; i < errors.length(); i++) {
            String string = errors.getString(i);
            try {
                errs.add(Errors.valueOf(string));
            } catch (Exception e) {
                errs.add(Errors.json_invalid);
            }
        }
        return errs;
    }

    /**
     * Wraps one contact in a list and sends it in add mode; the result holds what the server
     * returned for it, not the passed bean.
     */
    public ContactResultBean addContacts(ContactBean contact) {
        ArrayList<ContactBean> arrayList = new ArrayList<>();
        arrayList.add(contact);
        return sendContact(arrayList, true);
    }

    /**
     * Sends contacts in add or update mode and collects the server's per-contact replies. A null
     * or empty list fails at once without any request. Success starts true and turns false if any
     * chunk's callable returns null or throws, while contacts from chunks that did succeed are
     * still added.
     */
    public ContactResultBean sendContact(final ArrayList<ContactBean> c, final boolean isAdd) {
        ContactResultBean resultBean = new ContactResultBean();
        resultBean.setSuccess(true);

        if (c == null) {
            resultBean.setSuccess(false);
            return resultBean;
        }

        if (c.isEmpty()) {
            resultBean.setSuccess(false);
            return resultBean;
        }

        if (c != null) {
            // One worker thread, so chunks reach the server one at a time in submit order.
            ExecutorService executorService = Executors.newFixedThreadPool(1);
            List<Future<ArrayList<ContactBean>>> futures = new ArrayList<>();

            // contacts are sent in chunks of 100
            int fullChunks = c.size() / 100;
            int remainder = c.size() % 100;

            // Example: 250 contacts gives fullChunks 2 and remainder 50, so the chunks are 0–100,
            // 100–200 and 200–250. The extra pass picks up the remainder.
            for (int i = 0; i < fullChunks + 1; i++) {
                ArrayList<ContactBean> chunk = null;
                // When the size is an exact multiple of 100 the last pass takes an empty range;
                // e.g. 200 contacts gives 0–100, 100–200 and an empty 200–200 chunk, which is
                // still submitted.
                if (i != fullChunks) {
                    chunk = new ArrayList<>(c.subList(i * 100, (i + 1) * 100));
                } else {
                    chunk = new ArrayList<>(c.subList(i * 100, i * 100 + remainder));
                }
                Future<ArrayList<ContactBean>> future = executorService
                        .submit(new SendingContactsToServerCallable(chunk, isAdd));
                futures.add(future);
            }
            // Stops the pool from taking new tasks while letting the queued chunks run to
            // completion.
            executorService.shutdown();

            for (Future<ArrayList<ContactBean>> future : futures) {
                try {
                    // get blocks until that chunk's request finishes, so this method returns only
                    // after every chunk is done; reading futures in list order keeps the returned
                    // contacts in chunk order.
                    ArrayList<ContactBean> chunkContacts = future.get();
                    if (chunkContacts != null) {
                        resultBean.addContacts(chunkContacts);
                    } else {
                        resultBean.setSuccess(false);
                    }
                } catch (InterruptedException | ExecutionException e) {
                    resultBean.setSuccess(false);
                }
            }

        }
        return resultBean;
    }

    /**
     * Sends one contact in update mode, in which the callable adds the contact's id to its JSON.
     */
    public ContactResultBean modifyContact(ContactBean contact) {
        ArrayList<ContactBean> arrayList = new ArrayList<>();
        arrayList.add(contact);
        return sendContact(arrayList, false);
    }

    /**
     * Deletes contacts by id in one request; a null array returns a fresh bean without sending
     * anything. The reply must be a JSON array with one status object per contact; an object reply
     * fails the cast and ends up as success false.
     */
    public ContactResultBean deleteContacts(long[] ids) {
        ContactResultBean result = new ContactResultBean();
        if (ids != null) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put(ACTION, CONTACT_DEL);
                jsonObject.put(PHONENUMBER, storage.getPhoneNumber());
                jsonObject.put(AUTH, storage.getAuth());
                JSONArray array = new JSONArray();
                for (int i = 0; i < ids.length; i++) {
                    JSONObject jsonContact = new JSONObject();
                    // Each id is sent as its own {"id": n} object inside the contacts array.
                    jsonContact.put(ID, ids[i]);
                    array.put(jsonContact);
                }
                jsonObject.put(CONTACTS, array);

                ConnectionManager cm = new ConnectionManager(mContext);
                String response = cm.sendDataApache(jsonObject.toString());

                // Tracks the largest version among deleted contacts; e.g. replies with versions 5,
                // 9 and 7 store 9. If no entry has status "deleted", 0 is stored.
                long maxVersion = 0;
                Object o = new JSONTokener(response).nextValue();
                JSONArray objects = (JSONArray) o;
                for (int i = 0; i < objects.length(); i++) {
                    // Set inside the loop, so an empty reply array leaves success at the bean's
                    // initial value.
                    result.setSuccess(true);

                    JSONObject json_resp = objects.getJSONObject(i);
                    String resp = json_resp.getString(STATUS);
                    // Only entries with status "deleted" become ContactBeans carrying the returned
                    // id and version; other statuses are skipped.
                    if (resp.equals("deleted")) {
                        ContactBean cont = new ContactBean();
                        cont.setId(json_resp.optInt("id"));
                        cont.setVer(json_resp.optLong("version"));
                        maxVersion = Math.max(maxVersion, cont.getVer());
                        result.addContact(cont);
                    }
                }
                // Looks up storage again through getInstance; this local variable hides the static
                // field for the rest of the block.
                PreferencesStorage storage = PreferencesStorage.getInstance(mContext);
                storage.setContactVersion(maxVersion);

            } catch (ClassCastException | JSONException e) {
                ConstsManager.debug(DEBUG, "deleteContants: " + e.getLocalizedMessage());
                result.setSuccess(false);
            }
        }

        return result;
    }

    /**
     * Collects the ids of the given contacts and delegates to the id-array overload; a null list
     * returns a fresh bean without any request, and list elements must not be null.
     */
    public ContactResultBean deleteContacts(ArrayList<ContactBean> contact) {
        if (contact == null) {
            return new ContactResultBean();
        }
        long[] ids = new long[contact.size()];
        for (int i = 0; i < contact.size(); i++) {
            ids[i] = contact.get(i).getId();
        }
        return deleteContacts(ids);
    }

    /**
     * Lists groups with their member contacts. Returns null if the request JSON cannot be built.
     * On "error" the error names are mapped the same way parseErrors maps them, but success is not
     * changed; on "found" success is set and each group is parsed.
     */
    public ContactResultBean getGroups() {
        ContactResultBean result = new ContactResultBean();

        String request = null;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(ACTION, GROUP_LIST);
            jsonObject.put(PHONENUMBER, storage.getPhoneNumber());
            jsonObject.put(AUTH, storage.getAuth());
            request = jsonObject.toString();
        } catch (JSONException e) {
            request = null;
        }
        if (request == null) {
            result = null;
        } else {
            ConnectionManager cm = new ConnectionManager(mContext);
            String response = cm.sendDataApache(request);

            try {

                Object o = new JSONTokener(response).nextValue();
                JSONObject object = (JSONObject) o;

                String status = object.getString(STATUS);
                if (status.equals(ERROR)) {

                    JSONArray errors = object.getJSONArray(ERRORS);
                    for (int i = 0; i < errors.length(); i++) {
                        String string = errors.getString(i);
                        try {
                            result.addError(Errors.valueOf(string));
                        } catch (Exception e) {
                            result.addError(Errors.json_invalid);
                        }
                    }
                } else if (status.equals(FOUND)) {
                    result.setSuccess(true);

                    JSONArray array = object.getJSONArray(RESULT);

                    for (int i = 0; i < array.length(); i++) {
                        GroupBean group = new GroupBean();
                        JSONObject groupObject = array.getJSONObject(i);
                        group.setId(groupObject.optInt(ID));
                        group.setName(groupObject.optString("name"));
                        group.setVersion(groupObject.optInt("version"));
                        // Members arrive as one comma-separated string, so "1,4,9" adds "1", "4"
                        // and "9" to the group as strings.
                        String contacts = groupObject.optString(CONTACTS);
                        if (contacts != null) {
                            String[] contactsarray = contacts.split(",");
                            for (String s : contactsarray) {
                                group.addContact(s);
                            }
                        }

                        result.addGroup(group);
                    }
                }
            } catch (JSONException e) {
            }
        }
        return result;
    }

    /**
     * Creates a group with the given name. Returns a GroupBean holding only the server's id and
     * version when the status is "added"; returns null for any other status, a parse failure, or
     * when the request cannot be built. The name is not copied into the result.
     */
    public GroupBean addGroup(String name) {
        String request = null;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(ACTION, GROUP_ADD);
            jsonObject.put(PHONENUMBER, storage.getPhoneNumber());
            jsonObject.put(AUTH, storage.getAuth());
            jsonObject.put("name", name);
            request = jsonObject.toString();
        } catch (JSONException e) {
            request = null;
        }
        GroupBean result = null;
        if (request == null) {
            result = null;
        } else {
            ConnectionManager cm = new ConnectionManager(mContext);
            String response = cm.sendDataApache(request);

            try {

                Object o = new JSONTokener(response).nextValue();
                JSONObject object = (JSONObject) o;

                String status = object.getString(STATUS);
                if (status.equals("added")) {
                    GroupBean r = new GroupBean();
                    r.setId(object.optInt(ID));
                    r.setVersion(object.optInt("version"));
                    result = r;
                }
            } catch (JSONException e) {
            }
        }
        return result;
    }

    /**
     * Renames the group with b's id to b's name. Returns a new GroupBean with the returned id and
     * version on "updated", otherwise null; b itself is not changed.
     */
    public GroupBean modifyGroup(GroupBean b) {
        String request = null;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(ACTION, GROUP_SET);
            jsonObject.put(PHONENUMBER, storage.getPhoneNumber());
            jsonObject.put(AUTH, storage.getAuth());
            jsonObject.put("name", b.getName());
            jsonObject.put("id", b.getId());
            request = jsonObject.toString();
        } catch (JSONException e) {
            request = null;
        }
        GroupBean result = null;
        if (request == null) {
            result = null;
        } else {
            ConnectionManager cm = new ConnectionManager(mContext);
            String response = cm.sendDataApache(request);

            try {

                Object o = new JSONTokener(response).nextValue();
                JSONObject object = (JSONObject) o;

                String status = object.getString(STATUS);
                if (status.equals("updated")) {
                    GroupBean r = new GroupBean();
                    r.setId(object.optInt(ID));
                    r.setVersion(object.optInt("version"));
                    result = r;
                }
            } catch (JSONException e) {
            }
        }
        return result;
    }

    /**
     * Deletes the group with the given id; returns a GroupBean with the returned id and version on
     * "deleted", otherwise null.
     */
    public GroupBean deleteGroup(int id) {
        String request = null;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(ACTION, GROUP_DEL);
            jsonObject.put(PHONENUMBER, storage.getPhoneNumber());
            jsonObject.put(AUTH, storage.getAuth());
            jsonObject.put(ID, id);
            request = jsonObject.toString();
        } catch (JSONException e) {
            request = null;
        }
        GroupBean result = null;
        if (request == null) {
            result = null;
        } else {
            ConnectionManager cm = new ConnectionManager(mContext);
            String response = cm.sendDataApache(request);

            try {

                Object o = new JSONTokener(response).nextValue();
                JSONObject object = (JSONObject) o;

                String status = object.getString(STATUS);
                if (status.equals("deleted")) {
                    GroupBean r = new GroupBean();
                    r.setId(object.optInt(ID));
                    r.setVersion(object.optInt("version"));
                    result = r;
                }
            } catch (JSONException e) {
            }
        }
        return result;
    }

    /**
     * Adds a contact to a group: the group id goes under the ID key and the contact id under
     * "contact". On "added" the result is successful and holds one GroupBean with the returned id
     * and version; on "error" it holds the parsed errors. Returns null if the request cannot be
     * built.
     */
    public ContactResultBean addContactToGroup(int group, int contact) {
        String request = null;
        JSONObject jsonObject = new JSONObject();
        ContactResultBean result = new ContactResultBean();
        try {
            jsonObject.put(ACTION, GROUP_CONTACT_ADD);
            jsonObject.put(PHONENUMBER, storage.getPhoneNumber());
            jsonObject.put(AUTH, storage.getAuth());
            jsonObject.put(ID, group);
            jsonObject.put("contact", contact);
            request = jsonObject.toString();
        } catch (JSONException e) {
            request = null;
        }

        if (request == null) {
            result = null;
        } else {
            ConnectionManager cm = new ConnectionManager(mContext);
            String response = cm.sendDataApache(request);

            try {

                Object o = new JSONTokener(response).nextValue();
                JSONObject object = (JSONObject) o;

                String status = object.getString(STATUS);
                if (status.equals("added")) {
                    result.setSuccess(true);
                    GroupBean r = new GroupBean();
                    r.setId(object.optInt(ID));
                    r.setVersion(object.optInt("version"));
                    result.addGroup(r);
                } else if (status.equals("error")) {
                    Collection<Errors> errs = parseErrors(object);
                    for (Errors e : errs) {
                        result.addError(e);
                    }
                }
            } catch (JSONException e) {
            }
        }
        return result;
    }

    /**
     * Removes a contact from a group, sent the same way as addContactToGroup. On "deleted" the
     * result is successful and holds one GroupBean with the returned id and version; on "error" it
     * holds the parsed errors. A build failure still returns a non-null bean with no request sent.
     */
    public ContactResultBean delContactFromGroup(int group, int contact) {
        String request = null;
        JSONObject jsonObject = new JSONObject();
        ContactResultBean result = new ContactResultBean();
        try {
            jsonObject.put(ACTION, GROUP_CONTACT_DEL);
            jsonObject.put(PHONENUMBER, storage.getPhoneNumber());
            jsonObject.put(AUTH, storage.getAuth());
            jsonObject.put(ID, group);
            jsonObject.put("contact", contact);
            request = jsonObject.toString();
        } catch (JSONException e) {
            request = null;
        }
        if (request != null) {
            ConnectionManager cm = new ConnectionManager(mContext);
            String response = cm.sendDataApache(request);

            try {

                Object o = new JSONTokener(response).nextValue();
                JSONObject object = (JSONObject) o;

                String status = object.getString(STATUS);
                if (status.equals("deleted")) {
                    result.setSuccess(true);
                    GroupBean r = new GroupBean();
                    r.setId(object.optInt(ID));
                    r.setVersion(object.optInt("version"));
                    result.addGroup(r);
                } else if (status.equals("error")) {
                    Collection<Errors> errs = parseErrors(object);
                    for (Errors e : errs) {
                        result.addError(e);
                    }
                }
            } catch (JSONException e) {
            }
        }
        return result;
    }

    /**
     * Fetches the user's own profile; on "found" the nested profile object is parsed with
     * ContactBean.parse and becomes the result's only contact.
     */
    public ContactResultBean getProfile() {
        String request = null;
        JSONObject jsonObject = new JSONObject();
        ContactResultBean result = new ContactResultBean();
        try {
            jsonObject.put(ACTION, PROFILE_GET);
            jsonObject.put(PHONENUMBER, storage.getPhoneNumber());
            jsonObject.put(AUTH, storage.getAuth());
            request = jsonObject.toString();
        } catch (JSONException e) {
            request = null;
        }

        if (request != null) {
            ConnectionManager cm = new ConnectionManager(mContext);
            String response = cm.sendDataApache(request);

            try {

                Object o = new JSONTokener(response).nextValue();
                JSONObject object = (JSONObject) o;

                String status = object.getString(STATUS);
                if (status.equals("found")) {
                    JSONObject jo = object.getJSONObject("profile");
                    result.setSuccess(true);
                    result.addContact(ContactBean.parse(jo));
                } else if (status.equals("error")) {
                    Collection<Errors> errs = parseErrors(object);
                    for (Errors e : errs) {
                        result.addError(e);
                    }
                }
            } catch (JSONException e) {
            }
        }
        return result;
    }

    /**
     * Sends the user's profile: name fields, birthday and languages go in a nested profile object,
     * while the address JSON and any photo sit at the top level of the request. On "updated" the
     * reply's version and photo are written into b itself, and that same bean is returned as the
     * result's contact.
     */
    public ContactResultBean modifyProfile(ContactBean b) {
        String request = null;
        JSONObject jsonObject = new JSONObject();
        ContactResultBean result = new ContactResultBean();
        try {
            jsonObject.put(ACTION, PROFILE_SET);
            jsonObject.put(PHONENUMBER, storage.getPhoneNumber());
            jsonObject.put(AUTH, storage.getAuth());

            JSONObject jsonContact = new JSONObject();
            jsonContact.put("name_last", b.getName_last());
            jsonContact.put("name_first", b.getName_first());
            jsonContact.put("name_middle", b.getName_middle());
            jsonContact.put("name_nick", b.getName_nick());
            jsonContact.put("name_oth", b.getName_oth());
            jsonContact.put("birthday", b.getBirthday());
            jsonContact.put("language", b.getLanguages());

            jsonObject.put("profile", jsonContact);
            jsonObject.put("address", b.getAdressesJSON());

            // Photo fields are sent only when the bean has an avatar, as its base64 image with a
            // fixed phototype.
            if (b.getAvatar() != null) {
                jsonObject.put("phototype", "text/jpeg");
                jsonObject.put("photo", b.getBase64Image());
            }
            request = jsonObject.toString();
        } catch (JSONException e) {
            request = null;
        }

        if (request != null) {
            ConnectionManager cm = new ConnectionManager(mContext);
            String response = cm.sendDataApache(request);

            try {

                Object o = new JSONTokener(response).nextValue();
                JSONObject object = (JSONObject) o;

                String status = object.getString(STATUS);
                if (status.equals("updated")) {
                    JSONObject jo = object.getJSONObject("profile");
                    b.setVer(jo.optInt("version"));
                    b.setPhoto(jo.optString("photo"));
                    result.setSuccess(true);
                    result.addContact(b);
                } else if (status.equals("error")) {
                    Collection<Errors> errs = parseErrors(object);
                    for (Errors e : errs) {
                        result.addError(e);
                    }
                }
            } catch (JSONException e) {
            }
        }
        return result;
    }

    /**
     * Sends one chunk of contacts as a single add or set request and returns the server's
     * per-contact results. It returns null when the request cannot be built, or when the reply is
     * not valid JSON or not an array; sendContact counts that null as a failed chunk.
     */
    private class SendingContactsToServerCallable implements Callable<ArrayList<ContactBean>> {
        private ArrayList<ContactBean> mContactBeans;
        private boolean isAdd = true;

        public SendingContactsToServerCallable(ArrayList<ContactBean> contactBeans, boolean isAdd) {
            mContactBeans = contactBeans;
            this.isAdd = isAdd;
        }

        @Override
        public ArrayList<ContactBean> call() throws Exception {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put(ACTION, (isAdd) ? CONTACT_ADD : CONTACT_SET);
                jsonObject.put(PHONENUMBER, storage.getPhoneNumber());
                jsonObject.put(AUTH, storage.getAuth());
                JSONArray array = new JSONArray();
                if (mContactBeans != null) {
                    for (ContactBean c : mContactBeans) {
                        JSONObject jsonContact = c.toJsonObject();
                        // Only update mode sends the id, which identifies which existing contact
                        // to change.
                        if (!isAdd) {
                            jsonContact.put("id", c.getId());
                        }
                        array.put(jsonContact);
                    }
                }
                jsonObject.put("contacts", array);
            } catch (JSONException e) {
                ConstsManager.debug(getClass().getSimpleName(), "SendingContactsToServer " + e.getLocalizedMessage());
                return null;
            }
            ConnectionManager cm = new ConnectionManager(mContext);
            String response = cm.sendDataApache(jsonObject.toString());
            try {
                Object o = new JSONTokener(response).nextValue();
                JSONArray objects = (JSONArray) o;
                ArrayList<ContactBean> list = new ArrayList<>(objects.length());
                for (int i = 0; i < objects.length(); i++) {
                    JSONObject json_resp = objects.getJSONObject(i);
                    String resp = json_resp.getString("status");
                    // Entries with any other status are skipped, so the returned list can be
                    // shorter than the chunk. Each entry becomes a new bean with the returned id,
                    // version, user phone number and photo fields; the input beans are not
                    // changed.
                    if (resp.equals("added") || resp.equals("updated")) {
                        ContactBean cont = new ContactBean();
                        cont.setId(json_resp.optInt("id"));
                        cont.setVer(json_resp.optInt("version"));
                        cont.setUserphonenumber(json_resp.optString("userphonenumber"));
                        cont.setPhoto(json_resp.optString("photo"));
                        cont.setPhotoResize(json_resp.optString("photo_resize"));
                        cont.setPhotoCrop(json_resp.optString("photo_crop"));
                        list.add(cont);
                    }
                }
                return list;
            } catch (JSONException e) {
                ConstsManager.debug(getClass().getSimpleName(), "SendingContactsToServer 1 " + e.getLocalizedMessage());
            } catch (ClassCastException e) {
                ConstsManager.debug(getClass().getSimpleName(), "SendingContactsToServer 2 " + e.getLocalizedMessage());
            }
            return null;
        }
    }
}
