package ralrano.core.component;

import android.app.Dialog;

/**
 * Button callbacks of the MPS dialogs. A null listener means the button just dismisses.
 */
public interface MPSAlertInterface {

    interface PositiveClickListener {
        void onPositiveClick(Dialog dialog);
    }

    interface NegativeClickListener {
        void onNegativeClick(Dialog dialog);
    }
}
