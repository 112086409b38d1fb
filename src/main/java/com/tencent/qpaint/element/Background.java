/*
 * Paints the board background by tiling the shared QPaintView.boardBitmap inside a clip rectangle;
 * until setClipRect is given a rectangle it draws nothing, and it answers false to every hit test,
 * so it is never picked.
 */
package com.tencent.qpaint.element;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.tencent.qpaint.QPaintView;

public class Background extends BaseShape {

	private RectF clipRect;

	public Background(QPaintView view, Context context) {
		super(view, context);

		paint.setShader(null); // 清空之前的效果
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(view.getBgColor());
	}

	@Override
	public void setThickness(float thickness) {
		paint.setStrokeWidth(thickness);
	}

	public void setClipRect(RectF rect) {
		clipRect = rect;
	}

	private void drawTiles(Canvas c) {
		int width = QPaintView.boardBitmap.getWidth();
		int height = QPaintView.boardBitmap.getHeight();
		int xtiles = view.getWidth() / width;
		int ytiles = view.getHeight() / height;
		// The <= bounds add one more column and row to cover the remainder: a 1080-wide view with
		// 100-wide tiles gives xtiles 10 and 11 tiles reaching to 1100.
		for (int x = 0; x <= xtiles; x++) {
			for (int y = 0; y <= ytiles; y++) {
				c.drawBitmap(QPaintView.boardBitmap, x * width, y * height, null);
			}
		}
	}

	@Override
	public void draw(Canvas c) {
		if (clipRect != null) {
			// save and restore keep the clip from reaching later drawing.
			c.save();
			c.clipRect(clipRect);
			drawTiles(c);
			c.restore();
		}
	}

	@Override
	public void setupListener() {
	}

	@Override
	public boolean containsPoint(int x, int y) {
		return false;
	}

	@Override
	public boolean isInside(int x, int y) {
		return false;
	}

	@Override
	public boolean hitTest(float x, float y) {
		return false;
	}
}
