/*
 * Lets the user pick one of four tint colors and a dim level, and drives DrawOverAppsService with
 * them through intents that carry four boolean color extras and an "alpha" float. The choices live
 * in default SharedPreferences, which each helper rereads, so a click must commit its color flags
 * before any helper builds an intent. The same extras feed an immediate start, a daily 19:00 alarm
 * and the "turn on" button of a persistent notification, while a daily 05:00 alarm and a "turn
 * off" button start stopOverlay instead. An accelerometer listener turns a strong shake between
 * 03:00 and 16:00 into a stop when that option is saved as on. Views, preferences and flags are
 * static fields filled in onCreate, so the methods that touch them need onCreate to have run
 * first.
 */
package com.example.brett.brightness;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Calendar;

public class MainActivity extends AppCompatActivity {

    /**
     * Dim level on a 0 to 100 scale. Each sender divides the progress by 100.0f for the "alpha"
     * extra, so a progress of 40 is sent as 0.4f.
     */
    static SeekBar alpha;
    private static Button orange;
    private static Button pink;
    private static Button yellow;
    private static Button black;
    private static TextView dimAmountText;
    private static SwitchCompat onOff;
    private static TextView switchText;
    private static CheckBox shakeBox;
    private static CheckBox start;
    private static CheckBox stop;
    static CheckBox notif;
    /**
     * Set to true by updateInterface when the service is found running. It drives the switch, the
     * color lights and which of the two notifications startNoti builds.
     */
    static Boolean isRunning = false;
    /**
     * Holds the last result of isMyServiceRunning, which onResume refreshes.
     */
    static Boolean serviceRunning = false;

    private static ImageView pinkLight;
    private static ImageView blackLight;
    private static ImageView yellowLight;
    private static ImageView orangeLight;

    /**
     * Only its isRunning field is used here, and startNoti writes it.
     */
    static DrawOverAppsService doas;

    /**
     * Magnitude of the latest accelerometer reading in m/s². onCreate starts it at standard
     * gravity, so a phone lying still gives deltas near zero from the first event.
     */
    private static float acelVal;
    private static float acelLast;
    /**
     * Running sum of magnitude changes in which older changes shrink by a factor of 0.9 per
     * reading, so a single jolt fades out over a few events.
     */
    private static float shake;

    /**
     * These are shared by every listener below. commit writes synchronously, so a helper called on
     * the next line reads the new values.
     */
    static SharedPreferences sp;
    static SharedPreferences.Editor editor;
    static Context ctx;

    static SensorManager sm;
    /**
     * Measures how hard the phone moves and can stop the overlay. It is registered at the end of
     * onCreate and unregistered in onDestroy.
     */
    private final SensorEventListener sensorListener = new SensorEventListener() {

        public void onSensorChanged(SensorEvent event) {
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];

            // The previous magnitude must be saved before it is overwritten, or delta would always
            // be zero.
            acelLast = acelVal;
            acelVal = (float) Math.sqrt(x*x + y*y + z*z);
            float delta = acelVal - acelLast;
            // Worked example: deltas of 10 and then 10 give shake 10, then 10 × 0.9 + 10 = 19,
            // which passes 18. Negative deltas as the phone slows pull the sum back down.
            shake = shake * 0.9f + delta;
            // Makes sure you have to shake at least for a bit, to prevent false triggers.
           if (shake > 18) {
                // Each Calendar starts at the current instant, so cal1 and cal2 become 03:00:00
                // and 16:00:00 of today, keeping the current milliseconds.
                final Calendar now = Calendar.getInstance();
                final Calendar cal1 = Calendar.getInstance();
                final Calendar cal2 = Calendar.getInstance();
                now.setTimeInMillis(System.currentTimeMillis());

                cal1.set(Calendar.HOUR_OF_DAY, 3);
                cal1.set(Calendar.MINUTE, 0);
                cal1.set(Calendar.SECOND, 0);

                cal2.set(Calendar.HOUR_OF_DAY, 16);
                cal2.set(Calendar.MINUTE, 0);
                cal2.set(Calendar.SECOND, 0);

                // A shake stops the overlay only inside that window and only when the shake
                // checkbox was saved as on. At 17:30, for example, a shake does nothing.
                if ((now.after(cal1)) && (now.before(cal2)) && (sp.getBoolean("shakeChecked", false))) {
                    stopAlpha();
                }
            }
       }
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be inflated before any findViewById call below, or each call would
        // return null.
        setContentView(R.layout.activity_main);

