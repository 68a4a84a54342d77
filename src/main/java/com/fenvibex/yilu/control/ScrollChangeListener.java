package com.fenvibex.yilu.control;

/**
 * Callbacks of UIScrollView. The value is the vertical offset: the scroll of the enclosing
 * scroll views plus the pull, negative while the content is pulled down past its top.
 */
public interface ScrollChangeListener {
    public void onScrollChanged(int y);

    /**
     * Called when the finger is lifted from a pull. Returning true keeps the pull until
     * RecoverTopBottomView is called or the next touch begins; false lets the content spring
     * back at once.
     */
    public boolean onScrollEnd(int y);
}
