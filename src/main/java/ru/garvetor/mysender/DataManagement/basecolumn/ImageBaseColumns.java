/*
 * Names the columns of the IMAGES table and builds its CREATE TABLE statement. Each image row also
 * records like and comment counts, a group id, the owning phone number and the last session.
 */
package ru.garvetor.mysender.DataManagement.basecolumn;

import android.provider.BaseColumns;

public interface ImageBaseColumns extends BaseColumns {
    public static final String TABLE_NAME = "IMAGES";

    public static final String NAME = "NAME";
    public static final String PHOTO = "PHOTO";
    public static final String SIZE = "SIZE";
    public static final String CREATED = "CREATED";
    public static final String CONTENT_TYPE = "CONTENT_TYPE";
    public static final String RESIZE = "RESIZE";
    public static final String CROP = "CROP";
    public static final String LIKE_COUNT = "LIKE_COUNT";
    public static final String COMMENT_COUNT = "COMMENT_COUNT";
    public static final String GROUP_ID = "GROUP_ID";
    /**
     * IS_LIKED and IS_CACHED are TEXT columns, so comparisons must use the same string form that
     * the writers store.
     */
    public static final String IS_LIKED = "IS_LIKED";
    public static final String USER_PHONENUMBER = "USER_PHONENUMBER";
    public static final String IS_CACHED = "IS_CACHED";
    public static final String ALLOWED = "ALLOWED";
    public static final String LAST_SESSION = "LAST_SESSION";

    /**
     * UNIQUE(_ID, USER_PHONENUMBER) with ON CONFLICT REPLACE lets one image id exist once per
     * phone number. Re-inserting an existing pair deletes the old row and writes the new one, so
     * any column the new insert leaves out comes back null rather than keeping its old value.
     */
    public static final String CREATE_QUERY =
            "CREATE TABLE " + TABLE_NAME +
                    " ( " + BaseColumns._ID + " INTEGER " +
                    ", " + NAME + " TEXT" +
                    ", " + PHOTO + " TEXT" +
                    ", " + SIZE + " TEXT" +
                    ", " + ImageBaseColumns.CREATED + " TEXT" +
                    ", " + ImageBaseColumns.CONTENT_TYPE + " TEXT" +
                    ", " + RESIZE + " TEXT" +
                    ", " + CROP + " TEXT" +
                    ", " + LIKE_COUNT + " INTEGER" +
                    ", " + COMMENT_COUNT + " INTEGER" +
                    ", " + GROUP_ID + " INTEGER" +
                    ", " + IS_LIKED + " TEXT" +
                    ", " + USER_PHONENUMBER + " TEXT " +
                    "," + IS_CACHED + " TEXT " +
                    ", " + ALLOWED + " INTEGER " +
                    ", " + LAST_SESSION +" TEXT" +
                    ", UNIQUE(" + BaseColumns._ID + ", " + USER_PHONENUMBER + ") ON CONFLICT REPLACE" +
                    ")";
}
