/*
 * Dialog with a title, a caller-supplied view and two buttons, on the custom layout. create
 * returns the concrete type so the caller can then fix the height of the custom area.
 */
package ralrano.core.component;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import ralrano.core.R;

/**
 * Dialog around a custom view with a title and two buttons.
 */
public class MPSCustom2BDialog extends MPSBaseDialog {

    MPSCustom2BDialog(Context context) {
        super(context, true);
    }

    /** Height of the custom view area in px. */
    public void setCustomViewHeight(int height) {
        // The value is in pixels, so convert dp first. For example, 200dp at density 2.0 is 400
        // px.
        View container = findViewById(R.id.dialog_custom_container);
        ViewGroup.LayoutParams lp = container.getLayoutParams();
        lp.height = height;
        container.setLayoutParams(lp);
    }

    public static class Builder {
        private final MPSCustom2BDialog mDialog;

        public Builder(Context context) {
            mDialog = new MPSCustom2BDialog(context);
        }

        /**
         * Routed through Dialog.setTitle(int) to the base override, which shows the title view.
         */
        public Builder setTitle(int resId) {
            mDialog.setTitle(resId);
            return this;
        }

        public Builder setCustomView(View view) {
            mDialog.setCustomView(view);
            return this;
        }

        public Builder setOnPositiveClickListener(int textId, MPSAlertInterface.PositiveClickListener listener) {
            mDialog.setPositive(mDialog.getContext().getString(textId), listener);
            return this;
        }

        public Builder setOnNegativeClickListener(int textId, MPSAlertInterface.NegativeClickListener listener) {
            mDialog.setNegative(mDialog.getContext().getString(textId), listener);
            return this;
        }

        /**
         * Returns the concrete type so setCustomViewHeight can be called on the result.
         */
        public MPSCustom2BDialog create() {
            return mDialog;
        }
    }
}
