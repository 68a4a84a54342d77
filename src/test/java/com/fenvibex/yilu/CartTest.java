/*
 * Robolectric tests for the cart, checkout and address screens. Each test works against a server
 * whose tables (server.data) and endpoint handlers (server.apis) it can seed or wrap first. A test
 * launches the main screen and taps real views. When a guarded action starts the login screen, the
 * test signs in through it. It then uses waitUntil to poll until server replies reach the views,
 * and asserts on both the shown text and the server rows. Private helpers find cart rows and
 * labels by text or id, type counts, fake soft-keyboard relayouts and run the main looper so
 * panels finish their slide.
 */
package com.fenvibex.yilu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import com.fenvibex.yilu.activity.AddressActivity;
import com.fenvibex.yilu.activity.EditAddressActivity;
import com.fenvibex.yilu.activity.MainActivity;
import com.fenvibex.yilu.activity.OrderDetailActivity;
import com.fenvibex.yilu.activity.PostOrderActivity;
import com.fenvibex.yilu.activity.SelectAddressActivity;
import com.fenvibex.yilu.view.CarView;
import com.fenvibex.yilu.view.ListHomeDoubleView;
import com.fenvibex.yilu.view.ListOrderView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import shopserver.Api;
import shopserver.Data;

public class CartTest extends AppTestBase {

    /**
     * Signed out, the first add-to-cart tap only starts another screen, and after login(...) and
     * back() the same tap adds the goods. The cart lists the goods beside the seeded cart row, and
     * the pay button counts 3 for ￥198.00. That is 1 × ￥100.00 for the added goods plus the ￥98.00
     * of the seeded two shirts.
     */
    @Test
    public void goodsAddedFromDetailShowInCart() {
        MainActivity main = launch();
        OrderDetailActivity goods = openGoods(main);
        goods.findViewById(R.id.btn_addtocar1).performClick();
        waitUntil(() -> shadowOf(goods).peekNextStartedActivity() != null);
        back(goods, login(goods, "13800000001", "123456"));
        goods.findViewById(R.id.btn_addtocar1).performClick();
        waitUntil(() -> alerted("已加入购物车"));
        main.findViewById(R.id.tab_car).performClick();
        waitUntil(() -> page(main).contains("积分水果糖\n￥100.00"));
        assertTrue(page(main).contains("条纹T恤\n￥98.00"));
        assertTrue(page(main).contains("结算（3）\n￥198.00"));
    }

