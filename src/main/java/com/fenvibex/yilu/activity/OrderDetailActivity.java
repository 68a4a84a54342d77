/*
 * Shows one goods item and lets the user set a quantity, buy it now, add it to the cart, favorite
 * it or share it. onCreate binds the views, installs the quantity and keyboard handlers, calls
 * initListeners, and then loads goods info and cart data for the "id" intent extra. The server
 * replies set shared state (goodsId, storeCount, inCart, unavailable, favorited and the share
 * fields), and the click listeners read that state later. Scrolling fades between two header bars.
 * Pulling past the end of the main view animates into the detail web view, and showDetailPage
 * animates back. Every quantity path clamps the count against storeCount.
 */
package com.fenvibex.yilu.activity;

import android.animation.Animator;
import android.animation.IntEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.fenvibex.yilu.R;
import com.fenvibex.yilu.base.AppStorage;
import com.fenvibex.yilu.base.BaseActivity;
import com.fenvibex.yilu.base.Default;
import com.fenvibex.yilu.base.DialogUtils;
import com.fenvibex.yilu.base.ServerInfo;
import com.fenvibex.yilu.control.ScrollChangeListener;
import com.fenvibex.yilu.view.ExtendScrollView;
import com.fenvibex.yilu.view.ProductDetailsSkuView;
import com.fenvibex.yilu.view.ProductDetailsTopView;
import com.fenvibex.yilu.view.ProductDetailsWebView;
import com.fenvibex.yilu.view.UIScrollView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every view field is assigned in onCreate, and the listeners and callbacks below dereference
 * them, so none of them may run before onCreate has bound the views.
 */
public class OrderDetailActivity extends BaseActivity {
    public UIScrollView scrollView;
    public RelativeLayout headView1;
    public RelativeLayout headView2;
    public ExtendScrollView mainView;
    public ProductDetailsWebView detailWebView;
    public LinearLayout bottomView;
    public ProductDetailsTopView topView;
    public ProductDetailsSkuView skuView;
    public Button buyNowButton;
    public Button addToCartButton;
    public Button favoriteButton;
    public EditText countEdit;
    //页面参数
    String shareImageUrl;
    /**
     * getSystemService can return null, so every call that hides the keyboard checks this field
     * first.
     */
    InputMethodManager inputMethodManager;
    ImageView shareButton1, shareButton2;
    /**
     * Empty until onCreate reads the "id" intent extra; it is then sent as goods_id in the goods,
     * SKU, cart and favorite requests.
     */
    public String goodsId = "";
    /**
     * Upper bound for the quantity field, changed only through setMaxStock; it is 0 until stock
     * arrives, so btn_count_click before then always sets the field to 0.
     */
    int storeCount = 0;
    /**
     * inCart and unavailable come from the goods info's optional cart and marketable_ex fields and
     * steer refreshSkuState; favorited starts from the favorite field and flips only after a
     * favorite request passes the server check.
     */
    boolean inCart = false, unavailable = false, favorited = false;
    /**
     * Filled only when the goods info has distribution_status "2"; otherwise they stay empty,
     * shareImageUrl stays null and both share buttons are hidden.
     */
    String shareText = "", shareTitle = "", shareUrl = "", distributionStatus = "";     //一键分享所需信息

    public void refreshCartBadge() {
    }

    /**
     * Stores the stock limit used by the +/- buttons, the keyboard-close check and the Done
     * action, and immediately pulls the current quantity into range.
     */
    public void setMaxStock(int storeCount) {
        this.storeCount = storeCount;
        int count = countEdit.getText().toString().equals("") ? 1 : Integer.parseInt(countEdit.getText().toString());
        // Both checks use the count read before any setText; an empty field counts as 1. Count 5
        // with stock 3 gives "3", and count 0 with stock 4 gives "1". Count 0 with stock 0 stays "0".
        if (count > this.storeCount) {
            countEdit.setText(this.storeCount + "");
        }

        if (count == 0 && this.storeCount > 0) {
            countEdit.setText("1");
        }
    }

