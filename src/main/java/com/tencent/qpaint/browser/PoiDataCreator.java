package com.tencent.qpaint.browser;

import android.os.Parcel;
import android.os.Parcelable;

final class PoiDataCreator
implements Parcelable.Creator{
	@Override public Object createFromParcel(Parcel in) {
        return readPoiData(in);
    }
    @Override public Object[] newArray(int size) {
        return newPoiDataArray(size);
    }
    
    /**
     * Reads four doubles in order: minimum latitude, maximum latitude, minimum longitude, maximum
     * longitude. The writer must emit them in the same order, or the bounds come back swapped.
     */
    public PoiData readPoiData(Parcel in){
    	double minLatitude = in.readDouble();
    	double maxLatitude = in.readDouble();
    	double minLongitude = in.readDouble();
    	double maxLongitude = in.readDouble();
    	return new PoiData(minLatitude, maxLatitude, minLongitude, maxLongitude);
    }
    
    public PoiData[] newPoiDataArray(int size){
    	return null;
    }
}
