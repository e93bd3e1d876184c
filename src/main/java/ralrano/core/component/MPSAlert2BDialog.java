/*
 * Two-button alert: adds a negative button to the one-button builder's setters, all acting on an
 * MPSAlert2BDialog.
 */
package ralrano.core.component;

import android.content.Context;

/**
 * Alert with a title, a message, a positive and a negative button.
 */
public class MPSAlert2BDialog extends MPSBaseDialog {

    MPSAlert2BDialog(Context context) {
        super(context, false);
    }

    /**
     * Inherited setters return the parent Builder type, so setOnNegativeClickListener cannot
     * follow them in a chain; call it separately or first.
     */
    public static class Builder extends MPSAlert1BDialog.Builder {

        public Builder(Context context) {
            super(new MPSAlert2BDialog(context));
        }

        public Builder setOnNegativeClickListener(int textId, MPSAlertInterface.NegativeClickListener listener) {
            mDialog.setNegative(mDialog.getContext().getString(textId), listener);
            return this;
        }
    }
}
