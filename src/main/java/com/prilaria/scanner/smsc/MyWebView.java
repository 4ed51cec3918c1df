package com.prilaria.scanner.smsc;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The WebView of the page layouts (R.id.WebView); PreviewFragment shows its HTML preview of all
 * pages in it.
 */
public class MyWebView extends WebView {

	public MyWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
