/*
 * Parcelable creator that rebuilds a PicFileStruct through its Parcel constructor and makes arrays
 * of that type. The read order in that constructor has to match what PicFileStruct writes.
 */
package com.tencent.qpaint.browser;

import android.os.Parcel;
import android.os.Parcelable;

final class PicFileStructCreator
implements Parcelable.Creator{
	@Override public Object createFromParcel(Parcel in) {
        return readPicFileStruct(in);
    }
    @Override public Object[] newArray(int size) {
        return newPicFileStructArray(size);
    }
	
	public PicFileStruct readPicFileStruct(Parcel in){
		return new PicFileStruct(in);
	}
	
	public PicFileStruct[] newPicFileStructArray(int size){
		return new PicFileStruct[size];
	}
}
