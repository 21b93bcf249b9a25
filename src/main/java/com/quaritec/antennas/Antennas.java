/*
 * Runs a map screen that, on a repeating timer, reads the phone's active and neighbouring cell
 * sites, places them on the map together with a best-guess user location, and fills a text banner
 * and status line. A timer thread runs refreshResults, which writes its results into static fields
 * (sitesOverlay, bannerText, statusText). RefreshDisplay then reads those fields on the UI thread
 * to swap the map overlay and the text. Menu choices toggle static flags (auto-centering, compass,
 * background scanning, logging, KML export), and the next refresh cycle acts on them. Because the
 * shared state is static, it lives for the whole process, not for one activity instance.
 */
package com.quaritec.antennas;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Antennas extends MapActivity {

    private MapView mapView;
    private static TelephonyManager telephonyManager;
    private static LocationManager locationManager;
    private static MyLocationOverlay locationOverlay;
    private static MyLocationOverlay compassOverlay;
    private static SitesOverlay sitesOverlay;
    private static Drawable antennaIcon;
    private static boolean newVersionAvailable = false;
    private static String statusText = "";
    private static String bannerText = "";
    /**
     * Last ASU value from the signal listener, where 0–31 means weakest to strongest. 99 is the
     * starting value and is shown as "?".
     */
    private static int activeSignalStrength = 99;
    private static Timer timer = null;
    /**
     * Set in onResume and cleared in onPause. RefreshTimer reads it to decide whether to push
     * results to the screen and which delay to use next.
     */
    private static boolean isVisible = false;
    /**
     * True when the platform SDK level is 5 or higher; it chooses between CellLookupV2 and
     * CellLookupV1 for every cell lookup.
     */
    private static boolean isAPI2 = false;
    private static boolean enableAutoCenter = true;
    private static boolean enableBackgroundScan = false;
    private static boolean enableCompass = false;
    /**
     * One-shot request from the KML menu item. The next refreshResults writes the file and clears
     * this flag.
     */
    private static boolean writeKML = false;
    /**
     * Number of refresh cycles that still show the KML result line in the banner; it is set to 3
     * after each write.
     */
    private static int lastKMLloop = 0;
    /**
     * Name returned by Util.writeKml for the last export. "X" is treated as a failed write.
     */
    private static String lastKMLfile = "";
    /**
     * Scale factor on MAX_DISTANCE for cached sites. It moves in steps of 0.02 and stays between
     * about 0.02 and 1.0, so a dense area shows fewer cached markers.
     */
    private static double crowdFactor = 1.0;
    public  static boolean writeLog = false;
    /**
     * Guard against two RefreshTimer runs overlapping. It is set under the sync lock and cleared
     * when a run finishes.
     */
    private static boolean inLoop = false;
    protected PowerManager.WakeLock wakeLock;
    private MyPhoneStateListener phoneStateListener;

    private static final int MENU_AUTOCENTER = Menu.FIRST + 0;
    private static final int MENU_GPS = Menu.FIRST + 1;
    private static final int MENU_SATVIEW = Menu.FIRST + 2;
    private static final int MENU_COMPASS = Menu.FIRST + 3;
    private static final int MENU_ABOUT = Menu.FIRST + 4;
    /**
     * The log and KML ids are not in display order; the order argument in onCreateOptionsMenu puts
     * KML (order 6) above the log item (order 7).
     */
    private static final int MENU_LOG = Menu.FIRST + 6;
    private static final int MENU_KML = Menu.FIRST + 5;
    private static final int MENU_BACKGROUND = Menu.FIRST + 7;

    private Menu myMenu = null;

    static final Integer sync = new Integer(0);

    /**
     * Refresh cycle counter. The banner's closing hint rotates on its tens digit.
     */
    private static int count = 1;

    private static boolean firstDraw = true; // used for auto-centering only

    /**
     * Overlay added to the map by the last RefreshDisplay, kept so that it can be removed before
     * the new one is added.
     */
    private static SitesOverlay previousSitesOverlay = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Any startup failure is shown as a stack trace in a dialog instead of ending the
        // activity.
        try {
            super.onCreate(savedInstanceState);

            // check android build number
            if (Integer.parseInt(Build.VERSION.SDK) < 5) {
                // Build.VERSION.SDK is a string, so it is parsed here; for example "4" gives false
                // and "7" gives true.
                isAPI2 = false;
            } else {
                isAPI2 = true;
            }

            // check for a newer version of Antennas 

            try {

                // Compares the build number reported by Util.checkLatestBuild with this app's
                // R.string.build. If the check throws, the flag stays at its earlier value.
                newVersionAvailable = Util.checkLatestBuild() > Integer.parseInt(getString(R.string.build));

            } catch (Exception e) {
                // do nothing - we may have a network error, or android hiccup that prevented us from checking
            }

            setContentView(R.layout.main);
            mapView = (MapView) findViewById(R.id.mapview);
            // The map stays disabled and hidden until the first RefreshDisplay enables it, so no
            // empty map shows before any data arrives.
            mapView.setEnabled(false);
            mapView.setVisibility(View.INVISIBLE);
            mapView.setSatellite(false);
            mapView.setBuiltInZoomControls(true);
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

            // Signal strength arrives only through this listener. Until the first callback,
            // activeSignalStrength holds 99, which is shown as "?". onDestroy unregisters it.
            phoneStateListener = new MyPhoneStateListener();
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTH);

            TextView banner = (TextView) findViewById(R.id.banner);

            banner.setOnClickListener(new HelpClickListener());

            // get the map pin image

            if (antennaIcon == null) {
                // The icon is static, so it is loaded only by the first instance in the process
                // and reused by later ones.
                antennaIcon = getResources().getDrawable(R.drawable.icon);
            }

        } catch (Exception e) {

            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));

            messageBox(sw.toString());
        }
    }


    // for starting up and resuming
    @Override
    public void onResume() {

        try {

            super.onResume();          

            isVisible = true;

            // Cancels any timer left from an earlier resume, so two refresh chains are not running
            // at once.
            if (timer != null) {
                timer.cancel();
                timer.purge();
                timer = null;
            }

            timer = new Timer();
            // The first refresh runs almost at once (after 1 ms). Each RefreshTimer then schedules
            // the next one itself.
            timer.schedule(new RefreshTimer(), 1);
            Util.debug("scheduled onResume");

            if (locationOverlay == null) {
                // Tracks the user's position; this overlay is not added to the map's overlay list
                // here.
                locationOverlay = new MyLocationOverlay(this, mapView);
            }
            locationOverlay.enableMyLocation();

            if (compassOverlay == null) {
                // A second overlay with location updates turned off; it is used only to draw the
                // compass. It is added to the map once, when it is first created.
                compassOverlay = new MyLocationOverlay(this, mapView);
                compassOverlay.disableMyLocation();

                mapView.getOverlays().add(compassOverlay);
            }

            if (enableCompass) {
                compassOverlay.enableCompass();
            } else {
                compassOverlay.disableCompass();
            }

        } catch (Exception e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));

            messageBox(sw.toString());
        }

    }

    // for pausing

    @Override
    public void onPause() {

        // With isVisible false, RefreshTimer stops updating the screen, and it only keeps
        // rescheduling itself when background scanning is on.
        isVisible = false;

        if (!enableBackgroundScan) {
            // Location updates keep running while paused only if background scanning is on, so the
            // refresh cycles can still get a position.
            locationOverlay.disableMyLocation();
        }

        compassOverlay.disableCompass();

        super.onPause();
    }

    @Override
    public void onDestroy() {

        // Releases a wake lock still held from background scanning, so the CPU is not kept awake
        // after the activity ends.
        if (wakeLock != null) {
            wakeLock.release();
        }

        if (timer != null) {
            timer.cancel();
        }

        if (phoneStateListener != null) {
            // LISTEN_NONE detaches the listener that was registered in onCreate.
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }

        Util.log("/*");

        super.onDestroy();
    }

    // create menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        boolean result = super.onCreateOptionsMenu(menu);

        // Kept so that menuTitlesPatch can change item titles after each selection.
        myMenu = menu;

        // Items added with an empty title get their text from menuTitlesPatch just below, based on
        // the current state.
        menu.add(0, Antennas.MENU_AUTOCENTER, 1, "");
        menu.add(0, Antennas.MENU_GPS,        2, "Location Settings");
        menu.add(0, Antennas.MENU_SATVIEW,    3, "");
        menu.add(0, Antennas.MENU_COMPASS,    4, "");
        menu.add(0, Antennas.MENU_ABOUT,      5, "About");
        menu.add(0, Antennas.MENU_LOG,        7, "");
        menu.add(0, Antennas.MENU_KML,        6, "Save KML file");
        menu.add(0, Antennas.MENU_BACKGROUND, 8, "");

        menuTitlesPatch();

        return(result);
    }

    /**
     * Sets each toggle item's title to the action that selecting it would now perform. For
     * example, with autocenter on, the item reads "Turn AutoCenter Off".
     */
    public void menuTitlesPatch() {

        myMenu.findItem(MENU_AUTOCENTER).setTitle(enableAutoCenter ? "Turn AutoCenter Off" : "Turn AutoCenter On");
        myMenu.findItem(MENU_SATVIEW).setTitle(mapView.isSatellite() ? "Use Map View" : "Use Sat View");
        myMenu.findItem(MENU_COMPASS).setTitle(enableCompass ? "Disable Compass" : "Enable Compass");
        myMenu.findItem(MENU_BACKGROUND).setTitle(enableBackgroundScan ? "Don't scan in background" : "Scan in background");
        myMenu.findItem(MENU_LOG).setTitle(writeLog ? "Stop logfile" : "Start logfile");

    }

    // menu clicks

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case MENU_AUTOCENTER: {
                enableAutoCenter = !enableAutoCenter;
                // Turning autocenter on (or off) resets firstDraw, so the next RefreshDisplay
                // zooms the map again.
                firstDraw = true;
                break;
            }

            case MENU_SATVIEW: {
                if (mapView.isSatellite()) {
                    mapView.setSatellite(false);
                } else {
                    mapView.setSatellite(true);
                }
                break;
            }

            case MENU_COMPASS: {
                enableCompass = !enableCompass;

                if (enableCompass) {
                    compassOverlay.enableCompass();

                    messageBox("This availabilty and accuracy of the on-screen compass depends on the phone's magnetic sensor. For best results, please calibrate your compass using any of the specialised apps available for Android.");
                } else {
                    compassOverlay.disableCompass();
                }

                break;
            }

            case MENU_GPS: {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                // Opens the system location settings. The position overlay is then replaced by a
                // fresh, enabled one, so it picks up providers that change there.
                startActivityForResult(intent, 0);
                locationOverlay.disableMyLocation();
                locationOverlay = new MyLocationOverlay(this, mapView);
                locationOverlay.enableMyLocation();
                break;
            }

            case MENU_ABOUT: {
                String networkCountry;
                String simCountry;
                boolean isCDMA = false;

                if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
                    isCDMA = true;
                }

                networkCountry = telephonyManager.getNetworkCountryIso();

                // Network and SIM country codes of "mk" are shown as "fyr"; any other code is
                // shown as returned.
                if (networkCountry.equalsIgnoreCase("mk")) { // shown as "fyr"
                    networkCountry = "fyr";
                }

                simCountry = telephonyManager.getSimCountryIso();

                if (simCountry.equalsIgnoreCase("mk")) {
                    simCountry = "fyr";
                }

                // The SIM serial line is left out when it is null. The network-operator block
                // appears only when the network operator differs from the SIM operator.
                messageBox("Antennas build " + getString(R.string.build) + "\n" +
                    "Jane Doe\n" +
                    "jane.doe@mail.example\n" +
                    (isCDMA ? "\nMEID: " : "\nIMEI: ") + telephonyManager.getDeviceId() +
                    "\nIMSI: " + telephonyManager.getSubscriberId() +
                    "\n\nPhone Number:\n   " + telephonyManager.getLine1Number()+
                    "\n\nSIM Operator:\n   " + simCountry + " " + telephonyManager.getSimOperator()+ "\n   " + telephonyManager.getSimOperatorName() +
                    ((telephonyManager.getSimSerialNumber() == null) ? "" : ("\n\nSIM Number:\n   " + telephonyManager.getSimSerialNumber())) +
                    (telephonyManager.getNetworkOperator().equalsIgnoreCase(telephonyManager.getSimOperator()) ? "" :
                      ("\n\nNetwork Operator:\n   " + networkCountry + " " + telephonyManager.getNetworkOperator() + "\n   " + telephonyManager.getNetworkOperatorName())) +
                    (telephonyManager.isNetworkRoaming() ? "\n   ROAMING" : "\n")
                    );

                break;
            }

            case MENU_KML:
                // The dialog only warns; the export is still requested even when the folder is
                // absent.
                if (!(new File("/sdcard/Antennas").exists())) {
                    messageBox("Logs and KML files will be created in /sdcard/Antennas.\nPlease ensure that the SD card is mounted.");
                }
                writeKML = true;
                // Returns early, skipping the title patch and the immediate redraw; the file is
                // written by the next timer-driven refreshResults.
                return super.onOptionsItemSelected(item);

            case MENU_LOG:
                if (!(new File("/sdcard/Antennas").exists())) {
                    messageBox("Logs and KML files will be created in /sdcard/Antennas.\nPlease ensure that the SD card is mounted.");
                }

                if (!writeLog) {
                    writeLog = true;
                    Util.logln("Antennas,  Build=" + getString(R.string.build) + ", API=" + (isAPI2 ? "2" : "1"));
                } else {
                    Util.log("/*");
                    writeLog = false;
                }
                break;

            case MENU_BACKGROUND:
                enableBackgroundScan = !enableBackgroundScan;

                if (enableBackgroundScan) {
                    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                    // A partial wake lock keeps the CPU running with the screen off, so the slower
                    // background refresh chain keeps going.
                    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Antennas Data Collector");

                    wakeLock.acquire();
                } else {
                    if (wakeLock != null) {
                        wakeLock.release();
                        wakeLock = null;
                    }
                }
                break;
        } 

        menuTitlesPatch();

        // Redraws at once so the map shows a toggle change (satellite view, for example) without
        // waiting for the next cycle. Nothing is drawn before the first overlay exists.
        if (sitesOverlay != null) {
            runOnUiThread(new RefreshDisplay());
            Util.debug("Scheduled from menu");
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * One refresh cycle, run on the timer thread. It reads the cell and location data, chooses a
     * user position, builds a new sitesOverlay and composes bannerText and statusText. Errors are
     * logged through Util.debug, and the finally block still sets the banner, so every cycle shows
     * some text. It returns true on every path.
     */
    public static boolean refreshResults() {

        boolean useUMTS = false;
        GeoPoint userLocation = null;
        String userLocationDesc  = "";
        String userLocationProvider = "X";
        ArrayList<SitesOverlayItem> ReachableCells = new ArrayList<SitesOverlayItem>();
        String activeCellDesc  = "";
        String activeDesc  = "";
        int unlocatedSites = 0;
        StringBuffer bannerBuffer = new StringBuffer();

        try {

            // which technology do we support?

            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {

                // Throwing here skips straight to the outer catch. The finally block still builds
                // the banner from the two messages appended above.
                if (telephonyManager.getSimState() != TelephonyManager.SIM_STATE_READY) {
                    bannerBuffer.append("SIM is not in a READY state. Can't do anything\n");
                    bannerBuffer.append("Is the phone in airplane mode by any chance?\n");
                    throw new Exception("SIM not ready");
                }

                switch (telephonyManager.getNetworkType()) {

                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                        // useUMTS is set to true only for NETWORK_TYPE_UMTS. HSDPA and HSPA get
                        // the 3G warning but keep useUMTS false.
                        useUMTS = false;
                        break;

                    case TelephonyManager.NETWORK_TYPE_UMTS:
                        useUMTS = true;
                        // fall through
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                        bannerBuffer.append("3G support is very limited\nPlease switch to GPRS/EDGE (\"2G Only\") if possible\n");
                        break;

                    case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                        // UNKNOWN falls through into default, so it collects both its own lines
                        // and the default lines.
                        bannerBuffer.append("Unsupported Network Type\n");

                        if (!isAPI2) {
                            bannerBuffer.append("Only GSM is supported in Android 1.x\n");
                        }
                        // fall through
                    default:
                        bannerBuffer.append("CDMA support requires Android 2.x\n");
                        bannerBuffer.append("For better results, please use GPRS/EDGE (\"2G only\")\n");
                        break;
                }

            } else if (!isAPI2 ||
                        (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA)) {
                // Non-GSM phones get this warning unless they are CDMA on SDK 5 or later; that
                // combination continues with no message.
                bannerBuffer.append("Unsupported Network Type\n");
                bannerBuffer.append("Only GSM supported in Android 1.x\n");
            }

            // Read once here for the banner hint near the end, where it chooses between "enable
            // GPS" and "waiting for GPS lock".
            boolean gpsAvailable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            // clean up old neighbours so they won't be counted while fetching location

            Util.resetOldSites();

            // find active cell info

            CellLocation activeCellLocation = telephonyManager.getCellLocation();

            // prepare log entry

            Util.logln("");
            // Writes one header line per cycle to the log, with the timestamp, phone type, network
            // type, country and operator.
            Util.logln("Record, "+"Time=\""+new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SS z").format(new Date())+"\"" +
                ", Phone Type="+Util.phoneTypeName(telephonyManager.getPhoneType())+
                ", Network Type="+Util.networkTypeName(telephonyManager.getNetworkType()) +
                ", Country="+telephonyManager.getNetworkCountryIso() +
                ", Operator="+telephonyManager.getNetworkOperator());

            // set again when a lookup times out, to skip further network lookups

            Util.skipNetworkLookup = false;

            // Stays null if the lookup fails or throws. The block after the try then adds the
            // "Could not determine location" banner line.
            GeoPoint activeLocation = null;

            if (activeCellLocation == null) {
                bannerBuffer.append("Connecting - Please wait\n");
            } else {

                // Takes a local copy, because the listener thread can change activeSignalStrength
                // during the lookup.
                int rssi = activeSignalStrength;

                // side-step the incompatibilities of Android 1.x and 2.x

                try {

                    if (!isAPI2) {

                        activeLocation = CellLookupV1.getActiveLocation(activeCellLocation, rssi, useUMTS);

                        activeDesc  = CellLookupV1.getActiveDescription(activeCellLocation, rssi, useUMTS);
                        activeCellDesc = CellLookupV1.getShortDescription(activeCellLocation, rssi, useUMTS);

                    } else {

                        activeLocation = CellLookupV2.getActiveLocation(activeCellLocation, rssi, useUMTS);
                        activeDesc  = CellLookupV2.getActiveDescription(activeCellLocation, rssi, useUMTS);
                        activeCellDesc = CellLookupV2.getShortDescription(activeCellLocation, rssi, useUMTS);
                    }

                    Util.logln("ACTIVE "+activeDesc);

                    if (activeLocation != null) {

                        String aSignal = "";

                        // Maps the ASU value to the marker label: 99 becomes "?", 0–31 show as
                        // digits (for example 17 becomes "17"), and negative values become "A".
                        if (rssi == 99) {
                            aSignal = "?";
                        } else if (rssi >= 0) {
                            aSignal = "" + rssi;
                        } else {
                            aSignal = "A";
                        }


                        // Tagged with kind "A"; the distance filter further down tests this tag.
                        SitesOverlayItem activeCell = new SitesOverlayItem(activeLocation, aSignal, "A", activeDesc);
                        ReachableCells.add(activeCell);
                    }

                } catch (Exception e) {
                    // A lookup that fails with the message "timeout" sets skipNetworkLookup, so
                    // later lookups in this cycle can skip network requests. Any other failure
                    // only leaves the location null.
                    if ("timeout".equals(e.getMessage())) {
                        Util.skipNetworkLookup = true;
                    }
                }

                if (activeLocation == null) {
                    bannerBuffer.append("Could not determine location for active cell site\n");
                }
            }

            // neighbours

            List<NeighboringCellInfo> neighbours = telephonyManager.getNeighboringCellInfo();

            if (neighbours != null) {
                // Every neighbour starts as unlocated and is subtracted once it gets a position.
                // For example, 4 neighbours with 3 located leaves 1.
                unlocatedSites += neighbours.size();

                for (NeighboringCellInfo info : neighbours) {
                    GeoPoint neighLoc = null;
                    String rSignal = "";
                    String rDesc = "";

                    try {

                        if (info.getRssi() == 99) {
                            rSignal = "?";
                        } else if (info.getRssi() >= 0) {
                            rSignal = "" + info.getRssi();
                        } else {
                            rSignal = "A";
                        }

                        // Neighbour lookups use the same V1/V2 split as the active cell. The V2
                        // description call does not take the active cell.
                        if (!isAPI2) {
                            neighLoc = CellLookupV1.getNeighbourLocation(info, activeCellLocation, useUMTS);
                            rDesc  = CellLookupV1.getNeighbourDescription(info, activeCellLocation, useUMTS);
                        } else {
                            neighLoc = CellLookupV2.getNeighbourLocation(info, activeCellLocation, useUMTS);
                            rDesc = CellLookupV2.getNeighbourDescription(info, useUMTS);
                        }

                        Util.logln(rDesc);

                    } catch (Exception e) {
                        if ("timeout".equals(e.getMessage())) {
                            Util.skipNetworkLookup = true;
                        }
                    }

                    // A neighbour whose lookup threw or returned null gets no marker and stays
                    // counted as unlocated.
                    if (neighLoc != null) {
                        SitesOverlayItem n = new SitesOverlayItem(neighLoc, rSignal, "H", rDesc);
                        ReachableCells.add(n);
                        unlocatedSites--;
                    }
                }
            }

            // weighted center of the best group of located cells, used as a fallback location

            Location refLocation = null;

            // Util.computeBestGroup works on the located active and neighbour cells collected so
            // far. When it returns a group, its weighted center is kept as the "A" fallback.
            LocationGroup group = Util.computeBestGroup( ReachableCells );

            if (group != null) {
                refLocation = group.getWeightedCenter();
            }

            // prefer a recent GPS fix, then the cell group center, then the network location

            userLocation = null;
            userLocationProvider = "X";
            userLocationDesc = "unavailable";

            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

                Location userLoc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

                if (userLoc != null) {
                    // A GPS fix counts only if it is at most 60 000 ms old; an older last-known
                    // fix is ignored.
                    if (userLoc.getTime() >= (System.currentTimeMillis() - 60 * 1000)) { // at most 1 minute ago
                        userLocation = Geo.geoPointFromLocation(userLoc);
                        userLocationProvider = "G";
                        userLocationDesc = "GPS";
                    }
                }
            }

            if (locationOverlay == null && locationOverlay != null) {

                Location userLoc = locationOverlay.getLastFix();

                if (userLoc != null) {
                    if (userLoc.getProvider().equalsIgnoreCase(LocationManager.GPS_PROVIDER)) {

                        userLocation = new GeoPoint((int) (userLoc.getLatitude() * 1E6),
                                                    (int) (userLoc.getLongitude() * 1E6));
                        userLocationProvider = "G";
                        userLocationDesc = "GPS";
                    }
                }
            }

            // fall back to the cell group center
            if ((userLocation == null) && refLocation != null) {
                // Used only when no fresh GPS fix was found. It is labelled "alternative" and
                // marked with provider "A".
                userLocation = Geo.geoPointFromLocation(refLocation);
                userLocationProvider = "A";
                userLocationDesc = "alternative";
            }

            // also show network location if available
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {

                Location userLoc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                if (userLoc != null) {

                    GeoPoint userLocNet =  Geo.geoPointFromLocation(userLoc);

                    // Logs the network fix even when it is not chosen or drawn, so the log can be
                    // compared with the chosen location.
                    Util.logln("Network Location, Provider=N, Lat="+userLocNet.getLatitudeE6() / 1E6 + ", Lon="+userLocNet.getLongitudeE6() / 1E6);

                    if (userLocation == null) {
                        userLocation = userLocNet;
                        userLocationProvider = "N";
                        userLocationDesc = "network";
                    }

                    // The network marker is drawn only when it lies within MAX_DISTANCE of the chosen
                    // location. If the network location was itself chosen above, the distance is 0
                    // and it is always drawn. When it agrees with a cell-group ("A") estimate it
                    // replaces that estimate; when it disagrees, the warning is shown instead.
                    if (Geo.distance(userLocNet, userLocation) < Util.MAX_DISTANCE) {

                        SitesOverlayItem n = new SitesOverlayItem(userLocNet, "N", "N", "Network Location");
                        ReachableCells.add(n);

                        if (userLocationProvider.equals("A")) {
                            userLocation = userLocNet;
                            userLocationProvider = "N";
                            userLocationDesc = "network";
                        }
                    } else if (userLocationProvider.equals("A")) {
                        bannerBuffer.append("Current location may be very wrong\n");
                    }
                }
            }

            // Last resort when GPS, the cell group and the network provider all gave nothing.
            // Util.geoPointFromID is called with four zero arguments, and any exception is
            // ignored.
            if (userLocation == null) {
                try {
                    // approximate location from the static database
                    GeoPoint wanLocation = Util.geoPointFromID(0, 0, 0, 0);

                    if (wanLocation != null) {
                        userLocation = wanLocation;
                        userLocationProvider = "X";
                        userLocationDesc = "WAN";
                        bannerBuffer.append("Network location is unavailable\n");
                    }
                } catch (Exception e) {
                    // ignore
                }
            }

            if (userLocation != null) {
                // GPS positions add no banner line. Any other source adds "Using … location" and a
                // hint that depends on whether GPS was enabled at the start of the cycle.
                if (!userLocationDesc.equalsIgnoreCase("GPS")) {

                    bannerBuffer.append("Using "+userLocationDesc+" location");

                    if (!gpsAvailable) {
                        bannerBuffer.append(", enable GPS for better accuracy\n");
                    } else {
                        bannerBuffer.append(", waiting for GPS lock\n");
                    }
                }

                Util.logln("Best Location, Provider=" + userLocationProvider + ", Lat="+userLocation.getLatitudeE6() / 1E6+ ", Lon="+userLocation.getLongitudeE6() / 1E6);
                // The user marker carries the provider letter (G, A, N or X) as its label and the
                // kind "M".
                SitesOverlayItem u = new SitesOverlayItem(userLocation, userLocationProvider, "M", "User Location (" + userLocationDesc+")");
                ReachableCells.add(u);

            } else {
                bannerBuffer.append("Could not determine location - Please enable GPS\n");
                bannerBuffer.append("Please contact the program author if the problem persists\n");
            }

            //
            // draw the overlays (if any)
            //

            sitesOverlay = new SitesOverlay(antennaIcon);

            if (userLocation != null) {
                // also add nearby cached cell locations

                Collection<Util.CachedPoint>  oldSites = Util.getOldSites();
                Iterator<Util.CachedPoint> itx = oldSites.iterator();
                int crowd = 0;

                while (itx.hasNext()) {

                    Util.CachedPoint oldSite = itx.next();

                    // Writes the user location once per cached site, in microdegrees.
                    Util.debug(""+userLocation.getLatitudeE6() + ' ' + userLocation.getLongitudeE6());

                    // Only cached sites within MAX_DISTANCE × crowdFactor of the user are shown and
                    // counted toward crowd.
                    if ( (oldSite != null) && (oldSite.geoPoint != null) &&
                        (Geo.distance(oldSite.geoPoint, userLocation) < (Util.MAX_DISTANCE * crowdFactor))) {
                        
                        crowd++;
                        
                        SitesOverlayItem n = new SitesOverlayItem(
                            oldSite.geoPoint, "", "C", oldSite.description);
                        ReachableCells.add(n);
                        
                    }
                }
                
                // shrink the radius for cached sites when too many are shown, grow it back otherwise
                if ((crowd > 40)  && (crowdFactor > 0.02)) {
                    
                    crowdFactor -= 0.02;
                    
                } else if (crowd < 20 && crowdFactor < 1.0) {
                    crowdFactor += 0.02;
                }

                // center the overlay on the user location
                sitesOverlay.setCenter(userLocation);

                // Distances are measured from the chosen user location. Items with no position are
                // not drawn.
                for (SitesOverlayItem item : ReachableCells) {
                
                    // Cached sites ("C") were already filtered by the crowd radius, so they skip
                    // the MAX_DISTANCE check. Other items beyond it are not drawn, and a dropped active
                    // ("A") or neighbour ("H") cell is counted back as unlocated.
                    if (item != null && item.getPoint() != null &&
                        (item.getSnippet().equals("C") || Geo.distance(userLocation, item.getPoint()) < Util.MAX_DISTANCE ) )
                        {
                        sitesOverlay.addItem(item);
                    } else if (item.getSnippet().equals("A")) {
                        unlocatedSites++; 
                        bannerBuffer.append("Can not determine location for active cell site\n");
                    } else if (item.getSnippet().equals("H")) {
                        unlocatedSites++;
                    }
                }
            }

            // Reports leftover unlocated sites in singular or plural form. For example, 3 gives "3
            // additional cell sites are connected, but can not be located".
            if (unlocatedSites > 0) {
                if (unlocatedSites == 1) {
                    bannerBuffer.append("One additional cell site is connected, but can not be located\n");
                } else {
                    bannerBuffer.append(""+unlocatedSites +
                        " additional cell sites are connected, but can not be located\n");
                }
            }

            // write KML

            if (writeKML) {
                // Util.writeKml is handed the overlay built in this cycle, after the distance
                // filtering.
                lastKMLfile = Util.writeKml(sitesOverlay);

                lastKMLloop = 3;
                writeKML = false;
            }

            if (lastKMLloop > 0) {

                if (lastKMLfile.equals("X")) {
                    bannerBuffer.append("Error: Can not create KML file (is the SD card mounted?)\n");
                } else {
                    bannerBuffer.append("Created KML file "+lastKMLfile+".kml\n");
                }

                // Counts down from 3, so the result line appears in three cycles in a row and then
                // stops.
                lastKMLloop -= 1;
            }

        } catch (Exception e) {
            Util.debug(e);
        } finally {

            // finalize banner text

            try {

                statusText = "";

                // Built here, even after an error, from whatever active cell description was found
                // (empty if none) plus the current network type and operator name.
                statusText = activeCellDesc+" "+ Util.networkTypeName(telephonyManager.getNetworkType())+" "+telephonyManager.getNetworkOperatorName();

                if (enableBackgroundScan) {
                    bannerBuffer.append("Background scanning enabled (phone won't sleep - battery hog!)\n");
                }

                if (newVersionAvailable) {
                    bannerBuffer.append("A more recent version of Antennas is available on Market\n");
                    bannerBuffer.append("Please don't forget to leave your comments and rating!");
                } else if ((count / 10) % 10 <= 5) {
                    bannerBuffer.append("Tap here for help on the application");
                } else if ((count / 10) % 10 == 9) {
                    bannerBuffer.append("Please don't forget to leave your comments and rating!");
                } else {
                    bannerBuffer.append("Tap map to pan/zoom, hit MENU for options");
                }

            } catch (Exception bleh) {
                // ignore; the banner text is still set below
            } finally {
                // Set in an inner finally, so bannerText is updated even if building the status
                // line throws.
                bannerText = bannerBuffer.toString();
            }
        }

        // Counts one cycle per call, whether or not the body failed.
        count++;

        return true;
    }

    protected boolean isRouteDisplayed() {
        return false;
    }

    // functions

    protected void messageBox(String message) {

        // Builds a simple alert with the app icon and an OK button that only closes it; any stack
        // traces from onCreate and onResume are shown here too.
        AlertDialog.Builder db = new AlertDialog.Builder(this);

        db.setMessage(message);
        db.setIcon(R.drawable.icon);

        AlertDialog d = db.create();

        d.setButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // nothing
            }
        });

        d.show();

    }

    // classes

    class RefreshDisplay implements java.lang.Runnable {

        public RefreshDisplay() {
        }

        public void run() {

            // Update the map BEFORE the banner

            try {

                if (sitesOverlay != null) {

                    // Removes the last cycle's overlay before adding the new one, so only one
                    // sites layer is on the map at a time.
                    if (previousSitesOverlay != null) {
                        mapView.getOverlays().remove(previousSitesOverlay);
                    }

                    mapView.getOverlays().add(sitesOverlay);

                    previousSitesOverlay = sitesOverlay;
                } else {
                    // Reached only when no overlay has been built yet. The troubleshooting text is
                    // added to the banner that refreshResults left.
                    bannerText += "\n\nNo location data found. This could be a result of a bad wireless connection, an incompatible device, or lack of data coverage.";
                    bannerText += "\nFor best results:";
                    bannerText += "\n   Set mobile network ON";
                    bannerText += "\n   Set GPS ON";
                    bannerText += "\n   Setting \"2G only\" may also help";
                    bannerText += "\nIf you did all this and still get no data, please contact me with details (device, OS version, location) and I'll do the best to diagnose the problem. Note that if Google Maps does not work on your mobile, neither will Antennas.";
                }

                if (enableAutoCenter) {
                    try {
                        // Centers the map on the overlay's center, which refreshResults sets to
                        // the chosen user location. Any failure here leaves the map where it was.
                        Location refLoc = Geo.locationFromGeoPoint(sitesOverlay.getCenter());
                        if (refLoc != null) {
                            mapView.getController().setCenter(Geo.geoPointFromLocation(refLoc));
                        }
                    } catch (Exception e) {}

                    if (firstDraw) {
                        // The spans are in microdegrees, so 25000 is a 0.025-degree window; this
                        // zoom is applied once after each reset of firstDraw.
                        mapView.getController().zoomToSpan(25000, 25000);
                        firstDraw = false;
                    }
                }

            } catch (Exception e) {
                // ignore
            }


            try {
                ((TextView) (findViewById(R.id.banner))).setText(bannerText);
                ((TextView) (findViewById(R.id.status))).setText(statusText);

                // Shows the map the first time results are drawn, undoing the hidden state set in
                // onCreate.
                if (mapView.isEnabled() == false) {

                    mapView.setEnabled(true);
                    mapView.setVisibility(View.VISIBLE);
                }

            } catch (Exception e) { // if map fails or thread stops prematurely
            } finally {
                ((LinearLayout)(findViewById(R.id.mainlayout))).postInvalidate();
            }
        }
    }

    /**
     * One link in a self-rescheduling chain. Each run does one refresh and schedules the next run
     * on the shared timer, so the chain stops when neither isVisible nor enableBackgroundScan is
     * set, until onResume starts a new one.
     */
    class RefreshTimer extends TimerTask {

        @Override
        public void run() {

            // The check and the set of inLoop happen under one lock, so a second run that arrives
            // while a refresh is in progress returns at once.
            synchronized(sync) {
                if (inLoop) {
                    return;
                }
                inLoop = true;
            }

            try {

                refreshResults();

                if (isVisible) {

                    runOnUiThread(new RefreshDisplay());

                    // While visible, the next run is scheduled 3120 ms after this one finishes.
                    timer.schedule(new RefreshTimer(), 3120);
                    Util.debug("scheduled 5");

                } else if (enableBackgroundScan) {
                    // While hidden with background scanning on, refreshes continue every 16421 ms
                    // without touching the screen.
                    timer.schedule(new RefreshTimer(), 16421);
                    Util.debug("scheduled 20");

                }

            } catch (Exception e) {
                // ignore
            }

            // Clears the guard after both success and failure, since exceptions from the refresh
            // are caught above.
            inLoop = false;
        }
    }


    /**
     * Only signal strength is stored; cell location is read directly from TelephonyManager during
     * each refresh.
     */
    class MyPhoneStateListener extends PhoneStateListener {

        @Override
        public void onSignalStrengthChanged(int asu) { // stored values: 0 - 31 (weakest .. strongest), 99 is n/a
            activeSignalStrength = asu;
        }
    }

    /**
     * Opening the help page from the banner passes the R.string.helpfile value as part of the URL
     * path to the system browser through ACTION_VIEW.
     */
    class HelpClickListener implements View.OnClickListener {
        public void onClick(View view) {

            String url = "http://help.example/android/antennas/"+getString(R.string.helpfile)+"/help.html";
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);

        }
    }

}
