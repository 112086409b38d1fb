/*
 * Models a movable text label drawn on the paint view. The text is wrapped into lines inside
 * bounds, whose top sits one font ascent above centerY, the first line's baseline. draw writes
 * each line from bounds.left at successive baselines, with an outline halo or a translucent
 * background depending on the mode. setText has to run first, because recomputeMetrics reads the
 * text to set the glyph width, line height and font metrics that layoutLines and resizeBy use.
 * Touch tests use bounds widened by padding, with the mode icon and resize dot on its top-left and
 * bottom-right corners.
 */
package com.tencent.qpaint.element;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;

import com.photomark.paint.jing.R;
import com.tencent.qpaint.QPaintView;
import com.tencent.qpaint.util.BitmapUtil;

import java.util.ArrayList;
import java.util.List;

public class TextItem extends BaseShape
{
  /**
   * centerX is the horizontal middle that layoutLines centers a new box on; centerY is the
   * baseline of the first line.
   */
  private float centerX;
  private float centerY;
  /**
   * 10 dp gap between text and the selection frame and handles; it is also the background stroke
   * width, so the background reaches padding/2 beyond bounds with rounded corners.
   */
  private float padding;
  private RectF bounds = new RectF();
  /**
   * Drawn under the text only without a background; FILL_AND_STROKE at width 4 makes a halo wider
   * than the glyphs.
   */
  private Paint outlinePaint;
  private boolean editing;
  private Bitmap bgModeIcon;
  /**
   * Wrapped lines that draw renders; rebuilt by layoutLines and wrapLinesToWidth.
   */
  private List<String> lines = new ArrayList<>();
  private String text;
  private Paint backgroundPaint;
  /**
   * Height of one line, fontMetrics.bottom minus top.
   */
  private float lineHeight;
  /**
   * Width of the widest single character of text at the current size, used as the per-column
   * estimate.
   */
  private float charWidth;
  private TextBgMode bgMode;
  private Paint.FontMetrics fontMetrics;
  private static Bitmap textWhiteBgIcon;
  private static Bitmap textBlackBgIcon;
  private static Bitmap textNoBgIcon;
  private static int lightTextColor = -328966;
  private static int darkTextColor = -14606047;
  /**
   * Color chosen through setColor, kept so the no-background mode can restore it after
   * cycleBackground forced black or white.
   */
  private int textColor;

  @Override
  public RectF getBounds() {
    return this.bounds;
  }

