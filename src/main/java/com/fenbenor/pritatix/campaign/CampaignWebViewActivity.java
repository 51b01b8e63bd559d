/*
 * Shows a campaign page, passed as a URL extra, full-screen in a WebView with a centred spinner
 * that appears when a page starts loading and hides when it finishes. The start URL and every
 * http/https link go through Pritatix.getModifiedUrl before loading. Other schemes are handed to
 * the system with ACTION_VIEW and close the screen. Back on the first page, the page's JavaScript
 * close(), or a successful hand-off notifies one static listener, which only a Pritatix instance
 * may register.
 */
package com.fenbenor.pritatix.campaign;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.fenbenor.pritatix.Pritatix;
import com.fenbenor.pritatix.utils.PritatixLog;

public class CampaignWebViewActivity extends Activity {
	
	/**
	 * Intent extra key for the start URL; a missing or empty value finishes the activity at once.
	 */
	public static final String CAMPAIGN_URL_KEY = "campaignUrlKey";
	/**
	 * Tag put on the WebView to mark that the next load was started here, so
	 * shouldOverrideUrlLoading lets it through once instead of rewriting it again.
	 */
	public final static String OVERRIDEN_URL = "OverridenUrl";
	
	
	private WebView webView = null;
	private View loadingView = null;
	
	/**
	 * Static, so it outlives each activity instance and applies to every later one.
	 */
	private static TCampaignWebViewListener listener = null;
	
	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		
		// Must come before setContentView, because window features cannot be requested once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		super.onCreate(savedInstanceState);
		
		String url = getIntent().getStringExtra(CAMPAIGN_URL_KEY);
		if(url==null || url.length()==0){
			finish();
			// Returns straight after finish so no views are built for a screen without a URL.
			return;
		}
		
		RelativeLayout root = new RelativeLayout(this);
		RelativeLayout.LayoutParams rootLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		root.setLayoutParams(rootLayoutParams);
		
		WebView webView = new WebView(this);
		ViewGroup.LayoutParams webViewLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		webView.setLayoutParams(webViewLayoutParams);
		root.addView(webView);
		// Kept in a field because onBackPressed needs the WebView's history.
		this.webView = webView;
		
		ProgressBar progressBar = new ProgressBar(this);
		RelativeLayout.LayoutParams progressBarLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		progressBarLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		progressBar.setLayoutParams(progressBarLayoutParams);
		progressBar.setIndeterminate(true);
		root.addView(progressBar);
		this.loadingView = progressBar;
		
		setContentView(root);
		
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		// Page script can call androidJsInterface.close(); only the method marked
		// @JavascriptInterface is exposed.
		webView.addJavascriptInterface(new PritatixJavascriptInterface(), "androidJsInterface");
		
		webView.setWebViewClient(new WebViewClient() {
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				hideLoadingView();
			}
			
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                showLoadingView();
            }

            @Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
        		PritatixLog.v("CampaignWebViewDialogFragment shouldOverrideUrlLoading start: " + url);
        		PritatixLog.v("CampaignWebViewDialogFragment shouldOverrideUrlLoading tag: " + view.getTag());
        		boolean result = false;
        		
        		// if the url has already been overriden 
        		// we load the content of the webview
        		if (OVERRIDEN_URL.equals(view.getTag()))
        		{
        			PritatixLog.v("CampaignWebViewDialogFragment shouldOverrideUrlLoading already " + url);
        			// Url is already overriden
        			view.setTag(null);
        		}
        		// else if the url is an http / https url,
        		// we load it in the webview
        		else if (url.toLowerCase().matches("^(http|https)://.*$"))
                {
        			PritatixLog.v("CampaignWebViewDialogFragment shouldOverrideUrlLoading start with http/https: " + url);
                    view.setTag(OVERRIDEN_URL);
                    url = Pritatix.getModifiedUrl(url);
                    PritatixLog.v("CampaignWebViewDialogFragment shouldOverrideUrlLoading loadUrl this url: " + url);
                    view.loadUrl(url);
                    result = true;
                }
        		// else we try to open the url.
                else
                {
                	try
                	{
                		// Any other scheme, such as mailto: or tel:, goes to another app. If
                		// starting it throws, the exception is logged, the screen stays open and
                		// no close is notified.
                		Intent intent = new Intent(Intent.ACTION_VIEW,  Uri.parse(url));
                		startActivity(intent);
                		finish();
                		notifyCampaignWebViewClosed();
                	}
                	catch(Exception e)
                	{
                		PritatixLog.w("Unable to open url \""+ url + "\" internally, the application does not manage this url", e);
                	}
                	// Returned in both cases, so the WebView never tries to load a non-http URL
                	// itself.
                	result = true;
                }
        		
        		return result;
			}
		});

		PritatixLog.v("CampaignWebViewDialogFragment loadUrl : " + url);
		// The start URL is rewritten too, so the first page and later http links pass through the
		// same hook.
		url = Pritatix.getModifiedUrl(url);
		PritatixLog.v("CampaignWebViewDialogFragment modified loadUrl : " + url);
		webView.loadUrl(url);
		
    }
	
	private void showLoadingView()
	{
		loadingView.setVisibility(View.VISIBLE);
	}
	
	private void hideLoadingView()
	{
		loadingView.setVisibility(View.GONE);
	}
	
	@Override
	public void onBackPressed()
	{
		// Back steps through WebView history first; only on the first page does it close the
		// activity and notify the listener.
		if (this.webView.canGoBack())
			this.webView.goBack();
		else
		{
			super.onBackPressed();
			notifyCampaignWebViewClosed();
		}
		
	}
	
	private class PritatixJavascriptInterface
	{
		/**
		 * Runs when page script calls androidJsInterface.close(), on a thread owned by the WebView
		 * rather than the main thread.
		 */
		@JavascriptInterface
		public void close()
		{
			CampaignWebViewActivity.this.finish();
			notifyCampaignWebViewClosed();
		}
	}

	private void notifyCampaignWebViewClosed()
	{
		// Does nothing when no listener has been registered.
		if(listener != null)
			listener.onCampaignWebViewActivityClosed();
	}
	
	public static void setCampaignWebViewListener(TCampaignWebViewListener listener)
	{
		// Only Pritatix instances are accepted. Anything else, including null, throws
		// IllegalAccessError.
		if(!(listener instanceof Pritatix))
			throw new IllegalAccessError("You are not allowed to use this method!");
		
		CampaignWebViewActivity.listener = listener;
	}
	
	/**
	 * Callback fired when the screen closes by back on the first page, by script close(), or after
	 * a link is handed to another app.
	 */
	public static interface TCampaignWebViewListener
	{
		public void onCampaignWebViewActivityClosed();
	}
}
