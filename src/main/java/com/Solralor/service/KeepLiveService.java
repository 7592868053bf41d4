package com.Solralor.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Keeps the game's process around in the background: a started service that the system restarts
 * (START_STICKY) after killing it.
 */
public class KeepLiveService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
