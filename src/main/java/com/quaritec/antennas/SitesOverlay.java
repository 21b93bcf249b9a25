/*
 * Draws a set of sites on a Google map as labelled circles, with lines joining each site to an
 * optional centre point. Items live in a list that backs the ItemizedOverlay; each add or clear
 * calls populate so the base class reads them again through size and createItem. Each item's
 * snippet holds its type letter and its title holds the label. Drawing works on a sorted copy of
 * the list, so later items in sort order are painted over earlier ones.
 */
package com.quaritec.antennas;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class SitesOverlay extends ItemizedOverlay<OverlayItem> {
    private List<SitesOverlayItem> items = new ArrayList<SitesOverlayItem>();
    private Drawable marker = null;
    private GeoPoint center = null;
    
    public SitesOverlay(Drawable marker) {
        super(marker);
        
        this.marker = marker;
    }

    public void setCenter(GeoPoint center) {
    	this.center = center;
    }
    
    /**
     * Falls back to the first item's point when no centre has been set, and returns null when
     * there is neither.
     */
    public GeoPoint getCenter() {
        GeoPoint retval = null;
    	
        if (center != null) {
        	retval = center;
        } else {
	    	if (items != null && items.size() > 0) {
	    		retval = items.get(0).getPoint();
	    	} else {
	    		retval = null;
	    	}
        }
    	
    	return retval;
    }
    
	/**
	 * Returns the backing list itself, not a copy.
	 */
	public List<SitesOverlayItem> getOverlayItems() {
		return items;
	}
    
    public boolean addItem(int lat, int lon, String title, String snippet) {
        items.add(new SitesOverlayItem(new GeoPoint(lat, lon), title, snippet));
        populate();
        
        return true;
    }

    public boolean addItem(SitesOverlayItem item) {
        items.add(item);
        populate();
        
        return true;
    }

    public boolean addItem(GeoPoint geoPoint, String title, String snippet) {
        items.add(new SitesOverlayItem(geoPoint, title, snippet));
        populate();
        
        return true;
    }
        
    @Override
    protected OverlayItem createItem(int i) {
        return(items.get(i));
    }

    @Override
    public int size() {
        return(items.size());
    }
    
    public void clear() {
        items.clear();
        populate();
    } // clear

    /**
     * Stroke paint for outlines and lines, chosen by type letter. Alpha 224 makes A, H and C
     * nearly opaque, and unknown types fall back to opaque black with width 1. The type must not
     * be null.
     */
    public Paint getCPaint(String type) {
    	Paint retval = new Paint();
        retval.setAntiAlias(true);
        retval.setFakeBoldText(true);
        retval.setStyle(Paint.Style.STROKE);
        retval.setStrokeWidth(1);
	    if (type.equals("M")) {
	        retval.setARGB(128, 10, 10, 255);
	        retval.setStrokeWidth(1);
	    } else if (type.equals("N")) {		
	        retval.setARGB(128, 10, 10, 10);
	        retval.setStrokeWidth(3);
	    } else if (type.equals("A")) {                      
	        retval.setARGB(224, 200, 10, 10);
	        retval.setStrokeWidth(3);
	    } else if (type.equals("H") || type.equals("C")) {                      
	        retval.setARGB(224, 128, 98, 20);
	    	if (type.equals("H")) {
	    		retval.setStrokeWidth(3);
	    	} else {
	    		retval.setStrokeWidth(2);
	    	}
	    } else {                           
	        retval.setARGB(255, 0, 0, 0);
	    }
	    
	    return retval;
    }
    
	/**
	 * Fill paint for a circle's inside, chosen by type letter. It keeps the default fill style, so
	 * drawOval paints a solid disc.
	 */
	public Paint getBPaint(String type) {
		Paint retval = new Paint();
        retval.setAntiAlias(true);
        retval.setFakeBoldText(true);
	    if (type.equals("M")) {
	        retval.setARGB(80, 180, 180, 240);
	    } else if (type.equals("N")) {		
	        retval.setARGB(128, 60, 60, 80);
	    } else if (type.equals("A")) {                      
	        retval.setARGB(224, 200, 80, 80);
	    } else if (type.equals("H") || type.equals("C")) {                      
	        retval.setARGB(224, 255, 196, 40);
	    } else {                           
	        retval.setARGB(255, 0, 0, 0);
	    }
	    
	    return retval;
    }
	
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		try {
			// Sorting a copy leaves the items list in its added order. The sort order comes from
			// SitesOverlayItem.compareTo.
			List<SitesOverlayItem> drawItems = new ArrayList<SitesOverlayItem>(items);
		
			Collections.sort(drawItems);

			// Only the non-shadow pass draws. The lines are all drawn first, so every circle lands
			// on top of them.
			if (shadow == false && drawItems != null && drawItems.size() > 0) {
				Iterator<SitesOverlayItem> iter = drawItems.iterator();

				// ptp lines
				while (iter.hasNext()) {
					try {
						OverlayItem item = iter.next();
			    		String type = item.getSnippet();
			    		GeoPoint point = item.getPoint();
			
			    		Projection projection = mapView.getProjection();
			    		Point itemPoint = new Point();
		
			    		projection.toPixels(point, itemPoint);
		    	
			    		Paint cPaint = getCPaint(type);
			                    	
			    		// No line is drawn for C items, or for items within 10 m of the centre or
			    		// at Util.MAX_DISTANCE or beyond it.
			    		if (center != null && !type.equals("C")) {
			    			double distance = Geo.distance(point, center);
			    			if (distance > 10 && distance < Util.MAX_DISTANCE) {
			    				Point cpPoint = new Point();
			    				projection.toPixels(center, cpPoint);
			    				
			    				canvas.drawLine(cpPoint.x, cpPoint.y, itemPoint.x, itemPoint.y, cPaint);
			    			}
			    		}   
					} catch (Exception e2) {
						
					}
				}

				// circles
				iter = drawItems.iterator();
				
				while (iter.hasNext()) {
					try {
						OverlayItem item = iter.next();
			    		String name = item.getTitle();
			    		String type = item.getSnippet();
			    		GeoPoint point = item.getPoint();
			
			    		Projection projection = mapView.getProjection();
			    		Point itemPoint = new Point();
		
			    		projection.toPixels(point, itemPoint);
		    	
			    		int radius = 0;
			    		Paint tPaint = new Paint();
			    		tPaint.setARGB(255, 10, 10, 10);
			            tPaint.setAntiAlias(true);
			            tPaint.setFakeBoldText(true);
		           
			    		// M circles scale with the map: 200 m when titled "G" in any case, 2000 m
			    		// otherwise. The other radii are fixed pixel sizes.
			    		if (type.equals("M")) {
			    			if (name.equalsIgnoreCase("G")) {
			    				radius = (int) projection.metersToEquatorPixels(200);
			    			} else {
			    				radius = (int) projection.metersToEquatorPixels(2000);
			    			}
			    			tPaint.setARGB(255, 10, 10, 255);
			    		} else if (type.equals("N")) {
			    			radius = 14;
			        	} else if (type.equals("A")) {
			        		radius = 11;
			        	} else if (type.equals("C")) {
			        		radius = 5;
			    		} else {
			    			radius = 11;
			        	}
		
		
			    		Paint bPaint = getBPaint(type);
			    		Paint cPaint = getCPaint(type);
			                    	
			    		RectF itemRect = new RectF(itemPoint.x - radius, itemPoint.y - radius, itemPoint.x + radius, itemPoint.y + radius);
			    		canvas.drawOval(itemRect, cPaint);
			
			    		// Insetting by one pixel keeps the outline from being covered by the fill.
			    		itemRect.inset(1, 1);
			    		canvas.drawOval(itemRect, bPaint);

			    		// M items also get an opaque 13-pixel ring and a zero-size oval that marks
			    		// the exact point.
			    		if (type.equals("M")) {
			    			int radiusInit = 13;
			    		
				    		cPaint.setAlpha(255);
				    		RectF rect = new RectF(itemPoint.x - radiusInit, itemPoint.y - radiusInit, itemPoint.x + radiusInit, itemPoint.y + radiusInit);
				    		canvas.drawOval(rect, cPaint);
			    		
				    		RectF irect = new RectF(itemPoint.x, itemPoint.y, itemPoint.x, itemPoint.y);
				    		canvas.drawOval(irect, cPaint);
			    		}
	        			
		    			// Centres the label on the point: half the width is measured with the
		    			// stroke paint, and the baseline is dropped by half the text size less one
		    			// pixel.
		    			float textWidth = cPaint.measureText(name);
		    			float textHeight = cPaint.getTextSize();
		    			canvas.drawText(name, itemPoint.x - (textWidth/2), itemPoint.y - 1 + textHeight/2, tPaint);
					
					} catch (Exception e2) {
						
					}
				}
			}
		} catch (Exception e) {
			
		}
	}

    
}
