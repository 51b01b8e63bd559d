/*
 * Shows a web page whose URL arrives as the URI_KEY intent extra, with JavaScript and DOM storage
 * enabled and the page fitted to the screen width. A progress bar tracks loading and slides out of
 * view once the page reaches 100 percent. Subclasses can replace the WebViewClient through
 * setupWebViewClient, while loadUrl is final.
 */
package com.brisavel.uvpatch;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

public class WebActivity extends BaseActivity {
	public static final String URI_KEY = "URI";
	private ProgressBar prog;
	private WebView webView;

	public static void start(Context context, String uri){
		context.startActivity(new Intent(context, WebActivity.class).putExtra(URI_KEY, uri));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getStringExtra gives null when the extra is missing; start() is the shown way to supply
		// it.
		String url = getIntent().getStringExtra(URI_KEY);
				
		setContentView(R.layout.web);

		prog = (ProgressBar) findViewById(R.id.prog);
		prog.setMax(100);

		webView = (WebView) findViewById(R.id.web);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setBuiltInZoomControls(false);
		webView.getSettings().setLoadWithOverviewMode(true);

		webView.setWebChromeClient(new WebChromeClient() {

			public void onProgressChanged(WebView view, int progress) {
				prog.setProgress(progress);
				if (progress == 100) {

					// Moves the bar up by its own height over 750 ms, then setting it GONE in the
					// listener removes it from the layout.
					prog.animate()
							.translationY(-prog.getHeight())
							.setDuration(750)
							.setListener(new AnimatorListenerAdapter() {
								@Override
								public void onAnimationEnd(Animator animation) {
									super.onAnimationEnd(animation);
									prog.setVisibility(View.GONE);
								}
							});

				}
			}
		});

		// The client is installed before loadUrl so an overriding client already handles the first
		// page load.
		setupWebViewClient(webView);
		loadUrl(webView, url);
	}

	/**
	 * Override this method to provide the WebViewClient configuration
	 */
	public void setupWebViewClient(WebView pWebView) {
		pWebView.setWebViewClient(new WebViewClient());
	}

	/**
	 * Load the URL in the given web view
	 */
	public final void loadUrl(WebView webView, String url) {
		webView.loadUrl(url);
	}
}
