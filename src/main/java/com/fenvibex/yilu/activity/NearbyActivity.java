/*
 * Shows nearby stores both as a paged list and as markers on an AMap 2D map, with store data
 * coming from the server's "get_store" call. A one-shot location fix, or a position returned from
 * MapSearchActivity, fills positionX/positionY and triggers the first page. A search, a
 * pull-to-refresh or a returned position clears the list, markers and map info view, resets
 * page/requestedPage, and reloads. Reaching the list end asks for the next page. Each response
 * ends with a paging object, and the stores before it go into storeList, the adapter and the map.
 * Tapping a marker swaps icons and shows the matching store in storeView.
 */
package com.fenvibex.yilu.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.MyLocationStyle;
import com.fenvibex.yilu.R;
import com.fenvibex.yilu.adapter.StoreAdapter;
import com.fenvibex.yilu.base.BaseActivity;
import com.fenvibex.yilu.base.Default;
import com.fenvibex.yilu.base.ServerInfo;
import com.fenvibex.yilu.base.AppStorage;
import com.fenvibex.yilu.control.ScrollChangeListener;
import com.fenvibex.yilu.view.DropDownView;
import com.fenvibex.yilu.view.ExtendListView;
import com.fenvibex.yilu.view.LoadingView;
import com.fenvibex.yilu.view.StoreView;
import com.fenvibex.yilu.view.UIScrollView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own location listener, its own marker click listener and the location source
 * for the map's my-location layer, so the map calls activate/deactivate here.
 */
