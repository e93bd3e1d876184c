/*
 * Base for all MPS dialogs: picks the alert or the custom layout and fills that layout's title,
 * message, container and button views by id. Setters show the title and buttons they touch. A
 * button with a null listener just dismisses; otherwise the listener gets the dialog and must
 * close it itself.
 */
package ralrano.core.component;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import ralrano.core.R;

/**
 * Shared base of the MPS dialogs: a title, a message (alert) or a custom view (custom),
 * a positive button and an optional negative one.
 */
class MPSBaseDialog extends Dialog {

    /**
     * Chosen once. The methods below find their views in this layout, so setMessage needs the
     * alert layout and setCustomView needs the custom one.
     */
    MPSBaseDialog(Context context, boolean custom) {
        super(context, R.style.MPSDialog);
        setContentView(custom ? R.layout.mps_custom_dialog : R.layout.mps_alert_dialog);
    }

    /**
     * Dialog.setTitle(int) resolves the text and calls this method, so the builders' resource-id
     * titles also arrive here.
     */
    @Override
    public void setTitle(CharSequence title) {
        TextView tv = (TextView) findViewById(R.id.dialog_title);
        tv.setText(title);
        tv.setVisibility(View.VISIBLE);
    }

    void setMessage(CharSequence msg) {
        ((TextView) findViewById(R.id.dialog_message)).setText(msg);
    }

    void setCustomView(View view) {
        FrameLayout container = (FrameLayout) findViewById(R.id.dialog_custom_container);
        container.removeAllViews();
        container.addView(view);
    }

    /**
     * When a listener is given, the dialog stays open until the listener dismisses it.
     */
    void setPositive(CharSequence text, final MPSAlertInterface.PositiveClickListener listener) {
        button(R.id.dialog_positive_btn, text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null listener makes the button a plain close.
                if (listener == null) {
                    dismiss();
                } else {
                    listener.onPositiveClick(MPSBaseDialog.this);
                }
            }
        });
    }

    void setNegative(CharSequence text, final MPSAlertInterface.NegativeClickListener listener) {
        button(R.id.dialog_negative_btn, text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener == null) {
                    dismiss();
                } else {
                    listener.onNegativeClick(MPSBaseDialog.this);
                }
            }
        });
    }

    /**
     * Sets the text and shows the button. A button that is never configured stays as the layout
     * defines it.
     */
    private TextView button(int id, CharSequence text) {
        TextView btn = (TextView) findViewById(id);
        btn.setText(text);
        btn.setVisibility(View.VISIBLE);
        return btn;
    }
}
