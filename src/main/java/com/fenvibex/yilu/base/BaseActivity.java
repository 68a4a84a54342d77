/*
 * Serves as the shared base for the app's screens. It picks each screen's layout from its class
 * name and tracks open screens in a static stack. It wraps starting and closing screens so that
 * each opening animation is paired with its exit animation and a second tap cannot launch or close
 * twice. It also routes links, checks login against the server, and loads ExtendImageView images
 * on a worker thread through a memory cache and a disk cache, delivering each result on the main
 * thread through a Handler.
 */
package com.fenvibex.yilu.base;

import android.app.Activity;
import com.fenvibex.yilu.activity.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.fenvibex.yilu.R;
import com.fenvibex.yilu.activity.CaptureActivity;
import com.fenvibex.yilu.activity.LoginActivity;
import com.fenvibex.yilu.activity.MainActivity;
import com.fenvibex.yilu.activity.OrderDetailActivity;
import com.fenvibex.yilu.activity.WebActivity;
import com.fenvibex.yilu.view.ExtendImageView;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public class BaseActivity extends Activity {

    private TextView lab_title;
    /**
     * Image URLs listed here are never fetched by the loader. Their views are still handed to the
     * Handler, so setImage runs for them.
     */
    public static ArrayList<String> notloadimage = new ArrayList<String>();
    /**
     * Holds decoded bitmaps by full URL and is shared by every screen. Soft references let the
     * collector reclaim a bitmap, so a key can remain with a null referent; each use checks for
     * that.
     */
    public static ConcurrentHashMap<String, SoftReference<Bitmap>> imageCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>();
    public ViewGroup view;
    /**
     * Open screens in creation order: onCreate appends and finish removes. Index 0 is the oldest
     * screen and the last index is the current one, which BackActivity(int, Intent) relies on.
     */
    public static ArrayList<BaseActivity> AllBaseActivity = new ArrayList<BaseActivity>();
    private boolean isload = false;//窗口首次获得焦点时才调用viewFirstLoad
    /**
     * Read from the "AnimAction" extra that AddActivity puts in the launching intent. 0 selects
     * the fade pair and 1 the zoom pair; -1 (extra absent) gives no custom exit animation.
     */
    private int AnimAction = -1;//打开本界面时使用的动画类型，返回时使用对应的退出动画
    InputMethodManager imm;

    public interface BackCallback {
        public void OnBack(boolean isbacklogin);
    }

    public HashMap<String, String> OldServerData = new HashMap<String, String>();

    /**
     * Returns true when val is null or its string equals the value last stored under key.
     * Otherwise it stores the new value and returns false. For example, a first call with ("cart",
     * 3) stores "3" and returns false, and repeating it returns true.
     */
    public boolean CheckServerInfo(String key, Object val) {
        if (val == null)
            return true;
        String value = val.toString();
        boolean ischangedata = true;
        if (this.OldServerData.containsKey(key)) {
            if (this.OldServerData.get(key).equals(value)) {
                ischangedata = false;
            }
        }
        if (!ischangedata)
            return true;
        this.OldServerData.put(key, value);
        return false;
    }

    /**
     * 检查用户是否已经登陆
     *
     * @param ToLogin 如果没有登陆的是否跳转到登陆界面
     */
    public void CheckUserIsLogin(final boolean ToLogin, final BackCallback callback) {
        // A stored "true" skips the server. A missing, empty or "false" setting asks the server,
        // and the callback then runs from the server's reply.
        String CheckLoginInfo = AppStorage.getSetting("islogin", this);

        if (CheckLoginInfo == null || "".equals(CheckLoginInfo) || "false".equals(CheckLoginInfo))
            Default.PostServerInfo("m_user_get_login_info", new ServerInfo.JsonObjectCallback() {
                @Override
                public void OnJsonObject(String json) {

                    boolean islogin = false;

                    Object status = Default.CheckServerStatusNoMessageBox(json);
                    if (status != null) {
                        islogin = true;
                        BaseActivity activity = Default.getActivity();

                        if (activity != null) {
                            AppStorage.saveSetting("islogin", "true", activity);
                        }
                        callback.OnBack(true);
                    }
                    // When the user is not logged in, the login screen opens with the zoom
                    // animation (type 1) only if ToLogin is set. The callback gets false either
                    // way.
                    if (!islogin) {
                        //如果没有登陆
                        if (ToLogin == true)
                            AddActivity(LoginActivity.class, 1, null);
                        callback.OnBack(false);
                    }
                }
            });
        else
            //如果有登陆信息
            callback.OnBack(true);
    }


    public void Line() {
        findViewById(R.id.title_line).setVisibility(View.VISIBLE);
    }

    public void Back() {
        ((TextView) findViewById(R.id.btn_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BackActivity();
            }
        });
    }

    /**
     * Asks for a login first and opens CaptureActivity, with "is_store" set to false, only once
     * logged in.
     */
    public void btn_right_click(View view) {
        CheckUserIsLogin(true, new BackCallback() {

            @Override
            public void OnBack(boolean isbacklogin) {
                if (isbacklogin) {
                    Intent intent = new Intent();
                    intent.putExtra("is_store", false);
                    AddActivity(CaptureActivity.class, 0, intent);
                }
            }
        });
    }

    /**
     * An empty or non-numeric action is opened as a URL. A numeric action with tag "search" opens
     * the list screen with it as "classid". A numeric action with a null or "product" tag opens
     * the order detail screen with it as "id". A numeric action with any other tag does nothing.
     */
    public void OpenLinkCheckIsInt(String action, String tag, String title) {

        //正则表达验证是否全是数字
        Pattern pattern = Pattern.compile("[0-9]*");

        // The pattern also matches an empty string, so "" is tested first and sent to OpenUrl,
        // which ignores it.
        if ("".equals(action) || !pattern.matcher(action).matches()) {
            if (action.startsWith("www"))
                action = Default.HttpURL + action;

            OpenUrl(action, title);

        } else if (tag != null && !"product".equals(tag)) {
            if ("search".equals(tag)) {
                Intent myintent = new Intent(this, ListActivity.class);
                myintent.putExtra("classid", action);
                AddActivity(ListActivity.class, AnimAction, myintent);
            }

        } else {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
            {
                imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
            }
            Intent myintent = new Intent(this, OrderDetailActivity.class);
            myintent.putExtra("id", action);
            AddActivity(OrderDetailActivity.class,0, myintent);
        }
    }

    /**
     * Empty URLs are ignored. Any URL not starting with "http" or "file" gets Default.MainURL in
     * front, so "goods/list" becomes MainURL + "goods/list". The web screen opens with this
     * screen's own animation type.
     */
    public void OpenUrl(String url, String title) {
        if ("".equals(url))
            return;

        if (!url.startsWith("http") && !url.startsWith("file"))
            url = Default.MainURL + url;
        else if (url.startsWith("www"))
            url = Default.HttpURL + url;
        Intent myintent = new Intent(this, WebActivity.class);
        myintent.putExtra("url", url);
        myintent.putExtra("title", title);
        AddActivity(WebActivity.class, AnimAction, myintent);
    }

    /**
     * Set by AddActivity and cleared in onActivityResult, so further launches are ignored until
     * the launched screen returns.
     */
    private boolean isgotoview = false;//判断一次是否成功跳转view，防止二次
    /**
     * Set once BackActivity(Intent) has finished this screen, so repeated back presses finish it
     * only once.
     */
    private boolean isbackview = false;
    /**
     * Views waiting for the loader, oldest first. AddImageView adds to it under its lock, and the
     * worker always takes index 0.
     */
    private List<ExtendImageView> NowLoadImage = Collections.synchronizedList(new ArrayList<ExtendImageView>());

    /**
     * On a memory cache hit for the view's URL, shows the bitmap at once and reports it through
     * ImageViewLoadEnd. Otherwise it queues the view once and starts a worker thread unless one is
     * already running.
     */
    public void AddImageView(String key, ExtendImageView image) {

        if (imageCache.containsKey(image.imageurl) && imageCache.get(image.imageurl).get() != null) {
            Bitmap bitmap = imageCache.get(image.imageurl).get();
            image.setImageBitmap(bitmap);
            this.ImageViewLoadEnd(image, bitmap);
        } else {
            synchronized (NowLoadImage) {
                if (NowLoadImage.indexOf(image) < 0) {
                    NowLoadImage.add(image);
                }
                // The running flag is read and set under the same lock the worker holds when
                // clearing it, so at most one worker runs at a time.
                if (!nowloadserverimage) {
                    nowloadserverimage = true;
                    new Thread() {

                        @Override
                        public void run() {
                            loadserverimage();
                        }
                    }.start();
                }
            }
        }
    }

    private boolean nowloadserverimage = false;

    /**
     * Runs on the worker thread and drains the queue one view at a time. For each view it resolves
     * the URL and skips views with no size. It downloads the file into the disk cache when
     * missing, decodes it at the view's size into the memory cache, and posts the view to the
     * Handler.
     */
    public void loadserverimage() {
        while (NowLoadImage.size() != 0) {
            boolean istime = false;
            ExtendImageView image = NowLoadImage.get(0);
            Bitmap bitmap = null;

            String imageurl = image.imageurl;
            if (notloadimage.indexOf(imageurl) < 0) {
                //如果没有包含在内
                if (!imageurl.startsWith("http")) {
                    // A relative URL gets Default.MainURL in front and is written back to the
                    // view, so the cache key and later AddImageView lookups use the full URL.
                    imageurl = Default.MainURL + imageurl;
                    image.imageurl = imageurl;
                }
                int layWidth = image.getViewWidth();
                int layHeight = image.getViewHeight();
                // A view not yet measured is dropped from the queue without any Handler message,
                // since decoding needs a target size.
                if (layWidth == 0 || layHeight == 0)//如果没有宽高
                {
                    //结束这个空宽，下一个
                    NowLoadImage.remove(0);
                    continue;
                }
                if (!imageCache.containsKey(imageurl) || imageCache.get(imageurl).get() == null) {
                    //没有缓存过

                    if (!Default.CheckCacheImage(imageurl)) {
                        //如果没有缓存过，暂停
                        istime = true;
                        byte[] data = ServerInfo.GetFile(imageurl);
                        // Only replies longer than 2 bytes are written to the disk cache.
                        if (data.length > 2) {
                            Default.SetCacheImage(imageurl, data);
                        }
                    }
                    // The memory cache is keyed by URL alone, so the same URL shown at another
                    // size reuses whichever decode was cached first.
                    bitmap = Default.GetCacheImage(imageurl, layWidth, layHeight);
                    if (bitmap != null) {
                        SoftReference<Bitmap> mbitmap = new SoftReference<Bitmap>(
                                bitmap);
                        imageCache.put(imageurl, mbitmap);
                    }

                }
            }

            // The view leaves the queue only after its work is done, so AddImageView sees it as
            // still queued meanwhile and does not add it twice.
            Message msg = new Message();

            msg.obj = NowLoadImage.remove(0);
            loadimageend.sendMessage(msg);

            if (istime) {
                //如果有网络访问操作，休息下
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // Cleared once the queue is empty, so the next AddImageView starts a new thread; an image
        // queued after the loop's last check is loaded by going round again.
        synchronized (NowLoadImage) {
            nowloadserverimage = NowLoadImage.size() != 0;
        }
        if (nowloadserverimage) {
            loadserverimage();
        }
    }


    /**
     * Created during construction with no Looper argument, so it is bound to the main thread.
     * handleMessage therefore runs there, where setImage can touch the view.
     */
    private Handler loadimageend = new Handler() {
        public void handleMessage(Message msg) {
            ExtendImageView image = (ExtendImageView) msg.obj;
            ImageViewLoadEnd(image, image.setImage());
        }
    };

    /**
     * Hook for subclasses. It is called with the view and bitmap from AddImageView on a memory
     * cache hit, or from the Handler after the worker.
     */
    protected void ImageViewLoadEnd(final ExtendImageView image, final Bitmap bitmap) {

    }


    public void AddRight(String title, View.OnClickListener listener) {
        TextView right = (TextView) findViewById(R.id.right_location);

        right.setText(title);

        right.setVisibility(View.VISIBLE);
        right.setOnClickListener(listener);
    }

    public void AddRights(String title, View.OnClickListener listener) {
        TextView right = (TextView) findViewById(R.id.btn_right);

        right.setText(title);

        right.setVisibility(View.VISIBLE);
        right.setOnClickListener(listener);
    }

    public void AddTitle(String title) {
        if (lab_title == null) {
            lab_title = (TextView) findViewById(GetViewID("top_title"));
        }
        lab_title.setText(title);
    }

    public void Title(String title) {
        ((TextView) findViewById(R.id.top_title)).setText(title);
    }

    /**
     * 根据名称获取mipmap中的Drawable
     */
    protected Drawable GetDrawable(String drawName) {
        Drawable d = null;
        try {
            int resid = R.mipmap.class.getDeclaredField(
                    drawName).getInt(R.mipmap.class);
            d = getResources().getDrawable(resid);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return d;
    }

    /**
     * 添加新的Activity
     */
    public void AddActivity(Class<?> ToClass) {
        AddActivity(ToClass, 0, null);
    }

    /**
     * 添加新的Activity
     */
    public void AddActivity(Class<?> ToClass, int ActionType, Intent myintent) {
        // Only the first launch goes through until onActivityResult clears isgotoview; a supplied
        // intent is retargeted to ToClass. ActionType travels as "AnimAction" so the new screen
        // plays the matching exit animation. 0 gives the fade pair, 1 the zoom pair, and any other
        // value the default transition.
        if (!isgotoview) {
            if (myintent == null)
                myintent = new Intent(this, ToClass);
            else
                myintent.setClass(this, ToClass);
            myintent.putExtra("AnimAction", ActionType);
            startActivityForResult(myintent, 0);
            //ActionType初始0淡入，1淡入放大
            if (ActionType == 0)
                overridePendingTransition(GetAnimID("activity_load_in"), GetAnimID("activity_load_out"));
            else if (ActionType == 1)
                overridePendingTransition(GetAnimID("zoom_load_in"), GetAnimID("zoom_load_out"));
            isgotoview = true;
        }
    }


    /**
     * 根据控件的String获取int
     */
    static int GetViewID(String idName) {
        // Returns 0 and prints the exception when R.id has no field by that name; GetAnimID does
        // the same for R.anim.
        int R_id = 0;
        try {
            R_id = R.id.class.getDeclaredField(idName).getInt(R.id.class);
        } catch (Exception e) {
            e.printStackTrace();

        }
        return R_id;
    }

    /**
     * 根据anim的String获取int
     */
    public int GetAnimID(String fileName) {
        int R_id = 0;
        try {
            R_id = R.anim.class.getDeclaredField(fileName).getInt(R.anim.class);
        } catch (Exception e) {
            e.printStackTrace();

        }
        return R_id;
    }

    /**
     * Returns null when the intent has no extras or lacks the key.
     */
    public Object GetIntentData(String key) {
        Intent intent = getIntent();
        Object data = null;
        Bundle bundle = intent.getExtras();
        if (bundle != null && bundle.containsKey(key))
            data = bundle.get(key);
        return data;
    }

    @Override
    public void onBackPressed() {
        BackActivity();
    }


    public void BackActivity() {
        //隐藏键盘
        if (imm != null) {
            imm.hideSoftInputFromWindow(this.getWindow().getDecorView().getWindowToken(), 0);
        }
        BackActivity(null);
    }

    /**
     * 关闭Activity
     */
    public void BackActivity(Intent data) {
        // Finishes at most once. finish() has already removed this screen from AllBaseActivity, so
        // the exit animation is skipped when no screen remains.
        if (!isbackview) {
            if (data != null)
                setResult(RESULT_OK, data);
            else
                setResult(RESULT_OK);
            finish();
            if (AllBaseActivity.size() != 0) {
                if (AnimAction == 0)
                    overridePendingTransition(GetAnimID("activity_exit_in"), GetAnimID("activity_exit_out"));
                else if (AnimAction == 1)
                    overridePendingTransition(GetAnimID("zoom_exit_in"), GetAnimID("zoom_exit_out"));
            }
            isbackview = true;
        }
    }

    /**
     * 根据索引回到指定的Activity
     *
     * @param ActionIndex
     * @param data
     */
    public void BackActivity(int ActionIndex, Intent data) {
        // Only the index of a screen below this one qualifies; any other value is ignored.
        if (AllBaseActivity.size() - 1 > ActionIndex && ActionIndex >= 0)
            BackToActivity(ActionIndex, data);
    }

    /**
     * Each screen above the target finishes with "backactivitytoindex" in its result, and each
     * parent's onActivityResult calls this again. With stack [A, B, C, D] and D returning to 1, D
     * finishes, then C. B then finds itself last and only plays the exit animation.
     */
    private void BackToActivity(int ActionIndex, Intent data) {
        if (AllBaseActivity.size() - 1 > ActionIndex) {
            if (data == null)
                data = new Intent();
            data.putExtra("backactivitytoindex", ActionIndex);
            setResult(RESULT_OK, data);
            finish();
        } else {
            overridePendingTransition(GetAnimID("activity_exit_in"), GetAnimID("activity_exit_out"));
        }
    }

    /**
     * 根据控件名获取View
     */
    protected View findViewById(String idName) {
        return super.findViewById(GetViewID(idName));
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Default.MainURL = getString(R.string.server_url);
        Default.RsaKey = getString(R.string.server_rsa_key);
        if (!Default.isNetworkAvailable(this)) {
            String mess = getResources().getString(R.string.neterror);
            DialogUtils.showAlert(mess, this);
        }

        // The layout name comes from the class name: "LoginActivity" loses its last 8 characters,
        // "Activity", and lowercases to "login", so layout "activity_login" is loaded.
        String classname = this.getClass().getName();
        classname = classname.substring(classname.lastIndexOf(".") + 1);
        classname = classname.substring(0, classname.length() - 8).toLowerCase();

        try {
            int resViewID = R.layout.class.getDeclaredField("activity_" + classname).getInt(R.layout.class);
            setContentView(resViewID);
        } catch (Exception ex) {
            ex.printStackTrace();
            DialogUtils.showAlert("XMLActivity界面加载错误", Default.getActivity());
        }
        AllBaseActivity.add(this);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey("AnimAction")) {
            AnimAction = bundle.getInt("AnimAction");
        }
        imm = (InputMethodManager) getSystemService(this.INPUT_METHOD_SERVICE);
        view = (ViewGroup) findViewById("main_view");
    }

    /**
     * Takes the layout id directly. Unlike onCreate(Bundle), it leaves Default.MainURL,
     * Default.RsaKey and imm unset and skips the network check, so BackActivity() then does not
     * hide the keyboard.
     */
    protected void onCreate(Bundle savedInstanceState, int resViewID) {
        super.onCreate(savedInstanceState);
        setContentView(resViewID);
        AllBaseActivity.add(this);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey("AnimAction")) {
            AnimAction = bundle.getInt("AnimAction");
        }
        view = (ViewGroup) findViewById("main_view");
    }

    protected void viewFirstLoad() {

    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && !isload) {
            isload = true;
            viewFirstLoad();
        }
    }

    /**
     * Hook for subclasses. It receives the result extras, or null for a result without extras or a
     * non-OK result without "tofirst".
     */
    protected void onActivityResult(Bundle data) {

    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        isgotoview = false;

        switch (resultCode) {
            case Activity.RESULT_OK:
                if (data == null) {
                    onActivityResult(null);
                    return;
                }
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    // For a multi-step back, the extras other than the index are passed on. This
                    // screen then either finishes too or, when it is the target, handles the
                    // extras itself.
                    if (bundle.containsKey("backactivitytoindex")) {
                        int backIndex = bundle.getInt("backactivitytoindex");
                        Intent intent = new Intent();
                        if (bundle.size() > 1) {
                            intent.putExtras(bundle);
                            intent.removeExtra("backactivitytoindex");
                        }
                        BackToActivity(backIndex, intent);
                        if (AllBaseActivity.size() - 1 == backIndex) {
                            onActivityResult(bundle);
                        }
                    } else {
                        onActivityResult(bundle);
                    }
                } else {
                    onActivityResult(null);
                }
                break;
            default:
                // A non-OK result with action "tofirst" is handed on down until MainActivity gets it.
                if (data != null && "tofirst".equals(data.getAction()))
                {
                    if (!(this instanceof MainActivity)) {
                        setResult(resultCode, data);
                        finish();
                        return;
                    }
                    MainActivity main = (MainActivity)this;
                    main.GoToFirstView();
                }
                else
                {
                    onActivityResult(null);
                }
                break;
        }


    }

    @Override
    public void finish() {
        super.finish();
        // Removing here keeps AllBaseActivity in step with every way a screen finishes, not only
        // BackActivity.
        AllBaseActivity.remove(this);

    }

    @Override
    protected void onPause() {
        super.onPause();

        JPushInterface.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        //JPush
        //JPush用户数据统计
        JPushInterface.onResume(this);
    }
}
