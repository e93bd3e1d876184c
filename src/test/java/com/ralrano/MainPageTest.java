/*
 * Robolectric tests of the main page reached after sign-in. They cover its five tabs and view
 * pager, the tab badges, the back-key confirm dialog, the daily reminder alarm, push flags that
 * choose the task slot's page, and the tool list's paging, refresh, empty views and clicks. Most
 * tests build the page through main(), which signs in against the local backend and keeps the
 * controller in mMain, so a test can pause and resume that same instance. Pages are looked up by
 * fragment tag, and tab state is read from label colour and badge views. restart swaps the
 * backend's data file, and the list helpers drive scrolling and touch pulls.
 */
package com.ralrano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gikoomlp.phone.homeinns.R;
import com.ralrano.app.MPSApplication;
import com.ralrano.model.admin.create.SuperCreateHtmlSeePager;
import com.ralrano.model.history.MPSHistoryFragment;
import com.ralrano.model.home.MPSHomeSearchPager;
import com.ralrano.model.main.MPSMainPager;
import com.ralrano.model.main.MPSZhiLiaoPager;
import com.ralrano.model.main.TabFindFragment;
import com.ralrano.model.main.TabMineFragment;
import com.ralrano.model.main.TabToolFragment;
import com.ralrano.model.news.MPSNewsFragment;
import com.ralrano.model.task.MPSTaskFragment;
import com.ralrano.model.zhiliao.MPSZhiliaoFragment;
import com.ralrano.utils.Preferences;

import gikoomlp.core.pulltorefresh.library.PullToRefreshListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;

import backend.BackendServer;

import ralrano.core.component.BadgeView;

public class MainPageTest extends AppTestCase {
    /**
     * Tab view ids in pager order, so index i here is also the pager item that tab must select.
     */
    private static final int[] TABS = {R.id.tab_news_view, R.id.tab_task_view, R.id.tab_tool_view, R.id.tab_find_view,
            R.id.tab_mine_view};
    /**
     * Controller of the main page last built by main() or by a test itself; kept so tests can call
     * pause().resume() on the same activity and make it run its resume work again.
     */
    private ActivityController<MPSMainPager> mMain;

    @Test
    public void tabsShowTheirPageAndRaiseTheirIndicator() {
        MPSMainPager main = main("zhangsan");
        ViewPager pager = main.findViewById(R.id.tab_viewpager);
        Class<?>[] pages = {MPSNewsFragment.class, MPSTaskFragment.class, TabToolFragment.class, TabFindFragment.class,
                TabMineFragment.class};
        // Tabs are tapped from last to first, so every tap moves the pager away from where the
        // previous one left it, ending with a move back to item 0.
        for (int i = TABS.length - 1; i >= 0; i--) {
            tap(main.findViewById(TABS[i]));
            assertEquals(i, pager.getCurrentItem());
            // The chosen page counts as the one on screen when its view's left edge equals the
            // pager's current scroll offset.
            assertEquals(pager.getScrollX(), page(main, pages[i]).getView().getLeft());
            for (int t = 0; t < TABS.length; t++) {
                assertEquals(t == i, raised(main.findViewById(TABS[t])));
            }
        }
        // a quarter swipe from news to task fades both tabs and pages
        pager.beginFakeDrag();
        // A drag of a quarter width to the left puts the pager 25% of the way to item 1. The news
        // page should then be at about 0.75 alpha and the task page at 0.25, within 0.05, with
        // neither tab raised mid-swipe.
        pager.fakeDragBy(-pager.getWidth() / 4f);
        assertEquals(0.75f, page(main, MPSNewsFragment.class).getView().getAlpha(), 0.05f);
        assertEquals(0.25f, page(main, MPSTaskFragment.class).getView().getAlpha(), 0.05f);
        assertFalse(raised(main.findViewById(TABS[0])) || raised(main.findViewById(TABS[1])));
        pager.endFakeDrag();
    }

    @Test
    public void badgesFollowTheToolStatusAndTheNewMessages() {
        MPSMainPager main = main("zhangsan"); // 3 new messages, the new tool 12 not clicked yet
        View wenda = main.findViewById(R.id.tab_find_wenda);
        // Badges appear only after network replies, so the test polls until both the tool tab and
        // the find tab's wenda entry show one. The find tab's own badge is then expected to be
        // shown along with wenda's.
        waitFor(() -> badged(main.findViewById(R.id.tab_tool_view)) && badged(wenda));
        assertTrue(badged(main.findViewById(R.id.tab_find_view)));
        assertFalse(badged(main.findViewById(R.id.tab_task_view)));

        tap(wenda);
        // The tap on wenda must start a separate activity whose content container holds the
        // zhiliao fragment.
        Activity zhiliao = follow(main);
        assertTrue(zhiliao instanceof MPSZhiLiaoPager);
        assertTrue(((FragmentActivity) zhiliao).getSupportFragmentManager()
                .findFragmentById(R.id.tab_task_content_container) instanceof MPSZhiliaoFragment);
        tap(main.findViewById(R.id.home_search_img));
        assertEquals(MPSHomeSearchPager.class.getName(), started(main).getComponent().getClassName());

        // A second account builds a fresh main page. Its tool badge proves the replies arrived,
        // and the extra second of pass gives the message check time to run before the find badges
        // are asserted hidden.
        MPSMainPager other = main("zhaoliu"); // no new messages
        waitFor(() -> badged(other.findViewById(R.id.tab_tool_view)));
        pass(1000);
        assertFalse(badged(other.findViewById(R.id.tab_find_wenda)) || badged(other.findViewById(R.id.tab_find_view)));
    }

