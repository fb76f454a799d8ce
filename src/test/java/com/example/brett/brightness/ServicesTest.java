/*
 * Runs the overlay, stopOverlay and ClosingService in Robolectric, starting each with an intent
 * taken from what a real screen click, alarm or notification action recorded. The tests then check
 * the windows the service adds, MainActivity's static running flag, the lights on the screen and
 * notification 0. setUp clears MainActivity's static fields so a test can behave as a fresh
 * process, and one test calls it midway to imitate the process dying.
 */
package com.example.brett.brightness;

import static com.example.brett.brightness.MainActivityTest.alarmFor;
import static com.example.brett.brightness.MainActivityTest.image;
import static com.example.brett.brightness.MainActivityTest.lastStarted;
import static com.example.brett.brightness.MainActivityTest.notification;
import static com.example.brett.brightness.MainActivityTest.notificationText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

/** The three services, each fed the intents that MainActivity really sends. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Static state outlives a test as it would outlive a screen.
        MainActivity.isRunning = false;
        // Clearing ctx, sp and editor makes services act as if no screen had ever been created.
        MainActivity.ctx = null;
        MainActivity.sp = null;
        MainActivity.editor = null;
    }

    // A colour click shows the tinted window and lights its light; a second click
    // updates that window; stopping removes it and turns the light off.
    @Test
    public void overlayFollowsColourClicksAndLights() {
        // A saved 30 becomes alpha 0.3 in the orange click's intent.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("aProgress", 30).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.orange).performClick();
        // Robolectric only records a started service, so the service is built from that recorded
        // intent and started here.
        ServiceController<DrawOverAppsService> service =
                Robolectric.buildService(DrawOverAppsService.class, lastStarted())
                        .create().startCommand(0, 1);

        View window = overlays().get(0);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
        // On O and later the service uses TYPE_APPLICATION_OVERLAY, which overlays() also relies
        // on to tell this window from the activity's.
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params.type);
        int untouchable = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        assertEquals(untouchable, params.flags & untouchable);
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, params.width);
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, params.height);
        assertEquals(Color.parseColor("#ff8c00"), ((ColorDrawable) window.getBackground()).getColor());
        assertEquals(0.3f, params.alpha, 0.0001f);
        assertTrue(MainActivity.isRunning);
        // A screen exists, so starting the service also turns on orange's green light.
        assertEquals(R.drawable.green_light, image(activity, R.id.orangeLight));

        activity.findViewById(R.id.pink).performClick();
        // Same instance, so the existing window is updated instead of a second one being added.
        service.withIntent(lastStarted()).startCommand(0, 2);
        assertEquals(1, overlays().size());
        assertEquals(Color.parseColor("#ff69b4"), ((ColorDrawable) overlays().get(0).getBackground()).getColor());
        assertEquals(R.drawable.green_light, image(activity, R.id.pinkLight));
        // Switching to pink turns orange's light back to off_light_black.
        assertEquals(R.drawable.off_light_black, image(activity, R.id.orangeLight));

        service.destroy();
        assertTrue(overlays().isEmpty());
        assertFalse(MainActivity.isRunning);
        // Destroying turns off the light of the last colour shown, pink.
        assertEquals(R.drawable.off_light, image(activity, R.id.pinkLight));
    }

    // The 19:00 alarm, fired when no screen exists and no colour is stored, shows a
    // black window, stores black and posts the running notice, whose action stops it all.
    @Test
    public void alarmStartWithoutScreenIsBlackAndTurnOffActionStopsIt() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Checking notif first makes the alarm's intent carry the notif extra.
        activity.findViewById(R.id.notif).performClick();
        activity.findViewById(R.id.start).performClick();
        Intent alarm = shadowOf(alarmFor(DrawOverAppsService.class).operation).getSavedIntent();
        // From here the screen and its statics are gone, as when the alarm fires after the process
        // ends.
        setUp();   // the process is gone, with the screen

        // The alarm intent names no colour, so the service falls back to black, stores it, and
        // loads preferences itself.
        Robolectric.buildService(DrawOverAppsService.class, alarm).create().startCommand(0, 1);
        assertEquals(Color.BLACK, ((ColorDrawable) overlays().get(0).getBackground()).getColor());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("isBlack", false));
        assertEquals(app.getString(R.string.sDimmerRunning), notificationText());

        Intent turnOff = shadowOf(notification().actions[0].actionIntent).getSavedIntent();
        ServiceController<stopOverlay> stopper =
                Robolectric.buildService(stopOverlay.class, turnOff).create().startCommand(0, 1);
        assertEquals(DrawOverAppsService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // stopOverlay stops the overlay service and then itself.
        assertTrue(shadowOf(stopper.get()).isStoppedBySelf());
    }

    // Swiping the task away clears notification 0 only when notif is off.
    @Test
    public void closingServiceClearsNotificationOnlyWhenNotifIsOff() {
        // notifChecked true makes the first ClosingService intent say the notification is wanted.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notifChecked", true).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ServiceController<ClosingService> closer =
                Robolectric.buildService(ClosingService.class, lastStarted())
                        .create().startCommand(0, 1);
        // Swiping away keeps notification 0 but still stops the service.
        closer.get().onTaskRemoved(null);
        assertNotNull(notification());
        assertTrue(shadowOf(closer.get()).isStoppedBySelf());

        activity.findViewById(R.id.notif).performClick();
        // Unchecking sent a new intent with notif false, which replaces the field on the same
        // instance.
        closer.withIntent(lastStarted()).startCommand(0, 2);
        closer.get().onTaskRemoved(null);
        assertNull(notification());
    }

    private static List<View> overlays() {
        // "window" is the window service name; its shadow records every view added, the activity's
        // own windows included.
        ShadowWindowManagerImpl wm = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService("window"));
        List<View> overlays = new ArrayList<>();
        for (View view : wm.getViews()) {
            // Only overlay-typed windows count, which excludes the activity's windows.
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type
                    == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                overlays.add(view);
            }
        }
        return overlays;
    }
}