  public TextItem(QPaintView view, Context context) {
    super(view, context);
    this.bgMode = TextBgMode.noBg;
    this.context = context;
    this.padding = BitmapUtil.dpToPx(this.context, 10.0F);
    // Clears whatever the base class configured on paint before setting a 20 dp text size.
    this.paint.reset();
    this.paint.setTextSize(BitmapUtil.dpToPx(context, 20.0F));
    this.paint.setStrokeWidth(2.0F);
    this.outlinePaint = new Paint();
    this.outlinePaint.reset();
    this.outlinePaint.setTextSize(BitmapUtil.dpToPx(context, 20.0F));
    this.outlinePaint.setStyle(Paint.Style.FILL_AND_STROKE);
    this.outlinePaint.setColor(lightTextColor);
    this.outlinePaint.setStrokeWidth(4.0F);
    // Starts fully transparent to match the no-background mode set above.
    this.backgroundPaint = new Paint();
    this.backgroundPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    this.backgroundPaint.setStrokeWidth(this.padding);
    this.backgroundPaint.setStrokeJoin(Paint.Join.ROUND);
    this.backgroundPaint.setColor(0);
    this.backgroundPaint.setAlpha(0);
    // Static icons shared by all instances, reloaded on every construction.
    textNoBgIcon = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.icon_text_mode_no_bg);
    textBlackBgIcon = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.icon_text_mode_black_bg);
    textWhiteBgIcon = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.icon_text_mode_white_bg);
    this.bgModeIcon = textNoBgIcon;
  }

  /**
   * Cycles no background, black, white, then back. Each background is half transparent at alpha
   * 127 and forces the opposite text color; only the return to no background restores textColor.
   */
  public void cycleBackground() {
    if (this.bgMode == TextBgMode.noBg) {
      this.bgMode = TextBgMode.blackBg;
      this.backgroundPaint.setColor(COLOR_BLACK);
      this.backgroundPaint.setAlpha(127);
      this.paint.setColor(COLOR_WHITE);
      this.bgModeIcon = textBlackBgIcon;
    } else if (this.bgMode == TextBgMode.blackBg) {
      this.bgMode = TextBgMode.whiteBg;
      this.backgroundPaint.setColor(COLOR_WHITE);
      this.backgroundPaint.setAlpha(127);
      this.paint.setColor(COLOR_BLACK);
      this.bgModeIcon = textWhiteBgIcon;
    } else {
      this.bgMode = TextBgMode.noBg;
      this.backgroundPaint.setColor(0);
      this.backgroundPaint.setAlpha(0);
      this.paint.setColor(this.textColor);
      this.bgModeIcon = textNoBgIcon;
    }
  }

  public boolean isEditing() {
    return this.editing;
  }

  public void setEditing(boolean editing) {
    this.editing = editing;
  }

  @Override
  public BaseShape copy() {
    // The constructor resets paints and icons, which the assignments below overwrite with this
    // item's state.
    TextItem item = new TextItem(this.view, this.context);
    super.copyTo(item);
    item.centerX = this.centerX;
    item.centerY = this.centerY;
    // Requires text to be set already. editing is not copied, and bgModeIcon is shared rather than
    // duplicated.
    item.text = new String(this.text);
    item.charWidth = this.charWidth;
    item.lineHeight = this.lineHeight;
    item.bounds = new RectF(this.bounds);
    // Same FontMetrics object as the original's; recomputeMetrics replaces the reference rather
    // than changing the object.
    item.fontMetrics = this.fontMetrics;
    item.lines = new ArrayList<>();
    for (String line : this.lines) {
      item.lines.add(line);
    }
    item.textColor = this.textColor;
    item.bgMode = this.bgMode;
    item.backgroundPaint = new Paint(this.backgroundPaint);
    item.padding = this.padding;
    item.bgModeIcon = this.bgModeIcon;
    item.outlinePaint = new Paint(this.outlinePaint);
    return item;
  }

  /**
   * 按新尺寸能容纳的字符数调整字号
   */
  public void resizeBy(float dx, float dy)
  {
    // Capacity counts whole columns of the widest glyph times whole rows: a 200x90 target with
    // charWidth 20 and lineHeight 30 holds 10*3 = 30. width and height stay fixed while each step
    // changes the size by one pixel and recomputes metrics.
    float width = this.bounds.width() + dx;
    float height = this.bounds.height() + dy;
    int capacity = (int) (width / this.charWidth) * (int) (height / this.lineHeight);
    // Growing stops at the first size whose capacity no longer exceeds the text length, then steps
    // back one to the last size with spare room; equal capacity changes nothing.
    if (capacity > this.text.length()) {
      for (; capacity > this.text.length(); capacity = (int) (width / this.charWidth) * (int) (height / this.lineHeight)) {
        this.paint.setTextSize(this.paint.getTextSize() + 1.0F);
        this.recomputeMetrics();
      }
      this.paint.setTextSize(this.paint.getTextSize() - 1.0F);
    } else if (capacity < this.text.length()) {
      for (; capacity < this.text.length(); capacity = (int) (width / this.charWidth) * (int) (height / this.lineHeight)) {
        this.paint.setTextSize(this.paint.getTextSize() - 1.0F);
        this.recomputeMetrics();
        if (this.charWidth < BitmapUtil.dpToPx(this.context, 8.0F)) {
          break;
        }
      }
      // Steps back up to the smallest size allowed only when the 8 dp limit stopped the loop.
      if (capacity < this.text.length()) {
        this.paint.setTextSize(this.paint.getTextSize() + 1.0F);
      }
    }
    // Brings charWidth, lineHeight and fontMetrics in line with the final size after any step
    // back.
    this.recomputeMetrics();
    // Right and bottom move only while the target still holds one glyph and one line, so the box
    // cannot shrink below that.
    if (width > this.charWidth) {
      this.bounds.right += dx;
    }
    if (height > this.lineHeight) {
      this.bounds.bottom += dy;
    }
    // Re-anchors the top to the new font's ascent above the unchanged baseline and keeps the
    // outline the same size as the text.
    this.bounds.top = (this.centerY + this.fontMetrics.ascent);
    this.outlinePaint.setTextSize(this.paint.getTextSize());
  }

  public boolean isFrozen() {
    return hidden;
  }

  /**
   * Sets the base hidden flag that isFrozen reports.
   */
  public void freeze() {
    hidden = true;
  }

  public Paint getTextPaint() {
    // Returns the live paint, so changes to it affect drawing and measuring.
    return this.paint;
  }

  @Override
  public void setColor(int color)
  {
    // Ignored while a background is active, since that mode forces black or white text. Black,
    // crimson and blue text get the light outline; every other color the dark one.
    if (bgMode == TextBgMode.noBg)
    {
      textColor = color;
      paint.setColor(textColor);
      if (textColor == COLOR_BLACK || textColor == COLOR_CRIMSON || textColor == COLOR_BLUE)
        outlinePaint.setColor(lightTextColor);
      else
        outlinePaint.setColor(darkTextColor);
    }
  }

  public RectF getTextBounds() {
    // Same live rectangle as getBounds; modifying it moves the drawn text.
    return this.bounds;
  }

  public void setText(String text) {
    // Only metrics are refreshed; lines keep their old content until layoutLines or
    // wrapLinesToWidth runs. A box narrower than the widest glyph is widened to one glyph.
    this.text = text;
    recomputeMetrics();
    if (this.bounds.width() < this.charWidth) {
      this.bounds.right = this.bounds.left + this.charWidth;
    }
  }

  /**
   * Each character is measured alone and the largest kept, so this is the widest glyph rather than
   * an average; empty text leaves it 0.
   */
  private void recomputeMetrics() {
    this.charWidth = 0.0F;
    for (int i = 0; i < this.text.length(); i++) {
      float glyphWidth = this.paint.measureText(this.text, i, i + 1);
      if (this.charWidth < glyphWidth) {
        this.charWidth = glyphWidth;
      }
    }
    this.fontMetrics = this.paint.getFontMetrics();
    this.lineHeight = this.fontMetrics.bottom - this.fontMetrics.top;
  }

  public void fitTextWidth() {
    // Uses one line as wide as the whole text unless that exceeds getMaxWidth, where it wraps
    // instead: view width 1080 and centerX 300 allow 600, so 800-pixel text wraps at 600.
    float textWidth = this.paint.measureText(this.text);
    float maxWidth = getMaxWidth();
    if (textWidth > maxWidth) {
      textWidth = maxWidth;
    }
    layoutLines(textWidth);
  }

  public void wrapLinesToWidth() {
    // Null or empty text leaves lines unchanged.
    if (!TextUtils.isEmpty(text)) {
      this.lines.clear();
      int start = 0;
      float maxWidth = 0.0F;
      while (start < this.text.length()) {
        // Reflows the text into the current bounds width without moving or resizing bounds.
        // At least one character a line, even in a box narrower than one glyph.
        int count = Math.max(1, this.paint.breakText(this.text, start, this.text.length(), true, this.bounds.width(), null));
        String line = this.text.substring(start, start + count);
        if (maxWidth < measureTextWidth(this.text.substring(start, start + count))) {
          maxWidth = measureTextWidth(this.text.substring(start, start + count));
        }
        start += count;
        this.lines.add(line);
      }
    }
  }

  public void layoutLines(float width)
  {
    if (!TextUtils.isEmpty(text)) {
      // Starts as a zero-height strip of the requested width centered on centerX, its top one
      // ascent above the baseline; breakText wraps against this width.
      this.bounds.set(this.centerX - width / 2.0F, this.centerY + this.fontMetrics.ascent,
          this.centerX + width / 2.0F, this.centerY + this.fontMetrics.ascent);
      this.lines.clear();
      float maxWidth = 0.0F;
      int count;
      for (int start = 0; start < this.text.length(); start += count) {
        // At least one character a line, even in a box narrower than one glyph.
        count = Math.max(1, this.paint.breakText(this.text, start, this.text.length(), true, this.bounds.width(), null));
        if (maxWidth < measureTextWidth(this.text.substring(start, start + count))) {
          maxWidth = measureTextWidth(this.text.substring(start, start + count));
        }
        this.lines.add(this.text.substring(start, start + count));
      }
      // The box is then fitted: one lineHeight per line, and right pulled in to the widest line
      // with left fixed. Width 300 at centerX 500 gives left 350; a widest line of 240 puts right
      // at 590.
      this.bounds.bottom = (this.bounds.top + this.lines.size() * this.lineHeight);
      this.bounds.right = this.bounds.left + maxWidth;
    }
  }

  public void updateBoundsFromLines() {
    // Keeps left and top and fits right and bottom to the current lines at the current paint size.
    float maxWidth = 0.0F;
    for (String line : this.lines) {
      float lineWidth = this.paint.measureText(line);
      if (maxWidth < lineWidth)
        maxWidth = lineWidth;
    }
    this.bounds.right = maxWidth + this.bounds.left;
    this.bounds.bottom = (this.bounds.top + this.lines.size() * this.lineHeight);
  }

  public String getText() {
    return this.text;
  }

  public void setPosition(float x, float y) {
    // Moves only the anchor; bounds follow at the next layoutLines.
    this.centerX = x;
    this.centerY = y;
  }

  @Override
  public PointF getCenter() {
    return new PointF(this.bounds.centerX(), this.bounds.centerY());
  }

  @Override
  public void translate(float dx, float dy) {
    // Anchor and bounds move together, because draw takes x from bounds.left but each baseline
    // from centerY.
    this.centerX += dx;
    this.centerY += dy;
    this.bounds.left += dx;
    this.bounds.right += dx;
    this.bounds.top += dy;
    this.bounds.bottom += dy;
  }

  public float measureTextWidth(String str) {
    return this.paint.measureText(str);
  }

  public float getMaxWidth() {
    // Twice the distance from centerX to the nearer side of the view, so a box centered there
    // fits: view width 1000 and centerX 700 give 2*300 = 600.
    float halfWidth = this.centerX;
    float rightSpace = this.view.getWidth() - this.centerX;
    if (!(centerX < rightSpace))/*如果不在左半边*/
      halfWidth = rightSpace;
    return halfWidth * 2.0F;
  }

  @Override
  public boolean hitTest(float x, float y) {
    if ((isNearBottomRight(x, y)) || (isNearTopLeft(x, y)))
    {
       return true;
    }
    return false;
  }

  public boolean isNearBottomRight(float x, float y) {
    // The resize handle is the padded frame's corner, padding beyond the bottom-right of bounds.
    float dx = x - this.bounds.right - this.padding;
    float dy = y - this.bounds.bottom - this.padding;
    return Math.sqrt(dx * dx + dy * dy) < this.touchRadius;
  }

  public boolean isNearTopLeft(float x, float y) {
    // Adding padding measures from the padded frame's top-left corner, where the mode icon sits.
    float dx = x - this.bounds.left + this.padding;
    float dy = y - this.bounds.top + this.padding;
    return Math.sqrt(dx * dx + dy * dy) < this.touchRadius;
  }

  /**
   * Thickness has no effect on a text item.
   */
  @Override
  public void setThickness(float thickness)
  {
  }

  @Override
  public void draw(Canvas canvas) {
    // Background goes first so the text covers it; without a background it is transparent.
    canvas.drawRect(this.bounds, this.backgroundPaint);
    int i = 0;
    for (String line : this.lines) {
      if (this.bgMode == TextBgMode.noBg) {
        // Each baseline is lineHeight below the previous, starting at centerY; the outline pass
        // comes first so the fill sits on top.
        canvas.drawText(line, this.bounds.left, this.centerY + this.lineHeight * i, this.outlinePaint);
      }
      canvas.drawText(line, this.bounds.left, this.centerY + this.lineHeight * i, this.paint);
      i++;
    }
    if (this.selected) {
      // The frame is bounds widened by padding and shows even with hideHandles set.
      float left = this.bounds.left - this.padding;
      float top = this.bounds.top - this.padding;
      canvas.drawRect(left, top, this.padding + this.bounds.right, this.padding + this.bounds.bottom, this.handlePaint);
      if (!this.hideHandles) {
        float iconX = this.bounds.left - this.padding;
        float iconY = this.bounds.top - this.padding;
        Rect source = new Rect(0, 0, this.bgModeIcon.getWidth(), this.bgModeIcon.getHeight());
        // The mode icon is a square of side 4/3 touchRadius centered on the frame's top-left
        // corner; the resize dot sits on its bottom-right corner.
        Rect target = new Rect((int) (iconX - this.touchRadius * 2.0F / 3.0F), (int) (iconY - this.touchRadius * 2.0F / 3.0F),
            (int) (iconX + this.touchRadius * 2.0F / 3.0F), (int) (iconY + this.touchRadius * 2.0F / 3.0F));
        canvas.drawBitmap(this.bgModeIcon, source, target, null);
        canvas.drawCircle(this.bounds.right + this.padding, this.bounds.bottom + this.padding, this.touchRadius / 2.0F, this.handleFillPaint);
      }
    }
  }

  @Override
  public void setupListener() {
    // Gives the view a new TextListener tied to this item.
    this.listener = new TextListener(this);
    this.view.setListener(this.listener);
  }

  @Override
  public boolean containsPoint(int x, int y) {
    // Strict test against bounds widened by padding on every side, so the frame margin counts as
    // inside.
    if ((x > this.bounds.left - this.padding) && (x < this.bounds.right + this.padding) && (y > this.bounds.top - this.padding) && (y < this.bounds.bottom + this.padding))
    {
       return true;
    }
    return false;
  }

  @Override
  public boolean isInside(int x, int y) {
    return containsPoint(x, y);
  }
}
