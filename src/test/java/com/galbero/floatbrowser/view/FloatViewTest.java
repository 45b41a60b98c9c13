/*
 * Builds a FloatView around a plain WebView before each test and checks its window layout
 * parameters as the user drags the bar, drags the left edge, taps the resize and close icons, or
 * creates another FloatView. Geometry is read as a Rect from the window's x, y, width and height.
 * Touches are fed as synthetic down, move and up events whose timing decides whether a press
 * counts as long. The last tests show that geometry and full-screen state carry over to a newly
 * created FloatView.
 */
package com.galbero.floatbrowser.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Rect;
import android.os.Looper;
import android.os.Process;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;

import com.galbero.floatbrowser.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** FloatView shown in a window on Robolectric's 320x470 screen, as FloatStartActivity shows it. */
@RunWith(RobolectricTestRunner.class)
public class FloatViewTest {

	private Context app;
	private FloatView floatView;

	@Before
	public void show() {
		app = RuntimeEnvironment.getApplication();
		floatView = shown();
	}

	private FloatView shown() {
		FloatView view = new FloatView(app, new WebView(app));
		view.showFloatWindow(true);
		// Idling the main looper runs any work posted to the main thread while showing, so the
		// geometry read afterwards is settled.
		shadowOf(Looper.getMainLooper()).idle();
		return view;
	}

	private static Rect geometry(FloatView view) {
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
		return new Rect(params.x, params.y, params.x + params.width, params.y + params.height);
	}

	/** Touches down at (x, y), then moves by (dx, dy) after the given milliseconds, and lifts. */
	private static void gesture(View v, float x, float y, float dx, float dy, long after) {
		// All events share down time 0, so the move's event time equals the press length in
		// milliseconds.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, after, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, after, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
	}

	private View bar() {
		return floatView.findViewById(R.id.float_hard_bar);
	}

	private View root() {
		return (View) bar().getParent();
	}

	@Test
	public void dragOnTheBarMovesTheWindowOnlyAfterALongPress() {
		Rect before = geometry(floatView);
		// A 100 ms press leaves the window in place, while a 400 ms press moves it by the full
		// (30, 40) offset.
		gesture(bar(), 10, 10, 30, 40, 100);
		assertEquals(before, geometry(floatView));
		gesture(bar(), 10, 10, 30, 40, 400);
		before.offset(30, 40);
		assertEquals(before, geometry(floatView));
	}

	@Test
	public void leftEdgeResizeKeepsTheRightEdgeAndRefusesSizesPastTheBounds() {
		Rect before = geometry(floatView);
		// Touching at x 5 on the root grabs the left edge, and dragging it 20 px left widens the
		// window by 20. The later 200 px drag would push past the bounds, so the geometry stays at
		// the widened one.
		gesture(root(), 5, 100, -20, 0, 400);
		Rect widened = geometry(floatView);
		assertEquals(before.left - 20, widened.left);
		assertEquals(before.right, widened.right);
		gesture(root(), 5, 100, -200, 0, 400);
		assertEquals(widened, geometry(floatView));
	}

	@Test
	public void resizeIconTogglesFullScreenAndBack() {
		Rect before = geometry(floatView);
		ImageView resize = floatView.findViewById(R.id.resize_icon);
		resize.performClick();
		assertEquals(new Rect(0, 0, 320, 470), geometry(floatView));
		assertEquals(R.drawable.resize_down, shadowOf(resize.getDrawable()).getCreatedFromResId());
		// In full screen, a long-press drag on the bar does not move the window.
		gesture(bar(), 10, 10, 30, 40, 400);
		assertEquals(new Rect(0, 0, 320, 470), geometry(floatView));
		resize.performClick();
		assertEquals(before, geometry(floatView));
		assertEquals(R.drawable.resize_up, shadowOf(resize.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void fullScreenReturnsToTheDraggedGeometryAlsoAfterARestart() {
		gesture(bar(), 10, 10, 30, 40, 400);
		Rect dragged = geometry(floatView);
		ImageView resize = floatView.findViewById(R.id.resize_icon);
		resize.performClick();
		resize.performClick();
		assertEquals(dragged, geometry(floatView));
		resize.performClick();
		// The new view is created while still in full screen, so it starts full screen yet
		// remembers the dragged geometry to restore.
		FloatView restarted = shown();
		ImageView restartedResize = restarted.findViewById(R.id.resize_icon);
		assertEquals(new Rect(0, 0, 320, 470), geometry(restarted));
		assertEquals(R.drawable.resize_down,
				shadowOf(restartedResize.getDrawable()).getCreatedFromResId());
		restartedResize.performClick();
		assertEquals(dragged, geometry(restarted));
	}

	@Test
	@Config(qualifiers = "w360dp-h800dp")
	public void onATallScreenTheFirstWindowTakesTheMaximumWidth() {
		assertEquals(new Rect(0, 25, 222, 25 + 395), geometry(floatView));
	}

	@Test
	public void closeIconRemovesTheWindowAndEndsTheProcess() {
		floatView.findViewById(R.id.close_icon).performClick();
		ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
		assertFalse(wm.getViews().contains(floatView));
		// Closing ends the whole process, not only the window.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void aNewFloatViewStartsAtTheSavedGeometry() {
		gesture(bar(), 10, 10, 30, 40, 400);
		assertEquals(geometry(floatView), geometry(shown()));
	}
}
