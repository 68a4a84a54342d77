package com.fenvibex.yilu.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fenvibex.yilu.base.Default;

import java.net.URLDecoder;
import java.util.HashMap;

/**
 * Web view of the app's pages. A page talks to the app through links of the form
 * "scheme://command?key=value&key=value": a scheme registered with registerHandler is posted to
 * that handler, an app command (Default.APPWebClient, Default.APPWebNewURL) goes to the target
 * and is never loaded, and any other link goes to the target, which may load it in place by
 * returning false. sendData answers a page by calling its Default.APPWebHTML function.
 */
public class WebBrowser extends WebView {

    private WebBrowserListener target;
    private String currenturl = "";
    private HashMap<String, Handler> handlers = new HashMap<String, Handler>();

    public WebBrowser(Context context) {
        super(context);
        CreateView();
    }

    public WebBrowser(Context context, AttributeSet attrs) {
        super(context, attrs);
        CreateView();
    }

    private void CreateView() {
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                String scheme = url.indexOf("://") > 0 ? url.substring(0, url.indexOf("://")) : "";
                if (handlers.containsKey(scheme)) {
                    Message msg = new Message();
                    msg.obj = url;
                    handlers.get(scheme).sendMessage(msg);
                    return true;
                }
                boolean handled = target != null && target.NewUrl(WebBrowser.this, url);
                return handled || url.startsWith(Default.APPWebClient) || url.startsWith(Default.APPWebNewURL);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                currenturl = url;
                if (target != null)
                    target.LoadStart(WebBrowser.this);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (target != null)
                    target.LoadEnd(WebBrowser.this);
            }
        });
    }

    public void setTarget(WebBrowserListener target) {
        this.target = target;
    }

    public void loadPage(String url) {
        currenturl = url;
        loadUrl(url);
    }

    /**
     * The page last asked for or started; "" before any.
     */
    public String getCurrentUrl() {
        return currenturl;
    }

    public String getPageTitle() {
        return getTitle();
    }

    /**
     * Links whose scheme is name are posted to handler, with the link as msg.obj.
     */
    public void registerHandler(String name, Handler handler) {
        handlers.put(name, handler);
    }

    /**
     * Hands data to the page's Default.APPWebHTML function as a string argument. The data must
     * hold no quote, as the URL-encoded data of WebActivity does not.
     */
    public void sendData(String data) {
        loadUrl("javascript:" + Default.APPWebHTML + "('" + data + "')");
    }

    /**
     * The command of a link: "storecodeweb://share?title=a" gives "share".
     */
    public static String getCommand(String url) {
        String command = url.indexOf("://") >= 0 ? url.substring(url.indexOf("://") + 3) : url;
        int end = command.indexOf('?');
        if (end < 0)
            end = command.indexOf('&');
        if (end >= 0)
            command = command.substring(0, end);
        if (command.endsWith("/"))
            command = command.substring(0, command.length() - 1);
        return command;
    }

    public static String getAction(String url) {
        return getCommand(url);
    }

    /**
     * The URL-decoded parameters of a link: "storecodeweb://share?title=a&url=b" gives
     * {title=a, url=b}. A key without "=" maps to "".
     */
    public static HashMap<String, String> getParams(String url) {
        HashMap<String, String> params = new HashMap<String, String>();
        String command = url.indexOf("://") >= 0 ? url.substring(url.indexOf("://") + 3) : url;
        int start = command.indexOf('?');
        if (start < 0)
            start = command.indexOf('&');
        if (start < 0)
            return params;
        for (String pair : command.substring(start + 1).split("&")) {
            if (pair.length() == 0)
                continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                value = URLDecoder.decode(value, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
            params.put(key, value);
        }
        return params;
    }
}
