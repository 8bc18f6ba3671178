/*
 * Shows a server error to the user as a long toast whose text is the enum constant's name, not a
 * localized message.
 */
package ru.garvetor.mysender.utils;

import android.content.Context;
import android.widget.Toast;

import ru.garvetor.mysender.enums.Errors;

/**
 * Класс для преобразования ошибок сервера в сообщения для
 * пользователя
 */

public class ErrorDescription {

    private Context mContext;


    public ErrorDescription(final Context context) {
        mContext = context;
    }

    public void showError(Errors error) {
        Toast.makeText(mContext, error.name(), Toast.LENGTH_LONG).show();
    }

}
