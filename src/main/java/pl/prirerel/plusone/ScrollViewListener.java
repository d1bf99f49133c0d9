/*
 * Callback receiving a MyScrollView's new and previous scroll offsets.
 */
package pl.prirerel.plusone;

public interface ScrollViewListener {
    void onScrollChanged(MyScrollView scrollView,
                         int x, int y, int oldx, int oldy);
}
