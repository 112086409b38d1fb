/*
 * onCreate wires the views and the click listener, shows the recent page at once and starts
 * BucketLoadTask for the bucket list. showAlbum rebuilds the page for a bucket: it queries the
 * bucket's pictures, regroups them into the list adapter, and gives the preview pager a new
 * adapter over the same list. The selection is a list kept in pick order and matched by path.
 * Every change to it rewrites the activity result, so leaving at any moment returns what is
 * picked.
 */
package com.tencent.qpaint.browser;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.photomark.paint.jing.R;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The album browser. It opens on the recent pictures, grouped by PhotoGrouper; switch_btn opens
 * the drawer with the buckets; a tap on a picture opens the preview pager, whose select button
 * picks it. The result is RESULT_OK with the last picked picture's path in "uri"; with "single"
 * the first pick returns at once. Back leaves the preview, then the browser.
 */
public class BrowserActivity extends FragmentActivity {
    // The id BucketLoadTask gives the recent bucket.
    public static final String RECENT_ID = "recent_id";
    /**
     * Title of the recent page, set in the title bar when the browser opens.
     */
    static final String RECENT_TITLE = "\u6700\u8fd1\u7167\u7247";

    enum PageType {
        PAGE_RECENT,
        PAGE_SINGLE_ALBUM
    }

    ArrayList buckets;
    BucketListFragment bucketFragment;
    // DrawerStateListener puts the fragment into content_frame on the drawer's first slide.
    boolean albumFragmentPending = true;
    TitleBar titleBar;
    /**
     * Set by showAlbum; showAlbumPopup acts only on the recent page.
     */
    PageType pageType;
    /**
     * Set only for a bucket page; the popup's click copies it into the title bar.
     */
    String albumTitle;
    BrowserClickListener clickListener;

    private boolean single;
    /**
     * PicFileStruct entries in pick order; the result reports the last one.
     */
    private ArrayList selected = new ArrayList();
    /**
     * The current page's pictures: the grouped list and the pager both come from this list, and
     * showPreview finds a picture's page in it.
     */
    private ArrayList pictures;
    // PhotoGrouper's own defaults: 5 minutes, 1 hour, 5000 m, 2 pictures.
    private PhotoGrouper grouper = new PhotoGrouper(5 * 60, 60 * 60, 5000, 2);
    private DrawerLayout drawerLayout;
    private View drawer;
    private PhotoGroupAdapter groupAdapter;
    private ViewPager previewPager;
    private PhotoPagerAdapter pagerAdapter;
    private AlbumPopupWindow albumPopup;

