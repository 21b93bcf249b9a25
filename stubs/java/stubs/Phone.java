/*
 * The phone stand-in. Antennas is an Android activity, and its host, the phone, is Robolectric here.
 * This starts Antennas as a phone does, with the phone described in a properties file (keys in
 * stubs/phone.properties), and prints what the screen shows after each refresh and each tap.
 * It starts the cell-lookup and build server stand-in (CellServer) on a free port of 127.0.0.1 and
 * points the app's two settings at it. Its telephony shadow (ShadowNeighbouringTelephonyManager) is
 * registered in src/test/resources/robolectric.properties.
 *   mkdir -p /sdcard && mvn -q test -Dtest=Phone -Dphone=stubs/phone.properties
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.quaritec.antennas.Antennas;
import com.quaritec.antennas.R;
import com.quaritec.antennas.SitesOverlay;
import com.quaritec.antennas.SitesOverlayItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Drives the Antennas activity under Robolectric as a scripted phone. load reads a properties
 * description, and start writes it into the telephony and location shadows before create, then
 * runs the lifecycle. run starts CellServer and points the app at it before starting the activity.
 * It then prints the screen after each refresh, and after each tap it prints any new dialog,
 * started intent, wake-lock change and banner. awaitDisplay pumps the main looper every 20 ms of
 * real time until the banner holds a different text object, so a refresh counts only once the app
 * has set new text.
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {
    /** Longest wait for a refresh to reach the screen: the app refreshes every 3.12 s. */
    private static final int DISPLAY_WAIT_MS = 20000;
    private static final PrintStream out = System.out;

    public static Properties load(String file) throws IOException {
        Properties phone = new Properties();
        try (FileReader reader = new FileReader(file)) {
            phone.load(reader);
        }
        return phone;
    }

    /**
     * Sets Robolectric's telephony and location shadows from the description, then starts Antennas
     * as a phone does: create, the signal through the listener it registered, start and resume.
     */
    public static ActivityController<Antennas> start(Properties phone) throws Exception {
        ActivityController<Antennas> controller = Robolectric.buildActivity(Antennas.class);
        Antennas activity = controller.get();
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        ShadowNeighbouringTelephonyManager shadow = Shadow.extract(telephony);
        boolean cdma = "CDMA".equals(phone.getProperty("phone.type"));
        int networkType = constant("NETWORK_TYPE_", phone.getProperty("network.type"));
        shadow.setPhoneType(cdma ? TelephonyManager.PHONE_TYPE_CDMA : TelephonyManager.PHONE_TYPE_GSM);
        shadow.setNetworkType(networkType);
        shadow.setSimState(constant("SIM_STATE_", phone.getProperty("sim.state")));
        shadow.setNetworkOperator(phone.getProperty("network.operator"));
        shadow.setNetworkOperatorName(phone.getProperty("network.operator.name"));
        shadow.setNetworkCountryIso(phone.getProperty("network.country"));
        shadow.setSimOperator(phone.getProperty("sim.operator"));
        shadow.setSimOperatorName(phone.getProperty("sim.operator.name"));
        shadow.setSimCountryIso(phone.getProperty("sim.country"));
        shadow.setDeviceId(phone.getProperty("device.id"));
        shadow.setSubscriberId(phone.getProperty("subscriber.id"));
        shadow.setLine1Number(phone.getProperty("phone.number"));
        shadow.setSimSerialNumber(phone.getProperty("sim.serial"));
        shadow.setIsNetworkRoaming(Boolean.parseBoolean(phone.getProperty("roaming")));

        int[] cell = numbers(phone.getProperty("cell"), ",");
        if (cdma) {
            CdmaCellLocation location = new CdmaCellLocation();
            location.setCellLocationData(cell[0], cell.length > 3 ? cell[3] : 0, cell.length > 4 ? cell[4] : 0, cell[2], cell[1]);
            shadow.setCellLocation(location);
        } else if (cell.length == 2) {
            GsmCellLocation location = new GsmCellLocation();
            location.setLacAndCid(cell[0], cell[1]);
            shadow.setCellLocation(location);
        }

        List<NeighboringCellInfo> neighbours = new ArrayList<NeighboringCellInfo>();
        // Every neighbour gets the same radio type: GPRS when the network type is GPRS, and EDGE
        // otherwise. On a real phone, each NeighboringCellInfo carries the type of its own cell.
        int radioType = networkType == TelephonyManager.NETWORK_TYPE_GPRS ? networkType : TelephonyManager.NETWORK_TYPE_EDGE;
        for (String neighbour : phone.getProperty("neighbours", "").split(",")) {
            if (!neighbour.trim().isEmpty()) {
                int[] n = numbers(neighbour, ":");
                neighbours.add(new NeighboringCellInfo(n[2], String.format("%04X%04X", n[1], n[0]), radioType));
            }
        }
        shadow.setNeighboringCellInfo(neighbours);

        ShadowLocationManager location = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        fix(location, LocationManager.GPS_PROVIDER, phone.getProperty("gps", ""));
        fix(location, LocationManager.NETWORK_PROVIDER, phone.getProperty("network.fix", ""));

        controller.create();
        // The signal reaches the app only once, called straight on the listener between create and
        // start. Android instead calls a registered PhoneStateListener itself and again on each
        // change, so no later signal change ever arrives here.
        shadow.getListener().onSignalStrengthChanged(Integer.parseInt(phone.getProperty("signal", "99")));
        return controller.start().postCreate(null).resume().visible();
    }

    /**
     * Waits for the app's timer to hand the UI thread its next refresh, and runs the UI thread's
     * queue until that refresh has set a new banner. False when none came in time.
     */
    public static boolean awaitDisplay(Activity activity) throws InterruptedException {
        return awaitDisplay(activity, DISPLAY_WAIT_MS);
    }

    public static boolean awaitDisplay(Activity activity, int waitMs) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        TextView banner = activity.findViewById(R.id.banner);
        CharSequence shown = banner.getText();
        for (int waited = 0; waited < waitMs; waited += 20) {
            looper.idle();
            if (banner.getText() != shown) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    @Test
    public void run() throws Exception {
        Properties phone = load(System.getProperty("phone", "stubs/phone.properties"));
        CellServer server = new CellServer(0, new File("stubs/cells.txt"), new File("stubs/LatestBuild.txt"));
        server.pointAppHere();
        ActivityController<Antennas> controller = start(phone);
        Antennas activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();

        int refreshes = Integer.parseInt(phone.getProperty("refreshes", "1"));
        // the first refresh may have reached the screen while the app started
        boolean shown = ((TextView) activity.findViewById(R.id.banner)).length() > 0;
        for (int i = 1; i <= refreshes && (shown || awaitDisplay(activity)); i++) {
            shown = false;
            out.println("== refresh " + i);
            printScreen(activity);
        }

        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        for (String tap : phone.getProperty("taps", "").split(",")) {
            tap = tap.trim();
            if (tap.isEmpty()) {
                continue;
            }
            out.println("== tap " + tap);
            AlertDialog dialogBefore = ShadowAlertDialog.getLatestAlertDialog();
            PowerManager.WakeLock lockBefore = ShadowPowerManager.getLatestWakeLock();
            boolean heldBefore = lockBefore != null && lockBefore.isHeld();
            if (tap.equals("banner")) {
                activity.findViewById(R.id.banner).performClick();
            } else {
                MenuItem item = find(menu, tap);
                if (item == null) {
                    out.println("no menu item shows \"" + tap + "\"");
                    continue;
                }
                activity.onOptionsItemSelected(item);
            }
            shadowOf(Looper.getMainLooper()).idle();

            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog != dialogBefore) {
                out.println("dialog:  " + indent(shadowOf(dialog).getMessage()));
            }
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) {
                out.println("opens:   " + started.getAction() + (started.getData() == null ? "" : " " + started.getData()));
            }
            PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
            if (lock != null && (lock != lockBefore || lock.isHeld() != heldBefore)) {
                out.println("wake lock: " + (lock.isHeld() ? "held" : "released"));
            }
            if (awaitDisplay(activity)) {
                out.println("banner:  " + indent(((TextView) activity.findViewById(R.id.banner)).getText()));
            }
        }

        controller.pause().stop().destroy();
        server.stop();
    }

    private static void printScreen(Antennas activity) {
        MapView map = activity.findViewById(R.id.mapview);
        out.println("status:  " + ((TextView) activity.findViewById(R.id.status)).getText());
        out.println("banner:  " + indent(((TextView) activity.findViewById(R.id.banner)).getText()));
        out.println("map:     " + (map.getVisibility() == View.VISIBLE ? "shown" : "hidden") + ", centre "
            + format(map.getMapCenter()) + ", " + (map.isSatellite() ? "satellite" : "map") + " view");
        for (Overlay overlay : map.getOverlays()) {
            if (overlay instanceof SitesOverlay) {
                for (SitesOverlayItem site : ((SitesOverlay) overlay).getOverlayItems()) {
                    out.println("  site " + site.getSnippet() + " [" + site.getTitle() + "] " + format(site.getPoint())
                        + "  " + site.getDescription());
                }
            }
        }
    }

    private static MenuItem find(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private static void fix(ShadowLocationManager location, String provider, String latLon) {
        location.setProviderEnabled(provider, !latLon.trim().isEmpty());
        if (!latLon.trim().isEmpty()) {
            String[] f = latLon.split(",");
            Location fix = new Location(provider);
            fix.setLatitude(Double.parseDouble(f[0].trim()));
            fix.setLongitude(Double.parseDouble(f[1].trim()));
            fix.setTime(System.currentTimeMillis());
            location.setLastKnownLocation(provider, fix);
        }
    }

    private static int constant(String prefix, String name) throws Exception {
        return TelephonyManager.class.getField(prefix + name.trim()).getInt(null);
    }

    private static int[] numbers(String list, String separator) {
        String[] f = list.split(separator);
        int[] n = new int[f.length];
        for (int i = 0; i < f.length; i++) {
            n[i] = Integer.parseInt(f[i].trim());
        }
        return n;
    }

    private static String format(GeoPoint point) {
        return point == null ? "none" : String.format("%.6f,%.6f", point.getLatitudeE6() / 1e6, point.getLongitudeE6() / 1e6);
    }

    private static String indent(CharSequence text) {
        return String.valueOf(text).replace("\n", "\n         ");
    }
}
