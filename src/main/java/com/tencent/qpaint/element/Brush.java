/*
 * Holds a freehand drawing of one or more strokes. Each stroke is kept twice in source
 * coordinates, as a Path in sourcePaths and as its points in points, while a ShapeTransform
 * carries the matrix, outline, center and scale applied on top; translate, scale and rotate update
 * it and rebuild drawnPaths by mapping every source path through the matrix. Strokes are built by
 * startStroke, addPoint and endStroke in that order, and a pending handler message 0 marks the
 * brush as still being drawn. Drawing uses cachePaint, whose width follows the paint width times
 * the transform's scale.
 */
package com.tencent.qpaint.element;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Handler;

import com.tencent.qpaint.QPaintView;
import com.tencent.qpaint.ShapeTransform;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Brush extends BaseShape {

	private final int mode;
	// 原始路径
	List sourcePaths;
	// 原始点坐标
	List points;
	// 变换后path
	List drawnPaths;
	ShapeTransform transform;
	boolean closed;
	boolean ended;
	Handler handler;
	/**
	 * The paint strokes are drawn with: paint's color and alpha, but a width scaled by
	 * transform.scale.
	 */
	private Paint cachePaint;
	/**
	 * Delay in milliseconds before message 0 is handled.
	 */
	static final long END_DELAY = 1000;

	public Brush(QPaintView view, Context context) {
		super(view, context);
		this.mode = 0;
		this.transform = new ShapeTransform();
		this.sourcePaths = new ArrayList();
		this.points = new ArrayList();
		this.drawnPaths = new ArrayList();
		this.closed = false;
		this.ended = false;
		handler = new BrushHandler(this);
		// super has already called setView and setupListener before the fields above were set;
		// cachePaint is rebuilt below after the bevel join.
		this.context = context;
		paint.setStrokeJoin(Paint.Join.BEVEL);
		cachePaint = new Paint(paint);
	}

	/**
	 * The doodle setting MainActivity builds; it is the brush drawn into once QPaintView has given
	 * it the view through setView. mode is QPaintView.MosaicTypeDoodle.
	 */
	public Brush(float width, int color, int alpha, int mode) {
		// No view is attached and no listener set up; closed and ended keep their default false.
		super(width, color, alpha);
		this.mode = mode;
		this.transform = new ShapeTransform();
		this.sourcePaths = new ArrayList();
		this.points = new ArrayList();
		this.drawnPaths = new ArrayList();
		handler = new BrushHandler(this);
		cachePaint = new Paint(paint);
	}

	@Override
	public void setView(QPaintView view, Context context) {
		// The base setView resets the join to round; bevel is put back and cachePaint rebuilt from
		// paint, so the setting's width, color and alpha carry over.
		super.setView(view, context);
		paint.setStrokeJoin(Paint.Join.BEVEL);
		cachePaint = new Paint(paint);
	}

	/**
	 * Starts a stroke at (x, y). Taking back message 0 keeps the brush open, so the stroke joins
	 * the strokes drawn before it. While drawing the matrix is identity, so the drawn path is the
	 * source path itself.
	 */
	public void startStroke(float x, float y) {
		handler.removeMessages(0);
		Path path = new Path();
		path.moveTo(x, y);
		sourcePaths.add(path);
		// The same Path object goes in both lists, so lineTo calls from addPoint show in
		// drawnPaths until a transform rebuilds that list.
		drawnPaths.add(path);
		List stroke = new ArrayList();
		stroke.add(new PointF(x, y));
		points.add(stroke);
	}

	/**
	 * Extends the last stroke; startStroke has to come first, since with empty lists get(-1)
	 * throws.
	 */
	public void addPoint(float x, float y) {
		((Path) sourcePaths.get(sourcePaths.size() - 1)).lineTo(x, y);
		((List) points.get(points.size() - 1)).add(new PointF(x, y));
	}

	/**
	 * Fits the outline around all strokes, half the stroke width outside them, and queues message
	 * 0, which ends the brush unless another stroke starts within END_DELAY ms.
	 */
	public void endStroke() {
		RectF bounds = getBounds();
		float half = paint.getStrokeWidth() / 2;
		// Example: points spanning (20,30) to (120,80) with stroke width 10 reset the transform to
		// (15,25)-(125,85).
		bounds.inset(-half, -half);
		transform.resetTo(bounds);
		handler.sendEmptyMessageDelayed(0, END_DELAY);
	}

	/**
	 * Ends the brush at once, for a caller that has added it to the layer itself: message 0 is
	 * taken back, so the brush is not added a second time.
	 */
	public void end() {
		ended = true;
		handler.removeMessages(0);
	}

	/**
	 * Repaints the view with this brush, the view's current effect, over the picture and layer.
	 */
	public void redraw() {
		view.redraw(false);
	}

	@Override
	public RectF getBounds() {
		// Bounds are in transformed coordinates, since each point goes through transform.matrix.
		// With no points the rectangle stays inverted, left 10000 and right -10000.
		RectF bounds = new RectF();
		float minx = 10000;
		float maxx = -10000;
		float miny = 10000;
		float maxy = -10000;
		Iterator iterator = points.iterator();
		while (iterator.hasNext()) {
			List stroke = (List) iterator.next();
			Iterator pointIterator = stroke.iterator();
			while (pointIterator.hasNext()) {
				PointF pnt = (PointF) pointIterator.next();
				float[] values = { pnt.x, pnt.y };
				transform.matrix.mapPoints(values);
				if (minx > values[0]) {
					minx = values[0];
				}
				if (maxx < values[0]) {
					maxx = values[0];
				}
				if (miny > values[1]) {
					miny = values[1];
				}
				if (maxy < values[1]) {
					maxy = values[1];
				}
			}
		}
		bounds.left = minx;
		bounds.right = maxx;
		bounds.top = miny;
		bounds.bottom = maxy;
		return bounds;
	}

	public boolean isClosed() {
		return closed;
	}

	@Override
	public boolean hitTest(float x, float y) {
		// Only the scale anchor drawn in draw is hit; entries 4 and 5 of mappedCorners are its x
		// and y.
		float dx = x - (transform.mappedCorners[4]);
		float dy = y - (transform.mappedCorners[5]);
		return (Math.sqrt(dx * dx + dy * dy) < touchRadius);
	}

	/**
	 * sourcePaths共享引用，其余属性深拷贝
	 */
	@Override
	public BaseShape copy() {
		// Building the copy runs setupListener, which points the view's listener at the copy's
		// BrushListener.
		Brush copy = new Brush(view, context);
		copyTo(copy);
		copy.transform = new ShapeTransform(transform);
		copy.sourcePaths = this.sourcePaths;

		// 深拷贝
		copy.points = new ArrayList();
		Iterator iterator = points.iterator();
		while (iterator.hasNext()) {
			List stroke = (List) iterator.next();
			List strokeCopy = new ArrayList();
			Iterator pointIterator = stroke.iterator();
			while (pointIterator.hasNext()) {
				PointF pnt = (PointF) pointIterator.next();
				strokeCopy.add(new PointF(pnt.x, pnt.y));
			}
			copy.points.add(strokeCopy);
		}
		Iterator pathIterator = drawnPaths.iterator();
		while (pathIterator.hasNext()) {
			Path path = (Path) pathIterator.next();
			copy.drawnPaths.add(new Path(path));
		}

		copy.cachePaint = new Paint(cachePaint);
		copy.closed = closed;
		copy.ended = ended;
		return copy;
	}

	@Override
	public void setThickness(float thickness) {
		paint.setStrokeWidth(thickness);
		// For example scale 2 and thickness 10 give a drawn width of 20.
		cachePaint.setStrokeWidth(transform.scale * thickness);
	}

	@Override
	public void setColor(int color) {
		super.setColor(color);
		cachePaint.setColor(color);
	}

	@Override
	public void translate(float dx, float dy) {
		transform.translate(dx, dy);

		// 对两个平行List做相同的操作
		drawnPaths.clear();
		// Each source path is mapped through the whole matrix, so drawnPaths always equals
		// sourcePaths under the current matrix.
		Iterator iterator = sourcePaths.iterator();
		while (iterator.hasNext()) {
			Path pth = (Path) iterator.next();
			Path transformedPath = new Path();
			pth.transform(transform.matrix, transformedPath);
			drawnPaths.add(transformedPath);
		}
	}

	@Override
	public void scale(float scale) {
		transform.scaleAroundCenter(scale);

		drawnPaths.clear();
		Iterator iterator = sourcePaths.iterator();
		while (iterator.hasNext()) {
			Path pth = (Path) iterator.next();
			Path transformedPath = new Path();
			pth.transform(transform.matrix, transformedPath);
			drawnPaths.add(transformedPath);
		}
		// Keeps the drawn width in step with the new scale, as setThickness does.
		cachePaint.setStrokeWidth(paint.getStrokeWidth() * transform.scale);
	}

	@Override
	public void rotate(float angle) {
		transform.rotateAroundCenter(angle);

		// 对两个平行List做相同的操作
		drawnPaths.clear();
		Iterator iterator = sourcePaths.iterator();
		while (iterator.hasNext()) {
			Path pth = (Path) iterator.next();
			Path transformedPath = new Path();
			pth.transform(transform.matrix, transformedPath);
			drawnPaths.add(transformedPath);
		}
	}

	@Override
	public void draw(Canvas c) {
		if (transform != null) {
			for (Iterator i = drawnPaths.iterator(); i.hasNext();) {
				c.drawPath((Path) i.next(), cachePaint);
			}
			if (selected) {
				c.drawPath(transform.outline, handlePaint);
				if (!hideHandles) {
					// scale anchor
					c.drawCircle(transform.mappedCorners[4], transform.mappedCorners[5], touchRadius / 2f, handleFillPaint);
				}
			}
		}
	}

	@Override
	public void setupListener() {
		listener = new BrushListener(this);
		view.setListener(listener);
	}

	@Override
	public boolean isInside(int x, int y) {
		RectF bounds = new RectF(0, 0, view.getWidth(), view.getHeight());
		// computeBounds replaces the view-sized rectangle with the outline's bounds, which clip
		// the region; the test covers the whole outline, not just the strokes.
		transform.outline.computeBounds(bounds, true);
		Region r = new Region();
		r.setPath(transform.outline, new Region((int) bounds.left, (int) bounds.top, (int) bounds.right, (int) bounds.bottom));
		return r.contains(x, y);
	}

	@Override
	public boolean containsPoint(int x, int y) {
		// delta is half the stroke width, at least 10, in source units.
		float lineWidth = paint.getStrokeWidth() / 2;
		if (lineWidth < 10) {
			lineWidth = 10;
		}
		Matrix matrix = new Matrix();
		// The touch point is mapped back through the inverse matrix into source coordinates, where
		// points are stored, then cut to ints.
		transform.matrix.invert(matrix);
		float[] xy = new float[] { x, y };
		matrix.mapPoints(xy);
		x = (int) xy[0];
		y = (int) xy[1];

		// Single-point strokes are skipped, since they have no segment.
		Iterator p = points.iterator();
		while (p.hasNext()) {
			List pl = (List) p.next();
			if (pl.size() > 1) {
				Iterator ip = pl.iterator();
				PointF pnt1 = (PointF) ip.next();
				for (; ip.hasNext();) {
					PointF pnt2 = (PointF) ip.next();
					if (isNearSegment(x, y, pnt1, pnt2, lineWidth)) {
						return true;
					}
					pnt1 = pnt2;
				}
			}
		}
		return false;
	}

	// is drawing/modifying
	public boolean isDrawing() {
		// True only while message 0 is still queued and end has not been called.
		return !ended && handler.hasMessages(0);
	}

	/**
	 * Tests the segment's bounding box grown by delta on each side, not the distance to the line:
	 * (0,0)-(100,0) with delta 10 takes x in (-10,110) and y in (-10,10), so (50,5) hits; a
	 * diagonal segment accepts its whole box.
	 */
	private boolean isNearSegment(int x, int y, PointF point1, PointF point2, float delta) {
		float left, right, top, bottom;
		if (point1.x < point2.x) {
			left = point1.x - delta;
			right = point2.x + delta;
		} else {
			left = point2.x - delta;
			right = point1.x + delta;
		}
		if (point1.y < point2.y) {
			top = point1.y - delta;
			bottom = point2.y + delta;
		} else {
			top = point2.y - delta;
			bottom = point1.y + delta;
		}

		return x > left && x < right && y > top && y < bottom;
	}

	@Override
	public PointF getCenter() {
		// A new PointF, so callers can't change transform.center through it.
		return new PointF(transform.center.x, transform.center.y);
	}

	@Override
	public void onZoom(float widthChange) {
		// Only the transform is adjusted; drawnPaths and cachePaint stay as they are.
		this.transform.inflate(widthChange / 2f);
	}

	@Override
	public void setAlpha(int alpha) {
		super.setAlpha(alpha);
		// Only the alpha is copied, so the scaled stroke width stays.
		cachePaint.setAlpha(paint.getAlpha());
	}
}
