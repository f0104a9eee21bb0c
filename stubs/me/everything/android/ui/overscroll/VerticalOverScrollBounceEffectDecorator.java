// Stand-in for overscroll-decor 1.0.4 (me.everything, not served): a vertical drag that goes on
// past the top or bottom edge of the view is tracked as an over-scroll offset (positive at the
// top, negative at the bottom, half the finger's way) and reported as DRAG_START_SIDE or
// DRAG_END_SIDE; lifting the finger reports BOUNCE_BACK with the last offset, then IDLE. The view
// itself is not moved.
package me.everything.android.ui.overscroll;

import android.view.MotionEvent;
import android.view.View;

import me.everything.android.ui.overscroll.adapters.IOverScrollDecoratorAdapter;

public class VerticalOverScrollBounceEffectDecorator implements IOverScrollDecor, View.OnTouchListener {
    private final IOverScrollDecoratorAdapter adapter;
    private IOverScrollUpdateListener listener;
    private int state = IOverScrollState.STATE_IDLE;
    private float lastY = Float.NaN;
    private float offset;

    public VerticalOverScrollBounceEffectDecorator(IOverScrollDecoratorAdapter adapter) {
        this.adapter = adapter;
        adapter.getView().setOnTouchListener(this);
    }

    @Override
    public View getView() {
        return adapter.getView();
    }

    @Override
    public void setOverScrollUpdateListener(IOverScrollUpdateListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                return false;
            case MotionEvent.ACTION_MOVE:
                if (Float.isNaN(lastY)) {
                    lastY = event.getY();
                    return false;
                }
                float dy = event.getY() - lastY;
                lastY = event.getY();
                if (state == IOverScrollState.STATE_IDLE) {
                    if (dy > 0 && adapter.isInAbsoluteStart()) {
                        state = IOverScrollState.STATE_DRAG_START_SIDE;
                    } else if (dy < 0 && adapter.isInAbsoluteEnd()) {
                        state = IOverScrollState.STATE_DRAG_END_SIDE;
                    } else {
                        return false;
                    }
                }
                offset += dy / 2;
                if (state == IOverScrollState.STATE_DRAG_START_SIDE ? offset <= 0 : offset >= 0) {
                    offset = 0;
                    report(IOverScrollState.STATE_IDLE);
                    return false;
                }
                report(state);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                lastY = Float.NaN;
                if (state == IOverScrollState.STATE_IDLE) {
                    return false;
                }
                // This is reported once here; the library animates back and reports BOUNCE_BACK
                // with each shrinking offset.
                report(IOverScrollState.STATE_BOUNCE_BACK);
                offset = 0;
                report(IOverScrollState.STATE_IDLE);
                return true;
            default:
                return false;
        }
    }

    private void report(int newState) {
        state = newState;
        if (listener != null) {
            listener.onOverScrollUpdate(this, newState, offset);
        }
    }
}
