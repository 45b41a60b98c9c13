/*
 * Shared settings for the app: a log tag, a debug flag, the switch that lets FloatView save and
 * restore its window, web page source ids with their load order and paths, and intent action
 * names.
 */
package com.galbero.floatbrowser;

public class Constants {

	public static String TAG = "FloatView";
	public static final boolean DEBUG = true;

	public static final boolean STORE_WINDOW_PARAM = true;

	public static final int WebPageSourceInAppAsset = 1;
	public static final int WebPageSourceInSdcard = 0;
	public static final int WebPageSourceInOther = 2;

	public static final int[] LoadWebPageOrder = new int[] {
		WebPageSourceInSdcard,
		WebPageSourceInAppAsset,
		WebPageSourceInOther
	};
	/**
	 * Each path belongs to the source at the same index of LoadWebPageOrder.
	 */
	public static final String[] LoadWebPagePath = new String[] {
		"/storage/emulated/0/preview/index.html",
		"/android_asset/www/index.html",
		""
	};

    public static final String SERVICE_PACKAGE_NAME = "com.galbero.floatbrowser.FloatStartActivity";
    public static final String ACTION_SHOW_FLOAT_WINDOW = "com.galbero.floatbrowser.SHOW_FLOAT_WINDOW";
    public static final String ACTION_HIDE_FLOAT_WINDOW = "com.galbero.floatbrowser.HIDE_FLOAT_WINDOW";
}
