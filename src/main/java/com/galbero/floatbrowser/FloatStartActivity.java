/*
 * Handles each launch or show/hide intent and finishes at once: a hide hides the window kept in a
 * static field, while a show asks for the overlay permission if it is missing, and otherwise
 * builds the window once around a local page picked by webPagePath and shows it.
 */
package com.galbero.floatbrowser;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.webkit.WebView;

import com.galbero.floatbrowser.view.FloatView;

import java.io.File;

/**
 * Shows the float window with the web page on a launcher start or ACTION_SHOW_FLOAT_WINDOW, and
 * hides it on ACTION_HIDE_FLOAT_WINDOW. It has no screen of its own.
 */
public class FloatStartActivity extends Activity {

	/**
	 * Static so that a later launch, such as a hide, reaches the window an earlier launch built.
	 */
	private static FloatView floatView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Constants.ACTION_HIDE_FLOAT_WINDOW.equals(getIntent().getAction())) {
			if (floatView != null) {
				floatView.showFloatWindow(false);
			}
		} else if (!Settings.canDrawOverlays(this)) {
			startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
					Uri.parse("package:" + getPackageName())));
		} else {
			if (floatView == null) {
				// Built on the application context because this activity finishes at once.
				WebView webView = new WebView(getApplicationContext());
				webView.getSettings().setAllowFileAccess(true);
				webView.loadUrl("file://" + webPagePath());
				floatView = new FloatView(getApplicationContext(), webView);
			}
			floatView.showFloatWindow(true);
		}
		finish();
	}

	private static String webPagePath() {
		for (int source : Constants.LoadWebPageOrder) {
			String path = Constants.LoadWebPagePath[source];
			// The bundled asset is always there; another source only when its file exists.
			if (source == Constants.WebPageSourceInAppAsset || new File(path).exists()) {
				return path;
			}
		}
		return null;
	}
}
