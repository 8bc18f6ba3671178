package ru.garvetor.mysender.services;

import android.app.Service;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.IBinder;
import android.provider.ContactsContract;

import ru.garvetor.mysender.utils.PreferencesStorage;

/**
 * Keeps one contacts observer per process while the service lives, so repeated start commands
 * never register a second observer; it is unregistered when the service is destroyed.
 */
public class AddressBookSyncService extends Service {
    private static AddressBookObserver ourObserver;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Registration happens once per service instance.
        if (ourObserver == null) {
            ourObserver = new AddressBookObserver();
            getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, ourObserver);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        if (ourObserver != null) {
            getContentResolver().unregisterContentObserver(ourObserver);
            ourObserver = null;
        }
        super.onDestroy();
    }


    private class AddressBookObserver extends ContentObserver {
        public AddressBookObserver() {
            // A null handler makes onChange run on a binder thread chosen by the system, not the
            // main thread.
            super(null);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Contact edits only trigger a sync after first-start setup has completed; before that
            // the initial sync owns the contact list.
            if (!PreferencesStorage.getInstance(getBaseContext()).isFirstStart()) {
                Intent iService = new Intent(getBaseContext(), SyncService.class);
                iService.setAction("action_sync_contact");
                startService(iService);
            }
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // Only the single-argument onChange starts a sync; through the base ContentObserver
            // this overload forwards to it.
            super.onChange(selfChange, uri);

        }
    }
}
