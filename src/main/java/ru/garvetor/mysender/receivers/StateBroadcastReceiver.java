/*
 * Keeps ConnectionService in step with shutdown and network changes. A shutdown broadcast stops
 * the service. A connectivity change, once an auth value is stored, runs StartService in the
 * background. StartService compares the active network with the type remembered in networkType and
 * sends the service a disconnect, reconnect or ping command. initNetworkStatus seeds that field;
 * until it or a change has run, -1 reads as not connected.
 */
package ru.garvetor.mysender.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import org.xbill.DNS.Lookup;
import org.xbill.DNS.ResolverConfig;

import ru.garvetor.mysender.services.ConnectionService;
import ru.garvetor.mysender.services.SyncService;
import ru.garvetor.mysender.utils.ConstsManager;
import ru.garvetor.mysender.utils.PreferencesStorage;

public class StateBroadcastReceiver extends BroadcastReceiver {

    private static final String DEBUG = "StateBroadcastReceiver";
    /**
     * Type from NetworkInfo.getType of the last connected network, or -1 when not connected. It is
     * static, so it is shared by all instances and kept between broadcasts within the process.
     */
    private static int networkType = -1;

    public static void initNetworkStatus(final Context context) {
        ConnectivityManager connMgr = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo active = connMgr.getActiveNetworkInfo();
        // Reset first, so an absent or unconnected network leaves -1.
        networkType = -1;
        if (active != null) {
            Log.d(DEBUG, "Init: ACTIVE NetworkInfo: " + active.toString());
            if (active.isConnected()) {
                networkType = active.getType();
            }
        }
        ConstsManager.debug(DEBUG, "initNetworkStatus -> " + networkType);
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        ConstsManager.debug(DEBUG, "onReceive " + intent.getAction());
        if (intent.getAction().equals(Intent.ACTION_SHUTDOWN)) {
            // телефон выключают или перезагружают - останавливаем сервис соединения
            ConstsManager.debug(DEBUG, "System shutdown, stopping ");
            final Intent xmppServiceIntent = new Intent(context, ConnectionService.class);
            context.stopService(xmppServiceIntent);
        } else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            // изменилось состояние сети
            PreferencesStorage preferencesStorage = PreferencesStorage.getInstance(context);
            if (!preferencesStorage.getAuth().equals("")) {//авторизация уже случалась
                // The DNS refresh and network comparison run in StartService off the main thread;
                // onReceive returns right after execute.
                StartService startService = new StartService();
                startService.execute(context);
            }
        }
    }

    private class StartService extends AsyncTask<Context, Void, Void> {

        @Override
        protected Void doInBackground(Context... params) {
            // The dnsjava resolver configuration and default Lookup are refreshed so later lookups
            // use the new network's DNS settings.
            ResolverConfig.refresh();
            Lookup.refreshDefault();
            Context context = params[0];
            Intent serviceIntent = new Intent(context, ConnectionService.class);
            ConnectivityManager connMgr = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = connMgr.getActiveNetworkInfo();
            boolean hasConnectivity = netInfo != null && netInfo.isConnected();
            boolean hadConnectivity = networkType != -1;


            // Losing the connection resets the field to -1, so the next connection counts as new.
            if(hadConnectivity && !hasConnectivity){ // мы были на связи, но отключились
                ConstsManager.debug(DEBUG, "we got disconnected");
                networkType = -1;
                serviceIntent.putExtra("command_name", "command_disconnect");
            } else if(hasConnectivity && netInfo.getType() != networkType){// подключились или сменили сеть (wifi->gprs etc.)
                ConstsManager.debug(DEBUG, "we got (re)connected: " + netInfo.toString());
                networkType = netInfo.getType();
                serviceIntent.putExtra("command_name", "command_reconnect");

                Intent intent = new Intent(context, SyncService.class);
                intent.setAction("action_sync_contact");
                context.startService(intent);
            } else if (!hasConnectivity) {// вообще без подключения
                ConstsManager.debug(DEBUG, "check this!");
                return null;
            } else {// ничего не изменилось
                ConstsManager.debug(DEBUG, "we stay connected, sending a ping");
                serviceIntent.putExtra("command_name", "command_ping");
            }
            context.startService(serviceIntent);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }

}