    @Test
    public void backAsksAndOnlyConfirmCloses() {
        MPSMainPager main = main("zhangsan");
        // Sends key-down events with repeat counts 0 and 1 before the key-up, so a back key held
        // long enough to repeat must still end in the confirm dialog.
        back(main, 0, 1); // held a little
        assertEquals(main.getString(R.string.login_out_message), text(dialog().getWindow().getDecorView(), R.id.dialog_message));
        tapDialog(R.id.dialog_negative_btn);
        assertFalse(main.isFinishing());
        // After cancelling, the page still works: tapping the tool tab selects pager item 2.
        tap(main.findViewById(R.id.tab_tool_view));
        assertEquals(2, ((ViewPager) main.findViewById(R.id.tab_viewpager)).getCurrentItem());
        back(main, 0);
        tapDialog(R.id.dialog_positive_btn);
        assertTrue(main.isFinishing());
    }

    @Test
    public void dailyAlarmIsArmedAndRemindsOnlyWhenOn() throws Exception {
        MPSMainPager main = main("zhangsan");
        // The reminder time is stored as minutes after midnight; 21 * 60 = 1260 is 21:00, written
        // on the first launch.
        assertEquals(21 * 60, Preferences.getInt("my_alarm_id", -1));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertAlarmAt(alarm, 21, 0);
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // Firing the scheduled alarm while reminders are on must post a notification whose text
        // extra is the alarm message. pass(100) lets the broadcast run first.
        alarms.fireAlarm(alarm);
        pass(100);
        assertEquals(main.getString(R.string.alarm_notify_msg),
                shadowOf(nm).getAllNotifications().get(0).extras.getString("android.text"));
        nm.cancelAll();
        // With can_alarm turned off, sending the same pending intent again must post nothing.
        Preferences.putBoolean("can_alarm", false);
        alarm.operation.send();
        pass(100);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());

