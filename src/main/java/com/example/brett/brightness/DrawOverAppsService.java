package com.example.brett.brightness;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;

/**
 * The dimming overlay: one full-screen window over other apps, tinted in the colour that the start
 * command's extras name (orange, pink, yellow or black) at the extra alpha. Touches pass through
 * it. A later start command updates the same window, and stopping the service removes it.
 */
public class DrawOverAppsService extends Service {

    // MainActivity.startNoti sets this on the instance that MainActivity creates.
    Boolean isRunning = false;

    private WindowManager wm;
    private View overlay;
    private WindowManager.LayoutParams params;
    // setGLight code that turns the current colour's light off when the service stops.
    private int offLight;
    private final MainActivity ma = new MainActivity();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started by an alarm or the notification while no screen exists, MainActivity's
        // preferences are not loaded yet, and setBlackStart needs them.
        if (MainActivity.editor == null) {
            MainActivity.sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            MainActivity.editor = MainActivity.sp.edit();
        }

        int colour;
        int onLight;
        if (intent.getBooleanExtra("orange", false)) {
            colour = Color.parseColor("#ff8c00");
            onLight = 1;
        } else if (intent.getBooleanExtra("pink", false)) {
            colour = Color.parseColor("#ff69b4");
            onLight = 2;
        } else if (intent.getBooleanExtra("yellow", false)) {
            colour = Color.parseColor("#ffd700");
            onLight = 3;
        } else {
            colour = Color.BLACK;
            onLight = 7;
            // No colour stored yet: black becomes the stored one.
            if (!intent.getBooleanExtra("black", false)) {
                ma.setBlackStart();
            }
        }
        offLight = onLight == 7 ? 8 : onLight + 3;

        boolean shown = overlay != null;
        if (!shown) {
            wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            overlay = new View(this);
            int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_PHONE;
            params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    type,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT);
        }
        overlay.setBackgroundColor(colour);
        params.alpha = intent.getFloatExtra("alpha", 0f);
        if (shown) {
            wm.updateViewLayout(overlay, params);
        } else {
            wm.addView(overlay, params);
        }

        MainActivity.isRunning = true;
        setLight(onLight);

        if (intent.getBooleanExtra("notif", false)) {
            // The running notice of MainActivity.startNoti, with its turn-off action.
            PendingIntent turnOffIntent = PendingIntent.getService(this, 0, new Intent(this, stopOverlay.class), 0);
            PendingIntent openIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);
            Notification n = new Notification.Builder(this)
                    .setContentTitle("S-Dimmer")
                    .setContentText(getResources().getString(R.string.sDimmerRunning))
                    .setSmallIcon(R.drawable.ic_action_name1)
                    .addAction(R.drawable.ic_action_name, getResources().getString(R.string.turnOff), turnOffIntent)
                    .setContentIntent(openIntent).getNotification();
            n.flags = Notification.FLAG_NO_CLEAR;
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(0, n);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (overlay != null) {
            wm.removeView(overlay);
        }
        MainActivity.isRunning = false;
        setLight(offLight);
        super.onDestroy();
    }

    // The lights exist only once MainActivity has been created in this process.
    private void setLight(int num) {
        if (MainActivity.ctx != null) {
            ma.setGLight(num);
        }
    }
}
