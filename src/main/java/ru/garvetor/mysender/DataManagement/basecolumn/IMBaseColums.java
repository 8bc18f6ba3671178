/*
 * Names the columns of the IMs table and its CREATE TABLE statement; the table holds one login
 * entry per type.
 */
package ru.garvetor.mysender.DataManagement.basecolumn;

import android.provider.BaseColumns;

public interface IMBaseColums extends BaseColumns {
    String TABLE_NAME = "IMs";

    String LOGIN = "login";
    String PASSWORD = "password";
    String TYPE = "type";
    String IS_REGISTERED = "is_registered";
    String NEED_RE_AUTH = "need_re_auth";

    /**
     * TYPE is the primary key, so a second insert with the same type is rejected unless the caller
     * picks another conflict policy. _ID is a plain INTEGER with no uniqueness.
     */
    String CREATE_QUERY =
            "CREATE TABLE " + TABLE_NAME +
                    " (" + BaseColumns._ID + " INTEGER " +
                    ", " + LOGIN + " TEXT" +
                    ", " + PASSWORD + " TEXT" +
                    ", " + TYPE + " TEXT PRIMARY KEY" +
                    ", " + IS_REGISTERED + " INTEGER" +
                    ", " + NEED_RE_AUTH + " INTEGER" +
                    " )";
}
