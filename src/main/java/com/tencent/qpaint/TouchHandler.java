/*
 * Each one-finger event is mapped into drawing space and steered through target: down chooses
 * NONE, TAP or ELEMENT, a move of at least touchSlop turns TAP into DRAW, and up or cancel
 * finishes and resets to NONE. The handler reads and changes the view's shared state
 * (selectedEffect, state, currentEffect, effectStack, textMarkup, editText) and posts MainActivity
 * messages to close panels and to update undo and redo. Crop mode skips both the mapping and the
 * state machine: it drags corners of the crop rect through the inverse crop matrix and redraws the
 * overlay on every event.
 */
package com.tencent.qpaint;

import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.tencent.qpaint.element.Arrow;
import com.tencent.qpaint.element.BaseShape;
import com.tencent.qpaint.element.Brush;
import com.tencent.qpaint.element.MosaicEffect;
import com.tencent.qpaint.element.ShapeItem;
import com.tencent.qpaint.element.ShapeType;
import com.tencent.qpaint.element.TextItem;
import com.tencent.qpaint.util.BitmapUtil;

/**
 * One-finger touches on the paint view, mapped back through the zoom into drawing space. A touch
 * that the selected element's listener takes drags that element; a tap selects the element under
 * it, or deselects; any other drag draws a new element of the current tool, styled by the view's
 * paintConfig. While cropping, a drag moves the corner of the crop rect under the finger.
 */
class TouchHandler implements View.OnTouchListener {
    final QPaintView view;

    // what the touch going on does
    private static final int NONE = 0;
    private static final int ELEMENT = 1;
    private static final int TAP = 2;
    private static final int DRAW = 3;
    /**
     * Set on every down and back to NONE after up or cancel; the events between only act on what
     * down chose.
     */
    private int target = NONE;
    // whether the pressed element's copy has been made for undo
    private boolean elementRecorded;

    /**
     * Compared in drawing space, so on screen it grows with zoom: at scale 2 a slop of 24 needs
     * the finger to travel 48 screen pixels before a tap becomes a drawing.
     */
    private final float touchSlop;
    private float downX, downY;
    private float lastX, lastY;
    // the element being drawn and where its end is
    private BaseShape drawing;
    private float endX, endY;

    // crop handles: 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right, -1 none
    private int cropCorner = -1;
    /**
     * Corners are grabbed within 3 times this, and the crop rect keeps sides of at least 4 times
     * it; at 16 px that is 48 px and 64 px.
     */
    private final float cropRadius;
    /**
     * Both paints are only handed to the view's drawCropOverlay; the border one is
     * half-transparent white (alpha 0x80), the selected one opaque white and anti-aliased.
     */
    private final Paint borderPaint = new Paint();
    private final Paint selectedPaint = new Paint();

    TouchHandler(QPaintView qPaintView) {
        this.view = qPaintView;
        this.touchSlop = BitmapUtil.dipToPx(qPaintView.getContext(), 8.0f);
        this.cropRadius = BitmapUtil.dipToPx(qPaintView.getContext(), 8.0f);
        this.borderPaint.setColor(0x80FFFFFF);
        this.borderPaint.setStrokeWidth(BitmapUtil.dipToPx(qPaintView.getContext(), 1.0f));
        this.selectedPaint.setColor(Color.WHITE);
        this.selectedPaint.setAntiAlias(true);
        this.selectedPaint.setStrokeWidth(BitmapUtil.dipToPx(qPaintView.getContext(), 2.0f));
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Crop mode is handled before the zoom mapping, since its overlay has its own matrix.
        if (this.view.cropping) {
            cropTouch(event);
            return true;
        }
        // The view draws with scale first, then the offsets.
        float x = (event.getX() - this.view.offsetX) / this.view.scale;
        float y = (event.getY() - this.view.offsetY) / this.view.scale;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                down(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                move(x, y);
                break;
            case MotionEvent.ACTION_UP:
                up(x, y);
                break;
            case MotionEvent.ACTION_CANCEL:
                // A drag of an element or a doodle stroke ends where the finger was last; a new
                // element being drawn and a tap are dropped.
                if (this.target == DRAW && !(this.drawing instanceof Brush)) {
                    this.drawing = null;
                    this.view.setCurrentEffect(null);
                    this.view.redraw(false);
                } else if (this.target != TAP) {
                    // lastX and lastY still hold the previous event's point here, because they are
                    // updated only after the switch.
                    up(this.lastX, this.lastY);
                }
                this.target = NONE;
                break;
            default:
                break;
        }
        // Saved after every action, so the down point seeds the first move's delta and each later
        // move gets the step since the event before.
        this.lastX = x;
        this.lastY = y;
        return true;
    }

