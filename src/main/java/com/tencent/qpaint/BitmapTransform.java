/*
 * Tracks a bitmap's placement on screen as an Android Matrix and keeps derived geometry in step
 * with it: the bitmap's four unmapped corners, those corners mapped through the matrix, the
 * midpoint of the mapped diagonal, and a closed Path through the mapped corners. setBitmap
 * rebuilds everything from the bitmap's size. translate, rotate and scale each post one more
 * operation onto the matrix, then recompute the mapped corners, outline and center. The copy
 * constructor gives the copy its own matrix, point, path and mapped corners, but shares the bitmap
 * and the unmapped corners array with the source.
 */
package com.tencent.qpaint;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Point;

public class BitmapTransform {
    private float maxScale;
    private float minScale;
    public boolean fitsWidth;
    public Matrix matrix;
    private float[] corners;
    public float[] mappedCorners;
    public Point center;
    public Path outline;
    public Bitmap bitmap;
    public float scale;

    public BitmapTransform() {
        this.minScale = 0.2f;
        this.maxScale = 5.0f;
        this.fitsWidth = true;
        this.matrix = new Matrix();
        // A unit scale leaves the matrix at identity, so the mapped corners equal the bitmap's own
        // corners until a transform is applied.
        this.matrix.setScale(1.0f, 1.0f);
        this.corners = new float[8];
        this.mappedCorners = new float[8];
        this.center = new Point();
        this.outline = new Path();
    }

    public BitmapTransform(BitmapTransform bitmapTransform) {
        this.minScale = 0.2f;
        this.maxScale = 5.0f;
        this.fitsWidth = true;
        this.bitmap = bitmapTransform.bitmap;
        this.matrix = new Matrix(bitmapTransform.matrix);
        this.center = new Point(bitmapTransform.center);
        this.scale = bitmapTransform.scale;
        this.corners = bitmapTransform.corners;
        this.mappedCorners = new float[8];
        // Mapped corners go into a new array element by element, so later transforms on either
        // object leave the other's values alone.
        for (int i = 0; i < 8; i++) {
            this.mappedCorners[i] = bitmapTransform.mappedCorners[i];
        }
        this.outline = new Path(bitmapTransform.outline);
    }

    public void setBitmap(Bitmap bitmap) {
        // The old bitmap is recycled and the matrix reset only when a live old bitmap exists;
        // otherwise the matrix keeps whatever it already holds.
        if (!(this.bitmap == null || this.bitmap.isRecycled())) {
            this.bitmap.recycle();
            this.matrix.reset();
        }
        this.bitmap = bitmap;
        this.scale = 1.0f;
        // With a null bitmap the corners, center and outline keep their previous values.
        if (this.bitmap != null) {
            updateCorners();
            mapCorners();
            updateCenter();
            updateOutline();
        }
    }

    /**
     * corners holds x/y pairs clockwise from top-left; a 200x100 bitmap gives (0,0), (200,0),
     * (200,100), (0,100).
     */
    private void updateCorners() {
        this.corners[0] = 0.0f;
        this.corners[1] = 0.0f;
        this.corners[2] = this.bitmap.getWidth();
        this.corners[3] = 0.0f;
        this.corners[4] = this.bitmap.getWidth();
        this.corners[5] = this.bitmap.getHeight();
        this.corners[6] = 0.0f;
        this.corners[7] = this.bitmap.getHeight();
    }

    private void updateOutline() {
        this.outline.reset();
        this.outline.moveTo(this.mappedCorners[0], this.mappedCorners[1]);
        for (int i = 1; i < 4; i++) {
            this.outline.lineTo(this.mappedCorners[i * 2], this.mappedCorners[(i * 2) + 1]);
        }
        this.outline.close();
    }

    /**
     * The midpoint of the mapped top-left and bottom-right corners stays the visual center under
     * rotation; the int cast truncates, so 12.7 becomes 12.
     */
    private void updateCenter() {
        this.center.x = (int) ((this.mappedCorners[0] + this.mappedCorners[4]) / 2.0f);
        this.center.y = (int) ((this.mappedCorners[1] + this.mappedCorners[5]) / 2.0f);
    }

    private void mapCorners() {
        this.matrix.mapPoints(this.mappedCorners, this.corners);
    }

    public void translate(float dx, float dy) {
        this.matrix.postTranslate(dx, dy);
        mapCorners();
        updateOutline();
        updateCenter();
    }

    public void rotate(float degrees, float px, float py) {
        this.matrix.postRotate(degrees, px, py);
        mapCorners();
        updateOutline();
        updateCenter();
    }

    public void rotateAroundCenter(float degrees) {
        rotate(degrees, this.center.x, this.center.y);
    }

    public void scale(float factor, float px, float py) {
        // The factor compounds into scale and is applied uniformly about (px, py).
        this.scale *= factor;
        this.matrix.postScale(factor, factor, px, py);
        mapCorners();
        updateOutline();
        updateCenter();
    }

    public void scaleAroundCenter(float factor) {
        scale(factor, this.center.x, this.center.y);
    }
}
