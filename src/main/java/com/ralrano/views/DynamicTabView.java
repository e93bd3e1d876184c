/*
 * Bottom tab view built in code: a square icon above a small label, both tinted with one color.
 * updateTabAlpha blends from the gray to the accent color by a fraction, so a pager can pass its
 * scroll progress for a smooth change. The icon and label come from the tabIcon and tabText XML
 * attributes.
 */
package com.ralrano.views;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gikoomlp.phone.homeinns.R;

/**
 * 底部标签：图标在上、文字在下，颜色随选中程度(0~1)从灰色渐变到主题色
 */
public class DynamicTabView extends LinearLayout {
    private ImageView mIcon;
    private TextView mText;
    private int mIconSize;
    private int mNormalColor, mSelectedColor;

    public DynamicTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // The two end colors of the blend are read once here.
        mNormalColor = getResources().getColor(R.color.c_gray);
        mSelectedColor = getResources().getColor(R.color.c_accent);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DynamicTabView);
        // 26dp in pixels, truncated. For example, density 2.0 gives 52 px for both width and
        // height.
        mIconSize = (int) (26 * getResources().getDisplayMetrics().density);
        mIcon = new ImageView(context);
        mIcon.setImageDrawable(a.getDrawable(R.styleable.DynamicTabView_tabIcon));
        addView(mIcon, new LayoutParams(mIconSize, mIconSize));
        mText = new TextView(context);
        mText.setText(a.getString(R.styleable.DynamicTabView_tabText));
        mText.setTextSize(12);
        addView(mText);
        a.recycle();
        // Starts in the unselected gray state.
        updateTabAlpha(0);
    }

    public void updateTabAlpha(float alpha) {
        // Blends each ARGB channel by the same fraction: 0 gives the gray, 1 the accent, 0.5 the
        // midpoint of each channel.
        int color = (Integer) new ArgbEvaluator().evaluate(alpha, mNormalColor, mSelectedColor);
        mText.setTextColor(color);
        // SRC_IN keeps the icon's shape and alpha but paints it entirely in the blended color.
        mIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    public void updateTabText(String text) {
        mText.setText(text);
    }

    /**
     * Returns the pixel size computed in the constructor, as a float.
     */
    public float getIconWidth() {
        return mIconSize;
    }
}
