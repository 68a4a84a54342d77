/*
 * Runs member-area flows of the app under Robolectric: favourites, footprints, messages, push
 * notices, connectivity reloads, points and money history, and point transfers. Each test seeds
 * rows into server.data, logs in through the UI, taps views by id, and waits for lists, labels or
 * alerts to change. It then checks both what the screen shows and what the server tables now hold.
 * The private helpers find views and rows, fake scroll and drag gestures, and catch alerts. Paging
 * tests share one pattern: reach the end of a list, report an extra idle scroll, then assert an
 * exact row count, so that a page requested twice would show up as surplus rows.
 */
package com.fenvibex.yilu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import cn.jpush.android.api.JPushInterface;
import com.fenvibex.yilu.activity.CollectActivity;
import com.fenvibex.yilu.activity.DyIntegralActivity;
import com.fenvibex.yilu.activity.FootprintsActivity;
import com.fenvibex.yilu.activity.MainActivity;
import com.fenvibex.yilu.activity.MessageActivity;
import com.fenvibex.yilu.activity.OrderDetailActivity;
import com.fenvibex.yilu.activity.OutIntegralActivity;
import com.fenvibex.yilu.activity.SettingActivity;
import com.fenvibex.yilu.activity.UseIntegralActivity;
import com.fenvibex.yilu.adapter.GoodsAdapter;
import com.fenvibex.yilu.base.AppStorage;
import com.fenvibex.yilu.base.BaseActivity;
import com.fenvibex.yilu.view.ListDoubleGoodsView;
import com.fenvibex.yilu.view.ListHomeDoubleView;
import com.fenvibex.yilu.view.MessageView;
import com.fenvibex.yilu.view.SecondView;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import shopserver.Data;

/**
 * Every test logs in as member 1001 (mobile 13800000001) except the push test, which uses 1003.
 * The expected counts below add the seeded rows to the rows each member already has in the server
 * data.
 */
public class MemberTest extends AppTestBase {

    /** Starts the app and logs in through the home shortcut that needs a login. */
    private MainActivity loggedIn(String mobile) {
        // Launching the main screen comes first because the shortcut used below lives on its home
        // page, which only appears once its content has loaded.
        MainActivity main = launch();
        View home = main.getWindow().getDecorView();
        waitUntil(() -> find(home, SecondView.class) != null);
        // Tapping this shortcut while logged out starts the login screen, so waitStarted must see
        // that start before login is driven.
        find(home, SecondView.class).findViewById(R.id.btn_spare4).performClick();
        waitStarted(main);
        back(main, login(main, mobile, "123456"));
        return main;
    }

