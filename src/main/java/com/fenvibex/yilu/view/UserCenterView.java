/*
 * Builds the user-center screen inside the main activity. The constructor looks up the views once
 * and wires click handlers that open other screens, then loads the signed-in user's data. Loading
 * first runs a login check, then sends two server posts: one fills the order counts, the other
 * fills the profile fields. The profile reply also records member_id, which later clicks pass to
 * other screens and which the avatar download uses. The avatar is fetched on a worker thread,
 * cached, decoded and handed to the UI thread through a Handler message, while pull-to-refresh
 * reruns the same load.
 */
package com.fenvibex.yilu.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvibex.yilu.R;
import com.fenvibex.yilu.activity.AddressActivity;
import com.fenvibex.yilu.activity.AllOrderActivity;
import com.fenvibex.yilu.activity.CaptureActivity;
import com.fenvibex.yilu.activity.CollectActivity;
import com.fenvibex.yilu.activity.CreateCodeActivity;
import com.fenvibex.yilu.activity.DyIntegralActivity;
import com.fenvibex.yilu.activity.FootprintsActivity;
import com.fenvibex.yilu.activity.MainActivity;
import com.fenvibex.yilu.activity.ManagementActivity;
import com.fenvibex.yilu.activity.OutIntegralActivity;
import com.fenvibex.yilu.activity.ReportsActivity;
import com.fenvibex.yilu.activity.SettingActivity;
import com.fenvibex.yilu.activity.ShopActivity;
import com.fenvibex.yilu.activity.UpdateHeadActivity;
import com.fenvibex.yilu.activity.UseIntegralActivity;
import com.fenvibex.yilu.activity.WebActivity;
import com.fenvibex.yilu.base.BaseActivity;
import com.fenvibex.yilu.base.BaseView;
import com.fenvibex.yilu.base.Default;
import com.fenvibex.yilu.base.ServerInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields hold views found once in the constructor; member_id and new_head are written from server
 * and worker-thread callbacks and read later by click handlers and the Handler.
 */
public class UserCenterView extends BaseView {
    // 待付款
    TextView lab_pendingpayment;
    // 待发货
    TextView lab_tobeshipped;
    // 待收货
    TextView lab_inbound;
    //待评价
    TextView lab_tobeevaluated;
    //待收藏
    TextView lab_tobecols;
    //经验值
    TextView lab_experience;
    //积分
    TextView lab_point;
    //昵称
    TextView lab_username;
    //标签
    TextView lab_type;
    //待结算现金
    TextView lab_endpoint;
    /**
     * After a usable profile reply, linear_member is shown when merchant is not "1", and the two
     * business panels are shown when it is; before that the layout's own visibility applies.
     */
    LinearLayout linear_member;
    LinearLayout linear_business1;
    LinearLayout linear_business2;
    /**
     * Assigned after user_image gets its listener, which is fine because that listener only reads
     * this field when the image is clicked.
     */
    MainActivity parentactivity;
    RoundImageView user_image;

    /**
     * Stays empty until the profile reply arrives, so a click made before then passes an empty id
     * to the detail screens.
     */
    String member_id = "";
    /**
     * Produced by the avatar worker thread and handed to the UI thread by the message sent to
     * mHandler.
     */
    Bitmap new_head;
    private SwipeRefreshLayout srl = null;

