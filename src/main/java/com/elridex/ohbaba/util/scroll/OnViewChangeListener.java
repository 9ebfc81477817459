package com.elridex.ohbaba.util.scroll;

/**
 * Told the page index each time MyScrollLayout settles on a page.
 */
public interface OnViewChangeListener {
	void onViewChange(int view);
}
