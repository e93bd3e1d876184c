/*
 * Drives the task-publishing page, SuperCreateMobileTaskPager, end to end under Robolectric and
 * checks the JSON body that the backend field records for each publish. Some tests reach the page
 * through the app (sign in, Mine tab, admin entry). The rest use createPage, which builds the
 * activity directly and keeps its controller in mPage so a test can pause and resume it. Sub-pages
 * that the host starts for a result run through pick: it builds the started activity from the
 * host's own intent, lets a lambda act in it, then hands its result back to the host. sendTo and
 * sendToAll chain pick through the chooser window and the member picker.
 */
package com.ralrano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.gikoomlp.phone.homeinns.R;
import com.google.gson.JsonParser;
import com.ralrano.model.admin.create.SuperCreateAddMemberPager;
import com.ralrano.model.admin.create.SuperCreateAddTypePager;
import com.ralrano.model.admin.create.SuperCreateMobileTaskPager;
import com.ralrano.model.autotask.SuperCreateSelectWindow3;
import com.ralrano.model.autotask.SuperUserConditionsFilterPager;
import com.ralrano.utils.Preferences;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

import ralrano.core.component.MPSCustom2BDialog;

public class PublishTaskTest extends AppTestCase {
    /**
     * Set only by createPage, so a test that drives the lifecycle through it must build its page
     * that way.
     */
    private ActivityController<SuperCreateMobileTaskPager> mPage;

    @Test
    public void plannerPublishesATaskToMembersFromTheMineTab() {
        Activity main = follow(signIn("zhangsan", "123456"));
        tap(main.findViewById(R.id.tab_mine_view));
        // The admin entry may not be visible right after the tab switch, so the test polls for it
        // instead of tapping at once.
        waitFor(() -> main.findViewById(R.id.foot_mine_toadmin).getVisibility() == View.VISIBLE);
        tap(main.findViewById(R.id.foot_mine_toadmin));
        Activity admin = follow(main);
        tap(admin.findViewById(R.id.start_create_task_btn));
        Activity host = follow(admin);
        assertTrue(host instanceof SuperCreateMobileTaskPager);
        ((EditText) host.findViewById(R.id.super_content_edit)).setText("请于周五前完成消防培训");
        // Both steps live in one activity: the description comes first, then title and recipients,
        // and next and the left title-bar button switch between them.
        tap(host.findViewById(R.id.super_content_next_btn));
        assertTrue(host.findViewById(R.id.create_title_edit).isShown());
        assertEquals(View.GONE, host.findViewById(R.id.titlebar_right_btn).getVisibility());
        tap(host.findViewById(R.id.titlebar_left_btn));
        assertTrue(host.findViewById(R.id.super_content_edit).isShown());
        assertFalse(host.findViewById(R.id.create_title_edit).isShown());
        tap(host.findViewById(R.id.super_content_next_btn));

        title(host).append("消防培训");
        // With a title but no recipients, publish stays disabled; it turns on only once the member
        // picker has returned a choice.
        assertFalse(publish(host).isEnabled());
        sendTo(host, R.id.select_members_btn);
        pick(host, SuperCreateAddMemberPager.class, p -> {
            ListView list = members(p);
            assertEquals("前厅部（3人）", list.getItemAtPosition(0));
            assertEquals("王五", list.getItemAtPosition(5));
            // Rows 0, 5 and 6 are one group and two people; the host sums them up as 2人,1个群组, and
            // the published body carries groups:[1] and users:[3,4].
            for (int i : new int[] {0, 5, 6}) {
                list.performItemClick(null, i, i);
            }
            tap(p.findViewById(R.id.super_confirm_btn));
        });
        assertEquals("2人,1个群组", text(host, R.id.create_sendto));
        assertTrue(publish(host).isEnabled());

        tap(host.findViewById(R.id.create_type_btn));
        pick(host, SuperCreateAddTypePager.class, p -> {
            ListView list = (ListView) p.findViewById(R.id.super_list);
            waitFor(() -> list.getCount() == 3);
            // Row 1 appears as 培训任务 and later yields category:2 in the body, so the row index is
            // not the category id.
            list.performItemClick(null, 1, 1);
        });
        assertEquals("培训任务", text(host, R.id.create_type));

        // deadline: today + 7 by default, then a day picked in the calendar dialog
        assertEquals(day(7), text(host, R.id.create_deadline));
        tap(host.findViewById(R.id.create_deadline_btn));
        String deadline = pickDayInTheCalendar();
        assertEquals(deadline, text(host, R.id.create_deadline));

        tap(publish(host));
        waitFor(() -> backend.publishedTasks().size() == 1);
        // expired_time is the picked day with 23:59:59 added, and user_search is sent empty
        // because no conditions were chosen.
        assertTask("{name:'消防培训',expired_time:'" + deadline + " 23:59:59',category:2,user_search:{},groups:[1],"
                + "users:[3,4],content:{type:'mobiletask',description:'请于周五前完成消防培训'}}");
        waitFor(() -> "任务发布成功".equals(dialogMessage()));
        tapDialog(R.id.dialog_positive_btn);
        // Confirming the success dialog must finish the page with RESULT_OK, which is how its
        // opener learns the task went out.
        assertTrue(host.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(host).getResultCode());
    }