    private void down(float x, float y) {
        this.downX = x;
        this.downY = y;
        // TAP is the default; the branches below, checked in this order, may change it to NONE or
        // ELEMENT.
        this.target = TAP;
        // The view draws its current effect over the layer; only what is being drawn is one.
        this.view.setCurrentEffect(null);
        if (this.view.toolBoxOpen) {
            // A touch on the picture closes the open panel and does nothing else.
            this.view.handler.sendEmptyMessage(MainActivity.MSG_CLOSE_BOX);
            this.target = NONE;
        } else if (this.view.shareBoxOpen) {
            // The share menu takes no drawing under it.
            this.target = NONE;
        } else if (this.view.state == EditState.text_edit) {
            // The open text is committed first; the touch that ends typing draws and selects
            // nothing.
            endText();
            this.target = NONE;
        } else if (this.view.selectedEffect != null) {
            // setupListener runs before view.listener.onDown is asked; a miss keeps TAP, so a drag
            // that starts off the selected element draws a new one.
            this.view.selectedEffect.setupListener();
            if (this.view.listener.onDown(x, y)) {
                this.target = ELEMENT;
                // Reset on each press, so each press that changes the element records one undo
                // step.
                this.elementRecorded = false;
            }
        }
    }

    /**
     * Before the pressed element first changes, the change is sent to a copy in a new layer, so undo
     * gets the element back as it was; a press that changes nothing records nothing. The copy brings
     * its own listener, which is told the press again.
     */
    private void recordElement() {
        this.view.updateEffectStack();
        this.view.handler.sendEmptyMessage(MainActivity.MSG_UNDO_ENABLE);
        this.view.handler.sendEmptyMessage(MainActivity.MSG_REDO_DISABLE);
        // The replay uses the down point, not the current one, so the copy's listener picks the
        // same handle the original did.
        this.view.listener.onDown(this.downX, this.downY);
        this.elementRecorded = true;
    }

    private void move(float x, float y) {
        // Records only when the point actually changed, so a move event that repeats the last
        // point creates no undo step.
        if (this.target == ELEMENT && !this.elementRecorded && (x != this.lastX || y != this.lastY)) {
            recordElement();
        }
        if (this.target == ELEMENT) {
            // Deltas come from the last event: a move from (10, 10) to (13, 8) passes dx 3 and dy
            // -2.
            this.view.listener.onMove(x, y, x - this.lastX, y - this.lastY);
            this.view.drawEffect(this.view.selectedEffect);
        } else if (this.target == TAP && Math.hypot(x - this.downX, y - this.downY) >= this.touchSlop) {
            this.drawing = start();
            // start returns null for tools that draw nothing by dragging; NONE then ignores the
            // rest of the gesture.
            this.target = this.drawing == null ? NONE : DRAW;
        }
        // Not an else: the move that turns TAP into DRAW already extends the new element to the
        // current point.
        if (this.target == DRAW) {
            extend(x, y);
            this.view.setCurrentEffect(this.drawing);
            this.view.redraw(false);
        }
    }

    private void up(float x, float y) {
        if (this.target == ELEMENT) {
            // A tap on a text's top-left icon changes its background without a move.
            if (!this.elementRecorded && this.view.selectedEffect instanceof TextItem
                    && ((TextItem) this.view.selectedEffect).isNearTopLeft(this.downX, this.downY)) {
                recordElement();
            }
            this.view.listener.onUp(x, y);
            this.view.redrawSelected();
        } else if (this.target == TAP) {
            // Reached only when the finger never moved touchSlop away from the down point.
            tap(x, y);
        } else if (this.target == DRAW) {
            // The lift point is added as the last point or end, just as a move would add it.
            extend(x, y);
            this.view.setCurrentEffect(this.drawing);
            if (this.drawing instanceof Brush) {
                // The doodle stays open for more strokes; BrushHandler adds it when they stop.
                ((Brush) this.drawing).endStroke();
                this.view.redraw(false);
            } else {
                // A mosaic is never selected.
                this.drawing.setSelected(!(this.drawing instanceof MosaicEffect));
                // Finished elements redraw with true, while in-progress ones use false;
                // currentEffect is cleared only after that redraw.
                this.view.redraw(true);
                this.view.setCurrentEffect(null);
            }
            // Cleared so that a later cancel or up cannot extend a finished element.
            this.drawing = null;
        }
        this.target = NONE;
    }

