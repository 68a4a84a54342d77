/*
 * Robolectric tests that drive the member's order screens against the test server and check both
 * the views and the rows the server keeps in server.data. Most tests log in through the Me tab and
 * then open either the Orders tab or an AllOrderActivity entry. They find rows by order id, tap
 * row buttons, wait for the alert or status text, and then read the orders, members, refunds and
 * evaluations tables. The main field holds the activity from the last login, and the helpers that
 * open screens from it rely on it. Some state is static and outlives a test: Gallery.paths feeds
 * the fake photo provider, and the tests also read or change ImageSelectView.allimage,
 * ImageGroupActivity.maxSelectCount and Default.ScreenWidth.
 */
package com.fenvibex.yilu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import com.fenvibex.yilu.ImageSelect.ImageGroupActivity;
import com.fenvibex.yilu.activity.AllOrderActivity;
import com.fenvibex.yilu.activity.EvaluationActivity;
import com.fenvibex.yilu.activity.LogisticsActivity;
import com.fenvibex.yilu.activity.LookOrderActivity;
import com.fenvibex.yilu.activity.MainActivity;
import com.fenvibex.yilu.activity.PreviewActivity;
import com.fenvibex.yilu.activity.ServiceActivity;
import com.fenvibex.yilu.activity.ShopActivity;
import com.fenvibex.yilu.base.Default;
import com.fenvibex.yilu.view.AllOrderView;
import com.fenvibex.yilu.view.ImageSelectView;
import com.fenvibex.yilu.view.ServiceView;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

public class OrdersTest extends AppTestBase {
    /**
     * Set by loggedIn, directly or through ordersTab. entry and the activity checks read it, so
     * each test logs in before using them.
     */
    MainActivity main;

