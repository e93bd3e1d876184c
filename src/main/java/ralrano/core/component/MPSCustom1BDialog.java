/*
 * Dialog with a caller-supplied view and one button, on the custom layout. The Builder writes into
 * one dialog and create returns it.
 */
package ralrano.core.component;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

/**
 * Dialog around a custom view with one button.
 */
public class MPSCustom1BDialog extends MPSBaseDialog {

    MPSCustom1BDialog(Context context) {
        super(context, true);
    }

    /**
     * Setters act at once; calling create again gives the same dialog.
     */
    public static class Builder {
        private final MPSCustom1BDialog mDialog;

        public Builder(Context context) {
            mDialog = new MPSCustom1BDialog(context);
        }

        public Builder setCustomView(View view) {
            mDialog.setCustomView(view);
            return this;
        }

        /**
         * Takes the button text directly, unlike the other builders, which take resource ids.
         */
        public Builder setOnPositiveClickListener(CharSequence text, MPSAlertInterface.PositiveClickListener listener) {
            mDialog.setPositive(text, listener);
            return this;
        }

        public Dialog create() {
            return mDialog;
        }
    }
}
