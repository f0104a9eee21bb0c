// Stand-in for overscroll-decor 1.0.4 (me.everything, not served): edges of a RecyclerView.
package me.everything.android.ui.overscroll.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class RecyclerViewOverScrollDecorAdapter implements IOverScrollDecoratorAdapter {
    private final RecyclerView view;

    public RecyclerViewOverScrollDecorAdapter(RecyclerView view) {
        this.view = view;
    }

    @Override
    public View getView() {
        return view;
    }

    /**
     * Checks vertical edges only; the library also handles horizontal layout managers.
     */
    @Override
    public boolean isInAbsoluteStart() {
        return !view.canScrollVertically(-1);
    }

    @Override
    public boolean isInAbsoluteEnd() {
        return !view.canScrollVertically(1);
    }
}
