/*
 * Builds an AppMsg from a string resource, resolved through the activity's getText, in the given
 * style.
 */
package ralrano.core.appmsg;

import android.app.Activity;

public class MsgHelper {

    public static AppMsg createSimpleMsg(Activity activity, int resId, AppMsg.Style style) {
        return new AppMsg(activity, activity.getText(resId), style);
    }
}
