/*
 * One-button alert on the alert layout. The Builder writes straight into the dialog it made, so
 * create hands back that same instance rather than building a new one. Its package-private
 * constructor lets MPSAlert2BDialog.Builder reuse these setters with its own dialog.
 */
package ralrano.core.component;

import android.app.Dialog;
import android.content.Context;

/**
 * Alert with a title, a message and one button.
 */
public class MPSAlert1BDialog extends MPSBaseDialog {

    MPSAlert1BDialog(Context context) {
        super(context, false);
    }

    /**
     * Each setter changes the dialog at once. Calling create twice returns the same dialog.
     */
    public static class Builder {
        final MPSBaseDialog mDialog;

        public Builder(Context context) {
            this(new MPSAlert1BDialog(context));
        }

        /**
         * Lets subclasses supply the dialog the setters act on.
         */
        Builder(MPSBaseDialog dialog) {
            mDialog = dialog;
        }

        public Builder setTitle(int resId) {
            mDialog.setTitle(resId);
            return this;
        }

        /**
         * Resolved through the dialog's context.
         */
        public Builder setMessage(int resId) {
            return setMessage(mDialog.getContext().getString(resId));
        }

        public Builder setMessage(String msg) {
            mDialog.setMessage(msg);
            return this;
        }

        public Builder setOnPositiveClickListener(int textId, MPSAlertInterface.PositiveClickListener listener) {
            mDialog.setPositive(mDialog.getContext().getString(textId), listener);
            return this;
        }

        public Dialog create() {
            return mDialog;
        }
    }
}
