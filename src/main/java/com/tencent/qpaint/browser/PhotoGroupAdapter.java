/*
 * Builds the browser's list rows by hand from the groups given to setGroups. Each getView empties
 * a row, adds a header text if one is due, then lays out the group's pictures in square cells,
 * with one ImageView per picture. The images are filled through the material cache. Taps and long
 * presses go back to BrowserActivity through a PictureListener bound to each picture.
 */
package com.tencent.qpaint.browser;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.qpaint.common.PhotoGroup;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The browser's picture list: one row per PhotoGroup, its pictures four to a line. A row shows its
 * day when the day changes from the row above, and its time when the group is flagged visible
 * (another group falls on the same day). A tap opens the preview; on the recent page a long press
 * offers the picture's bucket.
 */
class PhotoGroupAdapter extends BaseAdapter {
    private static final int COLUMNS = 4;
    final BrowserActivity activity;
    private ArrayList groups;
    /**
     * A single M and d print the month and day without leading zeros. Both formats use the default
     * time zone, as PhotoUtils.isSameDay does.
     */
    private SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy\u5e74M\u6708d\u65e5");
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

    PhotoGroupAdapter(BrowserActivity activity) {
        this.activity = activity;
    }

    /**
     * The list is kept as given, not copied. A later change to it shows only after another
     * setGroups or notifyDataSetChanged.
     */
    void setGroups(ArrayList groups) {
        this.groups = groups;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return groups == null ? 0 : groups.size();
    }

    @Override
    public Object getItem(int position) {
        return groups.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Every row this adapter makes is a LinearLayout, so a recycled row can be cast and
        // reused.
        LinearLayout groupView = (LinearLayout) convertView;
        if (groupView == null) {
            groupView = new LinearLayout(activity);
            groupView.setOrientation(LinearLayout.VERTICAL);
        }
        // A recycled row still holds the previous group's header and lines, so it is emptied
        // before it is filled again.
        groupView.removeAllViews();
        PhotoGroup group = (PhotoGroup) groups.get(position);
        // Each group must hold at least one picture, because getFirst returns null for an empty
        // group.
        long time = group.getFirst().getTime();
        String header = "";
        // Groups are compared by their first pictures. Example: if the row above starts at 10:00
        // on the same day and this one at 08:00, this row gets no day; if this group is flagged
        // visible, its header is just 08:00.
        if (position == 0 || !PhotoUtils.isSameDay(((PhotoGroup) groups.get(position - 1)).getFirst().getTime(), time)) {
            header = dayFormat.format(new Date(time));
        }
        if (group.isVisible()) {
            // trim drops the leading space that is left when there is no day part.
            header = (header + " " + timeFormat.format(new Date(time))).trim();
        }
        if (header.length() > 0) {
            TextView headerView = new TextView(activity);
            headerView.setText(header);
            groupView.addView(headerView);
        }
        // Cells are square and a quarter of the screen width. Example: a screen 1080 px wide gives
        // 270 x 270 cells, so four fill a line.
        int size = activity.getResources().getDisplayMetrics().widthPixels / COLUMNS;
        LinearLayout line = null;
        ArrayList pictures = group.getPictures();
        for (int i = 0; i < pictures.size(); ++i) {
            // A new line starts at every fourth picture. Example: six pictures give one line of
            // four and one line of two.
            if (i % COLUMNS == 0) {
                line = new LinearLayout(activity);
                groupView.addView(line);
            }
            PicFileStruct picture = (PicFileStruct) pictures.get(i);
            ImageView image = new ImageView(activity);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            PictureListener listener = new PictureListener(picture);
            image.setOnClickListener(listener);
            image.setOnLongClickListener(listener);
            MemoryCacheManager.getInstance().getMaterialCache().display(picture.getPath(), image);
            line.addView(image, new LinearLayout.LayoutParams(size, size));
        }
        return groupView;
    }

    // The image's own tag belongs to the cache (the path it shows), so each image gets a listener
    // that knows its picture.
    private class PictureListener implements View.OnClickListener, View.OnLongClickListener {
        final PicFileStruct picture;

        PictureListener(PicFileStruct picture) {
            this.picture = picture;
        }

        @Override
        public void onClick(View view) {
            activity.showPreview(picture);
        }

        @Override
        public boolean onLongClick(View view) {
            return activity.showAlbumPopup(view, picture);
        }
    }
}
