/*
 * Holds a bucket's id, name, cover path, cover time and the cover's media id, and goes between
 * components as a Parcelable. The cover path and time are set together through setCover; the id
 * and name are fixed at construction. writeToParcel and CREATOR carry the five fields in the same
 * order, which both must keep.
 */
package com.tencent.qpaint.browser;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One bucket (picture folder) of the drawer: its id and name, and its cover, the newest picture,
 * whose time is the bucket's time.
 */
public class BucketInfo implements Parcelable {
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public Object createFromParcel(Parcel in) {
            // Reads in writeToParcel's order: id, name, cover path, time, then cover id; a field
            // added to one side must be added to the other at the same place.
            BucketInfo bucket = new BucketInfo(in.readString(), in.readString());
            bucket.setCover(in.readString(), in.readLong());
            bucket.setCoverId(in.readLong());
            return bucket;
        }

        @Override
        public Object[] newArray(int size) {
            // newArray returns a BucketInfo[], so typed arrays of buckets can be built.
            return new BucketInfo[size];
        }
    };

    private String id;
    private String name;
    private String coverPath;
    private long time;
    private long coverId;

    public BucketInfo(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public long getTime() {
        return time;
    }

    public String getCoverPath() {
        return coverPath;
    }

    public void setCover(String path, long time) {
        coverPath = path;
        this.time = time;
    }

    /**
     * The cover's _id in the media store.
     */
    public void setCoverId(long id) {
        coverId = id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(coverPath);
        dest.writeLong(time);
        dest.writeLong(coverId);
    }
}
