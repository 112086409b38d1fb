/*
 * Turns pinch gestures into the view's zoom level, clamped to the range 1 through 5, and shifts
 * the view's offset so the touch point stays put.
 */
package com.tencent.qpaint;

import android.view.ScaleGestureDetector;

class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    final QPaintView view;

    ScaleListener(QPaintView qPaintView) {
        this.view = qPaintView;
    }

    @Override
    public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
        float oldScale = this.view.scale;
        this.view.scale = this.view.scale * scaleGestureDetector.getScaleFactor();
        this.view.scale = Math.max(1.0f, Math.min(5.0f, this.view.scale));
        // For example, going from scale 1 to 2 with touchX 100 and offsetX 0 gives offsetX = 100 -
        // 100*2/1 = -100.
        if (this.view.scale != oldScale) {
            // keep the touch point fixed on screen while zooming
            this.view.offsetX = this.view.touchX - (((this.view.touchX - this.view.offsetX) * this.view.scale) / oldScale);
            this.view.offsetY = this.view.touchY - (((this.view.touchY - this.view.offsetY) * this.view.scale) / oldScale);
        }
        return true;
    }
}
