/*
 * Robolectric tests of the news list, both as the main page's first tab and as the standalone news
 * activity. They cover the headline pager, paging by the next link, pull refresh, the category
 * dropdown, error and empty views, offline cache, loads that survive pauses, and a rebuilt view.
 * names() keeps only NewsEntity items, so header and footer views drop out of each comparison.
 * frame() climbs from the dropdown button to the root, so the same lookups work in both hosts.
 * restartBackend edits the news array in the backend's data file and restarts it.
 */
package com.ralrano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.gikoomlp.phone.homeinns.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralrano.app.MPSApplication;
import com.ralrano.model.main.MPSMainPager;
import com.ralrano.model.main.MPSNewsPager;
import com.ralrano.model.news.MPSNewsDetailPager;
import com.ralrano.modules.NewsEntity;
import com.ralrano.utils.Preferences;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import backend.BackendServer;

public class NewsTest extends AppTestCase {
    // 全部分类第一页 (15 条) 去掉两条头条后的 13 条
    private static final List<String> FIRST_PAGE = Arrays.asList("服务评分排行", "系统维护公告", "在线考试通知",
            "会员体系升级", "新门店开业", "店长管理能力培训", "绿色酒店倡议", "员工关爱活动", "客房清洁标准更新",
            "春季安全检查通知", "前台服务礼仪课程", "酒店业数字化趋势", "三月新员工入职培训");

    @Test
    public void newsTabShowsHeadlinesPagesRefreshAndDetail() {
        Activity main = follow(signIn("zhangsan", "123456"));
        assertTrue(main instanceof MPSMainPager);
        // Inside the main page's tab, the title bar's back button is hidden.
        View root = frame(main);
        assertEquals(View.GONE, root.findViewById(R.id.task_title_left_back_btn).getVisibility());
        ListView lv = list(root);
        waitFor(() -> names(lv).size() > 0);
        assertEquals(FIRST_PAGE, names(lv));

        // 头条: 最新的头条在前, 每 5 秒换一条, 标题栏跟着换
        ViewPager pager = (ViewPager) root.findViewById(R.id.header_view_pager);
        // Three headlines are shown; the pager turns every 5 seconds, so after pass(5000) it is on
        // item 1.
        assertEquals(3, pager.getAdapter().getCount());
        assertHeadline(root, "旅游旺季客流预测", "行业资讯", "2", "0");
        pass(5000);
        assertEquals(1, pager.getCurrentItem());
        assertHeadline(root, "季度优秀员工表彰", "公司新闻", "4", "4");

        // 翻到底按 next 加载下一页: 其中的头条 (新版培训平台上线) 不重复; 没有 next 时不再请求
        List<String> urls = new CopyOnWriteArrayList<>();
        // Records only requests tagged MPSNewsFragment, so urls lists the news loads in the order
        // they finish.
        MPSApplication.getRequestQueue().addRequestFinishedListener(r -> {
            if ("MPSNewsFragment".equals(r.getTag())) urls.add(r.getUrl());
        });
        // Selecting the last position loads page 2. The count goes from 13 to 14 because page 2's
        // headline item is not shown a second time.
        lv.setSelection(lv.getCount() - 1);
        waitFor(() -> names(lv).size() == 14);
        assertEquals("年会筹备启动", names(lv).get(13));
        assertTrue(urls.get(0).endsWith("page=2"));
        lv.setSelection(0);
        pass(100);
        lv.setSelection(lv.getCount() - 1);
        pass(100);

        // 下拉刷新回到第一页
        lv.setSelection(0);
        pass(100);
        pull(root.findViewById(R.id.pull_refresh_listview));
        waitFor(() -> names(lv).size() == 13);
        // Exactly three tagged requests must have finished by now, the third being the first-page
        // request with an empty category and count 15.
        assertEquals(3, urls.size());
        assertTrue(urls.get(2).endsWith("category=&count=15"));

        // 点头条栏的标题行不打开页面; 点一条新闻打开详情
        pass(600);
        // Position 1 lies inside the headline header, so clicking it must start nothing. Position
        // getHeaderViewsCount() is the first news item, id 16.
        lv.performItemClick(null, 1, 0);
        assertNull(started(main));
        pass(600);
        lv.performItemClick(null, lv.getHeaderViewsCount(), 0);
        Activity detail = follow(main);
        assertTrue(detail instanceof MPSNewsDetailPager);
        assertEquals(16, detail.getIntent().getIntExtra("news_id", 0));
        waitFor(() -> text(detail.getWindow().getDecorView(), R.id.news_detail_title).equals("服务评分排行"));
        assertEquals("本月各门店服务评分已公布，请查看排行。", text(detail.getWindow().getDecorView(), R.id.news_detail_content));
    }

