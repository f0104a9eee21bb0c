package com.lannoren.appmakerstorenative.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * "−  count  +" buttons for the amount of a cart line. The listener checks every new amount
 * (onValidate may change it), hears about accepted changes, and is told when the user goes below
 * the smallest amount, which means taking the line out.
 */
public class QuantityPicker extends LinearLayout {

    private final ThemedButton btnMinus;
    private final ThemedButton btnPlus;
    private final TextView tvQuantity;

    private QuantityPickerListener listener;
    private int quantity;
    private int maxQuantity = Integer.MAX_VALUE;
    private boolean quantityNotLimited = true;
    private int minQuantity = 1;

    public QuantityPicker(Context context) {
        this(context, null);
    }

    public QuantityPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        btnMinus = new ThemedButton(context);
        btnMinus.setText("\u2212");
        btnMinus.setOnClickListener(v -> decrease());

        tvQuantity = new TextView(context);
        tvQuantity.setGravity(Gravity.CENTER);
        tvQuantity.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        int padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));
        tvQuantity.setPadding(padding, 0, padding, 0);

        btnPlus = new ThemedButton(context);
        btnPlus.setText("+");
        btnPlus.setOnClickListener(v -> increase());

        addView(btnMinus, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(tvQuantity, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(btnPlus, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Runs before any setter, so the picker starts showing 0 with "+" enabled.
        updateViews();
    }

    public void setQuantityPickerListener(QuantityPickerListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the amount without asking the listener.
     */
    public void setQuantity(int quantity) {
        // The amount is not clamped to the minimum or maximum here.
        this.quantity = quantity;
        updateViews();
    }

    public void setMaxQuantity(int maxQuantity) {
        this.maxQuantity = maxQuantity;
        updateViews();
    }

    public void setQuantityNotLimited(boolean quantityNotLimited) {
        this.quantityNotLimited = quantityNotLimited;
        updateViews();
    }

    /**
     * The smallest amount the line may hold (null: 1); going below it reports onMinReached.
     */
    public void setBaseQuantity(Integer baseQuantity) {
        // Null, 0, negative and 1 all give 1; 3 gives 3. The minimum is therefore never below 1.
        minQuantity = baseQuantity != null && baseQuantity > 1 ? baseQuantity : 1;
    }

    private void decrease() {
        // At the minimum the amount stays as it is and only the listener hears about it. With a
        // minimum of 3 and an amount of 3, "−" reports onMinReached and 3 stays on screen.
        if (quantity - 1 < minQuantity) {
            if (listener != null) {
                listener.onMinReached();
            }
            return;
        }
        change(quantity - 1);
    }

    private void increase() {
        // maxQuantity only limits when quantityNotLimited is false. It starts unlimited, with
        // maxQuantity at Integer.MAX_VALUE.
        if (!quantityNotLimited && quantity >= maxQuantity) {
            return;
        }
        change(quantity + 1);
    }

    private void change(int requested) {
        // With no listener, the requested amount is kept as asked.
        int accepted = listener != null ? listener.onValidate(requested) : requested;
        // If onValidate returns the current amount, nothing is redrawn and onCountChanged is not
        // called. That is how a change gets refused without any notice.
        if (accepted != quantity) {
            quantity = accepted;
            updateViews();
            if (listener != null) {
                listener.onCountChanged(quantity);
            }
        }
    }

    private void updateViews() {
        tvQuantity.setText(String.valueOf(quantity));
        // Only "+" is ever disabled. "−" stays enabled because going below the minimum is reported
        // rather than blocked.
        btnPlus.setEnabled(quantityNotLimited || quantity < maxQuantity);
    }

    public interface QuantityPickerListener {
        void onMinReached();

        void onCountChanged(int count);

        /**
         * Returns the amount to keep, which may differ from the one asked for.
         */
        int onValidate(int count);
    }
}
