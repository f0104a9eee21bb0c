// Stand-in for overscroll-decor 1.0.4 (me.everything, not served): hears each change of the
// over-scroll offset.
package me.everything.android.ui.overscroll;

public interface IOverScrollUpdateListener {
    void onOverScrollUpdate(IOverScrollDecor decor, int state, float offset);
}
