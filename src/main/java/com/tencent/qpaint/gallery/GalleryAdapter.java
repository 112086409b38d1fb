/*
 * RecyclerView adapter that shows one image per PicFileStruct in its list, using the shared
 * material cache from MemoryCacheManager and keyed by file path. Once a GalleryItemListener is
 * set, each bound view gets click and long-click listeners that carry the holder and that item's
 * path. setItems only swaps the list, so the caller must call notifyDataSetChanged afterwards.
 */
package com.tencent.qpaint.gallery;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.photomark.paint.jing.R;
import com.tencent.qpaint.browser.MemoryCacheManager;
import com.tencent.qpaint.browser.PicFileStruct;

import java.util.List;

public class GalleryAdapter extends RecyclerView.Adapter<ItemViewHolder> {

    private LayoutInflater inflater;

    /**
     * Raw list whose elements are cast to PicFileStruct in bindItemView; any other element type
     * fails with ClassCastException when that row is bound.
     */
    private List items;

    GalleryItemListener itemClickListener;

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        bindItemView(holder, position);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    public GalleryAdapter(Context context, List items) {
        inflater = LayoutInflater.from(context);
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public ItemViewHolder createItemHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the returned view to the parent itself.
        View view = inflater.inflate(R.layout.item_gallery, parent, false);
        ItemViewHolder holder = new ItemViewHolder(view);
        holder.image = (ImageView) view.findViewById(R.id.gallery_item_image);
        return holder;
    }

    public void bindItemView(ItemViewHolder holder, int position) {
        PicFileStruct item = (PicFileStruct) items.get(position);
        ImageView imageView = holder.image;
        // A null element loads no image and hands the listeners an empty path instead of null.
        String path = "";
        if (item != null) {
            MemoryCacheManager.getInstance().getMaterialCache().display(item.getPath(), imageView);
            path = item.getPath();
        }
        // Without a listener, nothing is attached, so rows bound before setItemClickListener stay
        // unclickable until they are bound again.
        if (itemClickListener != null) {
            // New listeners are made on every bind so each one holds the path for the current
            // position, since recycled holders are rebound to other items.
            holder.itemView.setOnClickListener(new PictureClickListener(this, holder, path));
            holder.itemView.setOnLongClickListener(new PictureLongClickListener(this, holder, path));
        }
    }

    /**
     * Does not notify RecyclerView; GalleryLoadTask calls notifyDataSetChanged right after.
     */
    public void setItems(List list) {
        items = list;
    }

    public void setItemClickListener(GalleryItemListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }
}