        // The application context is kept in a static so it outlives this activity instance.
        ctx = getApplicationContext();
        sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        editor = sp.edit();

        alpha = (SeekBar) findViewById(R.id.alpha);
        orange = (Button) findViewById(R.id.orange);
        pink = (Button) findViewById(R.id.pink);
        yellow = (Button) findViewById(R.id.yellow);
        black = (Button) findViewById(R.id.black);

        start = (CheckBox) findViewById(R.id.start);
        stop = (CheckBox) findViewById(R.id.stop);
        notif = (CheckBox) findViewById(R.id.notif);
        dimAmountText = (TextView) findViewById(R.id.textView12);

        pinkLight = (ImageView) findViewById(R.id.pinkLight);
        blackLight = (ImageView) findViewById(R.id.blackLight);
        yellowLight = (ImageView) findViewById(R.id.yellowLight);
        orangeLight = (ImageView) findViewById(R.id.orangeLight);

        onOff = (SwitchCompat) findViewById(R.id.onoff);
        switchText = (TextView) findViewById(R.id.switchText);

        shakeBox = (CheckBox) findViewById(R.id.shake);

        // The service object is made directly with new. Only its isRunning field is touched, in
        // startNoti.
        doas = new DrawOverAppsService();

        // values for shake
        sm = (SensorManager) getSystemService(SENSOR_SERVICE);
        // Both start at gravity so the first sensor event does not look like a large jolt.
        acelVal = SensorManager.GRAVITY_EARTH;
        acelLast = SensorManager.GRAVITY_EARTH;
        shake = 0.00f;

        // Restores the saved level. The stored value is never above 96, because it is only written
        // after the clamp in onStopTrackingTouch. The change listener is attached later, so this
        // call does not start the service.
        alpha.setMax(100);
        alpha.setProgress(sp.getInt("aProgress",0));

        // Click switch

        onOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning the switch on restarts the service with the saved color and level.
                // Turning it off stops the service.
                if (onOff.isChecked()) {
                    switchText.setText(getResources().getString(R.string.on));
                    startAlpha();
                } else {
                    switchText.setText(getResources().getString(R.string.off));
                    stopAlpha();
                }
            }
        });

        // Click orange

        orange.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Exactly one color flag is committed as true before changeOrange runs.
                // changeOrange calls setAlarm, which rereads these flags to build the 19:00 alarm
                // intent. The same pattern repeats for the other three colors.
                editor.putBoolean("isOrange", true);
                editor.putBoolean("isPink", false);
                editor.putBoolean("isYellow", false);
                editor.putBoolean("isBlack", false);
                editor.commit();
                changeOrange();
            }
        });

        // Click pink

        pink.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                editor.putBoolean("isOrange", false);
                editor.putBoolean("isPink", true);
                editor.putBoolean("isYellow", false);
                editor.putBoolean("isBlack", false);
                editor.commit();
                changePink();
            }
        });

        // Click yellow

        yellow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                editor.putBoolean("isOrange", false);
                editor.putBoolean("isPink", false);
                editor.putBoolean("isYellow", true);
                editor.putBoolean("isBlack", false);
                editor.commit();
                changeYellow();
            }
        });

        // Click black

        black.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                editor.putBoolean("isOrange", false);
                editor.putBoolean("isPink", false);
                editor.putBoolean("isYellow", false);
                editor.putBoolean("isBlack", true);
                editor.commit();
                changeBlack();
            }
        });

        // Save

        shakeBox.setChecked(sp.getBoolean("shakeChecked", false));

        // Only the preference is stored here. The sensor listener reads it again on every
        // qualifying shake.
        shakeBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (shakeBox.isChecked()) {
                    editor.putBoolean("shakeChecked", true);
                    editor.commit();
                }
                if (!shakeBox.isChecked()) {
                    editor.putBoolean("shakeChecked", false);
                    editor.commit();
                }
            }
        });

        // Save

        stop.setChecked(sp.getBoolean("stopChecked", false));

        // Both branches call stopAlarm, which reads the checkbox again to either schedule or
        // cancel the 05:00 alarm.
        stop.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (stop.isChecked()) {
                    editor.putBoolean("stopChecked", true);
                    editor.commit();
                    stopAlarm();
                }
                if (!stop.isChecked()) {
                    editor.putBoolean("stopChecked", false);
                    editor.commit();
                    stopAlarm();
                }
            }
        });

        // Save

        start.setChecked(sp.getBoolean("startChecked", false));

        // As with the stop box, setAlarm decides from the checkbox whether the 19:00 alarm is set
        // or cancelled.
        start.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (start.isChecked()) {
                    editor.putBoolean("startChecked", true);
                    editor.commit();
                    setAlarm();
                }
                if (!start.isChecked()) {
                    editor.putBoolean("startChecked", false);
                    editor.commit();
                    setAlarm();
                }
            }
        });

        // Save!

        notif.setChecked(sp.getBoolean("notifChecked", false));

        // The notification is posted or replaced before ClosingService is told the new choice
        // through its "notif" extra.
        notif.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (notif.isChecked()) {
                    editor.putBoolean("notifChecked", true);
                    editor.commit();
                    startNoti();
                    updateNotiCloser();
                }
                if (!notif.isChecked()) {
                    editor.putBoolean("notifChecked", false);
                    editor.commit();
                    stopNoti();
                    updateNotiCloser();
                }
            }
        });

        // Change bar progress

        alpha.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    // This runs on every step of a drag and also on setProgress, so each step
                    // sends a new start intent with the current level.
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                       dimAmountText.setText(getResources().getString(R.string.dimamount) + " " + alpha.getProgress() + "%");
                        startAlpha();
                   }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // The label turns white while the user drags and back to black on release.
                        dimAmountText.setTextColor(Color.parseColor("#ffffff"));
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Caps the level at 96: a release at 100 is set back to 96, which sends
                        // alpha 0.96f.
                        if (alpha.getProgress() > 96) {
                            alpha.setProgress(96);
                        }
                        startAlpha();
                        // Rebuilds the 19:00 alarm so it carries the new level, then saves the
                        // level for the next launch.
                        setAlarm();
                        editor.putInt("aProgress", alpha.getProgress());
                        editor.commit();
                        dimAmountText.setTextColor(Color.parseColor("#000000"));
                   }
               }
        );

        // Listen for shakes
        sm.registerListener(sensorListener, sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);

        // Start notification
        if (notif.isChecked()) {
            // The checkbox was already restored from preferences above, so the notification
            // matches the saved choice. isRunning still holds its static value here, because
            // onResume has not yet run.
            startNoti();
        }

        // Setup alarms
        setAlarm();
        // Reapplies both daily schedules from the restored checkbox states. Each method cancels
        // first, so calling them again does not stack alarms.
        stopAlarm();

        // Update switch state
        updateSwitch();

        // Start close service
        updateNotiCloser();
    }



    /**
     * Runs each time the screen becomes visible. It refreshes the running state from the system
     * before the switch and lights are drawn from it.
     */
    public void onResume() {
        super.onResume();

        //Save status
        editor.putBoolean("running", true);
        editor.commit();

        // Must load this when activity becomes visible
        int alphaProgress = sp.getInt("aProgress",0);
        // The running check must come before updateInterface, which reads serviceRunning to set
        // isRunning.
        serviceRunning = isMyServiceRunning(DrawOverAppsService.class);
        updateInterface();

        // Update displayed values (dim%, services running, etc);
        onOff.setChecked(isRunning);
        // The label is drawn from the stored level, not from the bar's current position.
        dimAmountText.setText(getResources().getString(R.string.dimamount) + " " +alphaProgress + "%");


        //Update lights
        if (!isRunning) {
            // Only the light of the saved color changes: off_light when the overlay is not
            // running, green_light when it is. The other three lights keep their layout images.
            if (sp.getBoolean("isYellow", false)){
                yellowLight.setImageResource(R.drawable.off_light);
            }
            if (sp.getBoolean("isBlack", false)){
                blackLight.setImageResource(R.drawable.off_light);
            }
            if (sp.getBoolean("isPink", false)){
                pinkLight.setImageResource(R.drawable.off_light);
            }
            if (sp.getBoolean("isOrange", false)){
                orangeLight.setImageResource(R.drawable.off_light);
            }
        }

        if (isRunning) {
            if (sp.getBoolean("isYellow", false)){
                yellowLight.setImageResource(R.drawable.green_light);
            }
            if (sp.getBoolean("isBlack", false)){
                blackLight.setImageResource(R.drawable.green_light);
            }
            if (sp.getBoolean("isPink", false)){
                pinkLight.setImageResource(R.drawable.green_light);
            }
            if (sp.getBoolean("isOrange", false)){
                orangeLight.setImageResource(R.drawable.green_light);
            }
        }

        // The switch was set from isRunning just above, so its text follows the same state.
        if (onOff.isChecked()) {
            switchText.setText(getResources().getString(R.string.on));
        }
        if (!onOff.isChecked()) {
            switchText.setText(getResources().getString(R.string.off));
        }
    }

    /**
     * Scans every running service the system reports and matches by full class name. As a side
     * effect it also stores the answer in serviceRunning.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                serviceRunning = true;
                return true;
            }
        }
        serviceRunning = false;
        return false;
    }

    /**
     * Starts the service right away with orange and the current level, then rebuilds the 19:00
     * alarm. setAlarm reads the color from preferences, which the click handler has already
     * committed. The three methods below differ only in the color flag.
     */
    public void changeOrange() {
        Intent intent = new Intent(MainActivity.this, DrawOverAppsService.class);
        intent.putExtra("orange", true);
        intent.putExtra("pink", false);
        intent.putExtra("yellow", false);
        intent.putExtra("black", false);

        intent.putExtra("alpha", alpha.getProgress() / 100.0f);
        startService(intent);
        setAlarm();
    }

    public void changeBlack() {
        Intent intent = new Intent(MainActivity.this, DrawOverAppsService.class);
        intent.putExtra("orange", false);
        intent.putExtra("pink", false);
        intent.putExtra("yellow", false);
        intent.putExtra("black", true);

        intent.putExtra("alpha", alpha.getProgress() / 100.0f);
        startService(intent);
        setAlarm();
    }

    public void changePink() {
        Intent intent = new Intent(MainActivity.this, DrawOverAppsService.class);
        intent.putExtra("pink", true);
        intent.putExtra("orange", false);
        intent.putExtra("yellow", false);
        intent.putExtra("black", false);

        intent.putExtra("alpha", alpha.getProgress() / 100.0f);
        startService(intent);
        setAlarm();
    }

    public void changeYellow() {
        Intent intent = new Intent(MainActivity.this, DrawOverAppsService.class);
        intent.putExtra("pink", false);
        intent.putExtra("orange", false);
        intent.putExtra("yellow", true);
        intent.putExtra("black", false);

        intent.putExtra("alpha", alpha.getProgress() / 100.0f);
        startService(intent);
        setAlarm();
    }

    /**
     * The flags are checked in the order orange, black, yellow, pink, and each match overwrites
     * all four extras. If several flags were true, the last match (pink) wins. If none is true, no
     * color extra is added.
     */
    public void stopAlpha(){
        Intent intent = new Intent(MainActivity.this, DrawOverAppsService.class);

        if (sp.getBoolean("isOrange", false)) {
            intent.putExtra("orange", true);
            intent.putExtra("yellow", false);
            intent.putExtra("pink", false);
            intent.putExtra("black", false);
        }
        if (sp.getBoolean("isBlack", false)) {
            intent.putExtra("orange", false);
            intent.putExtra("yellow", false);
            intent.putExtra("pink", false );
            intent.putExtra("black", true);
        }
        if (sp.getBoolean("isYellow", false)) {
            intent.putExtra("orange", false);
            intent.putExtra("yellow", true);
            intent.putExtra("pink", false);
            intent.putExtra("black", false);
        }
        if (sp.getBoolean("isPink", false)) {
            intent.putExtra("orange", false);
            intent.putExtra("yellow", false);
            intent.putExtra("pink", true);
            intent.putExtra("black", false);
        }
        stopService(intent);
    }

    /**
     * Builds the same color extras as stopAlpha, adds the current level, and starts the service.
     * If the service is already running, the new intent is delivered to it.
     */
    public void startAlpha(){
        Intent intent = new Intent(MainActivity.this, DrawOverAppsService.class);

        if (sp.getBoolean("isOrange", false)) {
            intent.putExtra("orange", true);
            intent.putExtra("yellow", false);
            intent.putExtra("pink", false );
            intent.putExtra("black", false);
        }
        if (sp.getBoolean("isBlack", false)) {
            intent.putExtra("orange", false);
            intent.putExtra("yellow", false);
            intent.putExtra("pink", false );
            intent.putExtra("black", true);
        }
        if (sp.getBoolean("isYellow", false)) {
            intent.putExtra("orange", false);
            intent.putExtra("yellow", true);
            intent.putExtra("pink", false);
            intent.putExtra("black", false);
        }
        if (sp.getBoolean("isPink", false)) {
            intent.putExtra("orange", false);
            intent.putExtra("yellow", false);
            intent.putExtra("pink", true);
            intent.putExtra("black", false);
        }
        intent.putExtra("alpha", alpha.getProgress() / 100.0f);
        startService(intent);
    }

    /**
     * Schedules or cancels the daily 19:00 start of DrawOverAppsService, using the same color
     * precedence as startAlpha and the current "notif" state.
     */
    public void setAlarm(){
        // Progress bar
        Intent intent = new Intent(MainActivity.this, DrawOverAppsService.class);
        intent.putExtra("alpha", alpha.getProgress() / 100.0f);
        intent.putExtra("notif", notif.isChecked());

        if (sp.getBoolean("isOrange", false)) {
            intent.putExtra("orange", true);
            intent.putExtra("yellow", false);
            intent.putExtra("pink", false );
            intent.putExtra("black", false);
        }
        if (sp.getBoolean("isBlack", false)) {
            intent.putExtra("orange", false);
            intent.putExtra("pink", false );
            intent.putExtra("yellow", false);
            intent.putExtra("black", true);
        }
        if (sp.getBoolean("isYellow", false)) {
            intent.putExtra("orange", false);
            intent.putExtra("yellow", true);
            intent.putExtra("pink", false );
            intent.putExtra("black", false);
        }
        if (sp.getBoolean("isPink", false)) {
            intent.putExtra("orange", false);
            intent.putExtra("yellow", false);
            intent.putExtra("pink", true);
            intent.putExtra("black", false);
        }
        // Request code 1 keeps this alarm separate from the code 2 stop alarm. FLAG_UPDATE_CURRENT
        // replaces the extras of an existing PendingIntent, so a later call carries the new color
        // and level.
        PendingIntent alarmIntent = PendingIntent.getService(MainActivity.this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmMgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);

        // The existing alarm is cancelled before a new one is set, so repeated calls leave a
        // single repeating alarm.
        if(start.isChecked()) {
            alarmMgr.cancel(alarmIntent);
            final Calendar alarmStartTime = Calendar.getInstance();
            alarmStartTime.set(Calendar.HOUR_OF_DAY, 19);
            alarmStartTime.set(Calendar.MINUTE, 0);
            alarmStartTime.set(Calendar.SECOND, 0);

            // If 19:00 has already passed today, the first run moves to tomorrow. Called at 20:30,
            // the first trigger is 19:00 the next day, then every 24 hours.
            if (alarmStartTime.getTimeInMillis() <= System.currentTimeMillis()) {
                alarmStartTime.add(Calendar.DAY_OF_MONTH, 1);
                Log.d("added1", "added1start");
            }

            alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, alarmStartTime.getTimeInMillis(), AlarmManager.INTERVAL_DAY, alarmIntent);
            Log.d("a", "b");

        }
        if(!start.isChecked()){
            alarmMgr.cancel(alarmIntent);
        }
    }

    /**
     * Schedules or cancels the daily 05:00 start of stopOverlay, using the same cancel-then-set
     * steps and next-day roll-over as setAlarm.
     */
    public void stopAlarm(){
        Intent intent = new Intent(MainActivity.this, stopOverlay.class);
        // Request code 2 and an intent with no extras, so this PendingIntent never matches the one
        // setAlarm uses.
        PendingIntent alarmIntent = PendingIntent.getService(MainActivity.this, 2, intent, 0);
        AlarmManager alarmMgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);

        if(stop.isChecked()) {
            alarmMgr.cancel(alarmIntent);

            final Calendar alarmStartTime = Calendar.getInstance();
            alarmStartTime.set(Calendar.HOUR_OF_DAY, 5);
            alarmStartTime.set(Calendar.MINUTE, 0);
            alarmStartTime.set(Calendar.SECOND, 0);

            if (alarmStartTime.getTimeInMillis() <= System.currentTimeMillis()) {
                alarmStartTime.add(Calendar.DAY_OF_MONTH, 1);
                Log.d("added1", "added1stop");
            }
            alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, alarmStartTime.getTimeInMillis(), AlarmManager.INTERVAL_DAY, alarmIntent);
        }
        if(!stop.isChecked()){
            alarmMgr.cancel(alarmIntent);
        }
    }

    /**
     * Posts a dismissible notice under id 0, replacing any persistent notification that startNoti
     * posted under the same id.
     */
    public void stopNoti(){
        Intent intent1 = new Intent(this, MainActivity.class);
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent1, 0);

        // build notification
        Notification n  = new Notification.Builder(this)
                .setContentTitle("S-Dimmer")
                .setContentText(getResources().getString(R.string.stopNoti))
                .setSmallIcon(R.drawable.ic_action_name1)
                .setContentIntent(pIntent).getNotification();

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // FLAG_AUTO_CANCEL removes the notice when it is tapped. FLAG_ONLY_ALERT_ONCE keeps an
        // update from alerting again.
        n.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONLY_ALERT_ONCE;

        notificationManager.notify(0, n);
    }

    /**
     * When the service is found running, this marks the app as running and resends the saved color
     * and level. Otherwise it changes nothing.
     */
    public void updateInterface(){
        if (serviceRunning) {
            isRunning = true;
            startAlpha();
            Log.d("asdpoo", "asdpoo");
        }
    }

    /**
     * Posts the persistent id 0 notification. When isRunning is false, its action starts
     * DrawOverAppsService with the saved color and level. Otherwise its action starts stopOverlay.
     * Tapping the body opens this activity in both cases.
     */
    public void startNoti(){
        if (!isRunning) {
            Intent intent4 = new Intent(this, MainActivity.class);
            PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent4, 0);

            Intent intent3 = new Intent(this, DrawOverAppsService.class);

            intent3.putExtra("alpha", alpha.getProgress() / 100.0f);

            if (sp.getBoolean("isOrange", false)) {
                intent3.putExtra("orange", true);
                intent3.putExtra("yellow", false);
                intent3.putExtra("pink", false );
                intent3.putExtra("black", false);
            }
            if (sp.getBoolean("isBlack", false)) {
                intent3.putExtra("orange", false);
                intent3.putExtra("yellow", false);
                intent3.putExtra("pink", false );
                intent3.putExtra("black", true);
            }
            if (sp.getBoolean("isYellow", false)) {
                intent3.putExtra("orange", false);
                intent3.putExtra("yellow", true);
                intent3.putExtra("pink", false);
                intent3.putExtra("black", false);
            }
            if (sp.getBoolean("isPink", false)) {
                intent3.putExtra("orange", false);
                intent3.putExtra("yellow", false);
                intent3.putExtra("pink", true);
                intent3.putExtra("black", false);
            }
            // FLAG_UPDATE_CURRENT refreshes the extras on an existing service PendingIntent with
            // code 0, so the button uses the latest color and level.
            PendingIntent pIntent1 = PendingIntent.getService(this, 0, intent3, PendingIntent.FLAG_UPDATE_CURRENT);

            // build notification with a "turn on" action
            Notification n  = new Notification.Builder(this)
                    .setContentTitle("S-Dimmer")
                    .setContentText(getResources().getString(R.string.sDimmerStopped))
                    .setSmallIcon(R.drawable.ic_action_name1)
                    .addAction(R.drawable.ic_action_name, getResources().getString(R.string.turnOn), pIntent1)
                    .setContentIntent(pIntent).getNotification();

            // FLAG_NO_CLEAR keeps the notification from being removed by the user's clear-all
            // action.
            n.flags = Notification.FLAG_NO_CLEAR;
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.notify(0, n);

            doas.isRunning = true;
        } else {
            // The running case offers only a stop button, which starts stopOverlay with no extras.
            Intent intent = new Intent(this, stopOverlay.class);
            Intent intent1 = new Intent(this, MainActivity.class);
            PendingIntent pIntent = PendingIntent.getService(this, 0, intent, 0);
            PendingIntent pIntent6 = PendingIntent.getActivity(this, 0, intent1, 0);

            // build notification with a "turn off" action
            Notification n  = new Notification.Builder(this)
                    .setContentTitle("S-Dimmer")
                    .setContentText(getResources().getString(R.string.sDimmerRunning))
                    .setSmallIcon(R.drawable.ic_action_name1)
                    .addAction(R.drawable.ic_action_name, getResources().getString(R.string.turnOff), pIntent)
                    .setContentIntent(pIntent6).getNotification();

            n.flags = Notification.FLAG_NO_CLEAR;

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.notify(0, n);

            doas.isRunning = false;
        }
    }

    /**
     * Syncs the switch and its label with isRunning. It is used once onCreate has restored the
     * other controls.
     */
    public void updateSwitch(){
        onOff.setChecked(isRunning);

        if (onOff.isChecked()) {
            switchText.setText(R.string.on);
        } else {
            switchText.setText(R.string.off);
        }
    }

    /**
     * Sent on every notification change and at the end of onCreate, so ClosingService always
     * receives the current checkbox state.
     */
    public void updateNotiCloser(){
        Intent closingIntent = new Intent(MainActivity.this, ClosingService.class);
        closingIntent.putExtra("notif", notif.isChecked());
        startService(closingIntent);
    }

    /**
     * Codes 1, 2, 3 and 7 turn orange, pink, yellow and black green. Codes 4, 5, 6 and 8 set the
     * same colors to off_light. In every case the other three lights get off_light_black. Any
     * other number leaves all four lights as they are.
     */
    public void setGLight(int num){
        if (num == 1){
            orangeLight.setImageResource(R.drawable.green_light);

            yellowLight.setImageResource(R.drawable.off_light_black);
            pinkLight.setImageResource(R.drawable.off_light_black);
            blackLight.setImageResource(R.drawable.off_light_black);
        }

        if (num == 2){
            pinkLight.setImageResource(R.drawable.green_light);

            yellowLight.setImageResource(R.drawable.off_light_black);
            orangeLight.setImageResource(R.drawable.off_light_black);
            blackLight.setImageResource(R.drawable.off_light_black);
        }

        if (num == 3){
            yellowLight.setImageResource(R.drawable.green_light);

            pinkLight.setImageResource(R.drawable.off_light_black);
            orangeLight.setImageResource(R.drawable.off_light_black);
            blackLight.setImageResource(R.drawable.off_light_black);
        }

        if (num == 4){
            orangeLight.setImageResource(R.drawable.off_light);

            yellowLight.setImageResource(R.drawable.off_light_black);
            pinkLight.setImageResource(R.drawable.off_light_black);
            blackLight.setImageResource(R.drawable.off_light_black);
        }

        if (num == 5){
            pinkLight.setImageResource(R.drawable.off_light);

            yellowLight.setImageResource(R.drawable.off_light_black);
            orangeLight.setImageResource(R.drawable.off_light_black);
            blackLight.setImageResource(R.drawable.off_light_black);
        }

        if (num == 6){
            yellowLight.setImageResource(R.drawable.off_light);

            pinkLight.setImageResource(R.drawable.off_light_black);
            orangeLight.setImageResource(R.drawable.off_light_black);
            blackLight.setImageResource(R.drawable.off_light_black);
        }

        if (num == 7){
            blackLight.setImageResource(R.drawable.green_light);

            pinkLight.setImageResource(R.drawable.off_light_black);
            orangeLight.setImageResource(R.drawable.off_light_black);
            yellowLight.setImageResource(R.drawable.off_light_black);
        }

        if (num == 8){
            blackLight.setImageResource(R.drawable.off_light);

            orangeLight.setImageResource(R.drawable.off_light_black);
            pinkLight.setImageResource(R.drawable.off_light_black);
            yellowLight.setImageResource(R.drawable.off_light_black);
        }
    }

    /**
     * Sets only the black flag and leaves the other three untouched. If yellow or pink is still
     * true, the if chains above let that color override black.
     */
    public void setBlackStart(){
        editor.putBoolean("isBlack", true);
        editor.commit();
    }

    /**
     * Records that the screen is gone and stops listening for shakes. With notifications on, it
     * also replaces the id 0 notification with a stopped notice.
     */
    public void onDestroy() {
        // Save
        editor.putBoolean("running", false);
        // The flag is committed before the listener is removed and the notice is posted, so it is
        // saved even if a later step throws.
        editor.commit();
        sm.unregisterListener(sensorListener);

        if(notif.isChecked()) {

            Intent intent1 = new Intent(this, MainActivity.class);
            PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent1, 0);

            // build notification
            Notification n = new Notification.Builder(this)
                    .setContentTitle("S-Dimmer")
                    .setContentText(getResources().getString(R.string.sDimmerStopped))
                    .setSmallIcon(R.drawable.ic_action_name1)
                    .setContentIntent(pIntent).getNotification();

            // The stopped notice is given FLAG_NO_CLEAR like the running one, and it reuses id 0,
            // so it replaces whichever notice was showing.
            n.flags = Notification.FLAG_NO_CLEAR;
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.notify(0, n);
        }
        // The superclass teardown runs last, after every step that still needs this activity's
        // context.
        super.onDestroy();
    }
}
