/*
 * Account subclass that fixes the account type to TYPE and holds the key names used with it.
 */
package ru.garvetor.mysender.account;

import android.accounts.Account;
import android.os.Parcel;

public class MySenderAccount extends Account {
        public static final String TYPE = "ru.garvetor.mysender";
        public static final String KEY_PASSWORD = "ru.garvetor.mysender.KEY_PASSWORD";
        public static final String TOKEN_FULL_ACCESS = "ru.garvetor.mysender.TOKEN_FULL_ACCESS";

        /**
         * The type argument is ignored; the account always gets TYPE.
         */
        public MySenderAccount(String name, String type) {
            super(name, TYPE);
        }

    public MySenderAccount(Parcel in) {
        super(in);
    }
}
