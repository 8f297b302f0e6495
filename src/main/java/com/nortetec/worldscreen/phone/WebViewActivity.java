/*
 * Shows a JavaScript-enabled web page under a gray header whose back button closes the activity.
 * initView builds the page address from the host returned by Common.getHost plus a fixed path. It
 * then inflates the layout, keeps link navigation inside the WebView, lets page progress drive the
 * progress bar, and starts the load. initData attaches the click listener to the back button, so
 * it needs initView to have created leftButton first.
 */
package com.nortetec.worldscreen.phone;

import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.nortetec.worldscreen.phone.common.Common;
import com.nortetec.worldscreen.phone.widget.HeaderButton;

public class WebViewActivity extends BaseActivity implements View.OnClickListener {
	private WebView mWebView;
	private ProgressBar mProgressBar;
	private String mUrl;
	private HeaderButton leftButton;

	@Override
	public void initView() {
		mUrl = new StringBuilder().append(Common.getHost(this))
				.append("/activity/index.html").toString();
		setHeaderBackgroundResource(R.drawable.header_gray_bg);
		setHeaderCenterViewText(getString(R.string.webview_activity_title));

		leftButton = new HeaderButton(this, R.drawable.header_back_blue_selector);
		setHeaderLeftView(leftButton);

		LinearLayout contentLL = (LinearLayout)LinearLayout.inflate(this, R.layout.activity_webview, null);

		mWebView = (WebView) contentLL.findViewById(R.id.webview);
		mProgressBar = (ProgressBar) contentLL.findViewById(R.id.progress_bar);

		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		mWebView.getSettings().setJavaScriptEnabled(true);

		// Loading the clicked URL here and returning true keeps followed links in this WebView
		// instead of handing them to another app.
		mWebView.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});

		mWebView.setWebChromeClient(new WebChromeClient(){
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				Log.v("test", "newProgress: "+ newProgress);
				// Any value below 100 shows and updates the bar; reaching 100 hides it with
				// INVISIBLE, which keeps its layout space so the page does not shift.
				if(newProgress < 100){
					mProgressBar.setVisibility(View.VISIBLE);
					mProgressBar.setProgress(newProgress);
				}else{
					mProgressBar.setVisibility(View.INVISIBLE);
				}
			}
		});

		mWebView.loadUrl(mUrl);

		setContent(contentLL);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void initData() {
		leftButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Matches by view id rather than by reference; any other clicked view is ignored.
		if (leftButton.getId() == v.getId()) {
			finish();
		}
	}
}
