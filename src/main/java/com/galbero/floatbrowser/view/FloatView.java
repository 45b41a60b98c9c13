/*
 * Shows a caller-supplied view inside an inflated frame as a floating overlay window placed
 * through WindowManager. Outside full screen, the window rectangle is the start position and size
 * plus the deltas of the current gesture. Touches on the header bar drag the window, and touches
 * near the frame's edges resize it, both only after a 300 ms hold. Position, size and the
 * full-screen flag are read from SharedPreferences in the constructor and written back after each
 * gesture and each full-screen toggle. Closing removes the window and ends the app process.
 */
package com.galbero.floatbrowser.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galbero.floatbrowser.Constants;
import com.galbero.floatbrowser.R;

public class FloatView extends LinearLayout
		implements View.OnTouchListener, View.OnClickListener {

	private static final String TAG = "FloatView";
	private static final float GOLD_SECTION = 0.618f;
	private static final String CONFIG_FILE = "float_config_pref";

	/**
	 * Width in raw pixels of the edge band that starts a resize; it is not scaled by screen
	 * density.
	 */
	private static int BORDER_WIDTH = 10;

	public static final int RESIZE_NULL = 0;
	public static final int RESIZE_RIGHT = 1;
	public static final int RESIZE_LEFT = 2;
	public static final int RESIZE_BOTTOM = 3;
	public static final int RESIZE_TOP = 4;

	/**
	 * Resize mode of the gesture in progress, chosen on ACTION_DOWN and cleared on ACTION_UP or
	 * ACTION_CANCEL.
	 */
	private int resize = RESIZE_NULL;

	private WindowManager wm = null;
	private WindowManager.LayoutParams wmParams = null;
	private View mRoot = null;
	private ViewGroup mContent = null;
	private ImageView mResize = null;

	int screenWidth = 0;
	int screenHeight = 0;

	/**
	 * Per-gesture flags: a down was accepted, the 300 ms hold has passed, and movement has begun;
	 * all three are cleared when the gesture ends.
	 */
	private volatile boolean isLongPress = false;
	private volatile boolean isMove = false;
	private volatile boolean hasEventDown = false;
	private float eventDownX, eventDownY;
	/**
	 * Offsets of the current gesture from its down point, added to the start values in
	 * setWindowParams; they stay zero between gestures.
	 */
	private float changeX, changeY;
	private float changeW, changeH;
	private int startX, startY;
	private int startW, startH;

	/**
	 * Size limits that setWindowParams enforces by refusing any out-of-range size.
	 */
	private int maxWidth, maxHeight;
	private int minWidth, minHeight;

	private boolean floatWindowShow = false;
	private boolean isFullScreen = false;

	public FloatView(Context context, View content) {
		super(context);

		// Inflated with no parent, so the layout_ attributes of the layout's root element are not
		// applied.
		mRoot = LayoutInflater.from(context).inflate(R.layout.float_view_layout, null);
		addView(mRoot);
		
		mRoot.setOnTouchListener(this);
		mRoot.findViewById(R.id.float_hard_bar).setOnTouchListener(this);
		mRoot.findViewById(R.id.close_icon).setOnClickListener(this);
		
		mResize = mRoot.findViewById(R.id.resize_icon);
		mResize.setOnClickListener(this);

		mContent = mRoot.findViewById(R.id.view_content);
		LayoutParams param = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		mContent.addView(content, param);

		// Order matters: initWindowSize sets the default startW and startH that loadConfigs falls
		// back on, and setWindowParams then builds the window from the loaded values.
		initWindowSize();
		loadConfigs();
		if (isFullScreen) {
			mResize.setImageResource(R.drawable.resize_down);
		}
		setWindowParams();

		// Saving right away means a first run already has its default rectangle stored.
		storeConfigs();
		// Posted so it runs after layout, when getHitRect gives real bounds; the parent then
		// forwards touches up to 20 px left, right and below the frame to mRoot.
		post(new Runnable() {
			@Override
			public void run() {
				final Rect bounds = new Rect();
				mRoot.getHitRect(bounds);
				// 增大可点击的面积
				bounds.left   -= 20;
				bounds.right  += 20;
				bounds.bottom += 20;
				final TouchDelegate touch = new TouchDelegate(bounds, mRoot);
				if (mRoot.getParent() instanceof View) {
					((View)mRoot.getParent()).setTouchDelegate(touch);
				}
			}
		});
	}
	
	private void initWindowSize() {
		wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics displayMetrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(displayMetrics);
		screenWidth = displayMetrics.widthPixels;
		screenHeight = displayMetrics.heightPixels;
		
		maxHeight = displayMetrics.heightPixels;
		// The maximum width is the golden section of the screen width. The minimum width and
		// height are a third of the maximum.
		maxWidth = (int) (screenWidth * GOLD_SECTION);
		
		minWidth = maxWidth / 3;
		minHeight = maxHeight / 3;

		wmParams = new WindowManager.LayoutParams();

		// TYPE_APPLICATION_OVERLAY is the overlay type allowed from Android 8.0; older versions
		// use TYPE_SYSTEM_ALERT.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
			//android 8.0，专属悬浮窗TYPE_APPLICATION_OVERLAY
			wmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
		} else {
			wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		}
		wmParams.gravity = Gravity.LEFT | Gravity.TOP;
		// Lets touches outside this window pass to the windows behind it.
		wmParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		wmParams.format = PixelFormat.RGBA_8888;

		// The first height is the golden section of 80% of the screen height, and the width the
		// golden section of that height, or maxWidth on a taller screen. For example, a 320 x 470
		// screen gives 143 x 232.
		startH = (int)(maxHeight * GOLD_SECTION * 0.8f);
		startW = Math.min((int)(startH * GOLD_SECTION), maxWidth);
	}

	/**
	 * When the new width or height leaves the limits, the whole update is dropped, position
	 * included, and the last params stay. For example, with maxWidth 197, startW 143 and changeW
	 * 60, the width 203 is refused. Position is not checked against the screen.
	 */
	private void setWindowParams() {
		int pX, pY, pW, pH;
		if (isFullScreen) {
			wmParams.x = 0;
			wmParams.y = 0;
			wmParams.width = screenWidth;
			wmParams.height = screenHeight;
		} else {
			pX = (int) (startX + changeX);
			pY = (int) (startY + changeY);
			pW = (int) (startW + changeW);
			pH = (int) (startH + changeH);
			if (pW > maxWidth || pW < minWidth || pH > maxHeight || pH < minHeight) {
				return;
			}
			wmParams.x = pX;
			wmParams.y = pY;
			wmParams.width = pW;
			wmParams.height = pH;
		}
	}

	/**
	 * The view must already be added to the WindowManager by showFloatWindow(true).
	 */
	private void updateWindow() {
		setWindowParams();
		wm.updateViewLayout(this, wmParams);
	}
	
	/**
	 * Does nothing when the window is already in the requested state. Hiding clears the content,
	 * removes the window at once and then kills this process.
	 */
	public void showFloatWindow(boolean show) {
		if (wm == null || show == floatWindowShow) {
			return;
		}
		if (show) {
			setWindowParams();
			wm.addView(this, wmParams);
		} else {
			if (mContent != null) {
				mContent.removeAllViews();
			}
			wm.removeViewImmediate(this);
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		floatWindowShow = show;
	}

	private void loadConfigs() {
		if (!Constants.STORE_WINDOW_PARAM) {
			return;
		}
		SharedPreferences configs = getContext().getSharedPreferences(
				CONFIG_FILE, Context.MODE_PRIVATE);
		startX = configs.getInt("window_x", 0);
		// A saved value wins over the defaults; the first run places the window 25 px from the
		// top.
		startY = configs.getInt("window_y", 25);
		startW = configs.getInt("window_width", startW);
		startH = configs.getInt("window_height", startH);
		isFullScreen = configs.getBoolean("full_screen", isFullScreen);
		Log.i(TAG, "loadConfigs, x:" + startX
				+ ", y:" + startY + ", w:" + startW + ", h:" + startH);
	}

	private void storeConfigs() {
		if (!Constants.STORE_WINDOW_PARAM) {
			return;
		}
		SharedPreferences configs = getContext().getSharedPreferences(
				CONFIG_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = configs.edit();
		editor.putInt("window_x", startX);
		editor.putInt("window_y", startY);
		editor.putInt("window_width", startW);
		editor.putInt("window_height", startH);
		editor.putBoolean("full_screen", isFullScreen);
		// commit writes synchronously on the calling thread, which here is the UI thread.
		editor.commit();
	}

	/**
	 * True once the gesture has lasted at least longPressTime ms; for example, 250 ms against 300
	 * gives false.
	 */
	private boolean isLongPressed(long lastDownTime, long thisEventTime,
								  long longPressTime) {
		long intervalTime = thisEventTime - lastDownTime;
		if (intervalTime >= longPressTime) {
			return true;
		}
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false leaves the touch unconsumed, so the window cannot be moved or resized in
		// full screen.
		if (isFullScreen) {
			Log.d(TAG, "isFullScreen:"+isFullScreen);
			return false;
		}
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:

				eventDownX = event.getRawX();
				eventDownY = event.getRawY();
				// Each gesture measures its deltas from the window as it is now.
				startX = wmParams.x;
				startY = wmParams.y;
				startW = wmParams.width;
				startH = wmParams.height;

				resize = RESIZE_NULL;
				// Only frame touches are tested against the edges; header-bar touches keep
				// RESIZE_NULL and drag. A frame touch away from every edge returns false without
				// setting hasEventDown, so the rest of that gesture is ignored.
				if (v == mRoot) {
					float downX = event.getX();
					float downY = event.getY();
					Log.d(TAG, "downX:" + downX + ", downY:" + downY + ",v.height:"+v.getHeight()+",v.width:"+v.getWidth());
					// Touches within BORDER_WIDTH px of an edge pick a resize mode. Bottom is
					// checked before top, left and right, so a corner touch resizes vertically.
					if (v.getHeight()-downY < BORDER_WIDTH) {
						resize = RESIZE_BOTTOM;
					} else if (downY < BORDER_WIDTH) {
						resize = RESIZE_TOP;
					} else if (downX < BORDER_WIDTH) {
						resize = RESIZE_LEFT;
					} else if (v.getWidth()-downX < BORDER_WIDTH) {
						resize = RESIZE_RIGHT;
					} else {
						return false;
					}
					v.setPressed(true);
				}
				hasEventDown = true;
				Log.d(TAG, "resize state:" + resize);
				break;

			case MotionEvent.ACTION_MOVE:

				if (!hasEventDown) {
					return false;
				}

				// Measured from the gesture's down time; once true it stays true until the gesture
				// ends.
				if (!isLongPress) {
					isLongPress = isLongPressed(
							event.getDownTime(),
							event.getEventTime(),
							300L);
				}

				// Before the hold has passed, moves are consumed but change nothing.
				if (!isMove && !isLongPress) {
					return true;
				}
				isMove = true;

				switch (resize) {
					case RESIZE_LEFT:
						// The left edge follows the finger while the width changes the other way,
						// so the right edge stays put: dragging 30 px left gives changeX -30 and
						// changeW +30.
						changeX = event.getRawX() - eventDownX;
						changeW = - changeX;
						break;
					case RESIZE_RIGHT:
						changeW = event.getRawX() - eventDownX;
						break;
					case RESIZE_BOTTOM:
						changeH = event.getRawY() - eventDownY;
						break;
					// Same idea as the left edge: the bottom edge stays fixed while the top moves.
					case RESIZE_TOP:
						changeY = event.getRawY() - eventDownY;
						changeH = -changeY;
						float downX = event.getX();
						float downY = event.getY();
						Log.d(TAG, "downX:" + downX + ", downY:" + downY + ",v.height:"+v.getHeight()+",v.width:"+v.getWidth() + " eventDownY"+eventDownY);
						break;
					// No resize mode means a plain drag that changes position only.
					case RESIZE_NULL:
					default:
						changeX = event.getRawX() - eventDownX;
						changeY = event.getRawY() - eventDownY;
						break;
				}

				Log.d(TAG, "isMove resize state:" + resize);
				updateWindow();

				break;

			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:

				if (!hasEventDown) {
					return false;
				}

				resize = RESIZE_NULL;
				// The deltas must go back to zero, because the next gesture starts from the
				// window's current params and would otherwise add an old offset. The start values
				// take those params, as leaving full screen returns to them and storeConfigs saves
				// them.
				changeX = 0;
				changeY = 0;
				changeW = 0;
				changeH = 0;
				startX = wmParams.x;
				startY = wmParams.y;
				startW = wmParams.width;
				startH = wmParams.height;
				if (v == mRoot) {
					v.setPressed(false);
				}
				isMove = false;
				isLongPress = false;
				hasEventDown = false;

				// Saving after every gesture keeps the stored rectangle current.
				storeConfigs();
				break;

			default:
				/* Do nothing */
				break;
		}

		return true;
	}

	@Override
	public void onClick(View v) {
		// Closing ends the process, so nothing after this call runs.
		if (v.getId() == R.id.close_icon) {
			showFloatWindow(false);
		} else if (v.getId() == R.id.resize_icon) {
			// Entering full screen shows resize_down. Leaving it rebuilds the window from the
			// start values with zero deltas, which brings back the rectangle used before.
			if (isFullScreen) {
				mResize.setImageResource(R.drawable.resize_up);
			} else {
				mResize.setImageResource(R.drawable.resize_down);
			}
			isFullScreen = !isFullScreen;
			updateWindow();
			storeConfigs();
		}
	}
}
