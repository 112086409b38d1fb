/*
 * A RecyclerView row holder whose only content is the picture's ImageView.
 */
package com.tencent.qpaint.gallery;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

/**
 * One picture of the home list; GalleryAdapter sets image after inflating the row.
 */
public class ItemViewHolder extends RecyclerView.ViewHolder {

    /**
     * Left null by the constructor; package access lets GalleryAdapter assign it.
     */
    ImageView image;

    public ItemViewHolder(View itemView) {
        super(itemView);
    }
}
