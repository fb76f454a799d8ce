package com.example.brett.brightness;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Told by MainActivity whether the status notification is wanted. When the app's task is swiped
 * away, it clears notification 0 unless it is wanted, then stops.
 */
public class ClosingService extends Service {

    private boolean notif;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        notif = intent.getBooleanExtra("notif", false);
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        if (!notif) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(0);
        }
        stopSelf();
    }
}
