package com.fenvibex.yilu.activity;

import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvibex.yilu.R;
import com.fenvibex.yilu.base.AppStorage;
import com.fenvibex.yilu.base.BaseActivity;
import com.fenvibex.yilu.base.DialogUtils;
import com.fenvibex.yilu.receiver.NetBroadcastReceiver;
import com.fenvibex.yilu.view.CarView;
import com.fenvibex.yilu.view.HomeView;
import com.fenvibex.yilu.view.MainWebView;
import com.fenvibex.yilu.view.OrderView;
import com.fenvibex.yilu.view.SortView;
import com.fenvibex.yilu.view.UserCenterView;

/**
 * Main screen with the bottom tabs: home, categories, cart, orders, me and the prize-draw web
 * page (MainWebView, which nothing else opens). Each page is built in code the first time it is shown and then kept in
 * main_tab_content. A page being shown is reloaded if its AppStorage flag is set, and the flag is
 * cleared.
 */
public class MainActivity extends BaseActivity {

    RelativeLayout tabContent;
    TextView[] tabs;
    View[] pages = new View[6];
    int nowIndex = 0;
    /**
     * Connectivity broadcasts reach only receivers registered at run time (API 24+).
     */
    NetBroadcastReceiver netReceiver = new NetBroadcastReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tabContent = (RelativeLayout) findViewById(R.id.main_tab_content);
        tabs = new TextView[]{(TextView) findViewById(R.id.tab_home), (TextView) findViewById(R.id.tab_sort),
                (TextView) findViewById(R.id.tab_car), (TextView) findViewById(R.id.tab_order),
                (TextView) findViewById(R.id.tab_my), (TextView) findViewById(R.id.tab_prize)};
        registerReceiver(netReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs after every child screen returns, so flags raised there reload the shown page.
        ShowView(nowIndex);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(netReceiver);
        super.onDestroy();
    }

    public void tab_click(View v) {
        int index = Integer.parseInt(v.getTag().toString());
        ShowView(index);
        // Logged out, the cart and Me tabs open LoginActivity; its flags reload the page on return.
        if (index == 2 || index == 4)
            CheckUserIsLogin(true, new BackCallback() {
                @Override
                public void OnBack(boolean isbacklogin) {
                }
            });
    }

    public void ShowView(int index) {
        if (pages[index] == null) {
            // A new page loads itself.
            pages[index] = CreatePage(index);
            tabContent.addView(pages[index], new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            TakeFlag(index);
        } else if (TakeFlag(index)) {
            ReloadPage(index);
        }
        for (int i = 0; i < pages.length; i++) {
            if (pages[i] != null)
                pages[i].setVisibility(i == index ? View.VISIBLE : View.GONE);
        }
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setTextColor(getResources().getColor(i == index ? R.color.yellow : R.color.black));
        }
        nowIndex = index;
    }

    View CreatePage(int index) {
        switch (index) {
            case 0:
                return new HomeView(this);
            case 1:
                return new SortView(this);
            case 2:
                return new CarView(this);
            case 3:
                return new OrderView(this);
            case 4:
                return new UserCenterView(this);
            default:
                return new MainWebView(this);
        }
    }

    void ReloadPage(int index) {
        switch (index) {
            case 0:
                OldServerData.remove("homeview");
                ((HomeView) pages[0]).RefreshView();
                break;
            case 1:
                ((SortView) pages[1]).LoadInfo();
                break;
            case 2:
                ((CarView) pages[2]).LoadInfo();
                break;
            case 3:
                ((OrderView) pages[3]).Fresh();
                break;
            case 4:
                ((UserCenterView) pages[4]).LoadInfo();
                break;
        }
    }

    /**
     * Returns the page's reload flag and clears it. The web page has none.
     */
    boolean TakeFlag(int index) {
        boolean flag = false;
        switch (index) {
            case 0:
                flag = AppStorage.getHome(this);
                AppStorage.setHome(false, this);
                break;
            case 1:
                flag = AppStorage.getSort(this);
                AppStorage.setSort(false, this);
                break;
            case 2:
                flag = AppStorage.getCar(this);
                AppStorage.setCar(false, this);
                break;
            case 3:
                flag = AppStorage.getOrder(this);
                AppStorage.setOrder(false, this);
                break;
            case 4:
                flag = AppStorage.getMy(this);
                AppStorage.setMy(false, this);
                break;
        }
        return flag;
    }

    /**
     * Called when a child returns with action "tofirst" (after logout, or the web page's home
     * command). Every page but home is dropped and rebuilt when next shown, the saved server data
     * is forgotten so the pages redraw, and home is shown and reloaded.
     */
    public void GoToFirstView() {
        OldServerData.clear();
        for (int i = 1; i < pages.length; i++) {
            if (pages[i] != null) {
                tabContent.removeView(pages[i]);
                pages[i] = null;
            }
        }
        AppStorage.setHome(true, this);
        ShowView(0);
    }

    /**
     * HomeView calls this after each refresh: the home page is up to date.
     */
    public void HomeViewLoadOver() {
        AppStorage.setHome(false, this);
    }

    @Override
    protected void onActivityResult(Bundle data) {
        // A login (islogin) raises the flags itself; onResume then reloads the shown page.
        if (data == null)
            return;
        if (data.containsKey("head") && pages[4] != null) {
            ((UserCenterView) pages[4]).SetHead();
        } else if (data.containsKey("evaluation") && pages[3] != null) {
            ((OrderView) pages[3]).allOrderAdapter.markEvaluated(data.getString("orderid"));
        } else if (data.getBoolean("islogin") && pages[5] != null) {
            ((MainWebView) pages[5]).StartLoad();
        } else if (data.containsKey("pay") && data.getInt("state") == 0) {
            // Order rows pay directly and call their own PayBack; a pay result here comes from a
            // web page, not from a row, so the order and me pages reload instead.
            AppStorage.setOrder(true, this);
            AppStorage.setMy(true, this);
            DialogUtils.showAlert(getResources().getString(R.string.zfwc), this);
        }
    }
}
