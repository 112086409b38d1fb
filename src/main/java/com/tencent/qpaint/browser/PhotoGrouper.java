/*
 * Clusters a picture list into PhotoGroup runs by time and place, then tidies the runs. group
 * walks the pictures once and starts a new group whenever a picture is too far in time, or in time
 * and place, from the last one. It then merges small groups into close neighbours, splits groups
 * above 50 pictures into near-equal parts, and marks neighbouring same-day groups visible. The
 * groups list is reused and cleared on each call and read through getGroups.
 */
package com.tencent.qpaint.browser;

import com.tencent.qpaint.common.PhotoGroup;

import java.util.ArrayList;
import java.util.Iterator;

public class PhotoGrouper {
	private ArrayList pictures;
	private ArrayList groups;
	private PhotoGroup currentGroup;
	
	private long maxTimeGap = 5 * 1000 * 60;
	private long maxTimeSpan = 60 * 60 * 1000; 
	// 1 hour
	// The maximum time interval that two photos can be taken and still be in the same cluster. 
	
	private int maxDistance = 5000; // meters
	
	private int minGroupSize = 2;
	
	/**
	 * Both time limits are given in seconds and multiplied by 1000. For example, 300 becomes a gap
	 * of 300000.
	 */
	public PhotoGrouper(int maxSecondsBetweenPhotos, int maxSecondsBetweenNearbyPhotos, int maxPlaceDistanceMeters, int minPhotosPerCluster){
		maxTimeGap = 1000 * maxSecondsBetweenPhotos;
		maxTimeSpan = 1000 * maxSecondsBetweenNearbyPhotos;
		maxDistance = maxPlaceDistanceMeters;
		minGroupSize = minPhotosPerCluster;
	}
	
	/**
	 * A null list leaves earlier results untouched. Splitting runs after both merges, so a group
	 * grown past 50 by merging is still split, and visibility is judged on the final groups.
	 */
	public void group(ArrayList pictures){
		if (pictures != null){
			this.pictures = pictures;
			currentGroup = new PhotoGroup();
			if (groups == null){
				groups = new ArrayList();
			} else {
				groups.clear();
			}
		    int len = pictures.size();
		    // Each picture is compared only with the last picture of the current group, so the
		    // list should already be in time order.
		    for (int i = 0; i < len; ++i){
		    	addPicture((PicFileStruct)pictures.get(i));
		    }
			mergeAdjacentSmallGroups();
			mergeSmallGroupNeighbors();
			splitLargeGroups();
			flagVisibleGroups();
		}
	}

	public ArrayList getPictures() {
		return pictures;
	}
	
	private void addPicture(PicFileStruct currentPic){
		if (currentPic != null){
			// The first picture seeds the group created in group() and adds that group to the
			// list.
			if (currentGroup.getSize() == 0){
				currentGroup.addPicture(currentPic);
				groups.add(currentGroup);
			} else {
				PicFileStruct last = currentGroup.getLast();
				long timeDiff = timeDifference(last, currentPic);
				// A picture joins when it is within maxTimeGap of the last picture, or within
				// maxTimeSpan and not shown to be farther than maxDistance; pictures without a
				// location pass the distance test. With the defaults, 10 minutes apart and 1 km
				// away joins, while 10 minutes apart and 8 km away starts a new group.
				boolean inCluster = 
					(timeDiff < maxTimeGap 
					|| (timeDiff < maxTimeSpan 
					&& !isBeyondDistance(currentPic, last, maxDistance)));
				if (!inCluster){
					currentGroup = new PhotoGroup();
					groups.add(currentGroup);
				}
				currentGroup.addPicture(currentPic);
			}
		}
	}
	
	/**
	 * Each group over MAX_GROUP_SIZE is replaced in place by splitCount parts of len/splitCount
	 * pictures, with the last part taking the remainder. For example, 101 pictures give parts of
	 * 33, 33 and 35. The index then skips past the inserted parts.
	 */
	private void splitLargeGroups(){
        for (int i = 0; i < groups.size(); ++i){
        	currentGroup = (PhotoGroup)groups.get(i);
        	int len = currentGroup.getSize();
        	if (len > MAX_GROUP_SIZE){
        		int splitCount = splitCount(len);
        		int baseSize = len / splitCount;
        		ArrayList newGroups = new ArrayList(splitCount);
        		int j;
        		for (int k = 0; k < splitCount; ++k){
        			PhotoGroup part = new PhotoGroup();
        			if (k == splitCount - 1){
        				for (j = k * baseSize; j < len; ++j){
        					part.addPicture((PicFileStruct)currentGroup.getPictures().get(j));
        				}
        			} else {
        				for (j = k * baseSize; j < len && j < (k + 1) * baseSize; ++j){
        					part.addPicture((PicFileStruct)currentGroup.getPictures().get(j));
        				}
        			}
        			newGroups.add(part);
        		}
        		groups.remove(i);
        		groups.addAll(i, newGroups);
        		i += splitCount - 1;
        	}
        }
	}
	