    @Test
    public void cartQuantityLimitsSelectionTotalsAndDelete() {
        MainActivity main = launch();
        // A stock of 3 is the cap that cart row 1 runs into below: a + tap from 3 and a typed 9
        // both leave it at 3.
        server.data.find("products", "product_id", "27").put("store", "3");
        // A second cart row for the same member: two of goods 102, selected and not a buy-now row.
        // It is shown as the cookie row.
        server.data.table("cart").add(Data.map("rowid", "2", "member_id", "1001", "goods_id", "102", "product_id", "4", "qty", "2", "selected", "1", "buynow", "0"));
        main.findViewById(R.id.tab_car).performClick();
        // Signed out, the cart tab starts the login screen, and the page shows only its title
        // until the member signs in.
        waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals("购物车\n", page(main));
        back(main, login(main, "13800000001", "123456"));
        main.findViewById(R.id.tab_car).performClick();
        waitUntil(() -> page(main).contains("黄油曲奇"));
        assertTrue(page(main).contains("满减\n满100减10"));
        View shirt = row(main, "条纹T恤");
        shirt.findViewById(R.id.btn_add).performClick();
        // Each shirt step moves the total by ￥49.00. From 2 shirts, + gives 3 × 49 = 147, plus the
        // cookie row's ￥17.00 = ￥164.00.
        waitUntil(() -> total(main).equals("￥164.00"));
        // A second + at the stock cap: the count and the server row stay at 3, and no out-of-stock
        // alert is shown.
        shirt.findViewById(R.id.btn_add).performClick();
        waitUntil(() -> cartLoading(main).getVisibility() == View.GONE);
        assertFalse(alerted("库存不足"));
        assertEquals("3", qty("1"));
        assertEquals("3", ((TextView) shirt.findViewById(R.id.lab_count)).getText().toString());
        // A typed 0 is raised to 1. One shirt plus the cookies is 49 + 17 = ￥66.00.
        type(shirt, "0");
        waitUntil(() -> "1".equals(qty("1")) && total(main).equals("￥66.00"));
        // A typed 9 is lowered to the stock of 3, both on the server and in the row's own field.
        type(shirt, "9");
        waitUntil(() -> "3".equals(qty("1")) && total(main).equals("￥164.00"));
        assertEquals("3", ((TextView) shirt.findViewById(R.id.lab_count)).getText().toString());
        // The row's money label shows the row subtotal, 2 × ￥49.00 = ￥98.00, and the total is 98 +
        // 17 = ￥115.00.
        shirt.findViewById(R.id.btn_sub).performClick();
        waitUntil(() -> "2".equals(qty("1")) && total(main).equals("￥115.00"));
        assertEquals("￥98.00", ((TextView) shirt.findViewById(R.id.lab_money)).getText().toString());
        // A cleared count counts as 1 when + is tapped.
        EditText count = shirt.findViewById(R.id.lab_count);
        count.setText("");
        shirt.findViewById(R.id.btn_add).performClick();
        waitUntil(() -> cartLoading(main).getVisibility() == View.GONE);
        // The empty field read as 1, plus one, gives 2, which is the stored quantity, so the
        // server row keeps 2 as well.
        assertEquals("2", count.getText().toString());
        assertEquals("2", qty("1"));
        // A count typed into one row goes out once as the keyboard closes, not once for every row.
        AtomicInteger updates = new AtomicInteger();
        // The original handler stays in place behind a wrapper that counts calls, so updates still
        // reach the cart table.
        Api update = server.apis.get("cart_update_qty");
        server.apis.put("cart_update_qty", r -> { updates.incrementAndGet(); return update.call(r); });
        count.requestFocus();
        count.setText("1");
        // The focused field was only changed by setText. The update is expected to go out from the
        // keyboard-closing layout pass, not from an editor action.
        keyboardOpensAndCloses(main);
        waitUntil(() -> "1".equals(qty("1")) && cartLoading(main).getVisibility() == View.GONE);
        // Exactly one call, not one for each row in the list.
        assertEquals(1, updates.get());
        // Back to 2 shirts, so the selection checks below start from ￥115.00.
        type(shirt, "2");
        waitUntil(() -> total(main).equals("￥115.00"));

        // Tapping the cookie row clears its selection. The total falls to the shirts alone,
        // ￥98.00, the server row gets selected 0, and the pay button counts only the 2 shirts.
        row(main, "黄油曲奇").performClick();
        waitUntil(() -> total(main).equals("￥98.00"));
        assertEquals("0", server.data.find("cart", "rowid", "2").get("selected"));
        assertEquals("结算（2）", ((TextView) main.findViewById(R.id.btn_paynow)).getText().toString());
        // The select-all toggle first selects every row (￥115.00), and a second tap clears every
        // row (￥0.00), which reaches the server rows too.
        main.findViewById(R.id.all_select).performClick();
        waitUntil(() -> total(main).equals("￥115.00"));
        main.findViewById(R.id.all_select).performClick();
        waitUntil(() -> total(main).equals("￥0.00"));
        assertEquals("0", server.data.find("cart", "rowid", "1").get("selected"));
        // Paying with nothing selected shows an alert and starts no screen.
        main.findViewById(R.id.btn_paynow).performClick();
        assertTrue(alerted("请先选择商品"));
        assertNull(shadowOf(main).getNextStartedActivity());

        // Each delete asks for confirmation, and only the dialog's positive button removes the row
        // from the page and the server.
        for (String name : new String[] {"条纹T恤", "黄油曲奇"}) {
            row(main, name).findViewById(R.id.btn_delete).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitUntil(() -> !page(main).contains(name));
        }
        // Both rows are gone from the server, so the page falls back to its empty-cart text.
        assertTrue(server.data.select("cart", "member_id", "1001").isEmpty());
        waitUntil(() -> page(main).contains("购物车还是空的"));
    }

