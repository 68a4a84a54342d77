/*
 * Hosts a WebBrowser page and turns app-specific links from it into native actions. These actions
 * are new web screens, clipboard copy, sharing, an image viewer, navigation and payment results.
 * The browser listener sends every new URL through shouldOverrideUrl to handleAppUrl. After each
 * page finishes loading, a "storecodeinfo" handler is registered that answers the page's "ad"
 * requests with server data. The static helpers take the activity and browser as arguments, not
 * this instance's fields.
 */
package com.fenvibex.yilu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.fenvibex.yilu.R;
import com.fenvibex.yilu.base.BaseActivity;
import com.fenvibex.yilu.base.Default;
import com.fenvibex.yilu.base.DialogUtils;
import com.fenvibex.yilu.base.ServerInfo;
import com.fenvibex.yilu.control.WebBrowser;
import com.fenvibex.yilu.control.WebBrowserListener;
import com.fenvibex.yilu.view.LoadingView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

//Web浏览器Activity
public class WebActivity extends BaseActivity {
	
	/**
	 * Only messages whose command is "ad" are served, using the id parameter. The reply goes back
	 * into the page through sendData, and a null message is ignored.
	 */
	public static void registerStoreHandler(final BaseActivity activity,
			final WebBrowser browser) {
		browser.registerHandler("storecodeinfo", new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.obj != null) {
					String htmlString = msg.obj.toString();
					String htmlCode = WebBrowser.getCommand(htmlString);
					HashMap<String, String> params = WebBrowser
							.getParams(htmlString);
					if ("ad".equals(htmlCode)) {
						requestBlockData(params.get("id"), new Handler() {
							@Override
							public void handleMessage(Message msg) {
								browser.sendData(msg.obj.toString());
							}
						});
					}
				}
			}
		});
	}
	
	public static void requestBlockData(String id,
			final Handler handler) {
		// The id is posted as md5value. The NoMessageBox check shows no alert on failure, and the
		// page then receives the literal "[]". On success it receives the array text URL-encoded
		// twice.
		Default.PostServerInfo("block_get_data", "md5value", id,
				new ServerInfo.JsonObjectCallback() {
					@Override
					public void OnJsonObject(String response) {
						Message msg = new Message();
						Object object = Default.CheckServerStatusNoMessageBox(response);
						if (object == null) {
							msg.obj = "[]";
						} else {
							JSONArray jsonArray = (JSONArray) object;
							msg.obj = Default.URLEncoded(Default.URLEncoded(jsonArray
									.toString()));
						}
						handler.sendMessage(msg);
					}
				});
	}
	
	@Override
	public void BackActivity() {
		// Steps back through the page history first. Only when there is none does it leave the
		// activity.
		if (browser.canGoBack()) {
			browser.goBack();
		} else {
			super.BackActivity();
		}
	}
	
	public static void handleAppUrl(BaseActivity activity,
			final WebBrowser browser, String url) {
		// Plain http links open in a new WebActivity. Links with the APPWebClient prefix become a
		// command plus parameters, and APPWebNewURL links become a new screen under MainURL. Any
		// other URL does nothing here.
		if (url.startsWith("http://")) {
			Intent intent = new Intent(activity, WebActivity.class);
			intent.putExtra("url", url);
			activity.AddActivity(WebActivity.class, 0, intent);
		} else if (url.startsWith(Default.APPWebClient)) {
			String htmlCode = WebBrowser.getCommand(url);
			HashMap<String, String> params = WebBrowser
					.getParams(url);
			if ("clipboard".equals(htmlCode)) {
				Default.SetClipboardString(params.get("text"), activity);
				DialogUtils.showAlert(
						activity.getResources().getString(R.string.fzcg), activity);
			}  else if ("share".equals(htmlCode)) {
				// Sharing works only when the host is a WebActivity. The title parameter is used
				// as both the share text and the title.
				if (activity instanceof WebActivity) {
					((WebActivity) activity).showShareDialog(
							params.get("title"), params.get("url"),
							params.get("title"), params.get("img_url"));
				}
			} else if ("showimages".equals(htmlCode)) {
				JSONArray jsonArray = (JSONArray) Default.GetJson(params
						.get("json"));
				if (jsonArray != null) {
					ArrayList<String> imageListString = new ArrayList<String>();
					try {
						for (int i = 0; i < jsonArray.length(); i++) {
							// Empty entries are dropped, and the viewer opens only if at least one
							// image remains.
							if (!"".equals(jsonArray.getString(i))) {
								imageListString.add(jsonArray.getString(i));
							}
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
					if(imageListString.size()>0)
					{
						Intent intent = new Intent();
						intent.putExtra("images", imageListString);
						activity.AddActivity(ShowImageActivity.class, 1, intent);
					}
				}
			} else if ("home".equals(htmlCode)) {
				Intent intent = new Intent();
				// Result code 1 with action "tofirst" is returned as the activity finishes.
				intent.setAction("tofirst");
				activity.setResult(1,intent);
				activity.finish();
			} else if ("back".equals(htmlCode)) {
				// Steps back in the page, then also leaves the activity. With isrefresh, the
				// caller receives isrefresh="true", which makes a parent WebActivity reload in
				// onActivityResult.
				browser.goBack();
				if (params.containsKey("isrefresh")) {
					Intent intent = new Intent();
					intent.putExtra("isrefresh", "true");
					activity.BackActivity(intent);
					browser.reload();
				} else {
					activity.BackActivity();
				}
			} else if ("nowurl".equals(htmlCode)) {
				browser.loadPage(params.get("url"));
			} else if ("gotologin".equals(htmlCode)) {
				activity.CheckUserIsLogin(true, new BackCallback() {
					@Override
					public void OnBack(boolean isBack) {
					}
				});
			} else if ("mspdpay_success".equals(htmlCode)) {

				// Each payment command returns pay=true with a state: 0 for success, 1 for fail
				// and 2 for cancel. The mspdpay and msxppay commands map to the same values.
				Intent intent = new Intent();
			
				intent.putExtra("pay", true);
				intent.putExtra("state", 0);
				activity.BackActivity(intent);
			} else if ("mspdpay_fail".equals(htmlCode)) {

				Intent intent = new Intent();
			
				intent.putExtra("pay", true);
				intent.putExtra("state", 1);
				activity.BackActivity(intent);
			} else if ("mspdpay_cancel".equals(htmlCode)) {

				Intent intent = new Intent();
			
				intent.putExtra("pay", true);
				intent.putExtra("state", 2);
				activity.BackActivity(intent);
			} else if ("msxppay_success".equals(htmlCode)) {

				Intent intent = new Intent();

				intent.putExtra("pay", true);
				intent.putExtra("state", 0);
				activity.BackActivity(intent);
			} else if ("msxppay_fail".equals(htmlCode)) {

				Intent intent = new Intent();

				intent.putExtra("pay", true);
				intent.putExtra("state", 1);
				activity.BackActivity(intent);
			} else if ("msxppay_cancel".equals(htmlCode)) {

				Intent intent = new Intent();

				intent.putExtra("pay", true);
				intent.putExtra("state", 2);
				activity.BackActivity(intent);
			} 
				
		} else if (url.startsWith(Default.APPWebNewURL)) {
			// Drops the prefix plus three more characters, then appends the rest to MainURL. For
			// example, the prefix followed by three characters and "a/b" opens MainURL + "a/b".
			String webURL = (url.substring(Default.APPWebNewURL.length() + 3)).trim();
			Intent intent = new Intent(activity, WebActivity.class);
			intent.putExtra("url", Default.MainURL + webURL);
			activity.AddActivity(WebActivity.class, 0, intent);
		} 
	}
	
	public boolean shouldOverrideUrl(String url) {
		// Returning true tells the browser this URL was handled. Only the two app prefixes are
		// handled, and every other URL returns false so the browser loads it itself.
		boolean handled = true;
		if (!"about:blank".equals(url) || !browser.getCurrentUrl().equals(url)
				|| !"#".equals(url)) {
			if (url.startsWith(Default.APPWebClient) || url.startsWith(Default.APPWebNewURL)) {
				handleAppUrl(this, browser, url);
			} else {
				handled = false;
			}
		}
		return handled;
	}
	
	public void showShareDialog(String text, String url, String title,
			String imgUrl) {
		// The SDK is initialised on each call before the dialog is built. The text argument also
		// fills the comment and site fields.
		ShareSDK.initSDK(this);
		OnekeyShare oks = new OnekeyShare();
		oks.disableSSOWhenAuthorize();
		
		oks.setTitle(title);
		oks.setText(text);

		oks.setTitleUrl(url);
		oks.setImageUrl(imgUrl);
		oks.setUrl(url);
		oks.setComment(text);
		
		oks.setSite(text);
		oks.setSiteUrl(url);

		oks.show(this);
	}
	
	@Override
	protected void onActivityResult(Bundle myExtras) {
		// A child screen that returned isrefresh causes the current page to load again.
		if (myExtras != null && myExtras.containsKey("isrefresh")) {
			browser.loadPage(browser.getCurrentUrl());
		}
	}

	private WebBrowser browser;
	
	LoadingView loadingView;
	
	boolean pageLoaded = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Back();
		Line();
		loadingView = (LoadingView) findViewById(R.id.loading);
		browser = (WebBrowser) findViewById(R.id.main_view);
		String title = (String) GetIntentData("title");
		
		if (title != null) {
			Title(title);
			// Only when the title equals the wdzl string is a "more" button added, which opens a
			// fixed plugin URL in a new screen.
			if (title.equals(getResources().getString(R.string.wdzl))) {
				AddRights(getResources().getString(R.string.more),
						new android.view.View.OnClickListener() {
							@Override
							public void onClick(View view) {
								OpenUrl(
										Default.MainURL
												+ "index.php?moudle=plugin&control=app&method=call&plugin_name=wendumaoapp&func=main_get_user_more_info",
										getResources().getString(R.string.more));
							}
						});
			}
		}
		String url = (String) GetIntentData("url");
		
		// Without a url extra, no page is loaded and no listener is set.
		if (url != null) {
			loadingView.start();
			// The url extra is passed through Default.GetDesURL before loading.
			browser.loadPage(Default.GetDesURL(url));
			browser.setTarget(new WebBrowserListener() {
				@Override
				public boolean NewUrl(WebBrowser target, String url) {
					return shouldOverrideUrl(url);
				}
				@Override
				public void LoadStart(WebBrowser target) {
				}
				@Override
				public void LoadEnd(WebBrowser target) {
					// Runs at the end of every page load. It sets the title, stops the spinner and
					// registers the storecodeinfo handler again.
					String title = target.getPageTitle();
					AddTitle(title);
					loadingView.stop();
					if (pageLoaded) {
						
					}
					pageLoaded = true;
					registerStoreHandler(WebActivity.this, target);
				}
			});
		}
	}
}
