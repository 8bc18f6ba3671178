/*
 * Names the columns of the not_seen_message table and its create statement, which is exposed as
 * CREATE_TABLE rather than CREATE_QUERY.
 */
package ru.garvetor.mysender.DataManagement.basecolumn;

import android.provider.BaseColumns;

public interface NotSeenMessageBaseColumns extends BaseColumns {
    public static final String TABLE_NAME = "not_seen_message";

    public static final String PHONENUMBER = "phonenumber";
    public static final String BODY = "body";
    public static final String DATE = "date";
    public static final String SOURCE = "source";

    /**
     * No _ID column is declared, so rows are told apart only by SQLite's implicit rowid.
     */
    public static final String CREATE_TABLE =
            "CREATE TABLE " + TABLE_NAME +
            " (" +
                PHONENUMBER + " TEXT" + ", " +
                BODY + " TEXT" + ", " +
                DATE + " REAL, " +
                SOURCE + " TEXT"+
            ")";

}
