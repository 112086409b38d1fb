/*
 * Runs the screen of an image markup editor. It loads a picture into the paint view and turns taps
 * on the toolbar into tool, color, alpha and width choices. A click updates the current color,
 * alpha and width fields and posts a tool code to the handler. The handler builds a new BaseShape
 * or Brush config from those fields and passes it to the paint view with a BaseShape type. The
 * paint view is given this same handler, whose other cases toggle undo, redo, save and delete
 * buttons. Picture loading sets or clears noImageLoaded, which gates most tool cases. Crop mode
 * swaps the bottom bars and restores the tool that was active before it.
 */
package com.tencent.qpaint;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.photomark.paint.jing.R;
import com.tencent.beacon.f.a;
import com.tencent.qpaint.element.BaseShape;
import com.tencent.qpaint.element.Brush;
import com.tencent.qpaint.element.MosaicEffect;
import com.tencent.qpaint.browser.BrowserActivity;
import com.tencent.qpaint.browser.BucketQuery;
import com.tencent.qpaint.setting.SettingActivity;
import com.tencent.qpaint.util.AppStoreLauncher;
import com.tencent.qpaint.util.AppUtils;
import com.tencent.qpaint.util.BitmapUtil;
import com.tencent.qpaint.util.DialogUtils;
import com.tencent.qpaint.util.ImageSize;
import com.tencent.qpaint.util.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Acts as the one click listener for the toolbar, panel, crop and share-popup views; onClick
 * dispatches on the view id, so every wired view needs a case there or it falls to default.
 */
public class MainActivity extends ActivityBase implements View.OnClickListener {

	static final String logTag = MainActivity.class.getSimpleName();

	// MainActivity的一些操作标识
	public static final int MSG_ARROW = 0;
	/**
	 * Tool codes for the handler below; most have a case that builds a config and hands the paint
	 * view the matching BaseShape type.
	 */
	public static final int MSG_MOSAIC = 1;
	public static final int MSG_OVAL_HOLLOW = 2; // 空心椭圆。
	public static final int MSG_OVAL = 3;
	public static final int MSG_RECT_HOLLOW = 4; // 空心矩形。
	public static final int MSG_RECT = 5;
	public static final int MSG_DOODLE = 6;
	public static final int MSG_TEXT = 7;
	public static final int MSG_PIC_CUT = 8;
	public static final int MSG_PIC_COPY = 9;
	public static final int MSG_PIC_CROP = 10;
	public static final int MSG_LINE = 11;
	public static final int MSG_CROP_CONFIRM = 12;
	public static final int MSG_MOSAIC_DOODLE = 13;
	public static final int MSG_MOSAIC_RECT = 14;
	public static final int MSG_INIT_MOSAIC = 23; // 刚切换到马赛克时，提前构建一些参数
	/**
	 * Codes from 100 up change button state, close a panel or show a toast instead of choosing a
	 * tool; they must stay clear of the tool codes because the same switch reads both.
	 */
	public static final int MSG_NO_ITEM_SELECTED = 104;
	public static final int MSG_ITEM_SELECTED = 105;
	public static final int MSG_CLOSE_BOX = 106; // CloseBox
	public static final int MSG_DISABLE_SAVE = 107;
	public static final int MSG_ENABLE_SAVE = 108;
	public static final int MSG_SHARE_QQ_FAIL = 200;

	/**
	 * paintView.getMsgType() is posted straight to the handler after a stroke or a crop, so the
	 * paint view's type values have to line up with these tool codes.
	 */
	public static final int MSG_UNDO_ENABLE = 100;
	public static final int MSG_UNDO_DISABLE = 101;
	public static final int MSG_REDO_ENABLE = 102;
	public static final int MSG_REDO_DISABLE = 103;

	/**
	 * Shows the current color and a stroke width; onCreate and the size clicks set the width as a
	 * fraction of SIZE_XXLARGE.
	 */
	CustomizedImageView colorSizeButton;
	private ImageView arrowButton;
	private ImageView shapeButton;
	private ImageView doodleButton;
	private ImageView mosaicButton;
	private ImageView textButton;
	private ImageView picCropButton;
	private ImageView aboutButton;

	private ImageView ovalButton;
	private ImageView rectButton;
	private ImageView ovalHollowButton;
	private ImageView rectHollowButton;
	private ImageView lineButton;

	ImageView mosaicDoodleButton;
	ImageView mosaicRectButton;

	private ViewGroup toolBox;

	private ViewGroup colorSizePanel;
	private ViewGroup shapePanel;
	private View bottomBar;
	private View cropBottomBar;
	private View toolBeforeCrop;
	private EditText textInput;
	/**
	 * The highlighted bottom-bar tool button; it is set to arrowButton when the first picture
	 * loads, and the tool click cases deselect it before replacing it.
	 */
	private View currentTool;
	/**
	 * Last shape sub-button chosen; it starts as ovalHollowButton in initViews so it agrees with
	 * the default currentShapeMsg.
	 */
	private View currentShape;
	private View currentMosaic; // 马赛克是两类，先这样做
	/**
	 * Posted when the shape panel is reopened, so the last chosen shape becomes active again
	 * without a tap on its sub-button.
	 */
	private int currentShapeMsg = MSG_OVAL_HOLLOW;
	/**
	 * Same role as currentShapeMsg for the two mosaic modes, paired with currentMosaic.
	 */
	private int currentMosaicMsg = MSG_MOSAIC_DOODLE;

	private CustomizedImageView redColorButton;
	private CustomizedImageView yellowColorButton;
	private CustomizedImageView blueColorButton;
	private CustomizedImageView greenColorButton;
	private CustomizedImageView whiteColorButton;
	private CustomizedImageView blackColorButton;
	private CustomizedImageView smallSizeButton;
	private CustomizedImageView middleSizeButton;
	private CustomizedImageView largeSizeButton;
	private CustomizedImageView xlargeSizeButton;
	private CheckBox alphaCheckBox;

	private ViewGroup mosaicPanel;
	private ViewGroup cutPanel;
	private ImageView cutButton;
	private ImageView copyButton;

	ImageView saveButton;
	private ImageView cropConfirmButton;
	private ImageView cropCancelButton;
	ImageView undoButton;
	ImageView redoButton;
	private RelativeLayout topBar;
	ImageView deleteButton; // 删除按钮
	private ImageView localAlbumButton; // 从相册读图/文件浏览器读图

	PopupWindow sharePopup;
	private ImageView shareMenuButton; // 右上角的分享按钮

	QPaintView paintView; // 画图的View类

	/**
	 * Color, alpha and width are the single source for every config the handler builds; a new tool
	 * therefore inherits whatever the panel last set.
	 */
	int currentColor = BaseShape.COLOR_CRIMSON;
	int currentAlpha = BaseShape.ALPHA_OPAQUE;
	/**
	 * Left unset until onCreate has computed the BaseShape sizes in pixels, then given
	 * SIZE_MEDIUM.
	 */
	float currentWidth;

