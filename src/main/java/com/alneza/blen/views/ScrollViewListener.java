/*
 * Callback for scroll changes of a CustomScrollView, passing new and old x and y offsets.
 */
package com.alneza.blen.views;

public interface ScrollViewListener {

    void onScrollChanged(CustomScrollView scrollView,
                         int x, int y, int oldx, int oldy);

}
