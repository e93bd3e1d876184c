/*
 * Number wheel made of a platform NumberPicker and a unit label to its right. Callers work with
 * zero-based indexes that are offset by the adapter's minimum. The cyclic flag is stored so it can
 * be reapplied after the range changes.
 */
package com.ralrano.views.wheelview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

/**
 * 滚轮选择器：系统 NumberPicker 加右侧单位文字
 */
public class WheelView extends LinearLayout {
    private NumberPicker mPicker;
    private TextView mLabel;
    /**
     * Kept so setAdapter can reapply wrapping after the range changes.
     */
    private boolean mCyclic;
    /**
     * Minimum of the current adapter, used to turn indexes into picker values and back.
     */
    private int mMin;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        mPicker = new NumberPicker(context);
        // Stops the picker's inner text field from taking focus, so a tap does not open the
        // keyboard.
        mPicker.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        mLabel = new TextView(context);
        addView(mPicker);
        addView(mLabel);
    }

    public void setCyclic(boolean cyclic) {
        mCyclic = cyclic;
        mPicker.setWrapSelectorWheel(cyclic);
    }

    // NumberPicker always shows three rows
    public void setVisibleItems(int count) {
    }

    public void setAdapter(NumericWheelAdapter adapter) {
        mMin = adapter.mMin;
        mPicker.setMinValue(adapter.mMin);
        mPicker.setMaxValue(adapter.mMax);
        mPicker.setFormatter(adapter);
        // Reapplied because changing the NumberPicker range can reset its wrap setting.
        mPicker.setWrapSelectorWheel(mCyclic);
    }

    public void setLabel(String label) {
        mLabel.setText(label);
    }

    /**
     * Index 0 is the adapter minimum. For example, with min 1, setCurrentItem(2) selects value 3.
     */
    public void setCurrentItem(int index) {
        mPicker.setValue(mMin + index);
    }

    /**
     * Reverses setCurrentItem. With min 1, a shown value of 3 returns 2.
     */
    public int getCurrentItem() {
        return mPicker.getValue() - mMin;
    }
}