	/**
	 * Set in onCreate when neither the passed image nor the first album image could be decoded,
	 * and cleared when a picture loads later. Most tool messages return without building a config
	 * while it is set.
	 */
	boolean noImageLoaded = false;
	/**
	 * Most recent config handed to the paint view; color, alpha and size clicks also write into it
	 * directly, so the element being drawn changes without a new message.
	 */
	BaseShape paintConfig;
	/**
	 * Path to load; onCreate and onNewIntent fill it, and reloadImage clears it after reading.
	 */
	private String imageUri = null;

	/**
	 * Built as a field, so it is bound to the looper of the thread that creates the activity;
	 * messages sent from the paint view are therefore handled on that thread.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_MOSAIC:
				if (noImageLoaded)
					return;
				// Builds a Brush, as the doodle and mosaic cases do, while the shape cases use a
				// plain BaseShape.
				paintConfig = new Brush(currentWidth, currentColor, currentAlpha, QPaintView.MosaicTypeDoodle);
				paintView.setInstantParam(paintConfig, BaseShape.TYPE_MOSAIC);
				break;
			case MSG_ARROW:
				if (noImageLoaded)
					return;
				paintConfig = new BaseShape(currentWidth, currentColor, currentAlpha);
				paintView.setInstantParam(paintConfig, BaseShape.TYPE_ARROW);
				break;
			case MSG_LINE:
				if (noImageLoaded)
					return;
				paintConfig = new BaseShape(currentWidth, currentColor, currentAlpha);
				paintView.setInstantParam(paintConfig, BaseShape.TYPE_LINE);
				break;
			case MSG_OVAL_HOLLOW:
				if (noImageLoaded)
					return;
				paintConfig = new BaseShape(currentWidth, currentColor, currentAlpha);
				paintView.setInstantParam(paintConfig, BaseShape.TYPE_OVAL_HOLLOW);
				break;
			case MSG_OVAL:
				if (noImageLoaded)
					return;
				paintConfig = new BaseShape(currentWidth, currentColor, currentAlpha);
				paintView.setInstantParam(paintConfig, BaseShape.TYPE_OVAL);
				break;
			case MSG_RECT_HOLLOW:
				if (noImageLoaded)
					return;
				paintConfig = new BaseShape(currentWidth, currentColor, currentAlpha);
				paintView.setInstantParam(paintConfig, BaseShape.TYPE_RECT_HOLLOW);
				break;
			case MSG_RECT:
				if (noImageLoaded)
					return;
				paintConfig = new BaseShape(currentWidth, currentColor, currentAlpha);
				paintView.setInstantParam(paintConfig, BaseShape.TYPE_RECT);
				break;
			case MSG_DOODLE:
				if (noImageLoaded)
					return;
				// Free-hand drawing gets a Brush config like the mosaic cases, with the doodle
				// type.
				paintConfig = new Brush(currentWidth, currentColor, currentAlpha, QPaintView.MosaicTypeDoodle);
				paintView.setInstantParam(paintConfig, BaseShape.TYPE_DOODLE);
				break;
			case MSG_TEXT:
				if (noImageLoaded)
					return;
				paintConfig = new BaseShape(currentWidth, currentColor, currentAlpha);
				paintView.setInstantParam(paintConfig, BaseShape.TYPE_TEXT);
				break;
			// Sent once a picture is fitted to the view: builds a config without checking for a
			// loaded image and hands it to the paint view for the tool in use, so the panel's
			// choices reach the next element; the mosaic switches, off while a picture loads, come
			// back.
			case MSG_INIT_MOSAIC:
				paintConfig = new Brush(currentWidth, currentColor, currentAlpha, QPaintView.MosaicTypeDoodle);
				paintView.setInstantParam(paintConfig, paintView.getMsgType());
				mosaicDoodleButton.setEnabled(true);
				mosaicRectButton.setEnabled(true);
				break;
			case MSG_PIC_CROP:
				if (noImageLoaded)
					return;
				// Order matters: the crop type is set, paint view parameters are reset, the bars
				// are swapped and cropping starts in enterCropMode, and only then is the selection
				// redrawn.
				paintConfig = new BaseShape(currentWidth, currentColor, currentAlpha);
				paintView.setInstantParam(paintConfig, BaseShape.TYPE_CROP);
				paintView.resetParams();
				enterCropMode();
				paintView.redrawSelected();
				break;
			case MSG_MOSAIC_DOODLE:
				// These two mosaic cases build their configs without checking noImageLoaded.
				paintConfig = new Brush(currentWidth, currentColor, currentAlpha, QPaintView.MosaicTypeDoodle);
				paintView.setInstantParam(paintConfig, BaseShape.TYPE_MOSAIC_DOODLE);
				break;
			case MSG_MOSAIC_RECT:
				paintConfig = new Brush(currentWidth, currentColor, currentAlpha, QPaintView.MosaicTypeDoodle);
				paintView.setInstantParam(paintConfig, BaseShape.TYPE_MOSAIC_RECT);
				break;
			case MSG_UNDO_ENABLE:
				undoButton.setEnabled(true);
				break;
			case MSG_UNDO_DISABLE:
				undoButton.setEnabled(false);
				break;
			case MSG_REDO_ENABLE:
				redoButton.setEnabled(true);
				break;
			case MSG_REDO_DISABLE:
				redoButton.setEnabled(false);
				break;
			case MSG_DISABLE_SAVE:
				saveButton.setEnabled(false);
				break;
			case MSG_ENABLE_SAVE:
				saveButton.setEnabled(true);
				break;
			case MSG_ITEM_SELECTED:
				deleteButton.setVisibility(View.VISIBLE);
				break;
			case MSG_NO_ITEM_SELECTED:
				deleteButton.setVisibility(View.GONE);
				break;
			case MSG_CLOSE_BOX:
				// Passing null hides whichever panel is open and tells the paint view that no tool
				// box is open.
				showToolBox(null);
				break;
			case MSG_SHARE_QQ_FAIL:
				// The message object is cast to String, so any sender of this code must put the
				// text in msg.obj.
				Toast.makeText(MainActivity.this, (String) msg.obj, Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Request code for the image browser; onActivityResult matches only this value.
	 */
	public static final int IMAGE_CODE = 0;
	private final String imageMimeType = "image/*";