    @Test
    public void categoriesFromTheTitleAndTheErrorView() {
        signIn("zhangsan", "123456");
        MPSNewsPager page = open(MPSNewsPager.class, null);
        View root = frame(page);
        ListView lv = list(root);
        waitFor(() -> names(lv).size() > 0);
        View pullView = root.findViewById(R.id.pull_refresh_listview);
        ListView categories = categories(root);

        // Opening the dropdown shows the category list and, after 500 ms, the news list is nearly
        // transparent. Closing it restores full alpha.
        tap(root.findViewById(R.id.news_title_dropdown_btn));
        pass(500);
        assertEquals(View.VISIBLE, categories.getVisibility());
        assertTrue(pullView.getAlpha() < 0.1f);
        assertEquals(5, categories.getCount());
        // Category items are JSONObjects, and position 0 is the all-news entry.
        assertEquals("全部", ((JSONObject) categories.getItemAtPosition(0)).optString("name"));
        assertEquals("活动公告", ((JSONObject) categories.getItemAtPosition(4)).optString("name"));
        tap(root.findViewById(R.id.news_title_dropdown_btn));
        pass(300);
        assertEquals(View.GONE, categories.getVisibility());
        assertEquals(1f, pullView.getAlpha(), 0.01f);
        tap(root.findViewById(R.id.news_title_dropdown_btn));
        pass(500);

        // 选一个分类: 没有头条栏, 该分类的头条新闻也在列表里
        categories.performItemClick(null, 3, 3);
        pass(300);
        assertEquals(View.GONE, categories.getVisibility());
        assertEquals(1f, pullView.getAlpha(), 0.01f);
        assertEquals("行业资讯", text(root, R.id.news_title_dropdown_btn));
        waitFor(() -> names(lv).size() == 5);
        assertEquals(Arrays.asList("服务评分排行", "会员体系升级", "绿色酒店倡议", "旅游旺季客流预测", "酒店业数字化趋势"), names(lv));
        assertEquals(1, lv.getHeaderViewsCount());

        // 没有新闻的分类
        tap(root.findViewById(R.id.news_title_dropdown_btn));
        // Position 4 has no news, so the empty text shows without its icon.
        categories.performItemClick(null, 4, 4);
        waitFor(() -> names(lv).isEmpty());
        assertEquals("该分类下暂无新闻", text(root, R.id.emptyViewDes));
        assertEquals(View.GONE, root.findViewById(R.id.emptyViewIcon).getVisibility());

        // 服务器不可达时下拉刷新: 错误视图
        backend.stop();
        pull(pullView);
        waitFor(() -> text(root, R.id.emptyViewDes).equals("网络异常，请下拉刷新重试"));
        assertEquals(View.VISIBLE, root.findViewById(R.id.emptyViewIcon).getVisibility());

        // 返回按钮带动画关闭
        tap(root.findViewById(R.id.task_title_left_back_btn));
        assertTrue(page.isFinishing());
        assertEquals(R.anim.v4_anim_right_out_3s, shadowOf(page).getPendingTransitionExitAnimationResourceId());
    }

