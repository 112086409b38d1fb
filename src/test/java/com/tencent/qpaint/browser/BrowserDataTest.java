/*
 * Checks two data rules of the picture browser. BrowserActivity.sortBucketArray puts the recent
 * bucket first and the others newest cover first, while BucketComparator on its own calls equal
 * cover times a tie. BucketInfo inside a Bundle and PicFileStruct each come back from a full
 * parcel round trip with their fields intact. The helper bucket derives every field from the id,
 * so the checks after the round trip can predict each value.
 */
package com.tencent.qpaint.browser;

import android.os.Bundle;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;

/** The bucket order of the drawer and the parcels that carry buckets and pictures across. */
@RunWith(RobolectricTestRunner.class)
public class BrowserDataTest {

    @Test
    public void bucketsSortRecentFirstThenNewest() {
        // Two different ids with the same cover time compare as 0, so the comparator breaks no
        // ties by id.
        BucketComparator comparator = new BucketComparator();
        assertEquals(0, comparator.compare(bucket("a", 2000), bucket("b", 2000)));
        ArrayList list = new ArrayList();
        list.add(bucket("old", 1000));
        list.add(bucket("new", 3000));
        // The recent bucket gets the lowest time, 0, yet the expected order puts it first, so the
        // sort places it by its id and not by its time.
        list.add(bucket(BrowserActivity.RECENT_ID, 0));
        list.add(bucket("middle", 2000));
        BrowserActivity.sortBucketArray(list);
        String order = "";
        for (Object bucket : list) {
            order += ((BucketInfo) bucket).getId() + " ";
        }
        assertEquals(BrowserActivity.RECENT_ID + " new middle old ", order);
    }

    @Test
    public void bucketListAndPictureSurviveParcels() {
        // The bucket list as DrawerStateListener puts it into the fragment's arguments.
        ArrayList list = new ArrayList();
        BucketInfo camera = bucket("cam", 3000);
        camera.setCoverId(7);
        list.add(camera);
        Bundle arguments = new Bundle();
        arguments.putParcelableArrayList("list", list);
        // Writing the Bundle to bytes and reading it back means every list item is rebuilt from
        // the parcel rather than handed back as the same object.
        Bundle read = (Bundle) roundTrip(arguments, Bundle.CREATOR);
        // The read Bundle needs BucketInfo's class loader before the list inside it is
        // unparcelled; without it the items cannot be created.
        read.setClassLoader(BucketInfo.class.getClassLoader());
        BucketInfo back = (BucketInfo) read.getParcelableArrayList("list").get(0);
        assertEquals("cam", back.getId());
        assertEquals("cam name", back.getName());
        assertEquals("/sdcard/cam.jpg", back.getCoverPath());
        assertEquals(3000, back.getTime());

        // The arguments are path, time, latitude and longitude, then two bucket strings;
        // getBucketName returns the second.
        PicFileStruct picture = new PicFileStruct("/sdcard/DCIM/1.jpg", 1234, 22.5, 114.25, "cam", "Camera");
        PicFileStruct pictureBack = (PicFileStruct) roundTrip(picture, PicFileStruct.CREATOR);
        assertEquals("/sdcard/DCIM/1.jpg", pictureBack.getPath());
        assertEquals(1234, pictureBack.getTime());
        // A delta of 0 demands that the coordinates come back exactly.
        assertEquals(22.5, pictureBack.getLocation().latitude, 0);
        assertEquals(114.25, pictureBack.getLocation().longitude, 0);
        assertEquals("Camera", pictureBack.getBucketName());
    }

    /**
     * Writes the value, marshals the parcel to bytes and recycles it, then fills a fresh parcel
     * from those bytes. setDataPosition(0) rewinds it, because unmarshall leaves the position at
     * the end and the creator would otherwise read from there.
     */
    private static Object roundTrip(android.os.Parcelable value, android.os.Parcelable.Creator creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        byte[] bytes = parcel.marshall();
        parcel.recycle();
        parcel = Parcel.obtain();
        parcel.unmarshall(bytes, 0, bytes.length);
        parcel.setDataPosition(0);
        Object read = creator.createFromParcel(parcel);
        parcel.recycle();
        return read;
    }

    /**
     * The name is the id plus " name" and the cover is /sdcard/<id>.jpg, so bucket("cam", 3000)
     * gives "cam name", "/sdcard/cam.jpg" and time 3000.
     */
    private static BucketInfo bucket(String id, long time) {
        BucketInfo bucket = new BucketInfo(id, id + " name");
        bucket.setCover("/sdcard/" + id + ".jpg", time);
        return bucket;
    }
}
