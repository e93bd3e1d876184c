package ralrano.core.appmsg;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;

/**
 * A short message over the activity, shown as a Toast in the given style.
 */
public class AppMsg {

    public static final Style STYLE_INFO = new Style(Toast.LENGTH_SHORT, 0xff2ca5e0);
    public static final Style STYLE_ALERT = new Style(Toast.LENGTH_LONG, 0xffe70834);

    private final Activity mActivity;
    private final CharSequence mText;
    private final Style mStyle;

    AppMsg(Activity activity, CharSequence text, Style style) {
        mActivity = activity;
        mText = text;
        mStyle = style;
    }

    public void show() {
        Toast toast = Toast.makeText(mActivity, mText, mStyle.mDuration);
        // text toasts of newer systems have no view to colour
        View view = toast.getView();
        if (view != null) {
            view.setBackgroundColor(mStyle.mColor);
        }
        toast.show();
    }

    public static class Style {
        final int mDuration;
        final int mColor;

        Style(int duration, int color) {
            mDuration = duration;
            mColor = color;
        }
    }
}
