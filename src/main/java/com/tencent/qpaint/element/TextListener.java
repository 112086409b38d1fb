/*
 * Edits a selected TextItem over one gesture. onDown picks the part under the finger, onMove
 * resizes or moves by each delta, and onUp acts on a tap on the icon or settles a resize, then
 * clears the part.
 */
package com.tencent.qpaint.element;

import com.tencent.qpaint.TouchListener;

/**
 * Drags a selected text: the bottom-right handle resizes it (the font follows the box), a tap on
 * the top-left icon steps its background mode, the inside moves it.
 */
public class TextListener implements TouchListener {
	private static final int NONE = 0;
	private static final int BACKGROUND = 1;
	private static final int RESIZE = 2;
	private static final int BODY = 3;

	private final TextItem text;
	private int part = NONE;

	public TextListener(TextItem text) {
		this.text = text;
	}

	@Override
	public boolean onDown(float x, float y) {
		// The icon is tested first, so a tap on it inside the box never moves the text.
		if (text.isNearTopLeft(x, y)) {
			part = BACKGROUND;
		} else if (text.isNearBottomRight(x, y)) {
			part = RESIZE;
		} else if (text.isInside((int) x, (int) y)) {
			part = BODY;
		} else {
			part = NONE;
		}
		return part != NONE;
	}

	@Override
	public void onMove(float x, float y, float dx, float dy) {
		if (part == RESIZE) {
			text.resizeBy(dx, dy);
			// The lines are rewrapped at every step so the text reflows while the box is dragged.
			text.wrapLinesToWidth();
		} else if (part == BODY) {
			text.translate(dx, dy);
		}
	}

	@Override
	public void onUp(float x, float y) {
		// The mode steps on up, once per tap; moves that start on the icon are ignored.
		if (part == BACKGROUND) {
			text.cycleBackground();
		} else if (part == RESIZE) {
			// the box shrinks to the lines at the new font size
			text.updateBoundsFromLines();
		}
		part = NONE;
	}
}
