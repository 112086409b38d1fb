/*
 * Holds the shapes drawn over the picture in three lists, strokes, stickers and others, and draws
 * them in that order, so later lists appear on top. add sorts each shape into its list. Only
 * others is searched by findAt, rewritten by replace and remove, checked by overflows, and
 * deselected by deselectAll. copy makes new lists holding the same shape objects, so a snapshot's
 * lists can change without touching the original's while the shapes themselves stay shared.
 */
package com.tencent.qpaint;

import android.graphics.Canvas;
import android.graphics.RectF;

import com.tencent.qpaint.element.BaseShape;
import com.tencent.qpaint.element.EffectWrapper;
import com.tencent.qpaint.element.MosaicEffect;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PaintLayer {
    private List strokes;
    private List stickers;
    private List others;

    public PaintLayer() {
        this.strokes = new ArrayList();
        this.stickers = new ArrayList();
        this.others = new ArrayList();
    }

    public PaintLayer(ArrayList strokes, ArrayList stickers, ArrayList others) {
        this.strokes = strokes;
        this.stickers = stickers;
        this.others = others;
    }

    /**
     * Same as drawAll but without the others list.
     */
    public void drawBase(Canvas canvas) {
        Iterator it = this.strokes.iterator();
        while (it.hasNext()) {
            ((BaseShape) it.next()).draw(canvas);
        }
        it = this.stickers.iterator();
        while (it.hasNext()) {
            ((BaseShape) it.next()).draw(canvas);
        }
    }

    public void drawAll(Canvas canvas) {
        Iterator it = this.strokes.iterator();
        while (it.hasNext()) {
            ((BaseShape) it.next()).draw(canvas);
        }
        it = this.stickers.iterator();
        while (it.hasNext()) {
            ((BaseShape) it.next()).draw(canvas);
        }
        it = this.others.iterator();
        while (it.hasNext()) {
            ((BaseShape) it.next()).draw(canvas);
        }
    }

    /**
     * A MosaicEffect goes to strokes. An EffectWrapper is split: its sticker joins stickers and
     * its body joins others. Any other shape goes to others.
     */
    public void add(BaseShape baseShape) {
        if (baseShape instanceof MosaicEffect) {
            this.strokes.add(baseShape);
        } else if (baseShape instanceof EffectWrapper) {
            this.stickers.add(((EffectWrapper) baseShape).getSticker());
            this.others.add(((EffectWrapper) baseShape).getBody());
        } else {
            this.others.add(baseShape);
        }
    }

    /**
     * Only others is searched; a shape held in strokes or stickers stays.
     */
    public void remove(BaseShape baseShape) {
        this.others.remove(baseShape);
    }

    /**
     * Only the others list is filtered, by identity; strokes and stickers are all drawn.
     */
    public void drawExcept(Canvas canvas, BaseShape excluded) {
        Iterator it = this.strokes.iterator();
        while (it.hasNext()) {
            ((BaseShape) it.next()).draw(canvas);
        }
        it = this.stickers.iterator();
        while (it.hasNext()) {
            ((BaseShape) it.next()).draw(canvas);
        }
        it = this.others.iterator();
        while (it.hasNext()) {
            BaseShape shape = (BaseShape) it.next();
            if (shape != excluded) {
                shape.draw(canvas);
            }
        }
    }

    /**
     * Draws the selected shape after the rest of its list, so it lands above its peers; an
     * EffectWrapper's sticker goes after the stickers and its body after others. In others, every
     * shape whose isSelected() is true is skipped, and baseShape is drawn last when it belongs
     * there.
     */
    public void drawWithSelected(Canvas canvas, BaseShape baseShape) {
        // list the selected shape belongs to: 0 strokes, 1 stickers, 2 others, -1 none
        int selectedList;
        if (baseShape != null) {
            if (baseShape instanceof MosaicEffect) {
                selectedList = 0;
            } else if (baseShape instanceof EffectWrapper) {
                selectedList = 1;
            } else {
                selectedList = 2;
            }
        } else {
            selectedList = -1;
        }
        Iterator it = this.strokes.iterator();
        while (it.hasNext()) {
            ((BaseShape) it.next()).draw(canvas);
        }
        if (selectedList == 0) {
            baseShape.draw(canvas);
        }
        it = this.stickers.iterator();
        while (it.hasNext()) {
            ((BaseShape) it.next()).draw(canvas);
        }
        if (selectedList == 1) {
            ((EffectWrapper) baseShape).getSticker().draw(canvas);
        }
        it = this.others.iterator();
        while (it.hasNext()) {
            BaseShape shape = (BaseShape) it.next();
            if (!shape.isSelected()) {
                shape.draw(canvas);
            }
        }
        if (selectedList == 2) {
            baseShape.draw(canvas);
        } else if (selectedList == 1) {
            ((EffectWrapper) baseShape).getBody().draw(canvas);
        }
    }

    public PaintLayer copy() {
        return new PaintLayer(new ArrayList(this.strokes), new ArrayList(this.stickers), new ArrayList(this.others));
    }

    /**
     * The shape must be in others. Its copy takes the same index, which keeps the drawing order,
     * and the copy is returned for further edits.
     */
    public BaseShape replace(BaseShape baseShape) {
        int index = this.others.indexOf(baseShape);
        BaseShape copy = baseShape.copy();
        this.others.set(index, copy);
        return copy;
    }

    public BaseShape findAt(int x, int y) {
        // Scans from the end because later shapes are drawn on top, so the topmost hit wins and is
        // marked selected; returns null when no shape contains the point.
        for (int index = this.others.size() - 1; index >= 0; index--) {
            if (((BaseShape) this.others.get(index)).containsPoint(x, y)) {
                ((BaseShape) this.others.get(index)).setSelected(true);
                return (BaseShape) this.others.get(index);
            }
        }
        return null;
    }

    public void deselectAll() {
        Iterator it = this.others.iterator();
        while (it.hasNext()) {
            ((BaseShape) it.next()).setSelected(false);
        }
    }

    /**
     * vertical true checks only the vertical extent, false only the horizontal. Shapes with null
     * bounds are ignored, and the first shape sticking out returns true.
     */
    public boolean overflows(RectF rectF, boolean vertical) {
        Iterator it = this.others.iterator();
        while (it.hasNext()) {
            RectF bounds = ((BaseShape) it.next()).getBounds();
            if (bounds != null) {
                if (vertical) {
                    // With rectF top 0 and bottom 500, a shape whose bounds start at top -10
                    // returns true at once.
                    if (bounds.top < rectF.top || bounds.bottom > rectF.bottom) {
                        return true;
                    }
                } else if (bounds.left < rectF.left || bounds.right > rectF.right) {
                    return true;
                }
            }
        }
        return false;
    }
}