    @Test
    public void withoutNetworkTheLastNewsShowFromTheCache() {
        signIn("zhangsan", "123456");
        ActivityController<MPSNewsPager> first = Robolectric.buildActivity(MPSNewsPager.class).setup();
        ListView lv = list(frame(first.get()));
        waitFor(() -> names(lv).size() > 0);
        // The back key also finishes the page with the same exit animation. The activity is then
        // destroyed, so the next page starts fresh and has to read from the cache.
        first.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        first.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(first.get().isFinishing());
        assertEquals(R.anim.v4_anim_right_out_3s, shadowOf(first.get()).getPendingTransitionExitAnimationResourceId());
        first.pause().stop().destroy();

        backend.stop();
        // Both the backend and the reported network are down, so everything shown must come from
        // what the first page stored.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        MPSNewsPager page = open(MPSNewsPager.class, null);
        View root = frame(page);
        ListView list = list(root);
        assertEquals(FIRST_PAGE, names(list));
        assertHeadline(root, "旅游旺季客流预测", "行业资讯", "2", "0");
        // A second later the list is unchanged: being offline does not clear the cached items.
        pass(1000);
        assertEquals(FIRST_PAGE, names(list));

        // 离线时分类也来自缓存; 选回"全部"直接显示缓存
        ListView categories = categories(root);
        assertEquals(5, categories.getCount());
        tap(root.findViewById(R.id.news_title_dropdown_btn));
        // Category 2 has nothing cached and shows the network error. Choosing all-news again shows
        // the cache at once, with both headers back.
        categories.performItemClick(null, 2, 2);
        waitFor(() -> text(root, R.id.emptyViewDes).equals("网络异常，请下拉刷新重试"));
        tap(root.findViewById(R.id.news_title_dropdown_btn));
        categories.performItemClick(null, 0, 0);
        assertEquals(FIRST_PAGE, names(list));
        assertEquals(2, list.getHeaderViewsCount());
    }

