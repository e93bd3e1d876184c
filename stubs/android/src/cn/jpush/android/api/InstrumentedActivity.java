// Stand-in for the JPush client SDK (not served by any registry): a plain Activity base.
package cn.jpush.android.api;

import android.app.Activity;

public class InstrumentedActivity extends Activity {
}
