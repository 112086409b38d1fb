/*
 * Paints a pixelated copy of the picture through a shader, limited to a finger stroke or to a
 * dragged rectangle. applyState builds one blocky copy that every instance shares, and it keeps
 * the view's picture matrix; release frees both. Each instance records its own shape with
 * startStroke and then addPoint, and draw fills that shape with the shared shader. draw reads the
 * static shader, so it relies on applyState having run with a picture before any mosaic is drawn.
 */
package com.tencent.qpaint.element;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;

import com.tencent.qpaint.QPaintView;

/**
 * Mosaic: paints the picture pixelated under a stroke (TYPE_MOSAIC, TYPE_MOSAIC_DOODLE) or inside a
 * rect (TYPE_MOSAIC_RECT). The pixelated picture is shared by all mosaics and rebuilt by applyState
 * whenever the picture state changes. PaintLayer keeps mosaics in strokes, under every other
 * element; they are never found, selected or removed.
 */
public class MosaicEffect extends BaseShape {

	// blocks along the longer side of the picture
	static final int BLOCKS = 48;
	/**
	 * One pixelated copy with the picture's own size, shared by every instance; only applyState
	 * and release replace it.
	 */
	private static Bitmap mosaicBitmap;
	private static Matrix pictureMatrix;
	private static BitmapShader shader;

	private final boolean rect;
	private Path path = new Path();
	private RectF area = new RectF();
	/**
	 * The touch where the gesture began; a rect keeps it as the fixed corner while the other
	 * corner follows the finger.
	 */
	private float startX, startY;

	public MosaicEffect(QPaintView view, Context context, int type) {
		super(view, context);
		this.rect = type == TYPE_MOSAIC_RECT;
		if (rect) {
			paint.setStyle(Paint.Style.FILL);
		}
	}

	/**
	 * Takes the picture of the current state. The matrix is kept, not copied, so the mosaic
	 * follows it when the view fits the picture.
	 */
	public static void applyState(Bitmap bitmap, Matrix matrix) {
		// Freeing the old copy first means a state without a picture also drops the previous one.
		release();
		// a state without a picture has nothing to pixelate
		if (bitmap == null) {
			return;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// Example: a 4000 x 3000 picture gives 4000 / 48 = 83-pixel blocks; a 64 x 48 picture
		// gives 1, raised to the floor of 2.
		int block = Math.max(2, Math.max(width, height) / BLOCKS);
		// Scaling down averages each block, scaling back up unfiltered repeats it.
		Bitmap small = Bitmap.createScaledBitmap(bitmap, (width + block - 1) / block, (height + block - 1) / block, true);
		mosaicBitmap = Bitmap.createScaledBitmap(small, width, height, false);
		// createScaledBitmap hands back its source when the size is unchanged, and the caller's
		// picture must not be recycled.
		if (small != bitmap) {
			small.recycle();
		}
		pictureMatrix = matrix;
		// The copy has the picture's size, so under the picture matrix it lines up pixel for
		// pixel; CLAMP repeats edge pixels past the border.
		shader = new BitmapShader(mosaicBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
	}

	public static void release() {
		if (mosaicBitmap != null) {
			mosaicBitmap.recycle();
			mosaicBitmap = null;
		}
		shader = null;
		pictureMatrix = null;
	}

	public void startStroke(float x, float y) {
		startX = x;
		startY = y;
		path.moveTo(x, y);
	}

	/**
	 * A stroke goes on to (x, y); a rect spans from the start to (x, y).
	 */
	public void addPoint(float x, float y) {
		if (rect) {
			// min and max keep the rect well ordered whichever way the finger drags: start (100,
			// 50) and point (40, 80) give left 40, top 50, right 100, bottom 80.
			area.set(Math.min(startX, x), Math.min(startY, y), Math.max(startX, x), Math.max(startY, y));
		} else {
			path.lineTo(x, y);
		}
	}

	@Override
	public void draw(Canvas c) {
		// Setting the local matrix on every draw picks up changes made in place to the shared
		// matrix since the last frame.
		shader.setLocalMatrix(pictureMatrix);
		paint.setShader(shader);
		if (rect) {
			c.drawRect(area, paint);
		} else {
			c.drawPath(path, paint);
		}
	}
}
