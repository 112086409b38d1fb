/*
 * Turns a touch sequence into arrow edits. onDown works out which part was hit and remembers it,
 * onMove applies each delta to that part, and onUp forgets it.
 */
package com.tencent.qpaint.element;

import com.tencent.qpaint.TouchListener;

/**
 * Drags a selected arrow: either end by its handle, or the whole arrow by its shaft.
 */
public class ArrowListener implements TouchListener {
	private static final int NONE = 0;
	private static final int START = 1;
	private static final int END = 2;
	private static final int BODY = 3;

	private final Arrow arrow;
	private int part = NONE;

	public ArrowListener(Arrow arrow) {
		this.arrow = arrow;
	}

	@Override
	public boolean onDown(float x, float y) {
		// The handles are tested before the shaft, and the start before the end, so where they
		// overlap the start handle wins. A false return reports a miss.
		if (arrow.isNearStart(x, y)) {
			part = START;
		} else if (arrow.isNearEnd(x, y)) {
			part = END;
		} else if (arrow.isInside((int) x, (int) y)) {
			part = BODY;
		} else {
			part = NONE;
		}
		return part != NONE;
	}

	@Override
	public void onMove(float x, float y, float dx, float dy) {
		if (part == START) {
			arrow.moveStart(dx, dy);
		} else if (part == END) {
			arrow.moveEnd(dx, dy);
		} else if (part == BODY) {
			arrow.translate(dx, dy);
		}
	}

	@Override
	public void onUp(float x, float y) {
		// Reset so that moves after the finger lifts change nothing until the next hit.
		part = NONE;
	}
}
