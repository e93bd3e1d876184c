/*
 * Robolectric tests of the main page's mine tab: the user header and avatar, the score block, the
 * rank list with its footer that switches between five rows and the top 30, the admin entry's
 * target for different permissions, and the state after an expired token. mine() signs in, follows
 * to the main page and taps the tab. rows() reads the rank list back through its adapter as
 * strings such as "2 name 86.5分 red", so each test compares whole lists.
 */
package com.ralrano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.gikoomlp.phone.homeinns.R;
import com.ralrano.listeners.OnHeadChangeListener;
import com.ralrano.model.admin.main.MPSSuperPager;
import com.ralrano.model.main.MPSMainPager;
import com.ralrano.model.main.TabMineFragment;
import com.ralrano.model.mobiletask.MPSMobileTaskPager;
import com.ralrano.model.settings.MPSSettingPager;
import com.ralrano.model.settings.MPSUserSettingPager;
import com.ralrano.utils.Preferences;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class MineTest extends AppTestCase {

    @Test
    public void mineTabShowsTheUserTheGeiAndTheRanks() {
        Activity main = mine("zhangsan");
        View v = main.findViewById(R.id.gei_lv);
        // The rank list fills after a reply, so the test waits for five rows first.
        waitFor(() -> rows(main).size() == 5);
        assertEquals("张三", text(v, R.id.tab_mine_username));
        // With no head picture, the avatar is a text view showing the user's name, and the image
        // view is hidden.
        assertEquals("张三", text(v, R.id.tab_mine_icon_tv));
        assertEquals(View.VISIBLE, v.findViewById(R.id.tab_mine_icon_tv).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.tab_mine_icon_headIcon).getVisibility());
        assertEquals("87分", text(v, R.id.tab_mine_gei_score));
        assertEquals("参与人数：8", text(v, R.id.tab_mine_gei_conut));
        assertEquals("我的排名：2", text(v, R.id.tab_mine_gei_rank));
        // five around the user, the user's own row in red
        assertEquals("[1 王五 90.0分, 2 张三 86.5分 red, 3 吴九 81.0分, 4 孙七 78.5分, 5 李四 72.0分]",
                rows(main).toString());

        // the footer toggles between the top 30 (all 8 here) and the five
        tap(main.findViewById(R.id.gei_rank_bottom_layout));
        // Tapping the footer shows all 8 ranks, since there are fewer than 30. The last row is
        // rank 8, and the footer text switches to the collapse label; a second tap returns to five
        // rows.
        assertEquals(8, rows(main).size());
        assertEquals("8 周八 55.0分", rows(main).get(7));
        assertEquals("收起", text(main.findViewById(R.id.gei_lv), R.id.tv_bottom_name));
        tap(main.findViewById(R.id.gei_rank_bottom_layout));
        assertEquals(5, rows(main).size());
        assertEquals("查看前30名", text(main.findViewById(R.id.gei_lv), R.id.tv_bottom_name));

        // the admin entry has moved into the footer; an admin goes to the admin pages
        assertEquals(View.GONE, main.findViewById(R.id.tab_mine_toadmin).getVisibility());
        tap(main.findViewById(R.id.foot_mine_toadmin));
        assertEquals(MPSSuperPager.class.getName(), started(main).getComponent().getClassName());
        tap(main.findViewById(R.id.tab_mine_user_layout));
        assertEquals(MPSUserSettingPager.class.getName(), started(main).getComponent().getClassName());
        tap(main.findViewById(R.id.tab_mine_setting));
        assertEquals(MPSSettingPager.class.getName(), started(main).getComponent().getClassName());

        // a new head picture sent to the listeners replaces the text avatar, an empty one brings it back
        OnHeadChangeListener heads = (OnHeadChangeListener) TabMineFragment.listeners.getListener();
        // The picture URL points at the local backend's port.
        heads.onHeadChanged("http://127.0.0.1:" + backend.port() + "/head.png");
        assertEquals(View.VISIBLE, main.findViewById(R.id.tab_mine_icon_headIcon).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.tab_mine_icon_tv).getVisibility());
        heads.onHeadChanged("");
        assertEquals(View.VISIBLE, main.findViewById(R.id.tab_mine_icon_tv).getVisibility());
    }

    @Test
    public void adminEntryFollowsThePermissions() {
        // only can_plan: the entry leads to the mobile task pages
        Activity main = mine("sunqi");
        waitFor(() -> rows(main).size() == 5);
        // A user ranked 4 gets ranks 2 to 6 with their own row in red. The user ranked 2 above got
        // 1 to 5, because the window can't start before rank 1.
        assertEquals("[2 张三 86.5分, 3 吴九 81.0分, 4 孙七 78.5分 red, 5 李四 72.0分, 6 赵六 65.0分]",
                rows(main).toString());
        assertEquals(View.GONE, main.findViewById(R.id.tab_mine_toadmin).getVisibility());
        tap(main.findViewById(R.id.foot_mine_toadmin));
        assertEquals(MPSMobileTaskPager.class.getName(), started(main).getComponent().getClassName());
        main.finish();

        // neither permission: no entry, neither at the bottom nor in the footer
        Activity plain = mine("zhaoliu");
        assertEquals(View.GONE, plain.findViewById(R.id.tab_mine_toadmin).getVisibility());
        waitFor(() -> rows(plain).size() == 5);
        // The user ranked 6 of 8 gets the window 4 to 8, so the fifth row is rank 8.
        assertEquals("8 周八 55.0分", rows(plain).get(4));
        assertEquals(View.GONE, plain.findViewById(R.id.foot_mine_toadmin).getVisibility());
    }

    @Test
    public void expiredTokenAlertsAndKeepsThePlaceholderRow() {
        Activity login = signIn("zhangsan", "123456");
        // Overwriting the stored token after sign-in makes the next request fail authentication.
        Preferences.putString("token", "expired");
        Activity main = follow(login);
        tap(main.findViewById(R.id.tab_mine_view));
        waitFor(() -> dialog() != null && dialog().isShowing());
        assertEquals("登录已失效，请重新登录", text(dialog().getWindow().getDecorView(), R.id.dialog_message));
        pass(1000);
        // After a second, the list still holds only the placeholder row, which rows() returns as
        // its text.
        assertEquals("[暂无排名数据]", rows(main).toString());
        // In this state the footer's container stays hidden, while the bottom admin entry is
        // visible.
        assertEquals(View.GONE, ((View) main.findViewById(R.id.gei_rank_bottom_layout).getParent()).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.tab_mine_toadmin).getVisibility());
    }

    /** Signs in, follows to the main page and taps the mine tab. */
    private static Activity mine(String user) {
        Activity main = follow(signIn(user, "123456"));
        assertTrue(main instanceof MPSMainPager);
        tap(main.findViewById(R.id.tab_mine_view));
        return main;
    }

    /** The rank rows as the list's adapter draws them: "rank name score" (+ " red"), or the placeholder's text. */
    private static List<String> rows(Activity main) {
        ListView list = (ListView) main.findViewById(R.id.gei_lv);
        ListAdapter a = list.getAdapter();
        List<String> out = new ArrayList<>();
        // Walks adapter positions between the headers and the footers, so only rank or placeholder
        // rows are read.
        for (int i = list.getHeaderViewsCount(); i < a.getCount() - list.getFooterViewsCount(); i++) {
            View row = a.getView(i, null, list);
            // The placeholder row has no name view; it is itself a TextView.
            if (row.findViewById(R.id.tv_name) == null) {
                out.add(((TextView) row).getText().toString());
                continue;
            }
            TextView name = (TextView) row.findViewById(R.id.tv_name);
            // A row is marked " red" when its name is drawn in Color.RED, the colour of the user's
            // own row.
            out.add(text(row, R.id.tv_num) + " " + name.getText() + " " + text(row, R.id.tv_score)
                    + (name.getCurrentTextColor() == Color.RED ? " red" : ""));
        }
        return out;
    }
}
