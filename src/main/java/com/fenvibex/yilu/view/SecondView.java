/*
 * Shows a grid of shortcut buttons, each opening another screen through the hosting BaseActivity.
 * It also shows three badge images whose visibility SetInfo sets from server flags. Most buttons
 * first hide the soft keyboard for the whole window and then push a new activity. Some of them
 * pass an intent extra that selects what the next screen lists or shows. Two buttons first run the
 * host's login check and go on only when its callback reports success. The view is used through
 * the InfoView interface, which takes an array of JSONObject and returns the view itself.
 */
package com.fenvibex.yilu.view;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.fenvibex.yilu.R;
import com.fenvibex.yilu.activity.ListActivity;
import com.fenvibex.yilu.activity.NearbyActivity;
import com.fenvibex.yilu.activity.OrderDetailActivity;
import com.fenvibex.yilu.activity.OutIntegralActivity;
import com.fenvibex.yilu.activity.RegisterActivity;
import com.fenvibex.yilu.base.BaseActivity;
import com.fenvibex.yilu.base.BaseView;
import com.fenvibex.yilu.base.Default;
import com.fenvibex.yilu.control.InfoView;

import org.json.JSONObject;

public class SecondView extends BaseView implements InfoView{

    /**
     * Badge images for messages, distribution and orders, shown or hidden only by SetInfo.
     */
    ImageView img_message;
    ImageView img_distribution;
    ImageView img_order;
    /**
     * Last data row applied by SetInfo; it is stored before its flags are read.
     */
    JSONObject jsondata;
    public SecondView(Context context) {
        super(context);
        // The three badge views are looked up once here, so the layout loaded by BaseView must
        // contain these ids.
        img_message= (ImageView)findViewById(R.id.tabitemhomeviewimage3);
        img_distribution=(ImageView)findViewById(R.id.tabitemhomeviewimage1);
        img_order=(ImageView)findViewById(R.id.tabitemhomeviewimage2);
        findViewById(R.id.btn_supermarket).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is closed against the decor view's window token, so it is dismissed
                // whichever field had focus; imm is checked for null before use.
                BaseActivity baseActivity = GetBaseActivity();
                InputMethodManager imm = (InputMethodManager) baseActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                {
                    imm.hideSoftInputFromWindow(baseActivity.getWindow().getDecorView().getWindowToken(), 0);
                }
                Intent intent = new Intent();
                // ListActivity gets a "classid" string here, while the btn_my handler sends an
                // "is_double" boolean instead.
                intent.putExtra("classid", "2491");
                baseActivity.AddActivity(ListActivity.class, 0, intent);
            }
        });
        findViewById(R.id.btn_register).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Register opens directly, without closing the keyboard or passing extras.
                GetBaseActivity().AddActivity(RegisterActivity.class);
            }
        });
        findViewById(R.id.btn_my).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseActivity baseActivity = GetBaseActivity();
                InputMethodManager imm = (InputMethodManager) baseActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                {
                    imm.hideSoftInputFromWindow(baseActivity.getWindow().getDecorView().getWindowToken(), 0);
                }
                Intent intent = new Intent();
                intent.putExtra("is_double", true);
                baseActivity.AddActivity(ListActivity.class, 0, intent);
            }
        });
        findViewById(R.id.btn_bank).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseActivity baseActivity = GetBaseActivity();
                InputMethodManager imm = (InputMethodManager) baseActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                {
                    imm.hideSoftInputFromWindow(baseActivity.getWindow().getDecorView().getWindowToken(), 0);
                }
                Intent intent = new Intent();
                intent.putExtra("classid", "2492");
                baseActivity.AddActivity(ListActivity.class, 0, intent);
            }
        });
        findViewById(R.id.btn_nearby).setOnClickListener(new OnClickListener() {
	    	@Override
	    	public void onClick(View arg0) {
	    		BaseActivity baseActivity = GetBaseActivity();
                InputMethodManager imm = (InputMethodManager) baseActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                {
                    imm.hideSoftInputFromWindow(baseActivity.getWindow().getDecorView().getWindowToken(), 0);
                }
	            // The nearby screen opens with no intent extras.
	            baseActivity.AddActivity(NearbyActivity.class);
            }
        });
        findViewById(R.id.btn_spare2).setOnClickListener(new OnClickListener() {
        	@Override
        	public void onClick(View arg0) {
        		BaseActivity baseActivity = GetBaseActivity();
                InputMethodManager imm = (InputMethodManager) baseActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                {
                    imm.hideSoftInputFromWindow(baseActivity.getWindow().getDecorView().getWindowToken(), 0);
                }
	            Intent intent = new Intent();
	            // OrderDetailActivity is opened with an "id" extra rather than a "goodsid" one.
	            intent.putExtra("id","2463");
	            baseActivity.AddActivity(OrderDetailActivity.class, 0, intent);
            }
        });
        findViewById(R.id.btn_spare3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With true as the first argument, the handler waits for the login callback, and
                // the safety-centre page opens only when it reports success.
                GetBaseActivity().CheckUserIsLogin(true, new BaseActivity.BackCallback() {
                    @Override
                    public void OnBack(boolean success) {
                        if(success){
                            GetBaseActivity().OpenUrl(Default.MainURL + "index.php?moudle=plugin&control=app&method=call&plugin_name=wendumaoapp&func=main_get_safe_index", getResources().getString(R.string.aqzx));
                        }
                    }
                });
            }
        });
        findViewById(R.id.btn_spare4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GetBaseActivity().CheckUserIsLogin(true, new BaseActivity.BackCallback() {
                    @Override
                    public void OnBack(boolean success) {
                        if(success){
                            // The integral screen also opens only after a successful login check
                            // and gets no extras.
                            GetBaseActivity().AddActivity(OutIntegralActivity.class);
                        }
                    }
                });
            }
        });
    }
    @Override
    public void SetInfo(JSONObject[] data) {
        // Only the first element is kept; its flags show or hide the three dots. A null or empty
        // array throws inside the try, and jsondata keeps its previous value.
        try{
            this.jsondata=data[0];
            // Each getBoolean throws if its key is missing or not a boolean. So if
            // "distributionsystem" were absent, the message badge would already be updated while
            // the other two keep their previous visibility.
            img_message.setVisibility(jsondata.getBoolean("messagestate") ? VISIBLE : GONE);
            img_distribution.setVisibility(jsondata.getBoolean("distributionsystem") ? VISIBLE : GONE);
            img_order.setVisibility(jsondata.getBoolean("order") ? VISIBLE : GONE);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    @Override
    public View getView() {
        // The view is its own content for the InfoView interface.
        return this;
    }
}
