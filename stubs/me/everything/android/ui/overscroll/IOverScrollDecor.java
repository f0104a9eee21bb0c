// Stand-in for overscroll-decor 1.0.4 (me.everything, not served).
package me.everything.android.ui.overscroll;

import android.view.View;

public interface IOverScrollDecor {
    View getView();

    void setOverScrollUpdateListener(IOverScrollUpdateListener listener);
}
