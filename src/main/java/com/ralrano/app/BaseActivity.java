/*
 * Base activity for the app's pages. It registers with AppManager from onCreate to onDestroy. It
 * offers an opt-in swipe-right gesture that acts as Back, feeding every touch to a gesture
 * detector before normal dispatch. It also has helpers for a title-only page and for the title
 * bar's back button.
 */
package com.ralrano.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.gikoomlp.phone.homeinns.R;

public class BaseActivity extends FragmentActivity {
    private GestureDetector mGestureDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppManager.getAppManager().addActivity(this);
        mGestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // 向右滑动返回
                if (e1 != null && e2.getX() - e1.getX() > 200 && Math.abs(e2.getY() - e1.getY()) < 100) {
                    // Reached only for a fling with a start event, moving right more than 200 px
                    // while drifting under 100 px vertically; for example, x 50→300 with a y
                    // change of 40 goes back.
                    onBackPressed();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Subclasses enable the gesture by overriding isUseGestureView. When the detector consumes
        // an event, the event is not dispatched to child views.
        if (isUseGestureView() && mGestureDetector.onTouchEvent(ev)) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onDestroy() {
        // Unregisters before the superclass teardown, so finishAllActivity no longer reaches this
        // activity.
        AppManager.getAppManager().removeActivity(this);
        super.onDestroy();
    }

    /**
     * 是否支持右滑返回
     */
    public boolean isUseGestureView() {
        return false;
    }

    /**
     * 只有标题栏和空白提示的页面
     */
    protected void showPlainPage(int titleRes) {
        setContentView(R.layout.plain_pager);
        ((TextView) findViewById(R.id.plain_title)).setText(titleRes);
    }

    /**
     * 标题栏返回按钮（布局中 android:onClick）
     */
    public void onTitleBack(View v) {
        finish();
    }
}