        // 9 * 60 + 30 = 570 minutes, so a newly built main page must schedule the next alarm at
        // 09:30 rather than at the default time.
        Preferences.putInt("my_alarm_id", 9 * 60 + 30); // a saved time
        Robolectric.buildActivity(MPSMainPager.class).setup();
        assertAlarmAt(alarms.getNextScheduledAlarm(), 9, 30);
    }

    @Test
    public void pushFlagsPutTaskOrHistoryInTheTaskSlot() {
        // The push flags are static fields read when the page starts. With the history flag set,
        // pager item 1 must show the history fragment, titled plain_history.
        MPSMainPager.jpushOpenHistory = true; // the push opens the app afresh
        MPSMainPager main = main("zhangsan");
        ViewPager pager = main.findViewById(R.id.tab_viewpager);
        pass(100);
        assertEquals(1, pager.getCurrentItem());
        assertTrue(raised(main.findViewById(R.id.tab_task_view)));
        assertEquals(pager.getScrollX(), page(main, MPSHistoryFragment.class).getView().getLeft());
        assertEquals(main.getString(R.string.plain_history), text(page(main, MPSHistoryFragment.class).getView(), R.id.plain_title));
        tap(main.findViewById(R.id.tab_mine_view));
        // After moving to the mine tab, setting the task flag and running pause/resume must bring
        // back item 1 with the task fragment. Both flags are expected to be reset to false once
        // used.
        MPSMainPager.jpushOpenTask = true;
        mMain.pause().resume();
        pass(100);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(pager.getScrollX(), page(main, MPSTaskFragment.class).getView().getLeft());
        assertFalse(MPSMainPager.jpushOpenTask || MPSMainPager.jpushOpenHistory);
    }

    @Test
    public void toolListPagesRefreshesAndOpensTheTool() {
        MPSMainPager main = main("zhangsan");
        ListView list = toolList(main);
        tap(main.findViewById(R.id.tab_tool_view));
        // The first page fills 10 rows; rows() leaves out header and footer views.
        waitFor(() -> rows(list) == 10);
        // Adapter position getHeaderViewsCount() is the first tool row.
        View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        assertEquals("排班查询", text(row, R.id.goldfish_title_tv));
        assertEquals("查看本周排班", text(row, R.id.goldfish_content_tv));
        assertEquals(R.drawable.ic_v4_goldfish_tool,
                shadowOf(((ImageView) row.findViewById(R.id.img_tool_icon)).getDrawable()).getCreatedFromResId());
        // the last row in sight loads the next page, until there is none
        scroll(list, 1);
        // Reaching the end requests page 2, which brings the count to 12.
        waitFor(() -> rows(list) == 12);
        // Scrolling up and back down with no next page left must not load more; the item at the
        // last position is then expected to be GONE.
        scroll(list, -1);
        scroll(list, 1);
        assertEquals(View.GONE, list.getAdapter().getView(list.getCount() - 1, null, list).getVisibility());
        // a pull at the top loads the first page again
        scroll(list, -1);
        // The pull reloads page 1 only, so the list drops back to 10 rows.
        pull(list);
        waitFor(() -> rows(list) == 10);

        // the new tool 12 (page 2): its click is posted, the tool opens, the tool badge goes
        assertTrue(badged(main.findViewById(R.id.tab_tool_view)));
        scroll(list, 1);
        waitFor(() -> rows(list) == 12);
        // With a single footer after the rows, getCount() - 2 is the last tool row, tool 12.
        int pos = list.getCount() - 2;
        // performItemClick needs the row's child view, so the adapter position is turned into a
        // child index by subtracting the first visible position.
        list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, pos);
        // The click is posted, so the test waits for the started activity instead of checking at
        // once.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Activity html = follow(main);
        assertTrue(html instanceof SuperCreateHtmlSeePager);
        assertEquals("安全知识", text(html.getWindow().getDecorView(), R.id.plain_title));
        assertEquals("http://tools.example/t12", shadowOf((WebView) html.findViewById(R.id.html_webview)).getLastLoadedUrl());
        // Resuming the page reloads the tool status, after which the badge must disappear because
        // tool 12 has now been clicked.
        mMain.pause().resume();
        waitFor(() -> !badged(main.findViewById(R.id.tab_tool_view)));
    }

    @Test
    public void toolListShowsTheErrorAndTheEmptyView() throws Exception {
        JsonObject data = JsonParser.parseString(Files.readString(Path.of("stubs/backend/data.json"))).getAsJsonObject();
        // Copies data.json with an empty tools array for the company, writes it to a temporary
        // file removed when the JVM exits, and restarts the backend on it.
        data.getAsJsonObject("companies").getAsJsonObject("homeinns").add("tools", new JsonArray());
        Path file = Files.writeString(Files.createTempFile("tools", ".json"), data.toString());
        file.toFile().deleteOnExit();
        restart(file);
        Activity login = signIn("zhangsan", "123456");
        // Stopping the backend after sign-in makes the tool request fail, so the empty view must
        // show the network error text.
        backend.stop(); // no answer
        mMain = Robolectric.buildActivity(MPSMainPager.class, started(login)).setup();
        MPSMainPager main = mMain.get();
        View empty = page(main, TabToolFragment.class).getView().findViewById(R.id.emptyViewDes);
        waitFor(() -> ((TextView) empty).getText().toString().equals(main.getString(R.string.task_network_error)));
        assertTrue(empty.isShown());
        // A restart on the same file plus a new sign-in lets the next pull succeed with no tools,
        // which shows common_no_data instead.
        restart(file); // a company without tools
        signIn("zhangsan", "123456");
        pull(toolList(main));
        waitFor(() -> ((TextView) empty).getText().toString().equals(main.getString(R.string.common_no_data)));
        assertTrue(empty.isShown());
    }

    @Test
    public void toolRowsWithoutAPageAreListedAndOpenNothing() throws Exception {
        MPSMainPager main = main("zhangsan");
        // A tool row whose content has a name and url; the rows with ids 2 and 3 carry no content
        // at all.
        String tool = "{\"id\":1,\"content\":[{\"content\":{\"name\":\"排班查询\",\"url\":\"t1\"}}]}";
        // Stub handler: the page=2 query returns one row (id 3) with no next. Any other request,
        // the click report included, gets the first page, whose next link is built from the
        // current server_url. Both pages report count 3.
        HttpServer server = serve("/homeinns/api/toolkit/tool", ex -> { // the list's two pages, and the click report
            byte[] body = ("page=2".equals(ex.getRequestURI().getQuery()) ? "{\"count\":3,\"results\":[{\"id\":3}]}"
                    : "{\"count\":3,\"next\":\"" + Preferences.getString("server_url", "")
                    + "homeinns/api/toolkit/tool?page=2\",\"results\":["
                    + tool + ",{\"id\":2}]}").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        ListView list = toolList(main);
        tap(main.findViewById(R.id.tab_tool_view));
        // Pause and resume make the tool tab load its list again, now answered by the stub.
        mMain.pause().resume();
        // Three rows means both pages arrived: ids 1 and 2, then 3.
        waitFor(() -> rows(list) == 3);
        // A one-element array so the listener lambda can set the flag.
        boolean[] reported = {false};
        MPSApplication.getRequestQueue().<Object>addRequestFinishedListener(r -> reported[0] |= r.getUrl().endsWith("click/"));
        // Header count + 1 is the second data row, id 2, which has no page. The click must still
        // be reported to a URL ending in click/, yet start no activity.
        int pos = list.getHeaderViewsCount() + 1;
        list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, pos);
        waitFor(() -> reported[0]);
        assertNull(started(main));
        server.stop(0);
    }

    /**
     * Stops the backend and starts a new one on a free port (0) that reads the given file via the
     * backend.data property. The property is cleared afterwards so later starts use the default
     * data, and server_url is pointed at the new port.
     */
    private void restart(Path data) throws Exception {
        backend.stop();
        System.setProperty("backend.data", data.toString());
        backend = BackendServer.start(0);
        System.clearProperty("backend.data");
        Preferences.putString("server_url", "http://127.0.0.1:" + backend.port() + "/");
    }

    private static ListView toolList(FragmentActivity main) {
        // The tool fragment's view holds a pull-to-refresh wrapper; the ListView is its
        // refreshable view.
        View root = page(main, TabToolFragment.class).getView();
        return ((PullToRefreshListView) root.findViewById(R.id.pull_refresh_listview)).getRefreshableView();
    }

    /** Drags the list to its end (1) or its top (-1). */
    private static void scroll(ListView list, int dir) {
        // At most 30 steps of half the list height, stopping early once the list can't move
        // further that way. pass(20) lets scroll listeners and any page load run between steps.
        for (int i = 0; i < 30 && list.canScrollList(dir); i++) {
            list.scrollListBy(dir * list.getHeight() / 2);
            pass(20);
        }
    }

    /** A pull down on the list's refresh view. */
    private static void pull(ListView list) {
        // Touch events go to the list's grandparent, the view that carries the refresh behaviour.
        View ptr = (View) list.getParent().getParent();
        long t = SystemClock.uptimeMillis();
        // Down at y 20, moves to 60 and 400, then up at 400, with 50 ms between events: a
        // 380-pixel drag downward.
        float[] ys = {20, 60, 400, 400};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < ys.length; i++) {
            ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, actions[i], 100, ys[i], 0));
        }
    }

    private static int rows(ListView list) {
        // A ListView's adapter counts header and footer views too, so both are subtracted to leave
        // data rows only.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    private MPSMainPager main(String user) {
        Activity login = signIn(user, "123456");
        mMain = Robolectric.buildActivity(MPSMainPager.class, started(login)).setup();
        return mMain.get();
    }

    private static Fragment page(FragmentActivity a, Class<?> type) {
        // Fragments are tagged with their simple class name; this returns null for a page that
        // isn't added.
        return a.getSupportFragmentManager().findFragmentByTag(type.getSimpleName());
    }

    private static boolean raised(View tab) {
        // A tab's second child is its label, and a tab counts as raised when the label's text
        // colour equals this fixed highlight value.
        return ((TextView) ((ViewGroup) tab).getChildAt(1)).getCurrentTextColor() == 0xFFE8383D;
    }

    /** A visible badge over the view (BadgeView wraps its target in a frame). */
    private static boolean badged(View target) {
        // The badge sits beside the target inside the wrapping frame, so the target's siblings are
        // searched.
        ViewGroup frame = (ViewGroup) target.getParent();
        for (int i = 0; i < frame.getChildCount(); i++) {
            View v = frame.getChildAt(i);
            if (v instanceof BadgeView && v.getVisibility() == View.VISIBLE) return true;
        }
        return false;
    }

    private static void back(Activity a, int... repeats) {
        // Each repeat value becomes one key-down event with that repeat count, followed by a
        // single key-up. pass(100) lets posted work such as the dialog run; with no values only
        // the key-up is sent.
        for (int r : repeats) a.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, r));
        a.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
        pass(100);
    }

    /**
     * Checks that the alarm uses RTC_WAKEUP, that its local hour and minute match, and that it
     * fires within the next 25 hours. For example, if run at 22:00, the next 21:00 is 23 hours
     * ahead.
     */
    private static void assertAlarmAt(ShadowAlarmManager.ScheduledAlarm alarm, int hour, int minute) {
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(hour * 60 + minute, c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE));
        long ahead = alarm.triggerAtTime - System.currentTimeMillis();
        assertTrue(ahead > 0 && ahead <= 25 * 3600_000L);
    }
}