	/**
	 * Handles a new intent delivered to the running activity. An edit action with an image MIME
	 * type gets its path through getRealPathFromURI; any other intent reads only the
	 * "uri_screenshot" extra, which may leave imageUri null. A non-empty path does not load at
	 * once: the user is first asked whether to save the current work.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		Logger.i(logTag, "onNewIntent()");
		super.onNewIntent(intent);

		if (intent != null) {
			String action = intent.getAction();
			String type = intent.getType();

			if (Intent.ACTION_EDIT.equals(action) && (null != type) && (type.startsWith("image/"))) {
				// 编辑图片的URI地址
				try {
					// A failed lookup is only logged and leaves imageUri unchanged by this branch.
					imageUri = getRealPathFromURI(Uri.parse(intent.getDataString()));
				} catch (Exception e) {
					Logger.e(logTag, "From action.edit parse URI error!");
				}
				Map<String, String> params = new HashMap<String, String>();
				params.put("type", "4");
				a.a("LaunchApp", true, -1L, -1L, params, false, false);
				Logger.i(logTag, "Beacon: Launch by photo edit(4)");
			} else {
				// Unlike onCreate, the "uri" extra is not read here.
				imageUri = intent.getStringExtra("uri_screenshot");

				Map<String, String> params = new HashMap<String, String>();
				params.put("type", "3");
				a.a("LaunchApp", true, -1L, -1L, params, false, false);
				Logger.i(logTag, "Beacon: Launch by screenshot(3)");
			}
		}

		if (!TextUtils.isEmpty(imageUri)) {
			// The load itself happens in saveDialogListener, which runs reloadImage after either
			// button.
			DialogUtils.showConfirmDialog(this, "是否保存已有操作？", "保存", "不保存", saveDialogListener);
			if (!externalLaunch) {
				externalLaunch = true;
			}
		}

	}

	/**
	 * Sets up the window, pixel sizes and views, then picks the starting picture from the launch
	 * intent. The sizes must be computed before currentWidth and the size selection are set,
	 * because those compare against the same static fields. If no picture can be decoded,
	 * noImageLoaded stays set and the editing buttons remain unclickable from initViews.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.i(logTag, "onCreate()");
		super.onCreate(savedInstanceState);

		// Once the inherited flag is set, this setup does not run again.
		if (!beaconInitialized) {
			Logger.i(logTag, "Beacon init.");
			a.a(this);
			beaconInitialized = true;
		}

		// Android requires requestWindowFeature to be called before setContentView, so both window
		// tweaks come first.
		getWindow().setBackgroundDrawable(null);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// 设置画笔不同状态的初始值，在不同分辨率下会略有不同。
		BaseShape.SIZE_SMALL = BitmapUtil.dip2px(this, 2.0F);
		// These static pixel sizes are compared with == in updateSizeSelection, so widths must
		// always be taken from these fields, never recomputed.
		BaseShape.SIZE_MEDIUM = BitmapUtil.dip2px(this, 4.0F);
		BaseShape.SIZE_LARGE = BitmapUtil.dip2px(this, 8.0F);
		BaseShape.SIZE_XLARGE = BitmapUtil.dip2px(this, 14.0F);
		BaseShape.SIZE_XXLARGE = BitmapUtil.dip2px(this, 22.0F);

		setContentView(R.layout.activity_main);
		initViews();

		currentWidth = BaseShape.SIZE_MEDIUM;
		// Half of SIZE_XXLARGE is the same indicator width the medium size click sets, matching
		// the SIZE_MEDIUM start width.
		colorSizeButton.setStrokeWidth(BaseShape.SIZE_XXLARGE / 2.0F);
		updateSizeSelection(currentWidth);
		updateColorSelection(currentColor);

		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor editor = sp.edit();
		// Rewritten on every launch from the device check: a device judged low-end gets false.
		editor.putBoolean("pref_key_high_pic_size", !AppUtils.isLowEndDevice(getApplicationContext()));
		editor.apply();

		Intent intent = getIntent();
		// 如果用户是从编辑图它进来的，则直接加载该图
		if (intent != null) {
			String action = intent.getAction();
			String type = intent.getType();
			// Same test as in onNewIntent: the edit action plus a type starting with "image/".
			if (Intent.ACTION_EDIT.equals(action) && (null != type) && type.startsWith("image/")) {
				// 编辑图片的URI地址
				try {
					imageUri = getRealPathFromURI(Uri.parse(intent.getDataString()));
				} catch (Exception e) {
					Logger.e(logTag, "From action.edit parse URI error!");
				}
				Map<String, String> params = new HashMap<String, String>();
				params.put("type", "4");
				a.a("LaunchApp", true, -1L, -1L, params, false, false);
				Logger.i(logTag, "Beacon: Launch by photo edit(4)");
				if (!externalLaunch) {
					externalLaunch = true;
				}
			} else {
				try {
					// The "uri" extra is tried first; only when it is empty does the screenshot
					// extra count and mark the launch as external.
					imageUri = intent.getStringExtra("uri");
					if (TextUtils.isEmpty(imageUri)) {
						imageUri = intent.getStringExtra("uri_screenshot");
						Map<String, String> params = new HashMap<String, String>();
						params.put("type", "3");
						a.a("LaunchApp", true, -1L, -1L, params, false, false);
						Logger.i(logTag, "Beacon: Launch by screenshot(3)");
						if (!externalLaunch) {
							externalLaunch = true;
						}
					}
				} catch (Exception e) {
					Logger.e(logTag, e.getMessage());
				}
			}
		}

		// 尝试通过传入的图片uri加载
		Bitmap src = loadBitmap(imageUri);
		// A decoded picture enables saving and clicks and selects the arrow tool by default; when
		// decoding fails, noImageLoaded is set and the buttons stay as initViews left them.
		if (src != null) {
			paintView.loadPicture(src, true);
			undoButton.setEnabled(false);
			redoButton.setEnabled(false);
			saveButton.setEnabled(true);
			setButtonsClickable(true);
			if (currentTool == null) {
				currentTool = arrowButton;
				currentTool.setSelected(true);
				handler.sendEmptyMessage(MSG_ARROW);
			}
		} else
			noImageLoaded = true;

		// Shows the tip overlay while the "first_launch" preference is missing or true; the same
		// editor is handed to the dismiss listener.
		if (sp.getBoolean("first_launch", true)) {
			ViewStub tips = (ViewStub) findViewById(R.id.iv_tips);
			if (tips != null) {
				tips.inflate();
				ImageView content = (ImageView) findViewById(R.id.iv_tips_content);
				// 点击以后，赶快干掉
				content.setOnClickListener(new HintDismissListener(this, content, editor));
			}
		}
	}

	/**
	 * 当接受到跳转intent的时候刷新图片
	 */
	final void reloadImage() {
		// Reading imageUri and clearing it before the null check means a failed load also forgets
		// the path. Because loadBitmap falls back to the album, a null or undecodable path can
		// still bring in the first album image.
		Bitmap src = loadBitmap(imageUri);
		imageUri = null;
		if (src != null) {
			paintView.loadPicture(src, true);
			clearNoImage();
			deleteButton.setVisibility(View.GONE);
			undoButton.setEnabled(false);
			redoButton.setEnabled(false);
			// The mosaic buttons stay disabled until MSG_INIT_MOSAIC turns them back on.
			mosaicDoodleButton.setEnabled(false);
			mosaicRectButton.setEnabled(false);
			saveButton.setEnabled(true);
			// fitPicture comes after loading the new bitmap so the view scales that picture, not
			// the old one.
			paintView.fitPicture();
			setButtonsClickable(true);
			if (currentTool == null) {
				currentTool = arrowButton;
				currentTool.setSelected(true);
				handler.sendEmptyMessage(MSG_ARROW);
			}
		}
	}

	/**
	 * A picture loaded after a start without one: the surface set up no touch then, so it is set
	 * up here, and the tool messages build their configs again.
	 */
	private void clearNoImage() {
		if (noImageLoaded) {
			paintView.initTouch();
			noImageLoaded = false;
		}
	}

