/*
 * Routes clicks on the browser screen to BrowserActivity. The switch button toggles the drawer,
 * and a picture's select button flips that picture's selection.
 */
package com.tencent.qpaint.browser;

import android.view.View;

import com.photomark.paint.jing.R;

class BrowserClickListener implements View.OnClickListener {
    final BrowserActivity activity;

    BrowserClickListener(BrowserActivity browserActivity) {
        activity = browserActivity;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.switch_btn:
            activity.toggleDrawer();
            break;
            
        case R.id.image_selected_button:
            // The button carries its PicFileStruct as its tag, set by PhotoPagerAdapter. Its
            // selected state changes only when the activity reports that the add or remove
            // succeeded, so a refused add leaves the button unselected.
            PicFileStruct pic = (PicFileStruct) view.getTag();
            if (activity.isSelected(pic)) {
                if (activity.removeSelectedAndUpdate(pic)) {
                    view.setSelected(false);
                }
            } else {
                if (activity.addSelectedAndUpdate(pic)) {
                    view.setSelected(true);
                }
            }
            break;
        }
    }
}
