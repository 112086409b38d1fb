/*
 * Models a straight arrow from a start point to an end point, drawn as one filled polygon that
 * buildHead makes from the two points and headSize. A second polygon from buildShaft, a little
 * wider than the drawn arrow, serves only containsPoint. Every change of the points (translate,
 * moveStart, moveEnd, onZoom) rebuilds both paths, and buildHead also refreshes offsetX and
 * offsetY, which place the two drag handles just beyond each end; hitTest answers only for those
 * handles.
 */
package com.tencent.qpaint.element;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;

import com.tencent.qpaint.QPaintView;
import com.tencent.qpaint.util.BitmapUtil;

// 箭头
public class Arrow extends BaseShape {

	private static final String TAG = Arrow.class.getSimpleName();
	float startX, startY; // 起点坐标
	float endX, endY; // 终点坐标
	float headSize; // 箭头尺寸
	Path arrowHead, shaft; // 箭头
	/**
	 * Set by buildHead to a vector from end toward start, two thirds of touchRadius long. With
	 * start (0,0), end (100,0) and touchRadius 54, offsetX is -36, so the start handle sits at
	 * (-36,0) and the end handle at (136,0).
	 */
	private float offsetX = 0, offsetY = 0; // 端点手柄偏移

	public Arrow(QPaintView view, Context context) {
		super(view, context);
		this.headSize = 10f;
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
	}

	@Override
	public RectF getBounds() {
		RectF frame = new RectF();
		if (startX < endX) {
			frame.left = startX;
			frame.right = endX;
		} else {
			frame.left = endX;
			frame.right = startX;
		}

		if (startY < endY) {
			frame.top = startY;
			frame.bottom = endY;
		} else {
			frame.top = endY;
			frame.bottom = startY;
		}
		return frame;
	}

	public void setHeadSize(float headSize) {
		this.headSize = headSize;
	}

	@Override
	public BaseShape copy() {
		Arrow copy = new Arrow(view, context);
		copyTo(copy);
		copy.startX = startX;
		copy.startY = startY;
		copy.endX = endX;
		copy.endY = endY;
		copy.arrowHead = new Path(arrowHead);
		copy.shaft = new Path(shaft);
		copy.offsetX = offsetX;
		copy.offsetY = offsetY;
		copy.headSize = headSize;
		return copy;
	}

	@Override
	public void translate(float dx, float dy) {
		startX += dx;
		startY += dy;
		endX += dx;
		endY += dy;
		arrowHead = buildHead(headSize);
		shaft = buildShaft(headSize);
	}

	public void moveStart(float dx, float dy) {
		startX += dx;
		startY += dy;
		arrowHead = buildHead(headSize);
		shaft = buildShaft(headSize);
	}

	public void moveEnd(float dx, float dy) {
		endX += dx;
		endY += dy;
		arrowHead = buildHead(headSize);
		shaft = buildShaft(headSize);
	}

	@Override
	public boolean hitTest(float x, float y) {
		return isNearStart(x, y) || isNearEnd(x, y);
	}

	/**
	 * 判断是否靠近起点手柄
	 */
	public boolean isNearStart(float x, float y) {
		// Called only to refresh offsetX and offsetY; the returned path is dropped.
		buildHead(headSize);
		float dx = x - (startX + offsetX);
		float dy = y - (startY + offsetY);
		return (Math.sqrt(dx * dx + dy * dy) < touchRadius);
	}

	/**
	 * 判断是否靠近终点手柄
	 */
	public boolean isNearEnd(float x, float y) {
		buildHead(headSize);
		float dx = x - (endX - offsetX);
		float dy = y - (endY - offsetY);
		return (Math.sqrt(dx * dx + dy * dy) < touchRadius);
	}

	@Override
	public void setThickness(float thickness) {
		// Maps the tool sizes to stroke width and head size: small 5 and 3, medium 10 and 6, large
		// 15 and 10, anything else 20 and 15. The paths are not rebuilt here, so the new head size
		// shows at the next move or zoom.
		float headSize = 10f;
		if (thickness == BaseShape.SIZE_SMALL) {
			paint.setStrokeWidth(5f);
			headSize = 3f;
		} else if (thickness == BaseShape.SIZE_MEDIUM) {
			paint.setStrokeWidth(10f);
			headSize = 6f;
		} else if (thickness == BaseShape.SIZE_LARGE) {
			paint.setStrokeWidth(15f);
			headSize = 10f;
		} else {
			paint.setStrokeWidth(20f);
			headSize = 15f;
		}
		setHeadSize(headSize);
	}

	@Override
	public void setColor(int color) {
		super.setColor(color);
	}

	@Override
	public void setAlpha(int alpha) {
		super.setAlpha(alpha);
	}

	@Override
	public void draw(Canvas canvas) {
		// arrowHead stays null until the first translate, move or zoom, and nothing is drawn
		// before then.
		if (arrowHead != null) {
			canvas.drawPath(arrowHead, paint);
			if (selected && !hideHandles) {
				canvas.drawCircle(startX + offsetX, startY + offsetY, touchRadius / 2f, handleFillPaint);
				canvas.drawCircle(endX - offsetX, endY - offsetY, touchRadius / 2f, handleFillPaint);
			}
		}
	}