	/**
	 * Tries two sources in turn and returns the first bitmap that decodes. An empty path skips the
	 * first step; a decode exception there is printed and the album step runs. The album step
	 * reads the "_data" column of the first row from BucketQuery and decodes that file at the
	 * target size. Any Throwable, including OutOfMemoryError, ends the search and returns what was
	 * found so far, null if nothing. The cursor is closed in finally on every path.
	 */
	private Bitmap loadBitmap(String imageUri) {
		Bitmap src = null;
		Cursor cursor = null;
		try {
			if (!TextUtils.isEmpty(imageUri)) {
				try {
					ImageSize size = AppUtils.getTargetSize(getApplicationContext());
					int[] rsz = new int[2];
					src = BitmapUtil.decodeBitmap(imageUri, size.width, size.height, rsz);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// 没有传入图片时，取相册中的第一张
			if (src == null) {
				cursor = BucketQuery.queryImages(this, 1);
				// An empty album, or a null cursor, leaves src null and the method returns null.
				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToPosition(0);
					String path = cursor.getString(cursor.getColumnIndex("_data"));
					ImageSize size = AppUtils.getTargetSize(getApplicationContext());
					int[] rsz = new int[2];
					src = BitmapUtil.decodeBitmap(path, size.width, size.height, rsz);
				}
			}
		} catch (Throwable t) {
			// 加载失败时返回已得到的结果
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return src;
	}

	DialogInterface.OnClickListener saveDialogListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// which is BUTTON_POSITIVE only for the "save" choice, which onNewIntent passes as the
			// positive button.
			if (DialogInterface.BUTTON_POSITIVE == which) {
				paintView.saveImage();
			}
			// 不论保存是否成功，都加载新的图
			reloadImage();
		}
	};

	/**
	 * Changes only clickability; the enabled state of save, undo and redo is managed separately.
	 * The album and about buttons are not in the list, matching onClick, which lets them through
	 * even without a picture.
	 */
	private void setButtonsClickable(boolean isEnable) {
		saveButton.setClickable(isEnable);
		arrowButton.setClickable(isEnable);
		doodleButton.setClickable(isEnable);
		shapeButton.setClickable(isEnable);
		textButton.setClickable(isEnable);
		mosaicDoodleButton.setClickable(isEnable);
		mosaicRectButton.setClickable(isEnable);
		picCropButton.setClickable(isEnable);
	}

	/**
	 * The popup is 190 dp wide and as tall as its content; the layout and its four share entries
	 * all route to this activity's onClick.
	 */
	public void initPopupWindow() {
		// 属性设置
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.popup_window, null, false);

		sharePopup = new PopupWindow(layout, BitmapUtil.dip2px(this, 190.0F), ViewGroup.LayoutParams.WRAP_CONTENT);

		layout.setOnClickListener(this);

