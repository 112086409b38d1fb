/*
 * Reacts to the album drawer. While the drawer slides, a pending bucket fragment is installed into
 * the content frame with the current bucket list as its arguments. Opening the drawer sets a fixed
 * album title, and closing it restores the title of the page type the activity is showing.
 */
package com.tencent.qpaint.browser;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import com.photomark.paint.jing.R;

class DrawerStateListener
implements DrawerLayout.DrawerListener{
    final BrowserActivity activity;

    DrawerStateListener(BrowserActivity browseractivity) {
        activity = browseractivity;
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        // The swap happens at most once per pending flag. The flag clears only after a non-empty
        // transaction is committed and executed immediately, so later slide events do nothing
        // until the activity sets the flag again.
        if (activity.albumFragmentPending) {
            FragmentManager fragmentmanager = null;
            FragmentTransaction fragmenttransaction = null;
            Bundle bundle = new Bundle();
            bundle.putParcelableArrayList("list", activity.buckets);
            activity.bucketFragment.setArguments(bundle);
            fragmentmanager = activity.getSupportFragmentManager();
            fragmenttransaction = fragmentmanager.beginTransaction();
            fragmenttransaction.replace(R.id.content_frame, activity.bucketFragment, activity.bucketFragment.getClass().getName());
            if (!fragmenttransaction.isEmpty()) {
                // commitAllowingStateLoss lets the commit go through even after the activity has
                // saved its state. executePendingTransactions makes the fragment present before
                // this slide event returns.
                fragmenttransaction.commitAllowingStateLoss();
                fragmentmanager.executePendingTransactions();
                activity.albumFragmentPending = false;
            }
        }
    }

    @Override
    public void onDrawerOpened(View view) {
        activity.titleBar.setTitle("\u76f8\u518c");
    }

    /**
     * Page types other than these two keep the title the drawer set when it opened.
     */
    @Override
    public void onDrawerClosed(View view) {
        switch (activity.pageType) {
        case PAGE_SINGLE_ALBUM:
            activity.titleBar.setTitle(activity.albumTitle);
            break;
            
        case PAGE_RECENT:
            activity.titleBar.setTitle("\u6700\u8fd1\u7167\u7247");
            break;
        }
    }

    @Override
    public void onDrawerStateChanged(int state) {
    }
}
