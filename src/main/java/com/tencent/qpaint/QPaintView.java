/*
 * Shows a picture with drawn shapes, text and mosaics layered on it, and lets the user select,
 * restyle, crop, undo and export them. The picture lives in picInfo (a BitmapTransform) and the
 * effects in effectStack (a PaintLayer); each draw method locks the surface holder's canvas,
 * applies the pan and zoom from offsetX, offsetY and scale, and paints the tiled board, the
 * picture and then the layer. Every edit that changes the layer first records a copy in the
 * HistoryManager singleton, which undo, redo, reset and clear read back into picInfo and
 * effectStack. Changes are reported to MainActivity through the Handler as MSG_* messages, so
 * setHandler and setEtInput must run before loadPicture, setState or any edit. Exports render an
 * off-screen bitmap and hand it to a BitmapTask with a callback.
 */
package com.tencent.qpaint;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.photomark.paint.jing.R;
import com.tencent.beacon.f.a;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.qpaint.util.AppStoreLauncher;
import com.tencent.qpaint.util.AppUtils;
import com.tencent.qpaint.util.BitmapTask;
import com.tencent.qpaint.util.BitmapUtil;
import com.tencent.qpaint.util.Logger;
import com.tencent.qpaint.util.Options;
import com.tencent.qpaint.element.BaseShape;
import com.tencent.qpaint.element.Brush;
import com.tencent.qpaint.element.EffectWrapper;
import com.tencent.qpaint.element.MosaicEffect;
import com.tencent.qpaint.element.ShapeItem;
import com.tencent.qpaint.element.TextItem;

import java.util.HashMap;
import java.util.Map;

public class QPaintView extends GLSurfaceView {

    static final String TAG = QPaintView.class.getSimpleName();

    /**
     * Tile for the checkerboard background; it is static, so each constructed view decodes it
     * again and replaces the one all instances draw with.
     */
    public static Bitmap boardBitmap;
    // mode of the Brush that MainActivity builds for doodle and mosaic settings
    public static int MosaicTypeDoodle = 0;
    /**
     * Last full render made by getDstBmp; the next call to getDstBmp recycles it before rendering
     * again.
     */
    Bitmap dstBitmap;
    private BitmapTransform picInfo;
    /**
     * Set once fitPicture has run for the current picture, so later surface callbacks do not fit
     * it again; loadPicture clears it.
     */
    private boolean fitted;
    float mScaleX;
    float mScaleY;
    /**
     * Static, so every instance shares it; fitPicture sets it to shrink to 80% about the picture
     * centre, and the crop overlay draws the cached render through it.
     */
    private static Matrix mCropMatrix = new Matrix();
    /**
     * Render of the picture and effects without background, made by refreshCache and drawn under
     * the crop overlay.
     */
    private Bitmap mCachedBitmap;
    private RectF mCropRect;
    /**
     * Opaque dark grey that fills the crop overlay behind the shrunken picture.
     */
    private int bgColor = 0xFF363636;

    /**
     * Effects drawn over the picture, or null when none have been added since the picture was
     * loaded.
     */
    PaintLayer effectStack;

    Context context;

    ProgressDialog progressDialog;

    boolean dirty;

    IWXAPI wxApi;

    /**
     * Pan and zoom of the whole view: applyTransform turns a picture point p into p * scale +
     * offset on screen.
     */
    public float offsetX;
    public float offsetY;
    public float scale = 1.f;
    // where the fingers are on screen, the fixed point of a pinch zoom
    public float touchX;
    public float touchY;
    ScaleGestureDetector scaleDetector;

    /**
     * Taken at field initialisation, so it is the same holder that the draw methods lock and the
     * constructors register with.
     */
    private SurfaceHolder surfaceHolder = getHolder();

    public Matrix getCropMatrix() {
        return mCropMatrix;
    }

    public int getBgColor() {
        return bgColor;
    }

    /**
     * Needs editText set by setEtInput, as does hideKeyboard.
     */
    private void showKeyboard() {
        InputMethodManager m = (InputMethodManager) context.getSystemService(Context
                .INPUT_METHOD_SERVICE);
        m.showSoftInput(editText, 0);
    }

