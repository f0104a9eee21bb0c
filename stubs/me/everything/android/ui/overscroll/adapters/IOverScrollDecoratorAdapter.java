// Stand-in for overscroll-decor 1.0.4 (me.everything, not served): tells whether the view is
// scrolled to its very top or bottom.
package me.everything.android.ui.overscroll.adapters;

import android.view.View;

public interface IOverScrollDecoratorAdapter {
    View getView();

    boolean isInAbsoluteStart();

    boolean isInAbsoluteEnd();
}