    /**
     * The element under the tap is selected; a tap on bare picture deselects, or with the text
     * tool and nothing selected, starts a text there.
     */
    private void tap(float x, float y) {
        if (this.view.paintConfig instanceof Brush && ((Brush) this.view.paintConfig).isDrawing()) {
            // The open doodle is selected when it ends; a tap meanwhile selects nothing.
            return;
        }
        BaseShape found = null;
        // Without a stack nothing is found and nothing is deselected, so the tap falls through to
        // the branches below.
        if (this.view.effectStack != null) {
            this.view.effectStack.deselectAll();
            // Coordinates are cut to whole pixels: (10.7, 4.2) asks findAt for (10, 4).
            found = this.view.effectStack.findAt((int) x, (int) y);
        }
        if (found != null) {
            this.view.selectedEffect = found;
            this.view.setState(EditState.selected);
            this.view.drawEffect(found);
        } else if (this.view.selectedEffect != null) {
            this.view.selectedEffect = null;
            this.view.setState(EditState.new_effect);
            this.view.drawEffect(null);
        } else if (this.view.msgType == MainActivity.MSG_TEXT) {
            startText(x, y);
        }
    }

    /**
     * Makes the element a drag of the current tool draws, starting where the finger went down.
     * Whatever was selected is let go first.
     */
    private BaseShape start() {
        BaseShape e;
        switch (this.view.msgType) {
            case MainActivity.MSG_ARROW:
                e = new Arrow(this.view, this.view.context);
                break;
            case MainActivity.MSG_LINE:
                e = new ShapeItem(this.view, ShapeType.line, this.view.context);
                break;
            case MainActivity.MSG_OVAL_HOLLOW:
                e = new ShapeItem(this.view, ShapeType.oval_hollow, this.view.context);
                break;
            case MainActivity.MSG_OVAL:
                e = new ShapeItem(this.view, ShapeType.oval, this.view.context);
                break;
            case MainActivity.MSG_RECT_HOLLOW:
                e = new ShapeItem(this.view, ShapeType.rect_hollow, this.view.context);
                break;
            case MainActivity.MSG_RECT:
                e = new ShapeItem(this.view, ShapeType.rect, this.view.context);
                break;
            case MainActivity.MSG_DOODLE:
                // The doodle is drawn into the Brush that MainActivity built as the setting.
                e = this.view.paintConfig;
                // The setting Brush gets the view on its first doodle and keeps it from then on.
                if (e.view == null) {
                    e.setView(this.view, this.view.context);
                }
                break;
            case MainActivity.MSG_MOSAIC:
            case MainActivity.MSG_MOSAIC_DOODLE:
            case MainActivity.MSG_MOSAIC_RECT:
                e = new MosaicEffect(this.view, this.view.context, this.view.msgType);
                break;
            // Any other tool, the text tool among them, draws nothing by dragging.
            default:
                return null;
        }
        // The old selection is let go only once a new element exists, so a drag with a tool that
        // draws nothing keeps it selected.
        if (this.view.selectedEffect != null) {
            this.view.effectStack.deselectAll();
            this.view.selectedEffect = null;
            this.view.setState(EditState.new_effect);
        }

        // For the doodle e is paintConfig itself, so it keeps its own style and only starts a
        // stroke at the down point.
        if (e instanceof Brush) {
            ((Brush) e).startStroke(this.downX, this.downY);
            return e;
        }
        BaseShape config = this.view.paintConfig;
        e.setThickness(config.getStrokeWidth());
        e.setColor(config.getColor());
        e.setAlpha(config.getAlpha());
        // A mosaic takes the setting's style and then starts a stroke instead of being placed by
        // translate.
        if (e instanceof MosaicEffect) {
            ((MosaicEffect) e).startStroke(this.downX, this.downY);
            return e;
        }
        // Start and end both on the down point; extend moves the end.
        e.translate(this.downX, this.downY);
        this.endX = this.downX;
        this.endY = this.downY;
        return e;
    }

    private void extend(float x, float y) {
        // Arrow and line move their end by the step from the last end: an end at (50, 50) and a
        // finger at (60, 45) move it by (10, -5).
        if (this.drawing instanceof Arrow) {
            ((Arrow) this.drawing).moveEnd(x - this.endX, y - this.endY);
        } else if (this.drawing instanceof ShapeItem && ((ShapeItem) this.drawing).isLine()) {
            ((ShapeItem) this.drawing).moveEndPoint(x - this.endX, y - this.endY);
        } else if (this.drawing instanceof ShapeItem) {
            // The shape spans the rect between the down point and the finger.
            RectF bounds = this.drawing.getBounds();
            // Down at (100, 100) and finger at (80, 130) move the top-left to (80, 100) and resize
            // to 20 by 30, whichever way the drag goes.
            this.drawing.translate(Math.min(this.downX, x) - bounds.left, Math.min(this.downY, y) - bounds.top);
            ((ShapeItem) this.drawing).resizeBy(Math.abs(x - this.downX) - bounds.width(),
                    Math.abs(y - this.downY) - bounds.height());
        } else if (this.drawing instanceof Brush) {
            ((Brush) this.drawing).addPoint(x, y);
        } else if (this.drawing instanceof MosaicEffect) {
            ((MosaicEffect) this.drawing).addPoint(x, y);
        }
        // Kept for every kind of element, though only the arrow and the line read it.
        this.endX = x;
        this.endY = y;
    }