    /**
     * Newest first, the recent bucket ahead of all (BucketComparator).
     */
    public static void sortBucketArray(ArrayList list) {
        Collections.sort(list, new BucketComparator());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);
        // With "single", the first pick ends the browser.
        single = getIntent().getBooleanExtra("single", false);
        clickListener = new BrowserClickListener(this);
        titleBar = (TitleBar) findViewById(R.id.title_bar);
        findViewById(R.id.switch_btn).setOnClickListener(clickListener);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer = findViewById(R.id.content_frame);
        drawerLayout.addDrawerListener(new DrawerStateListener(this));
        groupAdapter = new PhotoGroupAdapter(this);
        ((ListView) findViewById(R.id.photo_list)).setAdapter(groupAdapter);
        previewPager = (ViewPager) findViewById(R.id.preview_pager);
        albumPopup = new AlbumPopupWindow(this, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The album is read before dismiss; showAlbum sets albumTitle, which the title bar
                // then shows.
                Album album = albumPopup.getAlbum();
                albumPopup.dismiss();
                showAlbum(album.getId(), album.getName());
                titleBar.setTitle(albumTitle);
            }
        });
        bucketFragment = new BucketListFragment();
        // The recent pictures show now, while BucketLoadTask loads the buckets for the drawer.
        showAlbum(RECENT_ID, RECENT_TITLE);
        titleBar.setTitle(RECENT_TITLE);
        new BucketLoadTask(this).execute();
    }

    /**
     * Shows the pictures of a bucket (PAGE_SINGLE_ALBUM, titled by its name), or all of them
     * newest first for RECENT_ID (PAGE_RECENT). The title itself is left to the caller.
     */
    void showAlbum(String bucketId, String name) {
        if (RECENT_ID.equals(bucketId)) {
            pageType = PageType.PAGE_RECENT;
            // A null bucket id asks BucketQuery for the pictures of every bucket.
            pictures = BucketQuery.queryPictures(this, null);
        } else {
            pageType = PageType.PAGE_SINGLE_ALBUM;
            albumTitle = name;
            pictures = BucketQuery.queryPictures(this, bucketId);
        }
        // The one grouper is regrouped for each page, and its groups replace those of the list
        // adapter.
        grouper.group(pictures);
        groupAdapter.setGroups(grouper.getGroups());
        // A new pager adapter is made for each page and also serves as the page change listener,
        // so the preview pages through the same list the grouped view shows.
        pagerAdapter = new PhotoPagerAdapter(this, pictures);
        previewPager.setAdapter(pagerAdapter);
        previewPager.setOnPageChangeListener(pagerAdapter);
    }

    void showPreview(PicFileStruct picture) {
        // Jumps without scrolling to the picture's index in the current page's list, then shows
        // the pager over the list.
        previewPager.setCurrentItem(pictures.indexOf(picture), false);
        previewPager.setVisibility(View.VISIBLE);
    }

    /**
     * On the recent page, offers the bucket the picture lies in over it.
     */
    boolean showAlbumPopup(View anchor, PicFileStruct picture) {
        // False on a bucket page, where the picture already lies in the shown bucket.
        if (pageType != PageType.PAGE_RECENT) {
            return false;
        }
        albumPopup.setAlbum(new Album(picture.getBucketId(), picture.getBucketName()));
        ((TextView) albumPopup.contentView).setText("\u6253\u5f00\u76f8\u518c\uff1a" + picture.getBucketName());
        albumPopup.showAt(anchor);
        return true;
    }

    void toggleDrawer() {
        if (drawerLayout.isDrawerOpen(drawer)) {
            drawerLayout.closeDrawer(drawer);
        } else {
            drawerLayout.openDrawer(drawer);
        }
    }

    /**
     * Pictures are told apart by their path, so a picture stays selected when its page is loaded
     * again.
     */
    boolean isSelected(PicFileStruct picture) {
        return indexOfSelected(picture) >= 0;
    }

    /**
     * In single mode the picture replaces the selection and is returned at once.
     */
    boolean addSelectedAndUpdate(PicFileStruct picture) {
        // A picture already picked changes nothing and returns false; in single mode it does not
        // finish either.
        if (isSelected(picture)) {
            return false;
        }
        // In single mode, picking A clears the list to [A], sets the result to A's path and
        // finishes.
        if (single) {
            selected.clear();
        }
        selected.add(picture);
        updateResult();
        if (single) {
            finish();
        }
        return true;
    }

    boolean removeSelectedAndUpdate(PicFileStruct picture) {
        int index = indexOfSelected(picture);
        if (index < 0) {
            return false;
        }
        // Removes by the index from indexOfSelected, so the entry with the matching path goes,
        // whichever object was passed.
        selected.remove(index);
        updateResult();
        return true;
    }

    private int indexOfSelected(PicFileStruct picture) {
        for (int i = 0; i < selected.size(); ++i) {
            // Matched by path with equals, so two PicFileStruct objects for one file count as the
            // same picture.
            if (((PicFileStruct) selected.get(i)).getPath().equals(picture.getPath())) {
                return i;
            }
        }
        return -1;
    }

    // Nothing selected leaves the browser with RESULT_CANCELED.
    private void updateResult() {
        // Picking A then B gives uri B; removing B gives A; removing A too gives RESULT_CANCELED.
        if (selected.isEmpty()) {
            setResult(RESULT_CANCELED);
        } else {
            Intent data = new Intent();
            data.putExtra("uri", ((PicFileStruct) selected.get(selected.size() - 1)).getPath());
            setResult(RESULT_OK, data);
        }
    }

    @Override
    public void onBackPressed() {
        // A shown preview is closed first; only a second back leaves the browser.
        if (previewPager.getVisibility() == View.VISIBLE) {
            previewPager.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }
}
