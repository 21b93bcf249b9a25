/*
 * Measures distances in metres between points given as GeoPoint microdegrees, Location degrees or
 * raw latitude and longitude, and converts between the two point types. The xdistance overloads
 * reduce every input to degrees and compute a great-circle distance on a sphere of radius 6371000
 * m. The distance overloads turn GeoPoints into Locations and use Location.distanceTo. Both
 * converters map a null input to null.
 */
package com.quaritec.antennas;

import android.location.Location;
import android.location.LocationManager;

import com.google.android.maps.GeoPoint;

public class Geo {
        
    /**
     * Haversine formula. For two points one degree of latitude apart on one meridian, dLat is
     * 0.017453 rad and a = sin²(0.0087266) ≈ 7.615e-5. Then c ≈ 0.017453 and the distance is ≈
     * 6371000 * 0.017453 ≈ 111195 m.
     */
    public static double xdistance(double lat1, double lon1, double lat2, double lon2) {
        double R = 6371000; // radius in metres
        double dLat = Math.toRadians(lat2-lat1);
        double dLon = Math.toRadians(lon2-lon1); 

        double a = Math.sin(dLat/2.0) * Math.sin(dLat/2.0) +
            Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * 
            Math.sin(dLon/2.0) * Math.sin(dLon/2.0); 
        
        double c = 2.0 * Math.atan2(Math.sqrt(a), Math.sqrt(1.0-a)); 
        
        double newDistance = R * c;
        
        
        // This only logs the result next to Location.distanceTo on truncated microdegree copies.
        // Any failure here is swallowed and does not change the returned value.
        try {
    		// The (int) cast truncates toward zero, so 51.5000009 degrees becomes 51500000 microdegrees.
    		GeoPoint x = new GeoPoint((int) (lat1*1.0e6), (int) (lon1*1.0e6));
        	GeoPoint y = new GeoPoint((int) (lat2*1.0e6), (int) (lon2*1.0e6));
        	
        	double newDistance2 = locationFromGeoPoint(x).distanceTo(locationFromGeoPoint(y));
        	
        	Util.debug("Distance:" + newDistance + " " + newDistance2);
        } catch (Exception e2) {
        	
        }
        
        return newDistance;
    }
	
    public static double xdistance(GeoPoint x, GeoPoint y) {
    	return xdistance(x.getLatitudeE6()/1.0e6, x.getLongitudeE6()/1.0e6, y.getLatitudeE6()/1.0e6, y.getLongitudeE6()/1.0e6);
    }
    
    public static double xdistance(Location x, Location y) {
    	return xdistance(x.getLatitude(), x.getLongitude(), y.getLatitude(), y.getLongitude());
    }
    
    public static double xdistance(GeoPoint x, Location y) {
    	return xdistance(x.getLatitudeE6()/1.0e6, x.getLongitudeE6()/1.0e6, y.getLatitude(), y.getLongitude());
    }
    
    public static double xdistance(Location x, GeoPoint y) {
    	return xdistance(x.getLatitude(), x.getLongitude(), y.getLatitudeE6()/1.0e6, y.getLongitudeE6()/1.0e6);
    }
    
    public static double distance(Location x, Location y) {
    	return x.distanceTo(y);
    }
    
    public static double distance(GeoPoint x, GeoPoint y) {
    	return locationFromGeoPoint(x).distanceTo(locationFromGeoPoint(y));
    }
    
    public static double distance(GeoPoint x, Location y) {
    	return locationFromGeoPoint(x).distanceTo(y);
    }
    
    public static double distance(Location x, GeoPoint y) {
    	return x.distanceTo(locationFromGeoPoint(y));
    }
    
    public static Location locationFromGeoPoint(GeoPoint geoPoint) {
        Location retval;
        
        if (geoPoint == null) {
            retval = null;
        } else {
            // The provider name only labels the Location. Only latitude and longitude are set,
            // from microdegrees divided by one million.
            retval = new Location(LocationManager.GPS_PROVIDER);
            retval.setLatitude(geoPoint.getLatitudeE6() / 1.0E6);
            retval.setLongitude(geoPoint.getLongitudeE6() / 1.0E6);
        }
        
        return retval;
    }
    
    public static GeoPoint geoPointFromLocation(Location loc) {
        GeoPoint retval;
        
        if (loc == null) {
            retval = null;
        } else {
            // Truncates toward zero, so -0.0000019 degrees becomes -1 microdegree, not -2.
            retval = new GeoPoint((int) (loc.getLatitude()*1.0E6),
                                  (int) (loc.getLongitude()*1.0E6));
        }
        
        return retval;
    }

}
