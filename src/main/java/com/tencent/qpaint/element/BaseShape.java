package com.tencent.qpaint.element;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import com.tencent.qpaint.QPaintView;
import com.tencent.qpaint.TouchListener;
import com.tencent.qpaint.util.BitmapUtil;

/**
 * Base of all board elements. The constructor calls setView and setupListener, so subclass
 * overrides run before the subclass constructor body has set its own fields. A BaseShape built
 * through (width, color, alpha) is no element but a tool setting.
 */
public class BaseShape {

	protected TouchListener listener;
	protected Context context;
	protected Paint paint;
	protected Paint handlePaint;
	protected Paint handleFillPaint;
	public QPaintView view;
	protected boolean selected;
	protected boolean hideHandles;
	protected boolean hidden;
	public boolean locked;

	/**
	 * Static and shared by all shapes; each new shape resets it to 18 dp for its own context.
	 */
	protected static float touchRadius;

	// stroke size
	public static float SIZE_SMALL;
	public static float SIZE_MEDIUM;
	public static float SIZE_LARGE;
	public static float SIZE_XLARGE;
	public static float SIZE_XXLARGE;

	// stroke color
	static public int COLOR_CRIMSON = 0xFFFF0F0F;
	static public int COLOR_YELLOW = 0xFFFFFF4F;
	static public int COLOR_BLUE = 0xFF4F80FF;
	static public int COLOR_GREEN = 0xFF54F354;
	static public int COLOR_WHITE = 0xFFFFFFFF;
	static public int COLOR_BLACK = 0xFF000000;
	static public int COLOR_GRAY = 0xFFD7D7D7;
	static public int COLOR_RED = 0xFFFF0000;

	// alpha value
	static public int ALPHA_HALF = 128;
	static public int ALPHA_OPAQUE = 255;

	// tool types, each equal to its MainActivity.MSG_* code
	public static final int TYPE_ARROW = 0;
	public static final int TYPE_MOSAIC = 1;
	public static final int TYPE_OVAL_HOLLOW = 2;
	public static final int TYPE_OVAL = 3;
	public static final int TYPE_RECT_HOLLOW = 4;
	public static final int TYPE_RECT = 5;
	public static final int TYPE_DOODLE = 6;
	public static final int TYPE_TEXT = 7;
	public static final int TYPE_CROP = 10;
	public static final int TYPE_LINE = 11;
	public static final int TYPE_MOSAIC_DOODLE = 13;
	public static final int TYPE_MOSAIC_RECT = 14;

	public BaseShape(QPaintView view, Context context) {
		this.paint = new Paint();
		setView(view, context);
		setupListener();
	}

	/**
	 * The setting MainActivity builds for the next element: width, color and alpha, no view. Only
	 * a Brush setting is drawn into, once QPaintView gives it a view through setView.
	 */
	public BaseShape(float width, int color, int alpha) {
		this.paint = new Paint();
		paint.setStrokeWidth(width);
		paint.setColor(color);
		paint.setAlpha(alpha);
	}

	/**
	 * Joins the shape to the view it is drawn on and sets up the paints; width, color and alpha of
	 * paint are kept.
	 */
	public void setView(QPaintView view, Context context) {
		this.handlePaint = new Paint();
		this.handleFillPaint = new Paint();
		this.view = view;
		this.selected = false;
		this.context = context;
		this.hideHandles = false;
		this.hidden = false;
		touchRadius = BitmapUtil.dipToPx(context, 18f);

		paint.setShader(null); // 清空之前的效果
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setAntiAlias(true);
		paint.setDither(true);

		handlePaint.setColor(0xFF00FFFF);
		handlePaint.setStrokeWidth(BitmapUtil.dipToPx(context, 1f));
		// Arrow gets filled handles, all other shapes stroked outlines.
		if (this instanceof Arrow) {
			handlePaint.setStyle(Paint.Style.FILL);
		} else {
			handlePaint.setStyle(Paint.Style.STROKE);
		}

		handleFillPaint.setColor(0xFF00FFFF);
		handleFillPaint.setStyle(Paint.Style.FILL);
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isSelected() {
		return selected;
	}

	// A tool setting is never drawn or hit, nor is a mosaic hit; the other elements override these.
	public boolean hitTest(float px, float py) {
		return false;
	}

	public void setHideHandles(boolean hide) {
		this.hideHandles = hide;
	}

	/**
	 * Shapes that don't override this return null.
	 */
	public BaseShape copy() {
		return null;
	}

	// 针对有明显中心点的Shape, 返回中心点，否则返回null
	public PointF getCenter() {
		return null;
	}

	public void translate(float dx, float dy) {
	}

	public void scale(float scale) {
	}

	public void rotate(float angle) {
	}

	public RectF getBounds() {
		return null;
	}

	public void onZoom(float widthChange) {
	}

	// override by subshape and paint itself
	public void draw(Canvas c) {
	}

	public boolean containsPoint(int x, int y) {
		return false;
	}

	// paint thickness
	public void setThickness(float thickness) {
		paint.setStrokeWidth(thickness);
	}

	public boolean isInside(int x, int y) {
		return false;
	}

	public void setupListener() {
	}

	/**
	 * Paints are copied so the copy can be restyled on its own; context and view stay shared.
	 */
	public void copyTo(BaseShape other) {
		other.context = context;
		other.view = view;
		other.paint = new Paint(paint);
		other.handlePaint = new Paint(handlePaint);
		other.handleFillPaint = new Paint(handleFillPaint);
		other.selected = selected;
		other.hideHandles = hideHandles;
		other.locked = locked;
		other.hidden = hidden;
	}

	public void setColor(int color) {
		paint.setColor(color);
	}

	public int getColor() {
		return paint.getColor();
	}

	/**
	 * Only paint is changed; subclasses that keep their own paints must update them.
	 */
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
	}

	public int getAlpha() {
		return paint.getAlpha();
	}

	public float getStrokeWidth() {
		return paint.getStrokeWidth();
	}

}
