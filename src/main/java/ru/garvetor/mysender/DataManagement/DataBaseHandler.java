/*
 * Keeps one shared SQLite connection to sendsms.db and does the message, conversation and
 * recipient reads and writes on it. getInstance creates the handler once. Its constructor opens
 * the database through OpenHelper, which builds or upgrades the schema, and then loads every
 * RESIPIENT row into an id-to-address map that later lookups check first. Many writes branch on
 * ConstsManager.isDefaultSmsApp: as the default SMS app, SMS rows go through ContentDataProvider
 * or the content resolver, and otherwise they go to the local MESSAGE table. Inserts can run on a
 * background thread and report back by posting a Runnable to the caller's Handler; close ends the
 * connection and clears the singleton.
 */
package ru.garvetor.mysender.DataManagement;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ru.garvetor.mysender.beans.ConversationBean;
import ru.garvetor.mysender.beans.MessageBean;
import ru.garvetor.mysender.beans.TempMessage;
import ru.garvetor.mysender.enums.MessageSource;
import ru.garvetor.mysender.enums.MessageType;
import ru.garvetor.mysender.utils.ConstsManager;
import ru.garvetor.mysender.utils.PhoneValidator;

public class DataBaseHandler {
    private static final String DATABASE_NAME = "sendsms.db";
    /**
     * SQLiteOpenHelper compares this with the version stored in the file. It calls onCreate for a
     * new file or onUpgrade for an older one, so any schema change needs a bump here and a
     * matching branch in onUpgrade.
     */
    private static final int DATABASE_VERSION = 4;
    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * partly built handler.
     */
    private static volatile DataBaseHandler dbh;
    /**
     * Reads the field into a local first so the common path does one volatile read and takes no
     * lock. The lock is taken only while no instance exists, so at most one handler is built even
     * when several threads call this at once.
     */
    public static DataBaseHandler getInstance(Context context) {

        DataBaseHandler localInstance = dbh;

        if (localInstance == null) {
            synchronized (DataBaseHandler.class) {
                localInstance = dbh;
                if (localInstance == null) {
                    dbh = localInstance = new DataBaseHandler(context);
                }
            }
        }
        return localInstance;
    }

    /**
     * Exposes the same connection every method here uses; it stops working once close() has run.
     */
    public SQLiteDatabase getDatabase()
    {
        return mdb;
    }
    private Context mContext;
    private SQLiteDatabase mdb;
    /**
     * Maps RESIPIENT _id to address. It is filled entirely at construction and then grows only
     * through getRecipientAddressByID.
     */
    private HashMap<Long, String> mRecipientCache;

    /**
     * Owns the schema. onCreate builds the current version-4 layout in one go, and onUpgrade
     * brings older files to the same set of tables and columns.
     */
    private static class OpenHelper extends SQLiteOpenHelper {

        OpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Creates all twelve tables a fresh install needs. Any table or column added here must
            // also be added in an onUpgrade branch, or upgraded installs will lack it.
            db.execSQL("CREATE TABLE CONVERSATION (_id INTEGER PRIMARY KEY,snippet TEXT, message_count INTEGER,recipient_ids TEXT,date REAL,snippet_cs TEXT,read INTEGER,external_id INTEGER, type INTEGER ,contact_id REAL )");
            db.execSQL("CREATE TABLE MESSAGE (_id INTEGER PRIMARY KEY, thread_id INTEGER , address TEXT ,body TEXT, date REAL, person INTEGER ,read INTEGER ,seen INTEGER ,type INTEGER , internal_id INTEGER ,source TEXT ,receiptId TEXT , number_of_attempts_to_send INTEGER , last_attempt INTEGER )");
            db.execSQL("CREATE TABLE RESIPIENT (_id INTEGER PRIMARY KEY,address TEXT)");
            db.execSQL("CREATE TABLE IMs (_id INTEGER , login TEXT, password TEXT, type TEXT PRIMARY KEY, is_registered INTEGER, need_re_auth INTEGER )");
            db.execSQL("CREATE TABLE IMCONTACTS ( _id INTEGER , UIN TEXT PRIMARY KEY , DISPLAY_NAME TEXT , TYPE TEXT , AVATAR BLOB , IS_ONLINE TEXT , NICKNAME TEXT ,IS_SHOW TEXT DEFAULT 'true', SEARCH_TEXT TEXT) ");
            db.execSQL("CREATE TABLE IMAGES ( _id INTEGER , NAME TEXT, PHOTO TEXT, SIZE TEXT, CREATED TEXT, CONTENT_TYPE TEXT, RESIZE TEXT, CROP TEXT, LIKE_COUNT INTEGER, COMMENT_COUNT INTEGER, GROUP_ID INTEGER, IS_LIKED TEXT, USER_PHONENUMBER TEXT ,IS_CACHED TEXT , ALLOWED INTEGER , LAST_SESSION TEXT, UNIQUE(_id, USER_PHONENUMBER) ON CONFLICT REPLACE)");
            db.execSQL("CREATE TABLE IMAGE_ALBUMS (_id  INTEGER, NAME TEXT, PHOTO_COUNT INTEGER, PHOTO TEXT, RESIZE TEXT, CROP TEXT, USERPHONENUMBER TEXT , LAST_SESSION TEXT, UNIQUE(_id, USERPHONENUMBER) ON CONFLICT REPLACE)");
            db.execSQL("CREATE TABLE COMMENT ( _id INTEGER , userphonenumber TEXT , created TEXT , photo_id INTEGER , text TEXT , UNIQUE(photo_id , _id) ON CONFLICT REPLACE )");
            db.execSQL("CREATE TABLE not_seen_message (phonenumber TEXT, body TEXT, date REAL, source TEXT)");
            db.execSQL("CREATE TABLE users (_id INTEGER, userphonenumber TEXT , contact_id INTEGER, is_online INTEGER,  UNIQUE(_id,userphonenumber))");
            db.execSQL("CREATE TABLE binding_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,external_id INTEGER,internal_id INTEGER ,external_version INTEGER, UNIQUE(external_id,internal_id))");
            db.execSQL("CREATE TABLE temp_messages (_id INTEGER PRIMARY KEY AUTOINCREMENT , server_id INTEGER , message_uri TEXT, number_of_attempts_to_send INTEGER , last_attempt INTEGER, receiptId TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            // Each branch below 4 matches one old version and the targets it reaches, so a jump
            // such as 1 to 4 runs the steps up to 3 and then the block for 4; the blocks must stay
            // mutually exclusive for versions up to 3 or columns would be added twice.
            if (oldVersion == 1 && newVersion == 2)
            {
                db.execSQL("CREATE TABLE not_seen_message (phonenumber TEXT, body TEXT, date REAL, source TEXT)");
                db.execSQL("ALTER TABLE MESSAGE ADD COLUMN number_of_attempts_to_send INTEGER");
                db.execSQL("ALTER TABLE MESSAGE ADD COLUMN last_attempt INTEGER");
            }
            if (oldVersion == 1 && newVersion >= 3)
            {
                db.execSQL("CREATE TABLE not_seen_message (phonenumber TEXT, body TEXT, date REAL, source TEXT)");
                db.execSQL("ALTER TABLE MESSAGE ADD COLUMN number_of_attempts_to_send INTEGER");
                db.execSQL("ALTER TABLE MESSAGE ADD COLUMN last_attempt INTEGER");
                db.execSQL("ALTER TABLE IMCONTACTS ADD COLUMN IS_SHOW TEXT DEFAULT 'true'");
            }
            if (oldVersion == 2 && newVersion >= 3)
            {
                db.execSQL("ALTER TABLE IMCONTACTS ADD COLUMN IS_SHOW TEXT DEFAULT 'true'");
            }
            // Runs for every upgrade to version 4 whatever the old version was, so it holds only
            // what versions 1 to 3 never had.
            if (newVersion > 3)
            {
                db.execSQL("CREATE TABLE users (_id INTEGER, userphonenumber TEXT , contact_id INTEGER, is_online INTEGER,  UNIQUE(_id,userphonenumber))");
                db.execSQL("CREATE TABLE binding_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,external_id INTEGER,internal_id INTEGER ,external_version INTEGER, UNIQUE(external_id,internal_id))");
                db.execSQL("ALTER TABLE IMs ADD COLUMN need_re_auth INTEGER DEFAULT 0");
                db.execSQL("CREATE TABLE temp_messages (_id INTEGER PRIMARY KEY AUTOINCREMENT , server_id INTEGER , message_uri TEXT, number_of_attempts_to_send INTEGER , last_attempt INTEGER, receiptId TEXT)");
                db.execSQL("ALTER TABLE IMCONTACTS ADD COLUMN SEARCH_TEXT TEXT");
            }
        }
    }

