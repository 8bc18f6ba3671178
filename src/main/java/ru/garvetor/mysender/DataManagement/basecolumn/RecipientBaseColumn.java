/*
 * Names the RESIPIENT table and builds its create statement; each row maps an integer _ID, the
 * rowid alias, to an address string.
 */
package ru.garvetor.mysender.DataManagement.basecolumn;

import android.provider.BaseColumns;

public interface RecipientBaseColumn extends BaseColumns {
    public static final String TABLE_NAME = "RESIPIENT";

    public static final String ADDRESS = "address";
    public static final String CREATE_QUERY =
            "CREATE TABLE " + TABLE_NAME +
                    " (" + BaseColumns._ID + " INTEGER PRIMARY KEY," +
                    ADDRESS + " TEXT)";

}
