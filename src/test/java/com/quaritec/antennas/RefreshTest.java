/*
 * Runs full refresh cycles of the Antennas activity against a local CellServer loaded from
 * stubs/cells.txt. Each test checks the sites placed, the status and banner texts, overlay
 * swapping and drawing, KML export, the log file, SIM and CDMA cases, lookup failure, or the
 * choice of user location. Util.geoCache and Util.ipLat are static and reset before every test, so
 * answers do not carry between tests. open() closes any earlier activity, starts a new one from
 * phone properties and waits until the first refresh has written the banner.
 */
package com.quaritec.antennas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.CellServer;
import stubs.Phone;

/** The refresh jobs, through Antennas as Robolectric opens it, with the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RefreshTest {
    private CellServer server;
    private ActivityController<Antennas> controller;
    private Antennas activity;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port. pointAppHere then aims the app's lookup and
        // build addresses at it.
        server = new CellServer(0, new File("stubs/cells.txt"), new File("stubs/LatestBuild.txt"));
        server.pointAppHere();
        // as in a new process: nothing cached, the address's location not yet fetched
        cache().clear();
        Util.ipLat = 9999;
    }

    /**
     * Typed only as a map with string keys, which is enough to clear it and test for a key.
     */
    private static Map<String, ?> cache() {
        return Util.geoCache;
    }

    @After
    public void stop() {
        close();
        server.stop();
    }

    private void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    /** The example phone, with the given keys changed. */
    private static Properties phone(String... keysAndValues) throws Exception {
        // Arguments come in key/value pairs. An odd count reads past the end of the array and
        // throws.
        Properties phone = Phone.load("stubs/phone.properties");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            phone.setProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        return phone;
    }

    private void open(Properties phone) throws Exception {
        close();
        controller = Phone.start(phone);
        activity = controller.get();
        // the first refresh may have reached the screen while the app started
        assertTrue(!text(R.id.banner).isEmpty() || Phone.awaitDisplay(activity));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private MapView map() {
        return activity.findViewById(R.id.mapview);
    }

    /**
     * Keeps only SitesOverlay instances, skipping any location or compass overlay the map also
     * holds. Tests expect exactly one after each swap.
     */
    private List<SitesOverlay> overlays() {
        List<SitesOverlay> overlays = new ArrayList<SitesOverlay>();
        for (Overlay overlay : map().getOverlays()) {
            if (overlay instanceof SitesOverlay) {
                overlays.add((SitesOverlay) overlay);
            }
        }
        return overlays;
    }

    /**
     * Matches by snippet (the site's type letter), title and coordinates rounded to microdegrees
     * as GeoPoint stores them, so 38.7223 must equal 38722300.
     */
    private void assertSite(String type, String title, double lat, double lon) {
        // Only the first SitesOverlay is searched.
        for (SitesOverlayItem site : overlays().get(0).getOverlayItems()) {
            if (site.getSnippet().equals(type) && site.getTitle().equals(title)
                && site.getPoint().getLatitudeE6() == Math.round(lat * 1e6)
                && site.getPoint().getLongitudeE6() == Math.round(lon * 1e6)) {
                return;
            }
        }
        throw new AssertionError("no site " + type + " " + title + " at " + lat + "," + lon);
    }

    private String tap(int id) {
        // Builds a fresh menu on each call, so the returned title reflects the activity's state
        // right after this selection.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(id));
        return menu.findItem(id).getTitle().toString();
    }

    @Test
    public void gsmRefreshLocatesTheServingAndNeighbouringSites() throws Exception {
        open(phone());

        assertEquals(View.VISIBLE, map().getVisibility());
        // Five items: the active cell A with signal 18, neighbours H with signals 12 and 7, the
        // network location N, and the user location M placed on N, hence titled N.
        assertEquals(5, overlays().get(0).getOverlayItems().size());
        assertSite("A", "18", 38.7223, -9.1393);
        assertSite("H", "12", 38.7290, -9.1460);
        assertSite("H", "7", 38.7150, -9.1300);
        assertSite("N", "N", 38.7301, -9.1445);
        assertSite("M", "N", 38.7301, -9.1445);
        // -77dBm comes from signal 18 as 2 × 18 − 113.
        assertEquals("GSM LAC=4101 CID=20351  -77dBm EDGE Example Mobile", text(R.id.status));
        assertTrue(text(R.id.banner).startsWith("Using network location, enable GPS for better accuracy\n"));
    }

    @Test
    public void mapSwapsInTheNewOverlayCentresAndDrawsIt() throws Exception {
        open(phone());
        // The returned title is the next action, so 'Turn AutoCenter On' means auto-centre just
        // went off, and it is tapped again to turn it back on.
        if (tap(Menu.FIRST).equals("Turn AutoCenter On")) {
            tap(Menu.FIRST);
        }
        SitesOverlay first = overlays().get(0);
        // The next refresh replaces the overlay: one SitesOverlay remains, and it is a different
        // object.
        assertTrue(Phone.awaitDisplay(activity));

        assertEquals(1, overlays().size());
        assertTrue(first != overlays().get(0));
        GeoPoint centre = map().getMapCenter();
        // The centre is the user location M, here on the network location at 38.7301, -9.1445.
        assertEquals(38730100, centre.getLatitudeE6());
        assertEquals(-9144500, centre.getLongitudeE6());

        MapView map = map();
        // The view may have zero size before layout, and a bitmap needs at least 1×1.
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(map.getWidth(), 1), Math.max(map.getHeight(), 1), Bitmap.Config.ARGB_8888));
        map.draw(canvas);
        // The legacy canvas shadow records each line and oval paint, so draw calls can be counted.
        ShadowLegacyCanvas drawn = Shadow.extract(canvas);
        assertEquals(3, drawn.getLinePaintHistoryCount()); // to A and the two H; N and M stand on the centre
        assertEquals(12, drawn.getOvalPaintHistoryCount()); // two a site, two more for M
    }

    @Test
    public void aNewerBuildOnTheServerIsAnnounced() throws Exception {
        // A build number one above the app's own build string makes the server report a newer
        // build.
        File build = File.createTempFile("LatestBuild", ".txt");
        int current = Integer.parseInt(RuntimeEnvironment.getApplication().getString(R.string.build));
        Files.write(build.toPath(), (current + 1 + "\n").getBytes());
        // A second server on another free port takes over the app's addresses until it is stopped.
        CellServer newer = new CellServer(0, new File("stubs/cells.txt"), build);
        newer.pointAppHere();
        try {
            open(phone());
            assertTrue(text(R.id.banner).contains("A more recent version of Antennas is available on Market\n"));
        } finally {
            newer.stop();
            build.delete();
        }
        // Back on the first server, whose build file is not newer, a fresh start shows no notice.
        server.pointAppHere();
        open(phone());
        assertFalse(text(R.id.banner).contains("A more recent version"));
    }

    @Test
    public void saveKmlWritesAPlacemarkForEachSiteInRange() throws Exception {
        open(phone());
        // Menu.FIRST + 5 asks for a KML file. The banner names it after the next refresh.
        tap(Menu.FIRST + 5);
        assertTrue(Phone.awaitDisplay(activity));

        // The file name is the run of non-space characters before .kml. It is read back from
        // /sdcard/Antennas.
        Matcher created = Pattern.compile("Created KML file (\\S+)\\.kml\n").matcher(text(R.id.banner));
        assertTrue(text(R.id.banner), created.find());
        String kml = new String(Files.readAllBytes(new File("/sdcard/Antennas/" + created.group(1) + ".kml").toPath()));
        assertTrue(kml.contains("<Document><name>Antennas " + created.group(1) + "</name>"));
        // A split limit of -1 keeps trailing pieces, so pieces minus one counts the point
        // placemarks, one per site: five here. Line placemarks start with a style, not a name.
        assertEquals(5, kml.split("<Placemark><name>", -1).length - 1);
        assertTrue(kml.contains("<name><![CDATA[GSM, LAC=4101, CID=20351]]></name><description><![CDATA[Signal= -77dBm]]></description>"
            + "<styleUrl>#style_A</styleUrl><Point><coordinates>-9.1393,38.7223,0</coordinates></Point>"));
        assertTrue(kml.contains("<styleUrl>#style_M</styleUrl><LineString>"));
        assertTrue(kml.endsWith("</Document></kml>"));
    }

    @Test
    public void logfileHoldsBeginRecordsAndEndAlsoWhenTheAppIsLeft() throws Exception {
        open(phone());
        // Menu.FIRST + 6 starts the log file, and Util.logFile names the new file only after this
        // tap.
        assertEquals("Stop logfile", tap(Menu.FIRST + 6));
        File log = Util.logFile;
        assertTrue(Phone.awaitDisplay(activity));
        assertEquals("Start logfile", tap(Menu.FIRST + 6));

        String text = new String(Files.readAllBytes(log.toPath()));
        assertTrue(text.startsWith("BEGIN,"));
        assertTrue(text.contains("\r\nAntennas,  Build=25, API=2\r\n"));
        assertTrue(text.contains("\r\nRecord, Time=\""));
        assertTrue(text.contains("\r\nACTIVE GSM, LAC=4101, CID=20351, Signal= -77dBm\r\n"));
        // (?s) lets . cross line breaks, so the pattern checks that the file ends with exactly one
        // END line.
        assertTrue(text.matches("(?s).*\r\nEND,[^\r\n]*\r\n"));

        Thread.sleep(1000); // the next log file takes the next second's name
        tap(Menu.FIRST + 6);
        log = Util.logFile;
        // Leaving the app with logging still on writes the END line too, as the match below
        // checks.
        close();
        assertTrue(new String(Files.readAllBytes(log.toPath())).matches("(?s)BEGIN,.*\r\nEND,[^\r\n]*\r\n"));
        // writeLog is static, so it is reset to leave logging off for later tests.
        Antennas.writeLog = false;
    }

    @Test
    public void simNotReadyLooksNothingUp() throws Exception {
        // With the SIM absent, nothing is looked up even though a cell is given. The cache stays
        // empty, and the status keeps only the network type and operator.
        open(phone("sim.state", "ABSENT", "cell", "4101,20417"));
        assertTrue(text(R.id.banner).startsWith("SIM is not in a READY state. Can't do anything\nIs the phone in airplane mode by any chance?\n"));
        assertTrue(cache().isEmpty());
        assertEquals(" EDGE Example Mobile", text(R.id.status));
    }

    @Test
    public void cdmaPhoneIsLookedUpByItsIdsOrPlacedAtTheBaseStationsCoordinates() throws Exception {
        // A CDMA cell is given as BSID, NetID, SysID and is looked up under system 4, as the cache
        // key below shows.
        open(phone("phone.type", "CDMA", "network.type", "CDMA", "cell", "1234,7,4139", "neighbours", ""));
        assertSite("A", "18", 38.7050, -9.1650);
        assertEquals("CDMA BSID=1234 NetID=7 SysID=4139  -77dBm CDMA Example Mobile", text(R.id.status));
        assertFalse(text(R.id.banner).contains("Unsupported Network Type"));

        // Base station coordinates from the phone are used as they are, so nothing is cached. They
        // are in quarter seconds of arc: 557568 / 14400 = 38.72 and -131760 / 14400 = -9.15.
        open(phone("phone.type", "CDMA", "network.type", "CDMA", "cell", "4321,7,4139,557568,-131760", "neighbours", "")); // quarter seconds
        assertSite("A", "18", 38.72, -9.15);
        assertFalse(cache().containsKey("4,4321,7,4139"));
    }

    @Test
    public void unlocatedSitesAreCountedAndTheWanLocationIsTheLastResort() throws Exception {
        // Neither cell 20999 nor neighbour 40001 is found, and there is no network location. The
        // user location M falls back to the address (WAN) location and is titled X.
        open(phone("cell", "4101,20999", "neighbours", "40001:4101:5", "network.fix", ""));
        String banner = text(R.id.banner);
        assertTrue(banner.contains("Could not determine location for active cell site\n"));
        assertTrue(banner.contains("One additional cell site is connected, but can not be located\n"));
        assertTrue(banner.contains("Network location is unavailable\nUsing WAN location, enable GPS for better accuracy\n"));
        assertSite("M", "X", 38.7369, -9.1427);
    }

    @Test
    public void withTheServerDownNothingIsLocated() throws Exception {
        // With the server stopped and the lookup address on port 1, every lookup fails. Nothing is
        // placed, not even a user location.
        server.stop();
        System.setProperty("antennas.lookupUrl", "http://127.0.0.1:1/glm/mmap");
        open(phone("network.fix", ""));
        String banner = text(R.id.banner);
        assertTrue(banner.contains("Could not determine location for active cell site\n"));
        assertTrue(banner.contains("2 additional cell sites are connected, but can not be located\n"));
        assertTrue(banner.contains("Could not determine location - Please enable GPS\n"));
        assertTrue(overlays().get(0).getOverlayItems().isEmpty());
    }

    @Test
    public void userLocationPrefersAFreshGpsFixThenTheCellGroup() throws Exception {
        // A GPS location wins: M is placed on it, titled G, and no 'Using ...' note appears.
        open(phone("gps", "38.7250,-9.1400", "network.fix", ""));
        assertSite("M", "G", 38.7250, -9.1400);
        assertFalse(text(R.id.banner).contains("Using "));

        // Without GPS or a network location, M is titled A and stands on the weighted centre of
        // the best group of active and neighbour sites. The expected point is recomputed with the
        // same Util methods.
        open(phone("network.fix", ""));
        assertTrue(text(R.id.banner).startsWith("Using alternative location, enable GPS for better accuracy\n"));
        List<SitesOverlayItem> cells = new ArrayList<SitesOverlayItem>();
        for (SitesOverlayItem site : overlays().get(0).getOverlayItems()) {
            if (site.getSnippet().equals("A") || site.getSnippet().equals("H")) {
                cells.add(site);
            }
        }
        assertEquals(3, cells.size());
        GeoPoint centre = Geo.geoPointFromLocation(Util.computeBestGroup(cells).getWeightedCenter());
        assertSite("M", "A", centre.getLatitudeE6() / 1e6, centre.getLongitudeE6() / 1e6);
    }
}