    private void hideKeyboard() {
        InputMethodManager m = (InputMethodManager) context.getSystemService(Context
                .INPUT_METHOD_SERVICE);
        m.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * Recycles the current picture and nulls it, after which hasPicture returns false and the draw
     * methods skip the picture.
     */
    public void releaseBitmap() {
        if (picInfo != null && picInfo.bitmap != null) {
            BitmapUtil.recycle(picInfo.bitmap);
            picInfo.bitmap = null;
        }
    }

    /**
     * The watcher gets this view, so typing can update the text element as it changes.
     */
    public void setEtInput(EditText e) {
        editText = e;
        editText.addTextChangedListener(new TextWidthWatcher(this));
    }

    /**
     * Entering text_edit paints everything except textMarkup, so only the EditText shows that text
     * while it is typed; every other state ends text editing and reports the selection.
     */
    public void setState(EditState state) {
        this.state = state;
        // textMarkup must be non-null here, because drawEffectMask hands it to the layer.
        if (state == EditState.text_edit) {
            drawEffectMask(textMarkup);
            editText.setVisibility(VISIBLE);
            editText.requestFocus();
            showKeyboard();
        } else {
            // Text is added to the layer only when it has characters; freeze marks it as added, so
            // leaving text_edit twice never adds the same item twice.
            if (textMarkup != null && !TextUtils.isEmpty(textMarkup.getText())) {
                if (!textMarkup.isFrozen()) {
                    addEffect(textMarkup);
                    textMarkup.freeze();

                    Map<String, String> map = new HashMap<>();
                    map.put("type", String.valueOf(7));
                    a.a("AddMarkup", true, -1, -1, map, false, false);
                    Logger.log(TAG, "Beacon: Text(7)");
                }

                // Dropping the reference means the next text tool starts a new item, and the
                // redraw paints the frozen text from the layer.
                textMarkup = null;
                redraw(false);
            }

            // The input box is hidden for every state other than text_edit, even when no text was
            // pending.
            editText.setVisibility(GONE);
            this.hideKeyboard();

            // MSG_ITEM_SELECTED carries the selected item's color in arg1 and alpha in arg2; without
            // one only MSG_NO_ITEM_SELECTED is sent. handler must be set before any state change.
            if (this.state == EditState.selected) {
                Message m = Message.obtain();
                m.what = MainActivity.MSG_ITEM_SELECTED;
                if (selectedEffect instanceof ShapeItem) {
                    m.arg1 = selectedEffect.getColor();
                    m.arg2 = selectedEffect.getAlpha();
                } else {
                    m.arg1 = selectedEffect.getColor();
                    m.arg2 = selectedEffect.getAlpha();
                }
                handler.sendMessage(m);
            } else {
                handler.sendEmptyMessage(MainActivity.MSG_NO_ITEM_SELECTED);
            }
        }
    }

    /**
     * Changes the colour of the selected item, records history first and repaints it with the
     * selection marked; msgType is sent so the tool box refreshes.
     */
    public void updateEffectStyle(int colorVal, int alpha) {
        if (null == selectedEffect) {
            return;
        }

        // Only a color change triggers an update. A call with the same color but a different alpha
        // does nothing.
        if (colorVal != selectedEffect.getColor()) {
            // History is recorded before the change, so undo returns to the old colour;
            // selectedEffect may now point to the replaced copy in the layer.
            updateEffectStack();

            selectedEffect.setColor(colorVal);
            selectedEffect.setAlpha(alpha);

            drawEffect(selectedEffect);
            handler.sendEmptyMessage(msgType);
        }
    }

    // 更新选中元素的粗细至新的线宽
    public void setEffectScale(float width) {
        // Nothing is selected, so there is nothing to resize and no history entry is made.
        if (null == selectedEffect) {
            return;
        }
        float lastWidth = selectedEffect.getStrokeWidth();
        if (width != lastWidth) {
            updateEffectStack();

            selectedEffect.setThickness(width);
            // onZoom gets the change, not the new width; going from 5 to 8 calls onZoom(3) and
            // going back calls onZoom(-3).
            selectedEffect.onZoom(width - lastWidth);

            // 重新绘制，可能会引起边框的变化
            drawEffect(selectedEffect);

            // 然后更新ToolBox的显示
            handler.sendEmptyMessage(msgType);
        }
    }

    /**
     * Works like the colour change but compares only alpha, so the same alpha leaves history
     * untouched.
     */
    public void setEffectAlpha(int alpha) {
        if (null == selectedEffect) {
            return;
        }

        if (alpha != selectedEffect.getAlpha()) {
            updateEffectStack();

            selectedEffect.setAlpha(alpha);
            drawEffect(selectedEffect);
            handler.sendEmptyMessage(msgType);
        }
    }

    /**
     * 工具盒是否打开
     */
    boolean toolBoxOpen = false;
    boolean shareBoxOpen = false;

    public void setToolBoxOpen(boolean b) {
        toolBoxOpen = b;
    }

    public void setShareBoxOpen(boolean b) {
        shareBoxOpen = b;
    }

    TouchListener listener;

    public void setListener(TouchListener listener) {
        this.listener = listener;
    }

    /**
     * Picture rectangle on screen clipped to the view; updateCropRect fills it and getDstBmp cuts
     * exports to it.
     */
    private RectF tmpRect = new RectF();

    /**
     * Loading resets fitted so that fitPicture runs again. It also drops all effects, the
     * selection and any pending text. Only when dropHistory is set is the new picture passed to
     * history.
     */
    public void loadPicture(Bitmap bmp, boolean dropHistory) {
        // A later surfaceCreated or an explicit fitPicture call fits the new picture again.
        fitted = false;
        picInfo = new BitmapTransform();
        picInfo.setBitmap(bmp);

        if (dropHistory) {
            HistoryManager.getInstance().replaceBitmap(picInfo);
        }

        // editText must already be set, as it is hidden here; the state is assigned directly, so
        // no selection message is sent.
        effectStack = null;
        selectedEffect = null;
        textMarkup = null;
        editText.setVisibility(View.GONE);

        this.state = EditState.new_effect;
    }

    /**
     * Returns null when the layer's content runs past the picture rectangle, otherwise the shared
     * rectangle itself, which later updateCropRect calls overwrite.
     */
    public RectF getResizedPicRect() {
        if (null != effectStack && effectStack.overflows(tmpRect, picInfo.fitsWidth)) {
            return null;
        }
        return tmpRect;
    }


    /**
     * MSG_* code of the current tool; sent to the handler after edits and switched on to choose
     * the logged code when an effect is added.
     */
    int msgType;

    public void setMsgType(int idx) {
        msgType = idx;
    }

    public int getMsgType() {
        return msgType;
    }

    // the setting (width, colour, alpha) of the next element; for doodle the very brush drawn into
    BaseShape paintConfig;

    /**
     * Takes the tool chosen in MainActivity. type is the tool's TYPE_* code, which is also its MSG_*
     * code. Crop keeps msgType, so that confirm and cancel can send the tool before it again; it
     * works on a copy of the picture rect, so a cancel leaves tmpRect as it was.
     */
    public void setInstantParam(BaseShape config, int type) {
        // The config is kept for every tool type, crop included.
        paintConfig = config;
        if (type == BaseShape.TYPE_CROP) {
            // refreshCache renders the current picture and layer for the overlay before the posted
            // drawCrop paints it.
            setCropRect(new RectF(tmpRect));
            refreshCache();
            // MainActivity redraws the selection after this call, so the overlay is painted after it.
            post(new Runnable() {
                @Override
                public void run() {
                    ((TouchHandler) touchListener).drawCrop();
                }
            });
        } else {
            msgType = type;
        }
    }

    /**
     * Receives every message this view sends; it must be set before any edit, state change or
     * fitPicture.
     */
    Handler handler;

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public boolean hasPicture() {
        return picInfo != null && picInfo.bitmap != null;
    }

    public BitmapTransform getPicInfo() {
        return picInfo;
    }

    /**
     * Both constructors do the same setup: a transparent surface registered with this view, the
     * WXAPI client registered, and the board tile decoded.
     */
    public QPaintView(Context context) {
        super(context);
        this.context = context;
        surfaceHolder.setFormat(PixelFormat.TRANSPARENT);
        surfaceHolder.addCallback(this);

        wxApi = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", false);
        if (wxApi != null && !wxApi.registerApp("YOUR_WECHAT_APP_ID")) {
            wxApi.registerApp("YOUR_WECHAT_APP_ID");
        }
        setBackgroundColor(Color.TRANSPARENT);
        boardBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.bg_board);
    }

