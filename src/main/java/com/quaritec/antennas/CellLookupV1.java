/*
 * Builds display strings and map positions for GSM cells from the serving cell's location and
 * signal readings. Every method casts the CellLocation to GsmCellLocation, so callers must pass a
 * GSM location or a ClassCastException follows. The CID is masked to 28 or 16 bits by the is3G
 * flag before it is shown or looked up. Positions come from Util.geoPointFromID, and its
 * exceptions reach the caller.
 */
package com.quaritec.antennas;

import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.gsm.GsmCellLocation;

import com.google.android.maps.GeoPoint;

public class CellLookupV1 {

	static String getActiveDescription(CellLocation location, int rssi, boolean is3G) {
		// A 3G cell ID keeps its 28 bits (RNC and cell) and a 2G one its low 16, so CID 0x01234567
		// shows as 0x4567 on 2G.
		int cidMask = is3G ? 0xFFFFFFF : 0xFFFF;

		String aDescription = "GSM";
		aDescription += ", LAC=" + ((GsmCellLocation)location).getLac();
		aDescription += ", CID=" + (((GsmCellLocation)location).getCid() & cidMask);
		aDescription += ", Signal=" + Util.rssiToDBm(rssi);
		
		return aDescription;
	}
	
	static String getShortDescription(CellLocation location, int rssi, boolean is3G) {
		int cidMask = is3G ? 0xFFFFFFF : 0xFFFF;
		String aDescription = ""; 
		
		aDescription += "GSM"; 
		aDescription += " LAC=" + ((GsmCellLocation)location).getLac();
		aDescription += " CID=" + (((GsmCellLocation)location).getCid() & cidMask);
		aDescription += " " + Util.rssiToDBm(rssi);
		
		return aDescription;
	}
	
	/**
	 * The LAC shown is the serving cell's, not the neighbour's. Each neighbour getter is wrapped
	 * on its own, so a failing getter drops only its field.
	 */
	static String getNeighbourDescription(NeighboringCellInfo neighbour, CellLocation location, boolean is3G) {
		int cidMask = is3G ? 0xFFFFFFF : 0xFFFF;
		String description = "GSM";
		description += ", LAC=" + ((GsmCellLocation)location).getLac();
		try {
			description += ", CID=" + (neighbour.getCid() & cidMask);
		} catch (Exception e) { }
		
		try {
			description += ", Signal=" + Util.rssiToDBm(neighbour.getRssi());
		} catch (Exception e) { }
		
		return description;
	}
	
	/**
	 * Passes 3, the masked CID, the LAC and 0 to Util.geoPointFromID. The rssi argument is not
	 * used.
	 */
	static GeoPoint getActiveLocation(CellLocation location, int rssi, boolean is3G) throws Exception {
		int cidMask = is3G ? 0xFFFFFFF : 0xFFFF;
		return Util.geoPointFromID(3, (((GsmCellLocation)location).getCid() & cidMask), ((GsmCellLocation)location).getLac(), 0);
	}

	static GeoPoint getNeighbourLocation(NeighboringCellInfo neighbour, CellLocation location, boolean is3G) throws Exception {
		int cidMask = is3G ? 0xFFFFFFF : 0xFFFF;
		return Util.geoPointFromID(3, neighbour.getCid() & cidMask, ((GsmCellLocation)location).getLac(), 0);
	}
}
