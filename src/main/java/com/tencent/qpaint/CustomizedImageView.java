/*
 * Draws a single swatch circle in the centre of a fixed 48dp box, with its colour and radius
 * picked from the view's own resource id, for use as a colour or size picker. The constructors
 * build the paints and then call changeShape, which reads getId() and sets the circle's colour,
 * fill style and radius. setStrokeWidth and setCurrentColor re-run changeShape so that the
 * combined colour-and-size swatch follows the current pen. onDraw draws the circle, adds a thin
 * outer ring for the combined swatch, and adds a thicker translucent ring while the view is marked
 * selected.
 */
package com.tencent.qpaint;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.photomark.paint.jing.R;
import com.tencent.qpaint.common.Utils;
import com.tencent.qpaint.element.BaseShape;
import com.tencent.qpaint.util.ScreenUtils;

public class CustomizedImageView extends ImageView {

    private Context mContext;
    private int mViewId;
    private Bitmap m_Bitmap;
    private Paint paint;
    private Paint selectPaint;
    private Paint colorSelectBlackPaint;
    private int mShape;
    private float mWidth = Utils.DEFAULT_STROKE_WIDTH; // 画笔宽度
    private int mColor;
    private int mMode = 1;
    /**
     * Static, so one value is shared by every instance: half the largest size plus 1, which places
     * the outer ring just outside the largest possible swatch.
     */
    private static float mRadius = BaseShape.SIZE_XXLARGE / 2.0F + 1.0F;
    private Paint.Style mPaintStyle = Paint.Style.STROKE;
    private int mIndex = -1;
    private float mBoxSize;
    /**
     * Only changeShape sets this, and only to true, for the combined swatch.
     */
    private boolean hasColorBlackBorder=false;

    /**
     * Default radius; changeShape replaces it for the size swatches and for the combined swatch.
     */
    private float mCurrentRadius = BaseShape.SIZE_XXLARGE / 2.0F;
    private boolean isSizeSelected = false;
    private boolean isColorSelected = false;

    public void setSizeSelected(boolean isSizeSelected) {
        this.isSizeSelected = isSizeSelected;
    }

    public void setColorSelected(boolean isColorSelected) {
        this.isColorSelected = isColorSelected;
    }

