/*
 * Maps touch sequences to brush edits. onDown picks either the anchor or the inside. onMove turns
 * each finger delta into a scale and a rotation about the centre, or into a move. onUp clears the
 * choice.
 */
package com.tencent.qpaint.element;

import android.graphics.PointF;

import com.tencent.qpaint.TouchListener;

/**
 * Drags a selected brush: its anchor (bottom-right of the outline) scales and turns the brush
 * about its center so the anchor stays under the finger; the inside of the outline moves it.
 */
public class BrushListener implements TouchListener {
	private static final int NONE = 0;
	private static final int SCALE = 1;
	private static final int BODY = 2;

	private final Brush brush;
	private int part = NONE;

	public BrushListener(Brush brush) {
		this.brush = brush;
	}

	@Override
	public boolean onDown(float x, float y) {
		// The anchor is tested first, so a touch on both the anchor and the inside counts as
		// scaling.
		if (brush.hitTest(x, y)) {
			part = SCALE;
		} else if (brush.isInside((int) x, (int) y)) {
			part = BODY;
		} else {
			part = NONE;
		}
		return part != NONE;
	}

	@Override
	public void onMove(float x, float y, float dx, float dy) {
		if (part == SCALE) {
			PointF center = brush.getCenter();
			float lastX = x - dx - center.x;
			float lastY = y - dy - center.y;
			// The scale is the ratio of the finger's new distance from the centre to its previous
			// distance, and the rotation is the change in its angle. Example: with the centre at
			// (0, 0), a previous point of (10, 0) and a new point of (0, 20) give scale 2 and a
			// rotation of 90 degrees.
			brush.scale((float) (Math.hypot(x - center.x, y - center.y) / Math.hypot(lastX, lastY)));
			brush.rotate((float) Math.toDegrees(Math.atan2(y - center.y, x - center.x) - Math.atan2(lastY, lastX)));
		} else if (part == BODY) {
			brush.translate(dx, dy);
		}
	}

	@Override
	public void onUp(float x, float y) {
		part = NONE;
	}
}
