/*
 * Holds a place box. The constructor derives the centre from the box, and writeToParcel stores
 * only the four bounds.
 */
package com.tencent.qpaint.browser;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A place as a latitude/longitude box in degrees; latitude and longitude are its centre. A single
 * picture's place is a box of one point, and (0, 0) means the store has no location for it.
 */
public class PoiData implements Parcelable {
    public static final Parcelable.Creator CREATOR = new PoiDataCreator();

    double minLatitude;
    double maxLatitude;
    double minLongitude;
    double maxLongitude;
    /**
     * These fields are public and writable: changing them does not move the box, and writeToParcel
     * never writes them.
     */
    public double latitude;
    public double longitude;

    public PoiData(double minLatitude, double maxLatitude, double minLongitude, double maxLongitude) {
        this.minLatitude = minLatitude;
        this.maxLatitude = maxLatitude;
        this.minLongitude = minLongitude;
        this.maxLongitude = maxLongitude;
        // The centre is the midpoint of the box. Example: latitudes 30 to 32 and longitudes 120 to
        // 121 give a centre of (31, 120.5).
        latitude = (minLatitude + maxLatitude) / 2;
        longitude = (minLongitude + maxLongitude) / 2;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order PoiDataCreator.readPoiData reads: min and max latitude, then min and max longitude.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(minLatitude);
        dest.writeDouble(maxLatitude);
        dest.writeDouble(minLongitude);
        dest.writeDouble(maxLongitude);
    }
}
