/*
 * Drives MainActivity end to end with native graphics. Each test launches it on a striped PNG and
 * acts as the surface host, then clicks toolbar views and sends synthetic MotionEvents to the
 * QPaintView. Results are read back two ways: renderBitmap renders the picture with its elements,
 * and screen reads the HostSurface bitmap the view last drew to. Every helper that acts on the UI
 * ends by idling the main looper, so posted work has run before the asserts.
 */
package com.tencent.qpaint;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.EditText;

import com.photomark.paint.jing.R;
import com.tencent.qpaint.element.Arrow;
import com.tencent.qpaint.element.BaseShape;
import com.tencent.qpaint.element.Brush;
import com.tencent.qpaint.element.MosaicEffect;
import com.tencent.qpaint.element.ShapeItem;
import com.tencent.qpaint.element.ShapeType;
import com.tencent.qpaint.element.TextItem;
import com.tencent.qpaint.testing.FakeMediaStore;
import com.tencent.qpaint.util.BitmapUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowGLSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The editor as a user works it: MainActivity opens a picture, the test plays the host (it gives
 * the paint view a surface to draw on and calls its holder callbacks) and touches the view.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = EditorTest.HostSurface.class)
public class EditorTest {
    // The picture: vertical stripes 5 px wide, so a mosaic over it shows.
    private static final int BLUE = 0xFF2040C0;
    private static final int GREEN = 0xFF20C040;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Tests that relaunch reassign activity. click uses activity and touch uses view, so view must
     * be rebound as well, as drawsARect does.
     */
    private MainActivity activity;
    private QPaintView view;
    /**
     * Event clock for the synthetic events. It only grows: each touch adds 20 ms, and tap adds a
     * further second.
     */
    private long time;

    /**
     * The surface a device gives: a bitmap of the view's size. The view adds a new element to its
     * layer only once it has drawn it on the surface (redraw(true)), so a host without a canvas
     * would lose every element.
     */
    @Implements(GLSurfaceView.class)
    public static class HostSurface extends ShadowGLSurfaceView {
        /**
         * The real view, read for its width and height when the first canvas is locked.
         */
        @RealObject GLSurfaceView surfaceView;
        /**
         * Created lazily on the first lockCanvas and reused afterwards, so screen() reads the
         * latest frame. It stays null until the view draws.
         */
        Bitmap screen;
        /**
         * Only lockCanvas is overridden; the rest of the holder behaviour comes from
         * FakeSurfaceHolder.
         */
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override
            public Canvas lockCanvas(Rect dirty) {
                if (screen == null) {
                    screen = Bitmap.createBitmap(surfaceView.getWidth(), surfaceView.getHeight(), Bitmap.Config.ARGB_8888);
                }
                // A new Canvas over the same bitmap each time; this holder never clears the
                // bitmap.
                return new Canvas(screen);
            }
        };

        /**
         * Replaces GLSurfaceView.getHolder, so the view draws through this holder.
         */
        @Implementation
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    @Before
    public void setUp() throws IOException {
        FakeMediaStore.install();
        // Every test starts with an empty fake media store and a 300x200 picture passed by path in
        // the "uri" extra.
        activity = launch(new Intent(app, MainActivity.class).putExtra("uri", picture("a.png", 300, 200).getPath()));
        view = activity.paintView;
    }

    /**
     * Writes a PNG to the cache dir. Pixel i is at column i % width and row i / width. A column is
     * BLUE when x / 5 is even, so columns 0-4 are blue and columns 5-9 are green.
     */
    private File picture(String name, int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < width * height; i++) {
            bitmap.setPixel(i % width, i / width, i % width / 5 % 2 == 0 ? BLUE : GREEN);
        }
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private MainActivity launch(Intent intent) {
        // setup runs create, start and resume. The view then gets the surface callbacks a device
        // would send, at its laid-out size, and idle lets loading and the first draw finish.
        MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        QPaintView v = a.paintView;
        v.surfaceCreated(v.getHolder());
        v.surfaceChanged(v.getHolder(), PixelFormat.RGBA_8888, v.getWidth(), v.getHeight());
        idle();
        return a;
    }

