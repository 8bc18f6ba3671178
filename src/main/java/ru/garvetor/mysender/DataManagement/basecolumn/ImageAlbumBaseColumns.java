/*
 * Names the columns of the IMAGE_ALBUMS table and builds its CREATE TABLE statement, with rows
 * kept per phone number.
 */
package ru.garvetor.mysender.DataManagement.basecolumn;

import android.provider.BaseColumns;

public interface ImageAlbumBaseColumns extends BaseColumns{
    public static final String TABLE_NAME = "IMAGE_ALBUMS";

    public static final String NAME = "NAME";
    public static final String PHOTO_COUNT = "PHOTO_COUNT";

    public static final String PHOTO = "PHOTO";
    public static final String RESIZE = "RESIZE";
    public static final String CROP = "CROP";
    public static final String USERPHONENUMBER = "USERPHONENUMBER";

    public static final String LAST_SESSION = "LAST_SESSION";

    /**
     * Rows are unique per (_ID, USERPHONENUMBER) pair, not per _ID, so the same album id may
     * appear under several phone numbers. Inserting an existing pair replaces that row under ON
     * CONFLICT REPLACE.
     */
    public static final String CREATE_QUERY =
            "CREATE TABLE " + TABLE_NAME+" ("
                    + BaseColumns._ID+"  INTEGER, "
                    + NAME+" TEXT, "
                    + PHOTO_COUNT+" INTEGER, "
                    + PHOTO+ " TEXT, "
                    + RESIZE+" TEXT, "
                    + CROP+ " TEXT, "
                    + USERPHONENUMBER+" TEXT "
                    + ", "
                    + LAST_SESSION+" TEXT"
                    +", UNIQUE("+BaseColumns._ID+", "+ USERPHONENUMBER+") ON CONFLICT REPLACE"
                    +")";
}