    /**
     * The order in the body matters: every view and srl must be found before LoadInfo starts,
     * because its callbacks write to them.
     */
    public UserCenterView(Context context) {
        super(context);
        findViewById(R.id.btn_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseActivity ac = GetBaseActivity();
                // Request code 1 is also used by the apprentice web page, so the activity gets the
                // same code back from both screens.
                ac.startActivityForResult(new Intent(ac, SettingActivity.class), 1);
                // Animation resources are looked up by name through the activity rather than by R
                // constants.
                ac.overridePendingTransition(ac.GetAnimID("activity_load_in"), ac.GetAnimID("activity_load_out"));
            }
        });

        linear_member = (LinearLayout) findViewById(R.id.linear_member);
        linear_business1 = (LinearLayout) findViewById(R.id.linear_business1);
        linear_business2 = (LinearLayout) findViewById(R.id.linear_business2);

        lab_pendingpayment = (TextView) findViewById(R.id.lab_pendingpayment);
        lab_tobeshipped = (TextView) findViewById(R.id.lab_tobeshipped);
        lab_inbound = (TextView) findViewById(R.id.lab_inbound);
        lab_tobeevaluated = (TextView) findViewById(R.id.lab_tobeevaluated);
        lab_tobecols = (TextView) findViewById(R.id.lab_tobecols);
        lab_experience = (TextView) findViewById(R.id.lab_experience);
        lab_point = (TextView) findViewById(R.id.lab_point);
        lab_username = (TextView) findViewById(R.id.lab_username);
        lab_type = (TextView) findViewById(R.id.lab_type);
        user_image = (RoundImageView) findViewById(R.id.user_image);
        user_image.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                parentactivity.AddActivity(UpdateHeadActivity.class);
            }
        });
        lab_endpoint = (TextView) findViewById(R.id.lab_endpoint);

        // The cast throws ClassCastException unless this view is hosted by MainActivity, and most
        // handlers rely on its AddActivity methods.
        parentactivity = (MainActivity) GetBaseActivity();

        srl = (SwipeRefreshLayout) findViewById(R.id.srl);
        // The same color is passed four times, so the refresh spinner shows a single color.
        srl.setColorSchemeResources(android.R.color.holo_orange_light, android.R.color.holo_orange_light, android.R.color.holo_orange_light, android.R.color.holo_orange_light);
        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull reruns the whole login check and both requests; the spinner is cleared
                // only from the callbacks in LoadInfo and CheckLoginBack.
                LoadInfo();
            }
        });
        
        // Handlers are bound before loading starts, and they read member_id at click time, so an
        // id that arrives later is still passed on.
        BindEvent();
        LoadInfo();


    }

    /**
     * Sends two independent posts whose replies may come back in either order; each writes its own
     * labels, so neither depends on the other.
     */
    private void CheckLoginBack() {
        Default.PostServerInfo("m_user_order_count", new ServerInfo.JsonObjectCallback() {
            @Override
            public void OnJsonObject(String response) {
                // On a null result nothing in this callback runs, and the count labels keep their
                // previous text.
                Object obj = Default.CheckServerStatusNoMessageBox(response);
                if (obj != null) {
                    // When CheckServerInfo returns true, the counts are not shown and only the
                    // spinner is stopped.
                    if (GetBaseActivity().CheckServerInfo("usercenter1", obj)) {
                        srl.setRefreshing(false);
                    } else {
                        JSONObject json = (JSONObject) obj;
                        try {
                            // Counts are shown as the raw strings from the reply; if a key is
                            // missing, getString throws, the labels already set keep their new
                            // text, and the later ones are skipped.
                            lab_pendingpayment.setText(json.getString("paynum"));
                            lab_tobeshipped.setText(json.getString("readyship"));
                            lab_inbound.setText(json.getString("shiped"));
                            lab_tobeevaluated.setText(json.getString("evaluat"));
                            lab_tobecols.setText(json.getString("deid"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
        // The profile reply fills the name, points and balance labels, sets member_id, starts the
        // avatar load and chooses between the member and merchant panels.
        Default.PostServerInfo("m_user_get_login_info", new ServerInfo.JsonObjectCallback() {
            @Override
            public void OnJsonObject(String response) {
                Object obj = Default.CheckServerStatusNoMessageBox(response);
                if (obj != null) {
                    if (GetBaseActivity().CheckServerInfo("usercenter2", obj)) {
                        srl.setRefreshing(false);
                        // The spinner has just been stopped, so returning here skips only the
                        // final setRefreshing call.
                        return;
                    } else {
                        JSONObject json = (JSONObject) obj;
                        try {
                            lab_experience.setText(json.getString("experience"));
                            lab_point.setText(json.getString("point"));
                            lab_username.setText(json.getString("showname"));
                            lab_endpoint.setText(json.getString("money"));
                            lab_type.setText(json.getString("group_name"));
                            // Must be set before SetHead, because the avatar URL is built from
                            // member_id on the worker thread.
                            member_id = json.getString("member_id");
                            SetHead();
                            // A value of "1" hides the member panel and shows both business
                            // panels; any other value, such as "0", does the reverse.
                            if (json.getString("merchant").equals("1")) {
                                linear_member.setVisibility(GONE);
                                linear_business1.setVisibility(VISIBLE);
                                linear_business2.setVisibility(VISIBLE);
                            } else {
                                linear_member.setVisibility(VISIBLE);
                                linear_business1.setVisibility(GONE);
                                linear_business2.setVisibility(GONE);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Reached both on a null result and after the labels are filled, so this reply
                // ends a refresh whether or not its data was usable.
                srl.setRefreshing(false);
            }
        });
    }

    /**
     * Registers click handlers only; no request is sent here.
     */
    public void BindEvent() {
        // 积分明细
        findViewById(R.id.tap_historicalpoints).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent i = new Intent(parentactivity, DyIntegralActivity.class);
                // The member id travels as the "id" extra, as it does for the shop, report and
                // management screens.
                i.putExtra("id", member_id);
                parentactivity.AddActivity(DyIntegralActivity.class, 0, i);
            }
        });
        // 积分使用
        findViewById(R.id.usejf).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                parentactivity.AddActivity(UseIntegralActivity.class);
            }
        });
        // 全部订单
        findViewById(R.id.all_order).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                parentactivity.AddActivity(AllOrderActivity.class);
            }
        });
        // 商家扫码
        findViewById(R.id.business_tap_scan).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent();
                // The intent has no target class, because AddActivity receives CaptureActivity
                // separately and only the is_store extra is carried.
                intent.putExtra("is_store", true);
                parentactivity.AddActivity(CaptureActivity.class, 0, intent);
            }
        });
        // 按订单状态查看，状态取自视图的 tag
        OnClickListener click = new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent i = new Intent();
                // The order type is taken from the tapped view's tag, so each of the five status
                // views must carry a tag in the layout.
                i.putExtra("type", arg0.getTag().toString());
                parentactivity.AddActivity(AllOrderActivity.class, 0, i);
            }
        };

        // One shared listener serves all five status views, and they differ only by their tags.
        findViewById(R.id.tap_tobecolse).setOnClickListener(click);
        findViewById(R.id.tap_pendingpayment).setOnClickListener(click);
        findViewById(R.id.tap_tobeshipped).setOnClickListener(click);
        findViewById(R.id.tap_inbound).setOnClickListener(click);
        findViewById(R.id.tap_tobeevaluated).setOnClickListener(click);


        findViewById(R.id.business_tap_shop).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent i = new Intent(parentactivity, ShopActivity.class);
                i.putExtra("id", member_id);
                parentactivity.AddActivity(ShopActivity.class, 0, i);
            }
        });
        // 查看报表
        findViewById(R.id.business_tap_report).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent i = new Intent(parentactivity, ReportsActivity.class);
                i.putExtra("id", member_id);
                parentactivity.AddActivity(ReportsActivity.class, 0, i);
            }
        });

        // 商家地址管理
        findViewById(R.id.business_tap_address).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The merchant and member address entries both open the same address screen with
                // no extras.
                parentactivity.AddActivity(AddressActivity.class);
            }
        });
        // 会员地址管理
        findViewById(R.id.member_tap_address).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                parentactivity.AddActivity(AddressActivity.class);
            }
        });
        // 生成二维码
        findViewById(R.id.business_tap_createcode).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent i = new Intent(parentactivity, CreateCodeActivity.class);
                // The "type" extra is set to "shop" for the code screen.
                i.putExtra("type", "shop");
                parentactivity.AddActivity(CreateCodeActivity.class, 0, i);
            }
        });
        // 入驻商铺
        findViewById(R.id.member_tap_settled).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // OpenUrl receives the page address and a title taken from a string resource.
                GetBaseActivity().OpenUrl(
                        Default.MainURL + "index.php?moudle=plugin&control=app&method=call&plugin_name=wendumaoapp&func=main_get_register_store", getResources().getString(R.string.sjrz));
            }
        });

        // 店铺管理(会员)
        findViewById(R.id.member_tap_management).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The member and merchant management entries open the same screen with the same id
                // extra.
                Intent i = new Intent(parentactivity, ManagementActivity.class);
                i.putExtra("id", member_id);
                parentactivity.AddActivity(ManagementActivity.class, 0, i);
            }
        });
        // 店铺管理(商家)
        findViewById(R.id.business_tap_management).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent i = new Intent(parentactivity, ManagementActivity.class);
                i.putExtra("id", member_id);
                parentactivity.AddActivity(ManagementActivity.class, 0, i);
            }
        });
        // 积分提现
        findViewById(R.id.tap_outintegral).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                parentactivity.AddActivity(OutIntegralActivity.class);
            }
        });
        // 我的徒弟
        findViewById(R.id.tap_apprentice).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Unlike most entries, this one starts WebActivity directly with url and title
                // extras and request code 1, instead of going through AddActivity or OpenUrl.
                Intent i = new Intent(GetBaseActivity(), WebActivity.class);
                i.putExtra("url", Default.MainURL + "index.php?moudle=plugin&control=app&method=call&plugin_name=distribution&func=member_distribution_look");
                i.putExtra("title", getResources().getString(R.string.wdtd));
                GetBaseActivity().startActivityForResult(i, 1);
            }
        });
        // 安全中心
        findViewById(R.id.tap_safe).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                GetBaseActivity().OpenUrl(
                        Default.MainURL + "index.php?moudle=plugin&control=app&method=call&plugin_name=wendumaoapp&func=main_get_safe_index", getResources().getString(R.string.aqzx));
            }
        });
        // 我的收藏
        findViewById(R.id.tap_collect).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                parentactivity.AddActivity(CollectActivity.class);
            }
        });
        // 我的足迹
        findViewById(R.id.tap_foot).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                parentactivity.AddActivity(FootprintsActivity.class);
            }
        });

    }


    /**
     * 更新用户信息
     */
    public void LoadInfo() {

        // Passes false to the login check and continues only when the callback reports success.
        GetBaseActivity().CheckUserIsLogin(false, new BaseActivity.BackCallback() {
            @Override
            public void OnBack(boolean success) {
                // On success, CheckLoginBack's replies are left to stop the spinner.
                if (success) {
                    CheckLoginBack();
                } else {
                    // No request runs, so nothing else ends a pull-to-refresh.
                    srl.setRefreshing(false);
                }
            }
        });
    }


    /**
     * Runs the download on a new thread each time it is called, so the network read stays off the
     * UI thread.
     */
    public void SetHead() {

        new Thread() {
            public void run() {
                // The URL changes only with member_id, so it is also the key for the image cache.
                String url = Default.MainURL + "index.php?moudle=interface&control=avatar&method=index&member_id=" + member_id;
                // URLs listed in notloadimage are skipped entirely, and in that case no message is
                // sent and the current image stays.
                if (BaseActivity.notloadimage.indexOf(url) < 0) {
                    // The view's size is read so the cached image can be decoded to fit it.
                    int width = user_image.getViewWidth();
                    int height = user_image.getViewHeight();
                    byte[] byteimg = ServerInfo.GetFile(url);
                    // A reply of two bytes or fewer is not cached, so whatever image was cached
                    // earlier for this URL, if any, is decoded instead.
                    if (byteimg.length > 2) {
                        Default.SetCacheImage(url, byteimg);
                    }
                    new_head = Default.GetCacheImage(url, width, height);
                    // Message 1 tells mHandler to show new_head, because the view itself cannot be
                    // touched from this thread.
                    mHandler.sendEmptyMessage(1);
                }
            }
        }.start();
    }

    /**
     * Built with no Looper argument, so it is tied to the looper of the thread that constructs
     * this view, and handleMessage runs there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Only message 1 changes the avatar; any other message is ignored.
                    user_image.setImageBitmap(new_head);
                    break;

                default:
                    break;
            }
        }

    };
}
