package com.fenvibex.yilu.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.fenvibex.yilu.R;
import com.fenvibex.yilu.adapter.FirstViewAdapter;
import com.fenvibex.yilu.base.BaseView;
import com.fenvibex.yilu.base.Default;
import com.fenvibex.yilu.control.FirstViewController;
import com.fenvibex.yilu.control.InfoView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Auto-rotating banner pager. SetInfo builds the pages and sets the indicator count, then calls
 * CreateView to start rotation.
 */
public class FirstView extends BaseView implements InfoView {
	UIPageView pageView;
	List<View> list;
	Timer main_time;
	ViewPager firstview;
	/**
	 * Click targets, indexed by the tag each page view carries.
	 */
	ArrayList<String> list_link = new ArrayList<>();

	public FirstView(Context context) {
		super(context);
		RelativeLayout main_view = (RelativeLayout) findViewById(R.id.main_view);
		RelativeLayout.LayoutParams main_param = (RelativeLayout.LayoutParams) main_view.getLayoutParams();
		// Banner height is two fifths of the screen width. Division comes first, so a 1080 px
		// width gives 1080 / 5 * 2 = 432.
		main_param.height = Default.ScreenSizeWidth / 5 * 2;
		main_view.setLayoutParams(main_param);
		pageView = (UIPageView) findViewById(R.id.page_view);
		firstview = (ViewPager) findViewById(R.id.first_view);
	}

	public void CreateView() {
		new FirstViewController(getContext()).bind(firstview);
		firstview.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int arg0) {
				pageView.setIndex(arg0);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});

		// Advances to the next page on every timer tick, wrapping back to the first
		final Handler handler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				int index = firstview.getCurrentItem();
				index++;
				// Wraps to the first page after the adapter's last page.
				if (index >= firstview.getAdapter().getCount()) {
					index = 0;
				}
				firstview.setCurrentItem(index);
			};
		};
		// Daemon timer, so it never keeps the process alive. The first tick comes after 5 s, then
		// one every 5 s. Ticks go through the handler because views may only be touched on the
		// thread that created the handler. A timer of an earlier call stops first.
		if (main_time != null)
			main_time.cancel();
		main_time = new Timer(true);
		main_time.schedule(new TimerTask() {
			public void run() {
				Message mes = new Message();
				mes.what = 1;
				handler.sendMessage(mes);
			}
		}, 5000, 5000);

		// Pauses auto-scrolling while the user touches the pager
		firstview.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				// ACTION_MASK strips the pointer-index bits from the action before matching.
				switch (arg1.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					if (main_time != null) {
						main_time.cancel();
						main_time = null;
					}
					break;
				// Resumes with a new timer, since a cancelled Timer cannot be scheduled again; also
				// when a parent takes the gesture over and the pager gets a cancel instead.
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					main_time = new Timer(true);
					main_time.schedule(new TimerTask() {
						public void run() {
							Message mes = new Message();
							mes.what = 1;
							handler.sendMessage(mes);
						}
					}, 5000, 5000);
					break;
				case MotionEvent.ACTION_MOVE:
					if (main_time != null) {
						main_time.cancel();
						main_time = null;
					}
					break;
				}
				// Returning false leaves the event to the pager's own swipe handling.
				return false;
			}
		});
	}

	@Override
	public View getView() {
		return this;
	}

	/**
	 * A banner attached again (its list scrolled back to it) turns on from its page.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (main_time == null && firstview.getAdapter() != null)
			CreateView();
	}

	/**
	 * A removed banner (a refresh builds new ones, a scroll takes it off the list) stops its timer.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (main_time != null) {
			main_time.cancel();
			main_time = null;
		}
	}

	@Override
	public void SetInfo(JSONObject[] av) throws JSONException {
		LinearLayout.LayoutParams mParam = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		list = new ArrayList<View>();
		list_link.clear();
		String url;
		int c = av.length;
		for (int i = 0; i < c; i++) {
			url = av[i].getString("image");
			list_link.add(av[i].getString("url"));
			ExtendImageView extendImageView = new ExtendImageView(getContext());
			extendImageView.setLoading();
			extendImageView.setLayoutParams(mParam);
			list.add(extendImageView);
			// The tag is the position in av, which the click listener uses to look up list_link.
			extendImageView.setTag(i);
			extendImageView.SetUrl(url);
			extendImageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					int id = (Integer) arg0.getTag();
					GetBaseActivity().OpenLinkCheckIsInt(
							list_link.get(id),null,"");
				}
			});
		}
		pageView.setCount(c);
		FirstViewAdapter adapter = new FirstViewAdapter(list);
		firstview.setAdapter(adapter);
		// Rotation starts only after the pages and the indicator count are in place.
		CreateView();
	}
}