    /**
     * If the goods is marked unavailable, the off-shelf state is applied at once and no request is
     * sent. Otherwise the SKU info for productId is requested, and the callback updates the top
     * view, stock limit, SKU image and buttons.
     */
    public void refreshSkuState(final String store, final String marketableEx, final String productId) {
        if (unavailable) {
            buyNowButton.setVisibility(View.GONE);
            addToCartButton.setClickable(false);
            addToCartButton.setText(getResources().getString(R.string.spyxj));
            addToCartButton.setBackgroundResource(R.drawable.btn_addtocar);
        } else {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("goods_id", goodsId);
            params.put("product_id", productId);

            Default.PostServerInfo("goods_get_sku_info", params, new ServerInfo.JsonObjectCallback() {
                @Override
                public void OnJsonObject(String jsonString) {
                    // The store argument is the fallback stock. It is used when the response fails
                    // the status check or when reading its store field throws, in which case
                    // ChangeInfo may already have run.
                    int itemStore = Integer.parseInt(store);
                    Object obj = Default.CheckServerStatus(jsonString);
                    if (obj != null) {
                        try {
                            JSONObject json = ((JSONObject) obj);
                            topView.ChangeInfo(json);
                            itemStore = Integer.parseInt(json.getString("store"));

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // The stock limit is applied before the button branches, so the quantity field
                    // is clamped even when no branch matches.
                    setMaxStock(itemStore);
                    topView.ChangeImageBySku(skuView.get_now_sku());
                    // The branches are tried in order. In stock, marketable and not in the cart
                    // enables both buttons. In the cart with stock keeps buy now but disables
                    // add-to-cart, even when marketableEx is "0". For example, marketableEx "1"
                    // with stock 0 falls through to the out-of-stock text. With marketableEx "2",
                    // stock 5 and inCart false, no branch matches and the buttons keep their
                    // earlier state.
                    if ("1".equals(marketableEx) && itemStore > 0 && !inCart) //在销售中刷新购物车
                    {
                        buyNowButton.setVisibility(View.VISIBLE);
                        addToCartButton.setClickable(true);
                        addToCartButton.setText(getResources().getString(R.string.putcar));
                        addToCartButton.setBackgroundResource(R.drawable.btn_register);
                    } else if (inCart && itemStore > 0) //已经在购物车里
                    {
                        buyNowButton.setVisibility(View.VISIBLE);
                        addToCartButton.setClickable(false);
                        addToCartButton.setText(getResources().getString(R.string.putcar));
                        addToCartButton.setBackgroundResource(R.drawable.btn_addtocar);
                    } else if ("0".equals(marketableEx))//下架
                    {
                        buyNowButton.setVisibility(View.GONE);
                        addToCartButton.setClickable(false);
                        addToCartButton.setText(getResources().getString(R.string.spyxj));
                        addToCartButton.setBackgroundResource(R.drawable.btn_addtocar);
                    } else if (itemStore <= 0) {
                        buyNowButton.setVisibility(View.GONE);
                        addToCartButton.setClickable(false);
                        addToCartButton.setText(getResources().getString(R.string.flbhz));
                        addToCartButton.setBackgroundResource(R.drawable.btn_addtocar);
                    }
                }
            });
        }

    }

    /**
     * The SDK is initialized on every call. The text also serves as the comment and site name, and
     * the URL as the title link, the link and the site link.
     */
    public void share(String text, String url, String title, String image) {
        ShareSDK.initSDK(OrderDetailActivity.this);
        OnekeyShare oks = new OnekeyShare();
        //关闭sso授权
        oks.disableSSOWhenAuthorize();
        oks.setTitle(title);
        oks.setTitleUrl(url);
        oks.setText(text);
        oks.setImageUrl(image);
        oks.setUrl(url);
        oks.setComment(text);
        oks.setSite(text);
        oks.setSiteUrl(url);
        // 启动分享GUI
        oks.show(OrderDetailActivity.this);
    }

    /**
     * Must run after onCreate has bound the headers, buttons and scroll views, because every
     * listener here dereferences them.
     */
    public void initListeners() {
        //滚动监视事件
        final int scrollHeight = Default.dip2px(40, OrderDetailActivity.this);
        final int topMargin = Default.dip2px(50, OrderDetailActivity.this);
        scrollView.setScrollChange(new ScrollChangeListener() {
            @Override
            public void onScrollChanged(int Y) {
                // The offset is clamped to [0, screen width] and becomes p = Y / width. With width
                // 1080 and Y 270, p is 0.25, so the first header is at alpha 0.75 and the second
                // at 0.25. Any Y beyond 1080 leaves the second header fully shown.
                int maxLength = Default.ScreenSizeWidth;
                Y = Y < 0 ? 0 : (Y > maxLength ? maxLength : Y);
                float p = Y * 1.0f / maxLength;
                headView1.setAlpha(1 - p);
                headView2.setAlpha(p);
            }

            @Override
            public boolean onScrollEnd(int Y) {
                // Returns true only when the open animation starts. At 3x density scrollHeight is
                // 120 px, so Y minus the vertical offset must reach 121 px.
                if (Y - mainView.getVerticalOffset() > scrollHeight) {   //tab展现
                    // Start alphas and the main height are captured once, so every frame
                    // interpolates from the state at release and not from values that earlier
                    // frames have already changed.
                    final float headAlpha1 = headView1.getAlpha();
                    final float headAlpha2 = headView2.getAlpha();
                    final int mainHeight = mainView.getHeight();
                    // The animated value a runs from 0 to the main height. The main view loses a
                    // while the web view gains a, so their sum stays at the starting height on
                    // every frame.
                    ValueAnimator anim = ValueAnimator.ofObject(new IntEvaluator(), 0, mainView.getHeight());
                    anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator valueAnimator) {
                            int a = (Integer) valueAnimator.getAnimatedValue();
                            RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) mainView.getLayoutParams();
                            p.height = mainHeight - a;
                            mainView.setLayoutParams(p);
                            RelativeLayout.LayoutParams p2 = (RelativeLayout.LayoutParams) detailWebView.getLayoutParams();
                            p2.height = a;
                            detailWebView.setLayoutParams(p2);

                            //动画
                            headView1.setAlpha(headAlpha1 + (1 - headAlpha1) * (1f - a * 1f / mainHeight));
                            headView2.setAlpha(headAlpha2 + (1 - headAlpha2) * (a * 1f / mainHeight));
                        }
                    });
                    anim.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The end state is set outright, not taken from the last frame: main
                            // view at height 0, web view filling the parent below the margin, and
                            // the first header transparent and GONE. showDetailPage makes it
                            // visible again.
                            RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) mainView.getLayoutParams();
                            p.height = 0;
                            mainView.setLayoutParams(p);
                            RelativeLayout.LayoutParams p2 = (RelativeLayout.LayoutParams) detailWebView.getLayoutParams();
                            p2.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                            p2.topMargin = topMargin;
                            detailWebView.setLayoutParams(p2);

                            //动画
                            headView1.setAlpha(0);
                            headView1.setVisibility(View.GONE);
                            headView2.setAlpha(1);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });

