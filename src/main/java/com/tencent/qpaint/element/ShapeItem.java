/*
 * Models one editable shape (a line, or a filled or hollow rectangle or oval) on the paint view. A
 * line is held as two endpoints. Rectangles and ovals are held as an unrotated bounds box plus an
 * angle applied around its center when drawn. Their hit tests turn the touch point back by that
 * angle, then compare it with bounds or with handleBounds. handleBounds is bounds widened by half
 * the stroke, refreshed by translate, normalizeBounds, setThickness and onZoom. resizeBy makes
 * draw pivot at the top-left corner. applyRotation later shifts bounds so the return to the center
 * pivot leaves the shape where it was.
 */
package com.tencent.qpaint.element;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.photomark.paint.jing.R;
import com.tencent.qpaint.QPaintView;
import com.tencent.qpaint.util.BitmapUtil;

public class ShapeItem extends BaseShape
{
  /**
   * Endpoints of a line shape; only the line code paths read them, while rectangles and ovals use
   * bounds.
   */
  float startX;
  float startY;
  float endX;
  float endY;
  /**
   * Unrotated box of a rectangle or oval in view coordinates; rotation is applied to it only when
   * drawing and undone on touch points during hit tests.
   */
  RectF bounds = new RectF();
  private ShapeType shapeType;
  /**
   * Paint the shape is actually drawn with; it starts as a copy of paint, and thickness and color
   * changes are written to both.
   */
  private Paint strokePaint;
  /**
   * 按描边宽度的一半外扩后的选中框
   */
  private RectF handleBounds = new RectF();
  /**
   * Accumulated angle in degrees as passed to Canvas.rotate, so positive values turn the shape
   * clockwise on screen.
   */
  private float rotation = 0;
  /**
   * Set by resizeBy and cleared by applyRotation or rotate; while set, draw pivots around the
   * top-left corner instead of the center.
   */
  private boolean rotating = false;
  /**
   * Shared by all instances and reloaded by every constructor.
   */
  private static Rect rotateIconBounds;
  private static Bitmap rotateIcon;

  public boolean isLine() {
    return shapeType == ShapeType.line;
  }

