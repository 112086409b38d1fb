package com.tencent.qpaint.gallery;

/**
 * Hears the choice of a picture in the home list, by a tap or a long press on its row.
 */
public interface GalleryItemListener {

    /** The picture at position in the list, whose file is path, was chosen. */
    void onItemClick(int position, String path);
}