    /**
     * The shirt (goods 123) is already a favourite. After its row is deleted, the cookie row takes
     * its place, and its favourite button must add goods 102 exactly once rather than act on the
     * shirt's favourite state.
     */
    @Test
    public void aRowMovedUpByADeleteShowsItsOwnFavourite() {
        MainActivity main = launch();
        server.data.table("cart").add(Data.map("rowid", "2", "member_id", "1001", "goods_id", "102", "product_id", "4", "qty", "2", "selected", "1", "buynow", "0"));
        server.data.table("favorites").add(Data.map("id", "9300", "member_id", "1001", "goods_id", "123", "dateline", "2024-05-01 09:00:00"));
        signIn(main);
        main.findViewById(R.id.tab_car).performClick();
        waitUntil(() -> page(main).contains("黄油曲奇"));
        row(main, "条纹T恤").findViewById(R.id.btn_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> !page(main).contains("条纹T恤"));
        row(main, "黄油曲奇").findViewById(R.id.btn_collect).performClick();
        waitUntil(() -> alerted("收藏成功"));
        assertEquals(1, server.data.select("favorites", "member_id", "1001").stream().filter(f -> "102".equals(f.get("goods_id"))).count());
    }

    /**
     * Checkout of the seeded cart (two shirts, ￥98.00 of goods) with the first shipping choice
     * comes to ￥108.00. It is paid from points. The order must be stored as ready to ship, and the
     * cart, the order tab and the cart tab must reflect it.
     */
    @Test
    public void checkoutFromCartCreatesAndPaysTheOrder() {
        MainActivity main = launch();
        signIn(main);
        PostOrderActivity post = openCheckout(main);
        waitUntil(() -> texts(post.view).contains("李明\n13800000001\n收货地址：\n浙江省温州市鹿城区解放街1号"));
        settle();
        // A panel whose top equals the screen height sits fully below the screen, that is, hidden.
        assertEquals(post.view.getHeight(), post.bankView.getTop());
        chooseExpress(post, 0);
        assertEquals(post.view.getHeight(), post.expressView.getTop());
        waitUntil(() -> "￥108.00".equals(((TextView) post.findViewById(R.id.lab_down_money)).getText().toString()));
        ((View) post.bankLabel.getParent()).performClick();
        settle();
        // A panel whose bottom equals the screen height has slid fully into view.
        assertEquals(post.view.getHeight(), post.bankView.getBottom());
        // img_view2 picks points as the payment, and the panel closes again, taking its mask with
        // it.
        post.bankView.findViewById(R.id.img_view2).performClick();
        settle();
        assertEquals("积分支付", post.bankLabel.getText().toString());
        assertEquals(View.GONE, post.maskView.getVisibility());
        // Orders are appended, so the size before paying is the index of the new order.
        int orders = server.data.table("orders").size();
        post.findViewById(R.id.btn_paynow).performClick();
        waitUntil(() -> alerted("支付完成"));
        Map<String, Object> order = server.data.table("orders").get(orders);
        assertEquals("readyship", order.get("statustext"));
        assertEquals("普通快递", order.get("shipping"));
        assertEquals("108.00", order.get("final_amount"));
        // The member's point balance after paying the ￥108.00 order.
        assertEquals("4892", server.data.find("members", "member_id", "1001").get("point"));
        // A paid order hides the pay button, and the cart rows it came from are gone from the
        // server.
        assertEquals(View.GONE, post.findViewById(R.id.btn_paynow).getVisibility());
        assertTrue(server.data.select("cart", "member_id", "1001").isEmpty());
        post.findViewById(R.id.btn_back).performClick();
        back(main, post);
        main.findViewById(R.id.tab_order).performClick();
        waitUntil(() -> page(main).contains(order.get("order_id").toString()));
        main.findViewById(R.id.tab_car).performClick();
        waitUntil(() -> page(main).contains("购物车还是空的"));
    }