	@Override
	public void setupListener() {
		listener = new ArrowListener(this);
		view.setListener(listener);
	}

	@Override
	public boolean containsPoint(int x, int y) {
		shaft = buildShaft(headSize);
		RectF bounds = new RectF(0, 0, view.getWidth(), view.getHeight());
		shaft.computeBounds(bounds, true);
		Region r = new Region();
		// computeBounds replaces the view-sized rectangle with the shaft's own bounds, which, cut
		// to ints, clip the region made from the path.
		r.setPath(shaft, new Region((int) bounds.left, (int) bounds.top, (int) bounds.right, (int) bounds.bottom));
		return r.contains(x, y);
	}

	@Override
	public boolean isInside(int x, int y) {
		return containsPoint(x, y);
	}

	@Override
	public void onZoom(float widthChange) {
		arrowHead = buildHead(headSize);
		shaft = buildShaft(headSize);

	}

	/**
	 * @param xa 向量
	 * @param ya 向量
	 * @param theta 在逆时针方向旋转的弧度
	 * @param isNormalized 归一化
	 * @param length 新向量的长度
	 * @return [x, y]
	 */
	public double[] rotateVector(float xa, float ya, double theta, boolean isNormalized, double length) {
		// Rotates (xa, ya) by theta and rescales it to length: (1, 0) at 90 degrees gives (0,
		// length). Only the normalized branch fills result; every caller here passes true.
		double[] result = new double[2];
		double x = xa * Math.cos(theta) - ya * Math.sin(theta);
		double y = xa * Math.sin(theta) + ya * Math.cos(theta);
		if (isNormalized) {
			double mag = Math.sqrt(x * x + y * y);
			result[0] = x / mag * length;
			result[1] = y / mag * length;
		}
		return result;
	}

	final Path buildHead(float headSize) {
		Path path = new Path();
		// Traces the start, the -15 and -30 degree points, the tip, then the +30 and +15 degree
		// points, closing back to the start; the 15 degree points lie headSize*3 dip from the tip
		// and the 30 degree barbs headSize*5 dip.
		path.moveTo(startX, startY);
		// dx and dy point from the tip back to the start, so the rotated points fall behind the
		// tip.
		float dx = startX - endX;
		float dy = startY - endY;
		double length = Math.sqrt(dx * dx + dy * dy);
		offsetX = (float) (touchRadius * dx * 2f / 3f / length);
		offsetY = (float) (touchRadius * dy * 2f / 3f / length);

		double[] pointLeft1 = rotateVector(dx, dy, -15.0 / 180.0 * Math.PI, true,
				BitmapUtil.dipToPx(context, headSize * 3));
		path.lineTo(endX + (float) pointLeft1[0], endY + (float) pointLeft1[1]);

		double[] pointLeft2 = rotateVector(dx, dy, -30.0 / 180.0 * Math.PI, true,
				BitmapUtil.dipToPx(context, headSize * 5));
		path.lineTo(endX + (float) pointLeft2[0], endY + (float) pointLeft2[1]);

		path.lineTo(endX, endY);

		double[] pointRight2 = rotateVector(dx, dy, 30.0 / 180.0 * Math.PI, true,
				BitmapUtil.dipToPx(context, headSize * 5));
		path.lineTo(endX + (float) pointRight2[0], endY + (float) pointRight2[1]);

		double[] pointRight1 = rotateVector(dx, dy, 15.0 / 180.0 * Math.PI, true,
				BitmapUtil.dipToPx(context, headSize * 3));
		path.lineTo(endX + (float) pointRight1[0], endY + (float) pointRight1[1]);
		path.close();

		return path;
	}

	final Path buildShaft(float headSize) {
		// Half the stroke width, at least 5: stroke 5 or 10 gives 5, stroke 20 gives 10.
		float lineWidth = paint.getStrokeWidth() / 2;
		if (lineWidth < 5) {
			lineWidth = 5;
		}
		Path path = new Path();

		float sx = endX - startX;
		float sy = endY - startY;

		// A perpendicular of length lineWidth gives the two base corners at the start point.
		double[] lineUp1 = rotateVector(sx, sy, 90.0 / 180.0 * Math.PI, true, lineWidth);
		path.moveTo(startX + (float) lineUp1[0], startY + (float) lineUp1[1]);
		path.lineTo(startX - (float) lineUp1[0], startY - (float) lineUp1[1]);

		// Reaches lineWidth beyond the 30 degree barbs, so the hit area is a little wider than the
		// drawn head.
		double[] pointLineRight2 = rotateVector(-sx, -sy, 30.0 / 180.0 * Math.PI, true,
				BitmapUtil.dipToPx(context, headSize * 5) + lineWidth);

		path.lineTo(endX + (float) pointLineRight2[0], endY + (float) pointLineRight2[1]);
		path.lineTo(endX, endY);
		double[] pointLineLeft2 = rotateVector(-sx, -sy, -30.0 / 180.0 * Math.PI, true,
				BitmapUtil.dipToPx(context, headSize * 5) + lineWidth);
		path.lineTo(endX + (float) pointLineLeft2[0], endY + (float) pointLineLeft2[1]);
		path.close();
		return path;
	}
}
