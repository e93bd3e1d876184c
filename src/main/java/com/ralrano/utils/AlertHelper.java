/*
 * Shows a one-button alert dialog built from string resource ids for the title, message and
 * button, and calls the given listener on the positive button.
 */
package com.ralrano.utils;

import android.content.Context;

import ralrano.core.component.MPSAlert1BDialog;
import ralrano.core.component.MPSAlertInterface;

public class AlertHelper {

    public static void show1BAlert(Context context, int msgRes, MPSAlertInterface.PositiveClickListener listener,
            int btnRes, int titleRes) {
        MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(context);
        builder.setTitle(titleRes);
        builder.setMessage(msgRes);
        builder.setOnPositiveClickListener(btnRes, listener);
        // The dialog is shown at once, and the caller gets no reference to dismiss it.
        builder.create().show();
    }
}
