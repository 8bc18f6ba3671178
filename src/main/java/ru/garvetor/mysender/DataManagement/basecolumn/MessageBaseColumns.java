/*
 * Names the columns of the MESSAGE table and builds its CREATE TABLE statement, including
 * send-retry bookkeeping in the form of an attempt count and a last-attempt value.
 */
package ru.garvetor.mysender.DataManagement.basecolumn;

import android.provider.BaseColumns;

public interface MessageBaseColumns extends BaseColumns {

    public static final String TABLE_NAME = "MESSAGE";

    public static final String THREAD_ID = "thread_id";
    public static final String ADDRESS = "address";
    public static final String BODY = "body";
    public static final String DATE = "date";
    public static final String PERSON = "person";
    public static final String READ = "read";
    public static final String SEEN = "seen";
    public static final String TYPE = "type";
    public static final String INTERNAL_ID = "internal_id";
    public static final String SOURCE = "source";

    public static final String RECEIPT_ID = "receiptId";
    /**
     * These INTEGER columns have no default in the schema, so they read as null until first
     * written.
     */
    public static final String NUMBER_OF_ATTEMPTS_TO_SEND = "number_of_attempts_to_send";
    public static final String LAST_ATTEMPT = "last_attempt";

    public static final String MESSAGETYPE = "messagetype";

    /**
     * _ID is INTEGER PRIMARY KEY, so it aliases the SQLite rowid and an insert without it gets a
     * fresh id. THREAD_ID is a plain integer with no foreign key constraint declared, and DATE is
     * stored as REAL.
     */
    public static final String CREATE_QUERY =
            "CREATE TABLE " + TABLE_NAME +
                    " (" + BaseColumns._ID + " INTEGER PRIMARY KEY, " +
                    THREAD_ID +" INTEGER , " +
                    ADDRESS + " TEXT ," +
                    BODY + " TEXT, " +
                    DATE + " REAL, " +
                    PERSON + " INTEGER ," +
                    READ + " INTEGER ," +
                    SEEN + " INTEGER ," +
                    TYPE + " INTEGER , " +
                    INTERNAL_ID + " INTEGER ," +
                    SOURCE + " TEXT ," +
                    RECEIPT_ID + " TEXT , " +
                    NUMBER_OF_ATTEMPTS_TO_SEND + " INTEGER , " +
                    LAST_ATTEMPT + " INTEGER )";

}
