package com.zaldefen.ulifeplus.listener;

/**
 * Clicks on the main page's items, handled by the host activity.
 */
public interface MainPageViewClickListener {
    void onViewClick(int viewId, Object arg);
}
