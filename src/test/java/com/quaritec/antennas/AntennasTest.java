/*
 * Drives the Antennas activity through Robolectric and checks the menu actions that need no cell
 * lookup: auto-centre, satellite and compass toggles, location settings, the about dialog,
 * background scanning, the help banner, lifecycle clean-up and the debug log. Most tests call
 * open(), which starts the activity from the example phone's properties and fills one RoboMenu.
 * tap() then selects an item and reads back its changed title. The @Before hook points both server
 * settings at port 1 on loopback, where nothing is expected to listen. @After tears down whatever
 * controller a test left set.
 */
package com.quaritec.antennas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;

import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Properties;

import stubs.Phone;

/** The jobs that need no cell lookup, through Antennas as Robolectric opens it. */
@RunWith(RobolectricTestRunner.class)
public class AntennasTest {
    /**
     * Set by each test that starts the activity. destroy() tears it down only when it is non-null,
     * so a test that destroys it itself sets it back to null to avoid a second pause.
     */
    private ActivityController<Antennas> controller;
    private Antennas activity;
    private Menu menu;

    @Before
    public void pointSettingsAtAClosedPort() {
        // These are the two properties the app reads for its lookup and build addresses, the same
        // ones CellServer.pointAppHere sets.
        System.setProperty("antennas.lookupUrl", "http://127.0.0.1:1/glm/mmap");
        System.setProperty("antennas.buildUrl", "http://127.0.0.1:1/LatestBuild.txt");
    }

    @After
    public void destroy() {
        if (controller != null) {
            // Runs the rest of the lifecycle so the timer, listeners and wake lock from one test
            // do not carry into the next.
            controller.pause().stop().destroy();
        }
    }

    /**
     * Builds the options menu once. tap() reuses this menu, so a title read after a tap shows what
     * the activity wrote to the same item.
     */
    private void open() throws Exception {
        controller = Phone.start(Phone.load("stubs/phone.properties"));
        activity = controller.get();
        menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
    }

    /**
     * Returns the title after selection, which names the opposite action: after switching to
     * satellite, 'Use Sat View' becomes 'Use Map View'.
     */
    private String tap(int id) {
        activity.onOptionsItemSelected(menu.findItem(id));
        return menu.findItem(id).getTitle().toString();
    }

    @Test
    public void openingHidesTheMapUntilTheFirstDraw() throws Exception {
        // Only created, not started, so the map can be seen before any draw: disabled and
        // invisible.
        controller = Robolectric.buildActivity(Antennas.class).create();
        MapView map = controller.get().findViewById(R.id.mapview);
        assertFalse(map.isEnabled());
        assertEquals(View.INVISIBLE, map.getVisibility());

        controller.start().postCreate(null).resume().visible();
        // The first draw may already have happened during resume. Otherwise the test waits for a
        // refresh to reach the screen before checking the map.
        assertTrue(map.isEnabled() || Phone.awaitDisplay(controller.get()));
        assertTrue(map.isEnabled());
        assertEquals(View.VISIBLE, map.getVisibility());
    }

    @Test
    public void menuTogglesAutoCenterSatelliteAndCompass() throws Exception {
        open();
        MapView map = activity.findViewById(R.id.mapview);

        // The starting AutoCenter state is not fixed here, so the expected title is the opposite
        // of the current one.
        String auto = menu.findItem(Menu.FIRST).getTitle().toString();
        assertEquals(auto.equals("Turn AutoCenter Off") ? "Turn AutoCenter On" : "Turn AutoCenter Off", tap(Menu.FIRST));

        assertEquals("Use Sat View", menu.findItem(Menu.FIRST + 2).getTitle().toString());
        assertEquals("Use Map View", tap(Menu.FIRST + 2));
        assertTrue(map.isSatellite());
        assertEquals("Use Sat View", tap(Menu.FIRST + 2));
        assertFalse(map.isSatellite());

        // The compass lives in a static field and can stay enabled from an earlier test, so it is
        // switched off first to make the next tap enable it.
        if (menu.findItem(Menu.FIRST + 3).getTitle().toString().equals("Disable Compass")) {
            tap(Menu.FIRST + 3);
        }
        assertEquals("Disable Compass", tap(Menu.FIRST + 3));
        // Enabling the compass also shows a dialog asking the user to calibrate.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("calibrate your compass"));
        assertTrue(compass().isCompassEnabled());
        assertEquals("Enable Compass", tap(Menu.FIRST + 3));
        assertFalse(compass().isCompassEnabled());
    }

    /**
     * compassOverlay is a private static field of Antennas, read by reflection with a null
     * receiver. Because it is static, tests check its state rather than assume it.
     */
    private static MyLocationOverlay compass() throws Exception {
        Field field = Antennas.class.getDeclaredField("compassOverlay");
        field.setAccessible(true);
        return (MyLocationOverlay) field.get(null);
    }

