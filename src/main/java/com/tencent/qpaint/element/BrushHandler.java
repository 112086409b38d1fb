/*
 * Runs on the looper of the thread that built it, as the no-argument Handler constructor picks,
 * and turns message 0 into the end of the brush's stroke.
 */
package com.tencent.qpaint.element;

import android.os.Handler;
import android.os.Message;

/**
 * Ends its brush. Brush.endStroke queues message 0 and the next startStroke takes it back, so
 * strokes drawn close together make one brush. When it fires, the view adds the brush to its
 * layer and selects it, as it does with every new element.
 */
public class BrushHandler extends Handler {
	private final Brush brush;

	public BrushHandler(Brush brush) {
		this.brush = brush;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == 0) {
			brush.ended = true;
			// A brush built as a setting got no listener with its view; the selected brush needs it.
			brush.setupListener();
			brush.setSelected(true);
			// The brush is the view's current effect only for this one redraw, and is then
			// cleared.
			brush.view.setCurrentEffect(brush);
			brush.view.redraw(true);
			brush.view.setCurrentEffect(null);
		}
	}
}