	private static final int MAX_GROUP_SIZE = 50;
	/**
	 * Ceiling of size/50, so 100 gives 2 and 101 gives 3.
	 */
	private int splitCount(int size){
		int count = size / MAX_GROUP_SIZE;
		if (size % MAX_GROUP_SIZE > 0){
			++count;
		}
		return count;
	}
	
	/**
	 * Folds each small group (at most minGroupSize pictures) into the preceding small group when
	 * their first pictures are close in time according to PhotoUtils. lastGroup resets at any
	 * larger group, so merges never cross a large group. A merged group may grow past minGroupSize
	 * and still absorb later small groups.
	 */
	private void mergeAdjacentSmallGroups(){
        PhotoGroup lastGroup = null;
        PhotoGroup g;
	    for (Iterator iter = groups.iterator(); iter.hasNext();){
	    	g = (PhotoGroup)iter.next();
	    	if (g.getSize() <= minGroupSize){
	        	if (lastGroup != null){
	        		if (PhotoUtils.isCloseInTime(((PicFileStruct)lastGroup.getPictures().get(0)).getTime(), 
	        				((PicFileStruct)g.getPictures().get(0)).getTime())){
	        			lastGroup.getPictures().addAll(g.getPictures());
	        			iter.remove();
	        			continue;
	        		}
	        	}
	        	lastGroup = g;
	    	} else {
	        	lastGroup = null;
	    	}
	    }
	}
	
	/**
	 * Each remaining small group picks one neighbour. At the start of the list it can only absorb
	 * the next group, and at the end it can only join the previous one. In between, it chooses the
	 * side whose facing edge pictures are nearer in time. Every merge also requires the two
	 * groups' first pictures to be close in time.
	 */
	private void mergeSmallGroupNeighbors(){
		if (groups.size() < 2){
			return;
		}
	    
	    for (int i = 0; i < groups.size(); ++i){
	    	PhotoGroup toMerge = (PhotoGroup)groups.get(i);
	    	if (toMerge.getSize() > minGroupSize){
	    		continue;
	    	}
	    	PhotoGroup lastGroup = null;
	    	PhotoGroup nextGroup = null;
	    	if ((i - 1) >= 0){
	    		lastGroup = (PhotoGroup)groups.get(i - 1);
	    	}
	    	if ((i + 1) <= groups.size() - 1){
	    		nextGroup = (PhotoGroup)groups.get(i + 1);
	    	}
	    	
	    	if (lastGroup == null && nextGroup != null){
	    		if (PhotoUtils.isCloseInTime(((PicFileStruct)toMerge.getPictures().get(0)).getTime(), 
	    				((PicFileStruct)nextGroup.getPictures().get(0)).getTime())){
	    			toMerge.getPictures().addAll(nextGroup.getPictures());
	    			groups.remove(i + 1);
	    		}
	    	}
	    	if (lastGroup != null && nextGroup == null){
	    		if (PhotoUtils.isCloseInTime(((PicFileStruct)toMerge.getPictures().get(0)).getTime(), 
	    				((PicFileStruct)lastGroup.getPictures().get(0)).getTime())){
	    			lastGroup.getPictures().addAll(toMerge.getPictures());
	    			groups.remove(i);
	    			// The current group was removed, so stepping back makes the loop's increment
	    			// land on the group that moved into this index.
	    			i -= 1;
	    			continue;
	    		}
	    	}
	    	
	    	if (lastGroup == null || nextGroup == null){
	    		continue;
	    	}

	    	// lastDiff compares this group's first picture with the previous group's last picture,
	    	// and nextDiff compares this group's last picture with the next group's first picture.
	    	long lastDiff = Math.abs(toMerge.getFirst().getTime() - lastGroup.getLast().getTime());
	    	long nextDiff = Math.abs(toMerge.getLast().getTime() - nextGroup.getFirst().getTime());
	    	if (lastDiff < nextDiff){
	    		if (PhotoUtils.isCloseInTime(((PicFileStruct)toMerge.getPictures().get(0)).getTime(), 
	    				((PicFileStruct)lastGroup.getPictures().get(0)).getTime())){
	    			lastGroup.getPictures().addAll(toMerge.getPictures());
	    			groups.remove(i);
	    			i -= 1;
	    			continue;
	    		}
	    	} else {
	    		if (PhotoUtils.isCloseInTime(((PicFileStruct)toMerge.getPictures().get(0)).getTime(), 
	    				((PicFileStruct)nextGroup.getPictures().get(0)).getTime())){
	    			toMerge.getPictures().addAll(nextGroup.getPictures());
	    			groups.remove(i + 1);
	    			// The enlarged group is not revisited, because continue moves on to the
	    			// following index.
	    			continue;
	    		}
	    	}
	    }
	}	
	
