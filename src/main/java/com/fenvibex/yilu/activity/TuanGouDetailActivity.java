/*
 * Shows a group-buy product's detail screen and acts on it. On create it reads the goods id from
 * the intent, posts goods_get_data_info, and fills the top, spec and web-detail views from the
 * reply, along with shop info, favorite state, stock, share fields and sale state. stockCount is
 * the shared limit that the keyboard-close listener, the Done action, the count buttons and
 * clampCountToStock all read when they cap the purchase count. Scrolling the main view far enough
 * animates a swap to the web detail view, and showDetail animates back. Buy-now and add-to-cart
 * both post cart_add_item after a login check, differing only in the buynow flag and in what
 * follows success.
 */
package com.fenvibex.yilu.activity;

import android.animation.Animator;
import android.animation.IntEvaluator;
import android.animation.ValueAnimator;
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
import com.fenvibex.yilu.base.ServerInfo.JsonObjectCallback;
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

//团购商品详细
public class TuanGouDetailActivity extends BaseActivity {

	/**
	 * Set from the intent's "id" in onCreate and sent as goods_id with every goods, spec, cart and
	 * favorite request.
	 */
	public String goodsId = "";
	public ProductDetailsTopView topView;
	public ProductDetailsSkuView skuView;

	TextView storeNameText;
	TextView storeLocationText;
	TextView storeKmText;

	InputMethodManager inputMethodManager;

	public UIScrollView mainScrollView;
	public ExtendScrollView mainView;
	public ProductDetailsWebView webDetailView;
	ImageView shareImage1, shareImage2;
	public Button buyNowButton, addToCartButton, favoriteButton;
	public EditText countEditText;
	public RelativeLayout headTopView, headBottomView;

	LinearLayout shopInfoLayout;

	/**
	 * Upper bound for the count field, taken from the last goods or spec reply; it stays 0 until
	 * the first reply sets it.
	 */
	int stockCount;

	// / <summary>
// 在购物车中
// / </summary>
	boolean inCart = false;

	// / <summary>
// 不在售卖
	// / </summary>
	boolean notMarketable = false;

	/**
	 * Chooses whether the favorite button cancels or adds; set from the reply's "favorite" field
	 * and flipped after each successful favorite request.
	 */
	boolean isFavorite = false;

	// / <summary>
// 分享页面描述
// / </summary>
	String shareDescription = "";

	// / <summary>
	// / 分享标题
	// / </summary>
	String shareTitle = "";

	// / <summary>
	// / 分享页面URL
	// / </summary>
	String shareUrl = "";

	// / <summary>
	// / 分销活动状态
	// / </summary>
	String distributionStatus = "";

	// / <summary>
	// / 分享图标
	// / </summary>
	String shareImageUrl;

	// /<summary>
	// / 店铺联系方式
	// / </summary>
	String shopPhone = "";

	/**
	 * Taken from shop.member_id and passed as "id" to ShopActivity; it stays empty when the reply
	 * had no "shop" object.
	 */
	String memberId = "";

	/**
	 * Only a returned bundle whose "gotoorder" is true opens AllOrderActivity with type "2"; every
	 * bundle, null included, is still passed to the base class afterwards.
	 */
	@Override
	protected void onActivityResult(Bundle resultData) {
		if (resultData != null) {
			if (resultData.containsKey("gotoorder"))
				if (resultData.getBoolean("gotoorder")) {
					Intent intent = new Intent();
					intent.putExtra("type", "2");
					AddActivity(AllOrderActivity.class, 0, intent);
				}
		}
		super.onActivityResult(resultData);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Used to hide the soft keyboard before each button action and on the Done key.
		this.inputMethodManager = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);

		storeNameText = (TextView) findViewById(R.id.store_name);

		storeLocationText = (TextView) findViewById(R.id.store_location);

		storeKmText = (TextView) findViewById(R.id.store_km);

		shareImage1 = (ImageView) findViewById(R.id.btn_share1);

		shareImage2 = (ImageView) findViewById(R.id.btn_share2);

