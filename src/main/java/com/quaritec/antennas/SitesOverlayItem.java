/*
 * A map overlay item that carries a site code as its title, a type letter as its snippet and an
 * optional description. Its natural order ranks items by the sort key from parse, so a sorted list
 * puts C, M and N first, then numbered sites in order, with A last after numbers up to 900.
 */
package com.quaritec.antennas;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

public class SitesOverlayItem extends OverlayItem implements Comparable<OverlayItem> {
	private String description = null;

	public SitesOverlayItem(GeoPoint point, String siteCode, String type) {
		super(point, siteCode, type);
	}

	public SitesOverlayItem(GeoPoint point, String siteCode, String type, String description) {
		this(point, siteCode, type);

		this.description = description;
	} 

	public String getDescription() {
	   return description;
	}
	
	@Override
	public int compareTo(OverlayItem another) {
		int retval = 0;

		try {
			Integer thisVal = parse(this);
			Integer anotherVal = parse(another);
			retval = thisVal.compareTo(anotherVal);
		} catch (Exception e) { }
		
		return retval;
	}
	
	/**
	 * Sort key: C -30, M -20, N -10, "?" or any other non-numeric title 0, A 900, else the title
	 * as an integer. A title "45" ranks 45, and titles above 900 sort after A.
	 */
	private Integer parse(OverlayItem i) {
		Integer retval = 0;
		
		if (i.getSnippet().equals("A")) { 
			retval = 900;
		} else if (i.getSnippet().equals("C")) { 
			retval = -30;
		} else if (i.getSnippet().equals("M")) { 
			retval = -20;
		} else if (i.getSnippet().equals("N")) { 
			retval = -10;
		} else if (!i.getTitle().matches("-?\\d+")) { 
			retval = 0;
		} else { 
			retval = Integer.parseInt(i.getTitle());
		}
		
		return retval;
	}
	
}