    @Test
    public void sendToAllMembersOrByConditions() {
        // createPage types no description, which is why this body has description:''.
        Activity host = createPage(new Intent());
        title(host).append("安全检查");
        sendToAll(host);
        assertEquals("全部人员", text(host, R.id.create_sendto));
        // the picker reopens with everyone checked; unchecking one ends select-all
        sendTo(host, R.id.select_members_btn);
        pick(host, SuperCreateAddMemberPager.class, p -> {
            ListView list = members(p);
            // The picker opens with all 11 rows checked after select-all; unchecking row 10 leaves
            // 10 rows, counted as 7 people and 3 groups.
            assertEquals(11, list.getCheckedItemCount());
            list.performItemClick(null, 10, 10);
            assertFalse(((CheckBox) p.findViewById(R.id.member_select_all)).isChecked());
            tap(p.findViewById(R.id.super_confirm_btn));
        });
        assertEquals("7人,3个群组", text(host, R.id.create_sendto));
        // reopened, the picker checks what was chosen; going back keeps it
        sendTo(host, R.id.select_members_btn);
        pick(host, SuperCreateAddMemberPager.class, p -> {
            ListView list = members(p);
            assertEquals(10, list.getCheckedItemCount());
            assertFalse(list.isItemChecked(10));
            // Leaving the picker through its back button must not change the host's choice.
            tap(p.findViewById(R.id.plain_title_back));
        });
        assertEquals("7人,3个群组", text(host, R.id.create_sendto));

        sendTo(host, R.id.select_conditions_btn);
        pick(host, SuperUserConditionsFilterPager.class, p -> {
            LinearLayout box = (LinearLayout) p.findViewById(R.id.conditions_container);
            // The condition rows load asynchronously, so the test waits for all 8 before tapping
            // rows 1 and 5, which give department d1 and position p1.
            waitFor(() -> box.getChildCount() == 8);
            tap(box.getChildAt(1));
            tap(box.getChildAt(5));
            tap(p.findViewById(R.id.conditions_confirm_btn));
        });
        assertEquals("已选择发送条件", text(host, R.id.create_sendto));
        tap(publish(host));
        waitFor(() -> backend.publishedTasks().size() == 1);
        // A condition choice replaces the member choice: the body has an auto block and no users,
        // groups or send_to_all.
        assertTask("{name:'安全检查',expired_time:'" + day(7) + " 23:59:59',content:{type:'mobiletask',description:''},"
                + "auto:{auto_search_conditions:{department:['d1'],position:['p1']},description:'部门：运营部；职位：店长',"
                + "is_change_conditions:false}}");
    }

    @Test
    public void titleLimitAndPublishButton() {
        Activity host = createPage(new Intent());
        EditText title = title(host);
        // The tip shows how much of the 32-unit limit is left; the 40 CJK characters appended next
        // are cut to 32.
        assertEquals("32", text(host, R.id.create_title_tip));
        title.append("一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十");
        assertEquals(32, title.length());
        assertEquals("0", text(host, R.id.create_title_tip));
        title.setText("");
        title.append("a".repeat(66));
        // Latin letters weigh less than CJK ones: 66 letters are cut to 65 and leave 0, while
        // "ab中" leaves 30.
        assertEquals(65, title.length());
        assertEquals("0", text(host, R.id.create_title_tip));
        title.setText("");
        title.append("ab中");
        assertEquals("30", text(host, R.id.create_title_tip));
        assertFalse(publish(host).isEnabled());

        sendToAll(host);
        assertTrue(publish(host).isEnabled());
        title.setText("");
        assertFalse(publish(host).isEnabled());
        // A title made only of spaces gets past the empty check on the button but is turned down
        // with a toast when tapped.
        title.append("  ");
        tap(publish(host));
        assertEquals("任务标题不能为空", toast());
        // Time is let pass before counting, so a request sent by mistake would already have
        // reached the backend.
        pass(1000);
        assertEquals(0, backend.publishedTasks().size());
    }