		topView = (ProductDetailsTopView) findViewById(R.id.pdtv);
		skuView = (ProductDetailsSkuView) findViewById(R.id.pdsv);
		mainView = (ExtendScrollView) findViewById(R.id.main_view);
		webDetailView = (ProductDetailsWebView) findViewById(R.id.productdetailswebview);
		// The web detail view starts hidden; onScrollEnd's animation grows it into view and
		// showDetail shrinks it away again.
		webDetailView.is_tuan = true;
		webDetailView.setHide();
		mainScrollView = (UIScrollView) findViewById(R.id.main_scrollview);
		buyNowButton = (Button) findViewById(R.id.btn_buynow);
		addToCartButton = (Button) findViewById(R.id.btn_addtocar);
		favoriteButton = (Button) findViewById(R.id.btn_favorite);
		countEditText = (EditText) findViewById(R.id.txt_count);
		// Detects the keyboard by comparing the root view height with the visible frame; the
		// difference is the covered height. The first call only records it. When the difference
		// shrinks (keyboard closing), the count is checked: empty becomes "1", above stock is
		// capped. Example: root 1920, visible 1200 gives 720; a later visible 1920 gives 0, which
		// is below 720, so the check runs.
		countEditText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				Rect r = new Rect();
				countEditText.getWindowVisibleDisplayFrame(r);
				int screenHeight = countEditText.getRootView().getHeight();
				int heightDifference = screenHeight - (r.bottom - r.top);
				if (lastKeyboardHeight == -1) {

				} // 上滑
				else if (heightDifference > lastKeyboardHeight) {

				} // 下滑
				else if (heightDifference < lastKeyboardHeight) {
					if (!countEditText.getText().toString().equals("")) {
						if (Integer.parseInt(countEditText.getText().toString()) > stockCount) {
							countEditText.setText(stockCount + "");
							countEditText.setSelection(countEditText.getText().length());
						}
					} else {
						countEditText.setText("1");
					}
				}
				// Recording each difference means repeated layouts at the same height do not rerun
				// the check.
				lastKeyboardHeight = heightDifference;
				// 这里做键盘失去焦点时要触发的事件，一般就是失去输入焦点时要保存数据什么的

			}
		});
		// On Done the keyboard is hidden, empty text counts as 1, the value is capped at
		// stockCount and written back with the cursor at the end. Returning false leaves the event
		// unconsumed.
		countEditText.setOnEditorActionListener(new EditText.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					if (inputMethodManager != null) {
						inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
					}
					String text = countEditText.getText().toString();
					// 空输入按 1 处理
					int val = text.equals("") ? 1 : Integer.parseInt(text);
					if (val > stockCount) {
						val = stockCount;
					}
					countEditText.setText(val + "");
					countEditText.setSelection(countEditText.getText().length());
				}
				return false;
			}
		});
		headTopView = (RelativeLayout) findViewById(R.id.head_view1);
		headBottomView = (RelativeLayout) findViewById(R.id.head_view2);

		// The shop row is shown and opens the shop screen with whatever memberId holds at click
		// time.
		shopInfoLayout = (LinearLayout) findViewById(R.id.sjxx);
		shopInfoLayout.setVisibility(View.VISIBLE);
		shopInfoLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TuanGouDetailActivity.this, ShopActivity.class);
				intent.putExtra("id", memberId);
				AddActivity(ShopActivity.class, 0, intent);
			}
		});

		// Listeners are wired before any reply arrives; their handlers read the fields at click
		// time, so they see the latest data.
		initListeners();

		// Without an id only an alert is shown and the main view hidden; no request is sent.
		if (GetIntentData("id") == null) {
			DialogUtils.showAlert(getResources().getString(R.string.jzsb), this);
			this.mainView.setVisibility(View.GONE);
		} else {
			this.goodsId = GetIntentData("id").toString();

			HashMap<String, String> sendParams = new HashMap<String, String>();
			sendParams.put("goods_id", goodsId);

			// The stored position goes along with the id; the reply's shop.distance fills
			// storeKmText.
			sendParams.put("position_x", AppStorage.getPositionX(this));
			sendParams.put("position_y", AppStorage.getPositionY(this));

			Default.PostServerInfo("goods_get_data_info", sendParams, new JsonObjectCallback() {

				@Override
				public void OnJsonObject(String json) {
					// A null from CheckServerStatus leaves the whole screen unfilled.
					Object jsonObject = Default.CheckServerStatus(json);
					if (jsonObject != null) {
						JSONObject data = (JSONObject) jsonObject;
						try {
							// Any JSONException aborts the remaining steps. For example, a missing
							// "favorite" key skips the stock, share and sale-state setup and
							// leaves the bottom view hidden.
							topView.SetInfo(data);
							skuView.SetInfo(data);
							// 获取店铺信息
							if (data.has("shop")) {
								storeNameText.setText(data.getJSONObject("shop").getString("shop_name"));
								storeLocationText.setText(data.getJSONObject("shop").getString("area"));
								storeKmText.setText(data.getJSONObject("shop").getString("distance"));
								shopPhone = data.getJSONObject("shop").getString("shop_phone");
								memberId = data.getJSONObject("shop").getString("member_id");
							}

							webDetailView.SetInfo(data);
							if ("1".equals(data.getString("favorite"))) {
								favoriteButton.setBackgroundResource(R.drawable.btn_register);
								favoriteButton.setTextColor(Color.WHITE);
								isFavorite = true;
							}

							// The stock comes from "store" and is applied through
							// clampCountToStock. Zero stock hides buy-now and turns add-to-cart
							// into a non-clickable label.
							stockCount = Integer.parseInt(data.getString("store"));
							clampCountToStock(stockCount);
							if (stockCount == 0) {
								buyNowButton.setVisibility(View.GONE);
								addToCartButton.setClickable(false);
								addToCartButton.setText(getResources().getString(R.string.flbhz));
								addToCartButton.setBackgroundResource(R.drawable.btn_addtocar);
							}

							// 分销有效性
							distributionStatus = data.has("distribution_status") ? data.getString("distribution_status") : "0";
							if (distributionStatus.equals("2")) {
								shareImage1.setVisibility(View.VISIBLE);
								shareImage2.setVisibility(View.VISIBLE);
								shareImageUrl = Default.MainURL + data.getString("pic1_thumb");
								shareDescription = data.getString("distribution_title");
								shareTitle = data.getString("name");
								shareUrl = Default.MainURL + data.getString("distribution_url");
							} else {
								shareImage1.setVisibility(View.GONE);
								shareImage2.setVisibility(View.GONE);
							}

							// inCart and notMarketable change only when their keys are present.
							// marketable_ex "0" disables buying like zero stock does but with
							// different text; when both apply, this later text wins.
							if (data.has("cart")) {
								inCart = "1".equals(data.getString("cart"));
							}

							if (data.has("marketable_ex")) {
								notMarketable = "0".equals(data.getString("marketable_ex"));
							}
							if (notMarketable) {
								buyNowButton.setVisibility(View.GONE);
								addToCartButton.setClickable(false);
								addToCartButton.setText(getResources().getString(R.string.spyxj));
								addToCartButton.setBackgroundResource(R.drawable.btn_addtocar);
							}

							// The bottom bar is shown only once every earlier step has parsed.
							skuView.bottom_view.setVisibility(View.VISIBLE);

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			});
			// Uses the no-message status check, so a failed cart query shows nothing; a non-empty
			// "data" array calls refreshCart.
			Default.PostServerInfo("cart_get_data", new JsonObjectCallback() {

				@Override
				public void OnJsonObject(String json) {
					Object jsonObject = Default.CheckServerStatusNoMessageBox(json);
					if (jsonObject != null) {
						try {
							JSONArray jsonArray = ((JSONObject) jsonObject).getJSONArray("data");
							if (jsonArray.length() > 0) {
								refreshCart();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			});
		}

	}

	/**
	 * -1 means no layout pass has been seen yet, so the first pass only records a height.
	 */
	private int lastKeyboardHeight = -1;

	private WindowManager windowManager = null;

	private WindowManager.LayoutParams windowLayoutParams = null;

	public void initListeners() {

		// swapDistance is how far a scroll must end past the main view's offset to trigger the
		// swap; topMargin leaves room for the header above the expanded web view.
		final int swapDistance = Default.dip2px(40, this);
		final int topMargin = Default.dip2px(50, this);

		mainScrollView.setScrollChange(new ScrollChangeListener() {

			@Override
			public void onScrollChanged(int scrollY) {
				// scrollY is clamped to 0..ScreenSizeWidth and turned into a fade rate. Example:
				// width 1080 and scrollY 540 give rate 0.5, so both headers sit at alpha 0.5.
				int minScrollY = 0;
				if (scrollY < minScrollY) {
					scrollY = minScrollY;
				} else if (scrollY > Default.ScreenSizeWidth) {
					scrollY = Default.ScreenSizeWidth;
				}
				float rate = scrollY * 1.0f / Default.ScreenSizeWidth;
				headTopView.setAlpha(1 - rate);
				headBottomView.setAlpha(rate);

			}

			@Override
			public boolean onScrollEnd(int distance) {
				// Returns true only when it starts the swap animation; false lets the scroll view
				// handle the end itself.
				if (distance - mainView.getVerticalOffset() > swapDistance) {

					// The starting alphas are captured so the blend continues from wherever the
					// scroll fade left the headers.
					final float headTopAlpha = headTopView.getAlpha();
					final float headBottomAlpha = headBottomView.getAlpha();

					final int height = mainView.getHeight();

					// Animates 0 to height over 300 ms; the main view shrinks as the web view
					// grows, so their heights always add up to height. The top alpha runs from 1
					// down to its start value, and the bottom alpha from its start value up to 1.
					// Example: top start 0.4 gives 1.0, then 0.7 at halfway, then 0.4.
					ValueAnimator viewAnimator = ValueAnimator.ofObject(new IntEvaluator(), 0,
							mainView.getHeight());
					viewAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

						@Override
						public void onAnimationUpdate(ValueAnimator animation) {
							int currentValue = (Integer) animation.getAnimatedValue();
							RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mainView.getLayoutParams();
							params.height = height - currentValue;
							mainView.setLayoutParams(params);
							params = (RelativeLayout.LayoutParams) webDetailView.getLayoutParams();
							params.height = currentValue;
							webDetailView.setLayoutParams(params);

							headTopView.setAlpha(headTopAlpha + (1 - headTopAlpha)
									* (1 - currentValue * 1.0f / height));
							headBottomView.setAlpha(headBottomAlpha + (1 - headBottomAlpha)
									* (currentValue * 1.0f / height));
						}
					});
					viewAnimator.addListener(new Animator.AnimatorListener() {

						@Override
						public void onAnimationStart(Animator animation) {

						}

						@Override
						public void onAnimationRepeat(Animator animation) {

						}

						// Sets the final layout: main view at height 0, web view filling the
						// parent below topMargin. The top header is hidden until showDetail makes
						// it visible again.
						@Override
						public void onAnimationEnd(Animator animation) {
							RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mainView.getLayoutParams();
							params.height = 0;
							mainView.setLayoutParams(params);
							params = (RelativeLayout.LayoutParams) webDetailView.getLayoutParams();
							params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
							params.topMargin = topMargin;
							webDetailView.setLayoutParams(params);

							headTopView.setAlpha(0);
							headTopView.setVisibility(View.GONE);
							headBottomView.setAlpha(1);
						}

						@Override
						public void onAnimationCancel(Animator animation) {

						}
					});
					viewAnimator.setDuration(300).start();
					return true;
				}
				return false;
			}
		});

		// Both back buttons share one listener.
		View.OnClickListener backListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				BackActivity();
			}
		};

		findViewById(R.id.btn_back1).setOnClickListener(backListener);

		findViewById(R.id.btn_back2).setOnClickListener(backListener);

		// Shares the fields as they are at click time; the icons are visible only when
		// distribution status was "2".
		View.OnClickListener shareListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 分享图片
				shareProduct(shareDescription, shareUrl, shareTitle, shareImageUrl);
			}
		};

		shareImage1.setOnClickListener(shareListener);

		shareImage2.setOnClickListener(shareListener);

		// Hides the keyboard and proceeds only when skuView returns a product id and the login
		// check passes. It posts cart_add_item with buynow "1" and the raw count text as qty; on
		// success it opens PostOrderActivity with buynow 1.
		buyNowButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (inputMethodManager != null) {
					inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
				}
				if (goodsId != null) {
					final String productId = skuView.GetProductID();
					if (productId != null) {
						CheckUserIsLogin(true, new BackCallback() {

							@Override
							public void OnBack(boolean result) {
								if (result) {
									HashMap<String, String> sendParams = new HashMap<String, String>();
									sendParams.put("goods_id", goodsId);
									sendParams.put("product_id", productId);
									sendParams.put("qty", countEditText.getText().toString());
									sendParams.put("buynow", "1");

									Default.PostServerInfo("cart_add_item", sendParams, new JsonObjectCallback() {

										@Override
										public void OnJsonObject(String json) {
											Object dataObject = Default.CheckServerStatus(json);
											if (dataObject != null) {
												Intent intent = new Intent();
												//是否为购物车过来购买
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
		// Same request as buy-now but with buynow "0". On success it shows an alert, calls
		// refreshCart and marks the cart flag in AppStorage.
		addToCartButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (inputMethodManager != null) {
					inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
				}
				if (goodsId != null) {
					final String productId = skuView.GetProductID();
					if (productId != null) {
						CheckUserIsLogin(true, new BackCallback() {

							@Override
							public void OnBack(boolean result) {
								if (result) {
									HashMap<String, String> sendParams = new HashMap<String, String>();
									sendParams.put("goods_id", goodsId);
									sendParams.put("product_id", productId);
									sendParams.put("qty", countEditText.getText().toString());
									sendParams.put("buynow", "0");

									Default.PostServerInfo("cart_add_item", sendParams, new JsonObjectCallback() {

										@Override
										public void OnJsonObject(String json) {
											Object dataObject = Default.CheckServerStatus(json);
											if (dataObject != null) {
												DialogUtils.showAlert(getResources()
														.getString(R.string.tjwc), TuanGouDetailActivity.this);
												refreshCart();
												AppStorage.setCar(true, TuanGouDetailActivity.this);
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
		// Needs no product id; after login it posts cancel or add depending on isFavorite and
		// swaps the button style only on a successful reply.
		favoriteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (inputMethodManager != null) {
					inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
				}
				CheckUserIsLogin(true, new BackCallback() {

					@Override
					public void OnBack(boolean result) {
						if (result) {
							HashMap<String, String> sendParams = new HashMap<String, String>();
							sendParams.put("goods_id", goodsId);
							if (isFavorite) {
								Default.PostServerInfo("m_user_cancel_favorite", sendParams, new JsonObjectCallback() {

									@Override
									public void OnJsonObject(String json) {
										Object dataObject = Default.CheckServerStatus(json);
										if (dataObject != null) {
											favoriteButton.setBackgroundResource(R.drawable.btn_buynow);
											favoriteButton.setTextColor(getResources().getColor(R.color.black));
											isFavorite = false;
											DialogUtils.showAlert(getResources().getString(R.string.yqx),
													TuanGouDetailActivity.this);
										}
									}
								});
							}
							else {
								Default.PostServerInfo("m_user_add_favorite", sendParams, new JsonObjectCallback() {

									@Override
									public void OnJsonObject(String json) {
										Object dataObject = Default.CheckServerStatus(json);
										if (dataObject != null) {
											favoriteButton.setBackgroundResource(R.drawable.btn_register);
											favoriteButton.setTextColor(Color.WHITE);
											isFavorite = true;
											DialogUtils.showAlert(
													getResources().getString(R.string.ysc),
													TuanGouDetailActivity.this);
										}
									}
								});

							}

						}
					}
				});
			}
		});
		// Consuming every touch stops touches from passing through the top header to the views
		// beneath it while it is visible.
		headTopView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
	}

	public void refreshCart() {
	}

	/**
	 * A picked spec's price and stock, from goods_get_sku_info.
	 */
	public void refreshSkuState(String productId) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("goods_id", goodsId);
		params.put("product_id", productId);
		Default.PostServerInfo("goods_get_sku_info", params, new JsonObjectCallback() {

			@Override
			public void OnJsonObject(String json) {
				Object jsonObject = Default.CheckServerStatus(json);
				if (jsonObject != null) {
					try {
						// After the top view updates, the chosen spec's "store" becomes the new
						// stockCount through clampCountToStock.
						topView.ChangeInfo((JSONObject) jsonObject);
						clampCountToStock(Integer.parseInt(((JSONObject) jsonObject).getString("store")));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Sets stockCount, then adjusts the text using the old value for both checks. Example: "5"
	 * with stock 3 becomes "3"; "0" with stock 3 becomes "1"; "5" with stock 0 becomes "0". The
	 * text must parse as an integer, since an empty field makes Integer.parseInt throw
	 * NumberFormatException.
	 */
	public void clampCountToStock(int stock) {
		stockCount = stock;

		int val = Integer.parseInt(countEditText.getText().toString());
		if (val > stockCount) {
			countEditText.setText(stockCount + "");
		}
		if (val == 0 && stockCount > 0) {
			countEditText.setText("1");
		}
	}

	/**
	 * Adds the integer held in the sender's tag, raises the result to at least 1, then caps it at
	 * stockCount. Example: text "1" with tag -1 gives 0 and then 1; text "5" with tag 1 and stock
	 * 5 gives 6 and then 5. With stock 0 the result is 0.
	 */
	public void btn_count_click(View sender) {
		if (inputMethodManager != null) {
			inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
		}
		int val = Integer.parseInt(countEditText.getText().toString())
				+ Integer.parseInt(sender.getTag().toString());
		if (val < 1) {
			val = 1;
		}
		if (val > stockCount) {
			val = stockCount;
		}

		countEditText.setText(val + "");
	}

	/**
	 * Dials shopPhone, which stays empty when the reply had no "shop" object.
	 */
	public void btn_phone_click(View sender) {
		Default.CallPhone(this, shopPhone);
	}

	/**
	 * Reverses the swap: the main view grows from 0 to the web view's height while the web view
	 * shrinks. The top header is made visible and fades in while the bottom header fades out;
	 * halfway through, both sit at 0.5.
	 */
	public void showDetail() {
		headTopView.setVisibility(View.VISIBLE);
		final int height = webDetailView.getHeight();
		ValueAnimator viewAnimator = ValueAnimator.ofObject(new IntEvaluator(), 0,
				webDetailView.getHeight());
		viewAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				int currentValue = (Integer) animation.getAnimatedValue();
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mainView.getLayoutParams();
				params.height = currentValue;
				mainView.setLayoutParams(params);
				params = (RelativeLayout.LayoutParams) webDetailView.getLayoutParams();
				params.height = height - currentValue;
				webDetailView.setLayoutParams(params);

				headTopView.setAlpha(currentValue * 1.0f / height);
				headBottomView.setAlpha(1 - currentValue * 1.0f / height);
			}
		});
		viewAnimator.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}

			// Restores the main view to full height and collapses the web view to height 0 with no
			// margin.
			@Override
			public void onAnimationEnd(Animator animation) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mainView.getLayoutParams();
				params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
				mainView.setLayoutParams(params);
				params = (RelativeLayout.LayoutParams) webDetailView.getLayoutParams();
				params.height = 0;
				params.topMargin = 0;
				webDetailView.setLayoutParams(params);
				// Recomputes the header fade from the main view's offset minus 148 dp, clamped
				// like the scroll listener, then scrolls there. Example: offset 2000 px at density
				// 3 gives 2000-444=1556, which is clamped to 1080 for width 1080; the rate is 1,
				// so the top header is transparent.
				final Handler handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						int scrollY = mainView.getVerticalOffset();
						scrollY -= Default.dip2px(148, TuanGouDetailActivity.this);
						int minScrollY = 0;
						if (scrollY < minScrollY) {
							scrollY = minScrollY;
						} else if (scrollY > Default.ScreenSizeWidth) {
							scrollY = Default.ScreenSizeWidth;
						}
						float rate = scrollY * 1.0f / Default.ScreenSizeWidth;

						headTopView.setAlpha(1 - rate);
						headBottomView.setAlpha(rate);
						mainView.scrollToY(scrollY, false);

					}
				};
				// 稍等布局完成后再滚动
				new Thread(){
					// This thread only sleeps and posts a message; the view work runs in
					// handleMessage, on the thread that created the Handler.
					public void run() {
						 try {
						  Thread.sleep(50);
						 } catch (InterruptedException e) {
						  e.printStackTrace();
						 }
						 Message msg = new Message();
						 handler.sendMessage(msg); 
					}
				}.start();
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}
		});
		viewAnimator.setDuration(300).start();
	}

	/**
	 * title is the share title; message fills the text, comment and site fields, and url is used
	 * for every link field.
	 */
	public void shareProduct(String message, String url, String title, String pictureUrl) {
		// The SDK is initialised on every call, before the builder is created; pictureUrl is null
		// when the distribution status was not "2".
		ShareSDK.initSDK(this);
		OnekeyShare oks = new OnekeyShare();

		// 关闭sso授权
		oks.disableSSOWhenAuthorize();
		oks.setTitle(title);
		oks.setText(message);
		oks.setTitleUrl(url);
		oks.setImageUrl(pictureUrl);
		oks.setUrl(url);
		oks.setComment(message);
		oks.setSite(message);
		oks.setSiteUrl(url);

		// 启动分享GUI
		oks.show(this);
	}
}