		TextView tvShareToWeixin = (TextView) layout.findViewById(R.id.top_tv_share_to_wechat);
		TextView tvShareToFriends = (TextView) layout.findViewById(R.id.top_tv_share_to_friends);
		TextView tvShareToQQ = (TextView) layout.findViewById(R.id.top_tv_share_to_qq);
		TextView tvShareToWework = (TextView) layout.findViewById(R.id.top_tv_share_to_wework);
		tvShareToWeixin.setOnClickListener(this);
		tvShareToFriends.setOnClickListener(this);
		tvShareToQQ.setOnClickListener(this);
		tvShareToWework.setOnClickListener(this);
	}

	/**
	 * Must run after setContentView, since it looks up every view by id. It wires listeners, hands
	 * the text input and the handler to the paint view, and leaves undo, redo and save disabled
	 * and the editing buttons unclickable until a picture loads.
	 */
	private void initViews() {
		colorSizePanel = (ViewGroup) findViewById(R.id.ll_color_and_size_mode);
		redColorButton = (CustomizedImageView) findViewById(R.id.iv_color_red);
		yellowColorButton = (CustomizedImageView) findViewById(R.id.iv_color_yellow);
		blueColorButton = (CustomizedImageView) findViewById(R.id.iv_color_blue);
		greenColorButton = (CustomizedImageView) findViewById(R.id.iv_color_green);
		whiteColorButton = (CustomizedImageView) findViewById(R.id.iv_color_white);
		blackColorButton = (CustomizedImageView) findViewById(R.id.iv_color_black);
		smallSizeButton = (CustomizedImageView) findViewById(R.id.iv_size_small);
		middleSizeButton = (CustomizedImageView) findViewById(R.id.iv_size_middle);
		largeSizeButton = (CustomizedImageView) findViewById(R.id.iv_size_large);
		xlargeSizeButton = (CustomizedImageView) findViewById(R.id.iv_size_xlarge);
		alphaCheckBox = (CheckBox) findViewById(R.id.paint_alpha_check_box);
		alphaCheckBox.setChecked(false);
		// Ticking the box selects ALPHA_HALF and clearing it selects ALPHA_OPAQUE; the value goes
		// to the paint view's effect style and to the current config.
		alphaCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					currentAlpha = BaseShape.ALPHA_HALF;
				} else {
					currentAlpha = BaseShape.ALPHA_OPAQUE;
				}
				paintView.updateEffectStyle(currentColor, currentAlpha);
				paintConfig.setAlpha(currentAlpha);
			}

		});

		shapePanel = (ViewGroup) findViewById(R.id.rl_shape_mode);
		ovalHollowButton = (ImageView) findViewById(R.id.iv_shape_oval_hollow);
		rectHollowButton = (ImageView) findViewById(R.id.iv_shape_rect_hollow);
		ovalButton = (ImageView) findViewById(R.id.iv_shape_oval);
		rectButton = (ImageView) findViewById(R.id.iv_shape_rect);
		lineButton = (ImageView) findViewById(R.id.iv_shape_line);
		// Default shape and mosaic picks mirror the initial currentShapeMsg and currentMosaicMsg.
		currentShape = ovalHollowButton;

		mosaicPanel = (ViewGroup) findViewById(R.id.rl_mosaic_mode);
		mosaicDoodleButton = (ImageView) mosaicPanel.findViewById(R.id.iv_mosaic_doodle);
		mosaicRectButton = (ImageView) mosaicPanel.findViewById(R.id.iv_mosaic_rect);
		currentMosaic = mosaicDoodleButton;

		cutPanel = (ViewGroup) findViewById(R.id.rl_cut_mode);
		cutButton = (ImageView) findViewById(R.id.iv_cut);
		copyButton = (ImageView) findViewById(R.id.iv_copy);

		colorSizeButton = (CustomizedImageView) findViewById(R.id.iv_color_and_size);
		arrowButton = (ImageView) findViewById(R.id.iv_arrow);
		shapeButton = (ImageView) findViewById(R.id.iv_shape);
		doodleButton = (ImageView) findViewById(R.id.iv_doodle);
		textButton = (ImageView) findViewById(R.id.iv_text);
		mosaicButton = (ImageView) findViewById(R.id.iv_mosaic);
		picCropButton = (ImageView) findViewById(R.id.iv_pic_crop);
		aboutButton = (ImageView) findViewById(R.id.iv_about);
		topBar = (RelativeLayout) findViewById(R.id.ll_top_bar);

		localAlbumButton = (ImageView) findViewById(R.id.iv_local_album);
		undoButton = (ImageView) findViewById(R.id.iv_undo);
		redoButton = (ImageView) findViewById(R.id.iv_redo);
		saveButton = (ImageView) findViewById(R.id.iv_save);
		shareMenuButton = (ImageView) findViewById(R.id.iv_top_share_menu);
		paintView = (QPaintView) findViewById(R.id.sv_pic);
		deleteButton = (ImageView) findViewById(R.id.iv_del);
		textInput = (EditText) findViewById(R.id.et_text_input);
		cropConfirmButton = (ImageView) findViewById(R.id.iv_crop_confirm);
		cropCancelButton = (ImageView) findViewById(R.id.iv_crop_cancel);
		paintView.setEtInput(textInput);
		// From here the paint view can post the state codes back to this activity.
		paintView.setHandler(handler);

		bottomBar = findViewById(R.id.hsv_bottom_bar);
		cropBottomBar = findViewById(R.id.rl_crop_bottom);

		redColorButton.setOnClickListener(this);
		yellowColorButton.setOnClickListener(this);
		blueColorButton.setOnClickListener(this);
		greenColorButton.setOnClickListener(this);
		whiteColorButton.setOnClickListener(this);
		blackColorButton.setOnClickListener(this);
		smallSizeButton.setOnClickListener(this);
		middleSizeButton.setOnClickListener(this);
		largeSizeButton.setOnClickListener(this);
		xlargeSizeButton.setOnClickListener(this);
		ovalHollowButton.setOnClickListener(this);
		rectHollowButton.setOnClickListener(this);
		ovalButton.setOnClickListener(this);
		rectButton.setOnClickListener(this);
		lineButton.setOnClickListener(this);
		cutButton.setOnClickListener(this);
		copyButton.setOnClickListener(this);

		colorSizeButton.setOnClickListener(this);
		arrowButton.setOnClickListener(this);
		shapeButton.setOnClickListener(this);
		mosaicButton.setOnClickListener(this);
		doodleButton.setOnClickListener(this);
		textButton.setOnClickListener(this);
		mosaicDoodleButton.setOnClickListener(this);
		mosaicRectButton.setOnClickListener(this);
		aboutButton.setOnClickListener(this);
		picCropButton.setOnClickListener(this);
		localAlbumButton.setOnClickListener(this);
		undoButton.setOnClickListener(this);
		// A long press clears the whole drawing and returns true so that no ordinary undo click
		// follows.
		undoButton.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View view) {
				paintView.clear();
				undoButton.setEnabled(false);
				redoButton.setEnabled(false);
				handler.sendEmptyMessage(MSG_NO_ITEM_SELECTED);
				// Hidden here directly as well as by the queued message, so the button disappears
				// before that message is handled.
				deleteButton.setVisibility(View.GONE);
				return true;
			}

		});
		redoButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);
		shareMenuButton.setOnClickListener(this);
		cropCancelButton.setOnClickListener(this);
		cropConfirmButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);

		// A tap on the top anchor view resets the paint view's parameters and redraws the
		// selection.
		findViewById(R.id.top_anchor).setOnClickListener(this);

		// No panel is open at start; toolBox is the single record of which panel is showing.
		toolBox = null;
		undoButton.setEnabled(false);
		redoButton.setEnabled(false);
		saveButton.setEnabled(false);
		initPopupWindow();
		setButtonsClickable(false);
	}

	/**
	 * Clears all six markers, then sets one. Any color that is not one of the five listed
	 * constants marks black, so an unknown value shows as black.
	 */
	private void updateColorSelection(int pColor) {
		redColorButton.setColorSelected(false);
		yellowColorButton.setColorSelected(false);
		blueColorButton.setColorSelected(false);
		greenColorButton.setColorSelected(false);
		whiteColorButton.setColorSelected(false);
		blackColorButton.setColorSelected(false);

		if (pColor == BaseShape.COLOR_CRIMSON) {
			redColorButton.setColorSelected(true);
		} else if (pColor == BaseShape.COLOR_YELLOW) {
			yellowColorButton.setColorSelected(true);
		} else if (pColor == BaseShape.COLOR_BLUE) {
			blueColorButton.setColorSelected(true);
		} else if (pColor == BaseShape.COLOR_GREEN) {
			greenColorButton.setColorSelected(true);
		} else if (pColor == BaseShape.COLOR_WHITE) {
			whiteColorButton.setColorSelected(true);
		} else {
			blackColorButton.setColorSelected(true);
		}
		redColorButton.invalidate();
		yellowColorButton.invalidate();
		blueColorButton.invalidate();
		greenColorButton.invalidate();
		whiteColorButton.invalidate();
		blackColorButton.invalidate();
	}

	/**
	 * Uses exact float equality against the static sizes; any other width, including SIZE_XXLARGE,
	 * marks the extra-large button.
	 */
	private void updateSizeSelection(float pWidth) {
		smallSizeButton.setSizeSelected(false);
		middleSizeButton.setSizeSelected(false);
		largeSizeButton.setSizeSelected(false);
		xlargeSizeButton.setSizeSelected(false);

		if (pWidth == BaseShape.SIZE_SMALL) {
			smallSizeButton.setSizeSelected(true);
		} else if (pWidth == BaseShape.SIZE_MEDIUM) {
			middleSizeButton.setSizeSelected(true);
		} else if (pWidth == BaseShape.SIZE_LARGE) {
			largeSizeButton.setSizeSelected(true);
		} else {
			xlargeSizeButton.setSizeSelected(true);
		}

		smallSizeButton.invalidate();
		middleSizeButton.invalidate();
		largeSizeButton.invalidate();
		xlargeSizeButton.invalidate();
	}

	/**
	 * Commits work still in progress before a save. A brush that is still drawing is added, drawn,
	 * ended and detached from the paint view; then its tool code is posted so the handler builds a
	 * new config for the next stroke. Text being typed is ended through the touch handler so it is
	 * part of the image.
	 */
	final void applyPaintConfig() {
		if (paintConfig instanceof Brush) {
			if (((Brush) paintConfig).isDrawing()) {
				paintView.addEffect(paintConfig);
				paintView.drawEffect(paintConfig);
				// Committed here, so it is ended: the next stroke goes into a fresh brush.
				((Brush) paintConfig).end();
				paintView.setCurrentEffect(null);
				handler.sendEmptyMessage(paintView.getMsgType());
			}
		}
		// Text still being typed is added too.
		if (paintView.state == EditState.text_edit) {
			((TouchHandler) paintView.touchListener).endText();
		}
	}

	/**
	 * Only the two known alpha values change the box; any other value leaves it as it is.
	 */
	private void updateAlphaCheckBox(int pAlpha) {
		if (pAlpha == BaseShape.ALPHA_HALF) {
			alphaCheckBox.setChecked(true);
		} else if (pAlpha == BaseShape.ALPHA_OPAQUE) {
			alphaCheckBox.setChecked(false);
		}
	}

	/**
	 * The top bar becomes INVISIBLE so it keeps its layout space, while the other bars become GONE
	 * and let the crop bar take their place.
	 */
	final void enterCropMode() {
		topBar.setVisibility(View.INVISIBLE);
		undoButton.setVisibility(View.GONE);
		redoButton.setVisibility(View.GONE);
		bottomBar.setVisibility(View.GONE);
		cropBottomBar.setVisibility(View.VISIBLE);
		paintView.startCropping();
	}

	/**
	 * Reverses enterCropMode after clearing the paint view's cache.
	 */
	private void exitCropMode() {
		paintView.clearCache();
		topBar.setVisibility(View.VISIBLE);
		undoButton.setVisibility(View.VISIBLE);
		redoButton.setVisibility(View.VISIBLE);
		bottomBar.setVisibility(View.VISIBLE);
		cropBottomBar.setVisibility(View.GONE);
	}

	/**
	 * 获取图片的真实路径, 尤其针对EDIT情况下, 不能直接通过URI获取
	 */
	public String getRealPathFromURI(Uri contentUri) {
		String realPath = null;
		String[] filePathColumn = { MediaStore.Images.Media.DATA };
		// Asks the content resolver for the DATA column; a null cursor or an empty result returns
		// null, and a missing column makes getColumnIndexOrThrow throw, which the callers catch
		// and log.
		Cursor cursor = getContentResolver().query(contentUri, filePathColumn, null, null, null);
		if (cursor != null && cursor.moveToFirst()) {
			int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			realPath = cursor.getString(columnIndex);
		}
		if (cursor != null) {
			cursor.close();
		}
		return realPath;
	}

	/**
	 * Only a successful result for IMAGE_CODE is handled; the browser returns the chosen path in
	 * its "uri" extra.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case IMAGE_CODE:
				// 回调数据从intent里面获取路径
				String uri = data.getStringExtra("uri");
				loadImageFromPath(uri);

				a.a("ChangeImage", true, -1L, -1L, null, false, false);

				Logger.i(logTag, "Beacon: Change image from browser.");
				break;
			}
		}
	}

	/**
	 * Loads a browser pick at the target size. As in reloadImage, clearNoImage enables touch after
	 * the picture is in place, and the mosaic buttons wait for MSG_INIT_MOSAIC. Any exception is
	 * printed and the steps after it are skipped.
	 */
	private void loadImageFromPath(String uri) {
		try {
			ImageSize size = AppUtils.getTargetSize(getApplicationContext());
			int[] rsz = new int[2];
			Bitmap src = BitmapUtil.decodeBitmap(uri, size.width, size.height, rsz);
			paintView.loadPicture(src, true);
			clearNoImage();
			deleteButton.setVisibility(View.GONE);
			undoButton.setEnabled(false);
			redoButton.setEnabled(false);
			mosaicDoodleButton.setEnabled(false);
			mosaicRectButton.setEnabled(false);
			saveButton.setEnabled(true);
			paintView.fitPicture();
			setButtonsClickable(true);
			if (currentTool == null) {
				currentTool = arrowButton;
				currentTool.setSelected(true);
				handler.sendEmptyMessage(MSG_ARROW);
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Hides the previous panel but does not show the new one; callers set it VISIBLE themselves.
	 * Passing null only closes: for example, tapping the shape button twice opens the panel, and
	 * the second tap finds toolBox equal to shapePanel and passes null.
	 */
	private void showToolBox(ViewGroup tb) {
		if (toolBox != null) {
			toolBox.setVisibility(View.GONE);
		}
		toolBox = tb;
		if (tb == null) {
			paintView.setToolBoxOpen(false);
		} else {
			paintView.setToolBoxOpen(true);
		}
	}

	/**
	 * Without a picture only the album and about buttons work. Any other view closes the share
	 * popup; any view except the three panel toggles closes the open panel. After the switch the
	 * color indicator is redrawn and currentWidth is copied into the current config, if there is
	 * one.
	 */
	@Override
	public void onClick(View v) {
		if (paintView.hasPicture() || v.getId() == R.id.iv_local_album || v.getId() == R.id.iv_about) {
			// 弹出QQ分享框的时候，如果点击其他View，应该关闭弹窗
			if (v.getId() != R.id.iv_top_share_menu) {
				if (sharePopup != null && sharePopup.isShowing()) {
					sharePopup.dismiss();
					paintView.setShareBoxOpen(false);
				}
			}

			if (v.getId() != R.id.iv_color_and_size && v.getId() != R.id.iv_shape && v.getId() != R.id.iv_mosaic) {
				showToolBox(null);
			}

			Map<String, String> params = new HashMap<String, String>();
			switch (v.getId()) {
			case R.id.top_tv_share_to_wechat:
				// A network type of 0 is treated as no connection and only shows the error toast;
				// the same check guards all four share entries.
				if (AppStoreLauncher.getNetworkType(this) != 0) {
					paintView.shareToWeixin(false);
				} else {
					Toast.makeText(this, R.string.err_no_network,
							Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.top_tv_share_to_friends:
				if (AppStoreLauncher.getNetworkType(this) != 0) {
					paintView.shareToWeixin(true);
				} else {
					Toast.makeText(this, R.string.err_no_network,
							Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.top_tv_share_to_qq:
				if (AppStoreLauncher.getNetworkType(this) != 0) {
					paintView.shareToQQ(this);
				} else {
					Toast.makeText(this, R.string.err_no_network,
							Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.top_tv_share_to_wework:
				if (AppStoreLauncher.getNetworkType(this) != 0) {
					paintView.exportImage("com.tencent.wework", "https://admin.wework.qq.com/d/AxpJCA",
							R.string.ww_uninstall);
				} else {
					Toast.makeText(this, R.string.err_no_network,
							Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.iv_top_share_menu:
				if (sharePopup != null && sharePopup.isShowing()) {
					sharePopup.dismiss();
					paintView.setShareBoxOpen(false);
				} else {
					// Opens the popup just below the share button, 3 dp lower, and tells the paint
					// view a share box is open.
					sharePopup.showAsDropDown(v, 0, BitmapUtil.dip2px(this, 3.0F));
					paintView.setShareBoxOpen(true);
				}
				break;
			case R.id.iv_local_album:
				Intent getAlbum = new Intent();
				getAlbum.setClass(this, BrowserActivity.class);
				// The "single" extra asks the browser for one image; the result comes back through
				// onActivityResult with IMAGE_CODE.
				getAlbum.putExtra("single", true);
				try {
					startActivityForResult(getAlbum, IMAGE_CODE);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(this, "找不到相册应用，请安装后重试", Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.iv_del:
				// The paint view commits the delete, then the delete button is hidden through the
				// handler.
				paintView.commitEffect();
				handler.sendEmptyMessage(MSG_NO_ITEM_SELECTED);
				params.put("action", "3");
				a.a("EditMarkup", true, -1L, -1L, params, false, false);
				Logger.i(logTag, "Beacon: Delete(3)");
				break;
			case R.id.iv_undo:
				paintView.undo();
				params.put("action", "1");
				a.a("EditMarkup", true, -1L, -1L, params, false, false);
				Logger.i(logTag, "Beacon: Undo(1)");
				break;
			case R.id.iv_redo:
				paintView.redo();
				params.put("action", "2");
				a.a("EditMarkup", true, -1L, -1L, params, false, false);
				Logger.i(logTag, "Beacon: Redo(2)");
				break;
			case R.id.iv_save:
				// In-progress strokes and text are committed first so the saved image includes
				// them.
				applyPaintConfig();
				paintView.saveImage();
				break;
			case R.id.iv_color_and_size:
				// 如果状态没有变化，取消选择
				if (toolBox != colorSizePanel) {
					showToolBox(colorSizePanel);
					ViewGroup.MarginLayoutParams panelParams = (ViewGroup.MarginLayoutParams) colorSizePanel.getLayoutParams();
					// Places the panel next to its button: the button's top within its parent plus
					// the top bar height.
					panelParams.topMargin = colorSizeButton.getTop() + topBar.getHeight();
					colorSizePanel.setLayoutParams(panelParams);
					colorSizePanel.setVisibility(View.VISIBLE);
				} else {
					showToolBox(null);
				}

				break;
			case R.id.iv_color_red:
				// Each color case runs the same steps: it records the color, updates the indicator
				// and markers, and restyles the paint view's effect and the current config with
				// the kept alpha. The value passed with "color" runs 1 to 6 in case order, so
				// black is 5 and white is 6.
				currentColor = BaseShape.COLOR_CRIMSON;
				colorSizeButton.setCurrentColor(currentColor);
				updateColorSelection(currentColor);
				paintView.updateEffectStyle(currentColor, currentAlpha);
				paintConfig.setColor(currentColor);
				paintConfig.setAlpha(currentAlpha);
				params.put("color", "1");
				a.a("PickColor", true, -1L, -1L, params, false, false);
				Logger.i(logTag, "Beacon: Pick color(1)");
				break;
			case R.id.iv_color_yellow:
				currentColor = BaseShape.COLOR_YELLOW;
				colorSizeButton.setCurrentColor(currentColor);
				updateColorSelection(currentColor);
				paintView.updateEffectStyle(currentColor, currentAlpha);
				paintConfig.setColor(currentColor);
				paintConfig.setAlpha(currentAlpha);
				params.put("color", "2");
				a.a("PickColor", true, -1L, -1L, params, false, false);
				Logger.i(logTag, "Beacon: Pick color(2)");
				break;
			case R.id.iv_color_blue:
				currentColor = BaseShape.COLOR_BLUE;
				colorSizeButton.setCurrentColor(currentColor);
				updateColorSelection(currentColor);
				paintView.updateEffectStyle(currentColor, currentAlpha);
				paintConfig.setColor(currentColor);
				paintConfig.setAlpha(currentAlpha);
				params.put("color", "3");
				a.a("PickColor", true, -1L, -1L, params, false, false);
				Logger.i(logTag, "Beacon: Pick color(3)");
				break;
			case R.id.iv_color_green:
				currentColor = BaseShape.COLOR_GREEN;
				colorSizeButton.setCurrentColor(currentColor);
				updateColorSelection(currentColor);
				paintView.updateEffectStyle(currentColor, currentAlpha);
				paintConfig.setColor(currentColor);
				paintConfig.setAlpha(currentAlpha);
				params.put("color", "4");
				a.a("PickColor", true, -1L, -1L, params, false, false);
				Logger.i(logTag, "Beacon: Pick color(4)");
				break;
			case R.id.iv_color_black:
				currentColor = BaseShape.COLOR_BLACK;
				colorSizeButton.setCurrentColor(currentColor);
				updateColorSelection(currentColor);
				paintView.updateEffectStyle(currentColor, currentAlpha);
				paintConfig.setColor(currentColor);
				paintConfig.setAlpha(currentAlpha);
				params.put("color", "5");
				a.a("PickColor", true, -1L, -1L, params, false, false);
				Logger.i(logTag, "Beacon: Pick color(5)");
				break;
			case R.id.iv_color_white:
				currentColor = BaseShape.COLOR_WHITE;
				colorSizeButton.setCurrentColor(currentColor);
				updateColorSelection(currentColor);
				paintView.updateEffectStyle(currentColor, currentAlpha);
				paintConfig.setColor(currentColor);
				paintConfig.setAlpha(currentAlpha);
				params.put("color", "6");
				a.a("PickColor", true, -1L, -1L, params, false, false);
				Logger.i(logTag, "Beacon: Pick color(6)");
				break;
			case R.id.iv_size_small:
				currentWidth = BaseShape.SIZE_SMALL;
				// The indicator width is a share of SIZE_XXLARGE: a quarter for small, a half for
				// medium, three quarters for large, all of it for extra large.
				colorSizeButton.setStrokeWidth(BaseShape.SIZE_XXLARGE / 4.0F);
				updateSizeSelection(currentWidth);
				paintView.setEffectScale(currentWidth);
				paintConfig.setThickness(currentWidth);
				params.put("width", "1");
				a.a("PickLineWidth", true, -1L, -1L, params, false, false);
				Logger.i(logTag, "Beacon: Pick width(1)");
				break;
			case R.id.iv_size_middle:
				currentWidth = BaseShape.SIZE_MEDIUM;
				colorSizeButton.setStrokeWidth(BaseShape.SIZE_XXLARGE / 2.0F);
				updateSizeSelection(currentWidth);
				paintView.setEffectScale(currentWidth);
				paintConfig.setThickness(currentWidth);
				params.put("width", "2");
				a.a("PickLineWidth", true, -1L, -1L, params, false, false);
				Logger.i(logTag, "Beacon: Pick width(2)");
				break;
			case R.id.iv_size_large:
				currentWidth = BaseShape.SIZE_LARGE;
				colorSizeButton.setStrokeWidth(BaseShape.SIZE_XXLARGE * 3.0F / 4.0F);
				updateSizeSelection(currentWidth);
				paintView.setEffectScale(currentWidth);
				paintConfig.setThickness(currentWidth);
				params.put("width", "3");
				a.a("PickLineWidth", true, -1L, -1L, params, false, false);
				Logger.i(logTag, "Beacon: Pick width(3)");
				break;
			case R.id.iv_size_xlarge:
				currentWidth = BaseShape.SIZE_XLARGE;
				colorSizeButton.setStrokeWidth(BaseShape.SIZE_XXLARGE);
				updateSizeSelection(currentWidth);
				paintView.setEffectScale(currentWidth);
				paintConfig.setThickness(currentWidth);
				params.put("width", "4");
				a.a("PickLineWidth", true, -1L, -1L, params, false, false);
				Logger.i(logTag, "Beacon: Pick width(4)");
				break;
			case R.id.iv_shape:
				// 如果状态没有变化，取消选择
				if (toolBox != shapePanel) {
					showToolBox(shapePanel);
					ViewGroup.MarginLayoutParams panelParams = (ViewGroup.MarginLayoutParams) shapePanel.getLayoutParams();
					panelParams.topMargin = shapeButton.getTop() + topBar.getHeight();
					shapePanel.setLayoutParams(panelParams);

					// Opening the panel also makes the shape tool current and posts the last
					// shape's code, so the previous shape is ready at once.
					currentTool.setSelected(false);
					currentTool = shapeButton;
					currentTool.setSelected(true);
					currentShape.setSelected(true);
					handler.sendEmptyMessage(currentShapeMsg);
					shapePanel.setVisibility(View.VISIBLE);
				} else {
					showToolBox(null);
				}

				break;
			case R.id.iv_shape_line:
				currentTool.setSelected(false);
				currentShape.setSelected(false);
				shapeButton.setSelected(true);
				// The shape button's icon becomes the chosen shape, and currentShapeMsg records it
				// for the next time the panel opens.
				shapeButton.setImageResource(R.drawable.btn_line);
				currentTool = shapeButton;
				currentShapeMsg = MSG_LINE;
				currentShape = lineButton;
				currentShape.setSelected(true);
				handler.sendEmptyMessage(MSG_LINE);
				break;
			case R.id.iv_shape_oval_hollow:
				currentTool.setSelected(false);
				currentShape.setSelected(false);
				shapeButton.setSelected(true);
				shapeButton.setImageResource(R.drawable.btn_oval_hollow);
				currentTool = shapeButton;
				currentShapeMsg = MSG_OVAL_HOLLOW;
				currentShape = ovalHollowButton;
				currentShape.setSelected(true);
				handler.sendEmptyMessage(MSG_OVAL_HOLLOW);
				break;
			case R.id.iv_shape_rect_hollow:
				currentTool.setSelected(false);
				currentShape.setSelected(false);
				shapeButton.setSelected(true);
				shapeButton.setImageResource(R.drawable.btn_rect_hollow);
				currentTool = shapeButton;
				currentShapeMsg = MSG_RECT_HOLLOW;
				currentShape = rectHollowButton;
				currentShape.setSelected(true);
				handler.sendEmptyMessage(MSG_RECT_HOLLOW);
				break;
			case R.id.iv_shape_rect:
				currentTool.setSelected(false);
				currentShape.setSelected(false);
				shapeButton.setSelected(true);
				shapeButton.setImageResource(R.drawable.btn_rect);
				currentTool = shapeButton;
				currentShapeMsg = MSG_RECT;
				currentShape = rectButton;
				currentShape.setSelected(true);
				handler.sendEmptyMessage(MSG_RECT);
				break;
			case R.id.iv_shape_oval:
				currentTool.setSelected(false);
				currentShape.setSelected(false);
				shapeButton.setSelected(true);
				shapeButton.setImageResource(R.drawable.btn_oval);
				currentTool = shapeButton;
				currentShapeMsg = MSG_OVAL;
				currentShape = ovalButton;
				currentShape.setSelected(true);
				handler.sendEmptyMessage(MSG_OVAL);
				break;
			case R.id.iv_mosaic:
				// 如果状态没有变化，取消选择
				if (toolBox != mosaicPanel) {
					// Works like the shape toggle above, restoring the last mosaic mode through
					// currentMosaicMsg.
					showToolBox(mosaicPanel);
					ViewGroup.MarginLayoutParams panelParams = (ViewGroup.MarginLayoutParams) mosaicPanel.getLayoutParams();
					panelParams.topMargin = mosaicButton.getTop() + topBar.getHeight();
					mosaicPanel.setLayoutParams(panelParams);

					currentTool.setSelected(false);
					currentTool = mosaicButton;
					currentTool.setSelected(true);
					currentMosaic.setSelected(true);
					handler.sendEmptyMessage(currentMosaicMsg);
					mosaicPanel.setVisibility(View.VISIBLE);
				} else {
					showToolBox(null);
				}

				break;
			case R.id.iv_mosaic_doodle:
				currentTool.setSelected(false);
				currentMosaic.setSelected(false);
				mosaicButton.setSelected(true);
				mosaicButton.setImageResource(R.drawable.btn_mosaic);
				currentTool = mosaicButton;
				currentMosaicMsg = MSG_MOSAIC_DOODLE;
				currentMosaic = mosaicDoodleButton;
				currentMosaic.setSelected(true);
				handler.sendEmptyMessage(MSG_MOSAIC_DOODLE);
				break;
			case R.id.iv_mosaic_rect:
				currentTool.setSelected(false);
				currentMosaic.setSelected(false);
				mosaicButton.setSelected(true);
				mosaicButton.setImageResource(R.drawable.btn_mosaic_rect);
				currentTool = mosaicButton;
				currentMosaicMsg = MSG_MOSAIC_RECT;
				currentMosaic = mosaicRectButton;
				currentMosaic.setSelected(true);
				handler.sendEmptyMessage(MSG_MOSAIC_RECT);
				break;
			case R.id.iv_arrow:
				currentTool.setSelected(false);
				currentShape.setSelected(false);
				arrowButton.setSelected(true);
				currentTool = arrowButton;
				handler.sendEmptyMessage(MSG_ARROW);
				break;
			case R.id.iv_doodle:
				currentTool.setSelected(false);
				currentShape.setSelected(false);
				doodleButton.setSelected(true);
				currentTool = doodleButton;
				handler.sendEmptyMessage(MSG_DOODLE);
				break;
			case R.id.iv_text:
				currentTool.setSelected(false);
				currentShape.setSelected(false);
				textButton.setSelected(true);
				currentTool = textButton;
				handler.sendEmptyMessage(MSG_TEXT);
				break;
			case R.id.iv_about:
				aboutButton.setSelected(true);
				Intent about = new Intent();
				about.setClass(this, SettingActivity.class);
				startActivity(about);
				break;
			case R.id.iv_pic_crop:
				// The tool in use is remembered so confirm or cancel can reselect it when crop
				// mode ends.
				toolBeforeCrop = currentTool;
				currentTool.setSelected(false);
				currentShape.setSelected(false);
				picCropButton.setSelected(true);
				currentTool = picCropButton;
				handler.sendEmptyMessage(MSG_PIC_CROP);
				break;
			case R.id.iv_crop_confirm:
				exitCropMode();
				// Renders the crop rectangle into a new bitmap. On success that bitmap replaces
				// the picture, is recorded in the history, and undo is enabled while redo is
				// disabled; a null result only redraws the selection.
				Bitmap image = paintView.renderBitmap(paintView.getCropRect(), false);
				if (image != null) {
					paintView.loadPicture(image, false);
					paintView.fitPicture();
					HistoryManager.getInstance().recordBitmap(paintView.getPicInfo());
					handler.sendEmptyMessage(MSG_UNDO_ENABLE);
					handler.sendEmptyMessage(MSG_REDO_DISABLE);
				} else {
					paintView.redrawSelected();
				}
				currentTool.setSelected(false);
				currentTool = toolBeforeCrop;
				currentTool.setSelected(true);
				// When the shape tool is restored, its sub-button marker is turned off.
				if (currentTool == shapeButton)
					currentShape.setSelected(false);
				// Posts the paint view's current type so the handler builds a config for the tool
				// in use after cropping.
				handler.sendEmptyMessage(paintView.getMsgType());
				break;
			case R.id.iv_crop_cancel:
				exitCropMode();
				paintView.redrawSelected();
				currentTool.setSelected(false);
				currentTool = toolBeforeCrop;
				currentTool.setSelected(true);
				if (currentTool == shapeButton)
					currentShape.setSelected(false);
				handler.sendEmptyMessage(paintView.getMsgType());
				break;
			case R.id.top_anchor:
				paintView.resetParams();
				paintView.redrawSelected();
				break;
			default:
				break;
			}
			colorSizeButton.invalidate();
			// Runs after every gated click, so the current config keeps the chosen width even
			// after a case that did not touch it.
			if (paintConfig != null) {
				paintConfig.setThickness(currentWidth);
			}
		}
	}

	@Override
	public void onDestroy() {
		// The paint view's bitmap and the mosaic resources are released before the superclass
		// teardown; System.gc only asks for a collection.
		paintView.releaseBitmap();
		MosaicEffect.release();
		super.onDestroy();
		System.gc();
	}

}
