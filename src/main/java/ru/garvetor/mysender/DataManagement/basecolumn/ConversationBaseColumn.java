/*
 * Names the columns of the CONVERSATION table and builds its CREATE TABLE statement from those
 * names, so queries and the schema share one spelling.
 */
package ru.garvetor.mysender.DataManagement.basecolumn;

import android.provider.BaseColumns;

public interface ConversationBaseColumn extends BaseColumns {
    public static final String TABLE_NAME = "CONVERSATION";

    public static final String SNIPPET = "snippet";
    public static final String MESSAGE_COUNT = "message_count";
    public static final String RECIPIENT_IDS = "recipient_ids";
    public static final String DATE = "date";
    public static final String SNIPPET_CS = "snippet_cs";
    public static final String READ = "read";
    public static final String EXTERNAL_ID = "external_id";
    public static final String HAS_ATTACHMENT = "has_attachment";
    public static final String ERROR = "error";
    public static final String TYPE = "type";
    public static final String CONTACT_ID = "contact_id";

    /**
     * _ID is INTEGER PRIMARY KEY, so SQLite makes it the rowid alias and assigns the next id when
     * an insert leaves it out. DATE and CONTACT_ID use REAL affinity, while the counters and flags
     * use INTEGER.
     */
    public static final String CREATE_QUERY =
            "CREATE TABLE " + TABLE_NAME +
                    " (" + BaseColumns._ID + " INTEGER PRIMARY KEY," +
                    SNIPPET + " TEXT, " +
                    MESSAGE_COUNT + " INTEGER," +
                    RECIPIENT_IDS + " TEXT," +
                    DATE + " REAL," +
                    SNIPPET_CS + " TEXT," +
                    READ + " INTEGER," +
                    EXTERNAL_ID + " INTEGER, " +
                    TYPE + " INTEGER ," +
                    CONTACT_ID + " REAL )";


}
