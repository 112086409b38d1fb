/*
 * Supplies ViewPager pages for a picture list. Each page shows its picture through the thumbnail
 * cache and has a select button wired to the activity's click listener. Because getItemPosition
 * returns POSITION_NONE, every notifyDataSetChanged rebuilds all pages, and the button states are
 * re-read from the activity. Page-change callbacks and state saving do nothing.
 */
package com.tencent.qpaint.browser;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.photomark.paint.jing.R;

import java.util.ArrayList;

class PhotoPagerAdapter
extends PagerAdapter
implements ViewPager.OnPageChangeListener{
    final BrowserActivity activity;
    private ArrayList pictures;
    
    public PhotoPagerAdapter(BrowserActivity browseractivity, ArrayList pictures) {
        activity = browseractivity;
        this.pictures = pictures;
    }

    public boolean isViewFromObject(View view, Object obj) {
        return view == obj;
    }
    
    public int getItemPosition(Object obj) {
        return POSITION_NONE;
    }
    
    public int getCount() {
        int i;
        if (pictures == null)
            i = 0;
        else
            i = pictures.size();
        return i;
    }
    

    public Object instantiateItem(View container, int position) {
        boolean selected = true;
        View page = activity.getLayoutInflater().inflate(R.layout.item_photo_preview, null);
        // Each page is a fresh inflation tagged with its position.
        page.setTag(Integer.valueOf(position));
        ImageView photoView = (ImageView) page.findViewById(R.id.ImgViewPhoto);
        if (page.getParent() != null && (page.getParent() instanceof ViewGroup))
            ((ViewGroup) page.getParent()).removeView(page);
        ((ViewGroup) container).addView(page);
        PicFileStruct picture = getPicture(position);
        ImageView selectButton = (ImageView) page.findViewById(R.id.image_selected_button);
        if (picture != null) {
            MemoryCacheManager.getInstance().getThumbnailCache().load(picture.getPath(), photoView);
            // selected stays true only when the activity already holds this picture.
            if (!activity.isSelected(picture))
                selected = false;
            selectButton.setSelected(selected);
            selectButton.setOnClickListener(activity.clickListener);
        }
        // The picture, possibly null, is the tag that BrowserClickListener reads back. When it is
        // null, no listener is attached, so the button does nothing.
        selectButton.setTag(picture);
        return page;
    }

    public void destroyItem(View container, int position, Object object) {
        ((ViewGroup) container).removeView((View) object);
    }

    public void startUpdate(View view) {
    }

    public void finishUpdate(View view) {
    }

    public Parcelable saveState() {
        return null;
    }
    
    public void restoreState(Parcelable parcelable, ClassLoader classloader) {
    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    public void onPageSelected(int position) {
    }

    public void onPageScrollStateChanged(int state) {
    }
    
    /**
     * Returns null only when there is no list. With a list, an index out of range throws from
     * ArrayList.get.
     */
    public PicFileStruct getPicture(int i) {
        PicFileStruct picfilestruct;
        if (pictures != null)
            picfilestruct = (PicFileStruct) pictures.get(i);
        else
            picfilestruct = null;
        return picfilestruct;
    }
}