    public CustomizedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        mContext = context;
        init();
	}

	public CustomizedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
        mContext = context;
        init();
	}

    public CustomizedImageView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    private void init() {
        mColor = BaseShape.COLOR_CRIMSON;
        paint = new Paint();
        paint.setColor(mColor);

        paint.setAntiAlias(true);
        paint.setStrokeWidth(3);

        selectPaint = new Paint();
        selectPaint.setAntiAlias(true); //设置画笔的锯齿效果。true是去除
        selectPaint.setStyle(Paint.Style.STROKE);
        selectPaint.setColor(0xffe9eaeb);
        selectPaint.setStrokeWidth(ScreenUtils.dpToPx(mContext, 1));

        // Copying selectPaint keeps its anti-aliasing and STROKE style, so this must come after
        // selectPaint is set up; only the colour and width are then overridden.
        colorSelectBlackPaint = new Paint(selectPaint);
        colorSelectBlackPaint.setColor(0x4cffffff);
        colorSelectBlackPaint.setStrokeWidth(ScreenUtils.dpToPx(mContext, 4));

        // size of the drawing area
        mBoxSize = ScreenUtils.dpToPx(mContext, 48);

        // The id comes from the layout attributes that the super constructor has already applied,
        // so the swatch kind is known here.
        changeShape();
    }

    public void setStrokeWidth(float strokeWidth) {
        this.mWidth = strokeWidth;
        // No invalidate here, so the new radius shows only on the next redraw.
        changeShape();
    }

    /**
     * Only the iv_color_and_size case reads mColor; fixed-color swatches ignore it.
     */
    public void setCurrentColor(int color) {
        this.mColor = color;
        changeShape();
        invalidate();
    }

    public void changeShape() {
        // Reset on every call, so onDraw always takes the circle branch after a shape change.
        mShape = 0;
        mViewId = getId();
        // An id not listed here keeps the crimson colour and default paint style from init.
        switch (mViewId) {
            case R.id.iv_color_and_size:
                // The preview radius is half the pen width, so the dot matches the stroke
                // thickness; for example, a width of 12 gives a radius of 6.
                mCurrentRadius = mWidth / 2;
                paint.setColor(mColor);
                paint.setStyle(Paint.Style.FILL);
                hasColorBlackBorder=true;
                break;
            case R.id.iv_color_blue:
                paint.setColor(BaseShape.COLOR_BLUE);
                paint.setStyle(Paint.Style.FILL);
                break;
            case R.id.iv_color_yellow:
                paint.setColor(BaseShape.COLOR_YELLOW);
                paint.setStyle(Paint.Style.FILL);
                break;
            case R.id.iv_color_red:
                paint.setColor(BaseShape.COLOR_CRIMSON);
                paint.setStyle(Paint.Style.FILL);
                break;
            case R.id.iv_color_green:
                paint.setColor(BaseShape.COLOR_GREEN);
                paint.setStyle(Paint.Style.FILL);
                break;
            case R.id.iv_color_white:
                paint.setColor(BaseShape.COLOR_WHITE);
                paint.setStyle(Paint.Style.FILL);
                break;
            case R.id.iv_color_black:
                paint.setColor(BaseShape.COLOR_BLACK);
                paint.setStyle(Paint.Style.FILL);
                break;
            case R.id.iv_size_small:
                // The four size swatches have diameters of one quarter, one half, three quarters
                // and all of SIZE_XXLARGE, so each radius here is that fraction halved.
                mCurrentRadius = BaseShape.SIZE_XXLARGE / 4.0F / 2.0F;
                paint.setColor(BaseShape.COLOR_GRAY);
                paint.setStyle(Paint.Style.FILL);
                break;
            case R.id.iv_size_middle:
                mCurrentRadius = BaseShape.SIZE_XXLARGE / 2.0F / 2.0F;
                paint.setColor(BaseShape.COLOR_GRAY);
                paint.setStyle(Paint.Style.FILL);
                break;

            case R.id.iv_size_large:
                mCurrentRadius = BaseShape.SIZE_XXLARGE * 3.0F / 4.0F / 2.0F;
                paint.setColor(BaseShape.COLOR_GRAY);
                paint.setStyle(Paint.Style.FILL);
                break;

            case R.id.iv_size_xlarge:
                mCurrentRadius = BaseShape.SIZE_XXLARGE / 2.0F;
                paint.setColor(BaseShape.COLOR_GRAY);
                paint.setStyle(Paint.Style.FILL);
                break;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (m_Bitmap != null) {
            // The bitmap is drawn first, so the circle and rings are layered on top of it.
            canvas.drawBitmap(m_Bitmap, 0, 0, null);
        }

        if (mShape == 0) {
            // 画圆
            canvas.drawCircle(mBoxSize / 2, mBoxSize / 2, mCurrentRadius, paint);
            if(hasColorBlackBorder){
                canvas.drawCircle(mBoxSize / 2, mBoxSize / 2, mRadius, selectPaint);
            }
            if (isSizeSelected || isColorSelected) {
                // The ring is 2px outside the swatch with a 4dp translucent stroke, so it
                // straddles the swatch edge.
                canvas.drawCircle(mBoxSize / 2, mBoxSize / 2, mCurrentRadius + 2, colorSelectBlackPaint);
            }
        } else if (mShape == 1) { // 画矩形
            // This is a square with side 2 * mRadius around the box centre.
            canvas.drawRect(mBoxSize / 2 - mRadius, mBoxSize / 2 - mRadius, mBoxSize / 2 + mRadius, mBoxSize / 2 + mRadius, paint);
        }
    }
}
