/*
 * Places a rectangle on screen through a Matrix and keeps the mapped corners, their diagonal
 * midpoint and a closed outline Path in step with it. resetTo starts fresh from a RectF with an
 * identity matrix, and inflate grows the unmapped rect while keeping the current transform.
 * translate, rotate and scale post onto the matrix and recompute in the same way, and scale also
 * tracks the product of the factors. The copy constructor copies the matrix, point, path and
 * mapped corners, but shares the unmapped corners array, so inflate on one object changes the
 * corners the other maps next.
 */
package com.tencent.qpaint;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;

public class ShapeTransform {
    private float maxScale;
    private float minScale;
    public float scale;
    public Matrix matrix;
    private float[] corners;
    public float[] mappedCorners;
    public Point center;
    public Path outline;

    public ShapeTransform() {
        this.minScale = 0.2f;
        this.maxScale = 5.0f;
        this.scale = 1.0f;
        this.matrix = new Matrix();
        this.corners = new float[8];
        this.mappedCorners = new float[8];
        this.center = new Point();
        this.outline = new Path();
    }

    public ShapeTransform(ShapeTransform shapeTransform) {
        this.minScale = 0.2f;
        this.maxScale = 5.0f;
        this.scale = 1.0f;
        this.matrix = new Matrix(shapeTransform.matrix);
        this.center = new Point(shapeTransform.center);
        this.scale = shapeTransform.scale;
        this.corners = shapeTransform.corners;
        this.mappedCorners = new float[8];
        for (int i = 0; i < 8; i++) {
            this.mappedCorners[i] = shapeTransform.mappedCorners[i];
        }
        this.outline = new Path(shapeTransform.outline);
    }

    /**
     * For RectF(0, 0, 100, 50), the identity matrix leaves the mapped corners equal to the rect,
     * the center at (50, 25) and the outline matching the rect.
     */
    public void resetTo(RectF rectF) {
        this.scale = 1.0f;
        this.matrix.reset();
        setCorners(rectF);
        mapCorners();
        updateCenter();
        updateOutline();
    }

    /**
     * Grows the unmapped rect by amount on every side; a negative amount shrinks it. For example,
     * left 10, right 50 and amount 5 give left 5, right 55. The matrix and scale are kept.
     */
    public void inflate(float amount) {
        this.corners[0] = this.corners[0] - amount;
        this.corners[1] = this.corners[1] - amount;
        this.corners[2] = this.corners[2] + amount;
        this.corners[3] = this.corners[3] - amount;
        this.corners[4] = this.corners[4] + amount;
        this.corners[5] = amount + this.corners[5];
        this.corners[6] = this.corners[6] - amount;
        this.corners[7] = amount + this.corners[7];
        mapCorners();
        updateCenter();
        updateOutline();
    }

    // corners are stored clockwise from top-left as x/y pairs
    private void setCorners(RectF rectF) {
        this.corners[0] = rectF.left;
        this.corners[1] = rectF.top;
        this.corners[2] = rectF.right;
        this.corners[3] = rectF.top;
        this.corners[4] = rectF.right;
        this.corners[5] = rectF.bottom;
        this.corners[6] = rectF.left;
        this.corners[7] = rectF.bottom;
    }

    private void updateOutline() {
        this.outline.reset();
        this.outline.moveTo(this.mappedCorners[0], this.mappedCorners[1]);
        // After moving to corner 0, the path visits mapped corners 1 to 3, then closes back to the
        // start.
        for (int i = 1; i < 4; i++) {
            this.outline.lineTo(this.mappedCorners[i * 2], this.mappedCorners[(i * 2) + 1]);
        }
        this.outline.close();
    }

    private void updateCenter() {
        // The diagonal's midpoint stays the visual center after rotation; the int cast truncates,
        // so 50.9 becomes 50.
        this.center.x = (int) ((this.mappedCorners[0] + this.mappedCorners[4]) / 2.0f);
        this.center.y = (int) ((this.mappedCorners[1] + this.mappedCorners[5]) / 2.0f);
    }

    private void mapCorners() {
        this.matrix.mapPoints(this.mappedCorners, this.corners);
    }

    public void translate(float dx, float dy) {
        // A post-operation applies after the existing transform, so dx and dy are in screen
        // coordinates.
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

    /**
     * Pivots on the integer center, so a true center at x 50.9 rotates about 50.
     */
    public void rotateAroundCenter(float degrees) {
        rotate(degrees, this.center.x, this.center.y);
    }

    public void scale(float factor, float px, float py) {
        // scale accumulates the product of factors; for example, 2 then 0.5 gives 1. Scaling is
        // uniform about (px, py).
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
