/*
 * Drives the shop screens end to end against the server data the base class exposes: the nearby
 * store list with paging, refresh and search, its map mode, the place picker, a store's own page,
 * and the merchant's report and management screens. The helpers build a location fix, open
 * NearbyActivity from the home screen, and step the paused main looper so list rows exist before
 * they are read. Server answers arrive on other threads, so every check on loaded data polls with
 * waitUntil instead of asserting at once. Each test passes the activities it opened to end, which
 * finishes them and runs their onDestroy on the main thread.
 */
package com.fenvibex.yilu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import androidx.test.platform.app.InstrumentationRegistry;
import com.amap.api.location.AMapLocation;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.fenvibex.yilu.activity.MainActivity;
import com.fenvibex.yilu.activity.ManagementActivity;
import com.fenvibex.yilu.activity.MapActivity;
import com.fenvibex.yilu.activity.MapSearchActivity;
import com.fenvibex.yilu.activity.NearbyActivity;
import com.fenvibex.yilu.activity.ReportsActivity;
import com.fenvibex.yilu.activity.ShopActivity;
import com.fenvibex.yilu.activity.TuanGouDetailActivity;
import com.fenvibex.yilu.activity.WebActivity;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class ShopsTest extends AppTestBase {

    /**
     * Builds a successful fix (error code 0) at the given coordinates; the store list reads its
     * street and number, which NearbyActivity shows joined as "解放街10号" in the first test.
     */
    private static AMapLocation fix(double lat, double lng) {
        AMapLocation l = new AMapLocation("gps");
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setProvince("浙江省");
        l.setStreet("解放街");
        l.setNumber("10号");
        l.setErrorCode(0);
        return l;
    }

    /** Home → 附近商家, located at the given place. */
    private static NearbyActivity nearby(AMapLocation at) {
        MainActivity main = launch();
        // Runs frame inside each poll so posted main-looper work can create the home layout; the
        // button is clicked only once it has been found.
        waitUntil(() -> {
            frame();
            return main.findViewById(R.id.btn_nearby) != null;
        });
        main.findViewById(R.id.btn_nearby).performClick();
        NearbyActivity n = next(main);
        // Hands the fix straight to the activity's location callback, so the store query starts
        // from this position without a location service.
        n.onLocationChanged(at);
        return n;
    }

    /**
     * Counts data rows only: the cast shows the ListView wraps its adapter in a
     * HeaderViewListAdapter, whose own count would also include the loading footer.
     */
    private static int rows(ListView list) {
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    /** Lets the views lay out (list rows appear). */
    private static void frame() {
        // Advances the paused looper clock by 100 ms and runs every task due by then, including
        // layout passes and posted adapter updates.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The list's row i, scrolled into view. */
    private static View rowView(ListView list, int i) {
        list.setSelection(i);
        frame();
        // Children are indexed from the first visible row, so row 11 with row 8 at the top is
        // child 3; setSelection and frame bring the row on screen first, otherwise getChildAt
        // would return null.
        return list.getChildAt(i - list.getFirstVisiblePosition());
    }

    /** The picture a star of a shop card shows. */
    private static int star(View card, int id) {
        // Returns the resource id the star's drawable was built from, so a test can compare it
        // with R.mipmap.stars_yellow or stars_gry.
        return shadowOf(((ImageView) card.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String row(ListView list, int i) {
        return texts(rowView(list, i));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** A user's scroll that ends with the footer in view. */
    private static void scrollToEnd(ListView list) {
        // Reports touch-scroll first and idle last, with the last item (the footer) selected in
        // between, so the list's scroll listener sees a finished scroll that leaves the footer in
        // view, which is what asks for the next page.
        scrollState(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        list.setSelection(list.getCount() - 1);
        frame();
        scrollState(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    private static void scrollState(ListView list, int state) {
        // reportScrollStateChange is not public on AbsListView, so it is reached by reflection; it
        // passes the state on to the list's OnScrollListener just as a real drag does.
        ReflectionHelpers.callInstanceMethod(AbsListView.class, list, "reportScrollStateChange", ClassParameter.from(int.class, state));
    }

    /** Lets answers still on their way arrive and run. */
    private static void settle() throws InterruptedException {
        // A fixed wall-clock wait lets background requests finish, then frame runs the callbacks
        // they posted; tests use it before asserting that a count has stopped growing.
        Thread.sleep(300);
        frame();
    }

    private static void end(Activity... activities) {
        for (Activity a : activities) {
            a.finish();
            // finish only marks the activity; callActivityOnDestroy on the main thread runs its
            // onDestroy so its listeners and map views are released before the next test.
            InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(a));
        }
    }

    /** Me tab of the merchant 13800000002, logged in from it. */
    private static MainActivity merchantMe() {
        // The first Me tap happens while logged out and starts the login screen; after logging in
        // as the merchant and returning, a second tap shows the Me page with the merchant section
        // visible.
        MainActivity main = launch();
        main.findViewById(R.id.tab_my).performClick();
        waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        back(main, login(main, "13800000002", "123456"));
        main.findViewById(R.id.tab_my).performClick();
        waitUntil(() -> main.findViewById(R.id.linear_business1).getVisibility() == View.VISIBLE);
        return main;
    }

    @Test
    public void nearbyListsPagesRefreshesSearchesAndMapsStores() {
        // Located at 28.0, 120.64; the stores in the server data are sorted by distance from here.
        NearbyActivity n = nearby(fix(28.0, 120.64));
        ListView list = n.findViewById(R.id.list_view);
        // The first page holds 10 stores.
        waitUntil(() -> rows(list) == 10);
        assertTrue(row(list, 0).startsWith("鹿城小馆\n30人消费\n"));
        assertEquals("解放街10号", text(n, R.id.right_location));

        // Scrolling the footer into view loads page two; 12 rows and no footer show that the last
        // page was reached and the footer removed.
        scrollToEnd(list);
        waitUntil(() -> rows(list) == 12);
        assertEquals(0, list.getFooterViewsCount());
        assertTrue(row(list, 11).startsWith("滨江书吧"));

        // sort_right switches between list and map; its label changes to name the mode it will
        // switch back to.
        n.findViewById(R.id.sort_right).performClick();
        assertEquals("列表显示", text(n, R.id.sort_right));
        assertEquals(View.VISIBLE, n.findViewById(R.id.map_view).getVisibility());
        assertEquals(View.GONE, n.findViewById(R.id.uiscrollview).getVisibility());
        LinearLayout card = n.findViewById(R.id.linear_shop);
        assertTrue(texts(card).startsWith("鹿城小馆"));
        // The card under the map shows the nearest store at first; its fourth star is yellow.
        assertEquals(R.mipmap.stars_yellow, star(card, R.id.shop_star4));
        AMap map = ((MapView) n.findViewById(R.id.map)).getMap();
        // Zooms out to 11 so every marker is on screen; 13 markers are the 12 stores plus the own
        // position.
        map.moveCamera(CameraUpdateFactory.zoomTo(11));
        frame();
        List<Marker> markers = map.getMapScreenMarkers();
        assertEquals(13, markers.size()); // a marker per store and the own position
        for (Marker m : markers)
            if (m.getPosition().latitude == 28.004) n.onMarkerClick(m);
        assertTrue(texts(card).startsWith("五马街火锅"));
        assertEquals(R.mipmap.stars_gry, star(card, R.id.shop_star1));
        n.findViewById(R.id.sort_right).performClick();
        assertEquals(View.VISIBLE, n.findViewById(R.id.uiscrollview).getVisibility());

        // Renames the store in the server data, so the refreshed list can be told apart from the
        // rows already shown.
        server.data.find("members", "member_id", "1002").put("shop_name", "鹿城小馆二店");
        // Moves the pull-to-refresh view 400 pixels down through its setVerticalOffset method, as
        // a pull does; the list then reloads page one, and the new name proves the rows came back
        // from the server.
        ReflectionHelpers.callInstanceMethod(n.findViewById(R.id.uiscrollview), "setVerticalOffset", ClassParameter.from(int.class, -400));
        waitUntil(() -> rows(list) == 10 && row(list, 0).startsWith("鹿城小馆二店"));

        EditText search = n.findViewById(R.id.txt_input);
        search.setText("茶社");
        // Calls the editor action a keyboard's search key would send; the list is then replaced by
        // the matching stores.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitUntil(() -> rows(list) == 1);
        assertTrue(row(list, 0).startsWith("江心屿茶社"));
        end(n);
    }

    @Test
    public void pickingAPlaceReloadsTheStoresAroundIt() {
        NearbyActivity n = nearby(fix(28.0, 120.64));
        ListView list = n.findViewById(R.id.list_view);
        waitUntil(() -> rows(list) == 10);
        n.findViewById(R.id.right_location).performClick();
        MapSearchActivity m = next(n);
        // Places the picker near the second location; its POI search is answered by hand below.
        m.onLocationChanged(fix(28.044, 120.673));
        ArrayList<PoiItem> pois = new ArrayList<>();
        pois.add(new PoiItem("B1", new LatLonPoint(28.045, 120.674), "滨江广场", "滨江路1号"));
        // Answers with one place, built for the activity's own query (read by reflection) and
        // result code 1000, which the picker accepts.
        m.onPoiSearched(PoiResult.createPagedResult(ReflectionHelpers.getField(m, "poiQuery"), null, null, null, 20, 1, pois), 1000);
        ListView places = m.findViewById(R.id.map_list);
        assertEquals("滨江广场\n滨江路1号\n", row(places, 0));
        // Choosing a place finishes the picker; back returns its result, so NearbyActivity shows
        // the place's address and loads the stores around it, with the nearest one first.
        rowView(places, 0).performClick();
        assertTrue(m.isFinishing());
        back(n, m);
        assertEquals("滨江路1号", text(n, R.id.right_location));
        waitUntil(() -> rows(list) == 10 && row(list, 0).startsWith("滨江书吧"));
        end(m, n);
    }

    @Test
    public void mapSearchKeepsOnlyItsOwnResultsAndItsListReturnsThePlace() {
        // Built on its own without a caller, so the returned result can be read from its shadow.
        MapSearchActivity m = Robolectric.buildActivity(MapSearchActivity.class, new Intent()).setup().get();
        m.onLocationChanged(fix(28.0, 120.64));
        ListView places = m.findViewById(R.id.map_list);
        ArrayList<PoiItem> pois = new ArrayList<>();
        pois.add(new PoiItem("W1", new LatLonPoint(28.01, 120.65), "五马街", "鹿城区"));
        PoiSearch.Query own = ReflectionHelpers.getField(m, "poiQuery");
        // Neither a result with code 1806 nor a result for another query may fill the list, so its
        // adapter stays null; only the own query with code 1000 adds the one place.
        m.onPoiSearched(PoiResult.createPagedResult(own, null, null, null, 20, 1, pois), 1806);
        m.onPoiSearched(PoiResult.createPagedResult(new PoiSearch.Query("", "酒店", "浙江省"), null, null, null, 20, 1, pois), 1000);
        assertNull(places.getAdapter());
        m.onPoiSearched(PoiResult.createPagedResult(own, null, null, null, 20, 1, pois), 1000);
        assertEquals(1, places.getAdapter().getCount());
        // the map is moved and nothing is found around its new centre: the list and its places stay
        m.onCameraChangeFinish(new CameraPosition(new LatLng(28.02, 120.66), 14, 0, 0));
        // The camera change makes a new query, so the empty answer is built from the field read
        // again, not from the one saved above.
        m.onPoiSearched(PoiResult.createPagedResult(ReflectionHelpers.getField(m, "poiQuery"), null, null, null, 20, 1, new ArrayList<PoiItem>()), 1000);
        assertEquals(1, places.getAdapter().getCount());
        // The clicked place comes back with latitude as position_x, longitude as position_y and
        // its title as addre.
        places.performItemClick(rowView(places, 0), 0, 0);
        Intent back = shadowOf(m).getResultIntent();
        assertEquals(28.01, back.getDoubleExtra("position_x", 0), 0);
        assertEquals(120.65, back.getDoubleExtra("position_y", 0), 0);
        assertEquals("五马街", back.getStringExtra("addre"));
        end(m);
    }

    @Test
    public void storeRowOpensTheShopPage() throws Exception {
        NearbyActivity n = nearby(fix(28.0, 120.64));
        ListView list = n.findViewById(R.id.list_view);
        waitUntil(() -> rows(list) == 10);
        // Tapping the first row opens ShopActivity for the nearest store.
        rowView(list, 0).performClick();
        ShopActivity s = next(n);
        waitUntil(() -> text(s, R.id.shop_name).equals("鹿城小馆"));
        // The store has one picture, so the pager shows a single page.
        assertEquals(1, ((ViewPager) s.findViewById(R.id.first_view)).getAdapter().getCount());
        // The score tag is a whole score from 1 to 5 followed by 分.
        assertTrue(text(s, R.id.shop_star_tag).matches("[1-5]分"));
        assertEquals("已消费：30人", text(s, R.id.shop_number));
        assertEquals("鹿城小馆，欢迎光临。", text(s, R.id.shop_content));
        assertEquals("13条评价", text(s, R.id.evaluat_count));
        LinearLayout goods = s.findViewById(R.id.list_goods);
        // Only two of the three goods are shown; the third is hidden and ckqg counts the hidden
        // ones. Tapping it shows the rest and hides itself.
        assertEquals(3, goods.getChildCount());
        assertEquals(View.GONE, goods.getChildAt(2).getVisibility());
        assertEquals("查看其他1个商品", text(s, R.id.ckqg));
        s.findViewById(R.id.ckqg).performClick();
        assertEquals(View.VISIBLE, goods.getChildAt(2).getVisibility());
        assertEquals(View.GONE, s.findViewById(R.id.ckqg).getVisibility());
        LinearLayout reviews = s.findViewById(R.id.list_evaluats);
        // The page shows one review though the store has 13; the rest are behind the all-reviews
        // page.
        assertEquals(1, reviews.getChildCount());
        assertTrue(texts(reviews).contains("会再来"));

        // The phone handler is called with a null view; it asks first, and only the positive
        // button starts the dial intent, which idle lets run.
        s.btn_phone_click(null);
        AlertDialog dial = ShadowAlertDialog.getLatestAlertDialog();
        dial.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("tel:057788001002", shadowOf(s).getNextStartedActivity().getDataString());

        // The WebView does not fetch pages under Robolectric, so the URL handed to WebActivity is
        // fetched directly to check it is the store's review page.
        s.btn_allpj_click(null);
        WebActivity web = next(s);
        String url = web.getIntent().getStringExtra("url");
        assertTrue(url.contains("func=main_get_store_consult&id=1002&page=1"));
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("共13条评价"));
        }
        // Returns from the web page to ShopActivity as pressing back would.
        shadowOf(s).receiveResult(web.getIntent(), Activity.RESULT_OK, null);

        // The location row opens MapActivity titled with the store's name.
        s.findViewById(R.id.shop_location).performClick();
        MapActivity map = next(s);
        assertEquals("鹿城小馆", text(map, R.id.top_title));
        end(web, map, s, n);
    }

    @Test
    public void storeLocationShowsItOnTheMap() {
        NearbyActivity n = nearby(fix(28.0, 120.64));
        ListView list = n.findViewById(R.id.list_view);
        waitUntil(() -> rows(list) == 10);
        // The second row's location link opens the map centred on that store; 1e-4 allows for
        // rounding in the map's camera.
        rowView(list, 1).findViewById(R.id.linear_location).performClick();
        MapActivity map = next(n);
        assertEquals("五马街火锅", text(map, R.id.top_title));
        LatLng target = ((MapView) map.findViewById(R.id.map_view)).getMap().getCameraPosition().target;
        assertEquals(28.004, target.latitude, 1e-4);
        assertEquals(120.643, target.longitude, 1e-4);
        end(map, n);
    }

    @Test
    public void locationFailureSearchWithoutMatchAndStoreWithoutPosition() throws Exception {
        AMapLocation failed = new AMapLocation("gps");
        // Error code 12 marks a failed fix; the list is still loaded, but its rows show no
        // distance.
        failed.setErrorCode(12);
        NearbyActivity n = nearby(failed);
        ListView list = n.findViewById(R.id.list_view);
        waitUntil(() -> rows(list) == 10);
        assertFalse(row(list, 0).contains("km"));
        n.findViewById(R.id.sort_right).performClick();
        assertEquals(View.VISIBLE, n.findViewById(R.id.map_view).getVisibility());
        // With no position the map opens at its default zoom of 16.
        assertEquals(16, ((MapView) n.findViewById(R.id.map)).getMap().getCameraPosition().zoom, 0);
        n.findViewById(R.id.sort_right).performClick();
        EditText search = n.findViewById(R.id.txt_input);
        search.setText("无址小店");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // A search that finds nothing shows the tips label and leaves no rows and no footer.
        waitUntil(() -> n.findViewById(R.id.lab_tips).getVisibility() == View.VISIBLE);
        assertEquals(0, rows(list));
        assertEquals(0, list.getFooterViewsCount());
        // a search for 茶社 is cleared again before its stores come
        search.setText("茶社");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        search.setText("");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitUntil(() -> rows(list) >= 10);
        settle();
        assertEquals(10, rows(list));
        assertEquals(View.GONE, n.findViewById(R.id.lab_tips).getVisibility());
        end(n);

        // Store 1014 has no position and no reviews; its page still loads and shows zero reviews.
        Intent i = new Intent().putExtra("id", "1014");
        ShopActivity s = Robolectric.buildActivity(ShopActivity.class, i).setup().get();
        waitUntil(() -> text(s, R.id.shop_name).equals("无址小店"));
        assertEquals("0条评价", text(s, R.id.evaluat_count));
        assertEquals(0, ((LinearLayout) s.findViewById(R.id.list_evaluats)).getChildCount());
        end(s);
    }

    @Test
    public void merchantReportPagesThroughTheShopsOrders() throws Exception {
        // Logs in as the merchant and opens the order report from the merchant section.
        MainActivity main = merchantMe();
        main.findViewById(R.id.business_tap_report).performClick();
        ReportsActivity r = next(main);
        ListView list = r.findViewById(R.id.list_view);
        // The first page of the shop's orders holds 10 rows, newest order first.
        waitUntil(() -> rows(list) == 10);
        assertTrue(row(list, 0).startsWith("用户13800000001的100008号订单待验证\n"));
        // the scroll state changes twice with the footer in view before the next page comes
        list.setSelection(list.getCount() - 1);
        frame();
        scrollState(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        scrollState(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitUntil(() -> rows(list) >= 13);
        // settle checks that the three orders of page two arrive once, giving 13 rows, and that
        // the footer is gone after the last page.
        settle();
        assertEquals(13, rows(list));
        assertEquals(0, list.getFooterViewsCount());
        // Returns from the report to the main screen as pressing back would.
        shadowOf(main).receiveResult(r.getIntent(), Activity.RESULT_OK, null);

        // The merchant's shop button opens ShopActivity for the merchant's own store.
        main.findViewById(R.id.business_tap_shop).performClick();
        ShopActivity s = next(main);
        waitUntil(() -> text(s, R.id.shop_name).equals("鹿城小馆"));
        end(r, s, main);
    }

    @Test
    public void shopManagementListsGoodsAndOrdersAndOpensTheGoods() {
        MainActivity main = merchantMe();
        main.findViewById(R.id.business_tap_management).performClick();
        ManagementActivity m = next(main);
        LinearLayout goods = m.findViewById(R.id.list_goods);
        LinearLayout orders = m.findViewById(R.id.list_order);
        // The management screen fills plain LinearLayouts, not lists, so all 3 goods and all 13
        // orders are child views at once.
        waitUntil(() -> goods.getChildCount() == 3 && orders.getChildCount() == 13);
        assertTrue(texts(goods.getChildAt(0)).contains("双人火锅套餐\n29.00\n"));
        assertTrue(texts(orders.getChildAt(0)).contains("订单编号：100008\n"));
        // Tapping a good opens its detail; the sjxx button there opens the store page.
        goods.getChildAt(0).performClick();
        TuanGouDetailActivity d = next(m);
        waitUntil(() -> text(d, R.id.store_name).equals("鹿城小馆"));
        d.findViewById(R.id.sjxx).performClick();
        ShopActivity s = next(d);
        waitUntil(() -> text(s, R.id.shop_name).equals("鹿城小馆"));
        end(s, d, m, main);
    }
}
