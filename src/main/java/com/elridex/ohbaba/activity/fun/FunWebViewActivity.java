/*
 * Shows one web page in a WebView. The address, an optional title and an optional "is_game" flag
 * come from the launching intent's extras. onCreate wires the header and bottom navigation
 * buttons, sets up the WebView and installs a client. That client shows one shared progress dialog
 * when each page starts, dismisses it when the page finishes, and shows a toast on load errors.
 * The page loads only when the address is an http or https URL. The back key steps back through
 * the WebView history before it closes the activity.
 */
package com.elridex.ohbaba.activity.fun;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elridex.ohbaba.Ohbabad;
import com.elridex.ohbaba.R;
import com.mobclick.android.MobclickAgent;

public class FunWebViewActivity extends Activity implements View.OnClickListener {
	
	private String url;								// 网址
	private WebView webView;						// WebView组件对象
	
	private LinearLayout bottomLayout;				// 隐藏浏览器上一页、下一页、停止、刷新的布局
	private Button preBtn;							// 上一页按钮
	private Button nextBtn;							// 下一页按钮
	private Button stopBtn;							// 停止按钮
	private Button refreshBtn;						// 刷新按钮
	private Button backBtn;							// 返回按钮
	private TextView titleTv;						// 浏览器标题
	private RelativeLayout wvTitle;					// 头部
	
	private ProgressDialog dialog;					// progress
	
	/**
	 * Optional caption from the "title" extra; it is shown only when non-empty, otherwise the
	 * layout's own text stays.
	 */
	private String title;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		setProgressBarVisibility(true);// 这一句是加进度条，这行代码一定要在setContentView前面
		setContentView(R.layout.fun_webview);
		
		wvTitle = (RelativeLayout) findViewById(R.id.wvRelativeLayout);
		
		bottomLayout = (LinearLayout) findViewById(R.id.wv_bottom_layout);
		preBtn = (Button) findViewById(R.id.wv_pre);
		nextBtn = (Button) findViewById(R.id.wv_next);
		backBtn = (Button) findViewById(R.id.wv_back_btn);
		stopBtn = (Button) findViewById(R.id.wv_stop);
		refreshBtn = (Button) findViewById(R.id.wv_refresh);
		titleTv = (TextView) findViewById(R.id.wv_title_tv);
		
		preBtn.setOnClickListener(this);
		nextBtn.setOnClickListener(this);
		backBtn.setOnClickListener(this);
		stopBtn.setOnClickListener(this);
		refreshBtn.setOnClickListener(this);
		
		// The launching intent must carry extras; every key read below is optional.
		Bundle bundle = getIntent().getExtras();
		
		// 获取传过来的网址
		if (bundle.containsKey("url"))
			url = bundle.getString("url");
		
		// 获得传过来的标题，如果没有则不显示
		if (bundle.containsKey("title")) {
			title = bundle.getString("title");
			if (title != null && !title.equals(""))
				titleTv.setText(title);
		}
		
		// 判断是否为游戏页面，如果传过来则让隐藏浏览器上一页、下一页、停止、刷新的布局不显示
		if (bundle.containsKey("is_game")) {
			boolean is_game = bundle.getBoolean("is_game");
			// A true flag hides both the header and the navigation bar, leaving only the page;
			// false or a missing key keeps both.
			if (is_game) {
				wvTitle.setVisibility(View.GONE);
				bottomLayout.setVisibility(View.GONE);
			}
		}
		
		webView = (WebView) findViewById(R.id.fun_wv);
		webView.getSettings().setSupportZoom(true);// 设置可以支持缩放
		webView.getSettings().setBuiltInZoomControls(true);// 设置出现缩放工具
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);// 取消滚动条白边效果

		// 启用DOM local storage
		webView.getSettings().setDomStorageEnabled(true);

		// The client's callbacks run for every navigation inside this view, so the dialog appears
		// and disappears once per page, redirects included.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				Ohbabad.ohbabaApp.showToast(getResources().getString(R.string.network_exception));
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {

				super.onPageStarted(view, url, favicon);
				// The same dialog object is reused, so overlapping starts only re-show the one
				// dialog.
				showProgressDialog();
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {

				super.onPageFinished(view, url);
				// The dialog is null until some page has started; any exception from dismiss is
				// ignored so that finishing a page cannot crash the activity.
				if (dialog != null)
					try {
						dialog.dismiss();
					} catch (Exception e) {
						
					}
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// The default result is false, so the WebView loads followed links itself and
				// navigation stays inside this screen.
				return super.shouldOverrideUrlLoading(view, url);
			}
		});
		
		// isNetworkUrl is true only for http or https addresses; a null url or another scheme
		// leaves the view blank and shows a toast.
		if (URLUtil.isNetworkUrl(url))
			webView.loadUrl(url);
		else
			Ohbabad.ohbabaApp.showToast(getResources().getString(R.string.not_have_this_url));
	}

	@Override
	public void onClick(View v) {

		// Maps the five header and bottom buttons to closing the screen or to WebView history,
		// stop and reload calls.
		switch (v.getId()) {
			case R.id.wv_back_btn:
				finish();
				break;
			case R.id.wv_pre:
				// At the start of the history canGoBack is false and the press does nothing; the
				// next button works the same way forward.
				if (webView.canGoBack())
					webView.goBack();
				break;
			case R.id.wv_next:
				if (webView.canGoForward())
					webView.goForward();
				break;
			case R.id.wv_stop:
				webView.stopLoading();
				break;
			case R.id.wv_refresh:
				webView.reload();
				break;
			default:
				break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// For the back key, result stays false after either going back or finishing; any other key
		// takes the superclass's answer.
		boolean result = false;
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 如果还可以返回上一个网页
			if (webView.canGoBack() && keyCode == KeyEvent.KEYCODE_BACK)
				webView.goBack();
			else
				finish();
		} else
			result = super.onKeyDown(keyCode, event);
		
		return result;
	}
	
	private void showProgressDialog() {

		if (dialog == null) {
			// Created lazily on the first page start and kept for the activity's life.
			dialog = new ProgressDialog(this);
			dialog.setMessage("正在加载数据...");
		}
		
		dialog.show();
	}
	
	@Override
	protected void onDestroy() {

		super.onDestroy();
		// Loading is stopped before destroy so no callbacks reach a destroyed view; the null check
		// covers an onCreate that never reached the WebView lookup.
		if (webView != null) {
			webView.stopLoading();
			webView.freeMemory();
			webView.destroy();
		}
		// A page still loading leaves its progress dialog showing.
		if (dialog != null)
			dialog.dismiss();
	}
	
	@Override
	protected void onResume() {

		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {

		super.onPause();
		MobclickAgent.onPause(this);
	}
}
