package ru.garvetor.mysender.account;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Bound by the system's AccountManager for the ru.garvetor.mysender account type.
 */
public class AuthenticatorService extends Service {

    private AccountAuthenticator mAuthenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        mAuthenticator = new AccountAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every binding client gets the same authenticator's binder.
        return mAuthenticator.getIBinder();
    }
}