                    // Runs for 300 ms; showDetailPage uses the same duration in reverse.
                    anim.setDuration(300).start();
                    return true;
                } else
                    return false;
            }
        });

        // Each header bar has its own back button, and both share one listener.
        View.OnClickListener backListen = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BackActivity();
            }
        };
        findViewById(R.id.btn_back1).setOnClickListener(backListen);
        findViewById(R.id.btn_back2).setOnClickListener(backListen);

        //share button
        View.OnClickListener shareListen = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The share fields are read at click time, so they reflect the latest goods info
                // response.
                share(shareText, shareUrl, shareTitle, shareImageUrl);
            }
        };
        shareButton1.setOnClickListener(shareListen);
        shareButton2.setOnClickListener(shareListen);

        //buy now button
        buyNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the keyboard before the purchase flow starts.
                if (inputMethodManager != null)
                    inputMethodManager.hideSoftInputFromWindow(OrderDetailActivity.this.getWindow().getDecorView().getWindowToken(), 0);

                if (goodsId != null) {
                    // A null product id from the SKU view ends the click before login is checked
                    // or any request is sent.
                    final String productID = skuView.GetProductID();
                    if (productID != null) {
                        // The request is built only when the login callback reports success. qty
                        // is the field's raw text at that moment, so a value the clamping handlers
                        // have not yet normalized is sent as it is.
                        CheckUserIsLogin(true, new BackCallback() {
                            @Override
                            public void OnBack(boolean isLogin) {
                                if (isLogin) {
                                    HashMap<String, String> buyparam = new HashMap<String, String>();
                                    buyparam.put("goods_id", goodsId);
                                    buyparam.put("product_id", productID);
                                    buyparam.put("qty", countEdit.getText().toString());
                                    // buynow "1" sends the cart add as an immediate purchase. Only
                                    // when the status check passes does PostOrderActivity open,
                                    // with an intent carrying buynow = 1.
                                    buyparam.put("buynow", "1");

                                    Default.PostServerInfo("cart_add_item", buyparam, new ServerInfo.JsonObjectCallback() {
                                        @Override
                                        public void OnJsonObject(String jsonObject) {
                                            //检测是否成功
                                            Object obj = Default.CheckServerStatus(jsonObject);
                                            if (obj != null) {
                                                Intent intent = new Intent();
                                                intent.putExtra("buynow", 1);
                                                AddActivity(PostOrderActivity.class, 0, intent);
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
            }
        });

        // Follows the same flow as buy now, but with buynow "0". On success it shows the
        // R.string.tjwc alert, calls refreshCartBadge and passes true to AppStorage.setCar.
        addToCartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (inputMethodManager != null)
                    inputMethodManager.hideSoftInputFromWindow(OrderDetailActivity.this.getWindow().getDecorView().getWindowToken(), 0);

                if (goodsId != null) {
                    final String productID = skuView.GetProductID();
                    if (productID != null) {
                        CheckUserIsLogin(true, new BackCallback() {
                            @Override
                            public void OnBack(boolean isLogin) {
                                if (isLogin) {
                                    HashMap<String, String> buyparam = new HashMap<String, String>();
                                    buyparam.put("goods_id", goodsId);
                                    buyparam.put("product_id", productID);
                                    buyparam.put("qty", countEdit.getText().toString());
                                    buyparam.put("buynow", "0");

                                    Default.PostServerInfo("cart_add_item", buyparam, new ServerInfo.JsonObjectCallback() {
                                        @Override
                                        public void OnJsonObject(String jsonObject) {
                                            //检测是否成功
                                            Object obj = Default.CheckServerStatus(jsonObject);
                                            if (obj != null) {
                                                DialogUtils.showAlert(getResources().getString(R.string.tjwc),OrderDetailActivity.this);
                                                refreshCartBadge();
                                                AppStorage.setCar(true, OrderDetailActivity.this);
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
            }

        });

        //收藏
        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (inputMethodManager != null)
                    inputMethodManager.hideSoftInputFromWindow(OrderDetailActivity.this.getWindow().getDecorView().getWindowToken(), 0);

                // Login is required first. favorited selects the cancel or add endpoint. The
                // button colors, the flag and the alert change only after the status check passes,
                // so a failed request leaves everything as it was.
                CheckUserIsLogin(true, new BackCallback() {
                    @Override
                    public void OnBack(boolean isLogin) {
                        if (isLogin) {
                            HashMap<String, String> param = new HashMap<String, String>();
                            param.put("goods_id", goodsId);

                            if (favorited) {
                                Default.PostServerInfo("m_user_cancel_favorite", param, new ServerInfo.JsonObjectCallback() {
                                    @Override
                                    public void OnJsonObject(String jsonObject) {
                                        Object obj = Default.CheckServerStatus(jsonObject);
                                        if (obj != null) {
                                            favoriteButton.setBackgroundResource(R.drawable.btn_buynow);
                                            favoriteButton.setTextColor(getResources().getColor(R.color.black));
                                            favorited = false;

                                            DialogUtils.showAlert(getResources().getString(R.string.yqx),OrderDetailActivity.this);
                                        }
                                    }
                                });
                            } else {
                                Default.PostServerInfo("m_user_add_favorite", param, new ServerInfo.JsonObjectCallback() {
                                    @Override
                                    public void OnJsonObject(String jsonObject) {
                                        Object obj = Default.CheckServerStatus(jsonObject);
                                        if (obj != null) {
                                            favoriteButton.setBackgroundResource(R.drawable.btn_register);
                                            favoriteButton.setTextColor(Color.WHITE);
                                            favorited = true;

                                            DialogUtils.showAlert(getResources().getString(R.string.ysc),OrderDetailActivity.this);
                                        }
                                    }
                                });
                            }
                        }
                    }
                });
            }
        });

        // Returning true consumes every touch that reaches the first header.
        headView1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
    }

    /**
     * The clicked view's tag holds the step. It is added to the current count, with an empty field
     * counting as 1, and the result is clamped to at least 1 and then at most storeCount. Count 3
     * with tag "-1" and stock 5 gives 2. Count 1 with tag "-1" stays 1. Count 5 with tag "1" and
     * stock 5 stays 5.
     */
    public void btn_count_click(View view) {
        if (inputMethodManager != null)
            inputMethodManager.hideSoftInputFromWindow(OrderDetailActivity.this.getWindow().getDecorView().getWindowToken(), 0);

        String countText = countEdit.getText().toString();
        int beforeCount = countText.equals("") ? 1 : Integer.parseInt(countText);
        int result = beforeCount + Integer.parseInt(view.getTag().toString());
        result = result > 1 ? result : 1;
        // The upper clamp runs last, so it overrides the lower one. With storeCount 0 the result
        // is 0.
        result = result > storeCount ? storeCount : result;
        countEdit.setText(result + "");
    }

    /**
     * Reverses the open animation from onScrollEnd. It shows the first header, grows the main view
     * from 0 while the web view shrinks by the same amount, and then restores the main view to
     * full height.
     */
    public void showDetailPage() {
        headView1.setVisibility(View.VISIBLE);
        // The web view's height when the call begins is the total distance. Each frame uses it
        // both to split the heights and to derive the alphas.
        final int webHeight = detailWebView.getHeight();
        final int topMargin = 0;
        ValueAnimator anim = ValueAnimator.ofObject(new IntEvaluator(), 0, detailWebView.getHeight());
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int a = (Integer) valueAnimator.getAnimatedValue();
                RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) mainView.getLayoutParams();
                p.height = a;
                mainView.setLayoutParams(p);
                RelativeLayout.LayoutParams p2 = (RelativeLayout.LayoutParams) detailWebView.getLayoutParams();
                p2.height = webHeight - a;
                detailWebView.setLayoutParams(p2);

                //动画
                headView1.setAlpha(1f * a / webHeight);
                headView2.setAlpha(1 - 1f * a / webHeight);
            }
        });
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The final layout is fixed here: main view at MATCH_PARENT, and web view at
                // height 0 with no top margin.
                RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) mainView.getLayoutParams();
                p.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                mainView.setLayoutParams(p);
                final RelativeLayout.LayoutParams p2 = (RelativeLayout.LayoutParams) detailWebView.getLayoutParams();
                p2.height = 0;
                p2.topMargin = topMargin;
                detailWebView.setLayoutParams(p2);

                //动画
                Handler handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        int maxLength = Default.ScreenSizeWidth;
                        // H is the main view's vertical offset minus 148 dp, clamped to [0, screen
                        // width]. For example, an offset of 900 px at 3x density gives 900 − 444 =
                        // 456, so p is about 0.42 on a 1080 px wide screen. H also becomes the
                        // scroll target.
                        int H = mainView.getVerticalOffset() - Default.dip2px(148, OrderDetailActivity.this);
                        H = H < 0 ? 0 : (H > maxLength ? maxLength : H);

                        float p = H * 1.0f / maxLength;
                        headView1.setAlpha(1 - p);
                        headView2.setAlpha(p);
                        mainView.scrollToY(H, false);
                    }
                };

                new Thread() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        Message message = new Message();
                        handler.sendMessage(message);
                    }
                }.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        anim.setDuration(300).start();
    }

    /**
     * Only a bundle with gotoorder set to true opens the order list, with type "2". A missing key
     * or false adds nothing before the base handling runs.
     */
    @Override
    protected void onActivityResult(Bundle b) {
        if (b != null && b.containsKey("gotoorder")) {
            if (b.getBoolean("gotoorder")) {
                Intent intent = new Intent();
                intent.putExtra("type", "2");
                AddActivity(AllOrderActivity.class, 0, intent);
            }
        }

        super.onActivityResult(b);
    }

    private WindowManager windowManager = null;
    private WindowManager.LayoutParams windowParams = null;
    /**
     * -1 means no layout pass has been measured yet, so the first pass only records a height.
     */
    private int lastKeyboardHeight = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The content view must be in place after super.onCreate, because every findViewById below
        // depends on it.
        super.onCreate(savedInstanceState);
        inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        shareButton1 = (ImageView) findViewById(R.id.btn_share1);
        shareButton2 = (ImageView) findViewById(R.id.btn_share2);
        topView = ((ProductDetailsTopView) findViewById(R.id.pdtv));
        skuView = ((ProductDetailsSkuView) findViewById(R.id.pdsv));
        bottomView = (LinearLayout) findViewById(R.id.bottom_view);
        mainView = (ExtendScrollView) findViewById(R.id.main_view);
        detailWebView = (ProductDetailsWebView) findViewById(R.id.productdetailswebview);
        detailWebView.is_tuan = false;
        detailWebView.setShow();
        scrollView = (UIScrollView) findViewById(R.id.main_scrollview);
        buyNowButton = (Button) findViewById(R.id.btn_buynow1);
        addToCartButton = (Button) findViewById(R.id.btn_addtocar1);
        favoriteButton = (Button) findViewById(R.id.btn_favorite1);
        countEdit = (EditText) findViewById(R.id.txt_count);
        //键盘弹出监控事件
        countEdit.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The keyboard height is the root view height minus the visible frame height. A
                // 2000 px root with 1200 px visible gives 800 px while the keyboard is open and a
                // small value once it closes.
                Rect r = new Rect();
                countEdit.getWindowVisibleDisplayFrame(r);
                int screenHeight = countEdit.getRootView().getHeight();

                int keyboardHeight = screenHeight - (r.bottom - r.top);
                //软键盘高度变小, 说明输入法已隐藏
                if (lastKeyboardHeight != -1 && keyboardHeight <= lastKeyboardHeight && keyboardHeight < lastKeyboardHeight)
                {
                    // When that shrink happens, empty text becomes "1" and a count above
                    // storeCount is cut down to it. A count of 0 or below is left unchanged.
                    if (!countEdit.getText().toString().equals("")) {
                        if (Integer.parseInt(countEdit.getText().toString()) > storeCount) {
                            countEdit.setText(storeCount + "");
                            countEdit.setSelection(countEdit.getText().length());//游标移动到最后
                        }
                    } else {
                        countEdit.setText("1");
                    }

                }
                // Updated on every layout pass, so the next pass compares against the latest
                // height.
                lastKeyboardHeight = keyboardHeight;
            }
        });
        // On Done the keyboard is hidden and the count is normalized: empty becomes 1, and
        // anything above storeCount becomes storeCount, so empty with stock 0 gives 0. Returning
        // false lets the default Done handling continue.
        countEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (inputMethodManager != null)
                        inputMethodManager.hideSoftInputFromWindow(OrderDetailActivity.this.getWindow().getDecorView().getWindowToken(), 0);

                    String inputText = countEdit.getText().toString();
                    int inputCount = inputText.equals("") ? 1 : Integer.parseInt(inputText);
                    if (inputCount > storeCount) {
                        inputCount = storeCount;
                    }
                    countEdit.setText(inputCount + "");
                    countEdit.setSelection(countEdit.getText().length());//游标移动到最后
                }

                return false;
            }
        });

        // The headers are bound just before initListeners, which dereferences both of them.
        headView1 = (RelativeLayout) findViewById(R.id.head_view1);
        headView2 = (RelativeLayout) findViewById(R.id.head_view2);

        initListeners();

        // Without an id, the R.string.jzsb alert is shown, the content and bottom bar are hidden,
        // and no request is sent.
        if (GetIntentData("id") == null) {
            DialogUtils.showAlert(getResources().getString(R.string.jzsb),OrderDetailActivity.this);
            mainView.setVisibility(View.GONE);
            bottomView.setVisibility(View.GONE);
        } else {
            goodsId = GetIntentData("id").toString();

            // The response fills the top, SKU and web views, then applies favorite, stock, share
            // and shelf state in that order. A JSONException at any step skips the rest, but the
            // steps already applied remain.
            Default.PostServerInfo("goods_get_data_info", "goods_id", goodsId, new ServerInfo.JsonObjectCallback() {
                @Override
                public void OnJsonObject(String jsonObject) {
                    Object obj = Default.CheckServerStatus(jsonObject);
                    if (obj != null) {
                        JSONObject json = (JSONObject) obj;
                        try {
                            topView.SetInfo(json);             //设置顶部信息
                            skuView.SetInfo(json);
                            detailWebView.SetInfo(json);

                            // Only "1" marks the item as favorited; any other value keeps the
                            // default look and leaves the flag false.
                            if ("1".equals(json.getString("favorite"))) {
                                favoriteButton.setBackgroundResource(R.drawable.btn_register);
                                favoriteButton.setTextColor(Color.WHITE);

                                favorited = true;
                            }

                            // The limit is applied first; stock 0 then hides buy now and shows the
                            // out-of-stock text.
                            int store = Integer.parseInt(json.getString("store"));
                            setMaxStock(store);

                            if (store == 0) {       //库存不足
                                buyNowButton.setVisibility(View.GONE);
                                addToCartButton.setClickable(false);
                                addToCartButton.setText(getResources().getString(R.string.flbhz));
                                addToCartButton.setBackgroundResource(R.drawable.btn_addtocar);
                            } else {
                                addToCartButton.setClickable(true);
                            }
                            //分销开启状态
                            distributionStatus = !json.has("distribution_status") ? "0" : json.getString("distribution_status");
                            // A missing distribution_status counts as "0". Only "2" shows the
                            // share buttons and fills the share fields, prefixing Default.MainURL
                            // to the thumbnail and distribution paths.
                            if (distributionStatus.equals("2")) {
                                shareButton1.setVisibility(View.VISIBLE);
                                shareButton2.setVisibility(View.VISIBLE);
                                shareImageUrl = Default.MainURL + json.getString("pic1_thumb");
                                shareText = json.getString("distribution_title");
                                shareTitle = json.getString("name");
                                shareUrl = Default.MainURL + json.getString("distribution_url");
                            } else {
                                shareButton1.setVisibility(View.GONE);
                                shareButton2.setVisibility(View.GONE);
                            }

                            // cart and marketable_ex are optional; when either is absent, inCart
                            // or unavailable keeps its current value, which is false at start.
                            if (json.has("cart")) {
                                inCart = "1".equals(json.getString("cart"));
                            }

                            if (json.has("marketable_ex")) {
                                unavailable = "0".equals(json.getString("marketable_ex"));
                            }

                            // This block runs after the stock check. When both apply the off-shelf
                            // text wins; an item on sale keeps the stock check's clickable state.
                            if (unavailable) {      //下架
                                buyNowButton.setVisibility(View.GONE);
                                addToCartButton.setClickable(false);
                                addToCartButton.setText(getResources().getString(R.string.spyxj));
                                addToCartButton.setBackgroundResource(R.drawable.btn_addtocar);
                            } else if (store != 0) {
                                addToCartButton.setClickable(true);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

            // Sent right after the goods request without waiting for it. The status check here
            // uses the variant without a message box, and refreshCartBadge is called only when the
            // data array is non-empty.
            Default.PostServerInfo("cart_get_data", new ServerInfo.JsonObjectCallback() {
                @Override
                public void OnJsonObject(String jsonObject) {
                    Object obj = Default.CheckServerStatusNoMessageBox(jsonObject);
                    if (obj != null) {
                        try {
                            JSONObject json = (JSONObject) obj;
                            JSONArray array = json.getJSONArray("data");
                            if (array.length() > 0) {
                                refreshCartBadge();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }
}
