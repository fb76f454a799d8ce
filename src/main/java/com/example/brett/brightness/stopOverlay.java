package com.example.brett.brightness;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by the 05:00 alarm and by the notification's turn-off action: stops the overlay, then
 * itself.
 */
public class stopOverlay extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        stopService(new Intent(this, DrawOverAppsService.class));
        stopSelf();
        return START_NOT_STICKY;
    }
}
