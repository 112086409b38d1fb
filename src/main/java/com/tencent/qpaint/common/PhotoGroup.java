/*
 * Holds a group's pictures and its time-display flag. Every method reads or changes this one list
 * and flag.
 */
package com.tencent.qpaint.common;

import com.tencent.qpaint.browser.PicFileStruct;

import java.util.ArrayList;

/**
 * One group of pictures made by PhotoGrouper, in the order they were added. getPictures() is the
 * group's own list, so the grouper merges groups by adding to it.
 */
public class PhotoGroup {
    /**
     * Holds PicFileStruct objects: getFirst and getLast cast to that type.
     */
    private ArrayList pictures = new ArrayList();
    // Set by PhotoGrouper.flagVisibleGroups when another group falls on the same day, so the list
    // shows this group's time as well as its day.
    private boolean visible;

    public int getSize() {
        return pictures.size();
    }

    public void addPicture(PicFileStruct picture) {
        pictures.add(picture);
    }

    /**
     * Null for an empty group.
     */
    public PicFileStruct getFirst() {
        return pictures.isEmpty() ? null : (PicFileStruct) pictures.get(0);
    }

    /**
     * Returns null for an empty group, as getFirst does.
     */
    public PicFileStruct getLast() {
        return pictures.isEmpty() ? null : (PicFileStruct) pictures.get(pictures.size() - 1);
    }

    public ArrayList getPictures() {
        return pictures;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }
}
