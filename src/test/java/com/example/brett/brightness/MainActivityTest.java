/*
 * Drives MainActivity in Robolectric and checks what it hands to Android: views and saved
 * preferences, the intents it starts, the alarms it arms and notification 0. Each test writes
 * preferences first, opens the screen, then acts on it. Robolectric only records service starts
 * and alarms, so tests read the recorded intents back and compare their extras with
 * assertOverlayIntent. Tests that depend on the clock move the default time zone rather than the
 * clock, and restoreZone undoes that after each test.
 */
package com.example.brett.brightness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowSensor;

import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Parallel to BUTTONS: index i pairs a colour's extra and preference name with its button, in
     * the order the tests click them.
     */
    private static final String[] COLOURS = {"orange", "pink", "yellow", "black"};
    private static final int[] BUTTONS = {R.id.orange, R.id.pink, R.id.yellow, R.id.black};

    private final TimeZone zone = TimeZone.getDefault();
    private Application app;
    private SharedPreferences sp;
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);

    @Before
    public void setUp() {
        // Robolectric gives each test fresh preferences, so the writes a test makes before opening
        // the screen are all the screen sees.
        app = RuntimeEnvironment.getApplication();
        sp = PreferenceManager.getDefaultSharedPreferences(app);
        // Static state outlives a test as it would outlive a screen.
        MainActivity.isRunning = false;
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Registering an accelerometer lets the screen's shake listener attach, and lets shake()
        // feed it readings.
        shadowOf(sm).addSensor(accelerometer);
    }

    @After
    public void restoreZone() {
        // setLocalTime changes the process-wide default zone, which would otherwise leak into the
        // next test's Calendar and alarm times.
        TimeZone.setDefault(zone);
    }

    // The launcher opens the screen with the saved state, alarms and ClosingService.
    @Test
    public void startRestoresSavedStateAndArmsAlarms() {
        sp.edit().putInt("aProgress", 40).putBoolean("isPink", true).putBoolean("startChecked", true)
                .putBoolean("stopChecked", true).putBoolean("shakeChecked", true)
                .putBoolean("notifChecked", true).commit();
        // The manifest's launcher entry is resolved as Android would, proving the app opens on
        // MainActivity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        assertEquals("Dim amount 40%", text(activity, R.id.textView12));
        assertEquals(40, ((SeekBar) activity.findViewById(R.id.alpha)).getProgress());
        assertEquals("Orange Pink Yellow Black", text(activity, R.id.orange) + " " + text(activity, R.id.pink)
                + " " + text(activity, R.id.yellow) + " " + text(activity, R.id.black));
        // Pink is stored, so pink's light shows off_light while orange's shows off_light_black.
        assertEquals(R.drawable.off_light, image(activity, R.id.pinkLight));
        assertEquals(R.drawable.off_light_black, image(activity, R.id.orangeLight));
        assertEquals("Off", text(activity, R.id.switchText));
        for (int box : new int[] {R.id.start, R.id.stop, R.id.shake, R.id.notif}) {
            assertTrue(((CheckBox) activity.findViewById(box)).isChecked());
        }
        assertTrue(text(activity, R.id.start).contains("19:00"));
        assertTrue(text(activity, R.id.stop).contains("05:00"));
        assertNotNull(alarmFor(DrawOverAppsService.class));
        assertNotNull(alarmFor(stopOverlay.class));
        // The first service the screen starts is ClosingService, told that the notification is
        // wanted because notifChecked is true.
        Intent closer = shadowOf(app).getNextStartedService();
        assertEquals(ClosingService.class.getName(), closer.getComponent().getClassName());
        assertTrue(closer.getBooleanExtra("notif", false));
        assertEquals(app.getString(R.string.sDimmerStopped), notificationText());
    }

    // Each colour button starts the overlay in its colour and stores it as the only flag.
    @Test
    public void colourButtonsStartOverlayStoreColourAndRefreshAlarm() {
        // With startChecked set, each click also re-arms the 19:00 alarm, so its saved intent must
        // follow the clicked colour.
        sp.edit().putInt("aProgress", 30).putBoolean("startChecked", true).commit();
        MainActivity activity = open();
        for (int i = 0; i < COLOURS.length; i++) {
            activity.findViewById(BUTTONS[i]).performClick();
            assertOverlayIntent(shadowOf(app).getNextStartedService(), COLOURS[i], 0.3f);
            for (String colour : COLOURS) {
                // Builds the preference key from the colour, e.g. "orange" becomes "isOrange";
                // exactly one of the four may be true after a click.
                String flag = "is" + Character.toUpperCase(colour.charAt(0)) + colour.substring(1);
                assertEquals(colour.equals(COLOURS[i]), sp.getBoolean(flag, false));
            }
            assertOverlayIntent(shadowOf(alarmFor(DrawOverAppsService.class).operation).getSavedIntent(),
                    COLOURS[i], 0.3f);
        }
    }

    // The bar drives text and overlay, caps at 96 on release, saves and comes back.
    @Test
    public void strengthBarCapsAt96SavesAndRestores() {
        sp.edit().putBoolean("isYellow", true).commit();
        MainActivity activity = open();
        SeekBar bar = activity.findViewById(R.id.alpha);

        // setProgress fires only onProgressChanged, which updates the text and the overlay at
        // once.
        bar.setProgress(98);
        assertEquals("Dim amount 98%", text(activity, R.id.textView12));
        assertOverlayIntent(shadowOf(app).getNextStartedService(), "yellow", 0.98f);
        // Nothing is saved while dragging, so the stored value is still the default 0.
        assertEquals(0, sp.getInt("aProgress", 0));

        // Robolectric does not simulate a release, so the listener is called directly; that step
        // pulls 98 back to 96 and saves it.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals(96, bar.getProgress());
        assertEquals(96, sp.getInt("aProgress", 0));
        // The capped alpha reaches the overlay in a later start, which is the last recorded one
        // rather than the next.
        assertOverlayIntent(lastStarted(), "yellow", 0.96f);

        MainActivity again = open();
        assertEquals(96, ((SeekBar) again.findViewById(R.id.alpha)).getProgress());
        assertEquals("Dim amount 96%", text(again, R.id.textView12));
    }

    // The switch starts the overlay with the stored colour, and stops it.
    @Test
    public void switchStartsAndStopsOverlay() {
        sp.edit().putInt("aProgress", 50).putBoolean("isPink", true).commit();
        MainActivity activity = open();

        // The stored pink and the saved 50 become the start intent's colour and alpha 0.5.
        activity.findViewById(R.id.onoff).performClick();
        assertOverlayIntent(shadowOf(app).getNextStartedService(), "pink", 0.5f);
        assertEquals("On", text(activity, R.id.switchText));

        activity.findViewById(R.id.onoff).performClick();
        assertEquals(DrawOverAppsService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals("Off", text(activity, R.id.switchText));
    }

    // A shake stops the overlay only when checked and between 03:00 and 16:00.
    @Test
    public void shakeStopsOverlayOnlyWhenCheckedAndInHours() {
        sp.edit().putBoolean("shakeChecked", true).commit();
        setLocalTime(10, 0);
        open();
        // At 10:00 with the box checked, these three readings do not stop the overlay.
        shake(9.81f, 12f, 20f);   // the sum stays under 18
        assertNull(shadowOf(app).getNextStoppedService());
        // A single reading of 30 is enough.
        shake(30f);
        assertEquals(DrawOverAppsService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // 17:00 lies outside the hours, so the same shake does nothing.
        setLocalTime(17, 0);
        open();
        shake(30f);
        assertNull(shadowOf(app).getNextStoppedService());

        // Back inside the hours but unchecked: still nothing.
        sp.edit().putBoolean("shakeChecked", false).commit();
        setLocalTime(10, 0);
        open();
        shake(30f);
        assertNull(shadowOf(app).getNextStoppedService());

        // Turning the phone recreates the screen: only the new screen listens.
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Counts the listeners still registered by the screens opened above.
        int listening = shadowOf(sm).getListeners().size();
        Robolectric.buildActivity(MainActivity.class).setup().recreate();
        // Building a screen adds a listener and recreate swaps it for the new screen's one, so the
        // net gain is exactly one.
        assertEquals(listening + 1, shadowOf(sm).getListeners().size());
    }

    // The start box arms a daily 19:00 start of the overlay, tomorrow once 19:00 has passed.
    @Test
    public void startBoxArmsDaily1900AlarmAndCancelsIt() {
        // Orange, 25 and notifChecked must all reach the alarm's intent, as alpha 0.25 and the
        // notif extra.
        sp.edit().putInt("aProgress", 25).putBoolean("isOrange", true).putBoolean("notifChecked", true).commit();
        // At 20:30 today's 19:00 has passed, so the first alarm is due tomorrow.
        setLocalTime(20, 30);
        MainActivity activity = open();
        CheckBox start = activity.findViewById(R.id.start);

        start.performClick();
        assertTrue(sp.getBoolean("startChecked", false));
        ScheduledAlarm alarm = alarmFor(DrawOverAppsService.class);
        assertDaily(alarm, 19, 1);
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertOverlayIntent(intent, "orange", 0.25f);
        assertTrue(intent.getBooleanExtra("notif", false));

        start.performClick();
        assertNull(alarmFor(DrawOverAppsService.class));
        // At 18:00 today's 19:00 is still ahead, so the re-armed alarm is due today.
        setLocalTime(18, 0);
        start.performClick();
        assertDaily(alarmFor(DrawOverAppsService.class), 19, 0);
    }

    // The stop box arms a daily 05:00 start of stopOverlay.
    @Test
    public void stopBoxArmsDaily0500AlarmAndCancelsIt() {
        // At 12:00 today's 05:00 has passed, so the alarm is due tomorrow.
        setLocalTime(12, 0);
        MainActivity activity = open();
        CheckBox stop = activity.findViewById(R.id.stop);

        stop.performClick();
        assertTrue(sp.getBoolean("stopChecked", false));
        assertDaily(alarmFor(stopOverlay.class), 5, 1);

        stop.performClick();
        assertFalse(sp.getBoolean("stopChecked", true));
        assertNull(alarmFor(stopOverlay.class));
    }

    // The notif box posts the status notification, and ClosingService hears of it.
    @Test
    public void notifBoxPostsStatusNotificationAndTellsClosingService() {
        sp.edit().putInt("aProgress", 20).putBoolean("isOrange", true).commit();
        // The controller is kept so the screen can be destroyed at the end, and cleared so the
        // next started service is the one a click starts.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        CheckBox notif = controller.get().findViewById(R.id.notif);
        shadowOf(app).clearStartedServices();

        notif.performClick();
        assertEquals(app.getString(R.string.sDimmerStopped), notificationText());
        Notification.Action action = notification().actions[0];
        assertEquals(app.getString(R.string.turnOn), action.title.toString());
        assertOverlayIntent(shadowOf(action.actionIntent).getSavedIntent(), "orange", 0.2f);
        // Checking the box re-sends ClosingService with notif true.
        assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra("notif", false));

        notif.performClick();
        // Unchecking replaces the notice with the stopNoti text and tells ClosingService notif is
        // false.
        assertEquals(app.getString(R.string.stopNoti), notificationText());
        assertFalse(shadowOf(app).getNextStartedService().getBooleanExtra("notif", true));

        // Marks the overlay as running without starting it, so the next check posts the running
        // form, whose action is turnOff aimed at stopOverlay.
        MainActivity.isRunning = true;
        notif.performClick();
        assertEquals(app.getString(R.string.sDimmerRunning), notificationText());
        action = notification().actions[0];
        assertEquals(app.getString(R.string.turnOff), action.title.toString());
        assertEquals(stopOverlay.class.getName(),
                shadowOf(action.actionIntent).getSavedIntent().getComponent().getClassName());

        controller.pause().stop().destroy();
        // Destroying the screen leaves the stopped notice, even with isRunning still true.
        assertEquals(app.getString(R.string.sDimmerStopped), notificationText());
    }

    /** Opens the screen and forgets the services that its start started. */
    private MainActivity open() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Only the services started by later actions remain for getNextStartedService to return.
        shadowOf(app).clearStartedServices();
        return activity;
    }

    /** Sends accelerometer readings, each straight along z with the given magnitude. */
    private void shake(float... magnitudes) {
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        List<SensorEventListener> listeners = shadowOf(sm).getListeners();
        for (float magnitude : magnitudes) {
            // The last listener belongs to the most recently opened screen, the only one a test
            // acts on.
            listeners.get(listeners.size() - 1).onSensorChanged(
                    SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 0, magnitude}).build());
        }
    }

    /** Makes the default time zone one in which the local time is now hour:minute. */
    static void setLocalTime(int hour, int minute) {
        long day = AlarmManager.INTERVAL_DAY;
        // currentTimeMillis % day is the time since UTC midnight, so the offset is how far UTC
        // must be shifted to read hour:minute; e.g. at UTC 08:00, asking for 10:00 gives +2 hours.
        long offset = Math.floorMod((hour * 60L + minute) * 60000L - System.currentTimeMillis() % day, day);
        // An offset over half a day is turned negative so it stays within ±12 hours; e.g. asking
        // for 20:30 at UTC 08:00 gives 12.5 hours, used as -11.5 hours, a local 20:30 on the
        // previous day.
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "test"));
    }

    /**
     * Expects a repeating wake-up alarm due at hour:00:00 local time, daysAhead days from today.
     */
    private static void assertDaily(ScheduledAlarm alarm, int hour, int daysAhead) {
        Calendar expected = Calendar.getInstance();
        expected.add(Calendar.DAY_OF_MONTH, daysAhead);
        expected.set(Calendar.HOUR_OF_DAY, hour);
        expected.set(Calendar.MINUTE, 0);
        expected.set(Calendar.SECOND, 0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        // Compared in whole seconds because the expected Calendar keeps the current milliseconds.
        assertEquals(expected.getTimeInMillis() / 1000, alarm.triggerAtTime / 1000);
    }

    static void assertOverlayIntent(Intent intent, String colour, float alpha) {
        assertEquals(DrawOverAppsService.class.getName(), intent.getComponent().getClassName());
        for (String each : COLOURS) {
            // Each default is the opposite of the expected value, so a missing colour extra fails
            // as surely as a wrong one; every colour extra must be present.
            assertEquals(each, each.equals(colour), intent.getBooleanExtra(each, !each.equals(colour)));
        }
        // The default of -1 makes a missing alpha fail.
        assertEquals(alpha, intent.getFloatExtra("alpha", -1), 0.0001f);
    }

    static Intent lastStarted() {
        List<Intent> started = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
        return started.get(started.size() - 1);
    }

    static ScheduledAlarm alarmFor(Class<?> service) {
        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        for (ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            // Matches by the target class of the alarm's saved intent and returns the first match,
            // or null once that alarm is cancelled.
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(service.getName())) {
                return alarm;
            }
        }
        return null;
    }

    static Notification notification() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 0 is the only one the app posts; null once it is cancelled.
        return shadowOf(nm).getNotification(0);
    }

    static String notificationText() {
        return notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static int image(MainActivity activity, int id) {
        // Reads back the resource id the drawable was created from, which names the light image
        // shown.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