    @Test
    public void ordersTabPaysAnUnpaidOrder() {
        ListView list = ordersTab();
        // These are adapter ids in list order. Eight seeded orders match the eight that
        // ordersTab() waits for.
        assertEquals("[100001, 100008, 100002, 100003, 100007, 100004, 100005, 100006]", ids(list).toString());
        View row = shown(list, "100001");
        assertEquals("等待付款", text(row, R.id.lab_status));
        // Paying with points changes two things in server.data: the order's status and the
        // member's point balance.
        row.findViewById(R.id.btn_paynow).performClick();
        waitUntil(() -> "支付完成".equals(alert()));
        assertEquals("readyship", order("100001").get("statustext"));
        assertEquals("4961", server.data.find("members", "member_id", "1001").get("point"));
        // The same row view is checked again, so the row must update itself after the payment
        // reply rather than wait for a reload.
        assertEquals("待发货", text(row, R.id.lab_status));
        assertEquals(View.GONE, row.findViewById(R.id.btn_paynow).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.btn_confirmreceipt).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.lab_orderover).getVisibility());
        assertEquals("待发货", text(row, R.id.lab_orderover));
    }

    @Test
    public void ordersTabRefreshKeepsOneLoadingFooter() {
        // The 12 clones plus the 8 seeded orders make 20, so the tab first shows a page of 10 with
        // one footer for loading more.
        moreOrders(12);
        ListView list = ordersTab(10);
        assertEquals(1, list.getFooterViewsCount());
        SwipeRefreshLayout srl = (SwipeRefreshLayout) list.getParent();
        // A refresh reloads page one, and it must not add a second footer on top of the one
        // already there.
        refresh(srl);
        waitUntil(() -> !srl.isRefreshing());
        assertEquals(10, ids(list).size());
        assertEquals(1, list.getFooterViewsCount());
    }

    @Test
    public void ordersTabRefreshWhileTheNextPageLoadsShowsTheFirstPage() {
        moreOrders(12);
        ListView list = ordersTab(10);
        List<String> first = ids(list);
        SwipeRefreshLayout srl = (SwipeRefreshLayout) list.getParent();
        // Reaching the end starts the request for page two. The refresh below is sent while that
        // request is still pending.
        scrollToEnd(list);
        refresh(srl);
        waitUntil(() -> !srl.isRefreshing());
        // A late reply for page two must not be appended to the refreshed first page.
        assertEquals(first, ids(list));
        scrollToEnd(list);
        // 20 orders make exactly two pages of 10, so the next load brings the list to all of them.
        waitUntil(() -> ids(list).size() == 20);
    }

    @Test
    public void scrolledOrderRowsListOnlyTheirOwnGoods() throws InterruptedException {
        ListView list = ordersTab();
        shown(list, "100001");
        // Scrolled to the end before the goods of the rows bound first have arrived.
        for (int i = 0; i < 20; i++) list.scrollListBy(200);
        waitUntil(() -> goodsRows(list).equals(goodsOrdered(list)));
        // Any reply still pending for a row bound earlier has time to arrive. Running the main
        // looper then lets it land before the final check.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(goodsOrdered(list), goodsRows(list));
    }

    @Test
    public void meTabEntriesListOrdersByStatusAndPage() {
        main = loggedIn();
        // Each pair is a Me-tab entry's view id and the ids it must list. 100007 is in both the
        // to-be-shipped and the after-sales lists.
        String[][] entries = {{"tap_pendingpayment", "[100001]"}, {"tap_tobeshipped", "[100008, 100002, 100007]"},
                {"tap_inbound", "[100003]"}, {"tap_tobeevaluated", "[100004]"}, {"tap_tobecolse", "[100007]"}};
        for (String[] e : entries) {
            AllOrderActivity all = entry(e[0]);
            ListView list = all.findViewById(R.id.list_view);
            waitUntil(() -> !ids(list).isEmpty());
            assertEquals(e[0], e[1], ids(list).toString());
            back(main, close(all));
        }
        // This adds clones of unpaid 100001 with ids 200001 to 200012. The assertions below show
        // the clones sorted with 200012 first and 200001 last.
        for (int i = 0; i < 12; i++) {
            Map<String, Object> o = new java.util.LinkedHashMap<>(order("100001"));
            o.put("order_id", String.valueOf(200001 + i));
            o.put("createtime", "2024-04-01 10:" + (10 + i) + ":00");
            server.data.table("orders").add(o);
        }
        AllOrderActivity all = entry("all_order");
        ListView list = all.findViewById(R.id.list_view);
        waitUntil(() -> ids(list).size() == 10);
        // This is the unpaid tab. 100001 plus 12 clones make 13, so the first page holds 10, and
        // the second position is the newest clone.
        all.findViewById(R.id.btn_list_allorder2).performClick();
        waitUntil(() -> ids(list).size() == 10 && ids(list).get(1).equals("200012"));
        assertEquals(1, list.getFooterViewsCount());
        scrollToEnd(list);
        // The second page adds the remaining 3. With nothing left to load, the footer goes away.
        waitUntil(() -> ids(list).size() == 13);
        assertEquals("200001", ids(list).get(12));
        assertEquals(0, list.getFooterViewsCount());
        shown(list, "200001").findViewById(R.id.btn_paynow).performClick();
        waitUntil(() -> "支付完成".equals(alert()));
        assertEquals("readyship", order("200001").get("statustext"));
        // A paid order no longer belongs in the unpaid tab, so it leaves the list.
        assertFalse(ids(list).contains("200001"));
    }

    @Test
    public void aTabTappedWhileAnotherLoadsAndARecycledRowShowTheirOwnOrders() throws Exception {
        main = loggedIn();
        AllOrderActivity all = entry("all_order");
        ListView list = all.findViewById(R.id.list_view);
        waitUntil(() -> ids(list).size() == 8);
        // 待发货 is still loading when 待付款 is tapped
        all.findViewById(R.id.btn_list_allorder3).performClick();
        all.findViewById(R.id.btn_list_allorder2).performClick();
        waitUntil(() -> !ids(list).isEmpty());
        assertEquals("[100001]", ids(list).toString());

        // a row of 100001 (two goods) is recycled for 100008 (one) before its goods are added
        all.findViewById(R.id.btn_list_allorder1).performClick();
        waitUntil(() -> ids(list).size() == 8);
        // A row is built for 100001, which has two goods, and then passed as the convertView for
        // 100008, which has one.
        View row = list.getAdapter().getView(ids(list).indexOf("100001"), null, list);
        list.getAdapter().getView(ids(list).indexOf("100008"), row, list);
        ViewGroup goods = row.findViewById(R.id.list_control);
        waitUntil(() -> goods.getChildCount() > 0);
        // The sleep and the always-true wait give a late goods reply for 100001 time to land. The
        // recycled row must still show only 100008's single goods row.
        Thread.sleep(300);
        waitUntil(() -> true);
        assertEquals(1, goods.getChildCount());
        assertEquals("100008", text(row, R.id.lab_orderid));
    }

    @Test
    public void eachStatusOffersItsOwnActions() {
        // Each entry is an order id followed by the texts of its visible actions, taken in the
        // order of the id array in actions.
        String expected = "100001=取消订单,立即付款|100008=客服,申请售后,待发货|100002=客服,申请售后,待发货|100003=客服,申请售后,确认收货|"
                + "100007=客服,售后中,待发货|100004=客服,评价,隐藏订单|100005=客服,隐藏订单|100006=客服,隐藏订单,已关闭|";
        ListView tab = ordersTab();
        assertEquals(expected, actions(tab));
        AllOrderActivity all = entry("all_order");
        ListView list = all.findViewById(R.id.list_view);
        waitUntil(() -> ids(list).size() == 8);
        // Both the Orders tab and the All Orders screen must offer the same actions for each
        // status.
        assertEquals(expected, actions(list));
    }

    @Test
    public void ordersTabCancelsConfirmsHidesAndCallsTheShop() {
        ListView list = ordersTab();
        // This row comes from the adapter and is not attached to the list. The waits below read
        // its own views as they update.
        View unpaid = row(list, "100001");
        unpaid.findViewById(R.id.left_button).performClick();
        confirm("确定要关闭该订单吗？");
        waitUntil(() -> "已关闭".equals(text(unpaid, R.id.lab_status)));
        assertEquals("已关闭", text(unpaid, R.id.lab_orderover));
        assertEquals("died", order("100001").get("statustext"));
        unpaid.findViewById(R.id.btn_hide).performClick();
        confirm("确定隐藏该订单吗？");
        waitUntil(() -> "已隐藏".equals(alert()));
        assertEquals("1", order("100001").get("hidden"));
        // Hiding the order also drops it from the tab's list.
        assertFalse(ids(list).contains("100001"));

        // shown is called again after each action because the list may rebind its rows.
        shown(list, "100003").findViewById(R.id.btn_confirmreceipt).performClick();
        confirm("确定已收到货物吗？");
        waitUntil(() -> "已完成".equals(text(shown(list, "100003"), R.id.lab_status)));
        assertEquals("complete", order("100003").get("statustext"));
        assertEquals(View.VISIBLE, shown(list, "100003").findViewById(R.id.btn_evaluation).getVisibility());

        // For a paid order the left button is the service button. It asks for confirmation with
        // the shop's number and then places a call.
        row(list, "100008").findViewById(R.id.left_button).performClick();
        confirm("057788001002");
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:057788001002", call.getDataString());
    }

    @Test
    public void orderDetailShowsTheOrderAndPaysIt() {
        // The invoice fields are set before the tab loads, so the detail screen receives them.
        order("100001").put("tax_type", "1");
        order("100001").put("tax_company", "温州某公司");
        order("100001").put("tax_content", "办公用品");
        ListView list = ordersTab();
        row(list, "100001").performClick();
        LookOrderActivity look = next(main);
        waitUntil(() -> "100001".equals(text(look, R.id.lab_orderid)));
        String shown = texts(look.getWindow().getDecorView());
        for (String s : new String[] {"李明", "浙江省温州市鹿城区解放街1号", "苏打饼干", "碧根果", "请尽快发货", "积分原生支付", "普通快递",
                "2024-06-10 09:30:00", "未发货", "温州某公司", "办公用品", "￥29.00", "￥10.00", "立即付款:￥39.00"})
            assertTrue(s, shown.contains(s));
        // An unpaid order shows neither the code section nor the tracking section.
        assertEquals(View.GONE, look.findViewById(R.id.rela_tg).getVisibility());
        assertEquals(View.GONE, look.findViewById(R.id.logistics_view).getVisibility());
        look.findViewById(R.id.btn_paynow).performClick();
        waitUntil(() -> "支付完成".equals(alert()));
        assertEquals("readyship", order("100001").get("statustext"));
        // Once the order is paid, the bottom action bar is hidden on the detail screen.
        assertEquals(View.GONE, look.findViewById(R.id.bottom_view).getVisibility());
        back(main, close(look));

        row(list, "100008").performClick();
        LookOrderActivity code = next(main);
        // For 100008 the detail fills lab_tg with a code. It shows rela_tg and hides the bottom
        // bar.
        waitUntil(() -> "52718364".equals(text(code, R.id.lab_tg)));
        assertEquals(View.VISIBLE, code.findViewById(R.id.rela_tg).getVisibility());
        assertEquals(View.GONE, code.findViewById(R.id.bottom_view).getVisibility());
    }

    @Test
    public void trackingShowsCourierNumberAndTimeline() {
        ListView list = ordersTab();
        row(list, "100003").performClick();
        LookOrderActivity look = next(main);
        // The tracking section appears only after its data has loaded. Its text is the latest
        // event, which the tracking screen repeats as its state.
        waitUntil(() -> look.findViewById(R.id.logistics_view).getVisibility() == View.VISIBLE);
        assertEquals("【温州市】快件已到达鹿城区营业点，正在派送", text(look, R.id.lab_kdinfo));
        look.findViewById(R.id.logistics_view).performClick();
        LogisticsActivity track = next(look);
        ViewGroup timeline = track.findViewById(R.id.list_view);
        waitUntil(() -> timeline.getChildCount() == 3);
        assertEquals("中通快递", text(track, R.id.lab_name));
        assertEquals("75312345678901", text(track, R.id.lab_no));
        assertEquals("【温州市】快件已到达鹿城区营业点，正在派送", text(track, R.id.lab_state));
        // The third timeline entry holds the shop's shipping event.
        assertTrue(texts(timeline.getChildAt(2)).contains("商家已发货"));
    }

    @Test
    public void afterSalesRequestAndCancel() {
        main = loggedIn();
        AllOrderActivity all = entry("tap_tobeshipped");
        ListView list = all.findViewById(R.id.list_view);
        // Three orders are waiting for shipment: 100008, 100002 and 100007.
        waitUntil(() -> ids(list).size() == 3);
        row(list, "100002").findViewById(R.id.btn_ss).performClick();
        ServiceActivity service = next(all);
        ServiceView item = serviceItems(service, 1).get(0);
        // The first type button is stored as refund type "1", as the check of the refunds row
        // shows.
        item.findViewById(R.id.type_view1).performClick();
        ((EditText) item.findViewById(R.id.txt_coment)).setText("不想要了");
        click(service, "提交申请");
        waitUntil(service::isFinishing);
        Map<String, Object> refund = server.data.find("refunds", "item_id", "3");
        assertEquals("1", refund.get("type"));
        assertEquals("不想要了", refund.get("comment"));
        // The request writes a refunds row for the order's item and sets the order's refund_status
        // to "1".
        assertEquals("1", order("100002").get("refund_status"));
        back(all, close(service));

        // 100007 already has an after-sales request, so its row offers lab_ssz in place of btn_ss.
        row(list, "100007").findViewById(R.id.lab_ssz).performClick();
        ServiceActivity pending = next(all);
        List<ServiceView> items = serviceItems(pending, 2);
        assertTrue(texts(items.get(0)).contains("[仅退款]"));
        assertTrue(texts(items.get(0)).contains("客服小美:您好，已收到您的申请，正在处理"));
        // Only the item with an open request shows a cancel button.
        assertEquals(View.GONE, items.get(1).findViewById(R.id.btn_cancel).getVisibility());
        items.get(0).findViewById(R.id.btn_cancel).performClick();
        confirm("确定取消售后申请吗？");
        waitUntil(() -> "0".equals(order("100007").get("refund_status")));
        ViewGroup reloaded = pending.findViewById(R.id.list_control);
        // After the cancel, the list is rebuilt with new item views, and the first item's
        // list_view is shown again.
        waitUntil(() -> reloaded.getChildCount() == 2 && reloaded.getChildAt(0) != items.get(0)
                && reloaded.getChildAt(0).findViewById(R.id.list_view).getVisibility() == View.VISIBLE);
        assertEquals("0", server.data.find("refunds", "refund_id", "1").get("status"));
    }

    @Test
    public void afterSalesNeedsATypeAndAnOpenItem() {
        main = loggedIn();
        AllOrderActivity all = entry("tap_inbound");
        ListView list = all.findViewById(R.id.list_view);
        waitUntil(() -> ids(list).size() == 1);
        row(list, "100003").findViewById(R.id.btn_ss).performClick();
        ServiceActivity shipped = next(all);
        ServiceView item = serviceItems(shipped, 1).get(0);
        // A shipped order's item offers the fifth type.
        assertEquals(View.VISIBLE, item.findViewById(R.id.type_view5).getVisibility());
        click(shipped, "提交申请");
        // Submitting without a type only alerts. The screen stays open and no refunds row is
        // written.
        waitUntil(() -> "请选择售后类型".equals(alert()));
        assertFalse(shipped.isFinishing());
        assertNull(server.data.find("refunds", "item_id", "4"));
        back(all, close(shipped));
        back(main, close(all));

        AllOrderActivity ready = entry("tap_tobecolse");
        ListView pending = ready.findViewById(R.id.list_view);
        waitUntil(() -> ids(pending).size() == 1);
        row(pending, "100007").findViewById(R.id.lab_ssz).performClick();
        ServiceActivity closed = next(ready);
        // This item already has an open request, so its third type is hidden.
        assertEquals(View.GONE, serviceItems(closed, 2).get(0).findViewById(R.id.type_view3).getVisibility());
        int refunds = server.data.table("refunds").size();
        click(closed, "提交申请");
        // The alert is checked without a wait, so it is already showing when the click returns,
        // and the table keeps its size.
        assertEquals("没有可申请售后的商品", alert());
        assertEquals(refunds, server.data.table("refunds").size());
    }

    @Test
    public void reviewWithStarsTextAndPhotosShowsAmongReviews() throws Exception {
        // Marking the order complete puts it into the to-be-evaluated entry, next to 100004.
        order("100008").put("statustext", "complete"); // shipped by the shop and received
        List<String> photos = photos(3);
        main = loggedIn();
        AllOrderActivity all = entry("tap_tobeevaluated");
        ListView list = all.findViewById(R.id.list_view);
        waitUntil(() -> ids(list).size() == 2);
        View row = row(list, "100008");
        waitUntil(() -> ((ViewGroup) row.findViewById(R.id.list_control)).getChildCount() == 1);
        row.findViewById(R.id.btn_evaluation).performClick();
        EvaluationActivity eval = next(all);
        View goods = ((ViewGroup) eval.findViewById(R.id.list_control)).getChildAt(0);
        goods.findViewById(R.id.sv_goods).findViewById(R.id.star_view4).performClick();
        goods.findViewById(R.id.btn_evaluation2).performClick();
        ((EditText) goods.findViewById(R.id.main_text)).setText("味道不错，分量足");
        goods.findViewById(R.id.btn_add_img).performClick();
        assertEquals(3, pick(eval, 0, 1, 2).size());
        ViewGroup images = goods.findViewById(R.id.list_image);
        // Three picked photos plus the add button make four children.
        assertEquals(4, images.getChildCount());
        images.getChildAt(1).performClick();
        PreviewActivity preview = next(eval);
        assertEquals(photos.get(1), preview.getIntent().getStringExtra("path"));
        preview.findViewById(R.id.btn_delete).performClick();
        back(eval, close(preview));
        // Deleting photo 1 in the preview leaves two photos plus the add button.
        assertEquals(3, images.getChildCount());
        eval.findViewById(R.id.sv_futd).findViewById(R.id.star_view3).performClick();
        eval.findViewById(R.id.btn_select).performClick();
        click(eval, "发表评价");
        waitUntil(eval::isFinishing);
        back(all, close(eval));
        assertFalse(ids(list).contains("100008"));

        Map<String, Object> e = server.data.find("evaluations", "order_id", "100008");
        // The fields are read as point, eval_type, content, hidden, point_service and
        // point_express. The two star taps give 4 and 3, and the untouched express rating stays 5.
        assertEquals("4 1 味道不错，分量足 0 3 5", review(e));
        assertTrue(e.get("photo_2").toString().startsWith("upload/"));
        // Two photos remain, so the photo_3 column stays empty.
        assertEquals("", e.get("photo_3"));
        assertEquals("1", order("100008").get("is_evaluat"));
        // The goods' public review list is read straight from the server, and the shop screen for
        // 1002 must then show the same text.
        assertTrue(get("index.php?moudle=plugin&control=app&method=call&plugin_name=wendumaoapp&func=main_get_goods_evaluat&goods_id=141")
                .contains("味道不错，分量足"));
        ShopActivity shop = Robolectric.buildActivity(ShopActivity.class, new Intent().putExtra("id", "1002")).setup().get();
        waitUntil(() -> texts(shop.getWindow().getDecorView()).contains("味道不错，分量足"));
    }

    @Test
    public void reviewWithoutStarsOrTextAndAtMostFivePhotos() throws Exception {
        photos(7);
        ListView list = ordersTab();
        View row = shown(list, "100004");
        // 100004 lists two goods, and each gets its own review.
        waitUntil(() -> ((ViewGroup) row.findViewById(R.id.list_control)).getChildCount() == 2);
        row.findViewById(R.id.btn_evaluation).performClick();
        EvaluationActivity eval = next(main);
        View goods = ((ViewGroup) eval.findViewById(R.id.list_control)).getChildAt(0);
        goods.findViewById(R.id.btn_add_img).performClick();
        assertEquals(2, pick(eval, 0, 1).size());
        View add = goods.findViewById(R.id.btn_add_img);
        add.performClick();
        // The first goods row already has 2 photos, so the picker allows 3 more toward the cap of
        // 5.
        assertEquals(3, ImageGroupActivity.maxSelectCount);
        assertEquals(3, pick(eval, 2, 3, 4, 5).size());
        // Four picks against a limit of 3 keep 3 and raise the alert.
        assertEquals("选择的图片数超过限制", alert());
        // At 5 photos the add button is removed from the row.
        assertNull(add.getParent());
        assertEquals(5, ((ViewGroup) goods.findViewById(R.id.list_image)).getChildCount());
        click(eval, "发表评价");
        waitUntil(eval::isFinishing);
        back(main, close(eval));
        assertEquals(View.GONE, shown(list, "100004").findViewById(R.id.btn_evaluation).getVisibility());
        List<Map<String, Object>> e = server.data.select("evaluations", "order_id", "100004");
        assertEquals(2, e.size());
        // Without stars or text, each review keeps the default ratings of 5 and an empty content.
        // The empty content leaves two spaces between eval_type and hidden.
        for (Map<String, Object> one : e) assertEquals("5 0  1 5 5", review(one));
        // Only the first goods row had photos, so just one review fills photo_5.
        assertEquals(1, e.stream().filter(one -> !"".equals(one.get("photo_5"))).count());
    }

    @Test
    public void aPickerCellReusedWhileItsPhotoLoadsShowsItsNewPhoto() throws Exception {
        List<String> photos = photos(40);
        // The bitmap cache is static, so it is cleared to start without photos cached by earlier
        // tests.
        ImageSelectView.allimage.clear();
        // The picker's cells are a quarter of a 320 dp wide screen, so the grid shows its first rows only.
        int width = Default.ScreenWidth;
        // Default.ScreenWidth is static. The finally block restores it for the tests that follow.
        Default.ScreenWidth = 320;
        try {
            ListView list = ordersTab();
            View row = shown(list, "100004");
            waitUntil(() -> ((ViewGroup) row.findViewById(R.id.list_control)).getChildCount() == 2);
            row.findViewById(R.id.btn_evaluation).performClick();
            EvaluationActivity eval = next(main);
            ((ViewGroup) eval.findViewById(R.id.list_control)).getChildAt(0).findViewById(R.id.btn_add_img).performClick();
            ImageGroupActivity picker = next(eval);
            ((ListView) picker.findViewById(R.id.list_group)).performItemClick(null, 0, 0);
            GridView grid = picker.findViewById(R.id.grid_images);
            waitUntil(() -> ImageSelectView.allimage.containsKey(photos.get(1)));
            Bitmap second = ImageSelectView.allimage.get(photos.get(1));
            // Scrolled fast: a cell still loading the last photo is reused for the second, seen before.
            ImageSelectView cell = (ImageSelectView) grid.getAdapter().getView(39, null, grid);
            grid.getAdapter().getView(1, cell, grid);
            // The wait ends when the last photo finishes loading, or when the second photo's
            // cached bitmap has been replaced.
            waitUntil(() -> ImageSelectView.allimage.containsKey(photos.get(39)) || ImageSelectView.allimage.get(photos.get(1)) != second);
            // The late load for position 39 must not replace the cached bitmap, nor the image the
            // reused cell shows for position 1.
            assertSame(second, ImageSelectView.allimage.get(photos.get(1)));
            assertSame(second, ((BitmapDrawable) cell.main_image.getDrawable()).getBitmap());
            assertEquals(View.VISIBLE, cell.main_icon.getVisibility());
        } finally {
            Default.ScreenWidth = width;
        }
    }

    /** Logs the member in from the Me tab, which asks for it. */
    private MainActivity loggedIn() {
        MainActivity m = launch();
        // As a user would, waits for the home page's requests, so that none of those sent before the app had a session
        // opens a new one after the login.
        awaitReplies();
        // Opening the Me tab without a session starts the login screen, whose start is awaited
        // here.
        m.findViewById(R.id.tab_my).performClick();
        waitUntil(() -> shadowOf(m).peekNextStartedActivity() != null);
        back(m, login(m, "13800000001", "123456"));
        return m;
    }

    private ListView ordersTab() {
        // Eight is the number of seeded orders the member has.
        return ordersTab(8);
    }

    /** Logs in and opens the Orders tab; returns its list once it shows n orders. */
    private ListView ordersTab(int n) {
        main = loggedIn();
        main.findViewById(R.id.tab_order).performClick();
        ListView list = main.findViewById(R.id.main_tab_content).findViewById(R.id.list_view);
        waitUntil(() -> ids(list).size() == n);
        return list;
    }

    /** Adds n unpaid orders of the member, newer than the seeded ones. */
    private void moreOrders(int n) {
        for (int i = 0; i < n; i++) {
            // Each clone copies 100001, so it is unpaid, belongs to the same member and has the
            // same goods.
            Map<String, Object> o = new java.util.LinkedHashMap<>(order("100001"));
            o.put("order_id", String.valueOf(200001 + i));
            o.put("createtime", "2024-07-01 10:" + (10 + i) + ":00");
            server.data.table("orders").add(o);
        }
    }

    /** The end of a pull: the spinner shows and the page's refresh listener runs. */
    private static void refresh(SwipeRefreshLayout srl) {
        // The spinner is set first, so the waits that check isRefreshing see the refresh end.
        srl.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(srl, "mListener")).onRefresh();
    }

    /** For each order row shown, its order id and the number of goods rows it lists. */
    private static String goodsRows(ListView list) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i) instanceof AllOrderView)
                b.append(text(list.getChildAt(i), R.id.lab_orderid)).append('=')
                        .append(((ViewGroup) list.getChildAt(i).findViewById(R.id.list_control)).getChildCount()).append(' ');
        return b.toString();
    }

    /** For each order row shown, its order id and the number of goods its order has. */
    private static String goodsOrdered(ListView list) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i) instanceof AllOrderView) {
                // The adapter position of child i is the first visible position plus i.
                JSONObject o = (JSONObject) list.getAdapter().getItem(list.getFirstVisiblePosition() + i);
                b.append(o.optString("order_id")).append('=').append(o.optJSONArray("order_items").length()).append(' ');
            }
        return b.toString();
    }

    /** Opens the Me tab's order entry with the given view id. */
    private AllOrderActivity entry(String id) {
        // The Me tab is opened first so that the entry views exist and are showing.
        main.findViewById(R.id.tab_my).performClick();
        // The id name is resolved to the app's R.id value at run time, so entries can be listed as
        // strings.
        main.findViewById(main.getResources().getIdentifier(id, "id", main.getPackageName())).performClick();
        return next(main);
    }

    private static String review(Map<String, Object> e) {
        // Missing columns print as "null", and an empty content leaves two spaces in a row.
        return e.get("point") + " " + e.get("eval_type") + " " + e.get("content") + " " + e.get("hidden") + " " + e.get("point_service") + " " + e.get("point_express");
    }

    private Map<String, Object> order(String id) {
        return server.data.find("orders", "order_id", id);
    }

    private static List<String> ids(ListView list) {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) instanceof JSONObject) l.add(((JSONObject) list.getAdapter().getItem(i)).optString("order_id"));
        return l;
    }

    /** The row the list's adapter builds for an order. */
    private static View row(ListView list, String id) {
        // With no convertView, the adapter builds a new view that the list itself does not show.
        return list.getAdapter().getView(ids(list).indexOf(id), null, list);
    }

    /** The row the list shows for an order, scrolled into view. */
    private static View shown(ListView list, String id) {
        int p = ids(list).indexOf(id);
        list.setSelection(p);
        // Selecting a position alone creates no child views. A 480 by 800 measure and layout
        // places the rows, so the child at position minus the first visible position exists.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getChildAt(p - list.getFirstVisiblePosition());
    }

    private static String actions(ListView list) {
        StringBuilder b = new StringBuilder();
        int[] ids = {R.id.left_button, R.id.lab_ssz, R.id.btn_ss, R.id.btn_paynow, R.id.btn_evaluation, R.id.btn_hide, R.id.btn_confirmreceipt, R.id.lab_orderover};
        for (String id : ids(list)) {
            View row = row(list, id);
            b.append(id).append('=');
            // The service button's label is shortened so that both screens produce the same text.
            for (int v : ids) if (row.findViewById(v).getVisibility() == View.VISIBLE) b.append(text(row, v).replace("联系客服", "客服")).append(',');
            // This drops the comma after the last label.
            b.setLength(b.length() - 1);
            b.append('|');
        }
        return b.toString();
    }

    private static void scrollToEnd(ListView list) {
        shown(list, ids(list).get(ids(list).size() - 1));
        // Reporting scroll state 0, which is idle, while the last order is shown is what starts
        // the next page's load.
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, 0);
    }

    private static List<ServiceView> serviceItems(ServiceActivity s, int n) {
        ViewGroup g = s.findViewById(R.id.list_control);
        // The wait is for exactly n items, so fewer or more keep it waiting.
        waitUntil(() -> g.getChildCount() == n);
        List<ServiceView> l = new ArrayList<>();
        for (int i = 0; i < n; i++) l.add((ServiceView) g.getChildAt(i));
        return l;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void click(Activity a, String label) {
        List<View> found = new ArrayList<>();
        // The text match can hit several views. Only those with a click listener are pressed.
        a.getWindow().getDecorView().findViewsWithText((ArrayList<View>) found, label, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) if (v.hasOnClickListeners()) v.performClick();
    }

    /** Presses the first (sure) button of the showing dialog with the given message. */
    private static void confirm(String message) {
        waitUntil(() -> message.equals(alert()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The always-true wait lets the work from the button click run before the caller checks.
        waitUntil(() -> true);
    }

    private static String get(String path) throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:8180/" + path).openStream()) {
            // Server replies are read as UTF-8, so the Chinese text compares as written.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Photos on the device, as MediaStore lists them to the picker. */
    private static List<String> photos(int n) throws Exception {
        Gallery.paths.clear();
        for (int i = 0; i < n; i++) {
            File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo" + i + ".jpg");
            BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
            // The filled width grows by one pixel per photo, so no two files have the same
            // content.
            img.getGraphics().fillRect(0, 0, 10 + i, 10);
            ImageIO.write(img, "jpg", f);
            Gallery.paths.add(f.getPath());
        }
        // Registering the provider under MediaStore.AUTHORITY, with read access granted, makes the
        // picker's media queries reach Gallery.
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // The static list itself is returned, so a later call to photos clears it as well.
        return Gallery.paths;
    }

    /** Picks photos of the first album in the picker the review opened; returns what went back. */
    private static List<String> pick(EvaluationActivity eval, int... positions) {
        ImageGroupActivity picker = next(eval);
        ListView groups = picker.findViewById(R.id.list_group);
        // Position 0 is the single album, since every photo reports the same album name.
        groups.performItemClick(null, 0, 0);
        GridView grid = picker.findViewById(R.id.grid_images);
        // Each cell is built through the adapter so that the click has a view of the right type.
        for (int p : positions) grid.performItemClick(grid.getAdapter().getView(p, null, grid), p, p);
        picker.findViewById(R.id.btn_ok).performClick();
        back(eval, close(picker));
        // The picker's result intent carries the chosen paths. Its size shows how many picks were
        // accepted.
        return shadowOf(picker).getResultIntent().getStringArrayListExtra("imagegroup");
    }

    /**
     * Gallery answers every query with the paths in paths.
     */
    public static class Gallery extends ContentProvider {
        /**
         * This list is static and shared with photos and the tests, so it keeps its contents
         * between tests until photos clears it.
         */
        static final List<String> paths = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Each row has two values, the path and then the album name. The projection must
            // therefore name exactly two columns in that order, or addRow throws.
            MatrixCursor c = new MatrixCursor(projection);
            for (String p : paths) c.addRow(new Object[] {p, "Camera"});
            return c;
        }
        /**
         * Every other operation does nothing, since the picker only reads.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