    /**
     * getWritableDatabase opens the file synchronously and runs onCreate or onUpgrade first. The
     * cache is loaded only after that, since initRecipientCache queries mdb.
     */
    private DataBaseHandler(Context context) {
        mContext = context;
        OpenHelper openHelper = new OpenHelper(context);
        mdb = openHelper.getWritableDatabase();

        initRecipientCache();
    }

    /**
     * Reads every RESIPIENT row into a new map, replacing any previous contents. An empty table
     * leaves the map empty, because moveToFirst returns false.
     */
    private void initRecipientCache() {
        mRecipientCache = new HashMap<>();
        Cursor cursor = mdb.query("RESIPIENT", null, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                long _id = cursor.getLong(cursor.getColumnIndex("_id"));
                String address = cursor.getString(cursor.getColumnIndex("address"));
                mRecipientCache.put(_id, address);
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    /**
     * Clearing dbh makes the next getInstance build a new handler with a fresh connection and
     * cache. Any reference to the old handler still points at the closed database.
     */
    public void close() {
        mdb.close();
        dbh = null;
    }

    /**
     * Returns true once close() has run or the connection was otherwise closed.
     */
    public boolean isClose() {
        return !mdb.isOpen();
    }
    /**
     * Starts a new thread for each call and returns 0 at once. The row id produced by
     * insertNotAsync is not passed back, so callers needing it must call insertNotAsync directly.
     */
    public long insert(String address, String body, long date, MessageType messageType, int imType, String receiptID, Handler handler, Runnable complete)
    {
        Thread thread = new Thread(new InsertMessage(address,body,date,messageType,imType,receiptID, handler,complete));
        thread.setName("Insert Message for " + address);
        thread.start();
        return 0;
    }

    /**
     * Carries the insert arguments onto the worker thread. It then posts the completion Runnable
     * to the given Handler, so the callback runs on that Handler's thread after the row is stored.
     */
    private class InsertMessage implements Runnable
    {
        private String phoneNumber;
        private String body;
        private long date;
        private MessageType type;
        private Handler handler;
        private Runnable runnable;
        private int imType;
        private String receiptID;
        public InsertMessage(String phoneNumber, String body, long date, MessageType messageType, int imType,String receiptID, Handler handler, Runnable complete) {
            this.phoneNumber = phoneNumber;
            this.body = body;
            this.receiptID = receiptID;
            this.date = date;
            this.type = messageType;
            this.imType = imType;
            this.handler = handler;
            this.runnable = complete;
        }

        @Override
        public void run() {

            // Runs on the worker thread, so the MessageBean and conversation work inside
            // insertNotAsync happens off the caller's thread.
            insertNotAsync(phoneNumber, body, date, type,receiptID, imType);
            try {

                // A null handler makes this throw NullPointerException, which the catch below
                // swallows. Passing no handler therefore just skips the callback.
                handler.post(runnable);

            }
            catch (NullPointerException nullpointer)
            {

            }
        }
    }

    /**
     * Builds an unread, unseen MessageBean and updates its conversation through
     * ConversationBean.newMessage before storing the message. An imType of -1 means SMS; any other
     * value marks the bean as an IM with the receipt ID. SMS is written to the system provider
     * when the app is the default SMS app and through MessageBean.insert otherwise. The result is
     * the new row id.
     */
    public long insertNotAsync(String address, String body, long date, MessageType messageType, String receiptID, int imType)
    {

        MessageBean messageBean = new MessageBean();
        messageBean.setAddress(address);
        messageBean.setBody(body);
        messageBean.setDate(date);
        messageBean.setRead(0);
        messageBean.setSeen(0);
        messageBean.setType(messageType);
        if (imType != -1) {
            messageBean.setReceiptID(receiptID);
            messageBean.setSource(MessageSource.im);
        }else
        {
            // The source is set to internal only when not the default SMS app; as default SMS app
            // the bean's source is left as the bean sets it.
            if (!ConstsManager.isDefaultSmsApp(mContext))
                messageBean.setSource(MessageSource.internal);
        }
        ConversationBean.newMessage(mContext, messageBean, imType);

        long result;
        if (ConstsManager.isDefaultSmsApp(mContext) && imType == -1)
        {

            Uri uri = ContentDataProvider.getInstance(mContext).insertMessage(address,body,date,messageType);
            result = Long.parseLong(uri.getLastPathSegment());

        }
        else
        {

            messageBean.setType(messageType);
            result = MessageBean.insert(mContext, messageBean);

        }
        ConstsManager.debug(getClass().getSimpleName(), " insertMessage:message = " + messageBean.toString() );
        return result;
    }

    /**
     * Shortcut for SMS: imType -1 and no receipt ID, so insertNotAsync takes the SMS path.
     */
    public long insert(String address, String body, long date, MessageType messageType, Handler handler, Runnable complete) {

        return insert(address, body, date, messageType, -1, null, handler, complete);
    }

    /**
     * Changes the type of the given MESSAGE rows in the local table only, whatever the default-SMS
     * state.
     */
    public void update(String[] ids, MessageType messageType) {

        ContentValues cv = new ContentValues();
        // Stores the ordinal, as the other updates do and the readers expect.
        cv.put("type", messageType.ordinal());

        StringBuilder where = new StringBuilder();
        // One "_id=?" per element joined by " or ", so the placeholder count always equals
        // ids.length; an empty array yields an empty where clause, which updates every row.
        for (int i = 0; i < ids.length; i++) {
            where.append("_id");
            where.append("=?");

            if (i != ids.length - 1) {
                where.append(" or ");
            }
        }
        // The ids are bound one-to-one to the "?" placeholders, so each string is matched against
        // _id as a value, not as SQL text.
        mdb.update("MESSAGE", cv, where.toString(), ids);
    }
    /**
     * Marks the given messages as outbox and records each one's server id. As default SMS app this
     * goes through ContentDataProvider.updateMessageStatus. Otherwise one local update per id sets
     * type and internal_id.
     */
    public void update(long[] ids, long[] serverIDs)
    {
        if (ConstsManager.isDefaultSmsApp(mContext))
        {
            ContentDataProvider.getInstance(mContext).updateMessageStatus(ids,serverIDs, MessageType.MESSAGE_TYPE_OUTBOX);
        }else {
            ContentValues cv = new ContentValues();

            for (int i = 0; i < ids.length; i++) {
                cv.put("type", MessageType.MESSAGE_TYPE_OUTBOX.ordinal());
                cv.put("internal_id", serverIDs[i]);

                // Each serverIDs[i] is paired with ids[i] by index, so serverIDs
                // must be at least as long as ids.
                String where = "_id = '" + ids[i] + "' ";
                mdb.update("MESSAGE", cv, where, null);
                // Clearing lets the same ContentValues be refilled for the next id, so no value
                // carries over between rows.
                cv.clear();
            }
        }
    }

    /**
     * Finds local MESSAGE rows by receiptId. sqlEscapeString quotes the id, so a receipt
     * containing quotes still forms a valid literal. Any exception is caught and only logged, so
     * callers get no sign of failure.
     */
    public void messageTypeUpdate(String id,MessageType messageType)
    {
        try {

            ContentValues cv = new ContentValues();

            cv.put("type", messageType.ordinal());

            String where = "receiptId" + "=" + DatabaseUtils.sqlEscapeString(id);

            int ic = mdb.updateWithOnConflict("MESSAGE", cv, where, null, SQLiteDatabase.CONFLICT_REPLACE);
            Log.v("джигурда", "up "+ id + " "+ ic + " " + System.currentTimeMillis() );
        }
        catch (Exception e)
        {
            ConstsManager.debug(getClass().getSimpleName(), "messageTypeUpdate хз");
        }
    }
    /**
     * Sets the type of the messages whose _id is in ids and returns the number of rows changed. It
     * returns 0 for null or empty input or after any exception. As default SMS app the update goes
     * to the system SMS provider through the content resolver; otherwise it goes to the local
     * MESSAGE table.
     */
    public int messageTypeUpdate(long[] ids,MessageType messageType)
    {
        try {
            if (ids != null && ids.length > 0) {
                ContentValues cv = new ContentValues();

                cv.put("type", messageType.ordinal());

                StringBuilder where = new StringBuilder();
                where.append("_id");
                where.append(" in (");

                // For ids {5, 7} this appends "5 , 7 , ". The replace below cuts the trailing " ,
                // ", and the final append gives "_id in (5 , 7 ) ". The ids.length > 0 check keeps
                // the cut from running on "_id in (" alone.
                for (int i = 0; i < ids.length; i++) {

                    where.append(ids[i]);
                    where.append(" , ");
                }
                where.replace(where.length() - 3, where.length(), "");

                where.append(" ) ");
                String selection = where.toString();

                int cnt;
                if (ConstsManager.isDefaultSmsApp(mContext))
                {
                    cnt = mContext.getContentResolver().update(ContentDataProvider.sSMS, cv, selection, null);
                }
                else
                {
                    cnt = mdb.updateWithOnConflict("MESSAGE", cv, selection, null, SQLiteDatabase.CONFLICT_IGNORE);
                }
                Log.v("хуй", selection);
                ConstsManager.debug(getClass().getSimpleName(), "messageTypeUpdate count " + cnt);
                return cnt;
            }
        }
        catch (Exception e)
        {
            ConstsManager.debug(getClass().getSimpleName(), "messageTypeUpdate хз");
        }

        return 0;
    }

    /**
     * Here ids are server ids, not row ids. As default SMS app each server id is looked up in
     * TempMessage to find the provider URI; that message is updated and the temp entry is then
     * deleted. Otherwise local rows are matched on internal_id. Null or empty input does nothing.
     */
    public void messageTypeUpdateByServerID(long[] ids,MessageType messageType)
    {
        if (ids != null && ids.length > 0) {
            if (ConstsManager.isDefaultSmsApp(mContext))
            {
                ContentDataProvider db = ContentDataProvider.getInstance(mContext);
                for (int i = 0; i < ids.length; i++)
                {
                    // The URI must be read before the TempMessage.delete below, which removes the
                    // entry that maps this server id.
                    Uri uri = TempMessage.getUri(mContext,ids[i]);
                    db.updateMessage(uri,messageType);
                    TempMessage.delete(mContext,ids[i]);
                }
            }
            else
            {
                ContentValues cv = new ContentValues();

                cv.put("type", messageType.ordinal());

                StringBuilder where = new StringBuilder();
                where.append("internal_id");
                where.append(" in (");

                // Builds the same "in ( ... )" list as messageTypeUpdate, with the trailing " , "
                // removed before the closing bracket.
                for (int i = 0; i < ids.length; i++) {

                    where.append(ids[i]);
                    where.append(" , ");
                }
                where.replace(where.length() - 3, where.length(), "");
                where.append(" ) ");

                int cnt = mdb.update("MESSAGE", cv, where.toString(), null);

                ConstsManager.debug(getClass().getSimpleName(), "messageTypeUpdateByServerID count " + cnt);
            }

        }
    }

    /**
     * Scans only cached recipients and compares with PhoneValidator.equalsPhonenumber, so
     * differently formatted numbers can still match. The first matching entry decides the result,
     * and 0 means no recipient matched. A recipient added through insertRecipient is found here
     * only after getRecipientAddressByID has loaded it into the cache.
     */
    public long getConversationIDByAddress(String address) {

        for (Map.Entry<Long, String> pair : mRecipientCache.entrySet())
        {
            if (PhoneValidator.equalsPhonenumber(pair.getValue(), address))
            {
                long recipiendID = pair.getKey();
                return getConversationIDByRecipiendID(recipiendID);
            }
        }

        return 0L;
    }

    /**
     * Returns the _id of the first CONVERSATION row whose recipient_ids equals the given id, or 0
     * when there is none.
     */
    public long getConversationIDByRecipiendID(long recipiendID) {
        Cursor cursor = mdb.query("CONVERSATION", new String[]{"_id"}, "recipient_ids=" + recipiendID, null, null, null, null);

        long result = 0L;
        if (cursor.moveToFirst()) {
            result = cursor.getLong(cursor.getColumnIndex("_id"));
        }
        closeCursor(cursor);
        return result;
    } 

    /**
     * Builds a ConversationBean from the first matching row, or returns null when no conversation
     * has this recipient.
     */
    public ConversationBean getConversationByRecipientID(long recipiendID) {
        Cursor cursor = mdb.query("CONVERSATION", null, "recipient_ids=" + recipiendID, null, null, null, null);

        if (cursor.moveToFirst()) {
            return new ConversationBean(cursor);
        }
        return null;
    }

    /**
     * Writes back only person, read, seen and thread_id for the row with the bean's ID. Address,
     * body, type and the other columns keep their stored values.
     */
    public void updateMessage(MessageBean messageBean)
    {
        ContentValues values = new ContentValues();
        values.put("person", messageBean.getPerson());
        values.put("read", messageBean.getRead());
        values.put("seen", messageBean.getSeen());
        values.put("thread_id", messageBean.getThreadID());
        mdb.update("MESSAGE", values, "_id=?", new String[] {String.valueOf(messageBean.getID())});
    }

    /**
     * Returns the new row id, or -1 if SQLiteDatabase.insert fails. The recipient cache is not
     * updated here.
     */
    public long insertRecipient(String phoneNumber) {
        ContentValues values = new ContentValues();
        values.put("address", phoneNumber);

        return mdb.insert("RESIPIENT", null, values);
    }

    /**
     * Looks in the cache first and queries RESIPIENT only on a miss, caching any address it finds.
     * An unknown id returns null and is not cached, so each later call queries again.
     */
    public String getRecipientAddressByID(long recepientID) {
        String result = mRecipientCache.get(recepientID);

        if (result == null) {

            Cursor cursor = mdb.query("RESIPIENT", null, "_id=" + recepientID, null, null, null, null);

            if (cursor.moveToFirst()) {
                result = cursor.getString(cursor.getColumnIndex("address"));
                mRecipientCache.put(recepientID, result);
            }
            closeCursor(cursor);
        }
        return result;
    }

    /**
     * Returns all conversations, newest date first. It returns null rather than an empty list when
     * the table has no rows.
     */
    public ArrayList<ConversationBean> getConversations() {
        ArrayList<ConversationBean> result = null;
        Cursor cursor = mdb.query("CONVERSATION", null, null, null, null, null, "date desc");
        if (cursor.moveToFirst()) {
            result = new ArrayList<>(cursor.getCount());

            do {
                ConversationBean con = new ConversationBean(cursor);
                result.add(con);
            } while (cursor.moveToNext());
        }

        closeCursor(cursor);
        return result;
    }

    /**
     * Same as getConversations, limited to rows whose type equals imtype; also null when nothing
     * matches.
     */
    public ArrayList<ConversationBean> getConversationsByType(int imtype) {
        ArrayList<ConversationBean> result = null;
        Cursor cursor = mdb.query("CONVERSATION", null, "type="+imtype, null, null, null, "date desc");
        if (cursor.moveToFirst()) {
            result = new ArrayList<>(cursor.getCount());

            do {
                ConversationBean con = new ConversationBean(cursor);
                result.add(con);
            } while (cursor.moveToNext());
        }

        closeCursor(cursor);
        return result;
    }

    /**
     * Returns the messages of one thread in whatever order the table yields them, or null when the
     * thread has none.
     */
    public ArrayList<MessageBean> getMessages(long conversation) {
        ArrayList<MessageBean> result = null;
        Cursor cursor = mdb.query("MESSAGE", null, "thread_id=" + conversation, null, null, null, null);
        if (cursor.moveToFirst()) {
            result = new ArrayList<>(cursor.getCount());

            do {
                MessageBean message = new MessageBean(cursor);
                result.add(message);
            } while (cursor.moveToNext());
        }

        closeCursor(cursor);
        return result;
    }

    /**
     * Returns messages for one address, oldest first, or null when none match. Ten digits or fewer
     * match the raw address string exactly. Longer numbers use a LIKE pattern: "+7 (912)
     * 345-67-89" normalizes to "79123456789", and the loop below builds "%9%1%2%3%4%5%6%7%8%9%".
     * That matches any stored address containing those ten digits in order, with anything between
     * or around them.
     */
    public ArrayList<MessageBean> getMessages(String address) {
        ArrayList<MessageBean> result = null;

        String normalized = PhoneNumberUtil.normalizeDigitsOnly(address);
        String where = "address = " + DatabaseUtils.sqlEscapeString(address);

        // long numbers are matched by their digits after the first one, whatever the separators
        if (normalized.length() > 10)
        {
            StringBuilder sb = new StringBuilder();
            for (int i = 1; i < normalized.length(); i++)
            {
                char c = normalized.charAt(i);
                sb.append("%").append(c);
            }
            String selection = sb.toString();
            where = "address like " + DatabaseUtils.sqlEscapeString(selection+"%");
        }
        Cursor cursor = mdb.query("MESSAGE", null, where, null, null, null, "date asc ");
        if (cursor.moveToFirst()) {
            result = new ArrayList<>(cursor.getCount());

            do {
                MessageBean message = new MessageBean(cursor);
                result.add(message);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return result;
    }

    /**
     * Lets callers close a cursor without first checking it for null or an earlier close.
     */
    private void closeCursor(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }
}
