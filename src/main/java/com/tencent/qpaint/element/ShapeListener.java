/*
 * Turns a drag on a selected ShapeItem into edits. onDown decides which part the touch hit and
 * keeps it in part, onMove applies each step's delta to that part, and onUp settles a resize and
 * clears part. Every move of one gesture goes to the part chosen at its down, even after the
 * finger leaves it.
 */
package com.tencent.qpaint.element;

import android.graphics.PointF;

import com.tencent.qpaint.TouchListener;

/**
 * Drags a selected shape. A line: either end, or the whole line. Other shapes: the bottom-right
 * handle resizes, the top-right icon rotates about the center, the inside moves.
 */
public class ShapeListener implements TouchListener {
	private static final int NONE = 0;
	private static final int START = 1;
	private static final int END = 2;
	private static final int RESIZE = 3;
	private static final int ROTATE = 4;
	private static final int BODY = 5;

	private final ShapeItem shape;
	private int part = NONE;

	public ShapeListener(ShapeItem shape) {
		this.shape = shape;
	}

	@Override
	public boolean onDown(float x, float y) {
		// Ends and handles are tested before the inside, so a touch on a handle that lies within
		// the shape picks the handle.
		if (shape.isLine() && shape.isNearStartPoint(x, y)) {
			part = START;
		} else if (shape.isLine() && shape.isNearEndPoint(x, y)) {
			part = END;
		} else if (!shape.isLine() && shape.isNearTopRightHandle(x, y)) {
			part = ROTATE;
		} else if (!shape.isLine() && shape.isNearBottomRightHandle(x, y)) {
			part = RESIZE;
		} else if (shape.isInside((int) x, (int) y)) {
			part = BODY;
		} else {
			part = NONE;
		}
		// A miss returns false and leaves part at NONE, so later moves change nothing.
		return part != NONE;
	}

	@Override
	public void onMove(float x, float y, float dx, float dy) {
		switch (part) {
			case START:
				shape.moveStartPoint(dx, dy);
				break;
			case END:
				shape.moveEndPoint(dx, dy);
				break;
			case RESIZE:
				shape.resizeBy(dx, dy);
				break;
			case ROTATE:
				// the angle the finger turned about the center since the last move
				PointF center = shape.getCenter();
				// The previous point is rebuilt as (x - dx, y - dy). Example: center (0, 0),
				// previous (10, 0), now (0, 10) gives angles 0 and 90 degrees, a turn of 90.
				double before = Math.atan2(y - dy - center.y, x - dx - center.x);
				double after = Math.atan2(y - center.y, x - center.x);
				shape.rotate((float) Math.toDegrees(after - before));
				break;
			case BODY:
				shape.translate(dx, dy);
				break;
			default:
				break;
		}
	}

	@Override
	public void onUp(float x, float y) {
		// A resize drew about the top-left corner; the shape goes back to turning about its center.
		if (part == RESIZE) {
			shape.applyRotation();
		}
		part = NONE;
	}
}
