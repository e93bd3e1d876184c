/*
 * Builds a modal wait dialog from a fixed style and layout that shows one message resource;
 * touches outside never dismiss it, and any cancel is passed on to the optional listener.
 */
package ralrano.core.component;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import ralrano.core.R;

/**
 * Wait dialog: a spinner and a message. When cancelable, back cancels it and tells the listener.
 */
public class MPSWaitDialog extends Dialog {

    public interface OnDialogCancelListener {
        void onCancel();
    }

    public MPSWaitDialog(Context context, int msgRes, boolean cancelable, final OnDialogCancelListener listener) {
        super(context, R.style.MPSDialog);
        setContentView(R.layout.mps_wait_dialog);
        ((TextView) findViewById(R.id.dialog_message)).setText(msgRes);
        // When false, back no longer cancels, so the listener is reached only through a cancel()
        // call.
        setCancelable(cancelable);
        setCanceledOnTouchOutside(false);
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // The listener may be null.
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
    }
}
