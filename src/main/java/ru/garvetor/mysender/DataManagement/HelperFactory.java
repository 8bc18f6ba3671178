package ru.garvetor.mysender.DataManagement;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;

/**
 * используется для управления объектами доступа к данным
 */
public class HelperFactory {
    private static OrmDBHelper databaseHelper;

    /**
     * получить синглтон класса, setHelper(Context context) должен быть вызван ранее, чтобы инициализировать его
     */
    public static OrmDBHelper getHelper() {
        return databaseHelper;
    }

    /**
     * Must run before getHelper, which otherwise returns null.
     */
    public static void setHelper(Context context) {
        databaseHelper = OpenHelperManager.getHelper(context, OrmDBHelper.class);
    }

    /**
     * Also nulls the field, so getHelper returns null until setHelper runs again.
     */
    public static void releaseHelper() {
        OpenHelperManager.releaseHelper();
        databaseHelper = null;
    }
}
