/*
 * Shows a popup over an anchor view and remembers which Album it was opened for. The owner calls
 * setAlbum and then showAt. The click listener passed to the constructor is attached to the whole
 * inflated content view, so that listener can read the album back with getAlbum.
 */
package com.tencent.qpaint.browser;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.photomark.paint.jing.R;

class AlbumPopupWindow extends PopupWindow {
    Album album;
    View contentView;

    AlbumPopupWindow(Context context, View.OnClickListener listener) {
        super(context);
        album = null;
        contentView = LayoutInflater.from(context).inflate(R.layout.local_album_popup, null);
        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        // The empty ColorDrawable background, together with focusable and outside-touchable, lets
        // a tap outside the popup dismiss it.
        setBackgroundDrawable(new ColorDrawable());
        contentView.setOnClickListener(listener);
    }

    public void setAlbum(Album album) {
        this.album = album;
    }
    
    public Album getAlbum() {
        return album;
    }
    
    /**
     * The popup takes the anchor's width. If the content has never been laid out, its size is
     * zero, so it is measured unconstrained first to get a usable height.
     */
    public void showAt(View view) {
        Rect rect = new Rect();
        view.getGlobalVisibleRect(rect);
        setWidth(view.getWidth());
        if (contentView.getWidth() <= 0 || contentView.getHeight() <= 0)
            contentView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), 
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // The y offset pulls the popup up by the anchor's visible height plus half its own height,
        // which centres it on the anchor's top edge. For example, an anchor 120 px high with
        // content 80 px high gives an offset of -160.
        showAsDropDown(view, 0, -rect.height() - contentView.getMeasuredHeight() / 2);
    }
}