public class NearbyActivity extends BaseActivity implements AMapLocationListener,
        AMap.OnMarkerClickListener, LocationSource {

    ExtendListView listView; //商店列表视图
    TextView footerView;
    LoadingView loadingView;
    StoreAdapter adapter; //商店列表适配器
    /**
     * Next page to request. It is reset to 1 by every reload and advanced only after a server
     * response has been processed.
     */
    int page = 1; //页码
    /**
     * -1 means nothing has been requested since the last reset. While it equals page, loadNextPage
     * does nothing, so a page that failed is not asked for again until a reset.
     */
    int requestedPage = -1; //最后一次请求页码
    TextView tipsLabel; //没有找到任务商店时显示的文本
    EditText searchInput; //搜索商店名输入框
    DropDownView dropDownView; //商店列表视图顶部显示下拉刷新的View
    UIScrollView scrollView; //包裹列表页的ScrollView

    Drawable listIcon; //列表图标
    Drawable mapIcon; //地图图标
    TextView sortTextView; //列表/地图切换时展示图标的TextView
    private RelativeLayout mapContainer; //包裹地图视图的容器
    LatLng currentLatLng; //记录当前地图所定位的位置
    /**
     * Mirrors the adapter's items. selectMarker searches it by coordinates to find the store
     * behind a tapped marker.
     */
    List<JSONObject> storeList = new ArrayList<JSONObject>();

    private MapView mapView; //地图视图
    private AMap aMap; //高德地图对象
    private MarkerOptions markerOptions; //地图标注
    private LinearLayout shopContainer; //包裹Marker对应的商店View的容器
    private StoreView storeView; //地图页展示商店信息的View
    private OnLocationChangedListener locationListener; //位置变化监听器
    public AMapLocationClient locationClient = null; //位置服务
    /**
     * Holds latitude as text, matching shop_position_x being used as the LatLng latitude. It stays
     * empty until a fix or a returned position, and is sent to the server as is.
     */
    public String positionX = "";  //纬度坐标
    public String positionY = ""; //经度坐标
    private String searchName = ""; //搜索框中输入的商店名

    /**
     * Marker currently drawn with the map_on icon. It is first set by addMarker for page 1's first
     * store.
     */
    Marker selectedMarker = null; //当前选中的标注

    /**
     * 为地图添加标注
     *
     * @param json
     * @param index
     */
    private void addMarker(JSONObject json, int index) {
        try {
            // The server's x is latitude and y is longitude, the same order as
            // positionX/positionY.
            LatLng location = new LatLng(json.getDouble("shop_position_x"), json.getDouble("shop_position_y"));
            // Only page 1's first store starts selected, which matches the storeView that
            // loadNextPage builds for that same store.
            if (page == 1 && index == 0) {
                //第一页的第一个标注显示为选中状态
                markerOptions = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.mipmap.map_on)).position(location).draggable(true);
                selectedMarker = aMap.addMarker(markerOptions);
            } else {
                markerOptions = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.mipmap.map)).position(location).draggable(true);
                aMap.addMarker(markerOptions);
            }
        } catch (JSONException eq) {
            eq.printStackTrace();
        }

    }

    /**
     * 设置定位
     *
     */
    private void setupLocation() {
        // The client is built once. deactivate and destroyLocationClient null it, and activate
        // then relies on it being non-null again.
        if(locationClient == null) {
            locationClient = new AMapLocationClient(getApplicationContext());
            AMapLocationClientOption option = new AMapLocationClientOption();
            locationClient.setLocationListener(this);
            //只定位一次
            option.setOnceLocation(true);
            //设置高精度
            option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            locationClient.setLocationOption(option);
            //启动定位
            locationClient.startLocation();
        }

        //设置定位样式
        MyLocationStyle locationStyle = new MyLocationStyle();
        //设置定位点样式
        locationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.mipmap.location_marker));
        locationStyle.strokeColor(Color.BLACK);
        locationStyle.radiusFillColor(Color.argb(100, 0, 0, 180));
        locationStyle.strokeWidth(1.0f);
        //给地图设置定位样式
        aMap.setMyLocationStyle(locationStyle);
        // With this activity as the source, onLocationChanged only forwards fixes after the map
        // has handed over a listener in activate.
        aMap.setLocationSource(this);
        aMap.getUiSettings().setMyLocationButtonEnabled(true);
        //启动定位
        aMap.setMyLocationEnabled(true);

    }

    /**
     * 销毁定位对象
     *
     */
    private void destroyLocationClient() {
        if (locationClient != null) {
            locationClient.onDestroy();
            locationClient = null;
        }
    }

    /**
     * 加载下一页
     */
    public void loadNextPage() {
        // Blocks a second request for the same page, e.g. repeated scroll-end events while page 2
        // is still loading.
        if (page == requestedPage)
            return;               //页码相同,则不请求
        requestedPage = page;              //记录请求页码
        footerView.setVisibility(View.GONE);         //隐藏footerView
        loadingView.start();                //开始显示加载动画
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("page", "" + page);          //设置页码
        params.put("name", searchName); //设置搜索的商店名称
        params.put("position_x", positionX);  //纬度
        params.put("position_y", positionY); //经度
        // The name and page are captured so the callback can tell whether a reset has happened
        // since this request was sent.
        final String sentName = searchName;
        final int sentPage = page;
        Default.PostServerInfo("get_store", params, new ServerInfo.JsonObjectCallback() {
            @Override
            public void OnJsonObject(String result) {
                // A reply to an earlier search or refresh is dropped; the current one is on its way.
                if (!sentName.equals(searchName) || sentPage != page)
                    return;
                // A null result is treated as a failed request and handled in the else branch
                // below.
                JSONArray jArray = (JSONArray) Default.CheckServerStatus(result);
                if (jArray != null) {
                    try {
                        // An empty array carries not even the paging object, so paging ends here
                        // and the footer is removed.
                        if (jArray.length() < 1) {
                            listView.removeFooterView(footerView); //移除footerView
                            tipsLabel.setVisibility(View.VISIBLE);      //显示提示Label
                            loadingView.stop(); //停止加载动画
                            return;
                        }
                        // A one-element array is only the paging object, so page 1 has no stores.
                        // The tips label is shown, but the paging object is still processed. Stores
                        // hide it.
                        if (page == 1 && jArray.length() == 1) { //开始就显示该Label
                            tipsLabel.setVisibility(View.VISIBLE);
                        }
                        if (jArray.length() > 1)
                            tipsLabel.setVisibility(View.GONE);
                        // The last element holds the paging fields "page" and "maxpage" and is
                        // never a store.
                        JSONObject info = jArray.getJSONObject(jArray.length() - 1);
                        // This loop stops before the paging object. For example, 11 elements give
                        // stores at indices 0 to 9.
                        for (int i = 0; i < jArray.length() - 1; i++) {
                            //为地图添加标注
                            JSONObject json = jArray.getJSONObject(i);
                            addMarker(json, i);
                            // The info view is built once per reload, for the first store of page
                            // 1, and selectMarker later only updates its content.
                            if (page == 1 && i == 0) {
                                storeView = new StoreView(NearbyActivity.this);//设置地图页展示信息的View
                                storeView.SetInfo(json);
                                storeView.line.setVisibility(View.GONE);//去掉地图上的底边
                                shopContainer.addView(storeView);
                            }
                            storeList.add(json);
                            adapter.addItem(json);
                        }
                        // The last-page check uses the server's page number, not the local
                        // counter. Removing the footer is what stops further loads, see the scroll
                        // listener.
                        if (isLastPage(info))
                            listView.removeFooterView(footerView); //移除footerView
                        // The counter advances after every processed response, even when it is the
                        // last page.
                        page++; //页码计数增值
                        adapter.notifyDataSetChanged(); //刷新
                    } catch (JSONException e) {
                        listView.removeFooterView(footerView); //移除footerView
                        tipsLabel.setVisibility(View.VISIBLE);  //显示提示Label
                        e.printStackTrace();
                    }
                } else {
                    listView.removeFooterView(footerView); //移除footerView
                    tipsLabel.setVisibility(View.VISIBLE);  //显示提示Label
                }
                // Every path except the empty-array return reaches this line. That return stops
                // the animation itself.
                loadingView.stop(); //停止加载动画
            }
        });
    }

    /**
     * 选中标注
     */
    public void selectMarker(Marker marker) {
        // The previous marker goes back to the normal icon and the tapped one gets map_on.
        // selectedMarker must already be set, which happens on page 1's first store.
        try {
            //更换前一个标注的图标
            selectedMarker.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.map));
            //更换当前  标注的图标
            marker.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.map_on));

            LatLng location = marker.getPosition();
            String y = "";
            String x = "";
            // A store matches when its coordinate strings equal the marker's doubles turned into
            // text, so "30.5" matches 30.5 but "30.50" would not. The loop doesn't break, so the
            // last match wins.
            for (int i = 0; i < storeList.size(); i++) {
                y = storeList.get(i).getString("shop_position_y");
                x = storeList.get(i).getString("shop_position_x");
                if (("" + location.longitude).equals(y) && (("" + location.latitude).equals(x))) {
                    storeView.SetInfo(storeList.get(i));
                }
            }
            //记录当前选择的标注
            selectedMarker = marker;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 搜索指定商店名称的商店
     * @param name 搜索商家关键字
     */
    public void search(String name) {
        // Reset sequence shared with refresh and returned positions. Here searchName is replaced
        // and the list also scrolls to the top.
        shopContainer.removeAllViews();//清除信息
        aMap.clear();//清空标注
        storeList.clear();
        // storeList is cleared and then also replaced, so any other holder of the old reference
        // sees an empty list.
        storeList = new ArrayList<JSONObject>();
        searchName = name;
        adapter.clearItems();
        adapter.notifyDataSetChanged();
        page = 1;
        // -1 lets the page-1 request pass the guard in loadNextPage even if page 1 was requested
        // before.
        requestedPage = -1;
        // The footer may have been removed by a last page or an empty result. Without it the
        // scroll listener can never detect the list end.
        if (listView.getFooterViewsCount() == 0)
            listView.addFooterView(footerView);
        listView.scrollTo(0, 0); //请求前先将视图定位到顶部
        loadNextPage();
    }

    /*
    是否是最后一页
     */
    public boolean isLastPage(JSONObject info) throws JSONException {
        // Local names shadow the fields. For example, page "3" with maxpage "3" returns true.
        int page = Integer.parseInt(info.getString("page"));
        int maxPage = Integer.parseInt(info.getString("maxpage"));
        return page >= maxPage;
    }

    /**
     * 启动定位
     * @param onLocationChangedListener
     */
    @Override
    public void activate(OnLocationChangedListener onLocationChangedListener) {
        // locationClient was created in setupLocation before setMyLocationEnabled enabled the
        // layer.
        locationListener = onLocationChangedListener;
        locationClient.startLocation();
    }

    /**
     * 切换列表页/地图页显示
     *
     * @param view
     */
    public void btn_sure_click(View view) {
        // The label text doubles as the view state: showing R.string.lbxs means the map is
        // currently visible, so this branch returns to the list.
        if (sortTextView.getText().toString().equals(getResources().getString(R.string.lbxs))) {
            sortTextView.setText(getResources().getString(R.string.ckdt));
            sortTextView.setCompoundDrawables(mapIcon, null, null, null);
            mapContainer.setVisibility(View.GONE); //隐藏地图
            scrollView.setVisibility(View.VISIBLE); //显示列表
        } else {
            // The empty-list tip is hidden while the map is shown.
            if (tipsLabel.getVisibility() == View.VISIBLE)
                tipsLabel.setVisibility(View.GONE);
            sortTextView.setText(getResources().getString(R.string.lbxs));
            sortTextView.setCompoundDrawables(listIcon, null, null, null);
            mapContainer.setVisibility(View.VISIBLE); //显示地图
            scrollView.setVisibility(View.GONE); //隐藏列表
            //显示当前位置及大小
            aMap.moveCamera(CameraUpdateFactory.changeLatLng(currentLatLng));
            aMap.moveCamera(CameraUpdateFactory.zoomTo(16));
        }
    }

    /**
     * 销毁定位对象
     */
    @Override
    public void deactivate() {
        // The client is stopped and destroyed here, so a later activate depends on setupLocation
        // having rebuilt it.
        locationListener = null;
        if (locationClient != null) {
            locationClient.stopLocation();
            locationClient.onDestroy();
        }
        locationClient = null;
    }

    /**
     * 从其它页返回时回调
     *
     * @param bundle
     */
    @Override
    protected void onActivityResult(Bundle bundle) {
        // Only a result carrying "position_x" triggers a reload. Its x/y follow the
        // latitude/longitude order of the fields.
        if (bundle != null && bundle.containsKey("position_x")) {
            //定位到设置地址
            positionX = "" + bundle.getDouble("position_x");
            positionY = "" + bundle.getDouble("position_y");
            currentLatLng = new LatLng(bundle.getDouble("position_x"), bundle.getDouble("position_y"));
            aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, 16), 1000, null);
            // The right-side button shows the returned address text ("addre") and reopens
            // MapSearchActivity with request code 0.
            AddRight(bundle.getString("addre"), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    AddActivity(MapSearchActivity.class, 0, intent);
                }
            });
            // Same reset as search, but it keeps the current searchName and does not scroll the
            // list.
            storeList.clear();
            storeList = new ArrayList<JSONObject>();
            shopContainer.removeAllViews();//清除信息
            aMap.clear();//清空标注

            adapter.clearItems();
            adapter.notifyDataSetChanged();
            if (listView.getFooterViewsCount() == 0)
                listView.addFooterView(footerView);
            page = 1;
            requestedPage = -1;
            loadNextPage();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Back();
        Line();
        Title(getResources().getString(R.string.fjsj));

        mapView = (MapView) findViewById(R.id.map);
        // The MapView must get the saved state before getMap is used.
        mapView.onCreate(bundle);// 此方法必须重写
        // aMap is null only on the first pass, so markers and location set up once per activity
        // instance.
        if (aMap == null) {
            aMap = mapView.getMap();
            setupLocation();
        }
        //setMapType( MAP_TYPE_NORMAL)常规地图、MAP_TYPE_SATELLITE卫星地图、MAP_TYPE_NAVI导航地图、MAP_TYPENNIGHT夜景地图
        aMap.setMapType(AMap.MAP_TYPE_NORMAL);
        aMap.setOnMarkerClickListener(this);

        shopContainer = (LinearLayout) findViewById(R.id.linear_shop);
        mapContainer = (RelativeLayout) findViewById(R.id.map_view);

        listIcon = getResources().getDrawable(R.mipmap.list_single);
        mapIcon = getResources().getDrawable(R.mipmap.seller_map_grey);
        listIcon.setBounds(0, 0, listIcon.getMinimumWidth(), listIcon.getMinimumHeight());
        mapIcon.setBounds(0, 0, mapIcon.getMinimumWidth(), mapIcon.getMinimumHeight());
        sortTextView = (TextView) findViewById(R.id.sort_right); //右上侧显示/隐藏列表/地图的按键

        listView = (ExtendListView) findViewById(R.id.list_view); //商店列表
        loadingView = (LoadingView) findViewById(R.id.loading);     //加载动画
        tipsLabel = (TextView) findViewById(R.id.lab_tips);     //商店列表为空时显示的label
        searchInput = (EditText) findViewById(R.id.txt_input); //搜索输入框
        // The footer is built in code. Its visibility in the list is what signals that more pages
        // may follow.
        footerView = new TextView(this);
        footerView.setText(getResources().getString(R.string.loding));
        footerView.setTextSize(16);
        footerView.setGravity(Gravity.CENTER);
        footerView.setTextColor(Color.parseColor("#999999"));
        listView.addFooterView(footerView);         //添加FooterView
        //设置FooterView 高度
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Default.dip2px(44, this));
        footerView.setLayoutParams(params);
        adapter = new StoreAdapter(this, new ArrayList<JSONObject>());
        listView.setAdapter(adapter); //设置Adapter

        //监听  ListView  的滑动，当滑到 ListView 最后一条时 , 继续加载下一页数据
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView listView, int state) {
                //判断是否已显示到列表末尾
                boolean atListEnd = listView.getLastVisiblePosition() > adapter.getCount() - 1;
                //滑动到底部
                if (atListEnd) {
                    loadNextPage();
                }
            }

            @Override
            public void onScroll(AbsListView listView, int start, int count, int total) {

            }
        });


        dropDownView = (DropDownView) findViewById(R.id.dropdown_view); //列表页顶部显示下拉的View
        scrollView = (UIScrollView) findViewById(R.id.uiscrollview); //包裹列表页的ScrollView
        scrollView.setScrollChange(new ScrollChangeListener() {
            @Override
            public void onScrollChanged(int value) {
                // Scroll offsets drive the pull-down indicator.
                dropDownView.ChangeValue(value);
            }

            @Override
            public boolean onScrollEnd(int value) {
                // The Handler is created on the main thread, so handleMessage, and with it
                // RecoverTopBottomView, runs on the UI thread.
                Handler handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {

                        super.handleMessage(msg);
                        scrollView.RecoverTopBottomView();
                    }
                };
                // When ChangeEndValue reports true, the top view is restored about 300 ms later.
                // The wait happens on a separate thread so the UI thread is never put to sleep.
                if (dropDownView.ChangeEndValue(value)) {
                    new Thread() {
                        public void run() {//不能在主程序中调用会线程阻塞,ANR异常
                            try {
                                Thread.sleep(300);
                            } catch (InterruptedException e) {

                                e.printStackTrace();
                            }
                            Message msg = new Message();
                            handler.sendMessage(msg);
                        }
                    }.start();
                    return true;
                }
                return false;
            }
        });

        // Pull-to-refresh reloads page 1 with the current position and search name.
        dropDownView.addRefreshTarget(new DropDownView.DropDownViewRefresh() {
            @Override
            public void onRefresh() {
                //清空列表数据
                storeList.clear();
                storeList = new ArrayList<JSONObject>();
                shopContainer.removeAllViews();//清除信息
                aMap.clear();//清空标注

                adapter.clearItems();
                adapter.notifyDataSetChanged();
                if (listView.getFooterViewsCount() == 0)
                    listView.addFooterView(footerView);
                page = 1;
                requestedPage = -1;
                loadNextPage();
            }
        });

        // This is false at runtime and true only in a layout editor preview, so the app always
        // gets the search listener.
        if (!searchInput.isInEditMode()) {
            //监听搜索框的键盘事件
            searchInput.setOnEditorActionListener(new EditText.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only the keyboard's search action starts a search. It uses the trimmed text,
                    // which may be empty.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        //隐藏软键盘
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null)
                            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                        //搜索
                        search(searchInput.getText().toString().trim());
                    }
                    // Returning false lets the editor run its default handling of the action too.
                    return false;
                }
            });
        }
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onDestroy() {
        // Releases the map view and the location client, so no fix arrives after the activity is
        // gone.
        super.onDestroy();
        mapView.onDestroy();
        destroyLocationClient();
    }

    /**
     * 位置变化监听器回调方法
     * @param aMapLocation 位置对象
     */
    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        // Fixes are ignored until activate has stored the map's listener.
        if (aMapLocation != null && locationListener != null) {
            if (aMapLocation.getErrorCode() == 0) {
                //定位成功回调信息，设置相关消息
                locationClient.stopLocation();
                positionY = "" + aMapLocation.getLongitude();
                positionX = "" + aMapLocation.getLatitude();
                // The fix is also saved to AppStorage, latitude as X and longitude as Y.
                AppStorage.setPositionY(positionY, this);
                AppStorage.setPositionX(positionX, this);
                // The first page is only requested once the position is known, so the server gets
                // real coordinates.
                loadNextPage();
                AddRight(aMapLocation.getStreet() + aMapLocation.getStreetNum(), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent();
                        AddActivity(MapSearchActivity.class, 0, intent);
                    }
                });
                // Passing the fix to the map's listener draws the location marker in the style set
                // in setupLocation.
                locationListener.onLocationChanged(aMapLocation);
                currentLatLng = new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude());
                aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, 16), 1000, null);
                aMapLocation.getLocationType();//获取当前定位结果来源
                aMapLocation.getLatitude();//获取纬度
                aMapLocation.getLongitude();//获取经度
                aMapLocation.getAccuracy();//获取精度信息
                aMapLocation.getAddress();//地址
            } else {
                //显示错误信息ErrCode是错误码，errInfo是错误信息
                Log.e("AmapError", "location Error, ErrCode:"
                        + aMapLocation.getErrorCode() + ", errInfo:"
                        + aMapLocation.getErrorInfo());
                // On failure the list still loads, using whatever positionX/positionY hold, which
                // may still be empty strings.
                loadNextPage();
                locationClient.stopLocation();
            }
        }
    }

    /**
     * 地图标注点击事件回调方法
     * @param marker 地图上的标注
     * @return
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning true marks the click as handled, so the map skips its default marker
        // behaviour.
        if (aMap != null) {
            //选中当前点击的标注
            selectMarker(marker);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // MapView has to receive the activity's lifecycle events, here and in onResume and
        // onSaveInstanceState.
        mapView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        mapView.onSaveInstanceState(bundle);
    }

}
