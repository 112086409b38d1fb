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
    
    public PhotoPagerAdapter(BrowserActivity browseractivity, ArrayList arraylist) {
        activity = browseractivity;
        pictures = arraylist;
    }

    public boolean isViewFromObject(View view, Object obj) {
        return view == obj;
    }
    
    /**
     * Returning POSITION_NONE makes ViewPager rebuild every page after notifyDataSetChanged, so
     * selection marks refresh.
     */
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
    

    /**
     * The page root is tagged with its position, and the select button with its picture. The
     * listener and selected state are set only when a picture exists. A position outside the list
     * throws from getPicture.
     */
    public Object instantiateItem(View view, int i) {
        boolean flag = true;
        Object obj = activity.getLayoutInflater().inflate(R.layout.item_photo_preview, null);
        ((View) (obj)).setTag(Integer.valueOf(i));
        ImageView imageview = (ImageView) ((View) (obj)).findViewById(R.id.ImgViewPhoto);
        // addView throws if the view already has a parent, so any existing parent is detached
        // first.
        if (((View) (obj)).getParent() != null && (((View) (obj)).getParent() instanceof ViewGroup))
            ((ViewGroup) (((View) (obj)).getParent())).removeView(((View) (obj)));
        ((ViewGroup) (view)).addView(((View) (obj)));
        PicFileStruct picfilestruct = (PicFileStruct) getPicture(i);
        ImageView imageview1 = (ImageView) ((View) (obj)).findViewById(R.id.image_selected_button);
        if (picfilestruct != null) {
            // Loaded through the shared thumbnail cache, whose size is bounded by the shorter
            // screen side.
            MemoryCacheManager.getInstance().getThumbnailCache().load(picfilestruct.getPath(), imageview);
            if (!activity.isSelected(picfilestruct))
                flag = false;
            imageview1.setSelected(flag);
            imageview1.setOnClickListener(activity.clickListener);
        }
        imageview1.setTag(picfilestruct);
        return obj;
    }

    public void destroyItem(View view, int i, Object obj) {
        ((ViewGroup) (view)).removeView(((View) (obj)));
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

    public void onPageScrolled(int i, float f, int j) {
    }

    public void onPageSelected(int i) {
    }

    public void onPageScrollStateChanged(int i) {
    }
    
    /**
     * Returns null only when there is no list; i must be below getCount().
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
