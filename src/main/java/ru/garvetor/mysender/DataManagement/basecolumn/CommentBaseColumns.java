/*
 * Holds the column names and CREATE TABLE statement for the COMMENT table, where each row carries
 * a phone number, a creation time, a photo id and text.
 */
package ru.garvetor.mysender.DataManagement.basecolumn;

import android.provider.BaseColumns;

public interface CommentBaseColumns extends BaseColumns{
    public static final String TABLE_NAME = "COMMENT";

    public static final String USERPHONENUMBER = "userphonenumber";
    public static final String CREATED = "created";
    public static final String PHOTO_ID = "photo_id";

    public static final String TEXT = "text";

    /**
     * _ID is not a primary key here; the UNIQUE pair with ON CONFLICT REPLACE makes an insert with
     * an existing photo id and _ID replace the old row.
     */
    public static final String CREATE_QUERY =
            "CREATE TABLE " + TABLE_NAME +
                    " ( " + BaseColumns._ID + " INTEGER " +
                    ", " + USERPHONENUMBER + " TEXT " +
                    ", " + CREATED + " TEXT " +
                    ", " + PHOTO_ID + " INTEGER " +
                    ", " + TEXT + " TEXT " +
                    ", UNIQUE(" + PHOTO_ID+" , "+ BaseColumns._ID+") ON CONFLICT REPLACE"+
                    " )";
}