    @Test
    public void refusedAndFailedPublishing() throws Exception {
        Activity host = createPage(new Intent());
        title(host).append("月度盘点");
        sendToAll(host);
        // The server_url preference is saved first so that it can be written back before the
        // retry.
        String server = Preferences.getString("server_url", "");
        HttpServer refusing = refusingServer(400);
        tap(publish(host));
        waitFor(() -> "创建失败".equals(dialogMessage()));
        // A 400 answer brings a one-button 创建失败 dialog with no retry, and confirming it leaves the
        // page open.
        assertEquals(View.GONE, dialog().findViewById(R.id.dialog_negative_btn).getVisibility());
        tapDialog(R.id.dialog_positive_btn);
        assertFalse(host.isFinishing());

        // no answer at all: a retry is offered, and it sends the data built the first time
        refusing.stop(0);
        tap(publish(host));
        waitFor(() -> "任务发布失败".equals(dialogMessage()));
        // Writing the saved server_url back is what lets the retry reach the backend; the title
        // edit after it must not show up in the retried body.
        Preferences.putString("server_url", server);
        title(host).setText("改过的标题");
        tapDialog(R.id.dialog_positive_btn);
        waitFor(() -> backend.publishedTasks().size() == 1);
        // Select-all is sent as send_to_all:true, not as lists of users and groups.
        assertTask("{name:'月度盘点',expired_time:'" + day(7) + " 23:59:59',send_to_all:true,"
                + "content:{type:'mobiletask',description:''}}");
        waitFor(() -> "任务发布成功".equals(dialogMessage()));
    }

    @Test
    public void resentTaskCanBeGivenUp() {
        // With is_resend the left button is hidden, and the right button asks before abandoning;
        // only the positive answer finishes the page.
        Activity host = createPage(new Intent().putExtra("is_resend", true));
        assertEquals(View.INVISIBLE, host.findViewById(R.id.titlebar_left_btn).getVisibility());
        tap(host.findViewById(R.id.titlebar_right_btn));
        assertEquals("确定放弃发布此任务吗？", dialogMessage());
        tapDialog(R.id.dialog_negative_btn);
        assertFalse(host.isFinishing());
        tap(host.findViewById(R.id.titlebar_right_btn));
        tapDialog(R.id.dialog_positive_btn);
        assertTrue(host.isFinishing());
    }

    @Test
    public void anAnswerThatComesWhileThePageIsAwayIsShownOnReturn() throws Exception {
        Activity host = createPage(new Intent());
        title(host).append("交接班检查");
        sendToAll(host);
        CountDownLatch asked = new CountDownLatch(1), answer = new CountDownLatch(1);
        // The handler counts down asked when the request arrives and then blocks on answer, so the
        // test decides when the 500 goes out: after the page has been stopped.
        HttpServer slow = serve("/", ex -> {
            asked.countDown();
            try {
                answer.await();
            } catch (InterruptedException e) {
                // HttpHandler.handle may throw only IOException, so the interruption is wrapped in
                // one.
                throw new IOException(e);
            }
            ex.sendResponseHeaders(500, -1);
            ex.close();
        });
        tap(publish(host));
        waitFor(() -> asked.getCount() == 0);
        // Pause then stop is the order for leaving a page, and start then resume brings it back;
        // the failure dialog must appear only after that return.
        mPage.pause().stop();
        answer.countDown();
        mPage.start().resume();
        waitFor(() -> "任务发布失败".equals(dialogMessage()));
        slow.stop(0);
    }

    /** Signs in, opens the publishing page as the admin entry does and goes on to its second page. */
    private Activity createPage(Intent intent) {
        signIn("zhangsan", "123456");
        // setClass fills in the component on the caller's intent, so callers pass only extras such
        // as is_resend; setup() runs create, start and resume.
        mPage = Robolectric.buildActivity(SuperCreateMobileTaskPager.class,
                intent.setClass(RuntimeEnvironment.getApplication(), SuperCreateMobileTaskPager.class)).setup();
        Activity host = mPage.get();
        // Next is tapped with an empty description, which every task built this way carries.
        tap(host.findViewById(R.id.super_content_next_btn));
        return host;
    }

