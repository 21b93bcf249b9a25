/*
 * Keeps two running centres for a cluster of locations: one weighted by the square of each
 * reading's strength and one a plain mean. Both centres start as copies of the first location, so
 * later updates never change the caller's objects, and the getters hand out copies too. Each add
 * updates the plain mean and count, and it updates the weighted centre unless the strength is 99.
 * distanceTo measures against the weighted centre.
 */
package com.quaritec.antennas;

import android.location.Location;

class LocationGroup {
    private Location weightedCenter = null; 
    private Location unweightedCenter = null;
    private double strength = 0;
    private int count = 0;
    
    public LocationGroup(Location location, int s) throws Exception {
        if (location == null) {
            throw new Exception("duff location");
        } else {
            weightedCenter = new Location(location);
            unweightedCenter = new Location(location);
            // The accumulated weight is the sum of squared strengths, so a reading of strength 4
            // counts four times as much as one of strength 2.
            strength = s*s;
            count = 1; 
        }
    }

    public int getCount() {
        return count;
    }
    
    public Location getWeightedCenter() {
        return new Location (this.weightedCenter);
    }

    public Location getUnweightedCenter() {
        return new Location (this.unweightedCenter);
    }

	public void add(Location newLocation, int s) throws Exception {
        if (newLocation == null) {
            throw new Exception("duff location");
        } else {
            // new Location does not have a strength
            if (s != 99) {
                double lat0 = weightedCenter.getLatitude();
                double lon0 = weightedCenter.getLongitude();
                double lat1 = newLocation.getLatitude();
                double lon1 = newLocation.getLongitude();
                
                double w0 = this.strength;
                double w1 = s*s;
                double wx = w0 + w1;
                
                double latx = (lat0*w0 + lat1*w1) / wx;
                double lonx = (lon0*w0 + lon1*w1) / wx;
                
                weightedCenter.setLatitude(latx);
                weightedCenter.setLongitude(lonx);

                this.strength = wx;

            }
            
            double lat0 = unweightedCenter.getLatitude();
            double lon0 = unweightedCenter.getLongitude();
            double lat1 = newLocation.getLatitude();
            double lon1 = newLocation.getLongitude();
            
            // Running mean: two points averaging latitude 10 joined by 13 give (10*2 + 13) / 3 =
            // 11.
            double latx = (lat0*count + lat1) / (count+1);
            double lonx = (lon0*count + lon1) / (count+1);
            
            unweightedCenter.setLatitude(latx);
            unweightedCenter.setLongitude(lonx);
            
            count++;
        }
    }
	
	public float distanceTo(Location location) {
	    return weightedCenter.distanceTo(location);
	}

}
