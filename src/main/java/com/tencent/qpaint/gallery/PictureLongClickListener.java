/*
 * Bound to one row, it sends a long press to the same itemClickListener as PictureClickListener,
 * with the same position and path.
 */
package com.tencent.qpaint.gallery;

import android.view.View;

/**
 * A long press on a row chooses its picture as a tap does: the adapter has the one item
 * listener for both. The press is consumed, so no tap follows it.
 */
class PictureLongClickListener implements View.OnLongClickListener {

    final GalleryAdapter adapter;
    final ItemViewHolder holder;
    final String path;

    PictureLongClickListener(GalleryAdapter adapter, ItemViewHolder holder, String path) {
        this.adapter = adapter;
        this.holder = holder;
        this.path = path;
    }

    @Override
    public boolean onLongClick(View v) {
        // As with a tap, the position comes from the holder at press time and can be NO_POSITION
        // (-1) during a layout change.
        adapter.itemClickListener.onItemClick(holder.getAdapterPosition(), path);
        return true;
    }
}