    @Test
    public void withoutAnyNewsTheEmptyTextShows() throws Exception {
        // Clearing the news array gives a backend with no news: the empty text appears, with one
        // header and no icon.
        restartBackend(news -> news.asList().clear());
        View root = frame(open(MPSNewsPager.class, null));
        waitFor(() -> text(root, R.id.emptyViewDes).equals("暂无新闻"));
        assertEquals(1, list(root).getHeaderViewsCount());
        assertFalse(root.findViewById(R.id.emptyViewIcon).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aPullOrALeaveWhileTheNewsLoadDoesNotStopThem() {
        signIn("zhangsan", "123456");
        ActivityController<MPSNewsPager> page = Robolectric.buildActivity(MPSNewsPager.class).setup();
        View root = frame(page.get());
        View pullView = root.findViewById(R.id.pull_refresh_listview);
        ListView lv = list(root);
        waitFor(() -> names(lv).size() > 0);

        // 服务器作答前 (持有它的锁): 翻到底加载下一页, 回顶部下拉 (被忽略), 离开页面; 回来后下一页照样来
        synchronized (backend) {
            lv.setSelection(lv.getCount() - 1);
            pass(100);
            lv.setSelection(0);
            pass(100);
            pull(pullView);
            page.pause();
        }
        page.resume();
        waitFor(() -> names(lv).size() == 14);

        // 下拉刷新途中离开, 回来后刷新完成
        synchronized (backend) {
            pull(pullView);
            page.pause();
        }
        page.resume();
        waitFor(() -> names(lv).size() == 13);
    }

    @Test
    public void aRefreshWithFewerHeadlinesMovesThePagerToTheLast() throws Exception {
        signIn("zhangsan", "123456");
        View root = frame(open(MPSNewsPager.class, null));
        waitFor(() -> names(list(root)).size() > 0);
        ViewPager pager = (ViewPager) root.findViewById(R.id.header_view_pager);
        // Two 5-second turns bring the pager to item 2, the third headline.
        pass(10000);
        assertEquals(2, pager.getCurrentItem());

        // 第三条头条 (新版培训平台上线) 不再是头条, 下拉刷新
        restartBackend(news -> news.get(0).getAsJsonObject().addProperty("headliner", false));
        // After the refresh only 2 headlines remain, so item 2 no longer exists and the pager must
        // move to the last index, 1.
        pull(root.findViewById(R.id.pull_refresh_listview));
        waitFor(() -> pager.getAdapter().getCount() == 2);
        assertEquals(1, pager.getCurrentItem());
        assertHeadline(root, "季度优秀员工表彰", "公司新闻", "4", "4");
    }

    @Test
    public void theNewsShowAgainWhenTheirViewIsMadeAgain() {
        signIn("zhangsan", "123456");
        MPSNewsPager page = open(MPSNewsPager.class, null);
        waitFor(() -> names(list(frame(page))).size() > 0);

        // 片段被取下又放回 (分页容器换页时这样做): 视图重建, 片段还是原来的
        FragmentManager fm = page.getSupportFragmentManager();
        Fragment news = fm.findFragmentById(R.id.tab_task_content_container);
        // executePendingTransactions after each commit makes the detach finish before the attach
        // and rebuilds the view at once. The new list must show the same first page with both
        // headers.
        fm.beginTransaction().detach(news).commit();
        fm.executePendingTransactions();
        fm.beginTransaction().attach(news).commit();
        fm.executePendingTransactions();
        ListView lv = list(frame(page));
        waitFor(() -> names(lv).size() > 0);
        assertEquals(FIRST_PAGE, names(lv));
        assertEquals(2, lv.getHeaderViewsCount());
    }

    /** Starts the backend again on data.json with its news edited, and signs in there. */
    private void restartBackend(Consumer<JsonArray> news) throws Exception {
        JsonObject data = JsonParser.parseString(Files.readString(Path.of("stubs/backend/data.json"))).getAsJsonObject();
        news.accept(data.getAsJsonObject("companies").getAsJsonObject("homeinns").getAsJsonArray("news"));
        Path file = Files.createTempFile("news", ".json");
        Files.writeString(file, data.toString());
        // The property is set only around start, and the temporary file is deleted as soon as
        // start returns, so the data must be read during start.
        backend.stop();
        System.setProperty("backend.data", file.toString());
        try {
            backend = BackendServer.start(0);
        } finally {
            System.clearProperty("backend.data");
            Files.delete(file);
        }
        Preferences.putString("server_url", "http://127.0.0.1:" + backend.port() + "/");
        // A new backend needs a new sign-in before any news request.
        signIn("zhangsan", "123456");
    }

    private static void assertHeadline(View root, String title, String label, String comments, String praises) {
        assertEquals(title, text(root, R.id.header_title));
        assertEquals(label, text(root, R.id.header_label));
        assertEquals(comments, text(root, R.id.header_browse_count));
        assertEquals(praises, text(root, R.id.header_praise_count));
    }

    private static View frame(Activity page) {
        // Both hosts place the dropdown button two levels below the news root view.
        return (View) page.findViewById(R.id.news_title_dropdown_btn).getParent().getParent();
    }

    private static ListView list(View root) {
        return (ListView) root.findViewById(android.R.id.list);
    }

    private static ListView categories(View root) {
        // The category ListView is the first child of the first child of contain_layout.
        return (ListView) ((ViewGroup) ((ViewGroup) root.findViewById(R.id.contain_layout)).getChildAt(0)).getChildAt(0);
    }

    private static List<String> names(ListView lv) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < lv.getCount(); i++) {
            // Headers, footers and any non-news items are skipped, leaving only the news titles in
            // list order.
            if (lv.getItemAtPosition(i) instanceof NewsEntity) {
                out.add(((NewsEntity) lv.getItemAtPosition(i)).getName());
            }
        }
        return out;
    }

    /** A pull down from the top of the list, as a finger makes it. */
    private static void pull(View v) {
        long t = SystemClock.uptimeMillis();
        // Down at y 10, moves to 200 and 400, then up at 400, 50 ms apart: a 390-pixel drag
        // starting near the top.
        float[] ys = {10, 200, 400, 400};
        for (int i = 0; i < 4; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 3 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, action, 100, ys[i], 0));
        }
    }
}