    private static void idle() {
        // Runs every task already posted to the main looper. Without it, posted loads, redraws and
        // click effects would not have happened when the asserts run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private void touch(int action, float... xy) {
        time += 20;
        // The xy array holds two floats per pointer, and pointer ids run 0, 1, and so on. For
        // example, touch(MOVE, 10, 20, 30, 40) puts pointers at (10,20) and (30,40).
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < properties.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // downTime is always 0 and eventTime is the running clock. Meta and button state are 0 and
        // both precisions are 1, with a touchscreen source.
        view.dispatchTouchEvent(MotionEvent.obtain(0, time, action, properties.length, properties, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    private void drag(float x1, float y1, float x2, float y2) {
        // Down, a move to the midpoint, a move to the end, then up. For example,
        // drag(100,200,220,280) passes through (160,240).
        touch(MotionEvent.ACTION_DOWN, x1, y1);
        touch(MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2);
        touch(MotionEvent.ACTION_MOVE, x2, y2);
        touch(MotionEvent.ACTION_UP, x2, y2);
        idle();
    }

    private void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        idle();
        // far apart in time, so two taps never make a double tap
        time += 1000;
    }

    private int pixel(int x, int y) {
        // Renders into a new bitmap on every call, so each read reflects the current state.
        return view.renderBitmap(null, false).getPixel(x, y);
    }

    /** What the user sees on the surface. */
    private int screen(float x, float y) {
        // Throws a NullPointerException if the view has not drawn yet, because screen is only
        // created on the first lockCanvas.
        return ((HostSurface) Shadow.extract(view)).screen.getPixel((int) x, (int) y);
    }

    private static void assertRect(RectF expected, RectF actual) {
        // Edges are rounded to whole pixels, so float error below half a pixel passes. For
        // example, 149.6 and 150.4 both round to 150.
        assertEquals(rounded(expected), rounded(actual));
    }

    private static Rect rounded(RectF rect) {
        return new Rect(Math.round(rect.left), Math.round(rect.top), Math.round(rect.right), Math.round(rect.bottom));
    }

    /** Pixels that differ inside (inside true) or outside rect. */
    private static int changed(Bitmap before, Bitmap after, Rect rect, boolean inside) {
        int n = 0;
        for (int x = 0; x < before.getWidth(); x++) {
            for (int y = 0; y < before.getHeight(); y++) {
                // Rect.contains includes the left and top edges but not the right and bottom ones,
                // so a pixel on the right or bottom edge counts as outside.
                if (rect.contains(x, y) == inside && before.getPixel(x, y) != after.getPixel(x, y)) {
                    n++;
                }
            }
        }
        return n;
    }

    @Test
    public void opensThePassedPictureElseTheNewestInTheAlbumElseNone() throws IOException {
        // The picture fills the view's width, centred.
        assertEquals(300, view.getPicInfo().bitmap.getWidth());
        // With the picture filling the width, view column 1 falls in the first stripe, which is
        // blue.
        assertEquals(BLUE, pixel(1, view.getHeight() / 2));
        // Nothing can be undone or redone yet, but the bare picture can be saved.
        assertFalse(activity.undoButton.isEnabled());
        assertFalse(activity.redoButton.isEnabled());
        assertTrue(activity.saveButton.isEnabled());
        // The panel's colour chosen before the first element reaches it.
        click(R.id.iv_color_blue);
        drag(100, 200, 220, 280);
        // Only the RGB bits are compared; the alpha byte is masked off on both sides.
        assertEquals(BaseShape.COLOR_BLUE & 0xFFFFFF, view.selectedEffect.getColor() & 0xFFFFFF);

        // A picked file that is no picture leaves the opened one.
        File broken = new File(app.getCacheDir(), "broken.png");
        // An empty file exists, but it does not decode as a picture.
        new FileOutputStream(broken).close();
        click(R.id.iv_local_album);
        // The album pick is answered with the path in the same "uri" extra the launch intent uses.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("uri", broken.getPath()));
        assertEquals(300, view.getPicInfo().bitmap.getWidth());

        // A fresh store holding two images. The one added with 2000000 rather than 1000000 is
        // opened, so the width is 90, not 120.
        FakeMediaStore store = FakeMediaStore.install();
        store.addImage(picture("old.png", 120, 80).getPath(), "1", "Camera", 1000000, 0, 0);
        store.addImage(picture("new.png", 90, 60).getPath(), "1", "Camera", 2000000, 0, 0);
        assertEquals(90, launch(new Intent(app, MainActivity.class)).paintView.getPicInfo().bitmap.getWidth());

        // An empty store and no uri leave nothing to open.
        FakeMediaStore.install();
        activity = launch(new Intent(app, MainActivity.class));
        assertTrue(activity.noImageLoaded);
        click(R.id.iv_arrow);
        // Without a picture, a tool click does not create a setting.
        assertNull(activity.paintConfig);
        click(R.id.iv_tips_content);
        assertEquals("找不到图片，请拍照或手动选择图片", ShadowToast.getTextOfLatestToast());

        // A picture that comes later, from the album or with a new intent, makes the tools work.
        String later = picture("later.png", 300, 200).getPath();
        click(R.id.iv_local_album);
        // The album result loads the picture into the activity that had none.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("uri", later));
        drawsARect();
        activity = launch(new Intent(app, MainActivity.class));
        // The new intent raises a dialog. Once its negative button is pressed, the picture is
        // open, because drawsARect then succeeds.
        activity.onNewIntent(new Intent().putExtra("uri_screenshot", later));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        drawsARect();
    }

    private void drawsARect() {
        // Rebinds view first, because the activity may have just been replaced.
        view = activity.paintView;
        click(R.id.iv_shape);
        click(R.id.iv_shape_rect);
        drag(100, 200, 220, 280);
        // Only a loaded picture turns the drag into an element, so a ShapeItem shows that the
        // picture opened.
        assertSame(ShapeItem.class, view.selectedEffect.getClass());
    }

    @Test
    public void drawsWithEveryToolAndSelectsWhatItDrew() {
        // Each row holds the class the new element should select, then the view ids to click. The
        // class is null for mosaics, which leave nothing selected.
        Object[][] tools = {
                {Arrow.class, R.id.iv_arrow},
                {ShapeItem.class, R.id.iv_shape, R.id.iv_shape_line},
                {ShapeItem.class, R.id.iv_shape, R.id.iv_shape_oval_hollow},
                {ShapeItem.class, R.id.iv_shape, R.id.iv_shape_oval},
                {ShapeItem.class, R.id.iv_shape, R.id.iv_shape_rect_hollow},
                {ShapeItem.class, R.id.iv_shape, R.id.iv_shape_rect},
                {Brush.class, R.id.iv_doodle},
                {null, R.id.iv_mosaic, R.id.iv_mosaic_doodle},
                {null, R.id.iv_mosaic, R.id.iv_mosaic_rect},
        };
        Rect box = new Rect(100, 200, 220, 280);
        // margin extends box by 30 px on each side (100-30=70, 280+30=310), leaving room for
        // strokes and arrow heads. Nothing outside margin may change.
        Rect margin = new Rect(70, 170, 250, 310);
        for (Object[] tool : tools) {
            for (int i = 1; i < tool.length; i++) {
                click((Integer) tool[i]);
            }
            // Kept to show that adding an element replaces the panel's setting.
            BaseShape config = activity.paintConfig;
            Bitmap before = view.renderBitmap(null, false);
            drag(box.left, box.top, box.right, box.bottom);
            // A doodle stays open for more strokes until a second passes without one.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Bitmap after = view.renderBitmap(null, false);

            // The last id names the case in failure messages.
            String name = String.valueOf(tool[tool.length - 1]);
            assertTrue(name, changed(before, after, box, true) > 0);
            assertEquals(name, 0, changed(before, after, margin, false));
            assertSame(name, tool[0], view.selectedEffect == null ? null : view.selectedEffect.getClass());
            // The delete button is visible exactly when an element is selected.
            assertEquals(name, view.selectedEffect != null, activity.deleteButton.getVisibility() == View.VISIBLE);
            assertTrue(activity.undoButton.isEnabled());
            // The tool's message came again, with a fresh setting.
            assertNotSame(config, activity.paintConfig);
            if (tool[0] == Brush.class) {
                // For a doodle, the selected element is the same object the panel held as its
                // setting.
                assertSame(config, view.selectedEffect);
            }
            // A long press on undo clears everything, so each tool starts from the opened picture.
            activity.undoButton.performLongClick();
            idle();
        }

        // Text: a tap opens the input, the text is added when the next tap ends the typing.
        click(R.id.iv_text);
        tap(160, 240);
        // The tap at (160,240) made this input visible; its text becomes the element.
        EditText input = (EditText) activity.findViewById(R.id.et_text_input);
        assertEquals(View.VISIBLE, input.getVisibility());
        input.setText("Hi");
        // A tap well away from the input ends typing and adds "Hi" near the first tap, where
        // (165,235) hits it.
        tap(20, 150);
        assertEquals(View.GONE, input.getVisibility());
        assertEquals("Hi", ((TextItem) view.effectStack.findAt(165, 235)).getText());
        // New text takes crimson, the same default colour the rects in the other tests get.
        assertEquals(BaseShape.COLOR_CRIMSON, ((TextItem) view.effectStack.findAt(165, 235)).getTextPaint().getColor());
        // A tap on the selected text's top-left icon steps its background, as one undoable step.
        tap(165, 235);
        RectF text = view.selectedEffect.getBounds();
        // The icon sits one 10 dp padding above and to the left of the bounds.
        float padding = BitmapUtil.dpToPx(app, 10);
        tap(text.left - padding, text.top - padding);
        // One step takes the paint from crimson to white.
        assertEquals(Color.WHITE, ((TextItem) view.selectedEffect).getTextPaint().getColor());
        click(R.id.iv_undo);
        // A single undo brings crimson back.
        assertEquals(BaseShape.COLOR_CRIMSON, ((TextItem) view.effectStack.findAt(165, 235)).getTextPaint().getColor());
        // Saving while typing adds the text first.
        tap(160, 320);
        input.setText("Yo");
        // Save is clicked while the input is still open.
        click(R.id.iv_save);
        // The typed text is in the stack once the save click returns.
        assertEquals("Yo", ((TextItem) view.effectStack.findAt(165, 315)).getText());
    }

    @Test
    public void selectsMovesRestylesResizesAndDeletesAnElement() {
        click(R.id.iv_shape);
        click(R.id.iv_shape_rect);
        // A 60 px rect whose centre (130,230) is filled crimson.
        drag(100, 200, 160, 260);
        BaseShape rect = view.selectedEffect;
        assertEquals(BaseShape.COLOR_CRIMSON, pixel(130, 230));

        // A tap on bare picture clears the selection.
        tap(250, 320);
        assertNull(view.selectedEffect);
        assertEquals(View.GONE, activity.deleteButton.getVisibility());
        tap(130, 230);
        assertSame(rect, view.selectedEffect);
        assertEquals(View.VISIBLE, activity.deleteButton.getVisibility());

        // Dragging from inside the selected rect moves it by (50,20): (100,200,160,260) becomes
        // (150,220,210,280).
        drag(130, 230, 180, 250);
        assertRect(new RectF(150, 220, 210, 280), view.selectedEffect.getBounds());
        // (200,270) lies only inside the moved rect and (110,210) only inside the old one.
        assertEquals(BaseShape.COLOR_CRIMSON, pixel(200, 270));
        assertFalse(pixel(110, 210) == BaseShape.COLOR_CRIMSON);

        // Half alpha goes to the element with the next colour.
        activity.findViewById(R.id.paint_alpha_check_box).performClick();
        click(R.id.iv_color_blue);
        click(R.id.iv_size_xlarge);
        // The alpha box was ticked before the colour click, so the element gets half alpha
        // together with blue.
        assertEquals(BaseShape.ALPHA_HALF, view.selectedEffect.getAlpha());
        assertEquals(BaseShape.SIZE_XLARGE, view.selectedEffect.getStrokeWidth(), 0);
        assertEquals(BaseShape.COLOR_BLUE & 0xFFFFFF, view.selectedEffect.getColor() & 0xFFFFFF);
        // The next element takes the same setting.
        assertEquals(BaseShape.ALPHA_HALF, activity.paintConfig.getAlpha());

        // The resize handle sits on the bottom-right corner, half the stroke outside.
        float half = BaseShape.SIZE_XLARGE / 2;
        // The handle moves by (30,20), taking the bottom-right corner from (210,280) to (240,300)
        // while the top-left corner stays put.
        drag(210 + half, 280 + half, 240 + half, 300 + half);
        assertRect(new RectF(150, 220, 240, 300), view.selectedEffect.getBounds());

        click(R.id.iv_del);
        // (200,260) was inside the rect before it was deleted.
        assertNull(view.effectStack.findAt(200, 260));
        assertEquals(View.GONE, activity.deleteButton.getVisibility());
    }

    @Test
    public void undoesRedoesAndClears() {
        // The picture with no elements, compared at the end.
        Bitmap opened = view.renderBitmap(null, false);
        click(R.id.iv_shape);
        click(R.id.iv_shape_rect);
        drag(60, 150, 100, 190);
        // Two separate rects, centred at (80,170) and (220,270).
        drag(200, 250, 240, 290);
        assertTrue(activity.undoButton.isEnabled());
        assertFalse(activity.redoButton.isEnabled());
        // The second rect reached the host surface as well as the layer.
        assertEquals(BaseShape.COLOR_CRIMSON, screen(220, 270));
        // A tap on the selected rect changes nothing, so one undo removes the rect.
        tap(220, 270);

        click(R.id.iv_undo);
        // Undo removes only the newest rect, from the stack and from the screen.
        assertNull(view.effectStack.findAt(220, 270));
        assertFalse(screen(220, 270) == BaseShape.COLOR_CRIMSON);
        assertNotNull(view.effectStack.findAt(80, 170));
        assertTrue(activity.redoButton.isEnabled());
        click(R.id.iv_redo);
        assertNotNull(view.effectStack.findAt(220, 270));
        // Redo restores it and leaves nothing more to redo.
        assertFalse(activity.redoButton.isEnabled());

        click(R.id.iv_undo);
        click(R.id.iv_undo);
        assertNull(view.effectStack.findAt(80, 170));
        // Two undos return to the opened picture, with no undo left.
        assertFalse(activity.undoButton.isEnabled());
        click(R.id.iv_redo);
        assertNotNull(view.effectStack.findAt(80, 170));

        // true means the long press was handled; it clears the elements and both history
        // directions.
        assertTrue(activity.undoButton.performLongClick());
        idle();
        assertNull(view.effectStack.findAt(80, 170));
        assertFalse(activity.undoButton.isEnabled());
        assertFalse(activity.redoButton.isEnabled());
        assertFalse(HistoryManager.getInstance().canUndo());
        assertFalse(HistoryManager.getInstance().canRedo());
        // sameAs compares pixel by pixel, so the cleared render matches the opened picture
        // exactly.
        assertTrue(view.renderBitmap(null, false).sameAs(opened));
    }

    /** Where drawing-space point (x, y) shows on the crop overlay. */
    private float[] onOverlay(float x, float y) {
        float[] p = {x, y};
        // Maps the point in place through the crop matrix, from drawing space to overlay position.
        view.getCropMatrix().mapPoints(p);
        return p;
    }

    private void dragCropCorner(float x, float y, float toX, float toY) {
        // Both ends are given in drawing space and mapped, so the drag happens in overlay
        // coordinates.
        float[] from = onOverlay(x, y);
        float[] to = onOverlay(toX, toY);
        drag(from[0], from[1], to[0], to[1]);
    }

    @Test
    public void cropsToTheDraggedRectAsOneUndoableStep() {
        // A copy keeps the starting rect even if the returned rect changes later.
        RectF picture = new RectF(view.getCropRect());
        click(R.id.iv_pic_crop);
        // The overlay shows the picture smaller, a handle on each corner of the crop rect.
        float[] handle = onOverlay(picture.left, picture.top);
        // The corner handle is drawn white on the host surface.
        assertEquals(Color.WHITE, screen(handle[0], handle[1]));
        // The top-left corner moves 60 to the right and 40 down.
        dragCropCorner(picture.left, picture.top, picture.left + 60, picture.top + 40);
        RectF crop = view.getCropRect();
        // Half a pixel of tolerance allows for rounding in the matrix round trip.
        assertEquals(picture.left + 60, crop.left, 0.5);
        assertEquals(picture.top + 40, crop.top, 0.5);

        click(R.id.iv_crop_confirm);
        // The cropped bitmap has the crop rect's size, cut to whole pixels.
        assertEquals((int) crop.width(), view.getPicInfo().bitmap.getWidth());
        assertEquals((int) crop.height(), view.getPicInfo().bitmap.getHeight());
        // Confirming leaves the arrow tool active and records an undo step.
        assertEquals(MainActivity.MSG_ARROW, view.getMsgType());
        assertTrue(activity.undoButton.isEnabled());

        click(R.id.iv_undo);
        // One undo brings back the full 300 px picture.
        assertEquals(300, view.getPicInfo().bitmap.getWidth());
        assertTrue(activity.redoButton.isEnabled());
    }

    @Test
    public void cropCornersStayInsideThePictureAndCancelKeepsIt() {
        RectF picture = new RectF(view.getCropRect());
        // A shape tool is picked first, so the test can check that cancel returns to it.
        click(R.id.iv_shape);
        click(R.id.iv_pic_crop);
        // Dragged out of the picture, the corner stops at its edge.
        dragCropCorner(picture.left, picture.top, picture.left - 50, picture.top - 50);
        // The corner was held at the picture's top-left, so the rect is unchanged.
        assertEquals(picture, view.getCropRect());
        // Dragged past the opposite corner, the rect keeps its smallest size.
        dragCropCorner(picture.right, picture.bottom, 0, 0);
        // The bottom-right corner was dragged to the drawing origin, past the top-left corner.
        RectF crop = view.getCropRect();
        assertEquals(picture.left, crop.left, 0);
        // Both sides stay positive but under 60, the least size the rect keeps.
        assertTrue(crop.width() > 0 && crop.width() < 60);
        assertTrue(crop.height() > 0 && crop.height() < 60);

        click(R.id.iv_crop_cancel);
        // Cancel keeps the full picture at its original place.
        assertEquals(300, view.getPicInfo().bitmap.getWidth());
        assertEquals(picture, view.getResizedPicRect());
        // The tool active before cropping, the shape panel's hollow oval, comes back.
        assertEquals(MainActivity.MSG_OVAL_HOLLOW, view.getMsgType());
    }

    /**
     * Two fingers on a horizontal line at height y, centred on the view. One finger goes down,
     * then a second at the first span, with one move per span, then the second pointer up and the
     * first up.
     */
    private void pinch(float y, float... spans) {
        float cx = view.getWidth() / 2f;
        touch(MotionEvent.ACTION_DOWN, cx - spans[0] / 2, y);
        // Pointer index 1 is shifted into the action bits, so the event is the second finger's.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                cx - spans[0] / 2, y, cx + spans[0] / 2, y);
        for (float span : spans) {
            touch(MotionEvent.ACTION_MOVE, cx - span / 2, y, cx + span / 2, y);
        }
        float last = spans[spans.length - 1];
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - last / 2, y, cx + last / 2, y);
        touch(MotionEvent.ACTION_UP, cx - last / 2, y);
        idle();
    }

    @Test
    public void zoomsAboutTheFingersAndDrawsUnderTheFinger() {
        float cx = view.getWidth() / 2f;
        float cy = 220;
        // Spans 200, 240 and 360 must end at scale 1.5, the ratio of the last span to the middle
        // one.
        pinch(cy, 200, 240, 360);
        assertEquals(1.5f, view.scale, 0.01f);
        // The point between the fingers stays where it was.
        assertEquals(cx, (cx - view.offsetX) / view.scale, 0.5f);
        assertEquals(cy, (cy - view.offsetY) / view.scale, 0.5f);

        click(R.id.iv_shape);
        click(R.id.iv_shape_rect);
        drag(100, 200, 160, 260);
        // The drag's screen points mapped back to drawing space: subtract the offset, then divide
        // by the scale.
        RectF drawn = new RectF((100 - view.offsetX) / view.scale, (200 - view.offsetY) / view.scale,
                (160 - view.offsetX) / view.scale, (260 - view.offsetY) / view.scale);
        assertRect(drawn, view.selectedEffect.getBounds());

        // A span ten times the previous one would push the scale far past 5, and the scale stops
        // at 5.
        pinch(cy, 200, 240, 2400);
        assertEquals(5f, view.scale, 0);

        // The top anchor resets zoom and pan.
        click(R.id.top_anchor);
        assertEquals(1f, view.scale, 0);
        assertEquals(0f, view.offsetX, 0);
    }

    @Test
    public void paintLayerDrawsMosaicsUnderAndFindsTheTopmostOtherShape() {
        PaintLayer layer = new PaintLayer();
        // A mosaic rect from (0,0) to (300,300), covering the whole bitmap.
        MosaicEffect mosaic = new MosaicEffect(view, activity, BaseShape.TYPE_MOSAIC_RECT);
        mosaic.startStroke(0, 0);
        mosaic.addPoint(300, 300);
        ShapeItem lower = shape(50, 50, 150, 150);
        // The two shapes overlap from 100 to 150 on both axes.
        ShapeItem upper = shape(100, 100, 200, 200);
        layer.add(lower);
        layer.add(mosaic);
        // The shapes are added as lower, mosaic, upper, so the mosaic is listed above lower.
        layer.add(upper);
        Bitmap drawn = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        layer.drawAll(new Canvas(drawn));
        // (60,60) lies only in lower and shows its black, so the mosaic was drawn beneath it.
        assertEquals(Color.BLACK, drawn.getPixel(60, 60));

        // (120,120) lies in both shapes. The upper one, added last, is returned and marked
        // selected.
        assertSame(upper, layer.findAt(120, 120));
        assertTrue(upper.isSelected());
        assertSame(lower, layer.findAt(60, 60));
        // (250,250) lies in the mosaic only, and findAt returns nothing there.
        assertNull(layer.findAt(250, 250));

        // A change goes to a copy of the layer: the layer in history keeps the old shape.
        PaintLayer copy = layer.copy();
        // Whatever replace returns is removed from the copy, after which lower is the top shape in
        // the copy.
        copy.remove(copy.replace(upper));
        assertSame(lower, copy.findAt(120, 120));
        assertSame(upper, layer.findAt(120, 120));
    }

    private ShapeItem shape(float left, float top, float right, float bottom) {
        // Moved to (left, top) and then grown by width and height. For example,
        // shape(50,50,150,150) translates by (50,50) and resizes by (100,100).
        ShapeItem item = new ShapeItem(view, ShapeType.rect, activity);
        item.translate(left, top);
        item.resizeBy(right - left, bottom - top);
        return item;
    }

    @Test
    public void historyStepsThroughLayersBeforePictureStatesAndDropsRedoOnANewStep() {
        HistoryManager history = HistoryManager.getInstance();
        BitmapTransform first = new BitmapTransform();
        BitmapTransform second = new BitmapTransform();
        first.setBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        second.setBitmap(Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888));
        PaintLayer a = new PaintLayer();
        PaintLayer b = new PaintLayer();
        PaintLayer c = new PaintLayer();
        // replaceBitmap sets the base picture without a step. The four record calls make the four
        // steps the undos and redos below walk through.
        history.replaceBitmap(first);
        history.recordLayers(a);
        history.recordLayers(b);
        history.recordBitmap(second);
        history.recordLayers(c);

        history.undo();
        assertSame(second, history.currentBitmap());
        // The first undo steps back from layer c while the picture stays second.
        assertNotSame(c, history.currentLayer());
        history.undo();
        assertSame(first, history.currentBitmap());
        // The second undo steps back from the picture, returning to first and layer b.
        assertSame(b, history.currentLayer());
        history.undo();
        history.undo();
        assertFalse(history.canUndo());
        for (int i = 0; i < 4; i++) {
            history.redo();
        }
        // Four redos replay every step up to c.
        assertSame(c, history.currentLayer());
        assertFalse(history.canRedo());

        history.undo();
        history.undo();
        // A new layer record two undos back drops the redo steps.
        history.recordLayers(new PaintLayer());
        assertFalse(history.canRedo());
        assertSame(first, history.currentBitmap());
        // Dropping the redo steps recycles second's bitmap, since no step refers to it any more.
        assertTrue(second.bitmap.isRecycled());
    }
}
