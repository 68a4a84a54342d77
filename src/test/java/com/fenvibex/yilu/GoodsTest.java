/*
 * Robolectric tests for the home page, goods detail, categories, goods and review lists, group
 * buys, and screens built straight from an intent, all against a server whose tables the tests
 * seed or change mid-test. A test reaches a screen by tapping a view and taking the intent that
 * the starting activity recorded (open, opened, started). Each tap first measures and lays out the
 * screen at 1080 × 1920 px, so views found by their text are sized and shown. waitUntil polls for
 * server replies, and frames and layout run the main looper so timers, smooth scrolls and list
 * paging reach the views. Lists page on when the selection is set to their last row and the list's
 * own scroll listener is told the scroll went idle.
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
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.fenvibex.yilu.activity.*;
import com.fenvibex.yilu.adapter.GoodsAdapter;
import com.fenvibex.yilu.base.AppStorage;
import com.fenvibex.yilu.base.Default;
import com.fenvibex.yilu.view.*;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import shopserver.Data;

public class GoodsTest extends AppTestBase {
    @Test
    public void homeShowsBannersTickerShortcutsGoodsPairsAndRefreshes() {
        // A block whose url is goods 161. Tapping its text must open that goods.
        server.data.table("blocks").add(Data.map("id", "13", "block", "1477989204", "name", "积分超市上新", "url", "161", "goods_id", ""));
        MainActivity main = launch();
        ListView list = homeList(main);
        String t = texts(list);
        for (String s : new String[] {"积分超市", "附近商家", "积分转出", "积分超市新品上架", "注册协议", "积分水果糖", "积分棒棒糖"})
            assertTrue(s, t.contains(s));
        List<ListHomeDoubleView> rows = views(list, ListHomeDoubleView.class);
        // Seven adapter rows in the home list, for the server data these tests start from.
        assertEquals(7, list.getAdapter().getCount());
        ViewPager banner = views(list, FirstView.class).get(0).findViewById(R.id.first_view);
        assertEquals(4, banner.getAdapter().getCount());
        // From page 0 the timer moves to page 1 without any touch.
        waitUntil(() -> banner.getCurrentItem() == 1);
        // Pages are found by their tag, which is the page index.
        tap(main, tagged(banner, 1));
        assertTrue(opened(main).getStringExtra("url").endsWith("func=main_get_register_store"));
        // From the third banner the timer goes on to the fourth.
        banner.setCurrentItem(2);
        waitUntil(() -> banner.getCurrentItem() != 2);
        assertEquals(3, banner.getCurrentItem());
        // A touch that a parent takes over (the pager gets a cancel, no up) lets the banners turn on.
        long now = SystemClock.uptimeMillis();
        banner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        banner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 100, 100, 0));
        // From the fourth page, the next turn wraps to the first.
        waitUntil(() -> banner.getCurrentItem() == 0);
        // Scrolled one screen down to the goods and back, the banners and the ticker turn on.
        View tips = views(list, ThridView.class).get(0).findViewById(R.id.scrollview_tips);
        // A 600 px high list, so that scrolling 600 px takes the header rows out of the window.
        layoutSmall(list);
        list.scrollListBy(600);
        assertFalse(banner.isAttachedToWindow() || tips.isAttachedToWindow());
        list.scrollListBy(-600);
        // The positions before the rows came back, so the wait below can see that both moved
        // again.
        int page = banner.getCurrentItem(), line = tips.getScrollY();
        // The ticker's smooth scroll steps as a drawn frame would step it.
        waitUntil(() -> { frames(); tips.computeScroll(); return banner.getCurrentItem() != page && tips.getScrollY() != line; });
        tap(main, find(list, "积分超市新品上架"));
        assertEquals("161", opened(main).getStringExtra("id"));
        tap(main, rows.get(0).findViewById(R.id.right_view_parent));
        Intent goods = opened(main);
        assertEquals(OrderDetailActivity.class.getName(), goods.getComponent().getClassName());
        assertEquals("162", goods.getStringExtra("id"));

        server.data.find("goods", "goods_id", "161").put("name", "新款水果糖");
        // The number of live timer threads before the refresh, which the count must return to once
        // the new rows replace the old.
        long timers = timerThreads();
        pull(main.findViewById(R.id.uiscrollview));
        waitUntil(() -> texts(homeList(main)).contains("新款水果糖"));
        // The new banners and ticker have their timers; those of the ones they replace have ended.
        waitUntil(() -> timerThreads() == timers);

        EditText search = main.findViewById(R.id.txt_input);
        search.setText("果");
        // The search action opens the goods list with the typed key as its extra.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent l = opened(main);
        assertEquals(ListActivity.class.getName(), l.getComponent().getClassName());
        assertEquals("果", l.getStringExtra("key"));

        // The 精选商品 shortcut opens its goods (2463).
        OrderDetailActivity pick = open(main, find(homeList(main), "精选商品"));
        waitUntil(() -> texts(pick.topView).contains("精选明前龙井"));
    }

    @Test
    public void unreadMessagesOrAPushLightTheMessageShortcut() {
        MainActivity main = launch();
        assertEquals(View.GONE, messageDot(main).getVisibility());
        // Logged in through a home shortcut, staying on the home tab: the message, distribution and order dots light.
        tap(main, find(homeList(main), "积分转出"));
        waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        backAndResume(main, login(main, "13800000001", "123456"));
        waitUntil(() -> dotsShown(main));

        // Every stored message is marked read, so only the push message can light the dot below.
        for (Map<String, Object> m : server.data.table("messages")) m.put("readed", "1");
        Default.SetPushMessage("90", "新品上架", "", "");
        MainActivity third = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> messageDot(third).getVisibility() == View.VISIBLE);
    }

    @Test
    public void goodsDetailSpecsCartBuyNowAndFavourite() {
        MainActivity main = launch();
        // The first banner page, tag 0, opens goods 121.
        OrderDetailActivity d = open(main, tagged(views(homeList(main), FirstView.class).get(0), 0));
        waitUntil(() -> texts(d.topView).contains("纯棉T恤"));
        String t = texts(d.findViewById(android.R.id.content));
        for (String s : new String[] {"59.00", "99.00", "已售120件", "库存：250", "颜色", "尺码", "蓝色", "XL"}) assertTrue(s, t.contains(s));
        tap(d, find(d, "蓝色"));
        tap(d, find(d, "L"));
        // Blue in size L is priced 63.00.
        waitUntil(() -> texts(d.topView).contains("63.00"));
        tap(d, find(d, "＋"));
        assertEquals("2", d.countEdit.getText().toString());

        d.addToCartButton.performClick();
        waitUntil(() -> shadowOf(d).peekNextStartedActivity() != null);
        backAndResume(d, login(d, "13800000001", "123456"));
        d.addToCartButton.performClick();
        waitUntil(() -> alerted(d.getString(R.string.tjwc)));
        // A normal cart row: buynow 0 with the count of 2.
        assertEquals(1, rows("cart", "goods_id", "121", "product_id", "21", "qty", "2", "buynow", "0"));
        main.findViewById(R.id.tab_car).performClick();
        waitUntil(() -> texts(main.findViewById(R.id.main_tab_content)).contains("纯棉T恤"));

        d.buyNowButton.performClick();
        Intent buy = opened(d);
        assertEquals(PostOrderActivity.class.getName(), buy.getComponent().getClassName());
        assertEquals(1, buy.getIntExtra("buynow", 0));
        // A separate row flagged buynow 1 for the same product, which the checkout intent refers
        // to with its buynow extra.
        assertEquals(1, rows("cart", "goods_id", "121", "product_id", "21", "buynow", "1"));

        d.favoriteButton.performClick();
        waitUntil(() -> alerted(d.getString(R.string.ysc)));
        assertEquals(1, rows("favorites", "member_id", "1001", "goods_id", "121"));
        d.favoriteButton.performClick();
        waitUntil(() -> alerted(d.getString(R.string.yqx)));
        assertEquals(0, rows("favorites", "member_id", "1001", "goods_id", "121"));
    }

    @Test
    public void goodsDetailSharesShowsWebTabsPicturesAndTakesQuestions() throws Exception {
        MainActivity main = loggedIn();
        OrderDetailActivity d = open(main, tagged(views(homeList(main), FirstView.class).get(0), 0));
        waitUntil(() -> texts(d.topView).contains("纯棉T恤"));
        assertEquals(1, rows("footprints", "member_id", "1001", "goods_id", "121"));

        tap(d, d.findViewById(R.id.btn_share1));
        Intent chooser = started(d);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("纯棉T恤", send.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = send.getStringExtra(Intent.EXTRA_TEXT);
        Map<String, Object> g = server.data.find("goods", "goods_id", "121");
        assertTrue(body.contains((String) g.get("distribution_title")));
        // The share text holds the goods' distribution link joined onto the app's main URL.
        assertTrue(body.contains(Default.MainURL + g.get("distribution_url")));

        WebView web = d.detailWebView.findViewById(R.id.main_view);
        String[] funcs = {"main_get_goods_detials", "main_get_goods_evaluat", "main_get_goods_consult", "main_get_goods_sell"};
        // The tabs are tapped from 4 down to 1, so the page last loaded, and read below, is the
        // detail page of tab 1.
        for (int i = 4; i >= 1; i--) {
            tap(d, d.findViewById(R.id.class.getField("btn_list_productdetailswebview" + i).getInt(null)));
            String url = shadowOf(web).getLastLoadedUrl();
            assertTrue(url, url.startsWith(Default.MainURL) && url.endsWith("func=" + funcs[i - 1] + "&goods_id=121"));
        }
        // The detail page's HTML is fetched over HTTP from the loaded URL, to find a real
        // showimages link in it.
        String page = new String(new java.net.URL(shadowOf(web).getLastLoadedUrl()).openStream().readAllBytes(), "UTF-8");
        // The link runs up to the next double quote, and &amp; is turned back into & as in the
        // HTML attribute.
        String link = page.substring(page.indexOf("storecodeweb://showimages")).split("\"")[0].replace("&amp;", "&");
        // Returning true means the client handled the link itself, here by starting the gallery
        // screen with the goods' 2 pictures.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
        ShowImageActivity pics = open(d, null);
        assertEquals(2, ((ViewPager) pics.findViewById(R.id.first_view)).getAdapter().getCount());
        backAndResume(d, pics);

        tap(d, views(d.topView, ExtendImageView.class).get(0));
        ProductShowImageActivity one = open(d, null);
        assertTrue(one.getIntent().getStringExtra("image").contains("g121_"));
        // Zoomed in by a double tap and dragged up, the picture stays where it was dragged when the screen lays out again.
        PerfectScrollView pic = one.findViewById(R.id.first_view);
        ViewGroup vertical = (ViewGroup) pic.getChildAt(0);
        View image = ((ViewGroup) vertical.getChildAt(0)).getChildAt(0);
        // Waits until the image has been given its width, which happens in a later step on the
        // main looper.
        waitUntil(() -> image.getLayoutParams().width > 0);
        one.getWindow().getDecorView().requestLayout();
        frames();
        long t = SystemClock.uptimeMillis();
        // Four events 60 ms apart, alternating down and up: a double tap at (100, 100) that zooms
        // the picture in.
        for (int i = 0; i < 4; i++) image.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 60, i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 100, 100, 0));
        frames();
        pic.requestLayout();
        frames();
        // After the zoom and a relayout, the picture is scrolled to its centre, so the vertical
        // offset is above 0.
        int centred = vertical.getScrollY();
        pic.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_DOWN, 100, 300, 0));
        // Ten moves of 10 px upward, from y 300 to y 200, make one drag of 100 px.
        for (int i = 1; i <= 10; i++) pic.dispatchTouchEvent(MotionEvent.obtain(t, t + 400 + i * 16, MotionEvent.ACTION_MOVE, 100, 300 - i * 10, 0));
        pic.dispatchTouchEvent(MotionEvent.obtain(t, t + 1400, MotionEvent.ACTION_UP, 100, 200, 0));
        int dragged = vertical.getScrollY();
        assertTrue(centred + " " + dragged, centred > 0 && dragged != centred);
        pic.requestLayout();
        frames();
        // The offset set by the drag survives the relayout rather than snapping back to the
        // centre.
        assertEquals(dragged, vertical.getScrollY());
        backAndResume(d, one);

        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "storecodeweb://advisory");
        ProductAdvisoryActivity ask = open(d, null);
        tap(ask, ask.findViewById(R.id.btn_right));
        // An empty consult shows an alert and keeps the screen open.
        waitUntil(() -> alerted("请填写咨询内容"));
        assertFalse(ask.isFinishing());
        tap(ask, ask.findViewById(R.id.type_view3));
        ((EditText) ask.findViewById(R.id.txt_view)).setText("有加大码吗？");
        ((EditText) ask.findViewById(R.id.txt_link)).setText("13800000001");
        tap(ask, ask.findViewById(R.id.btn_right));
        waitUntil(ask::isFinishing);
        // type_view3 is stored as gask_type 2, with the typed text and contact, for this member
        // and goods.
        assertEquals(1, rows("consults", "goods_id", "121", "member_id", "1001", "gask_type", "2", "comment", "有加大码吗？", "contact", "13800000001"));
    }

    @Test
    public void detailRulesStockQuantityAndOffShelf() {
        OrderDetailActivity d = detail("121");
        waitUntil(() -> texts(d.topView).contains("纯棉T恤"));
        tap(d, find(d, "蓝色"));
        d.addToCartButton.performClick();
        // Only a colour is picked, so adding to the cart stops with the alert from R.string.yzgm.
        waitUntil(() -> alerted(d.getString(R.string.yzgm)));
        // Minus leaves the count at 1; it does not go below.
        tap(d, find(d, "－"));
        assertEquals("1", d.countEdit.getText().toString());
        tap(d, find(d, "XL"));
        waitUntil(() -> texts(d.topView).contains("64.00"));
        // XL in blue is out of stock. The add button shows R.string.flbhz, buy now is hidden and
        // the count reads 0.
        assertEquals(d.getString(R.string.flbhz), d.addToCartButton.getText().toString());
        assertEquals(View.GONE, d.buyNowButton.getVisibility());
        assertEquals("0", d.countEdit.getText().toString());
        tap(d, find(d, "M"));
        waitUntil(() -> d.buyNowButton.getVisibility() == View.VISIBLE);
        assertEquals("1", d.countEdit.getText().toString());
        d.countEdit.setText("99");
        d.countEdit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // 99 is lowered to 50, the stock of blue M.
        assertEquals("50", d.countEdit.getText().toString());
        // A spec picked while the quantity field is empty.
        d.countEdit.setText("");
        tap(d, find(d, "L"));
        waitUntil(() -> texts(d.topView).contains("63.00"));
        assertEquals(View.VISIBLE, d.buyNowButton.getVisibility());

        OrderDetailActivity one = detail("101");
        waitUntil(() -> texts(one.skuView).contains("原味"));
        // Goods 101 lists one spec value and leaves another out of its spec view.
        assertFalse(texts(one.skuView).contains("海苔"));
        server.data.find("products", "product_id", "38").put("store", "0");
        OrderDetailActivity none = detail("136");
        waitUntil(() -> none.addToCartButton.getText().toString().equals(none.getString(R.string.flbhz)));
        // With product 38's stock set to 0, goods 136 shows R.string.flbhz, and its button can no
        // longer be tapped.
        assertFalse(none.addToCartButton.isClickable());
        OrderDetailActivity off = detail("135");
        waitUntil(() -> off.addToCartButton.getText().toString().equals(off.getString(R.string.spyxj)));
        // Goods 135 shows R.string.spyxj, and its buy now button is hidden.
        assertEquals(View.GONE, off.buyNowButton.getVisibility());
    }

    @Test
    public void specPictureShowsOnTheFirstPageUntilASpecOfTheGalleryIsPicked() {
        // 奶油's picture is the goods' first picture; 原味's is its own.
        server.data.find("products", "product_id", "2").put("pic", "upload/g101_1.png");
        // Product 2's picture is set to the goods' own first picture for this test. Picking that
        // spec must then show the gallery's first page, not a separate spec page.
        OrderDetailActivity d = detail("101");
        waitUntil(() -> texts(d.skuView).contains("原味"));
        tap(d, find(d, "原味"));
        // 原味's picture is its own, so it takes the first page in place of the gallery's picture.
        waitUntil(() -> firstPicture(d).endsWith("upload/g101_p1.png"));
        tap(d, find(d, "奶油"));
        waitUntil(() -> "6.00".equals(((TextView) d.topView.findViewById(R.id.lab_money)).getText().toString()));
        assertTrue(firstPicture(d), firstPicture(d).endsWith("upload/g101_1.png"));
    }

    @Test
    public void categoriesThreeLevelsLeafAllAndEmptyClass() {
        MainActivity main = launch();
        main.findViewById(R.id.tab_sort).performClick();
        View sort = main.findViewById(R.id.list_sort);
        waitUntil(() -> texts(sort).contains("本地生活"));
        server.data.table("categories").add(Data.map("classid", "600", "parentid", "0", "classname", "家居", "display", "1"));
        main.findViewById(R.id.tab_my).performClick();
        waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        backAndResume(main, login(main, "13800000001", "123456"));
        main.findViewById(R.id.tab_sort).performClick();
        waitUntil(() -> texts(sort).contains("家居"));
        // The first and last index of the same name being equal means the reload did not append a
        // second copy of the list.
        assertEquals(texts(sort).indexOf("服装"), texts(sort).lastIndexOf("服装"));
        SortActivity two = open(main, find(sort, "本地生活"));
        assertTrue(texts(two.findViewById(R.id.list_sort)).contains("美食") && texts(two.findViewById(R.id.list_sort)).contains("休闲"));
        tap(two, find(two.findViewById(R.id.list_sort), "美食"));
        assertTrue(texts(two.findViewById(R.id.list_sort)).contains("火锅") && texts(two.findViewById(R.id.list_sort)).contains("小吃"));
        two.findViewById(R.id.btn_back).performClick();
        // Back from the third level returns to the second level instead of closing the screen.
        assertTrue(texts(two.findViewById(R.id.list_sort)).contains("休闲") && !two.isFinishing());
        tap(two, find(two.findViewById(R.id.list_sort), "美食"));
        ListActivity hot = open(two, find(two.findViewById(R.id.list_sort), "火锅"));
        // The leaf class lists exactly 3 goods.
        waitUntil(() -> items(hot).size() == 3);
        assertTrue(texts(hot.findViewById(R.id.list_view)).contains("双人火锅套餐"));
        backAndResume(two, hot);
        tap(two, two.findViewById(R.id.btn_all));
        // The all button opens the list for the second-level class 400.
        assertEquals("400", opened(two).getStringExtra("classid"));

        backAndResume(main, two);
        ListActivity none = open(main, find(sort, "其他"));
        // A class with no goods shows the tips label and an empty list.
        waitUntil(() -> none.findViewById(R.id.lab_tips).getVisibility() == View.VISIBLE);
        assertEquals(0, items(none).size());

        backAndResume(main, none);
        main.findViewById(R.id.tab_home).performClick();
        ListActivity market = open(main, views(homeList(main), SecondView.class).get(0).findViewById(R.id.btn_supermarket));
        // goodClass is read through reflection. The right-hand button is shown only after that
        // field has been filled.
        waitUntil(() -> !field(market, "goodClass").isEmpty());
        assertEquals(View.VISIBLE, market.findViewById(R.id.hhv_right).getVisibility());
        SortOneActivity one = open(market, market.findViewById(R.id.hhv_right));
        tap(one, find(one.findViewById(R.id.list_sort), "积分超市"));
        Intent sub = opened(one);
        assertEquals(SortActivity.class.getName(), sub.getComponent().getClassName());
        // The supermarket's own top category opens the category screen as a supermarket screen,
        // with its sub-classes passed in the data extra.
        assertTrue(sub.getBooleanExtra("is_super", false) && sub.getStringExtra("data").contains("积分零食"));
    }

    @Test
    public void goodsListPagesSortsSearchesAndRefreshes() {
        MainActivity main = launch();
        ListActivity l = open(main, views(homeList(main), SecondView.class).get(0).findViewById(R.id.btn_supermarket));
        waitUntil(() -> items(l).size() == 10);
        assertEquals(1, ((ListView) l.findViewById(R.id.list_view)).getFooterViewsCount());
        scrollToEnd(l);
        waitUntil(() -> items(l).size() == 12);
        // No footer once the last page arrives: 10 + 2 goods, and nothing left to load.
        assertEquals(0, ((ListView) l.findViewById(R.id.list_view)).getFooterViewsCount());

        View price = l.findViewById(R.id.select_view3);
        price.performClick();
        // The first price tap puts one goods first, the second tap another, so each tap flips the
        // sort order.
        waitUntil(() -> items(l).size() == 10 && "积分牙刷".equals(items(l).get(0).get("name")));
        price.performClick();
        waitUntil(() -> items(l).size() == 10 && "积分水果糖".equals(items(l).get(0).get("name")));

        // A search empties the list at once; one sent while the next page still loads shows only its own goods.
        ListView list = l.findViewById(R.id.list_view);
        list.setSelection(0);
        frame(l);
        EditText key = l.findViewById(R.id.txt_input);
        key.setText("积分");
        key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Only a measure and layout, with no reply run yet, so the empty list proves that the list
        // clears before any reply arrives.
        frame(l);
        assertEquals(0, views(list, ListDoubleGoodsView.class).size());
        waitUntil(() -> items(l).size() == 10);
        // The next page's request is still pending when the new search is sent. Its late reply
        // must not add goods to the new search.
        scrollToEnd(l);
        key.setText("洗");
        key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        awaitReplies();
        assertEquals(2, items(l).size());
        for (Map<String, String> g : items(l)) assertTrue(g.get("name"), g.get("name").contains("洗"));
        assertEquals(View.GONE, l.findViewById(R.id.lab_tips).getVisibility());
        server.data.find("goods", "goods_id", "169").put("name", "积分洗洁精");
        pull(l.findViewById(R.id.uiscrollview));
        // The refreshed search shows the renamed goods as its second row, with the count unchanged
        // at 2.
        waitUntil(() -> items(l).size() == 2 && "积分洗洁精".equals(items(l).get(1).get("name")));
        key.setText("无此商品");
        key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitUntil(() -> l.findViewById(R.id.lab_tips).getVisibility() == View.VISIBLE);
        assertEquals(0, items(l).size());
    }

    @Test
    public void reusedGoodsRowsShowTheMarketPriceOfAllButGroupBuys() {
        MainActivity main = launch();
        main.findViewById(R.id.tab_sort).performClick();
        View sort = main.findViewById(R.id.list_sort);
        waitUntil(() -> texts(sort).contains("本地生活"));
        SortActivity two = open(main, find(sort, "本地生活"));
        ListActivity l = open(two, two.findViewById(R.id.btn_all));
        waitUntil(() -> items(l).size() == 10);
        ListView list = l.findViewById(R.id.list_view);
        GoodsAdapter adapter = (GoodsAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // One row shows the rows in turn, as the list does with a row scrolled out: 团 141|142, 143|团 144, 145|146, …
        View row = null;
        for (int p : new int[] {0, 1, 2, 3, 4, 0}) {
            // Each list row holds two goods, at item positions 2p and 2p + 1. Position 0 comes
            // back last to check that a row used for other goods is reset.
            row = adapter.getView(p, row, list);
            for (int side = 0; side < 2; side++) {
                HashMap<String, String> goods = items(l).get(2 * p + side);
                View price = row.findViewById(side == 0 ? R.id.lab_left_money2 : R.id.lab_right_money2);
                // The goods name is the failure message. The expected value is visible for goods
                // that are not group buys.
                assertEquals(goods.get("name"), !"1".equals(goods.get("extend4")), price.getVisibility() == View.VISIBLE);
            }
        }
    }

    @Test
    public void storeReviewsScrolledShowTheirOwnTextAndStars() {
        EvaluatActivity reviews = build(EvaluatActivity.class, new Intent().putExtra("id", "1002"));
        ListView list = reviews.findViewById(R.id.list_view);
        waitUntil(() -> list.getAdapter().getCount() == 11);
        // The list is laid out 600 px high, so the scrolling reuses rows.
        layoutSmall(list);
        for (int k = 0; k < 40; k++) {
            list.scrollListBy(k < 20 ? 150 : -150);
            for (int i = 0; i < list.getChildCount(); i++) {
                if (!(list.getChildAt(i) instanceof EvaluatView)) continue;
                View row = list.getChildAt(i);
                // A child's adapter position is the first visible position plus its index among
                // the children.
                HashMap<?, ?> review = (HashMap<?, ?>) list.getAdapter().getItem(list.getFirstVisiblePosition() + i);
                assertEquals(review.get("content"), ((TextView) row.findViewById(R.id.member_content)).getText().toString());
                int yellow = 0;
                for (int id : new int[] {R.id.member_star1, R.id.member_star2, R.id.member_star3, R.id.member_star4, R.id.member_star5})
                    if (shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId() == R.mipmap.stars_yellow) yellow++;
                assertEquals(review.get("content").toString(), review.get("point"), String.valueOf(yellow));
            }
        }
    }

    @Test
    public void groupBuyShowsShopDistanceCallsAndOpensShop() {
        MainActivity main = loggedIn();
        // The stored position, which the distance label is computed from.
        AppStorage.setPositionX("28.0000", main);
        AppStorage.setPositionY("120.6500", main);
        EditText search = main.findViewById(R.id.txt_input);
        search.setText("火锅");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListActivity l = open(main, null);
        waitUntil(() -> items(l).size() == 2);
        TuanGouDetailActivity g = open(l, find(l.findViewById(R.id.list_view), "双人火锅套餐"));
        Map<String, Object> shop = server.data.find("members", "member_id", "1002");
        waitUntil(() -> texts(g.findViewById(R.id.sjxx)).contains((String) shop.get("shop_name")));
        assertEquals(1, rows("footprints", "member_id", "1001", "goods_id", "141"));
        assertFalse(((TextView) g.findViewById(R.id.store_km)).getText().toString().isEmpty());
        tap(g, find(g, "电话"));
        AlertDialog call = ShadowAlertDialog.getLatestAlertDialog();
        call.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent dial = started(g);
        // The confirmed dialog starts a direct call to the shop's phone number.
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:" + shop.get("shop_phone"), dial.getDataString());
        tap(g, g.findViewById(R.id.sjxx));
        Intent s = opened(g);
        assertEquals(ShopActivity.class.getName(), s.getComponent().getClassName());
        assertEquals("1002", s.getStringExtra("id"));

        back(l, close(g));
        TuanGouDetailActivity four = open(l, find(l.findViewById(R.id.list_view), "四人火锅套餐"));
        waitUntil(() -> texts(four.skuView).contains("加量"));
        four.countEditText.setText("9");
        tap(four, find(four, "加量"));
        waitUntil(() -> texts(four.topView).contains("49.00"));
        // Picking the spec lowered the typed 9 to 5.
        assertEquals("5", four.countEditText.getText().toString());
    }

    @Test
    public void screensNothingStartsWorkWithTheirExtras() throws Exception {
        SupermarketActivity market = build(SupermarketActivity.class, new Intent());
        waitUntil(() -> items(market).size() == 10);
        frame(market);
        ListView goods = market.findViewById(R.id.list_view);
        // Price tapped twice before the first page came: the list empties at once and shows only the second order.
        market.findViewById(R.id.select_view3).performClick();
        market.findViewById(R.id.select_view3).performClick();
        frame(market);
        // A measure and layout only, with no reply run. The list is already empty after the two
        // taps.
        assertEquals(0, views(goods, ListDoubleGoodsView.class).size());
        awaitReplies();
        assertEquals(10, items(market).size());
        // The second tap restores the starting order, so only its reply must show, with the first
        // goods as before.
        assertEquals("积分水果糖", items(market).get(0).get("name"));
        market.findViewById(R.id.select_view3).performClick();
        waitUntil(() -> items(market).size() == 10 && "积分牙刷".equals(items(market).get(0).get("name")));
        scrollToEnd(market, goods);
        waitUntil(() -> items(market).size() == 12);
        goods.setSelection(0);
        layout(market);
        // A refresh goes back to the first page of 10 goods, after which paging reaches 12 again.
        pull(market.findViewById(R.id.uiscrollview));
        waitUntil(() -> items(market).size() == 10);
        scrollToEnd(market, goods);
        waitUntil(() -> items(market).size() == 12);
        goods.setSelection(0);
        layout(market);
        tap(market, views(goods, ListDoubleGoodsView.class).get(0).findViewById(R.id.left_view_parent));
        // The left half of the first row opens goods 172.
        assertEquals("172", opened(market).getStringExtra("id"));

        EvaluatActivity reviews = build(EvaluatActivity.class, new Intent().putExtra("id", "1002"));
        ListView list = reviews.findViewById(R.id.list_view);
        waitUntil(() -> list.getAdapter().getCount() == 11);
        scrollToEnd(reviews, list);
        // The footer is removed once the last page has been loaded.
        waitUntil(() -> list.getFooterViewsCount() == 0);
        assertTrue(list.getAdapter().getCount() > 10);
        list.setSelection(0);
        layout(reviews);
        // pulled twice before the first page comes
        pull(reviews.findViewById(R.id.uiscrollview));
        pull(reviews.findViewById(R.id.uiscrollview));
        // At least 11 means the first refresh has returned; the second must not add to it.
        waitUntil(() -> list.getAdapter().getCount() >= 11);
        // The replies arrive on another thread, so this real pause gives a late duplicate reply
        // time to arrive before the count is checked.
        Thread.sleep(300);
        layout(reviews);
        assertEquals(11, list.getAdapter().getCount());
        scrollToEnd(reviews, list);
        // Paging from the refreshed first page reaches 13 items.
        waitUntil(() -> list.getAdapter().getCount() == 13);

        SettledActivity settled = build(SettledActivity.class, new Intent());
        assertTrue(texts(settled.findViewById(android.R.id.content)).contains("商家入驻"));
    }

    // ---- helpers ----

    private MainActivity loggedIn() {
        // Signs in from the member tab, which starts the login screen, and returns to the home
        // tab.
        MainActivity main = launch();
        main.findViewById(R.id.tab_my).performClick();
        waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        backAndResume(main, login(main, "13800000001", "123456"));
        main.findViewById(R.id.tab_home).performClick();
        return main;
    }

    private static OrderDetailActivity detail(String id) {
        return build(OrderDetailActivity.class, new Intent().putExtra("id", id));
    }

    private static <T extends Activity> T build(Class<T> c, Intent i) {
        // setup() takes the activity through create, start and resume before the first layout.
        T a = Robolectric.buildActivity(c, i).setup().get();
        layout(a);
        return a;
    }

    private static ListView homeList(MainActivity main) {
        ListView list = main.findViewById(R.id.uiscrollView_main_view);
        // Waits for the home list to get its rows, then lays the screen out so they are sized.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        layout(main);
        return list;
    }

    /** Lets the screens lay out and draw their next frames. */
    private static void frames() {
        // 100 ms of looper time, enough for the next frames' posted work to run.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
    }

    /** The timer threads running (the home banners' and ticker's). */
    private static long timerThreads() {
        // Counts live threads whose names start with "Timer-", the default names of
        // java.util.Timer threads.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.isAlive() && t.getName().startsWith("Timer-")).count();
    }

    private static boolean dotsShown(MainActivity main) {
        // The three dots sit in the home list's SecondView row.
        View second = views(homeList(main), SecondView.class).get(0);
        for (int id : new int[] {R.id.tabitemhomeviewimage1, R.id.tabitemhomeviewimage2, R.id.tabitemhomeviewimage3})
            if (second.findViewById(id).getVisibility() != View.VISIBLE) return false;
        return true;
    }

    private static View messageDot(MainActivity main) {
        ListView list = homeList(main);
        return views(list, SecondView.class).get(0).findViewById(R.id.tabitemhomeviewimage3);
    }

    /** The URL of the picture on the first page of the goods page's top pictures (with the server's address once it loads). */
    @SuppressWarnings("unchecked")
    private static String firstPicture(OrderDetailActivity d) {
        ViewPager pager = d.topView.findViewById(R.id.first_view);
        // The pager adapter's private views list, read by reflection. Its first page's image URL
        // is the picture that page shows.
        return ((ExtendImageView) ((List<View>) ReflectionHelpers.getField(pager.getAdapter(), "views")).get(0)).imageurl;
    }

    /** Lays a list out 480 × 600 px from its first row, so that scrolling it reuses the rows scrolled out. */
    private static void layoutSmall(ListView list) {
        // Measured and laid out from the list's first row, 480 × 600 px.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 600);
    }

    private static List<java.util.HashMap<String, String>> items(Activity l) {
        ListView list = l.findViewById(R.id.list_view);
        // The list's adapter is wrapped for its headers and footers, so the goods adapter is
        // reached through HeaderViewListAdapter.
        return ((GoodsAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).items;
    }

    private static String field(Object o, String name) {
        try {
            // Only fields declared on the runtime class itself are found, not those of its
            // superclasses. Any failure becomes an AssertionError.
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (String) f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Intent started(Activity from) {
        // Unlike opened, this does not report a result back to the starting activity.
        waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    /**
     * Counts table rows matching every key and value pair in kv. kv holds key, value, key, value,
     * and each value is compared with equals, so a row value that is not an equal String never
     * matches.
     */
    private int rows(String table, String... kv) {
        int n = 0;
        outer:
        for (Map<String, Object> r : server.data.table(table)) {
            // Any pair that fails skips to the next row without counting it.
            for (int i = 0; i < kv.length; i += 2) if (!kv[i + 1].equals(r.get(kv[i]))) continue outer;
            n++;
        }
        return n;
    }

    /** Taps a view (lays the screen out first), then opens the screen that tap started. */
    private static <T extends Activity> T open(Activity from, View v) {
        // With a null view, only the screen already started is taken.
        if (v != null) tap(from, v);
        waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        T a = next(from);
        layout(a);
        return a;
    }

    /** The intent of the screen started last; tells the starter it came back, so it may start another. */
    private static Intent opened(Activity from) {
        waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent i = shadowOf(from).getNextStartedActivity();
        // Delivers a cancelled result for that intent, as if the started screen had returned with
        // nothing.
        shadowOf(from).receiveResult(i, Activity.RESULT_CANCELED, null);
        return i;
    }

    private static void tap(Activity a, View v) {
        layout(a);
        // performClick returns false when the view has no click listener, so a view that ignores
        // taps fails here.
        assertTrue(v.performClick());
    }

    private static void layout(Activity a) {
        // Lays out first, then runs the messages already due on the main looper.
        frame(a);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Measures and lays the screen out as its next frame does, before any reply runs. */
    private static void frame(Activity a) {
        View root = a.getWindow().getDecorView();
        // The same 1080 × 1920 size on every call, so views found by text have real positions.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    /** Drags the content down past the refresh point and lets go. */
    private static void pull(View v) {
        long t = SystemClock.uptimeMillis();
        // Down at y 300, moves in 40 px steps from 340 to 900, then up at 900. All events share
        // the same time t.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500, 300, 0));
        for (int y = 340; y <= 900; y += 40) v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 500, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 500, 900, 0));
    }

    private static void scrollToEnd(ListActivity l) {
        scrollToEnd(l, l.findViewById(R.id.list_view));
    }

    /** Scrolls the list to its end and lets it report that it stopped there. */
    private static void scrollToEnd(Activity a, ListView list) {
        layout(a);
        // Selecting the last row brings the list's end into view, but setSelection alone is not a
        // scroll that stopped.
        list.setSelection(list.getCount() - 1);
        layout(a);
        try {
            // The list's listener is kept in AbsListView's private field. It is read here so the
            // idle state can be sent to it directly.
            Field f = AbsListView.class.getDeclaredField("mOnScrollListener");
            f.setAccessible(true);
            ((AbsListView.OnScrollListener) f.get(list)).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static View tagged(View root, int tag) {
        View[] found = new View[1];
        waitUntil(() -> {
            // The view is laid out again on each poll, because its pages may be added only after a
            // reply. If several views carry the tag, the last one found wins.
            layout((Activity) root.getContext());
            for (View v : views(root, View.class)) if (Integer.valueOf(tag).equals(v.getTag())) found[0] = v;
            return found[0] != null;
        });
        return found[0];
    }

    private static View find(Activity a, String text) {
        // Searches the whole window, dialogs aside.
        return find(a.getWindow().getDecorView(), text);
    }

    /** The visible view showing this text, or the clickable parent it sits in. */
    private static View find(View root, String text) {
        // Only text views that are shown count. The first one with the exact text is used.
        for (TextView v : views(root, TextView.class))
            if (v.isShown() && text.equals(v.getText().toString())) {
                View c = v;
                while (!c.isClickable() && c.getParent() instanceof View && c != root) c = (View) c.getParent();
                // If nothing up to root is clickable, the text view itself is returned.
                return c.isClickable() ? c : v;
            }
        throw new AssertionError("no view " + text);
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> List<T> views(View v, Class<T> type) {
        // Depth-first, including v itself when it matches.
        List<T> out = new ArrayList<>();
        if (type.isInstance(v)) out.add((T) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(views(((ViewGroup) v).getChildAt(i), type));
        return out;
    }
}
