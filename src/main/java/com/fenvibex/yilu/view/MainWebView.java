/*
 * Hosts a WebBrowser that loads a fixed prize page when the view first loads. Its listener sets
 * isloadover once a page ends and sends each new url to shouldStartLoadWithRequest. Before the
 * first page has finished, a url is loaded in this same browser; afterwards it goes to
 * WebActivity.handleAppUrl. StartLoad clears the flag, so a reload routes urls inside the browser
 * again until it ends.
 */
package com.fenvibex.yilu.view;

import android.content.Context;

import com.fenvibex.yilu.R;
import com.fenvibex.yilu.activity.WebActivity;
import com.fenvibex.yilu.base.BaseView;
import com.fenvibex.yilu.base.Default;
import com.fenvibex.yilu.control.WebBrowser;
import com.fenvibex.yilu.control.WebBrowserListener;

/**  
 * Description: 抽奖网页视图
 *   
 */
public class MainWebView extends BaseView {

	private WebBrowser webview = (WebBrowser) findViewById(R.id.main_view);
	
	/**
	 * 构造函数
	 */
	public MainWebView(Context context) {
		super(context);
		
		webview.setTarget(new WebBrowserListener() {
			@Override
			public void LoadStart(WebBrowser view) {}
			@Override
			public void LoadEnd(WebBrowser view) {
				isloadover = true;
			}
			@Override
			public boolean NewUrl(WebBrowser view, String url) {
				shouldStartLoadWithRequest(url);
				return true;
			}
		});
	}
	
	/**  
	 * 初始化界面
	 */
	@Override
	protected void viewFirstLoad() {
		StartLoad();
	}

	
	/**
	 * 开始加载数据
	 */
	public void StartLoad() {
		// Clearing the flag first lets urls that arrive while this page loads open in the same
		// browser.
		isloadover = false;
		webview.loadPage(Default.GetDesURL("http://www.shop.example/sign/Prize.htm"));
	}

	private boolean isloadover = false;

	/**
	 * 网页链接转化
	 */
	public void shouldStartLoadWithRequest(String requestUrl) {
		// Blank pages, the page already shown and a bare "#" are ignored, so a repeat or an anchor
		// does nothing.
		if (!"about:blank".equals(requestUrl) && !webview.getCurrentUrl().equals(requestUrl) && !"#".equals(requestUrl)) {
			if (isloadover) {
				WebActivity.handleAppUrl(GetBaseActivity(), webview, requestUrl);
			}else {
                webview.loadPage(requestUrl);
			}
        }
	}
	
}
