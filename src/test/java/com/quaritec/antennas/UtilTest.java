/*
 * Checks the rules a refresh rests on by calling them directly: grouping sites and weighting their
 * centre, caching cell lookups, converting signal to dBm, describing GSM and CDMA cells, sorting
 * sites for drawing, and writing KML. @Before empties the static lookup cache, resets ipLat to
 * 9999 and clears skipNetworkLookup, because these statics outlive a single test. Test sites carry
 * their type letter as snippet and their signal as title, with coordinates rounded to
 * microdegrees.
 */
package com.quaritec.antennas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.location.Location;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.google.android.maps.GeoPoint;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import stubs.CellServer;

/** The rules that the refresh rests on. */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Before
    public void freshCache() {
        Map<String, ?> cache = Util.geoCache;
        cache.clear();
        Util.ipLat = 9999;
        Util.skipNetworkLookup = false;
    }

    private static SitesOverlayItem site(String type, String title, double lat, double lon) {
        // The type goes in the snippet and the signal in the title, matching SitesOverlayItem's
        // argument order.
        return new SitesOverlayItem(new GeoPoint((int) Math.round(lat * 1e6), (int) Math.round(lon * 1e6)), title, type);
    }

    private static Location location(double lat, double lon) {
        Location location = new Location("test");
        location.setLatitude(lat);
        location.setLongitude(lon);
        return location;
    }

    @Test
    public void bestGroupGathersSitesWithinMaxDistanceWeightedBySquaredSignal() {
        List<SitesOverlayItem> sites = Arrays.asList(
            site("H", "7", 41.15, -8.61), // 270 km north: a group of its own
            site("A", "18", 38.72, -9.14),
            site("H", "?", 38.74, -9.13), // unknown signal counts as 5
            site("H", "0", 38.73, -9.15)); // so does 0
        // The three sites near 38.7° lie within the group distance of one another, so they
        // outnumber the lone site at 41.15°.
        LocationGroup best = Util.computeBestGroup(sites);

        assertEquals(3, best.getCount());
        // Weights are signal squared: 18² = 324, and 5² = 25 for each of the sites with unknown or
        // zero signal, 374 in all.
        assertEquals((38.72 * 324 + 38.74 * 25 + 38.73 * 25) / 374, best.getWeightedCenter().getLatitude(), 1e-9);
        assertEquals((-9.14 * 324 - 9.13 * 25 - 9.15 * 25) / 374, best.getWeightedCenter().getLongitude(), 1e-9);
        assertEquals((38.72 + 38.74 + 38.73) / 3, best.getUnweightedCenter().getLatitude(), 1e-9);

        assertEquals(1, Util.computeBestGroup(sites.subList(0, 2)).getCount()); // a tie keeps the first
        assertEquals(41.15, Util.computeBestGroup(sites.subList(0, 2)).getWeightedCenter().getLatitude(), 1e-9);
        // An empty list has no group, so the result is null.
        assertNull(Util.computeBestGroup(new ArrayList<SitesOverlayItem>()));
    }

    @Test
    public void locationGroupGivesNoWeightToAnUnknownSignal() throws Exception {
        // Signals 2 and 4 weigh 4 and 16, so latitude is (10·4 + 20·16) / 20 = 18 and longitude is
        // (20·4 + 30·16) / 20 = 28.
        LocationGroup group = new LocationGroup(location(10, 20), 2);
        group.add(location(20, 30), 4);
        assertEquals(18, group.getWeightedCenter().getLatitude(), 1e-9);
        assertEquals(28, group.getWeightedCenter().getLongitude(), 1e-9);
        assertEquals(15, group.getUnweightedCenter().getLatitude(), 1e-9);

        // Signal 99 means unknown. The point counts toward the unweighted centre, (10 + 20 + 50) /
        // 3, and toward the count, but adds no weight.
        group.add(location(50, 50), 99);
        assertEquals(18, group.getWeightedCenter().getLatitude(), 1e-9);
        assertEquals(80.0 / 3, group.getUnweightedCenter().getLatitude(), 1e-9);
        assertEquals(3, group.getCount());

        try {
            // A null location is refused with the message 'duff location'.
            group.add(null, 5);
            fail();
        } catch (Exception e) {
            assertEquals("duff location", e.getMessage());
        }
    }

    @Test
    public void lookupsAreCachedHitOrMissAndTheAddressLocationIsNot() throws Exception {
        CellServer server = new CellServer(0, new File("stubs/cells.txt"), new File("stubs/LatestBuild.txt"));
        server.pointAppHere();
        try {
            // All-zero IDs ask for the address (WAN) location.
            GeoPoint wan = Util.geoPointFromID(0, 0, 0, 0);
            assertEquals(38736900, wan.getLatitudeE6());
            // System 3 is a GSM cell: cell ID first, then LAC.
            assertEquals(38722300, Util.geoPointFromID(3, 20351, 4101, 0).getLatitudeE6());
            assertNull(Util.geoPointFromID(3, 40001, 4101, 0));
            assertEquals(-9165000, Util.geoPointFromID(4, 1234, 7, 4139).getLongitudeE6());

            // a cellular answer that equals the address's location is dropped
            Util.ipLat = 38729000;
            Util.ipLon = -9146000;
            assertNull(Util.geoPointFromID(3, 20352, 4101, 0));
        } finally {
            server.stop();
        }
        // From here on the server is unreachable, so the two answers below can only come from the
        // cache.
        System.setProperty("antennas.lookupUrl", "http://127.0.0.1:1/glm/mmap");

        assertEquals(-9139300, Util.geoPointFromID(3, 20351, 4101, 0).getLongitudeE6());
        assertNull(Util.geoPointFromID(3, 40001, 4101, 0));
        Util.resetOldSites();
        assertEquals(4, Util.getOldSites().size()); // every cell asked for, found or not, none active now
        try {
            // The address location is not cached, so asking again goes to the network and fails
            // with 'timeout'.
            Util.geoPointFromID(0, 0, 0, 0);
            fail();
        } catch (Exception e) {
            assertEquals("timeout", e.getMessage());
        }
        // With skipNetworkLookup set, an uncached cell gives null.
        Util.skipNetworkLookup = true;
        assertNull(Util.geoPointFromID(3, 31245, 4102, 0));
        Util.skipNetworkLookup = false;
    }

    @Test
    public void rssiToDBmEdges() {
        // -1 and 99 lie outside 0..31 and show nothing. 0 and 31 are the open ends, shown with <
        // and >. In between, dBm is 2·rssi − 113, so 29 gives -55.
        assertEquals("", Util.rssiToDBm(-1));
        assertEquals("", Util.rssiToDBm(99));
        assertEquals(" <-112dBm", Util.rssiToDBm(0));
        assertEquals(" -111dBm", Util.rssiToDBm(1));
        assertEquals(" -55dBm", Util.rssiToDBm(29));
        assertEquals(" >-52dBm", Util.rssiToDBm(31));
    }

    @Test
    public void cellDescriptionsMaskTheCidTo16BitsOn2GAnd28On3G() {
        GsmCellLocation gsm = new GsmCellLocation();
        // 0x0A234567 is 170083687. Masked to 16 bits it is 0x4567 = 17767, while 28 bits keep it
        // whole. The last argument picks the wider mask.
        gsm.setLacAndCid(4101, 0x0A234567);
        assertEquals("GSM, LAC=4101, CID=17767, Signal= -77dBm", CellLookupV1.getActiveDescription(gsm, 18, false));
        assertEquals("GSM LAC=4101 CID=170083687  -77dBm", CellLookupV1.getShortDescription(gsm, 18, true));
        assertEquals("GSM, LAC=4101, CID=170083687, Signal= -77dBm", CellLookupV2.getActiveDescription(gsm, 18, true));
        assertEquals("GSM LAC=4101 CID=17767 ", CellLookupV2.getShortDescription(gsm, 99, false));

        // The hex ID 65 is CID 101, and rssi 5 gives -103dBm. V1 takes the LAC from the active
        // cell, while V2 prints the neighbour's own fields.
        NeighboringCellInfo neighbour = new NeighboringCellInfo(5, "00000065", TelephonyManager.NETWORK_TYPE_GPRS);
        assertEquals("GSM, LAC=4101, CID=101, Signal= -103dBm", CellLookupV1.getNeighbourDescription(neighbour, gsm, false));
        assertEquals("CDMA, LAC=0, CID=101, PSC=-1, TYP=1, Signal= -103dBm", CellLookupV2.getNeighbourDescription(neighbour, false));

        CdmaCellLocation cdma = new CdmaCellLocation();
        cdma.setCellLocationData(1234, 100, 200, 4139, 7);
        assertEquals("CDMA, BSID=1234, BSLat=100, BSLon=200, NetID=7, SysID=4139, Signal= <-112dBm",
            CellLookupV2.getActiveDescription(cdma, 0, false));
        assertEquals("CDMA BSID=1234 NetID=7 SysID=4139  >-52dBm", CellLookupV2.getShortDescription(cdma, 31, false));

        // Although this is a GsmCellLocation subclass, it gets the unsupported texts and no
        // location.
        GsmCellLocation other = new GsmCellLocation() { };
        assertEquals(", Details not available", CellLookupV2.getActiveDescription(other, 18, false));
        assertEquals("Unsupported Network", CellLookupV2.getShortDescription(other, 18, false));
        assertNull(CellLookupV2.getActiveLocation(other, 18, false));
    }

    @Test
    public void sitesDrawCachedThenUserThenNetworkThenBySignalAndTheActiveLast() {
        List<SitesOverlayItem> sites = new ArrayList<SitesOverlayItem>(Arrays.asList(
            site("A", "18", 0, 0), site("H", "12", 0, 0), site("C", "", 0, 0), site("H", "?", 0, 0),
            site("N", "N", 0, 0), site("M", "G", 0, 0), site("H", "3", 0, 0)));
        // Cached C sorts first, then the user location M, then the network location N, then the
        // other sites by rising signal with '?' lowest. The active A comes last.
        Collections.sort(sites);
        StringBuilder order = new StringBuilder();
        for (SitesOverlayItem s : sites) {
            order.append(s.getSnippet()).append(s.getTitle()).append(' ');
        }
        assertEquals("C MG NN H? H3 H12 A18 ", order.toString());
    }

    @Test
    public void kmlSplitsTheSignalIntoTheDescriptionAndFailsWithX() throws Exception {
        SitesOverlay overlay = new SitesOverlay(null);
        overlay.setCenter(new GeoPoint(38720000, -9140000));
        // The Signal= part moves into the KML description, and the rest stays in the name with <
        // and > escaped. Each site also gets a line from the overlay centre.
        overlay.addItem(new SitesOverlayItem(new GeoPoint(38730000, -9150000), "12", "H", "<x>, Signal=-90dBm, TYP=2"));
        // A cached (C) site is left out of the KML.
        overlay.addItem(new SitesOverlayItem(new GeoPoint(38740000, -9150000), "", "C", "cached"));

        String name = Util.writeKml(overlay);
        String kml = new String(Files.readAllBytes(new File("/sdcard/Antennas/" + name + ".kml").toPath()));
        assertTrue(kml.contains("<Placemark><name><![CDATA[&lt;x&gt;, TYP=2]]></name><description><![CDATA[Signal=-90dBm]]></description>"
            + "<styleUrl>#style_H</styleUrl><Point><coordinates>-9.15,38.73,0</coordinates></Point></Placemark>"
            + "<Placemark><styleUrl>#style_H</styleUrl><LineString><extrude>1</extrude><tessellate>1</tessellate>"
            + "<coordinates>-9.14,38.72,0 -9.15,38.73,0</coordinates></LineString></Placemark>"));
        assertFalse(kml.contains("cached"));

        // With no sites, writeKml writes nothing and returns X.
        assertEquals("X", Util.writeKml(new SitesOverlay(null)));
    }
}
