/*
 * Carries one picture between the media-store query, the grouper and other screens as a
 * Parcelable. The query constructor sets every field. The Parcel constructor must read in exactly
 * the order writeToParcel writes, with the location nested inline by PoiData.
 */
package com.tencent.qpaint.browser;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One picture of the media store: its file, the time it was taken (ms), its place and the bucket
 * (folder) it lies in.
 */
public class PicFileStruct implements Parcelable {
    public static final Parcelable.Creator CREATOR = new PicFileStructCreator();

    private String path;
    private long time;
    private PoiData location;
    private String bucketId;
    private String bucketName;

    PicFileStruct(String path, long time, double latitude, double longitude, String bucketId, String bucketName) {
        this.path = path;
        this.time = time;
        // Min and max are the same point, so the box's centre is the picture's own place.
        location = new PoiData(latitude, latitude, longitude, longitude);
        this.bucketId = bucketId;
        this.bucketName = bucketName;
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    PicFileStruct(Parcel in) {
        path = in.readString();
        time = in.readLong();
        location = (PoiData) PoiData.CREATOR.createFromParcel(in);
        bucketId = in.readString();
        bucketName = in.readString();
    }

    public String getPath() {
        return path;
    }

    public long getTime() {
        return time;
    }

    public PoiData getLocation() {
        return location;
    }

    String getBucketId() {
        return bucketId;
    }

    String getBucketName() {
        return bucketName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeLong(time);
        // Written inline, with no class name, so the reader must call PoiData.CREATOR itself at
        // this same position.
        location.writeToParcel(dest, flags);
        dest.writeString(bucketId);
        dest.writeString(bucketName);
    }
}
