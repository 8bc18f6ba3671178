/*
 * Accepts its broadcast and returns at once without reading the context or the intent.
 */
package ru.garvetor.mysender.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MmsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context arg0, Intent arg1) {
        // MMS не обрабатываются
    }
}