    /**
     * The input shows over the tap for typing; the text goes to the view's stack when the state
     * leaves text_edit.
     */
    private void startText(float x, float y) {
        TextItem text = new TextItem(this.view, this.view.context);
        text.setColor(this.view.paintConfig.getColor());
        text.setAlpha(this.view.paintConfig.getAlpha());
        text.setPosition(x, y);
        // endText later writes the typed text into this same TextItem.
        this.view.textMarkup = text;

        // Cleared so that a new text does not start with the last one's words.
        this.view.editText.setText("");
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) this.view.editText.getLayoutParams();
        // The tap's screen position, centred by half the minimum width and raised one line: x 50,
        // scale 2, offsetX 10 and min width 200 give a left margin of 50 * 2 + 10 - 100 = 10.
        params.leftMargin = (int) (x * this.view.scale + this.view.offsetX - this.view.editText.getMinWidth() / 2);
        params.topMargin = (int) (y * this.view.scale + this.view.offsetY - this.view.editText.getLineHeight());
        this.view.editText.setLayoutParams(params);
        this.view.setState(EditState.text_edit);
    }

    void endText() {
        String s = this.view.editText.getText().toString();
        // Empty input leaves the TextItem without text, but typing ends either way.
        if (!TextUtils.isEmpty(s)) {
            this.view.textMarkup.setText(s);
            // fitTextWidth is called after setText, once the new string is in place.
            this.view.textMarkup.fitTextWidth();
        }
        this.view.setState(EditState.new_effect);
    }

    private void cropTouch(MotionEvent event) {
        // The overlay shows the picture through the crop matrix, so the touch is mapped back.
        Matrix inverse = new Matrix();
        this.view.getCropMatrix().invert(inverse);
        float[] p = {event.getX(), event.getY()};
        inverse.mapPoints(p);
        RectF crop = this.view.getCropRect();
        RectF bounds = cropBounds();
        float min = 4 * this.cropRadius;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Pairs in the handle order of cropCorner: top-left, top-right, bottom-left,
                // bottom-right.
                float[] corners = {crop.left, crop.top, crop.right, crop.top, crop.left, crop.bottom, crop.right, crop.bottom};
                this.cropCorner = -1;
                for (int i = 0; i < 4; i++) {
                    // The first corner in range wins, so where ranges overlap on a small rect the
                    // earlier corner in that order is taken; a miss leaves -1, and moves then do
                    // nothing.
                    if (Math.hypot(p[0] - corners[2 * i], p[1] - corners[2 * i + 1]) < 3 * this.cropRadius) {
                        this.cropCorner = i;
                        break;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (this.cropCorner < 0) {
                    // Returning here also skips drawCrop, since nothing changed.
                    return;
                }
                // The corner stays inside the picture and keeps the rect at least min wide and high.
                if (this.cropCorner % 2 == 0) {
                    // With right 500, min 64 and picture left 0, a finger at 470 stops at 436, and
                    // one at -20 stops at 0.
                    crop.left = Math.max(bounds.left, Math.min(p[0], crop.right - min));
                } else {
                    crop.right = Math.min(bounds.right, Math.max(p[0], crop.left + min));
                }
                if (this.cropCorner < 2) {
                    crop.top = Math.max(bounds.top, Math.min(p[1], crop.bottom - min));
                } else {
                    crop.bottom = Math.min(bounds.bottom, Math.max(p[1], crop.top + min));
                }
                break;
            default:
                // Up, cancel and any other action let go of the corner.
                this.cropCorner = -1;
                break;
        }
        // Redrawn on every event, the down included, so the overlay follows each change.
        drawCrop();
    }

    /**
     * The picture, or the whole view when elements stick out of the picture.
     */
    private RectF cropBounds() {
        RectF bounds = this.view.getResizedPicRect();
        return bounds != null ? bounds : new RectF(0, 0, this.view.getWidth(), this.view.getHeight());
    }

    void drawCrop() {
        this.view.drawCropOverlay(this.view.getCropRect(), cropBounds(), this.cropRadius, this.borderPaint, this.selectedPaint);
    }
}
