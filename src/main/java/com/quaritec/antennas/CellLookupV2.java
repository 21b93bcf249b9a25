/*
 * Builds display strings and map positions for the serving and neighbouring cells, handling both
 * CDMA and GSM. Every method picks its branch by the exact runtime class of the CellLocation, so a
 * subclass of either type takes the fallback branch. Most getters are wrapped in their own try, so
 * a failing reading drops only its own field and does not end the whole string. The two location
 * methods catch every exception and return null rather than throwing. Only the GSM CID is masked
 * by the is3G flag.
 */
package com.quaritec.antennas;

import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.google.android.maps.GeoPoint;

public class CellLookupV2 {

	/**
	 * A CDMA description lists base station ID, coordinates, network and system IDs and signal,
	 * for example "CDMA, BSID=12, BSLat=741600, ...". Other classes get only the fallback text.
	 */
	static String getActiveDescription(CellLocation location, int rssi, boolean is3G) {
		int cidMask = is3G ? 0xFFFFFFF : 0xFFFF;
		String aDescription = "";
	
		if(location.getClass().equals( CdmaCellLocation.class ) ) {
			aDescription += "CDMA";
			try {
				aDescription += ", BSID=" + ((CdmaCellLocation)location).getBaseStationId();
			} catch (Exception e) { }
			
			try {
				aDescription += ", BSLat=" + ((CdmaCellLocation)location).getBaseStationLatitude();
			} catch (Exception e) { }
			
			try {
				aDescription += ", BSLon=" + ((CdmaCellLocation)location).getBaseStationLongitude();
			} catch (Exception e) { }
			
			try {
				aDescription += ", NetID=" + ((CdmaCellLocation)location).getNetworkId();
			} catch (Exception e) { }
			
			try {
				aDescription += ", SysID=" + ((CdmaCellLocation)location).getSystemId();
			} catch (Exception e) { }
			
			aDescription += ", Signal=" + Util.rssiToDBm(rssi);
			
		} else if (location.getClass().equals( GsmCellLocation.class ) ) {
			aDescription += "GSM";
			aDescription += ", LAC=" + ((GsmCellLocation)location).getLac();
			aDescription += ", CID=" + (((GsmCellLocation)location).getCid() & cidMask);
			aDescription += ", Signal=" + Util.rssiToDBm(rssi);
			
		} else {
			aDescription += ", Details not available";
		}
		
		return aDescription;
	}
	
	static String getShortDescription(CellLocation location, int rssi, boolean is3G) {
		int cidMask = is3G ? 0xFFFFFFF : 0xFFFF;
		String aDescription = ""; 
		
		if(location.getClass().equals( CdmaCellLocation.class ) ) {
			aDescription += "CDMA";
			
			try {
				aDescription += " BSID=" + ((CdmaCellLocation)location).getBaseStationId();
			} catch (Exception e) { }
			
			try {
				aDescription += " NetID=" + ((CdmaCellLocation)location).getNetworkId();
			} catch (Exception e) { }
			
			try {
				aDescription += " SysID=" + ((CdmaCellLocation)location).getSystemId();
			} catch (Exception e) { }
			
			aDescription += " " + Util.rssiToDBm(rssi);
			
		} else if (location.getClass().equals( GsmCellLocation.class ) ) {
			aDescription += "GSM";
			aDescription += " LAC=" + ((GsmCellLocation)location).getLac();
			aDescription += " CID=" + (((GsmCellLocation)location).getCid() & cidMask);
			aDescription += " " + Util.rssiToDBm(rssi);
		} else {
			aDescription += "Unsupported Network";
		}
		
		return aDescription;
	}
	
	/**
	 * The network is guessed from the neighbour itself: a LAC of 0 labels it CDMA, any other value
	 * labels it GSM. If getLac throws, the label stays empty and the text begins with the next
	 * field's comma.
	 */
	static String getNeighbourDescription(NeighboringCellInfo neighbour, boolean is3G) {
		int cidMask = is3G ? 0xFFFFFFF : 0xFFFF;
		String description = "";
		
		try {
			description = (neighbour.getLac() == 0) ? "CDMA" : "GSM";
		} catch (Exception e) { }
		
		try {
			description += ", LAC=" + neighbour.getLac();
		} catch (Exception e) { }
		
		try {
			description += ", CID=" + (neighbour.getCid() & cidMask);
		} catch (Exception e) { }
		
		try {
			description += ", PSC=" + neighbour.getPsc();
		} catch (Exception e) { } 
		
		try {
			description += ", TYP=" + neighbour.getNetworkType();
		} catch (Exception e) { } 
		
		try {
			description += ", Signal=" + Util.rssiToDBm(neighbour.getRssi());
		} catch (Exception e) { } 
		
		return description;
	}
	
	/**
	 * Any failure in the outer try, including a null location, yields null, and a location class
	 * that is neither CDMA nor GSM also yields null.
	 */
	static GeoPoint getActiveLocation(CellLocation location, int rssi, boolean is3G) {
		GeoPoint retval = null;
		try {
			int cidMask = is3G ? 0xFFFFFFF : 0xFFFF;
			
			if (location.getClass().equals( CdmaCellLocation.class ) ) {
				try {
					// Coordinates reported by the base station are used when either one is
					// non-zero, and only then is the ID lookup skipped. They come in quarter
					// seconds, 14400 to the degree.
					if (((CdmaCellLocation)location).getBaseStationLatitude() != 0 || ((CdmaCellLocation)location).getBaseStationLongitude() != 0) {
						// A reported latitude of 741600 gives 741600 * 1e6 / 14400 = 51500000
						// microdegrees, that is 51.5 degrees, and the cast drops any fraction.
						retval = new GeoPoint((int) (((CdmaCellLocation)location).getBaseStationLatitude() * 1e6 / 14400), (int) (((CdmaCellLocation)location).getBaseStationLongitude() * 1e6 / 14400));
						return retval;
					}
				} catch (Exception e) { }
				// Reached when both coordinates are 0 or reading them threw. The CDMA lookup
				// passes 4 with the base station, network and system IDs.
				retval = Util.geoPointFromID(4, ((CdmaCellLocation)location).getBaseStationId(), ((CdmaCellLocation)location).getNetworkId(), ((CdmaCellLocation)location).getSystemId());
			} else if (location.getClass().equals( GsmCellLocation.class ) ) {			
				retval = Util.geoPointFromID(3, (((GsmCellLocation)location).getCid() & cidMask), ((GsmCellLocation)location).getLac(), 0);
			}
			
		} catch (Exception e) {
			retval = null;
		}
		
		return retval;
	}
	
	static GeoPoint getNeighbourLocation(NeighboringCellInfo neighbour, CellLocation location, boolean is3G) {
		GeoPoint retval = null;
		
		try {
			int cidMask = is3G ? 0xFFFFFFF : 0xFFFF;
			
			if(location.getClass().equals( CdmaCellLocation.class ) ) {
				// A CDMA neighbour uses its unmasked CID with the serving cell's network and
				// system IDs. A GSM neighbour below uses its own LAC, not the serving cell's.
				retval = Util.geoPointFromID(4, neighbour.getCid(), ((CdmaCellLocation)location).getNetworkId(), ((CdmaCellLocation)location).getSystemId());
			} else if (location.getClass().equals( GsmCellLocation.class ) ) {
				retval = Util.geoPointFromID(3, neighbour.getCid() & cidMask, neighbour.getLac(), 0);
			}
			
		} catch (Exception e) {
			retval = null;
		}
		
		return retval;
	}

	
}
