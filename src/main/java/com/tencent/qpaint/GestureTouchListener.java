/*
 * Each event sets the view's touchX and touchY to the mean of all its pointers and goes to the
 * scale detector. zooming is cleared on ACTION_DOWN and set once two pointers are seen; from then
 * on each event only redraws the selected element. The crop overlay bypasses both.
 */
package com.tencent.qpaint;

import android.view.MotionEvent;
import android.view.View;

/**
 * First to see every touch on the paint view. Two fingers zoom through the view's
 * ScaleGestureDetector about the point between them; one finger goes on to the view's
 * touchListener. Once a second finger comes down, the rest of that gesture is zoom only.
 */
class GestureTouchListener implements View.OnTouchListener {
    final QPaintView view;
    private boolean zooming;

    GestureTouchListener(QPaintView qPaintView) {
        this.view = qPaintView;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The crop overlay is not zoomed: MainActivity resets the zoom on entering crop.
        if (this.view.cropping) {
            return this.view.touchListener.onTouch(v, event);
        }

        // With fingers at (100, 200) and (300, 400) the focus is (200, 300); one finger gives its
        // own point.
        int count = event.getPointerCount();
        float x = 0;
        float y = 0;
        for (int i = 0; i < count; i++) {
            x += event.getX(i);
            y += event.getY(i);
        }
        this.view.touchX = x / count;
        this.view.touchY = y / count;

        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            this.zooming = false;
        }
        this.view.scaleDetector.onTouchEvent(event);
        if (count > 1 && !this.zooming) {
            // What the first finger started is called off.
            this.zooming = true;
            // A copy marked ACTION_CANCEL tells the one-finger listener to end or drop what it
            // started; the copy from obtain is recycled afterwards.
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            this.view.touchListener.onTouch(v, cancel);
            cancel.recycle();
        }
        if (this.zooming) {
            this.view.drawEffect(this.view.selectedEffect);
            return true;
        }
        return this.view.touchListener.onTouch(v, event);
    }
}