	public ArrayList getGroups(){
		return groups;
	}
	
	// True only when both pictures have a location and they lie farther apart than the threshold.
	private static boolean isBeyondDistance(PicFileStruct pic1, PicFileStruct pic2, int threshold){
		boolean beyond = false;
		PoiData loc1 = pic1.getLocation();
		PoiData loc2 = pic2.getLocation();
		if (loc1 != null && loc2 != null){
			if (hasLocation(loc1.latitude, loc1.longitude) && hasLocation(loc2.latitude, loc2.longitude)){
				// distanceMeters expects radians, so the degree values are converted first.
				double latitude1 = Math.toRadians(loc1.latitude);
				double longitude1 = Math.toRadians(loc1.longitude);
				double latitude2 = Math.toRadians(loc2.latitude);
				double longitude2 = Math.toRadians(loc2.longitude);
				if (distanceMeters(latitude1, longitude1, latitude2, longitude2) > threshold){
					beyond = true;
				}
			}
		}
		return beyond;
	}
	
	private static long timeDifference(PicFileStruct pic1, PicFileStruct pic2){
		return Math.abs(pic1.getTime() - pic2.getTime());
	}
	
	/**
	 * Below a one-degree difference, it uses a flat approximation: the longitude difference is
	 * scaled by the cosine of the mean latitude, and the straight-line result is multiplied by a
	 * radius of 6,367,000 m.
	 */
	public static double distanceMeters(double latitude1,
			double longitude1, double latitude2, double longitude2) {
		// more than one degree (in radians) apart: use the haversine formula
		if (Math.abs(latitude1 - latitude2) > 0.017453292519943295
				|| Math.abs(longitude1 - longitude2) > 0.017453292519943295) {
			return haversine(latitude1, longitude1, latitude2, longitude2);
		}
		double earth_radius = 6367000;
		double dLat = latitude1 - latitude2;
		double dLon = longitude1 - longitude2;
		double dlon_wcos = dLon * Math.cos((latitude1 + latitude2) / 2);
		return Math.sqrt(dLat * dLat + dlon_wcos * dlon_wcos) * earth_radius;
	}

	public static double haversine(double lat1, double long1, double lat2,
			double long2) {
		// a is the squared half-chord between the points. atan2 of sqrt(a) and sqrt(1-a), with 1-a
		// clamped at zero against rounding, gives half the central angle.
		double halfDeltaLat = 0.5 * (lat2 - lat1);
		double halfDeltaLong = 0.5 * (long2 - long1);
		double a = Math.sin(halfDeltaLat)
				* Math.sin(halfDeltaLat) + Math.sin(halfDeltaLong)
				* Math.sin(halfDeltaLong) * Math.cos(lat1) * Math.cos(lat2);
		double sqrtA = Math.sqrt(a);
		double earth_radius = 6367000;
		return 2 * Math.atan2(sqrtA, Math.sqrt(Math.max(0, 1.0 - a)))
				* earth_radius;
	}

	public static boolean hasLocation(double latitude, double longitude) {
		// Exactly (0,0) counts as no location, so a real point at that coordinate is treated as
		// missing.
		return latitude != 0 || longitude != 0;
	}

	/**
	 * Marks consecutive same-day groups visible, as long as each group lies within one day. A
	 * group spanning more than one day resets the chain. After a match, later groups are still
	 * compared with the same earlier group, so three same-day groups in a row all become visible.
	 */
	public void flagVisibleGroups(){
		PhotoGroup last = null;
		PhotoGroup current;
		for (Iterator iter = groups.iterator(); iter.hasNext();){
			current = (PhotoGroup)iter.next();
			if (!isConsistentGroup(current)){
				last = null;
				continue;
			}
			if (last != null){
				if (PhotoUtils.isSameDay(((PicFileStruct)last.getPictures().get(0)).getTime(), 
						((PicFileStruct)current.getPictures().get(0)).getTime())){
					last.setVisible(true);
					current.setVisible(true);
					continue;
				}
			}
			last = current;
		}
	}
	
	/**
	 * A null or empty group fails and a single picture passes. Otherwise the first and last
	 * pictures must fall on the same day according to PhotoUtils.
	 */
	private boolean isConsistentGroup(PhotoGroup group){
		boolean sameDay = true;
		if (group == null 
				|| group.getSize() == 0){
			return false;
		}
		if (group.getSize() == 1){
			return true;
		} else {
			ArrayList list = group.getPictures();
			sameDay = PhotoUtils.isSameDay(((PicFileStruct)list.get(0)).getTime(), 
					((PicFileStruct)group.getPictures().get(list.size() - 1)).getTime());
					
		}
		return sameDay;
	}
}
