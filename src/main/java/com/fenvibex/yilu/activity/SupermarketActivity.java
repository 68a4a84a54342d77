/*
 * Shows a paged goods list with sort tabs, load-on-scroll and pull-to-refresh. loadGoods posts a
 * page request and appends the returned goods to goodsAdapter. It shares page, loadedPage and
 * status with the scroll listener, select_view_click and the refresh target. A sort change or
 * refresh clears the adapter, resets page to 1 and loadedPage to -1, restores the footer and loads
 * again; a reply whose page or status no longer match is ignored. TabBar is a horizontal strip of
 * tab buttons that highlights the selected tab and scrolls it into view.
 */
package com.fenvibex.yilu.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvibex.yilu.R;
import com.fenvibex.yilu.adapter.GoodsAdapter;
import com.fenvibex.yilu.base.BaseActivity;
import com.fenvibex.yilu.base.Default;
import com.fenvibex.yilu.base.ServerInfo;
import com.fenvibex.yilu.control.ScrollChangeListener;
import com.fenvibex.yilu.view.DropDownView;
import com.fenvibex.yilu.view.ExtendListView;
import com.fenvibex.yilu.view.LoadingView;
import com.fenvibex.yilu.view.MyHorizontalScrollView;
import com.fenvibex.yilu.view.UIScrollView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//超市商品列表
public class SupermarketActivity extends BaseActivity  {
    LoadingView loadingView;
    ExtendListView listView;
    GoodsAdapter goodsAdapter;
    TextView footerView;
    TextView emptyTips;
    DropDownView dropDownView;
    UIScrollView scrollView;
    private LinearLayout horizontalContainer;
    private TabBar tabBar;
    int pageSize=10;
    /**
     * Next page to request; it is incremented only after a reply's goods have been added.
     */
    int page=1;
    /**
     * Page number of the last request sent. While it equals page, loadGoods sends nothing; -1
     * forces the next call to send.
     */
    int loadedPage=-1;
    private String classId = "";//分类ID
    /**
     * Sort code sent as search[status]: -1 for all, or one of the pairs 0/1, 2/3 and 4/5 for the
     * three sortable tabs, set by select_view_click.
     */
    private String status="-1";//排序类型
    private String searchName="";
    private int mode = 1;//商品列表显示模式
    /**
     * Returns at once if this page was already requested. Otherwise it hides the empty hint,
     * starts loadingView and posts goods_get_data with the current page, status and search name.
     * page and status are captured so a late reply can be matched against them.
     */
    public void loadGoods(){
        if(page!=loadedPage) {
            emptyTips.setVisibility(View.GONE);
            loadedPage = page;
            loadingView.start();
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("page", "" + page);
            params.put("search[classid]", "2491");
            params.put("search[status]", status);
            params.put("search[name]",searchName);
            final int sentPage = page;
            final String sentStatus = status;
            Default.PostServerInfo("goods_get_data", params, new ServerInfo.JsonObjectCallback() {
                @Override
                public void OnJsonObject(String data) {
                    // A reply sent before a sort or refresh reset the list is dropped.
                    if (sentPage != page || !sentStatus.equals(status)) return;
                    // When CheckServerStatus returns null, nothing is added and only the loading
                    // view is stopped.
                    Object jo = Default.CheckServerStatus(data);
                    if (jo != null) {
                        try {
                            JSONArray arr = (JSONArray) jo;
                            // The reply's last element is paging info, not goods, so a first page
                            // of length 1 has no goods at all.
                            if(page == 1 && arr.length()==1){//无数据提示
                                emptyTips.setVisibility(View.VISIBLE);
                            }
                            JSONObject extInfo = arr.getJSONObject(arr.length() - 1);//最后一条扩展信息
                            // The loop stops one short of the end to skip the paging element, so a
                            // reply of 11 elements adds 10 rows.
                            for (int i = 0; i < arr.length() - 1; i++) {//最后一条为分页信息，不是商品
                                JSONObject goodsDetail = arr.getJSONObject(i);
                                    HashMap<String, String> rowData = new HashMap<>();
                                    rowData.put("id", goodsDetail.getString("goods_id"));
                                    rowData.put("name", goodsDetail.getString("name"));
                                    rowData.put("money", goodsDetail.getString("price_S"));
                                    rowData.put("gx", goodsDetail.getString("mktprice_S"));
                                    rowData.put("image", goodsDetail.getString("pic1_thumb"));
                                    rowData.put("extend4", goodsDetail.getString("extend4"));
                                    rowData.put("extend5", goodsDetail.getString("extend5"));
                                    rowData.put("no_gx","2491");
                                    goodsAdapter.addItem(rowData);

                                }
                            // Once the last page has arrived, the footer is dropped;
                            // select_view_click and a refresh add it back.
                            if (isLastPage(extInfo)){ //如果在最后一页，移除"加载中"view
                                listView.removeFooterView(footerView);
                            }
                            // page advances only here, after a reply is handled without error, so
                            // the next scroll to the end asks for the following page.
                            page++;
                            goodsAdapter.notifyDataSetChanged();

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    loadingView.stop();
                }
            });
        }
    }


    /**
     * index and maxpage arrive as strings and are parsed to ints; index 3 with maxpage 3 counts as
     * the last page.
     */
    public boolean isLastPage(JSONObject extInfo) throws JSONException {
        int index = Integer.parseInt(extInfo.getString("index"));
        int maxPage = Integer.parseInt(extInfo.getString("maxpage"));
        if(index>=maxPage)
            return true;
        else
            return false;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Back();
        Title(getResources().getString(R.string.jfcs));
        Line();
        horizontalContainer=(LinearLayout)findViewById(R.id.linear_horizontalScrollView);
        tabBar = new TabBar(this);
        horizontalContainer.addView(tabBar);//顶部标签
        listView=(ExtendListView)findViewById(R.id.list_view);//商品列表
        loadingView=(LoadingView)findViewById(R.id.loading);//动画view
        emptyTips=(TextView)findViewById(R.id.lab_tips);//提示：暂无商品
        // footerView is the loading row at the list's end. It is removed on the last page, and
        // re-added only when the footer count is 0, so it is never added twice.
        footerView=new TextView(this);
        footerView.setText(getResources().getString(R.string.loding));
        footerView.setTextSize(16);
        footerView.setGravity(Gravity.CENTER);
        footerView.setTextColor(Color.parseColor("#999999"));
        listView.addFooterView(footerView);//footer
        AbsListView.LayoutParams footerParam=new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Default.dip2px(44,this));
        footerView.setLayoutParams(footerParam);
        Object cInfo = GetIntentData("classid");
        if (cInfo != null) {
            classId = cInfo.toString();
        }
        goodsAdapter=new GoodsAdapter(this,new ArrayList<HashMap<String,String>>(),mode,0);
        listView.setAdapter(goodsAdapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                // The footer counts as a position, so with 10 goods the footer is position 10.
                // Once it is visible (10 > 9), the next page is requested when the scroll state
                // changes.
                if(absListView.getLastVisiblePosition()>goodsAdapter.getCount()-1) {
                    loadGoods();
                }
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });//滑动加载
        //下拉刷新
        dropDownView=(DropDownView)findViewById(R.id.dropdown_view);
        scrollView=(UIScrollView)findViewById(R.id.uiscrollview);
        scrollView.setScrollChange(new ScrollChangeListener() {
            @Override
            public void onScrollChanged(int dist) {
                dropDownView.ChangeValue(dist);
            }

            @Override
            public boolean onScrollEnd(int y) {
                // The background thread waits 300 ms and then sends through this Handler, so
                // RecoverTopBottomView runs on the thread that created the Handler, not on the
                // sleeping thread.
                Handler handler= new Handler(){
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        scrollView.RecoverTopBottomView();
                    }
                };
               // ChangeEndValue's result decides whether the recovery is scheduled, and it is also
               // returned to the scroll view.
               boolean result=dropDownView.ChangeEndValue(y);
               if(result){
                   new Thread(){
                       @Override
                       public void run(){

                           try {
                               Thread.sleep(300);
                           } catch (InterruptedException e) {
                               e.printStackTrace();
                           }
                           Message message=new Message();
                           handler.sendMessage(message);

                       }
                   }.start();

               }
               return result;
            }
        });
        dropDownView.addRefreshTarget(new DropDownView.DropDownViewRefresh() {
            @Override
            public void onRefresh() {
                // Refresh does the same reset as a sort change but leaves status alone, so the
                // current sort is kept.
                goodsAdapter.clearItems();
                goodsAdapter.notifyDataSetChanged();
                if(listView.getFooterViewsCount()==0)
                    listView.addFooterView(footerView);
                page=1;
                loadedPage=-1;
                loadGoods();
            }
        });
        loadGoods();
    }
    /**
     * Resets all four select_view cells to black text and a grey arrow, highlights the clicked
     * cell, and turns its numeric tag into a new status. Tag 0 sets -1. Tags 1 to 3 each toggle
     * between a pair of codes: tapping tag 1 twice goes 0 then 1, and a tab reached from another
     * tab always starts at its even code. Finally the list is cleared and page 1 is requested.
     */
    public void select_view_click(View v){
        for(int i=1;i<=4;i++){
            RelativeLayout relativeLayout=(RelativeLayout)findViewById("select_view"+i);
            TextView textView=(TextView)relativeLayout.getChildAt(0);
            ImageView imageView=(ImageView)relativeLayout.getChildAt(1);
            textView.setTextColor(getResources().getColor(R.color.black));
            imageView.setImageResource(R.mipmap.sj_grey);
        }
        RelativeLayout clickedView= (RelativeLayout) v;
        TextView tv= (TextView) clickedView.getChildAt(0);
        ImageView iv=(ImageView)clickedView.getChildAt(1);
        tv.setTextColor(getResources().getColor(R.color.yellow));
        // The tag must be an integer string; a tag other than 0 to 3 leaves status unchanged but
        // still reloads.
        int clickPosition=Integer.parseInt(v.getTag().toString());
        if(clickPosition==0){//全部
            status="-1";
        }else if(clickPosition==1){//         1升序    0降序
            if("0".equals(status)){//升序
                status="1";
                iv.setImageResource(R.mipmap.sj_grey);

            }else{
                status="0";//降序
                iv.setImageResource(R.mipmap.sj_yellow);
            }
        }else if(clickPosition==2){
            if("2".equals(status)){//升序
                status="3";
                iv.setImageResource(R.mipmap.sj_grey);

            }else{
                status="2";//降序
                iv.setImageResource(R.mipmap.sj_yellow);

            }
        }else if(clickPosition==3){
            if("4".equals(status)){//升序
                status="5";
                iv.setImageResource(R.mipmap.sj_grey);

            }else{
                status="4";//降序
                iv.setImageResource(R.mipmap.sj_yellow);

            }
        }
        goodsAdapter.clearItems();
        goodsAdapter.notifyDataSetChanged();
        page=1;
        loadedPage=-1;
        // The footer may have been removed on the last page, so it is put back before loading from
        // page 1.
        if(listView.getFooterViewsCount()==0){
            listView.addFooterView(footerView);
        }
        listView.scrollTo(0,0);
        loadGoods();
    }
    //顶部标签
    class TabBar extends RelativeLayout{
        private MyHorizontalScrollView scrollView;
        private LinearLayout tabLayout;
        // 上个选中的标签
        private int selectedIndex = -1;
        // 标签栏第一个子标签的宽度
        private int itemWidth = 5;
        /**
         * With the single name here, buildTabs creates one button and selects it.
         */
        private String[] tabNames = new String[]{"全部"};
        private Context context;

        public TabBar(Context context){
            super(context);
            this.context = context;
            init();
        }

        private void init(){
            View view = View.inflate(context, R.layout.scrollview_plugin, this);
            scrollView = (MyHorizontalScrollView) view.findViewById(R.id.my_horizontal_scrollview);
            scrollView.setHorizontalScrollBarEnabled(false);
            tabLayout = (LinearLayout) view.findViewById(R.id.layout);
            buildTabs();
        }
        // 构建标签
        private void buildTabs(){
            // selectedIndex is reset because the old buttons are removed; otherwise selectTab(0)
            // would return early when 0 was already selected.
            selectedIndex = -1;
            tabLayout.removeAllViews();
            for (int i = 0; i < tabNames.length; i++) {
                Button button = new Button(context);
                button.setText(tabNames[i]);
                button.setBackground(null);
                button.setTextColor(getResources().getColor(R.color.black));
                button.setTextSize(14);
                button.setTag(i);
                // The width is a fixed 110 pixels, not dp.
                button.setLayoutParams(new LayoutParams(110,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                button.setGravity(Gravity.CENTER_VERTICAL);
                button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        selectTab(Integer.parseInt("" + v.getTag()));

                    }
                });
                tabLayout.addView(button);
            }
            if(tabNames.length>0) {
                selectTab(0);
            }
        }

        //让指定index的Tab滚动到可见区域
        private void scrollToTab(int index){
            // 当前的显示到显示边界的距离
            int curr_left = scrollView.getScrollX();
            int curr_right = curr_left + this.getWidth();
            // 目标index的Tab的左右边缘到显示边界的距离
            int tab_left = 0;
            // tab_left is the sum of the widths of the tabs before index. With 110-wide tabs,
            // scrollX 300 and index 2, it is 220, which is less than 300, so the view scrolls by
            // 220 - 300 - 10 = -90 and leaves a 10 px gap on the left. Before the first layout
            // every width is 0, so nothing scrolls.
            for (int i=0; i<index; i++) {
                tab_left += tabLayout.getChildAt(i).getWidth();
            }
            int tab_right = tab_left + tabLayout.getChildAt(index).getWidth();
            if (tab_left < curr_left) {
                // 需要把指定的Tab居左显示
                scrollView.smoothScrollBy(tab_left - curr_left-10, 0);
            } else if (tab_right > curr_right) {
                // 需要把指定的Tab居右显示
                scrollView.smoothScrollBy(tab_right - curr_right, 0);
            }
        }

        private Button getTabButton(int index){
            View view = tabLayout.getChildAt(index);
            if(view instanceof Button){
                return (Button)view;
            }
            return null;
        }
        // 选中指定的标签
        public void selectTab(int index){
            // index must name an existing Button child, since getTabButton returns null otherwise.
            // Reselecting the current tab does nothing; otherwise the previous button goes back to
            // black with no background before the new one turns yellow.
            if (index == selectedIndex) return;
            if (selectedIndex != -1) {
                getTabButton(selectedIndex).setSelected(false);
                getTabButton(selectedIndex).setTextColor(getResources().getColor(R.color.black));
                getTabButton(selectedIndex).setBackground(null);
            }
            getTabButton(index).setSelected(true);
            getTabButton(index).setTextColor(getResources().getColor(R.color.yellow));
            selectedIndex = index;

            scrollToTab(index);

        }

        /**
         * After each layout, itemWidth is refreshed from the first tab's measured width.
         */
        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);
            if (tabLayout != null) {
                View v = tabLayout.getChildAt(0);
                if (v != null) {
                    this.itemWidth = v.getWidth();
                }
            }
        }
    }

}