    /**
     * The cast is checked by type.isInstance before the return, so the unchecked warning is
     * harmless here.
     */
    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View v, Class<T> type) {
        // Depth-first search that returns the first matching view which is itself VISIBLE. A
        // hidden match does not stop the search: if it is a ViewGroup, its children are still
        // searched. Visibility of ancestors is never checked.
        if (type.isInstance(v) && v.getVisibility() == View.VISIBLE) return (T) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        return null;
    }

    private static void waitStarted(Activity a) {
        // Polls until the activity has queued a start intent. peek leaves the intent in place, so
        // a later next() or getNextStartedActivity can still take it.
        waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
    }

    private static List<java.util.HashMap<String, String>> goods(ListView list) {
        // Lists with paging carry a footer, so getAdapter() returns a HeaderViewListAdapter. The
        // backing GoodsAdapter's items are read from inside it, which counts data rows and never
        // the footer.
        return ((GoodsAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).items;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> msg(ListView list, int i) {
        // Reads through the outer adapter, so index i counts any header views. The message lists
        // here are read at index 0 as their first row.
        return (Map<String, String>) list.getAdapter().getItem(i);
    }

    private static int rows(ListView list) {
        // Counts only the wrapped adapter's rows. A loading footer therefore never adds to the
        // total.
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    /** Scrolls a list to its end and lets it settle, as a fling does. */
    private static void scrollToEnd(ListView list) {
        // getCount() includes footer views, so this selects the footer itself. Idling the main
        // looper lets the list lay out at its end before the scroll callback runs.
        list.setSelection(list.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric does not animate a fling, so the list's own scroll listener is fetched by
        // reflection and told the scroll went idle. That is what triggers the next-page request.
        AbsListView.OnScrollListener l = ReflectionHelpers.getField(list, "mOnScrollListener");
        l.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /** The list's scroll state changes once more before the page asked for has come, as when a fling ends. */
    private static void scrollAgain(ListView list) {
        // A second idle report while the first page request is still outstanding. The exact counts
        // asserted afterwards fail if this report requests the page again.
        AbsListView.OnScrollListener l = ReflectionHelpers.getField(list, "mOnScrollListener");
        l.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /** Lets answers still on their way arrive and run. */
    /** A finger dragging the list's rows up by dy pixels. */
    private static void drag(ListView list, int dy) {
        // Ten ACTION_MOVE events step up by dy/10 each, 10 ms apart, starting 5 px above the
        // bottom. With dy 200 the finger moves 20 px per step and ends 200 px higher, at t+110 ms.
        long t = SystemClock.uptimeMillis();
        int x = list.getWidth() / 2, y = list.getHeight() - 5;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x, y - dy * i / 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x, y - dy, 0));
    }

    /**
     * Sets the text directly; no key events are sent.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Waits for the next alert; server errors show at most one per 2 s, so that clock is reset. */
    private static String nextAlert(Runnable action) {
        // The previous dialog is kept so the wait ends only when a different dialog appears, not
        // on one left over from an earlier step.
        clearMessageClock();
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        action.run();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return alert();
    }

    private static void press(int button) {
        // Idling after the click lets any work the button's listener posts run before the test
        // checks its result.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Map<String, Object> member(String id) {
        // Returns the live row from the members table, so changing it with put changes what the
        // server returns on later requests.
        return server.data.find("members", "member_id", id);
    }

    @Test
    public void favouriteFromGoodsDetailThenListDeleteAndOpen() {
        MainActivity main = launch();
        // The push SDK class records which page last resumed. This checks the main screen reported
        // itself on launch.
        assertEquals(MainActivity.class.getName(), ReflectionHelpers.getStaticField(JPushInterface.class, "resumedPage"));
        waitUntil(() -> find(main.getWindow().getDecorView(), ListHomeDoubleView.class) != null);
        find(main.getWindow().getDecorView(), ListHomeDoubleView.class).findViewById(R.id.left_view_parent).performClick();
        OrderDetailActivity detail = next(main);
        String goodsId = detail.getIntent().getStringExtra("id");
        // The first favourite tap is made while logged out and only opens login. The tap after
        // logging in is the one that reaches the server.
        detail.findViewById(R.id.btn_favorite1).performClick();
        waitStarted(detail);
        back(detail, login(detail, "13800000001", "123456"));
        detail.findViewById(R.id.btn_favorite1).performClick();
        waitUntil(() -> server.data.find("favorites", "goods_id", goodsId) != null);
        back(main, close(detail));

        main.findViewById(R.id.tab_my).performClick();
        main.findViewById(R.id.tap_collect).performClick();
        CollectActivity collect = next(main);
        ListView list = collect.findViewById(R.id.list_view);
        // Two favourites are expected: the one just added plus one the member already had.
        waitUntil(() -> goods(list).size() == 2);
        ListDoubleGoodsView row = find(list, ListDoubleGoodsView.class);
        // Each ListDoubleGoodsView shows two goods side by side, and texts() gives its labels
        // joined with newlines.
        assertTrue(texts(row).contains("纯棉T恤\n59.00\n"));
        // delete2 removes the right-hand goods of the row. Here that is goods 121, which the check
        // against the favourites table below confirms.
        row.findViewById(R.id.delete2).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> goods(list).size() == 1);
        assertEquals(null, server.data.find("favorites", "goods_id", "121"));
        // With one favourite left the same row view is reused, and its right half is hidden rather
        // than removed.
        assertEquals(View.INVISIBLE, row.findViewById(R.id.right_view_parent).getVisibility());
        find(list, ListDoubleGoodsView.class).findViewById(R.id.left_view_parent).performClick();
        OrderDetailActivity opened = next(collect);
        assertEquals(goodsId, opened.getIntent().getStringExtra("id"));
    }

    @Test
    public void footprintsListTheGoodsOpenedBefore() {
        MainActivity main = loggedIn("13800000001");
        main.findViewById(R.id.tab_home).performClick();
        waitUntil(() -> find(main.getWindow().getDecorView(), ListHomeDoubleView.class) != null);
        find(main.getWindow().getDecorView(), ListHomeDoubleView.class).findViewById(R.id.left_view_parent).performClick();
        OrderDetailActivity detail = next(main);
        String goodsId = detail.getIntent().getStringExtra("id");
        // Opening a goods page records a footprint on the server; the test waits for that row
        // before going on.
        waitUntil(() -> server.data.find("footprints", "goods_id", goodsId) != null);
        back(main, close(detail));

        main.findViewById(R.id.tab_my).performClick();
        main.findViewById(R.id.tap_foot).performClick();
        FootprintsActivity foot = next(main);
        ListView list = foot.findViewById(R.id.list_view);
        waitUntil(() -> goods(list).size() == 1);
        assertEquals(goodsId, goods(list).get(0).get("id"));
        find(list, ListDoubleGoodsView.class).findViewById(R.id.left_view_parent).performClick();
        OrderDetailActivity again = next(foot);
        assertEquals(goodsId, again.getIntent().getStringExtra("id"));
        back(foot, close(again));
        // deleting the last row leaves an empty list, here and on the stand-in
        find(list, ListDoubleGoodsView.class).findViewById(R.id.delete1).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> goods(list).isEmpty());
        // The server must hold no footprints for member 1001 afterwards, not just the screen.
        assertTrue(server.data.select("footprints", "member_id", "1001").isEmpty());
    }

    @Test
    public void favouritesPageToTheEndAndAnEmptyListSaysSo() throws Exception {
        // Eleven favourites are seeded for goods 101 to 111. With the member's existing one that
        // makes 12: a first page of 10 and a second of 2.
        for (int g = 101; g <= 111; g++)
            server.data.table("favorites").add(Data.map("id", server.data.nextId("favorites"), "member_id", "1001", "goods_id", "" + g, "dateline", "2024-06-01 10:" + g % 100));
        MainActivity main = loggedIn("13800000001");
        main.findViewById(R.id.tab_my).performClick();
        main.findViewById(R.id.tap_collect).performClick();
        CollectActivity collect = next(main);
        ListView list = collect.findViewById(R.id.list_view);
        waitUntil(() -> goods(list).size() == 10);
        // While more pages may follow, the list carries one footer; it is removed once a short
        // page arrives.
        assertEquals(1, list.getFooterViewsCount());
        scrollToEnd(list);
        scrollAgain(list);
        // Waiting for at least 12 and then asserting exactly 12 after awaitReplies catches a
        // duplicate page that arrives late.
        waitUntil(() -> goods(list).size() >= 12);
        awaitReplies();
        assertEquals(12, goods(list).size());
        assertEquals(0, list.getFooterViewsCount());
        back(main, close(collect));

        main.findViewById(R.id.tap_foot).performClick();
        FootprintsActivity foot = next(main);
        // An empty footprints list shows the tips label instead of rows.
        waitUntil(() -> foot.findViewById(R.id.lab_tips).getVisibility() == View.VISIBLE);
        assertEquals(0, goods(foot.findViewById(R.id.list_view)).size());
    }

    @Test
    public void footprintsAndMoneyHistoryLoadEachPageOnce() throws Exception {
        // Eleven footprints give pages of 10 and 1. The ten money-log rows plus the member's
        // existing two give 10 and 2.
        for (int g = 101; g <= 111; g++)
            server.data.table("footprints").add(Data.map("id", server.data.nextId("footprints"), "member_id", "1001", "goods_id", "" + g, "dateline", "2024-06-01 10:" + g % 100));
        // Dates cycle through days 1 to 9, so two rows share a day; the test depends only on the
        // counts.
        for (int i = 0; i < 10; i++)
            server.data.table("money_log").add(Data.map("logid", "" + (9100 + i), "member_id", "1001", "reason", "返利" + i, "change_money", "+1.00", "addtime", "2024-06-0" + (i % 9 + 1) + " 09:00:00"));
        MainActivity main = loggedIn("13800000001");
        main.findViewById(R.id.tab_my).performClick();
        main.findViewById(R.id.tap_foot).performClick();
        FootprintsActivity foot = next(main);
        ListView list = foot.findViewById(R.id.list_view);
        waitUntil(() -> goods(list).size() == 10);
        scrollToEnd(list);
        scrollAgain(list);
        waitUntil(() -> goods(list).size() >= 11);
        awaitReplies();
        assertEquals(11, goods(list).size());
        back(main, close(foot));

        main.findViewById(R.id.tap_historicalpoints).performClick();
        DyIntegralActivity dy = next(main);
        ListView money = dy.findViewById(R.id.list_view);
        waitUntil(() -> rows(money) == 10);
        scrollToEnd(money);
        scrollAgain(money);
        waitUntil(() -> rows(money) >= 12);
        awaitReplies();
        assertEquals(12, rows(money));
    }

    /**
     * The message screen is reached through settings, which are opened from the My tab.
     */
    private MessageActivity openMessages(MainActivity main) {
        main.findViewById(R.id.tab_my).performClick();
        main.findViewById(R.id.btn_setting).performClick();
        SettingActivity setting = next(main);
        setting.findViewById(R.id.ggxx).performClick();
        return next(setting);
    }

    @Test
    public void messagesAreMarkedReadPageAndOpenTheirPages() throws Exception {
        // Ten system messages are seeded unread. With the three already stored, the full list is
        // 13 rows: pages of 10 and 3.
        for (int i = 0; i < 10; i++)
            server.data.table("messages").add(Data.map("msg_id", "" + (100 + i), "member_id", "1001", "kind", "sys", "from_username", "系统消息",
                    "subject", "通知" + i, "content", "", "dateline", "2024-01-0" + (i % 9 + 1) + " 09:00:00", "readed", "0"));
        MessageActivity messages = openMessages(loggedIn("13800000001"));
        ListView list = messages.findViewById(R.id.list_view);
        waitUntil(() -> rows(list) == 10);
        // Opening the list marks every one of the member's messages read on the server, not just
        // those shown.
        waitUntil(() -> server.data.select("messages", "member_id", "1001").stream().allMatch(m -> "1".equals(m.get("readed"))));
        // The first row is a stored message, not a seeded one, because the seeded ones have empty
        // content.
        assertEquals("订单已发货", msg(list, 0).get("content"));
        // 会员消息 is tapped and the list dragged before its page comes, then 系统公告 again
        messages.findViewById(R.id.btn_list2).performClick();
        drag(list, 200);
        messages.findViewById(R.id.btn_list1).performClick();
        waitUntil(() -> rows(list) >= 10);
        awaitReplies();
        assertEquals(10, rows(list));
        assertEquals("订单已发货", msg(list, 0).get("content"));
        scrollToEnd(list);
        scrollAgain(list);
        waitUntil(() -> rows(list) >= 13);
        awaitReplies();
        assertEquals(13, rows(list));
        assertEquals(0, list.getFooterViewsCount());

        // The second tab holds two rows. Returning to the first tab reloads it from page one, so a
        // single scroll to the end then reaches all 13.
        messages.findViewById(R.id.btn_list2).performClick();
        waitUntil(() -> rows(list) == 2);
        assertEquals("欢迎光临", msg(list, 0).get("content"));
        messages.findViewById(R.id.btn_list1).performClick();
        waitUntil(() -> rows(list) == 10);
        scrollToEnd(list);
        waitUntil(() -> rows(list) == 13);

        // Scrolling back to the top makes the first MessageView the first visible match for find.
        list.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        find(list, MessageView.class).performClick();
        String url = shadowOf(messages).getNextStartedActivity().getStringExtra("url");
        // The first row's detail link is built with its msg_id, 3.
        assertTrue(url, url.endsWith("func=member_get_sysmsg_details&msg_id=3"));
    }

    @Test
    public void pushIsStoredLightsHomeAndOpensItsPage() {
        MainActivity main = loggedIn("13800000003");
        // Logging in sets the push alias to the member id, 1003, and adds it to the tags.
        assertEquals("1003", JPushInterface.getAlias());
        assertTrue(JPushInterface.getTags().contains("1003"));

        Intent push = new Intent(JPushInterface.ACTION_NOTIFICATION_RECEIVED);
        push.putExtra(JPushInterface.EXTRA_NOTIFICATION_ID, 7);
        push.putExtra(JPushInterface.EXTRA_ALERT, "纯棉T恤上新");
        // The extra JSON's url field carries a goods id. When the notice is opened, it becomes the
        // id of the goods page, 121, asserted below.
        push.putExtra(JPushInterface.EXTRA_EXTRA, "{\"url\":\"121\"}");
        main.sendBroadcast(push);
        shadowOf(Looper.getMainLooper()).idle();
        // Receiving a push stores a flag in the app's settings rather than changing the screen at
        // once.
        assertEquals("true", AppStorage.getSetting("havanewpushmessage", main));
        // the home page shows it when it next loads, e.g. on the next start
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        View home = again.getWindow().getDecorView();
        waitUntil(() -> find(home, SecondView.class) != null
                && find(home, SecondView.class).findViewById(R.id.tabitemhomeviewimage3).getVisibility() == View.VISIBLE);

        // The same intent with the opened action starts the goods page for the id in its extras.
        push.setAction(JPushInterface.ACTION_NOTIFICATION_OPENED);
        again.sendBroadcast(push);
        shadowOf(Looper.getMainLooper()).idle();
        OrderDetailActivity detail = next(again);
        assertEquals("121", detail.getIntent().getStringExtra("id"));
        back(again, close(detail));

        MessageActivity messages = openMessages(again);
        ListView list = messages.findViewById(R.id.list_view);
        // The third message tab lists stored pushes. Viewing it resets the stored flag to "false".
        messages.findViewById(R.id.btn_list3).performClick();
        waitUntil(() -> rows(list) == 1);
        assertTrue(texts(list).contains("纯棉T恤上新"));
        assertEquals("false", AppStorage.getSetting("havanewpushmessage", main));
        find(list, MessageView.class).performClick();
        assertEquals("121", shadowOf(messages).getNextStartedActivity().getStringExtra("id"));
    }

    @Test
    public void goingOnlineReloadsTheTabsWhenShown() {
        MainActivity main = loggedIn("13800000001");
        main.findViewById(R.id.tab_my).performClick();
        TextView point = main.findViewById(R.id.lab_point);
        // The My tab first shows the seeded 5000 points. The server row is then changed directly,
        // so only a reload can show 4000.
        waitUntil(() -> "5000".equals(point.getText().toString()));
        member("1001").put("point", "4000");
        Intent net = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        net.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        main.sendBroadcast(net);
        shadowOf(Looper.getMainLooper()).idle();
        // After the My tab has loaded, its reload flag reads false, and going offline leaves it
        // so.
        assertFalse(AppStorage.getMy(main));
        net.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        main.sendBroadcast(net);
        shadowOf(Looper.getMainLooper()).idle();
        // Regaining the network sets the reload flag of all five tabs.
        assertTrue(AppStorage.getMy(main) && AppStorage.getHome(main) && AppStorage.getOrder(main) && AppStorage.getCar(main) && AppStorage.getSort(main));
        main.findViewById(R.id.tab_home).performClick();
        // Showing the My tab again makes it reload; the new value proves the request was made. Its
        // flag is cleared afterwards.
        main.findViewById(R.id.tab_my).performClick();
        waitUntil(() -> "4000".equals(point.getText().toString()));
        assertFalse(AppStorage.getMy(main));
    }

    @Test
    public void pointsAndMoneyHistory() {
        MainActivity main = loggedIn("13800000001");
        main.findViewById(R.id.tab_my).performClick();
        waitUntil(() -> "5000".equals(((TextView) main.findViewById(R.id.lab_point)).getText().toString()));
        main.findViewById(R.id.usejf).performClick();
        UseIntegralActivity use = next(main);
        ListView log = use.findViewById(R.id.list_view);
        // Five point-log rows fill less than a page of 10, so no footer is added.
        waitUntil(() -> rows(log) == 5);
        assertEquals("5000", ((TextView) use.findViewById(R.id.lab_point)).getText().toString());
        assertEquals("200", ((TextView) use.findViewById(R.id.lab_redpoint)).getText().toString());
        assertEquals(0, log.getFooterViewsCount());
        assertTrue(texts(log).contains("推荐奖励\n"));
        back(main, close(use));

        main.findViewById(R.id.tap_historicalpoints).performClick();
        DyIntegralActivity dy = next(main);
        ListView money = dy.findViewById(R.id.list_view);
        // The member has two money-log rows.
        waitUntil(() -> rows(money) == 2);
        assertTrue(texts(money).contains("分享商品奖励\n"));
        assertTrue(texts(money).contains("+50.00\n"));
    }

    @Test
    public void pointsLogAsksForTheNextPageOnceWhileItLoads() {
        // Eight more point-log rows on top of the member's five give 13: pages of 10 and 3.
        for (int i = 0; i < 8; i++)
            server.data.table("point_log").add(Data.map("logid", String.valueOf(9200 + i), "member_id", "1001", "reason", "签到奖励",
                    "operator", "系统", "remark", "", "change_point", "+1", "point_type", "point", "addtime", "2024-03-0" + (i + 1) + " 09:00:00"));
        MainActivity main = loggedIn("13800000001");
        main.findViewById(R.id.tab_my).performClick();
        main.findViewById(R.id.usejf).performClick();
        UseIntegralActivity use = next(main);
        ListView log = use.findViewById(R.id.list_view);
        waitUntil(() -> rows(log) == 10);
        // A fling reports several scroll states before the next page is back.
        scrollToEnd(log);
        AbsListView.OnScrollListener l = ReflectionHelpers.getField(log, "mOnScrollListener");
        // A second idle report, as in scrollAgain. The exact 13 after awaitReplies shows the next
        // page was requested only once.
        l.onScrollStateChanged(log, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        awaitReplies();
        assertEquals(13, rows(log));
        assertEquals(0, log.getFooterViewsCount());
    }

    private OutIntegralActivity openTransfer(MainActivity main) {
        main.findViewById(R.id.tab_my).performClick();
        main.findViewById(R.id.tap_outintegral).performClick();
        return next(main);
    }

    /**
     * Fills step one of the transfer form: recipient mobile, amount, and the amount repeated for
     * confirmation.
     */
    private static void stepOne(OutIntegralActivity out, String mobile, String amount, String again) {
        type(out, R.id.txt_username, mobile);
        type(out, R.id.txt_value, amount);
        type(out, R.id.txt_value_sure, again);
    }

    @Test
    public void transferPointsToAMember() {
        OutIntegralActivity out = openTransfer(loggedIn("13800000001"));
        stepOne(out, "13800000002", "150", "150");
        TextView account = out.findViewById(R.id.tag_account);
        // Entering the recipient's mobile looks the account up, and its name is shown before the
        // transfer goes on.
        waitUntil(() -> account.getText().toString().contains("鹿城小馆老板"));
        // type_view2 picks the a_point balance. Checked below: 200 - 150 = 50 for the payer, 0 +
        // 150 = 150 for the recipient, and point stays 5000.
        out.findViewById(R.id.type_view2).performClick();
        type(out, R.id.txt_bz, "午餐");
        out.findViewById(R.id.btn_sure).performClick();
        // The first confirm tap only moves to step two, showing linear2. The code row stays hidden
        // because 150 does not exceed 1000.
        waitUntil(() -> out.findViewById(R.id.linear2).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, out.findViewById(R.id.rela_code).getVisibility());
        type(out, R.id.txt_psd, "654321");
        assertEquals("转出成功", nextAlert(() -> out.findViewById(R.id.btn_sure).performClick()));
        assertEquals("50", member("1001").get("a_point"));
        assertEquals("150", member("1002").get("a_point"));
        assertEquals("5000", member("1001").get("point"));
        press(DialogInterface.BUTTON_POSITIVE);
        // Dismissing the alert closes the transfer screen.
        assertTrue(out.isFinishing());
    }

    @Test
    public void transferRulesAmountsPasswordBalanceAndSmsCode() {
        OutIntegralActivity out = openTransfer(loggedIn("13800000001"));
        View sure = out.findViewById(R.id.btn_sure);
        stepOne(out, "13800000002", "0", "0");
        // A zero amount is refused before any step change, and the button stays usable for another
        // try.
        assertEquals("请输入正确的积分数", nextAlert(sure::performClick));
        assertTrue(sure.isClickable());
        stepOne(out, "13800000002", "300", "30");
        assertEquals("两次输入的积分不一致", nextAlert(sure::performClick));
        // Mismatched amounts also keep the form on step one.
        assertEquals(View.VISIBLE, out.findViewById(R.id.linear1).getVisibility());

        // beyond the a_point balance of 200 (no SMS code at or below 1000)
        stepOne(out, "13800000002", "300", "300");
        out.findViewById(R.id.type_view2).performClick();
        sure.performClick();
        waitUntil(() -> out.findViewById(R.id.linear2).getVisibility() == View.VISIBLE);
        type(out, R.id.txt_psd, "000000");
        // A wrong second password is reported before the balance check. Only with the right one
        // does the 200 a_point limit show.
        assertEquals("二级密码错误", nextAlert(sure::performClick));
        assertTrue(sure.isClickable());
        type(out, R.id.txt_psd, "654321");
        assertEquals("积分不足，当前可用200", nextAlert(sure::performClick));
        assertEquals("200", member("1001").get("a_point"));
        assertEquals("0", member("1002").get("a_point"));
        // Neither balance changed after the refusals; the screen is then closed by its own back
        // method.
        out.BackActivity();

        // above 1000 an SMS code is asked for and checked
        MainActivity main = (MainActivity) BaseActivity.AllBaseActivity.get(0);
        back(main, out);
        OutIntegralActivity big = openTransfer(main);
        stepOne(big, "13800000002", "1500", "1500");
        big.findViewById(R.id.btn_sure).performClick();
        waitUntil(() -> big.findViewById(R.id.linear2).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, big.findViewById(R.id.rela_code).getVisibility());
        type(big, R.id.txt_psd, "654321");
        assertEquals("请输入验证码", nextAlert(() -> big.findViewById(R.id.btn_sure).performClick()));
        type(big, R.id.txt_code, "000000");
        assertEquals("验证码错误", nextAlert(() -> big.findViewById(R.id.btn_sure).performClick()));
        big.findViewById(R.id.txt_get_code).performClick();
        // Tapping get-code starts a countdown on the button, and endCountdown finishes it. The
        // test then waits for the code sent to the payer's own mobile.
        endCountdown(big.findViewById(R.id.txt_get_code));
        waitUntil(() -> server.data.find("sms", "mobile", "13800000001") != null);
        type(big, R.id.txt_code, (String) server.data.find("sms", "mobile", "13800000001").get("code"));
        assertEquals("转出成功", nextAlert(() -> big.findViewById(R.id.btn_sure).performClick()));
        // Without type_view2 the transfer draws on point: 5000 - 1500 = 3500 for the payer, and
        // the recipient's point goes from 0 to 1500.
        assertEquals("3500", member("1001").get("point"));
        assertEquals("1500", member("1002").get("point"));
    }
}
