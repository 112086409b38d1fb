/*
 * Exercises the editor's elements on a QPaintView that is bound to a Robolectric activity, a
 * main-looper Handler and an EditText, with a 96x96 striped picture loaded before each test. Most
 * checks use drag, which sends down, move and up to an element's listener and reports whether the
 * press hit it. The result is then compared with getBounds within half a pixel. The brush test
 * advances the main looper to time Brush.END_DELAY. The mosaic test draws HistoryManager's current
 * bitmap through its matrix under the mosaics, so undo and redo change what a mosaic shows.
 */
package com.tencent.qpaint.element;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;

import com.tencent.qpaint.BitmapTransform;
import com.tencent.qpaint.HistoryManager;
import com.tencent.qpaint.QPaintView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules the editor's touch tools rest on: each element's handles through its own listener, the
 * brush that takes strokes until its handler ends it, and the mosaic painted from the picture of
 * the current state.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ElementsTest {
    private Activity activity;
    private QPaintView view;
    private Bitmap stripes;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so the views built on it
        // have a live context.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new QPaintView(activity);
        view.setHandler(new Handler(Looper.getMainLooper()));
        view.setEtInput(new EditText(activity));
        // 1 px black and white columns: a mosaic block of them is grey
        stripes = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 96; x++) {
            for (int y = 0; y < 96; y++) {
                stripes.setPixel(x, y, x % 2 == 0 ? Color.BLACK : Color.WHITE);
            }
        }
        // The mosaic test reads this picture back through HistoryManager's current bitmap, so
        // loading it records it there as the current state.
        view.loadPicture(stripes, true);
    }

    /** One drag through the element's listener; false when the press misses it. */
    private static boolean drag(BaseShape shape, float x, float y, float dx, float dy) {
        // A miss returns before onMove, so a failed press changes nothing.
        if (!shape.listener.onDown(x, y)) {
            return false;
        }
        // onMove receives both the new point and the step that led to it.
        shape.listener.onMove(x + dx, y + dy, dx, dy);
        shape.listener.onUp(x + dx, y + dy);
        return true;
    }

    private static void assertBounds(RectF expected, RectF actual) {
        // A tolerance of half a pixel absorbs float rounding in the rotated and scaled geometry.
        assertEquals(expected.left, actual.left, 0.5f);
        assertEquals(expected.top, actual.top, 0.5f);
        assertEquals(expected.right, actual.right, 0.5f);
        assertEquals(expected.bottom, actual.bottom, 0.5f);
    }

    @Test
    public void arrowDragsEachEndByItsHandleAndMovesByItsShaft() {
        Arrow arrow = new Arrow(view, activity);
        arrow.setThickness(20f);
        // The arrow now runs from (100, 300) to (500, 300).
        arrow.translate(100, 300);
        arrow.moveEnd(400, 0);
        // the handles sit 2/3 touchRadius (18 px) beyond each end
        assertTrue(drag(arrow, 512, 300, 0, 100));
        assertBounds(new RectF(100, 300, 500, 400), arrow.getBounds());
        // 88 is 12 px before the tail at 100, on the tail handle. Dragging left 50 moves the tail
        // to (50, 300).
        assertTrue(drag(arrow, 88, 300, -50, 0));
        assertBounds(new RectF(50, 300, 500, 400), arrow.getBounds());
        // (275, 350) is the midpoint of the shaft from (50, 300) to (500, 400). A drag there moves
        // the whole arrow by (10, 20).
        assertTrue(drag(arrow, 275, 350, 10, 20));
        assertBounds(new RectF(60, 320, 510, 420), arrow.getBounds());
        // (300, 100) is far from both the shaft and the handles, so the press misses and the
        // bounds stay as they were.
        assertFalse(drag(arrow, 300, 100, 10, 10));
        assertBounds(new RectF(60, 320, 510, 420), arrow.getBounds());
    }

    @Test
    public void shapeResizesByBottomRightRotatesByTopRightAndLineDragsItsEnds() {
        ShapeItem rect = new ShapeItem(view, ShapeType.rect_hollow, activity);
        // The rectangle spans (100, 100) to (300, 200); applyRotation is called before the drags.
        rect.translate(100, 100);
        rect.resizeBy(200, 100);
        rect.applyRotation();
        // Dragging the bottom-right corner (300, 200) by (50, 30) moves it to (350, 230) while the
        // top-left stays fixed.
        assertTrue(drag(rect, 300, 200, 50, 30));
        assertBounds(new RectF(100, 100, 350, 230), rect.getBounds());
        // top-right corner (350, 100) turned 90 degrees about the center (225, 165)
        assertTrue(drag(rect, 350, 100, -60, 190));
        // The 250x130 box turned a quarter turn about (225, 165) becomes 130 wide and 250 tall: x
        // from 160 to 290 and y from 40 to 290.
        assertBounds(new RectF(160, 40, 290, 290), rect.getBounds());
        // The centre is inside the shape, so the drag moves it by (5, 5).
        assertTrue(drag(rect, 225, 165, 5, 5));
        assertBounds(new RectF(165, 45, 295, 295), rect.getBounds());

        ShapeItem line = new ShapeItem(view, ShapeType.line, activity);
        line.translate(100, 100);
        // The line runs from (100, 100) to (300, 100).
        line.moveEndPoint(200, 0);
        // Each end moves on its own: the end to (300, 150), then the start to (80, 100). This
        // gives the bounds checked below.
        assertTrue(drag(line, 300, 100, 0, 50));
        assertTrue(drag(line, 100, 100, -20, 0));
        assertBounds(new RectF(80, 100, 300, 150), line.getBounds());
        // (200, 300) is far from the line and from both ends, so it misses.
        assertFalse(drag(line, 200, 300, 5, 5));

        // A hollow oval thinner than the touch tolerance is hit on its outline; a thicker stroke
        // moves the handles out with it.
        ShapeItem oval = new ShapeItem(view, ShapeType.oval_hollow, activity);
        oval.translate(100, 100);
        oval.resizeBy(10, 200);
        oval.applyRotation();
        // The oval spans (100, 100) to (110, 300). Point (100, 200) lies on its left edge at mid
        // height.
        assertTrue(oval.containsPoint(100, 200));
        oval.setThickness(100);
        // (160, 350) is 50 px beyond the bottom-right corner (110, 300), which is half of the new
        // thickness.
        assertTrue(oval.hitTest(160, 350));
    }

    @Test
    public void textCyclesBackgroundByTopLeftIconAndGrowsFontByBottomRight() throws InterruptedException {
        TextItem text = new TextItem(view, activity);
        // The colour is set first so that the third tap on the icon returns to it.
        text.setColor(BaseShape.COLOR_BLUE);
        text.setPosition(200, 200);
        text.setText("Hello text");
        text.layoutLines(text.measureTextWidth("Hello text"));
        RectF box = new RectF(text.getTextBounds());
        // the icon sits on the corner of the frame, 10 px (padding) outside the text
        assertTrue(drag(text, box.left - 10, box.top - 10, 0, 0));
        // Each tap on the top-left icon steps the text paint colour: white, then black, then back
        // to the chosen blue.
        assertEquals(Color.WHITE, text.getTextPaint().getColor());
        assertTrue(drag(text, box.left - 10, box.top - 10, 0, 0));
        assertEquals(Color.BLACK, text.getTextPaint().getColor());
        assertTrue(drag(text, box.left - 10, box.top - 10, 0, 0));
        assertEquals(BaseShape.COLOR_BLUE, text.getTextPaint().getColor());

        float size = text.getTextPaint().getTextSize();
        // Dragging the bottom-right icon by the size of the box makes the font larger while the
        // left edge stays put and the box widens.
        assertTrue(drag(text, box.right + 10, box.bottom + 10, box.width(), box.height()));
        assertTrue(text.getTextPaint().getTextSize() > size);
        assertEquals(box.left, text.getTextBounds().left, 0.01f);
        assertTrue(text.getTextBounds().width() > box.width());
        // A point 60 px outside the bottom-left corner hits neither the text nor an icon.
        assertFalse(drag(text, box.left - 60, box.bottom + 60, 5, 5));

        // Shrunk, the font steps down until the text fits the narrower box.
        TextItem wide = new TextItem(view, activity);
        wide.setPosition(200, 400);
        wide.setText("MMMMMMMMMM");
        wide.layoutLines(wide.measureTextWidth("MMMMMMMMMM"));
        box = new RectF(wide.getTextBounds());
        // The width shrinks by a quarter of the box with no vertical movement, and the new box
        // must be no taller than before.
        assertTrue(drag(wide, box.right + 10, box.bottom + 10, -box.width() / 4, 0));
        assertTrue(wide.getTextBounds().height() <= box.height());

        // A box narrower than one glyph takes a character a line.
        TextItem edge = new TextItem(view, activity);
        // At x = 1 almost no width is left for the text.
        edge.setPosition(1, 200);
        edge.setText("Hi");
        // Running fitTextWidth on a daemon thread with a 5-second join means that, if the layout
        // never ends, isAlive fails the test instead of hanging it.
        Thread layout = new Thread(edge::fitTextWidth);
        layout.setDaemon(true);
        layout.start();
        layout.join(5000);
        assertFalse(layout.isAlive());
    }

    @Test
    public void brushJoinsStrokesUntilMessage0ThenScalesByItsAnchor() {
        Brush brush = new Brush(8f, BaseShape.COLOR_BLUE, BaseShape.ALPHA_OPAQUE, QPaintView.MosaicTypeDoodle);
        brush.setView(view, activity);
        view.setCurrentEffect(brush);
        brush.startStroke(100, 100);
        brush.addPoint(150, 120);
        // endStroke alone does not end the brush; it stays drawing until the delayed message runs.
        brush.endStroke();
        assertTrue(brush.isDrawing());
        // Half of END_DELAY passes before the second stroke starts, and another half after it.
        // Together that is a full END_DELAY since the first endStroke, yet the brush is still
        // drawing, so each endStroke restarts the delay.
        ShadowLooper.idleMainLooper(Brush.END_DELAY / 2, TimeUnit.MILLISECONDS);
        brush.startStroke(200, 150);
        brush.addPoint(150, 130);
        brush.endStroke();
        ShadowLooper.idleMainLooper(Brush.END_DELAY / 2, TimeUnit.MILLISECONDS);
        assertTrue("a stroke before message 0 joins the brush", brush.isDrawing());
        // A full END_DELAY after the second endStroke ends the brush, sets ended and leaves points
        // with two entries.
        ShadowLooper.idleMainLooper(Brush.END_DELAY, TimeUnit.MILLISECONDS);
        assertFalse(brush.isDrawing());
        assertTrue(brush.ended);
        assertEquals(2, brush.points.size());

        // outline (96, 96)-(204, 154) around the strokes; anchor at its bottom right, twice as far
        // from the center (150, 125) scales the brush by 2
        assertTrue(drag(brush, 204, 154, 54, 29));
        assertEquals(2f, brush.transform.scale, 0.01f);
        assertBounds(new RectF(50, 75, 250, 175), brush.getBounds());
        // A press at the centre moves the brush by (10, 0) without scaling it.
        assertTrue(drag(brush, 150, 125, 10, 0));
        assertBounds(new RectF(60, 75, 260, 175), brush.getBounds());

        // A new alpha keeps the scaled stroke width.
        int painted = painted(brush);
        brush.setAlpha(BaseShape.ALPHA_OPAQUE);
        assertEquals(painted, painted(brush));
    }

    private static int painted(BaseShape shape) {
        Bitmap out = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        shape.draw(new Canvas(out));
        int[] pixels = new int[400 * 300];
        out.getPixels(pixels, 0, 400, 0, 0, 400, 300);
        int n = 0;
        for (int pixel : pixels) {
            n += Color.alpha(pixel) != 0 ? 1 : 0;
        }
        return n;
    }

    /**
     * Draws the current state through its own matrix first, then each mosaic on top, as the editor
     * stacks them.
     */
    private Bitmap render(MosaicEffect... mosaics) {
        Bitmap out = Bitmap.createBitmap(192, 192, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        canvas.drawBitmap(HistoryManager.getInstance().currentBitmap().bitmap,
                HistoryManager.getInstance().currentBitmap().matrix, null);
        for (MosaicEffect mosaic : mosaics) {
            mosaic.draw(canvas);
        }
        return out;
    }

    private static boolean grey(int pixel) {
        // Black and white columns averaged in a block give a mid grey with equal red and blue. A
        // pure black or white pixel fails the 64–192 range.
        return Color.red(pixel) > 64 && Color.red(pixel) < 192 && Color.red(pixel) == Color.blue(pixel);
    }

    @Test
    public void mosaicPixelatesThePictureOfTheCurrentStateUnderItsStrokeOrRect() {
        // the view fits the picture after it was recorded: the mosaic follows the matrix
        view.getPicInfo().scale(2, 0, 0);
        MosaicEffect rect = new MosaicEffect(view, activity, BaseShape.TYPE_MOSAIC_RECT);
        // The corners are given in reverse order: the rectangle covers the left half, x from 0 to
        // 96 and y from 0 to 192.
        rect.startStroke(96, 192);
        rect.addPoint(0, 0);
        MosaicEffect stroke = new MosaicEffect(view, activity, BaseShape.TYPE_MOSAIC_DOODLE);
        stroke.setThickness(8);
        stroke.startStroke(140, 40);
        stroke.addPoint(140, 160);
        Bitmap out = render(rect, stroke);
        // (40, 100) lies in the rectangle and (140, 100) on the stroke, so both are grey. (170,
        // 100) is beside the stroke and (140, 20) is above its start, so both keep the raw
        // stripes.
        assertTrue(grey(out.getPixel(40, 100)));
        assertTrue(grey(out.getPixel(140, 100)));
        assertFalse(grey(out.getPixel(170, 100)));
        assertFalse(grey(out.getPixel(140, 20)));

        Bitmap blue = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        BitmapTransform next = new BitmapTransform();
        next.setBitmap(blue);
        next.scale(2, 0, 0);
        // Recording a blue state under the same scale changes what the same rectangle pixelates:
        // plain blue now, stripes again after undo and blue after redo. The mosaic therefore reads
        // the current state each time it draws.
        HistoryManager.getInstance().recordBitmap(next);
        assertEquals(Color.BLUE, render(rect).getPixel(40, 100));
        HistoryManager.getInstance().undo();
        assertTrue(grey(render(rect).getPixel(40, 100)));
        HistoryManager.getInstance().redo();
        assertEquals(Color.BLUE, render(rect).getPixel(40, 100));
    }
}
