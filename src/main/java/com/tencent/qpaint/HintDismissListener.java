/*
 * Dismisses a first-launch hint image: a click hides the view and stores first_launch as false.
 * When the activity has no image loaded, it also shows a long toast.
 */
package com.tencent.qpaint;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

class HintDismissListener implements View.OnClickListener {
    final MainActivity activity;
    final ImageView hintView;
    final SharedPreferences.Editor prefsEditor;

    HintDismissListener(MainActivity mainActivity, ImageView imageView, SharedPreferences.Editor editor) {
        this.activity = mainActivity;
        this.hintView = imageView;
        this.prefsEditor = editor;
    }

    @Override
    public void onClick(View view) {
        this.hintView.setVisibility(View.GONE);
        // apply() saves the flag without blocking the click handler.
        this.prefsEditor.putBoolean("first_launch", false).apply();
        if (this.activity.noImageLoaded) {
            Toast.makeText(this.activity.getApplicationContext(), "找不到图片，请拍照或手动选择图片", Toast.LENGTH_LONG).show();
        }
    }
}
