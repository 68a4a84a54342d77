package com.fenvibex.yilu.control;

/**
 * Events of a WebBrowser.
 */
public interface WebBrowserListener {
    public void LoadStart(WebBrowser view);

    public void LoadEnd(WebBrowser view);

    /**
     * A link the page navigates to. Returning true means it was handled and is not loaded.
     */
    public boolean NewUrl(WebBrowser view, String url);
}