    /**
     * The cart holds only the shirt row, so the checkout list has one goods row. Its picture opens
     * the goods detail for goods 123.
     */
    @Test
    public void checkoutGoodsPictureOpensTheGoods() {
        MainActivity main = launch();
        signIn(main);
        PostOrderActivity post = openCheckout(main);
        ViewGroup goods = post.findViewById(R.id.list_order);
        waitUntil(() -> goods.getChildCount() == 1);
        ((ListOrderView) goods.getChildAt(0)).img_image.performClick();
        Intent opened = shadowOf(post).getNextStartedActivity();
        assertEquals(OrderDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("123", opened.getStringExtra("id"));
    }

    /**
     * With no address and one required order form field, buy-now checkout refuses to pay or pick
     * shipping until an address is chosen. It then refuses to pay until the form field is filled.
     * The order is paid with the chosen method and address, and the cart row it did not come from
     * keeps its quantity of 2.
     */
    @Test
    public void buyNowNeedsAnAddressAndTheFilledForm() {
        // Required order form field 7, which the order must carry in its forms map once filled.
        server.data.table("addresses").clear();
        server.data.table("orderform").add(Data.map("fieldid", "7", "name", "身份证号", "dataformat", "id_no"));
        MainActivity main = launch();
        OrderDetailActivity goods = openGoods(main);
        // Signed out, buy now only starts another screen. After login(...) the same tap opens the
        // checkout.
        goods.findViewById(R.id.btn_buynow1).performClick();
        waitUntil(() -> shadowOf(goods).peekNextStartedActivity() != null);
        back(goods, login(goods, "13800000001", "123456"));
        goods.findViewById(R.id.btn_buynow1).performClick();
        waitUntil(() -> shadowOf(goods).peekNextStartedActivity() != null);
        PostOrderActivity post = next(goods);
        waitUntil(() -> texts(post.view).contains("积分水果糖"));
        assertTrue(texts(post.view).contains("您还没有设置收货地址"));
        int orders = server.data.table("orders").size();
        post.findViewById(R.id.btn_paynow).performClick();
        assertTrue(alerted("请选择收货地址"));
        ((View) post.expressLabel.getParent()).performClick();
        assertTrue(alerted("请选择收货地址"));

        // The address is added on the server side only, so the select-address screen must load it
        // from there.
        server.data.table("addresses").add(Data.map("addr_id", "9", "member_id", "1001", "contname", "王芳", "mobile", "13900000009",
                "province", "浙江省", "city", "杭州市", "dist", "西湖区", "address", "文三路9号", "postalcode", "310000", "isdeliver", "0"));
        ((View) post.findViewById(R.id.lab_address).getParent().getParent()).performClick();
        SelectAddressActivity select = next(post);
        waitUntil(() -> texts(select.view).contains("文三路9号"));
        // The right-hand button starts another screen, which is closed at once. The list must
        // still show the address on return.
        select.findViewById(R.id.btn_right).performClick();
        back(select, close(next(select)));
        waitUntil(() -> texts(select.view).contains("文三路9号"));
        ((ViewGroup) select.findViewById(R.id.list_view)).getChildAt(0).performClick();
        back(post, select);
        // The new address reloads the order, and with it the shipping choices: pick one once that has ended.
        waitUntil(() -> texts(post.view).contains("王芳\n13900000009") && post.findViewById(R.id.loading).getVisibility() == View.GONE);
        // Shipping choice 2 leaves the order at ￥100.00, the goods' own price (see the final
        // amount below).
        chooseExpress(post, 2);
        ((View) post.bankLabel.getParent()).performClick();
        // img_view3 and img_view4 switch the payment. The label shows whichever was picked last.
        post.bankView.findViewById(R.id.img_view3).performClick();
        settle();
        assertEquals("微信支付", post.bankLabel.getText().toString());
        ((View) post.bankLabel.getParent()).performClick();
        post.bankView.findViewById(R.id.img_view4).performClick();
        settle();
        assertEquals("翼支付", post.bankLabel.getText().toString());
        // The required form field is still empty, so paying stops with an alert and adds no order.
        post.findViewById(R.id.btn_paynow).performClick();
        assertTrue(alerted("请填写完整的表单信息"));
        assertEquals(orders, server.data.table("orders").size());

        post.findViewById(R.id.tap_leaveamessage).performClick();
        ((EditText) post.leaveView.findViewById(R.id.txt_value)).setText("330302199001011234");
        // The cancel button closes the message panel but keeps the typed value, which the paid
        // order then carries as field 7.
        post.leaveView.findViewById(R.id.btn_cancel).performClick();
        settle();
        post.findViewById(R.id.btn_paynow).performClick();
        waitUntil(() -> alerted("支付完成"));
        Map<String, Object> order = server.data.table("orders").get(orders);
        assertEquals("翼支付", order.get("payment"));
        assertEquals("浙江省杭州市西湖区文三路9号", order.get("ship_area"));
        assertEquals("{7=330302199001011234}", order.get("forms").toString());
        assertEquals("100.00", order.get("final_amount"));
        // Buy now leaves the existing cart row 1 at its quantity of 2.
        assertEquals("2", server.data.find("cart", "rowid", "1").get("qty"));
    }

    /**
     * With a balance of 50 points, a request for 80 is lowered to 50, and 50 points take ￥50.00
     * off the ￥108.00 order, leaving ￥58.00. A company invoice is attached. Paying while points
     * run short stores the order unpaid. Paying again after the balance is raised updates that
     * same order and adds no second one.
     */
    @Test
    public void pointsAreCappedByTheBalanceAndTheInvoiceIsSent() {
        MainActivity main = launch();
        signIn(main);
        server.data.find("members", "member_id", "1001").put("point", "50");
        PostOrderActivity post = checkout(main);
        ((View) post.integrationLabel.getParent()).performClick();
        EditText points = post.integrationView.findViewById(R.id.txt_integration);
        points.setText("80");
        post.integrationView.findViewById(R.id.btn_integration).performClick();
        assertEquals("50", points.getText().toString());
        assertEquals("使用50积分抵扣￥50.00", post.integrationLabel.getText().toString());
        waitUntil(() -> "￥58.00".equals(((TextView) post.findViewById(R.id.lab_down_money)).getText().toString()));

        post.findViewById(R.id.tap_invoice).performClick();
        // type_view3 makes it a company invoice, stored as tax_type company together with the
        // typed head and content.
        post.invoiceView.findViewById(R.id.type_view3).performClick();
        post.invoiceView.txt_invoicehead.setText("温州某公司");
        post.invoiceView.txt_invoicecontent.setText("办公用品");
        post.invoiceView.findViewById(R.id.btn_ok).performClick();
        assertEquals("温州某公司", post.invoiceLabel.getText().toString());
        ((View) post.bankLabel.getParent()).performClick();
        post.bankView.findViewById(R.id.img_view3).performClick();
        settle();
        int orders = server.data.table("orders").size();
        post.findViewById(R.id.btn_paynow).performClick();
        // The order is still created, unpaid, with the 50 points and the invoice fields, before
        // the point check fails.
        waitUntil(() -> alerted("积分不足，当前积分0"));
        Map<String, Object> order = server.data.table("orders").get(orders);
        assertEquals("nopayment", order.get("statustext"));
        assertEquals("微信支付", order.get("payment"));
        assertEquals("50", order.get("score_u"));
        assertEquals("58.00", order.get("final_amount"));
        assertEquals("company", order.get("tax_type"));
        assertEquals("温州某公司", order.get("tax_company"));
        assertEquals("办公用品", order.get("tax_content"));

        // The member now has 60 points, enough for the 50 used, so the same button pays the
        // existing order.
        server.data.find("members", "member_id", "1001").put("point", "60");
        post.findViewById(R.id.btn_paynow).performClick();
        waitUntil(() -> alerted("支付完成"));
        assertEquals("readyship", order.get("statustext"));
        // The order map is the same row as before, now ready to ship, and the table grew by one
        // across both taps.
        assertEquals(orders + 1, server.data.table("orders").size());
        settle();
        // Once paid, the invoice tap no longer brings up the panel's mask.
        post.findViewById(R.id.tap_invoice).performClick();
        assertEquals(View.GONE, post.maskView.getVisibility());
    }

    /**
     * able_point comes back empty from the price-sum endpoint. The points panel must then treat it
     * as zero: the field stays empty, and applying it uses 0 points for ￥0.00.
     */
    @Test
    public void noUsablePointsShowZeroInThePointsPanel() {
        Api sum = server.apis.get("m_checkout_order_pricesum");
        // Wraps the real handler and blanks only able_point in its reply map, leaving every other
        // price field as the server computed it.
        server.apis.put("m_checkout_order_pricesum", r -> {
            @SuppressWarnings("unchecked")
            Map<String, Object> m = (Map<String, Object>) sum.call(r);
            m.put("able_point", "");
            return m;
        });
        MainActivity main = launch();
        signIn(main);
        PostOrderActivity post = checkout(main);
        ((View) post.integrationLabel.getParent()).performClick();
        EditText points = post.integrationView.findViewById(R.id.txt_integration);
        assertEquals("", points.getText().toString());
        post.integrationView.findViewById(R.id.btn_integration).performClick();
        assertEquals("使用0积分抵扣￥0.00", post.integrationLabel.getText().toString());
        // A lone decimal point, as typing ".5" starts, is no points either.
        points.setText(".");
        assertEquals("可抵扣0.00元", ((TextView) post.integrationView.findViewById(R.id.lab_tips)).getText().toString());
        post.integrationView.findViewById(R.id.btn_integration).performClick();
        assertEquals("使用0积分抵扣￥0.00", post.integrationLabel.getText().toString());
    }

    /**
     * Adds an address as the default through the region spinners, edits its street, and deletes
     * the first seeded address. The list and the server rows must follow at each step, and the
     * default flag must move to the new address.
     */
    @Test
    public void addressesAreAddedEditedAndDeleted() {
        MainActivity main = launch();
        signIn(main);
        main.findViewById(R.id.tab_my).performClick();
        main.findViewById(R.id.member_tap_address).performClick();
        AddressActivity list = next(main);
        waitUntil(() -> texts(list.view).contains("浙江省温州市鹿城区解放街1号") && texts(list.view).contains("浙江省杭州市西湖区文三路2号"));
        byText(list.view, "新增收货地址").performClick();
        EditAddressActivity edit = next(list);
        Spinner city = edit.findViewById(R.id.spinner_city);
        Spinner dist = edit.findViewById(R.id.spinner_dist);
        // The district spinner fills only after the region lists arrive, with the default city's
        // first district selected.
        waitUntil(() -> "鹿城区".equals(dist.getSelectedItem()));
        assertEquals("温州市", city.getSelectedItem());
        // Choosing the second city reloads the district list and selects that city's first
        // district.
        city.setSelection(1);
        waitUntil(() -> "西湖区".equals(dist.getSelectedItem()));
        ((EditText) edit.findViewById(R.id.txt_peoplename)).setText("张伟");
        ((EditText) edit.findViewById(R.id.txt_peoplemobile)).setText("13700000007");
        ((EditText) edit.findViewById(R.id.txt_address)).setText("天目山路7号");
        ((EditText) edit.findViewById(R.id.txt_zipcode)).setText("310012");
        // The checkbox makes the new address the default, so the first seeded address loses its
        // default flag on save.
        edit.findViewById(R.id.btn_checkbox).performClick();
        byText(edit.view, "保存").performClick();
        waitUntil(edit::isFinishing);
        back(list, edit);
        waitUntil(() -> texts(list.view).contains("张伟\n13700000007\n浙江省杭州市西湖区天目山路7号"));
        Map<String, Object> added = server.data.find("addresses", "contname", "张伟");
        assertEquals("1", added.get("isdeliver"));
        assertEquals("175", added.get("city_id"));
        assertEquals("0", server.data.find("addresses", "addr_id", "1").get("isdeliver"));

        ((ViewGroup) list.findViewById(R.id.list_view)).getChildAt(2).performClick();
        // The new address is the third list row. Its edit screen is filled from it, and the
        // district spinner is restored once the lists load.
        EditAddressActivity change = next(list);
        assertEquals("天目山路7号", ((EditText) change.findViewById(R.id.txt_address)).getText().toString());
        waitUntil(() -> "西湖区".equals(((Spinner) change.findViewById(R.id.spinner_dist)).getSelectedItem()));
        ((EditText) change.findViewById(R.id.txt_address)).setText("天目山路8号");
        byText(change.view, "保存").performClick();
        waitUntil(change::isFinishing);
        back(list, change);
        waitUntil(() -> texts(list.view).contains("浙江省杭州市西湖区天目山路8号"));
        // Saving a changed street keeps the default flag on the address.
        assertEquals("1", added.get("isdeliver"));

        ((ViewGroup) list.findViewById(R.id.list_view)).getChildAt(0).performClick();
        // Deleting from the edit screen removes the server row, leaving the member with the other
        // two addresses.
        EditAddressActivity delete = next(list);
        delete.findViewById(R.id.btn_delete).performClick();
        waitUntil(delete::isFinishing);
        back(list, delete);
        waitUntil(() -> !texts(list.view).contains("解放街1号"));
        assertNull(server.data.find("addresses", "addr_id", "1"));
        assertEquals(2, server.data.select("addresses", "member_id", "1001").size());
    }

    /**
     * Opens the shipping panel, checks that it stays fully shown after a forced relayout of its
     * parent, then ticks the check box of the given row. Each step is followed by a second of
     * looper time so the slide animations end.
     */
    private void chooseExpress(PostOrderActivity post, int index) {
        ((View) post.expressLabel.getParent()).performClick();
        settle();
        // The panel is up, and stays up when the order screen lays out again.
        ((View) post.expressView.getParent()).requestLayout();
        settle();
        // The panel's bottom at its parent's bottom means it is fully shown. A relayout that put
        // it back below would fail here.
        assertEquals(((View) post.expressView.getParent()).getHeight(), post.expressView.getBottom());
        ((ViewGroup) post.expressView.findViewById(R.id.content_view)).getChildAt(index).findViewById(R.id.check_box).performClick();
        settle();
    }

    /**
     * Saved before the region lists arrive, the address falls back to the default province, city
     * and district, with city_id 177.
     */
    @Test
    public void anAddressSavedBeforeTheRegionListsComeGetsTheDefaultRegion() {
        MainActivity main = launch();
        signIn(main);
        main.findViewById(R.id.tab_my).performClick();
        main.findViewById(R.id.member_tap_address).performClick();
        AddressActivity list = next(main);
        waitUntil(() -> texts(list.view).contains("浙江省温州市鹿城区解放街1号"));
        byText(list.view, "新增收货地址").performClick();
        EditAddressActivity edit = next(list);
        ((EditText) edit.findViewById(R.id.txt_peoplename)).setText("赵六");
        ((EditText) edit.findViewById(R.id.txt_peoplemobile)).setText("13700000008");
        ((EditText) edit.findViewById(R.id.txt_address)).setText("五马街8号");
        ((EditText) edit.findViewById(R.id.txt_zipcode)).setText("325000");
        byText(edit.view, "保存").performClick();
        waitUntil(edit::isFinishing);
        Map<String, Object> added = server.data.find("addresses", "contname", "赵六");
        assertEquals("浙江省温州市鹿城区", "" + added.get("province") + added.get("city") + added.get("dist"));
        assertEquals("177", added.get("city_id"));
    }

    private void signIn(MainActivity main) {
        // Asking for a logged-in state while signed out starts the login screen. The empty
        // callback only satisfies the signature.
        main.CheckUserIsLogin(true, b -> { });
        waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        back(main, login(main, "13800000001", "123456"));
    }

    private String qty(String rowid) {
        // Read straight from the server's cart table. Throws NullPointerException if the row has
        // been deleted, as find returns null for a missing row.
        return (String) server.data.find("cart", "rowid", rowid).get("qty");
    }

    private static String page(MainActivity main) {
        // All text under the tab content area, whichever tab page is shown.
        return texts(main.findViewById(R.id.main_tab_content));
    }

    private static String total(MainActivity main) {
        // Scoped to the bottom bar, because every cart row also has a lab_money label with its own
        // subtotal.
        return ((TextView) main.findViewById(R.id.bottom_view).findViewById(R.id.lab_money)).getText().toString();
    }

    /** The cart page's own spinner (the home page, built first, has one under the same id). */
    private static View cartLoading(MainActivity main) {
        // Walks up from the cart list to its enclosing CarView. If there is none, the walk ends
        // with an exception at the top of the view tree.
        View v = main.findViewById(R.id.main_list_view);
        while (!(v instanceof CarView)) v = (View) v.getParent();
        return v.findViewById(R.id.loading);
    }

    /** The soft keyboard opens and closes: the window's part that it hides grows, then shrinks again. */
    private static void keyboardOpensAndCloses(MainActivity main) {
        View root = main.getWindow().getDecorView();
        int w = root.getWidth(), h = root.getHeight();
        // The first dispatch at the unchanged size gives listeners their starting height.
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        // The root grows 300 px and then returns to h, with a dispatch after each layout.
        // Listeners see h, h + 300 and h in turn.
        root.layout(0, 0, w, h + 300);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        root.layout(0, 0, w, h);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
    }

    /** Types a count into a cart row and presses Go. */
    private static void type(View row, String count) {
        EditText e = row.findViewById(R.id.lab_count);
        e.setText(count);
        // The same editor action the keyboard's Go key sends, which the row handles as a finished
        // count.
        e.onEditorAction(EditorInfo.IME_ACTION_GO);
    }

    /** The cart row showing the goods name. */
    private static View row(MainActivity main, String name) {
        ViewGroup list = main.findViewById(R.id.main_list_view);
        for (int i = 0; i < list.getChildCount(); i++)
            if (texts(list.getChildAt(i)).startsWith(name + "\n")) return list.getChildAt(i);
        throw new AssertionError("no row " + name);
    }

    private static View byText(View root, String text) {
        List<TextView> all = new ArrayList<>();
        find(root, TextView.class, all);
        // The first TextView with this exact text, in depth-first order from root.
        for (TextView t : all) if (text.equals(t.getText().toString())) return t;
        throw new AssertionError("no " + text);
    }

    /** Lets animations run to their end. */
    private static void settle() {
        // Advances the main looper's clock by a second and runs every message due by then,
        // including animation steps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Cart tab → 去结算. */
    private PostOrderActivity openCheckout(MainActivity main) {
        main.findViewById(R.id.tab_car).performClick();
        // Waits for the shirt row, so the cart has loaded before pay is tapped.
        waitUntil(() -> page(main).contains("条纹T恤"));
        main.findViewById(R.id.btn_paynow).performClick();
        return next(main);
    }

    /** Cart tab → 去结算 with the first shipping choice: the ￥108.00 order. */
    private PostOrderActivity checkout(MainActivity main) {
        PostOrderActivity post = openCheckout(main);
        // Waits for the default address to show before picking shipping, because a reload with the
        // address would redo the shipping choices.
        waitUntil(() -> texts(post.view).contains("解放街1号"));
        chooseExpress(post, 0);
        // ￥108.00 is the seeded ￥98.00 of shirts with the first shipping choice.
        waitUntil(() -> "￥108.00".equals(((TextView) post.findViewById(R.id.lab_down_money)).getText().toString()));
        return post;
    }

    /** Opens goods detail by tapping the first goods on the home page. */
    private OrderDetailActivity openGoods(MainActivity main) {
        List<ListHomeDoubleView> rows = new ArrayList<>();
        // Refilled on each poll, so a home list rebuilt by a later reply does not leave stale rows
        // in the list.
        waitUntil(() -> {
            rows.clear();
            find(main.findViewById(R.id.main_tab_content), ListHomeDoubleView.class, rows);
            return !rows.isEmpty();
        });
        // The left half of the first goods pair on the home page.
        rows.get(0).findViewById(R.id.left_view_parent).performClick();
        OrderDetailActivity goods = next(main);
        waitUntil(() -> texts(goods.getWindow().getDecorView()).contains("积分水果糖"));
        return goods;
    }

    @SuppressWarnings("unchecked")
    private static <T> void find(View v, Class<T> c, List<T> out) {
        // Depth-first and including v itself. It appends to out without clearing it.
        if (c.isInstance(v)) out.add((T) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), c, out);
    }
}
