/*
 * Range and label format for WheelView. It is the NumberPicker formatter, and WheelView reads mMin
 * and mMax to set the picker's range.
 */
package com.ralrano.views.wheelview;

import android.widget.NumberPicker;

/**
 * 数字滚轮的取值范围与显示格式
 */
public class NumericWheelAdapter implements NumberPicker.Formatter {
    int mMin;
    int mMax;
    private String mFormat;

    public NumericWheelAdapter(int min, int max, String format) {
        mMin = min;
        mMax = max;
        mFormat = format;
    }

    @Override
    public String format(int value) {
        // Formats with the default locale. For example, the format "%02d" shows 5 as "05".
        return String.format(mFormat, value);
    }
}
