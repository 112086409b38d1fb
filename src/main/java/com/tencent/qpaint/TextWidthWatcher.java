/*
 * Resizes the text-entry box while text is typed so it stays centered where it was. Before each
 * change it records the box's horizontal center and copies the markup's text color and size. After
 * the change, once the measured text width passes 100 dp, it sets the box to that width, capped at
 * the markup's maximum. Nothing happens while textMarkup is null, and resizing is skipped while it
 * is locked.
 */
package com.tencent.qpaint;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;

import com.tencent.qpaint.util.BitmapUtil;

class TextWidthWatcher implements TextWatcher {
    final QPaintView view;
    private float centerX;

    TextWidthWatcher(QPaintView qPaintView) {
        this.view = qPaintView;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if (this.view.textMarkup != null) {
            // getWidth() / 2 is integer division, so a 201-pixel box at left 50 gives centerX 150.
            this.centerX = ((float) this.view.editText.getLeft()) + ((float) (this.view.editText.getWidth() / 2));
            this.view.editText.setTextColor(this.view.textMarkup.getTextPaint().getColor());
            this.view.editText.setTextSize(BitmapUtil.scaleTextSize(this.view.context, this.view.textMarkup.getTextPaint().getTextSize()));
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        if (this.view.textMarkup != null && !this.view.textMarkup.locked) {
            String text = this.view.editText.getText().toString();
            float textWidth = this.view.textMarkup.measureTextWidth(text);
            float minWidth = BitmapUtil.dpToPx(this.view.context, 100.0f);
            float maxWidth = this.view.textMarkup.getMaxWidth();
            // At or below 100 dp the width and margin are left as they were.
            if (textWidth > minWidth) {
                if (textWidth < maxWidth) {
                    this.view.editText.setWidth((int) textWidth);
                    ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) this.view.editText.getLayoutParams();
                    // For centerX 300 and textWidth 200, the box starts at 200, which keeps its
                    // middle at 300.
                    marginLayoutParams.leftMargin = (int) (this.centerX - (textWidth / 2.0f));
                    this.view.editText.setLayoutParams(marginLayoutParams);
                    return;
                }
                this.view.editText.setWidth((int) maxWidth);
                ViewGroup.MarginLayoutParams marginLayoutParams2 = (ViewGroup.MarginLayoutParams) this.view.editText.getLayoutParams();
                marginLayoutParams2.leftMargin = (int) (this.centerX - (maxWidth / 2.0f));
                this.view.editText.setLayoutParams(marginLayoutParams2);
            }
        }
    }
}