    public QPaintView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        surfaceHolder.setFormat(PixelFormat.TRANSPARENT);
        surfaceHolder.addCallback(this);

        wxApi = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", false);
        if (wxApi != null && !wxApi.registerApp("YOUR_WECHAT_APP_ID")) {
            wxApi.registerApp("YOUR_WECHAT_APP_ID");
        }
        setBackgroundColor(Color.TRANSPARENT);
        boardBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.bg_board);
    }


    /**
     * Cast back to TouchHandler by setInstantParam when cropping starts.
     */
    View.OnTouchListener touchListener = new TouchHandler(this);

    // 在surfaceCreated时调用，使图片适应View并居中
    public void fitPicture() {
        // Returns without work if the picture is already fitted or there is no picture.
        if (fitted || picInfo == null || picInfo.bitmap == null) {
            return;
        }
        fitted = true;

        // Half the view size is compared with picInfo.center; for a 1080x1920 view and centre
        // (500, 400), ratioWidth is 540/500 = 1.08 and ratioHeight is 960/400 = 2.4, so 1.08 is
        // used and fitsWidth is true.
        int horizontalBounds = getWidth() / 2;
        int verticalBounds = getHeight() / 2;

        float ratioWidth = (float) horizontalBounds / picInfo.center.x;
        float ratioHeight = (float) verticalBounds / picInfo.center.y;

        // 以较小值为缩放比例，居中图片
        float ratio = (ratioWidth < ratioHeight ? ratioWidth : ratioHeight);
        if (ratioWidth < ratioHeight) {
            picInfo.fitsWidth = true;
        } else {
            picInfo.fitsWidth = false;
        }

        // The translate moves picInfo.center onto the view centre, then the scale about
        // picInfo.center as it then stands sizes the picture to fit.
        picInfo.translate(horizontalBounds - picInfo.center.x, verticalBounds - picInfo.center.y);
        picInfo.scale(ratio, picInfo.center.x, picInfo.center.y);
        applyTransform();
        // The clipped picture rectangle is computed only after the transform, since it is read
        // from the mapped corners.
        updateCropRect();

        Message m = Message.obtain();
        m.what = MainActivity.MSG_INIT_MOSAIC;
        m.obj = picInfo.bitmap;
        // MSG_INIT_MOSAIC carries the picture bitmap itself.
        handler.sendMessage(m);

        // Paints only the board and the picture; no effects exist yet after loadPicture.
        drawFrame();

        // With centre (540, 960), a point at (40, 160) maps to (140, 320), so the crop overlay
        // shows the picture at 80% around its centre.
        mCropMatrix.setScale(0.8f, 0.8f, picInfo.center.x, picInfo.center.y);
    }

    /**
     * Builds the picture rectangle from mappedCorners, reading indices 0 and 1 as left and top and
     * 4 and 5 as right and bottom, then clips it to the view.
     */
    public void updateCropRect() {
        tmpRect.left = picInfo.mappedCorners[0];
        tmpRect.top = picInfo.mappedCorners[1];
        tmpRect.right = picInfo.mappedCorners[4];
        tmpRect.bottom = picInfo.mappedCorners[5];

        // 裁剪范围不能超出View边界
        tmpRect.left = tmpRect.left < 0 ? 0 : tmpRect.left;
        // A left edge at -30 becomes 0, and a right edge at 1200 in a 1080-wide view becomes 1080.
        tmpRect.top = tmpRect.top < 0 ? 0 : tmpRect.top;
        tmpRect.right = tmpRect.right > getWidth() ? getWidth() : tmpRect.right;
        tmpRect.bottom = tmpRect.bottom > getHeight() ? getHeight() : tmpRect.bottom;
        // The crop rect is this same shared object, so later updates to tmpRect also change it.
        setCropRect(tmpRect);
    }

    private Matrix viewTransform = new Matrix();

    /**
     * Scale then translate: with scale 2 and offset (10, 20), the point (5, 5) lands at (20, 30).
     */
    private void applyTransform() {
        viewTransform.reset();
        viewTransform.postScale(scale, scale);
        viewTransform.postTranslate(offsetX, offsetY);
    }

    //// 裁剪功能

    //绘制四边形之外区域的时候会用这个bitmap
    public void startCropping() {
        // Only sets the flag; the cache itself comes from refreshCache.
        cropping = true;
    }


    public void refreshCache() {
        // The previous cache is recycled before the new render replaces it, so only one cached
        // render is kept.
        BitmapUtil.recycle(mCachedBitmap);
        mCachedBitmap = renderBitmap(null, false);
    }

    boolean cropping = false;

    /**
     * The cache is only recycled while cropping is set, and startCropping is what sets it.
     */
    public void clearCache() {
        if (cropping) {
            cropping = false;
            BitmapUtil.recycle(mCachedBitmap);
        }
    }

    /**
     * Loops run to the count inclusive, so a partial tile covers the remainder; a 1080-wide view
     * with 100-pixel tiles gets 11 columns reaching 1100.
     */
    private void drawTiledBackground(Canvas c) {
        int w = boardBitmap.getWidth();
        int h = boardBitmap.getHeight();
        int wCount = getWidth() / w;
        int hCount = getHeight() / h;
        for (int i = 0; i <= wCount; i++) {
            for (int j = 0; j <= hCount; j++) {
                c.drawBitmap(boardBitmap, w * i, h * j, null);
            }
        }
    }

    /**
     * Sets up the pinch detector and the gesture touch listener, which both work on this view's
     * pan and zoom fields.
     */
    public void initTouch() {
        surfaceHolder.addCallback(this);
        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener(this));
        setOnTouchListener(new GestureTouchListener(this));
    }

    /**
     * Renders the picture, effects and board at view size, then cuts it to the picture rectangle
     * unless the layer overflows it, in which case the whole render is returned.
     */
    public Bitmap getDstBmp() {
        if (dstBitmap != null && !dstBitmap.isRecycled()) {
            dstBitmap.recycle();
            dstBitmap = null;
        }
        //截图区域
        dstBitmap = renderBitmap(null, true);
        if (null == effectStack || !effectStack.overflows(tmpRect, picInfo.fitsWidth)) {
            // The float rectangle is truncated to ints; a rectangle (0, 200)-(1080, 1700) gives a
            // 1080x1500 bitmap.
            return Bitmap.createBitmap(dstBitmap, (int) tmpRect.left, (int) tmpRect.top, (int) tmpRect.width(), (int) tmpRect
                    .height());
        }
        return dstBitmap;
    }

    /**
     * Only saving shows a progress dialog; the render happens on the calling thread before the
     * task runs.
     */
    public void saveImage() {
        final long startTime = System.currentTimeMillis();

        Options opt = new Options();
        opt.showProgress = true;
        opt.recycleResult = true;
        opt.callback = new SaveImageCallback(this, startTime);

        BitmapTask task = new BitmapTask(context, opt);
        Bitmap dstBmp = getDstBmp();
        task.execute(dstBmp);
    }

    /**
     * The callback gets the package, store address and message resource it uses to hand the image
     * to another app.
     */
    public void exportImage(String packageName, String storeUrl, int notInstalledText) {
        Options opt = new Options();
        opt.showProgress = false;
        opt.recycleResult = true;
        opt.callback = new FileSaveCallback(this, packageName, storeUrl, notInstalledText);

        BitmapTask task = new BitmapTask(context, opt);
        Bitmap dstBmp = getDstBmp();

        task.execute(dstBmp);
    }

    /**
     * If the app is not installed, the store page opens with the given message and nothing is
     * rendered.
     */
    public void shareToQQ(final Activity context) {
        if (!AppUtils.isAppInstalled(this.context, "com.tencent.mobileqq")) {
            AppStoreLauncher.launch("http://a.app.qq.com/o/dom/detail/index.jsp?pkgname=com.tencent.mobileqq",
                    this.context, R.string.qq_uninstall);
            return;
        }

        Options opt = new Options();
        opt.showProgress = false;
        opt.recycleResult = true;
        opt.callback = new ShareImageCallback(this, context);

        BitmapTask task = new BitmapTask(this.context, opt);
        Bitmap dstBmp = getDstBmp();

        task.execute(dstBmp);
    }

    /**
     * wxApi must be non-null here, since it is dereferenced before any check; sharedScene is
     * passed through to the share callback.
     */
    public void shareToWeixin(boolean sharedScene) {
        if (!wxApi.isWXAppInstalled()) {
            AppStoreLauncher.launch("http://a.app.qq.com/o/dom/detail/index.jsp?pkgname=com.tencent.mm",
                    this.context, R.string.wx_uninstall);
            return;
        }

        Options opt = new Options();
        opt.showProgress = false;
        opt.recycleResult = true;
        opt.callback = new WeChatShare(this, sharedScene);

        BitmapTask task = new BitmapTask(context, opt);
        Bitmap dstBmp = getDstBmp();

        task.execute(dstBmp);
    }

    // 标记着用户正在操作的元素
    BaseShape currentEffect;

    public void setCurrentEffect(BaseShape e) {
        currentEffect = e;
    }

    // 正在编辑的文字元素
    TextItem textMarkup = null;

    /**
     * A new layer is created or a copy taken, that layer is recorded in history and then the
     * effect is added to it; undo becomes available and redo is cleared.
     */
    public void addEffect(BaseShape e) {
        if (effectStack == null) {
            effectStack = new PaintLayer();
        } else {
            effectStack = effectStack.copy();
        }
        HistoryManager.getInstance().recordLayers(effectStack);

        effectStack.add(e);

        handler.sendEmptyMessage(MainActivity.MSG_UNDO_ENABLE);
        handler.sendEmptyMessage(MainActivity.MSG_REDO_DISABLE);
    }

    /**
     * effectStack must be non-null. The selected item is removed from a recorded copy of the
     * layer, the view repaints with nothing selected, and new_effect sends MSG_NO_ITEM_SELECTED.
     */
    public void commitEffect() {
        effectStack = effectStack.copy();
        HistoryManager.getInstance().recordLayers(effectStack);
        effectStack.remove(selectedEffect);
        selectedEffect = null;

        drawEffect(selectedEffect);
        setState(EditState.new_effect);
    }

    /**
     * Called before every change to a selected item; selectedEffect is reassigned to what replace
     * returns, so the change that follows goes to that object in the new layer.
     */
    public void updateEffectStack() {
        if (effectStack != null && selectedEffect != null) {
            effectStack = effectStack.copy();
            HistoryManager.getInstance().recordLayers(effectStack);
            selectedEffect = effectStack.replace(selectedEffect);
        }
    }

    /**
     * Paints the board and the picture only, with no effects.
     */
    private void drawFrame() {
        Canvas c = surfaceHolder.lockCanvas(null);
        if (null != c) {
            c.save();

            applyTransform();
            c.setMatrix(viewTransform);

            c.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            drawTiledBackground(c);

            if (picInfo != null && picInfo.bitmap != null) {
                c.drawBitmap(picInfo.bitmap, picInfo.matrix, null);
            }

            c.restore();
            surfaceHolder.unlockCanvasAndPost(c);
        }
    }

    /**
     * Needs mCachedBitmap from refreshCache. Rectangles are mapped through mCropMatrix so they
     * line up with the shrunken cache.
     */
    public void drawCropOverlay(RectF cropRect, RectF boundsRect, float cropRadius, Paint borderPaint, Paint selectedPaint) {
        Canvas c = surfaceHolder.lockCanvas(null);
        if (null != c) {
            c.save();

            c.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            c.drawColor(bgColor);

            c.drawBitmap(mCachedBitmap, mCropMatrix, null);

            RectF tmpRect = new RectF();
            mCropMatrix.mapRect(tmpRect, cropRect);

            RectF tmpRect2 = new RectF(boundsRect);
            mCropMatrix.mapRect(tmpRect2);

            // Clipping to the bounds and then out the crop rect limits the half-transparent black
            // to the picture area outside the crop.
            c.save();
            c.clipRect(tmpRect2);
            c.clipRect(tmpRect, Region.Op.DIFFERENCE);
            c.drawColor(0x7f000000);
            c.restore();

            // 画裁剪区域
            selectedPaint.setStyle(Paint.Style.STROKE);
            c.drawRect(tmpRect, selectedPaint);

            selectedPaint.setStyle(Paint.Style.FILL);
            c.drawCircle(tmpRect.left, tmpRect.top, cropRadius, selectedPaint);
            c.drawCircle(tmpRect.right, tmpRect.top, cropRadius, selectedPaint);
            c.drawCircle(tmpRect.left, tmpRect.bottom, cropRadius, selectedPaint);
            c.drawCircle(tmpRect.right, tmpRect.bottom, cropRadius, selectedPaint);

            // 裁剪区域内的三等分辅助线
            float line1[] = {tmpRect.left, tmpRect.top + tmpRect.height() / 3,
                    tmpRect.right, tmpRect.top + tmpRect.height() / 3};
            float line2[] = {tmpRect.left, tmpRect.top + tmpRect.height() * 2 / 3,
                    tmpRect.right, tmpRect.top + tmpRect.height() * 2 / 3};
            float line3[] = {tmpRect.left + tmpRect.width() / 3, tmpRect.top,
                    tmpRect.left + tmpRect.width() / 3, tmpRect.bottom};
            float line4[] = {tmpRect.left + tmpRect.width() * 2 / 3, tmpRect.top,
                    tmpRect.left + tmpRect.width() * 2 / 3, tmpRect.bottom};
            c.drawLine(line1[0], line1[1], line1[2], line1[3], borderPaint);
            c.drawLine(line2[0], line2[1], line2[2], line2[3], borderPaint);
            c.drawLine(line3[0], line3[1], line3[2], line3[3], borderPaint);
            c.drawLine(line4[0], line4[1], line4[2], line4[3], borderPaint);

            c.restore();
            surfaceHolder.unlockCanvasAndPost(c);
        }
    }

    public void setCropRect(RectF rect) {
        mCropRect = rect;
    }

    public RectF getCropRect() {
        return mCropRect;
    }

    /**
     * Draws the src part of the picture into dst on a view-sized bitmap, adds the base effects,
     * then cuts out dst; all edges are truncated to ints.
     */
    public Bitmap cropBitmap(RectF srcRect, RectF dstRect) {
        Rect src = new Rect((int) srcRect.left, (int) srcRect.top, (int) srcRect.right, (int) srcRect.bottom);
        Rect dst = new Rect((int) dstRect.left, (int) dstRect.top, (int) dstRect.right, (int) dstRect.bottom);

        Bitmap.Config cfg = picInfo.bitmap.getConfig();
        // getConfig can return null, so ARGB_8888 is used in that case.
        cfg = (cfg == null) ? Bitmap.Config.ARGB_8888 : cfg;

        Bitmap bmp = Bitmap.createBitmap(getWidth(), getHeight(), cfg);
        Canvas c = new Canvas(bmp);
        c.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        c.drawBitmap(picInfo.bitmap, src, dst, null);
        if (null != effectStack) {
            effectStack.drawBase(c);
        }

        Bitmap cropBmp = Bitmap.createBitmap(bmp, dst.left, dst.top, dst.width(), dst.height());
        bmp.recycle();

        return cropBmp;
    }

    // 返回的bitmap在外部调用，这里不负责recycle
    public Bitmap renderBitmap(RectF rect, boolean withBackground) {
        // A null rect returns the full view-sized render; otherwise only that part, with the full
        // render recycled.
        Bitmap.Config cfg = picInfo.bitmap.getConfig();
        cfg = (cfg == null) ? Bitmap.Config.ARGB_8888 : cfg;

        Bitmap bmp = Bitmap.createBitmap(getWidth(), getHeight(), cfg);
        Canvas c = new Canvas(bmp);

        c.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        if (withBackground) {
            drawTiledBackground(c);
        } else {
            // 如果不填充为透明色，会显示为黑色
            c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        }

        c.drawBitmap(picInfo.bitmap, picInfo.matrix, null);
        if (effectStack != null) {
            // The selection flag is cleared while drawing so the render carries no selection
            // marks, then set again for the screen.
            if (selectedEffect != null) {
                selectedEffect.setSelected(false);
                effectStack.drawAll(c);
                selectedEffect.setSelected(true);
            } else {
                effectStack.drawAll(c);
            }
        }

        if (null != rect) {
            Bitmap fixedBmp = Bitmap.createBitmap(bmp, (int) rect.left, (int) rect.top, (int) rect.width(), (int) rect.height());
            BitmapUtil.recycle(bmp);
            bmp = fixedBmp;
        }

        return bmp;
    }

    /**
     * Repaints the view with currentEffect drawn, alone if there is no layer; with addToStack the
     * effect is also added to the layer, selected and logged.
     */
    public void redraw(boolean addToStack) {
        //从新绘制surface以内容。
        Canvas c = surfaceHolder.lockCanvas(null);
        if (null != c) {
            c.save();

            applyTransform();
            c.setMatrix(viewTransform);

            c.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            drawTiledBackground(c);

            if (null != picInfo && picInfo.bitmap != null) {
                c.drawBitmap(picInfo.bitmap, picInfo.matrix, null);
            }

            // currentEffect need not be in the layer yet, so it is drawn even while it is being
            // made.
            if (effectStack != null) {
                effectStack.drawWithSelected(c, currentEffect);
            } else if (currentEffect != null) {
                currentEffect.draw(c);
            }

            c.restore();
            surfaceHolder.unlockCanvasAndPost(c);

            // 仅在需要时把当前元素加入图层并上报
            if (!addToStack) {
                return;
            }

            // Mosaics are never left selected after being added; a wrapper selects its inner effect
            // instead of itself.
            if (currentEffect instanceof MosaicEffect) {
                selectedEffect = null;
                setState(EditState.new_effect);
            } else {

                if (currentEffect instanceof EffectWrapper) {
                    selectedEffect = ((EffectWrapper) currentEffect).getInnerEffect();
                } else {
                    selectedEffect = currentEffect;
                }

                // The state is set before addEffect, so MSG_ITEM_SELECTED goes before undo and redo.
                setState(EditState.selected);
            }
            // Added to the layer whichever branch ran, after the selection state is set.
            addEffect(currentEffect);
            // Sent after the undo and redo messages from addEffect so the tool box refreshes last.
            handler.sendEmptyMessage(msgType);

            Map<String, String> map = new HashMap<String, String>();
            // Each tool's MSG_* code maps to a fixed numeric type put in the map and logged under
            // TAG; other codes log nothing.
            switch (msgType) {
                case MainActivity.MSG_ARROW:
                    map.put("type", String.valueOf(1));
                    a.a("AddMarkup", true, -1, -1, map, false, false);
                    Logger.log(TAG, "Beacon: Arrow(1)");
                    break;
                case MainActivity.MSG_OVAL_HOLLOW:
                    map.put("type", String.valueOf(2));
                    a.a("AddMarkup", true, -1, -1, map, false, false);
                    Logger.log(TAG, "Beacon: Oval(hollow)(2)");
                    break;
                case MainActivity.MSG_OVAL:
                    map.put("type", String.valueOf(3));
                    a.a("AddMarkup", true, -1, -1, map, false, false);
                    Logger.log(TAG, "Beacon: Oval(3)");
                    break;
                case MainActivity.MSG_RECT_HOLLOW:
                    map.put("type", String.valueOf(4));
                    a.a("AddMarkup", true, -1, -1, map, false, false);
                    Logger.log(TAG, "Beacon: Rect(hollow)(4)");
                    break;
                case MainActivity.MSG_RECT:
                    map.put("type", String.valueOf(5));
                    a.a("AddMarkup", true, -1, -1, map, false, false);
                    Logger.log(TAG, "Beacon: Rect(5)");
                    break;
                case MainActivity.MSG_DOODLE:
                    map.put("type", String.valueOf(6));
                    a.a("AddMarkup", true, -1, -1, map, false, false);
                    Logger.log(TAG, "Beacon: Doodle(6)");
                    break;
                case MainActivity.MSG_LINE:
                    map.put("type", String.valueOf(13));
                    a.a("AddMarkup", true, -1, -1, map, false, false);
                    Logger.log(TAG, "Beacon: Line(13)");
                    break;
                case MainActivity.MSG_MOSAIC_DOODLE:
                    map.put("type", String.valueOf(8));
                    a.a("AddMarkup", true, -1, -1, map, false, false);
                    Logger.log(TAG, "Beacon: Mosaic(8)");
                    break;
                case MainActivity.MSG_MOSAIC_RECT:
                    map.put("type", String.valueOf(15));
                    a.a("AddMarkup", true, -1, -1, map, false, false);
                    Logger.log(TAG, "Beacon: Mosaic(15)");
                    break;
                default:
                    break;
            }
        }
    }

    public boolean isBrushEffect() {
        return currentEffect instanceof Brush;
    }

    BaseShape selectedEffect;

    /**
     * Repaints the board, the picture and the layer with e marked as selected; with a null layer
     * only the picture shows.
     */
    public void drawEffect(BaseShape e) {
        Canvas c = surfaceHolder.lockCanvas(null);
        if (null != c) {
            c.save();

            applyTransform();
            c.setMatrix(viewTransform);
            c.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            drawTiledBackground(c);

            if (null != picInfo && (picInfo.bitmap != null)) {
                c.drawBitmap(picInfo.bitmap, picInfo.matrix, null);
            }

            if (null != effectStack) {
                effectStack.drawWithSelected(c, e);
            }

            c.restore();
            surfaceHolder.unlockCanvasAndPost(c);
        }
    }

    /**
     * Repaints with the selected item marked and sends its colour and alpha as MSG_ITEM_SELECTED;
     * with nothing selected it repaints plain and sends nothing.
     */
    public void redrawSelected() {
        if (selectedEffect != null) {
            drawEffect(selectedEffect);
            Message m = Message.obtain();
            m.what = MainActivity.MSG_ITEM_SELECTED;
            if (selectedEffect instanceof ShapeItem) {
                m.arg1 = selectedEffect.getColor();
                m.arg2 = selectedEffect.getAlpha();
            } else {
                m.arg1 = selectedEffect.getColor();
                m.arg2 = selectedEffect.getAlpha();
            }
            handler.sendMessage(m);
        } else {
            drawEffect(null);
        }
    }

    /**
     * Paints everything except e, used while e is being edited in the EditText.
     */
    public void drawEffectMask(BaseShape e) {
        Canvas canvas = surfaceHolder.lockCanvas(null);
        if (null != canvas) {
            canvas.save();

            applyTransform();
            canvas.setMatrix(viewTransform);

            canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            drawTiledBackground(canvas);

            if (picInfo != null && (picInfo.bitmap != null)) {
                canvas.drawBitmap(picInfo.bitmap, picInfo.matrix, null);
            }
            if (effectStack != null) {
                effectStack.drawExcept(canvas, e);
            }

            canvas.restore();
            surfaceHolder.unlockCanvasAndPost(canvas);
        }
    }

    /**
     * After stepping history, the picture as well as the layer is read back, since a history entry
     * may hold a different bitmap, and the picture rectangle is rebuilt.
     */
    public void redo() {
        HistoryManager.getInstance().redo();
        effectStack = HistoryManager.getInstance().currentLayer();
        picInfo = HistoryManager.getInstance().currentBitmap();
        updateCropRect();

        if (effectStack != null) {
            effectStack.deselectAll();
            selectedEffect = null;
        }

        this.setState(EditState.new_effect);
        // Redo is disabled only when no later step remains, while undo is always enabled after a
        // redo.
        if (!HistoryManager.getInstance().canRedo()) {
            handler.sendEmptyMessage(MainActivity.MSG_REDO_DISABLE);
        }
        handler.sendEmptyMessage(MainActivity.MSG_UNDO_ENABLE);

        redraw(false);
    }

    /**
     * Mirrors redo: undo is disabled only when no earlier step remains, and redo is always
     * enabled.
     */
    public void undo() {
        HistoryManager.getInstance().undo();
        effectStack = HistoryManager.getInstance().currentLayer();
        picInfo = HistoryManager.getInstance().currentBitmap();
        updateCropRect();

        if (effectStack != null) {
            effectStack.deselectAll();
            selectedEffect = null;
        }

        this.setState(EditState.new_effect);
        if (!HistoryManager.getInstance().canUndo()) {
            handler.sendEmptyMessage(MainActivity.MSG_UNDO_DISABLE);
        }
        handler.sendEmptyMessage(MainActivity.MSG_REDO_ENABLE);

        redraw(false);
    }

    /**
     * Returns history to its reset point; undo is disabled and redo enabled, so the reset edits
     * can be stepped through again.
     */
    public void resetEdits() {
        HistoryManager.getInstance().reset();
        effectStack = HistoryManager.getInstance().currentLayer();
        picInfo = HistoryManager.getInstance().currentBitmap();
        updateCropRect();

        if (effectStack != null) {
            effectStack.deselectAll();
            selectedEffect = null;
        }

        setState(EditState.new_effect);
        handler.sendEmptyMessage(MainActivity.MSG_UNDO_DISABLE);
        handler.sendEmptyMessage(MainActivity.MSG_REDO_ENABLE);

        redraw(false);
    }


    /**
     * Back to the opened picture with nothing on it: history keeps only its first state, so there is
     * nothing to undo or redo.
     */
    public void clear() {
        HistoryManager.getInstance().reset();
        // recording drops every later state; the empty layer it pushes is taken off again
        HistoryManager.getInstance().recordLayers(new PaintLayer());
        HistoryManager.getInstance().removeCurrentLayer();
        effectStack = HistoryManager.getInstance().currentLayer();
        picInfo = HistoryManager.getInstance().currentBitmap();
        // The mosaic state is set from the restored picture and its matrix.
        MosaicEffect.applyState(picInfo.bitmap, picInfo.matrix);
        updateCropRect();

        selectedEffect = null;
        // currentEffect is cleared as well, so the redraw paints no half-made effect.
        currentEffect = null;
        textMarkup = null;
        setState(EditState.new_effect);
        redraw(false);
    }

    EditState state = EditState.new_effect;

    EditText editText;
    boolean flag = false;

    /**
     * With a picture, touch handling is set up and the picture fitted; without one only the board
     * is painted.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (picInfo != null && picInfo.bitmap != null) {
            initTouch();
            fitPicture();
        } else {
            Canvas canvas = surfaceHolder.lockCanvas(null);
            if (null != canvas) {
                drawTiledBackground(canvas);
                surfaceHolder.unlockCanvasAndPost(canvas);
            }
        }
    }


    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Repaint order: a selected item first, then an unfinished doodle while
        // cropping, then a full redraw.
        if (picInfo != null && picInfo.bitmap != null) {
            if (selectedEffect != null) {
                drawEffect(selectedEffect);
            } else if (cropping && currentEffect instanceof Brush) {
                ((Brush) currentEffect).redraw();
            } else {
                redraw(false);
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    /**
     * Returns to no zoom and no pan; the view is not repainted until a draw method runs.
     */
    void resetParams() {
        scale = 1.f;
        offsetX = 0.f;
        offsetY = 0.f;
    }
}