  public ShapeItem(QPaintView view, ShapeType shapeType, Context context) {
    super(view, context);
    this.shapeType = shapeType;
    rotateIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.btn_rotate);
    rotateIconBounds = new Rect(0, 0, rotateIcon.getWidth(), rotateIcon.getHeight());
    // Filled rect and oval get FILL before strokePaint is copied below, so the copy inherits that
    // style.
    if ((this.shapeType == ShapeType.oval) || (this.shapeType == ShapeType.rect)) {
      this.paint.setStyle(Paint.Style.FILL);
    }
    this.strokePaint = new Paint(this.paint);
  }

  @Override
  public RectF getBounds() {
    // Returns a new rectangle on each call, so callers may modify it without affecting the shape.
    RectF rect = new RectF();
    Matrix matrix;
    // A line's box is the min and max of its endpoints, ignoring stroke width.
    if (this.shapeType == ShapeType.line) {
      if (this.startX < this.endX) {
        rect.left = this.startX;
        rect.right = this.endX;
      } else {
        rect.left = this.endX;
        rect.right = this.startX;
      }
      if (this.startY < this.endY) {
        rect.top = this.startY;
        rect.bottom = this.endY;
      } else {
        rect.top = this.endY;
        rect.bottom = this.startY;
      }
    } else {
      // Takes the axis-aligned envelope of the rotated corners. For a box turned about its own
      // center, minus and plus the angle give the same envelope, e.g. 100x50 at 90 degrees yields
      // 50x100 with the same center.
      matrix = new Matrix();
      matrix.setRotate(-this.rotation, this.bounds.centerX(), this.bounds.centerY());
      matrix.mapRect(rect, this.bounds);
    }
    return rect;
  }

  @Override
  public BaseShape copy() {
    // The constructor reloads the shared rotate icon, and rotating is not copied so it starts
    // false; each RectF and Paint is duplicated so edits to the copy leave the original alone.
    ShapeItem item = new ShapeItem(this.view, this.shapeType, this.context);
    super.copyTo(item);
    item.shapeType = this.shapeType;
    item.startX = this.startX;
    item.startY = this.startY;
    item.endX = this.endX;
    item.endY = this.endY;
    item.bounds = new RectF(this.bounds);
    item.strokePaint = new Paint(this.strokePaint);
    item.rotation = this.rotation;
    item.handleBounds = new RectF(this.handleBounds);
    return item;
  }

  @Override
  public void translate(float dx, float dy) {
    // Lines move both endpoints; bounds and handleBounds stay where they are.
    if (isLine()) {
      this.startX += dx;
      this.startY += dy;
      this.endX += dx;
      this.endY += dy;
    } else {
      this.bounds.left += dx;
      this.bounds.right += dx;
      this.bounds.top += dy;
      this.bounds.bottom += dy;
      // handleBounds is derived from bounds and has to follow it.
      this.updateHandleBounds();
    }
  }

  /**
   * 增量
   * @param degrees
   */
  @Override
  public void rotate(float degrees) {
    // Clearing the flag switches draw back to the center pivot without moving bounds;
    // applyRotation, which does move them, does nothing once it is cleared.
    this.rotating = false;
    this.rotation += degrees;
  }

  /**
   * Moves bounds by the shift of the center under minus the angle about the top-left corner,
   * turned forward by the angle. At rotation 0 nothing moves; at 90 with bounds (0,0,100,50) the
   * center (50,25) goes to (25,-50), the offset (-25,-75) turns to (75,-25), and bounds move by
   * that.
   */
  public void alignRotationCenter() {
    float[] center = new float[2];
    center[0] = this.bounds.centerX();
    center[1] = this.bounds.centerY();
    float[] rotatedCenter = new float[2];
    Matrix matrix = new Matrix();
    matrix.setRotate(-this.rotation, this.bounds.left, this.bounds.top);
    matrix.mapPoints(rotatedCenter, center);
    float[] offset = new float[2];
    offset[0] = (rotatedCenter[0] - center[0]);
    offset[1] = (rotatedCenter[1] - center[1]);
    Matrix unrotate = new Matrix();
    unrotate.setRotate(this.rotation);
    unrotate.mapPoints(offset);
    this.translate(offset[0], offset[1]);
  }

  /**
   * 将绕左上角的旋转换算为绕中心的旋转
   */
  public void applyRotation() {
    // The corner-pivoted drawing puts the center at its image rotated about the top-left corner;
    // shifting bounds by that displacement makes the center-pivoted drawing coincide. At 90
    // degrees, bounds (0,0,100,50) send center (50,25) to (-25,50), so bounds become
    // (-75,25,25,75).
    if (this.rotating) {
      float[] center = new float[2];
      center[0] = this.bounds.centerX();
      center[1] = this.bounds.centerY();
      float[] rotatedCenter = new float[2];
      Matrix matrix = new Matrix();
      // setScale(1,1) resets the matrix to identity, so postRotate yields a pure rotation about
      // the corner.
      matrix.setScale(1.0F, 1.0F);
      matrix.postRotate(this.rotation, this.bounds.left, this.bounds.top);
      matrix.mapPoints(rotatedCenter, center);
      this.translate(rotatedCenter[0] - center[0], rotatedCenter[1] - center[1]);
      this.rotating = false;
    }
  }

  /**
   * Swaps edges that a drag has pushed past each other, e.g. left 100 and right 80 become left 80
   * and right 100, then refreshes handleBounds to match.
   */
  private void normalizeBounds() {
    float left;
    float right;
    if (this.bounds.left < this.bounds.right) {
      left = this.bounds.left;
      right = this.bounds.right;
    } else {
      left = this.bounds.right;
      right = this.bounds.left;
    }
    float top;
    float bottom;
    if (this.bounds.top < this.bounds.bottom) {
      top = this.bounds.top;
      bottom = this.bounds.bottom;
    } else {
      top = this.bounds.bottom;
      bottom = this.bounds.top;
    }
    this.bounds.left = left;
    this.bounds.right = right;
    this.bounds.top = top;
    this.bounds.bottom = bottom;
    updateHandleBounds();
  }

  public void resizeBy(float dx, float dy) {
    // Pivoting at the top-left corner keeps that corner fixed on screen while right and bottom
    // move.
    this.rotating = true;
    Matrix matrix = new Matrix();
    // Turns the screen-space drag into the shape's own axes: at rotation 90, a drag of (0,10) maps
    // to (10,0) and widens the shape, whose width runs downward on screen.
    matrix.setRotate(-this.rotation);
    float[] delta = new float[2];
    delta[0] = dx;
    delta[1] = dy;
    matrix.mapPoints(delta);
    this.bounds.right += delta[0];
    this.bounds.bottom += delta[1];
    // A drag past the opposite edge flips the box; normalizeBounds puts the edges back in order.
    this.normalizeBounds();
  }

  /**
   * Only endpoints change; getBounds derives a line's box from them on demand.
   */
  public void moveStartPoint(float dx, float dy) {
    this.startX += dx;
    this.startY += dy;
  }

  public void moveEndPoint(float dx, float dy) {
    this.endX += dx;
    this.endY += dy;
  }

  @Override
  public boolean hitTest(float x, float y) {
    // Only handles count: a line's two endpoints, or the rotate icon at the top-right and the
    // resize dot at the bottom-right that draw places on those corners.
    if (isLine()) {
      if (isNearStartPoint(x, y) || isNearEndPoint(x, y)) {
        return true;
      }
    } else {
      if (isNearTopRightHandle(x, y)) {
        return true;
      }
      if (isNearBottomRightHandle(x, y)) {
        return true;
      }
    }
    return false;
  }

  public boolean isNearBottomRightHandle(float x, float y) {
    // Undoes the rotation about the center so the touch can be compared with the unrotated corner;
    // the center pivot is used even while rotating is set.
    Matrix matrix = new Matrix();
    matrix.setRotate(-this.rotation, this.bounds.centerX(), this.bounds.centerY());
    float[] point = new float[2];
    point[0] = x;
    point[1] = y;
    matrix.mapPoints(point);
    float dx = point[0] - this.handleBounds.right;
    float dy = point[1] - this.handleBounds.bottom;
    return Math.sqrt(dx * dx + dy * dy) < this.touchRadius;
  }

  public boolean isNearTopRightHandle(float x, float y) {
    Matrix matrix = new Matrix();
    matrix.setRotate(-this.rotation, this.bounds.centerX(), this.bounds.centerY());
    float[] point = new float[2];
    point[0] = x;
    point[1] = y;
    matrix.mapPoints(point);
    float dx = point[0] - this.handleBounds.right;
    float dy = point[1] - this.handleBounds.top;
    return Math.sqrt(dx * dx + dy * dy) < this.touchRadius;
  }

  public boolean isNearStartPoint(float x, float y) {
    // Lines carry no rotation, so raw distance to the endpoint is enough.
    float dx = x - this.startX;
    float dy = y - this.startY;
    double distance = Math.sqrt(dx * dx + dy * dy);
    return distance < this.touchRadius;
  }

  public boolean isNearEndPoint(float x, float y) {
    float dx = x - this.endX;
    float dy = y - this.endY;
    double distance = Math.sqrt(dx * dx + dy * dy);
    return distance < this.touchRadius;
  }

  @Override
  public void setThickness(float thickness) {
    // handleBounds depends on stroke width, so it is refreshed after both paints change.
    this.paint.setStrokeWidth(thickness);
    this.strokePaint.setStrokeWidth(thickness);
    updateHandleBounds();
  }

  @Override
  public void setColor(int color) {
    super.setColor(color);
    // draw uses strokePaint, so the color has to reach it too.
    this.strokePaint.setColor(color);
  }

  @Override
  public void setAlpha(int alpha) {
    super.setAlpha(alpha);
    // Rebuilds strokePaint from paint so the new alpha reaches drawing; this also takes paint's
    // current stroke width and color.
    this.strokePaint = new Paint(this.paint);
  }

  @Override
  public void draw(Canvas canvas) {
    // Lines are drawn unrotated, with a dot of radius touchRadius/2 at each endpoint while
    // selected with handles shown.
    if (this.shapeType == ShapeType.line) {
      canvas.drawLine(this.startX, this.startY, this.endX, this.endY, this.strokePaint);
      if (this.selected && !this.hideHandles) {
        canvas.drawCircle(this.startX, this.startY, touchRadius / 2.0F, handleFillPaint);
        canvas.drawCircle(this.endX, this.endY, touchRadius / 2.0F, handleFillPaint);
      }
    } else {
      // save and restore keep the rotation from leaking into whatever is drawn next on the same
      // canvas.
      canvas.save();
      // The pivot follows rotating: the top-left corner during a resize, the center otherwise.
      if (this.rotating) {
        canvas.rotate(this.rotation, this.bounds.left, this.bounds.top);
      } else {
        canvas.rotate(this.rotation, this.bounds.centerX(), this.bounds.centerY());
      }
      switch (shapeType) {
        // Lines never reach this switch; any other type draws nothing here.
        default:
          break;
        case oval:
          canvas.drawOval(this.bounds, this.strokePaint);
          // The frame shows even with hideHandles set; only the resize dot and the rotate icon are
          // hidden, the icon being a 2*touchRadius square centered on the top-right corner.
          if (this.selected) {
            canvas.drawRect(this.handleBounds, this.handlePaint);
            if (!this.hideHandles) {
              canvas.drawCircle(this.handleBounds.right, this.handleBounds.bottom, this.touchRadius / 2.0F, this.handleFillPaint);
              RectF iconRect = new RectF(this.handleBounds.right - this.touchRadius, this.handleBounds.top - this.touchRadius, this.handleBounds.right + this.touchRadius, this.handleBounds.top + this.touchRadius);
              canvas.drawBitmap(rotateIcon, rotateIconBounds, iconRect, null);
            }
          }
          break;
        case oval_hollow:
          canvas.drawOval(this.bounds, this.strokePaint);
          if (this.selected) {
            canvas.drawRect(this.handleBounds, this.handlePaint);
            if (!this.hideHandles) {
              canvas.drawCircle(this.handleBounds.right, this.handleBounds.bottom, this.touchRadius / 2.0F, this.handleFillPaint);
              RectF iconRect = new RectF(this.handleBounds.right - this.touchRadius, this.handleBounds.top - this.touchRadius, this.handleBounds.right + this.touchRadius, this.handleBounds.top + this.touchRadius);
              canvas.drawBitmap(rotateIcon, rotateIconBounds, iconRect, null);
            }
          }
          break;
        // A filled rect frames and places handles on bounds itself, which equals its handleBounds
        // because updateHandleBounds adds no stroke margin for it.
        case rect:
          canvas.drawRect(this.bounds, this.strokePaint);
          if (this.selected) {
            canvas.drawRect(this.bounds, this.handlePaint);
            if (!this.hideHandles) {
              canvas.drawCircle(this.bounds.right, this.bounds.bottom, this.touchRadius / 2.0F, this.handleFillPaint);
              RectF iconRect = new RectF(this.bounds.right - this.touchRadius, this.bounds.top - this.touchRadius, this.bounds.right + this.touchRadius, this.bounds.top + this.touchRadius);
              canvas.drawBitmap(rotateIcon, rotateIconBounds, iconRect, null);
            }
          }
          break;
        case rect_hollow:
          canvas.drawRect(this.bounds, this.strokePaint);
          if (this.selected) {
            canvas.drawRect(this.handleBounds, this.handlePaint);
            if (!this.hideHandles) {
              canvas.drawCircle(this.handleBounds.right, this.handleBounds.bottom, this.touchRadius / 2.0F, this.handleFillPaint);
              RectF iconRect = new RectF(this.handleBounds.right - this.touchRadius, this.handleBounds.top - this.touchRadius, this.handleBounds.right + this.touchRadius, this.handleBounds.top + this.touchRadius);
              canvas.drawBitmap(rotateIcon, rotateIconBounds, iconRect, null);
            }
          }
          break;
      }
      canvas.restore();
    }
  }

  @Override
  public void setupListener() {
    // Gives the view a new ShapeListener tied to this item.
    this.listener = new ShapeListener(this);
    this.view.setListener(this.listener);
  }

  @Override
  public boolean containsPoint(int x, int y) {
    // Touch tolerance is half the stroke width, but never less than 10 dp.
    float tolerance = this.strokePaint.getStrokeWidth() / 2.0F;
    if (tolerance < BitmapUtil.dpToPx(this.context, 10.0F)) {
      tolerance = BitmapUtil.dpToPx(this.context, 10.0F);
    }
    // The touch point is turned back into the unrotated frame; offsetX and offsetY are its
    // position relative to the center there.
    Matrix matrix = new Matrix();
    matrix.setRotate(-this.rotation, this.bounds.centerX(), this.bounds.centerY());
    float[] point = new float[2];
    point[0] = x;
    point[1] = y;
    matrix.mapPoints(point);
    float halfWidth = this.bounds.width() / 2.0F;
    float halfHeight = this.bounds.height() / 2.0F;
    float offsetX = point[0] - this.bounds.centerX();
    float offsetY = point[1] - this.bounds.centerY();
    switch (this.shapeType) {
      // Example: bounds (0,0,100,100) with tolerance 10 accept (5,50) but reject (50,50), which
      // lies inside (10,10,90,90).
      case rect_hollow:
        // 在外扩框内且不在内缩框内，即落在边框上
        if (point[0] > this.bounds.left - tolerance && point[0] < this.bounds.right + tolerance
            && point[1] > this.bounds.top - tolerance && point[1] < this.bounds.bottom + tolerance
            && (!(point[0] > this.bounds.left + tolerance) || !(point[0] < this.bounds.right - tolerance)
            || !(point[1] > this.bounds.top + tolerance) || !(point[1] < this.bounds.bottom - tolerance))) {
          return true;
        }
        break;
      // Any point within tolerance of handleBounds counts, interior included.
      case rect:
        if ((point[0] > this.handleBounds.left - tolerance) && (point[0] < this.handleBounds.right + tolerance) && (point[1] > this.handleBounds.top - tolerance) && (point[1] < tolerance + this.handleBounds.bottom))
        {
          return true;
        }
        break;
      case oval_hollow:
      {
        float innerRadiusX = halfWidth - tolerance;
        float innerRadiusY = halfHeight - tolerance;
        float outerRadiusX = halfWidth + tolerance;
        float outerRadiusY = tolerance + halfHeight;
        // This is x²/a² + y²/b² < 1 multiplied through by a², so a is never a divisor. On a shape
        // thinner than 2*tolerance the inner ellipse is empty, so all of the outer one counts.
        if (offsetY * offsetY * (outerRadiusX * outerRadiusX) / (outerRadiusY * outerRadiusY) + offsetX * offsetX < outerRadiusX * outerRadiusX
            && (innerRadiusX <= 0 || innerRadiusY <= 0
            || offsetX * offsetX + offsetY * offsetY * (innerRadiusX * innerRadiusX) / (innerRadiusY * innerRadiusY) > innerRadiusX * innerRadiusX)) {
          return true;
        }
        break;
      }
      // Example: a 100x60 oval with tolerance 10 gets radii 60 and 40; a point 35 below the center
      // gives 35*35*3600/1600 = 2756.25, under 3600, so it hits.
      case oval:
      {
        float radiusX = halfWidth + tolerance;
        float radiusY = tolerance + halfHeight;
        if (offsetY * offsetY * (radiusX * radiusX) / (radiusY * radiusY) + offsetX * offsetX < radiusX * radiusX)
        {
          return true;
        }
        break;
      }
      case line:
        // Lines ignore rotation, so the raw touch point is tested rather than the mapped one.
        if (isPointNearSegment(x, y, tolerance)) {
          return true;
        }
        break;
      default:
        break;
    }
    return false;
  }

  @Override
  public boolean isInside(int x, int y) {
    // Unlike containsPoint, every rectangle and oval, hollow or not, accepts its whole interior,
    // tested strictly against handleBounds with no tolerance.
    switch (shapeType) {
      case rect_hollow:
      case rect:
      case oval_hollow:
      case oval:
      {
        Matrix matrix = new Matrix();
        matrix.setRotate(-this.rotation, this.bounds.centerX(), this.bounds.centerY());
        float[] point = new float[2];
        point[0] = x;
        point[1] = y;
        matrix.mapPoints(point);
        if (point[0] > this.handleBounds.left && point[0] < this.handleBounds.right
            && point[1] > this.handleBounds.top && point[1] < this.handleBounds.bottom) {
          return true;
        }
        break;
      }
      case line:
      {
        // Same tolerance as containsPoint: half the stroke width, at least 10 dp.
        float tolerance = this.strokePaint.getStrokeWidth() / 2.0F;
        if (isPointNearSegment(x, y, tolerance < BitmapUtil.dpToPx(this.context, 10.0F) ? BitmapUtil.dpToPx(this.context, 10.0F) : tolerance)) {
          return true;
        }
        break;
      }
      default:
        break;
    }
    return false;
  }

  /**
   * distance is the perpendicular distance to the line through both endpoints, the cross product
   * divided by the length. Both endpoint distances must stay under the length: for (0,0)-(100,0),
   * (50,5) is 5 away, while (105,0) fails being 105 from the start.
   */
  private boolean isPointNearSegment(float x, float y, float tolerance) {
    float segmentX = this.endX - this.startX;
    float segmentY = this.endY - this.startY;
    float relativeX = x - this.startX;
    float relativeY = y - this.startY;
    double length = Math.sqrt(segmentX * segmentX + segmentY * segmentY);
    double distance = Math.abs(segmentX * relativeY - segmentY * relativeX) / length;
    double toStart = Math.sqrt((x - this.startX) * (x - this.startX) + (y - this.startY) * (y - this.startY));
    double toEnd = Math.sqrt((x - this.endX) * (x - this.endX) + (y - this.endY) * (y - this.endY));
    return (distance < tolerance) && (toStart < length) && (toEnd < length);
  }

  /**
   * Example: a stroke width of 10 widens bounds by 5 on each side. Lines leave handleBounds
   * unchanged. A filled rect draws its handles on bounds itself, so its touch areas stay there.
   */
  final void updateHandleBounds() {
    float halfStroke = this.shapeType == ShapeType.rect ? 0 : this.strokePaint.getStrokeWidth() / 2.0F;
    switch (shapeType) {
      default:
        break;
      case rect_hollow:
      case rect:
      case oval_hollow:
      case oval:
        this.handleBounds.left = (this.bounds.left - halfStroke);
        this.handleBounds.top = (this.bounds.top - halfStroke);
        this.handleBounds.right = (halfStroke + this.bounds.right);
        this.handleBounds.bottom = (halfStroke + this.bounds.bottom);
        break;
    }
  }

  @Override
  public PointF getCenter() {
    // Center of bounds, the rotation pivot while rotating is clear; translate never moves bounds
    // for lines, so for them this does not follow the endpoints.
    return new PointF(this.bounds.centerX(), this.bounds.centerY());
  }

  @Override
  public void onZoom(float widthChange) {
    // widthChange is not used; only handleBounds is recomputed from the current stroke width.
    updateHandleBounds();
  }
}