    /** In the calendar dialog: next month, the day in the third row, fifth column; returns it. */
    private static String pickDayInTheCalendar() {
        // The dialog opens after the tap, so the test waits until it is a showing
        // MPSCustom2BDialog and then lets its layout settle.
        waitFor(() -> dialog() instanceof MPSCustom2BDialog && dialog().isShowing());
        pass(500);
        View calendar = dialog().findViewById(R.id.calendar_view);
        // The month arrow and the month pager are framework-internal views with no public R.id, so
        // their ids are looked up by name among the system resources.
        tap(calendar.findViewById(Resources.getSystem().getIdentifier("next", "id", "android")));
        // 60 rounds of 20 ms, drawing each time, give the page scroll about 1.2 s to finish.
        for (int i = 0; i < 60; i++) { // the month pages scroll as frames are drawn
            pass(20);
            calendar.draw(new Canvas());
        }
        ViewGroup months = (ViewGroup) calendar.findViewById(
                Resources.getSystem().getIdentifier("day_picker_view_pager", "id", "android"));
        for (int i = 0; i < months.getChildCount(); i++) {
            View month = months.getChildAt(i);
            // Only the page scrolled into view has its left edge at the pager's scrollX; the
            // off-screen months get no touch.
            if (month.getLeft() == months.getScrollX()) {
                long t = SystemClock.uptimeMillis();
                // Down and up share one point and are 50 ms apart, a tap rather than a long press.
                month.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 173, 198, 0));
                month.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 173, 198, 0));
            }
        }
        tapDialog(R.id.dialog_positive_btn);
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, 1);
        c.set(Calendar.DAY_OF_MONTH, 1);
        // The date counts from the 1st of next month: the grid cell in row 3, column 5 lies 2*7+4
        // cells from its row start, minus the 1st's column. With Sunday first and the 1st on a
        // Wednesday, the column is (4-1+7)%7=3, so 18-3=15 days are added, giving the 16th. This
        // takes it that the dialog starts weeks on the default locale's first day.
        c.add(Calendar.DAY_OF_MONTH, 14 + 4 - (c.get(Calendar.DAY_OF_WEEK) - c.getFirstDayOfWeek() + 7) % 7);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(c.getTime());
    }

    private static void sendTo(Activity host, int choice) {
        tap(host.findViewById(R.id.create_sendto_btn));
        // The chooser only reports which button was tapped; the host then starts the matching
        // picker, which the caller must run with its own pick.
        pick(host, SuperCreateSelectWindow3.class, w -> tap(w.findViewById(choice)));
    }

    private static void sendToAll(Activity host) {
        sendTo(host, R.id.select_members_btn);
        pick(host, SuperCreateAddMemberPager.class, p -> {
            // The returned list is not needed; the call only waits for all 11 rows to load so that
            // select-all acts on a full list.
            members(p);
            tap(p.findViewById(R.id.member_select_all));
            tap(p.findViewById(R.id.super_confirm_btn));
        });
    }

    /** Opens the page the host started for a result, lets the user act in it and hands its result back. */
    private static <T extends Activity> void pick(Activity host, Class<T> page, Consumer<T> act) {
        Intent request = started(host);
        // Checking the component makes a test fail at once if the host opened a different page
        // than expected.
        assertEquals(page.getName(), request.getComponent().getClassName());
        // Building the picker from the host's own intent passes on its extras, which is how a
        // reopened picker shows the earlier selection.
        T picker = Robolectric.buildActivity(page, request).setup().get();
        act.accept(picker);
        // act must leave the picker finishing, as confirm and back do; receiveResult then delivers
        // its result code and data to the host for the original request.
        assertTrue(picker.isFinishing());
        shadowOf(host).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    private static ListView members(Activity picker) {
        ListView list = (ListView) picker.findViewById(R.id.super_list);
        // Callers rely on the full member list of 11 rows having loaded before they index into it.
        waitFor(() -> list.getCount() == 11);
        return list;
    }

    private void assertTask(String expected) {
        // JsonParser parses leniently, so the expected text may use single quotes and bare keys;
        // JsonElement equality ignores key order. Only the first published task is compared.
        assertEquals(JsonParser.parseString(expected), JsonParser.parseString(backend.publishedTasks().get(0)));
    }

    private static EditText title(Activity host) {
        return (EditText) host.findViewById(R.id.create_title_edit);
    }

    private static View publish(Activity host) {
        return host.findViewById(R.id.create_push_btn);
    }

    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    private static String dialogMessage() {
        // Yields null while no dialog is showing, so waitFor checks written as
        // "text".equals(dialogMessage()) just stay false.
        return dialog() == null || !dialog().isShowing() ? null : text(dialog().getWindow().getDecorView(), R.id.dialog_message);
    }

    private static String day(int days) {
        // days * 86400000L is done in long, and the result is a yyyy-MM-dd date in the default
        // time zone; day(7) is the page's default deadline.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(System.currentTimeMillis() + days * 86400000L);
    }
}
