/*
 * Starts background services when its broadcast arrives. ConnectionService starts only when
 * PreferencesStorage holds a non-empty auth value, and AddressBookSyncService starts in every
 * case.
 */
package ru.garvetor.mysender.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import ru.garvetor.mysender.services.AddressBookSyncService;
import ru.garvetor.mysender.services.ConnectionService;
import ru.garvetor.mysender.utils.PreferencesStorage;

public class BootReceiver extends BroadcastReceiver {

    /**
     * After boot, start the connection service, once an auth has been stored, and the address book
     * sync service.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // getAuth's result is compared with equals, so it must not be null here.
        if (!PreferencesStorage.getInstance(context).getAuth().equals("")) {
            Intent myIntent = new Intent(context, ConnectionService.class);
            context.startService(myIntent);
            Log.d(this.getClass().getSimpleName(), "start ConnectionService");
        }
        Log.d(this.getClass().getSimpleName(), "register Address Book Observer");
        // Started regardless of the auth check above.
        context.startService(new Intent(context, AddressBookSyncService.class));
    }
}
