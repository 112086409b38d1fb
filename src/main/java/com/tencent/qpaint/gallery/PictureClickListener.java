/*
 * Bound to one row and its picture path; on a tap it passes the row's position and that path to
 * the adapter's itemClickListener.
 */
package com.tencent.qpaint.gallery;

import android.view.View;

/**
 * A tap on a row: reports its picture to the adapter's item listener.
 */
class PictureClickListener implements View.OnClickListener {

    final GalleryAdapter adapter;
    final ItemViewHolder holder;
    final String path;

    PictureClickListener(GalleryAdapter adapter, ItemViewHolder holder, String path) {
        this.adapter = adapter;
        this.holder = holder;
        this.path = path;
    }

    @Override
    public void onClick(View v) {
        // The position is read at click time, so a row that moved since binding reports where it
        // is now; during a layout change it can be NO_POSITION (-1).
        adapter.itemClickListener.onItemClick(holder.getAdapterPosition(), path);
    }
}
