/*
 * The list lives in buckets and is shown by the inner BucketAdapter, which reads the field on
 * every call, so setBuckets only needs to notify it. onCreateView fills the field from the
 * arguments when it is still empty, builds a ListView in code and sets this fragment as its click
 * listener. A click hands the bucket to BrowserActivity's showAlbum and toggles the drawer.
 */
package com.tencent.qpaint.browser;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The drawer's bucket list: each bucket with its cover and name. The list comes from the "list"
 * argument (so it is back after the activity is recreated) or, when it loads later, from
 * setBuckets. Choosing a bucket shows its pictures and closes the drawer.
 */
public class BucketListFragment extends Fragment implements AdapterView.OnItemClickListener {
    private ArrayList buckets;
    private BucketAdapter adapter;

    /**
     * Before onCreateView there is no adapter yet, so the list is only stored, and the new view
     * shows it.
     */
    public void setBuckets(ArrayList list) {
        buckets = list;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The arguments are read only when no list was set, so a list from setBuckets wins over
        // them.
        if (buckets == null && getArguments() != null) {
            buckets = getArguments().getParcelableArrayList("list");
        }
        ListView listView = new ListView(getActivity());
        adapter = new BucketAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        return listView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes buckets directly, the same list the adapter shows.
        BucketInfo bucket = (BucketInfo) buckets.get(position);
        BrowserActivity activity = (BrowserActivity) getActivity();
        activity.showAlbum(bucket.getId(), bucket.getName());
        // The drawer is open while its list is used, so this closes it.
        activity.toggleDrawer();
    }

    private class BucketAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // No list yet shows as an empty list.
            return buckets == null ? 0 : buckets.size();
        }

        @Override
        public Object getItem(int position) {
            return buckets.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are just positions.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row already has its two children; the binding below relies on the cover
            // being at index 0 and the name at 1.
            LinearLayout row = (LinearLayout) convertView;
            if (row == null) {
                // 64 dp in pixels: at density 3 the cover is 192 px square, and the name is padded
                // 48 px from it.
                int size = (int) (64 * getResources().getDisplayMetrics().density);
                row = new LinearLayout(getActivity());
                row.setOrientation(LinearLayout.HORIZONTAL);
                ImageView cover = new ImageView(getActivity());
                cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
                row.addView(cover, new LinearLayout.LayoutParams(size, size));
                TextView name = new TextView(getActivity());
                name.setGravity(Gravity.CENTER_VERTICAL);
                name.setPadding(size / 4, 0, 0, 0);
                // Width 0 with weight 1 lets the name take the rest of the row.
                row.addView(name, new LinearLayout.LayoutParams(0, size, 1));
            }
            BucketInfo bucket = (BucketInfo) buckets.get(position);
            // The cover is shown through the material cache's display, given the cover path and
            // the row's ImageView.
            MemoryCacheManager.getInstance().getMaterialCache().display(bucket.getCoverPath(), (ImageView) row.getChildAt(0));
            ((TextView) row.getChildAt(1)).setText(bucket.getName());
            return row;
        }
    }
}
