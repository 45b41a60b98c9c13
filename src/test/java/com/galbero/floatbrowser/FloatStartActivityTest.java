/*
 * Drives FloatStartActivity through Robolectric with show, hide and launcher intents, then checks
 * its effects from outside: the float windows in the shadow window manager, the URL their WebView
 * last loaded, and the permission screen it started. The activity keeps its window in a static
 * field and reads page paths from the shared Constants array, so each test clears the field by
 * reflection beforehand and puts the sdcard path back afterwards.
 */
package com.galbero.floatbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.galbero.floatbrowser.view.FloatView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class FloatStartActivityTest {

	@Rule
	public TemporaryFolder sdcard = new TemporaryFolder();

	private final String sdcardPath = Constants.LoadWebPagePath[Constants.WebPageSourceInSdcard];

	@Before
	public void forgetTheFloatViewOfEarlierTests() throws Exception {
		// Without this reset, a test would reuse a window that a previous test built and would
		// skip choosing a page.
		Field floatView = FloatStartActivity.class.getDeclaredField("floatView");
		floatView.setAccessible(true);
		floatView.set(null, null);
	}

	@After
	public void restoreTheSdcardPath() {
		Constants.LoadWebPagePath[Constants.WebPageSourceInSdcard] = sdcardPath;
	}

	private static void launch(String action) {
		// setup() runs the activity through its start-up, so onCreate does its work and calls
		// finish before this returns.
		Robolectric.buildActivity(FloatStartActivity.class, new Intent(action)).setup();
	}

	/** The float windows in the window manager, past the launching activity's own window. */
	private static List<View> windows() {
		Context app = RuntimeEnvironment.getApplication();
		ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
		List<View> windows = new ArrayList<>(wm.getViews());
		windows.removeIf(view -> !(view instanceof FloatView));
		return windows;
	}

	private static String loadedUrl() {
		// Assumes a float window is shown; the WebView is the first child of the view_content
		// container.
		FloatView floatView = (FloatView) windows().get(0);
		WebView page = (WebView) ((ViewGroup) floatView.findViewById(R.id.view_content)).getChildAt(0);
		return shadowOf(page).getLastLoadedUrl();
	}

	@Test
	public void launchShowsTheBundledPageInAFloatWindow() {
		ShadowSettings.setCanDrawOverlays(true);
		launch(Intent.ACTION_MAIN);
		assertEquals(1, windows().size());
		assertEquals("file:///android_asset/www/index.html", loadedUrl());
	}

	@Test
	public void launchWithAnSdcardPageShowsThatPage() throws Exception {
		File page = sdcard.newFile("index.html");
		// Pointing the sdcard source at an existing temporary file makes webPagePath pick it, so
		// this passes only if that source is tried before the bundled asset.
		Constants.LoadWebPagePath[Constants.WebPageSourceInSdcard] = page.getPath();
		ShadowSettings.setCanDrawOverlays(true);
		launch(Constants.ACTION_SHOW_FLOAT_WINDOW);
		assertEquals("file://" + page.getPath(), loadedUrl());
	}

	@Test
	public void launchWithoutOverlayPermissionAsksForItAndShowsNothing() {
		ShadowSettings.setCanDrawOverlays(false);
		launch(Intent.ACTION_MAIN);
		assertTrue(windows().isEmpty());
		Application app = RuntimeEnvironment.getApplication();
		Intent asked = shadowOf(app).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.getAction());
		assertEquals("package:com.galbero.floatbrowser", asked.getDataString());
	}

	@Test
	public void hideRemovesTheShownWindow() {
		ShadowSettings.setCanDrawOverlays(true);
		launch(Constants.ACTION_SHOW_FLOAT_WINDOW);
		// The hide comes in a separate launch and reaches the shown window only through the static
		// field.
		launch(Constants.ACTION_HIDE_FLOAT_WINDOW);
		assertTrue(windows().isEmpty());
	}
}
