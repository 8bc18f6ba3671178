package ru.garvetor.mysender.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Has no behaviour of its own; binding always yields null.
 */
public class HeadlessSmsSendService extends Service {

    public HeadlessSmsSendService() {

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