    @Test
    public void locationSettingsOpensTheSystemScreen() throws Exception {
        open();
        assertEquals("Location Settings", menu.findItem(Menu.FIRST + 1).getTitle().toString());
        tap(Menu.FIRST + 1);
        // The screen is opened for a result, so the for-result list of started activities is
        // queried.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        LocationManager location = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        int listening = shadowOf(location).getLocationUpdateListeners().size();
        tap(Menu.FIRST + 1); // the overlay it replaces stops listening
        // An unchanged count means the second tap unregistered the old overlay's listener before
        // adding its own.
        assertEquals(listening, shadowOf(location).getLocationUpdateListeners().size());
    }

    @Test
    public void aboutShowsTheBuildTheIdsAndTheOperators() throws Exception {
        // A roaming phone whose SIM and network operators differ. The expected text shows the
        // SIM's country as 'fyr' for sim.country 'mk'.
        Properties roaming = Phone.load("stubs/phone.properties");
        roaming.setProperty("sim.country", "mk");
        roaming.setProperty("network.operator", "26801");
        roaming.setProperty("network.operator.name", "Other Net");
        roaming.setProperty("roaming", "true");
        controller = Phone.start(roaming);
        activity = controller.get();
        menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);

        // Menu.FIRST + 4 is the about item. Its dialog lists the build, contact, IDs, numbers and
        // both operators, with ROAMING last.
        tap(Menu.FIRST + 4);

        assertEquals("Antennas build " + activity.getString(R.string.build) + "\n"
            + "Jane Doe\njane.doe@mail.example\n"
            + "\nIMEI: 356938035643809"
            + "\nIMSI: 268990123456789"
            + "\n\nPhone Number:\n   +351910000000"
            + "\n\nSIM Operator:\n   fyr 26899\n   Example Mobile"
            + "\n\nSIM Number:\n   8935199000000000001"
            + "\n\nNetwork Operator:\n   pt 26801\n   Other Net"
            + "\n   ROAMING",
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void backgroundScanHoldsAPartialWakeLockUntilTheSecondTap() throws Exception {
        open();
        assertEquals("Scan in background", menu.findItem(Menu.FIRST + 7).getTitle().toString());
        assertEquals("Don't scan in background", tap(Menu.FIRST + 7));
        // The latest wake lock Robolectric recorded is the one the scan took. The second tap
        // releases that same object.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        assertEquals("Antennas Data Collector", shadowOf(lock).getTag());
        assertEquals("Scan in background", tap(Menu.FIRST + 7));
        assertFalse(lock.isHeld());
    }

    @Test
    public void tappingTheBannerOpensTheHelpPage() throws Exception {
        open();
        // The click opens the help page with ACTION_VIEW, and the path includes the helpfile
        // string resource.
        activity.findViewById(R.id.banner).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("http://help.example/android/antennas/" + activity.getString(R.string.helpfile) + "/help.html",
            started.getDataString());
    }

    @Test
    public void pauseStopsTimerLocationAndCompassResumeRestartsThemAndDestroyDropsTheSignalListener() throws Exception {
        open();
        tap(Menu.FIRST + 1); // a location overlay on this activity's location manager
        // The compass may be off from an earlier test, and this test needs it on to see pause turn
        // it off.
        if (!compass().isCompassEnabled()) {
            tap(Menu.FIRST + 3);
        }
        LocationManager location = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        assertFalse(shadowOf(location).getLocationUpdateListeners().isEmpty());
        // Waits for one refresh so the timer is known to be running before the pause.
        assertTrue(Phone.awaitDisplay(activity));

        controller.pause();
        assertTrue(shadowOf(location).getLocationUpdateListeners().isEmpty());
        assertFalse(compass().isCompassEnabled());
        Thread.sleep(3500); // the refresh that finds the app paused schedules no other
        shadowOf(Looper.getMainLooper()).idle();
        // With no refresh scheduled, nothing reaches the screen within four seconds.
        assertFalse(Phone.awaitDisplay(activity, 4000));

        controller.resume();
        assertTrue(Phone.awaitDisplay(activity));
        assertFalse(shadowOf(location).getLocationUpdateListeners().isEmpty());
        assertTrue(compass().isCompassEnabled());
        // Turns the static compass off again so later tests do not find it enabled.
        tap(Menu.FIRST + 3);

        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        controller.pause().stop().destroy();
        // Cleared so @After does not run pause, stop and destroy a second time.
        controller = null;
        // No listened events remain after destroy, so the signal listener was unregistered.
        assertEquals(PhoneStateListener.LISTEN_NONE, shadowOf(telephony).getEventFlags());
    }

    @Test
    public void debugLinesGoToAnExistingDebugLog() throws Exception {
        // The app appends debug lines only to a log that already exists. The test creates the
        // file, then deletes it and checks that a later debug call does not create it again.
        File log = new File("/sdcard/Antennas/debug.log");
        log.getParentFile().mkdirs();
        log.createNewFile();
        try {
            open();
            assertTrue(new String(Files.readAllBytes(log.toPath())).contains(" scheduled onResume\r\n"));
        } finally {
            log.delete();
        }
        Util.debug("after");
        assertFalse(log.exists());
    }
}
