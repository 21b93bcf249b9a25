/*
 * Gathers static helpers for a cell-tower map. geoPointFromID turns a system and three cell IDs
 * into a GeoPoint through a binary POST lookup and caches each cellular answer, even a failed one,
 * in geoCache. In that cache an active flag separates towers seen since resetOldSites from older
 * ones. computeBestGroup clusters overlay points by distance and picks the largest cluster, and
 * writeKml exports the overlay items plus nearby inactive cached towers as a KML file. The rest
 * writes timestamped logs, checks a build number over HTTP and turns telephony codes into labels.
 */
package com.quaritec.antennas;

import android.location.Location;
import android.telephony.TelephonyManager;

import com.google.android.maps.GeoPoint;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Util {
	/**
	 * Distance limit for joining a group in computeBestGroup; writeKml uses four times this
	 * (160000) as the radius for inactive towers.
	 */
	public static final double MAX_DISTANCE = 40000;

	/**
	 * One-letter codes kept in overlay item snippets; writeKml uses them directly as KML style ids
	 * (style_M, style_N, style_A, style_H, style_C).
	 */
	public static final String MY_LOCATION = "M";
	public static final String NET_LOCATION = "N";
	public static final String CELL_IN_USE = "A";
	public static final String CELL_IN_REACH = "H";
	public static final String CELL_OUT_OF_REACH = "C";
	public static final String STRENGTH_INVALID = "A";
	public static final String STRENGTH_UNKNOWN = "?";
	/**
	 * 9999 marks that the reference point from the all-zero system-0 lookup has not been fetched
	 * yet; resetOldSites retries until it succeeds.
	 */
	public static int ipLat = 9999;
	public static int ipLon = 0;
	
	/**
	 * When true, any uncached ID makes geoPointFromID return null without a network call.
	 */
	public static boolean skipNetworkLookup = false;
	
	public static GeoPointCache geoCache = new GeoPointCache();

	public static List<CachedPoint> getOldSites() {
		return Util.geoCache.getOldSites();
	}

	/**
	 * Marks every cached tower inactive, so only towers looked up again afterwards count as
	 * active. If the reference lookup returns null, reading its latitude throws, the exception is
	 * swallowed and ipLat stays 9999, so the next reset tries again.
	 */
	public static void resetOldSites() {
		Util.geoCache.resetFlags();
		try {
			if (Util.ipLat == 9999) {
				GeoPoint p = Util.geoPointFromID(0, 0, 0, 0);
				Util.ipLat = p.getLatitudeE6();
				Util.ipLon = p.getLongitudeE6();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Returns the group with the highest count, or null if any group operation throws or no
	 * group's count exceeds zero, as with an empty list.
	 */
	public static LocationGroup computeBestGroup(List<SitesOverlayItem> siteOverlayItems) {
		int countBest = 0;
		List<LocationGroup> groups = new ArrayList<LocationGroup>();
		boolean found;
		for (SitesOverlayItem i : siteOverlayItems) {
			// Weight defaults to 5 and stays 5 for unknown-strength items, unparsable titles and a
			// parsed 0; for example, title "12" gives weight 12.
			int strength = 5;
			if (!i.getSnippet().equals(STRENGTH_UNKNOWN))
				try {
					strength = Integer.parseInt(i.getTitle());
					if (strength == 0)
						strength = 5;
				} catch (Exception e) {
				}
			Location loc = Geo.locationFromGeoPoint(i.getPoint());
			try {
				found = false;
				// A location within range of several groups is added to each of them; a new group
				// is started only when none is in range.
				for (LocationGroup g : groups) {
					if (g.distanceTo(loc) < MAX_DISTANCE) {
						found = true;
						g.add(loc, strength);
					}
				}
				if (!found)
					groups.add(new LocationGroup(loc, strength));
			} catch (Exception e) {
				return null;
			}
		}

		LocationGroup best = null;
		// The strict comparison keeps the first group on ties.
		for (LocationGroup g : groups) {
			if (g.getCount() > countBest) {
				countBest = g.getCount();
				best = g;
			}
		}
		return best;
	}

	/**
	 * Concatenates every line of the response and parses it as one integer; any failure, including
	 * a connect timeout after 2 seconds, gives 0.
	 */
	public static int checkLatestBuild() {
		BufferedReader in = null;
		try {
			// The system property overrides the default address.
			URL url = new URL(System.getProperty("antennas.buildUrl", "http://builds.example/android/antennas/LatestBuild.txt"));
			URLConnection urlc = url.openConnection();
			urlc.setConnectTimeout(2000);
			in = new BufferedReader(new InputStreamReader(urlc.getInputStream()));
			String inputLine;
			StringBuffer input = new StringBuffer();

			while ((inputLine = in.readLine()) != null)
				input.append(inputLine);
			in.close();
			return Integer.parseInt(input.toString());
		} catch (Exception e) {
			try {
				if (in != null)
					in.close();
			} catch (IOException e2) {
			}
		}
		return 0;
	}

	public static GeoPoint geoPointFromID(int system, int a, int b, int c) throws Exception {
		GeoPoint r = null;
		// Example key: system 1, IDs 1234, 56, 0 give "1,1234,56,0". A hit marks the entry active,
		// which keeps it out of getOldSites.
		String cacheKey = system + "," + a + "," + b + "," + c;
		if (Util.geoCache.containsKey(cacheKey)) {
			r = Util.geoCache.get(cacheKey).geoPoint;
			Util.geoCache.get(cacheKey).active = true;
			return r;

		}
		
		if (Util.skipNetworkLookup)
			return null;

		String urlString = System.getProperty("antennas.lookupUrl", "http://www.google.com/glm/mmap");
		URL url = new URL(urlString);
		URLConnection conn = url.openConnection();
		conn.setConnectTimeout(7000);

		HttpURLConnection httpConn = (HttpURLConnection) conn;
		httpConn.setRequestMethod("POST");
		httpConn.setDoOutput(true);
		httpConn.setDoInput(true);
		try {
			httpConn.connect();
		} catch (Exception e) {
			throw new Exception("timeout");
		}
		OutputStream outputStream = httpConn.getOutputStream();
		WriteData(outputStream, system, a, b, c);
		// Read Response
		InputStream inputStream = httpConn.getInputStream();
		DataInputStream dataInputStream = new DataInputStream(inputStream);
		dataInputStream.readShort();
		dataInputStream.readByte();
		// Skips a short and a byte of header; only code 0 carries a location, otherwise r stays
		// null.
		final int code = dataInputStream.readInt();
		if (code == 0) {
			// Latitude and longitude arrive as integers in microdegrees, the unit the GeoPoint
			// constructor takes; the fields after them are read only to consume them.
			int lat = dataInputStream.readInt();
			int lon = dataInputStream.readInt();
			dataInputStream.readInt();
			dataInputStream.readInt();
			dataInputStream.readUTF();
			if (system == 0)
				r = new GeoPoint(lat, lon);
			else if (Util.ipLat != lat || Util.ipLon != lon)
				// cellular
				if (Util.ipLat != 0 || Util.ipLon != 0)
					r = new GeoPoint(lat, lon);
		}
		dataInputStream.close();
		httpConn.disconnect();
		// System 0 results, found or not, return here without being cached, so every call for them
		// goes to the network.
		if (system == 0)
			return r;
		try {
			// cache point, even if it failed (so it doesn't look up again)
			if (c == 0)
				Util.geoCache.put(cacheKey, new CachedPoint(r, "GSM, LAC=" + b + ", CID=" + a));
			else
				Util.geoCache.put(cacheKey, new CachedPoint(r, "CDMA, BID=" + a + ", NID=" + b + ", CID=" + c));
			Util.geoCache.get(cacheKey).active = true;
		} catch (Exception e) {
		}
		return r;
	}

	/**
	 * The server reads the fields by position, so their order and widths form the request;
	 * writeUTF writes a two-byte length before each string, and system and the three IDs sit
	 * between the fixed fields.
	 */
	private static void WriteData(OutputStream out, int system, int a, int b, int c) throws IOException {
		DataOutputStream dataOutputStream = new DataOutputStream(out);
		dataOutputStream.writeShort(21);
		dataOutputStream.writeLong(0);
		dataOutputStream.writeUTF("en");
		dataOutputStream.writeUTF("Android");
		dataOutputStream.writeUTF("1.0");
		dataOutputStream.writeUTF("Web");
		dataOutputStream.writeByte(27);
		dataOutputStream.writeInt(0);
		dataOutputStream.writeInt(0);
		dataOutputStream.writeInt(system);
		dataOutputStream.writeUTF("");
		dataOutputStream.writeInt(a);
		dataOutputStream.writeInt(b);
		dataOutputStream.writeInt(c);
		dataOutputStream.writeInt(0);
		dataOutputStream.writeInt(0);
		dataOutputStream.writeInt(0);
		dataOutputStream.flush();
	}

	/**
	 * Sends the full stack trace through the string overload.
	 */
	static void debug(Exception e) {
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		debug(sw.toString());
	}

	/**
	 * Appends only if debug.log already exists, so creating that file is what turns debug output
	 * on; write errors are ignored.
	 */
	static void debug(String debug) {
		debug = new SimpleDateFormat("HH:mm:ss:SS ").format(new Date()) + debug + "\r\n";
		try {
			File file = new File("/sdcard/Antennas/debug.log");
			if (file.exists()) {
				FileOutputStream open = new FileOutputStream(file, true);
				DataOutputStream outputStream = new DataOutputStream(open);
				outputStream.writeBytes(debug);
				outputStream.flush();
				outputStream.close();
			}
		} catch (Exception e) {
		}
	}

	static void logln(String log) {
		log(log + "\r\n");
	}

	static File logFile = null;

	static void log(String log) {
		if (!Antennas.writeLog) {
			logFile = null;
			return;
		}
		boolean end = false;
		if (log.equals("/*")) {
			end = true;
			log = "\r\nEND," + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SS z").format(new Date()) + "\r\n";
		}
		try {
			if (Util.logFile == null) {
				log = "BEGIN," + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SS z").format(new Date()) + "\r\n" + log;

				if (!new File("/sdcard/Antennas").exists())
					new File("/sdcard/Antennas").mkdir();
				Util.logFile = new File("/sdcard/Antennas/"
						+ new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + ".log");
				Util.logFile.createNewFile();
			}
			FileOutputStream open = new FileOutputStream(Util.logFile, true);
			DataOutputStream outputStream = new DataOutputStream(open);
			outputStream.writeBytes(log);
			outputStream.flush();
			outputStream.close();
			if (end)
				Util.logFile = null;
		} catch (Exception e) {
		}
	}

	/**
	 * Any type not listed, including newer network types, maps to "UNKNOWN".
	 */
	static String networkTypeName(int type) {
		switch (type) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
			return "GPRS";
		case TelephonyManager.NETWORK_TYPE_EDGE:
			return "EDGE";
		case TelephonyManager.NETWORK_TYPE_UMTS:
			return "UMTS";
		case TelephonyManager.NETWORK_TYPE_CDMA:
			return "CDMA";
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
			return "EVDO_0";
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
			return "EVDO_A";
		case TelephonyManager.NETWORK_TYPE_1xRTT:
			return "1xRTT";
		case TelephonyManager.NETWORK_TYPE_HSDPA:
			return "HSDPA";
		case TelephonyManager.NETWORK_TYPE_HSUPA:
			return "HSUPA";
		case TelephonyManager.NETWORK_TYPE_HSPA:
			return "HSPA";
		}
		return "UNKNOWN";
	}

	static String phoneTypeName(int type) {
		switch (type) {
		case TelephonyManager.PHONE_TYPE_GSM:
			return "GSM";
		case TelephonyManager.PHONE_TYPE_CDMA:
			return "CDMA";
		}
		return "NONE";
	}

	/**
	 * Converts a 0 to 31 reading to dBm as -113 + 2 × rssi, e.g. 10 gives " -93dBm"; the ends are
	 * shown as bounds, and -1 or 99 give an empty string.
	 */
	static String rssiToDBm(int rssi) {
		String dBm = "";
		if (rssi == -1 || rssi == 99)
			return ""; // unknown
		else if (rssi == 0)
			dBm = " <-112dBm";
		else if (rssi == 31)
			dBm = " >-52dBm";
		else
			dBm = " " + (-113 + (2 * rssi)) + "dBm";
		return dBm;
	}

	/**
	 * Returns the timestamp used as the file name, or "X" if any step fails, in which case a
	 * partly written file may remain.
	 */
	static String writeKml(SitesOverlay s) {
		String filename;
		DataOutputStream dataOutputStream = null;
		try {
			if (!new File("/sdcard/Antennas").exists())
				new File("/sdcard/Antennas").mkdir();
			filename = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
			File file = new File("/sdcard/Antennas/" + filename + ".kml");
			file.createNewFile();
			// KML puts longitude before latitude; E6 values are divided by 1e6 to get degrees.
			String coordMe = s.getCenter().getLongitudeE6() / 1e6 + "," + s.getCenter().getLatitudeE6() / 1e6 + ",0";
			dataOutputStream = new DataOutputStream(new FileOutputStream(file));
			dataOutputStream
					.writeBytes("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
							+ "<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\" "
							+ "xmlns:kml=\"http://www.opengis.net/kml/2.2\" xmlns:atom=\"http://www.w3.org/2005/Atom\">"
							+ "<Document><name>Antennas "
							+ filename
							+ "</name><description>KML file generated by Antennas for Android</description>"
							+ "<Style id=\"style_A\"><IconStyle><scale>1.3</scale><Icon>"
							+ "<href>http://maps.google.com/mapfiles/kml/paddle/red-circle.png</href></Icon>"
							+ "<hotSpot x=\"32\" y=\"1\" xunits=\"pixels\" yunits=\"pixels\"/></IconStyle>"
							+ "<LabelStyle><color>00000000</color></LabelStyle><LineStyle><color>ff0000ff</color>"
							+ "<width>2</width></LineStyle></Style>"
							+ "<Style id=\"style_H\"><IconStyle><scale>1.3</scale><Icon>"
							+ "<href>http://maps.google.com/mapfiles/kml/paddle/ylw-circle.png</href></Icon>"
							+ "<hotSpot x=\"32\" y=\"1\" xunits=\"pixels\" yunits=\"pixels\"/></IconStyle>"
							+ "<LabelStyle><color>00000000</color></LabelStyle><LineStyle><color>ff00ffff</color>"
							+ "<width>2</width></LineStyle></Style>"
							+ "<Style id=\"style_C\"><IconStyle><Icon>"
							+ "<href>http://maps.google.com/mapfiles/kml/paddle/wht-circle.png</href></Icon>"
							+ "<hotSpot x=\"32\" y=\"1\" xunits=\"pixels\" yunits=\"pixels\"/></IconStyle>"
							+ "<LabelStyle><color>00000000</color></LabelStyle><LineStyle><color>ffffffff</color>"
							+ "<width>2</width></LineStyle></Style>"
							+ "<Style id=\"style_N\"><IconStyle><Icon>"
							+ "<href>http://maps.google.com/mapfiles/kml/paddle/blu-circle.png</href></Icon>"
							+ "<hotSpot x=\"32\" y=\"1\" xunits=\"pixels\" yunits=\"pixels\"/></IconStyle>"
							+ "<LabelStyle><color>00000000</color></LabelStyle>"
							+ "<LineStyle><color>00ff00ff</color><width>2</width></LineStyle></Style>"
							+ "<Style id=\"style_M\"><IconStyle><Icon>"
							+ "<href>http://maps.google.com/mapfiles/kml/shapes/target.png</href></Icon></IconStyle>"
							+ "<LabelStyle><color>00000000</color></LabelStyle>" + "<LineStyle>"
							+ "<color>ffffffff</color>" + "<width>3</width>"
							+ "</LineStyle></Style>");
			// Items marked out of reach are left out; each other item gets a point placemark and a
			// line from the overlay center to it.
			for (SitesOverlayItem oi : s.getOverlayItems()) { // active towers
				if (oi.getSnippet().equals(CELL_OUT_OF_REACH)) {
					continue;
				}
				String style = oi.getSnippet();
				String name = oi.getDescription();
				
				// Angle brackets are escaped before the text goes into CDATA.
				name = Pattern.compile("<").matcher(name).replaceAll("&lt;");
				name = Pattern.compile(">").matcher(name).replaceAll("&gt;");
				
				String desc = ".";
				try { 
					// Moves the "Signal=…" part into the description; e.g. "GSM, LAC=5, CID=7,
					// Signal=12, X" becomes name "GSM, LAC=5, CID=7, X" and description
					// "Signal=12". Without a match the description stays ".".
					Matcher m = Pattern.compile("^(.*), (Signal=[^,]*)(.*)").matcher(name);
					if (m.find()) {
						name = m.group(1);
						desc = m.group(2);
						if (m.group(3) != null)
							name += m.group(3);
					}
				} catch (Exception e) {
				}
				desc = "<![CDATA[" + desc + "]]>";
				name = "<![CDATA[" + name + "]]>";
				String coord = oi.getPoint().getLongitudeE6() / 1e6 + "," + oi.getPoint().getLatitudeE6() / 1e6 + ",0";
				dataOutputStream.writeBytes("<Placemark>" + "<name>" + name + "</name><description>" + desc
						+ "</description>" + "<styleUrl>#style_" + style + "</styleUrl>" + "<Point><coordinates>"
						+ coord + "</coordinates></Point>" + "</Placemark>");
				dataOutputStream.writeBytes("<Placemark>" + "<styleUrl>#style_" + style + "</styleUrl>"
						+ "<LineString>" + "<extrude>1</extrude>" + "<tessellate>1</tessellate>" + "<coordinates>"
						+ coordMe + " " + coord + "</coordinates>" + "</LineString>" + "</Placemark>");
			}
			// Inactive cached towers with a known position within 160000 of the center are written
			// as points only; their descriptions are built in geoPointFromID from fixed labels and
			// integers.
			for (CachedPoint p : Util.geoCache.getOldSites()) { // inactive
				// towers
				if (p == null)
					continue;
				if (p.geoPoint == null)
					continue;
				if (p.active == true)
					continue;
				if (Geo.distance(s.getCenter(), p.geoPoint) < Util.MAX_DISTANCE * 4) {
					String style = "C";
					String name = p.description;
					String desc = "Not in range";
					String coord = p.geoPoint.getLongitudeE6() / 1e6 + "," + p.geoPoint.getLatitudeE6() / 1e6 + ",0";
					dataOutputStream.writeBytes("<Placemark>" + "<name>" + name + "</name><description>" + desc
							+ "</description>" + "<styleUrl>#style_" + style + "</styleUrl>" + "<Point><coordinates>"
							+ coord + "</coordinates></Point>" + "</Placemark>");
				}
			}
			dataOutputStream.writeBytes("</Document></kml>");
			dataOutputStream.flush();
			dataOutputStream.close();
		} catch (Exception e) {
			filename = "X";
			try {
				if (dataOutputStream != null)
					dataOutputStream.close();
			} catch (IOException e2) {
			}
		}
		return filename;
	}

	/**
	 * Keyed by the cache key from geoPointFromID; the values' active flags are the only state
	 * these methods change or read.
	 */
	private static class GeoPointCache extends HashMap<String, CachedPoint> {
		private static final long serialVersionUID = 1L;

		public void resetFlags() {
			// cached points could become uncached
			// this will show all of them as such, otherwise they will become
			// shown as active
			for (CachedPoint p : this.values())
				p.active = false;
		}

		/**
		 * Includes cached failures whose geoPoint is null, so callers must check it.
		 */
		public List<CachedPoint> getOldSites() {
			List<CachedPoint> r = new ArrayList<CachedPoint>();
			for (CachedPoint p : this.values())
				if (!p.active)
					r.add(p);
			return r;
		}
	}

	/**
	 * geoPoint is null when the lookup failed; the entry is still cached so the same IDs are not
	 * fetched again.
	 */
	public static class CachedPoint {
		String description;
		GeoPoint geoPoint;
		boolean active;

		CachedPoint(GeoPoint geoPoint, String description) {
			this.description = description;
			this.geoPoint = geoPoint;
			active = true;
		}
	}
}
