package com.fenvibex.yilu.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvibex.yilu.R;
import com.fenvibex.yilu.base.BaseView;
import com.fenvibex.yilu.base.Default;
import com.fenvibex.yilu.control.InfoView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Vertical ticker that shows one tip line at a time and steps to the next line every 5 seconds.
 * Tapping a line opens its url.
 */
public class ThridView extends BaseView implements View.OnClickListener, InfoView {

	ExtendScrollView scrollview_tips;
	Timer main_time;
	Handler handler;
	int height = 0;
	LinearLayout scrollview_content;
	int tips_count = 0;
	int tips_index = 0;
	ArrayList<String> mess_url = new ArrayList<String>();

	public ThridView(Context context) {
		super(context);

		scrollview_tips = (ExtendScrollView) findViewById(R.id.scrollview_tips);
		scrollview_content = (LinearLayout) findViewById(R.id.scrollview_content);
		// Block manual scrolling; the tips scroll automatically
		scrollview_tips.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		// The row height is also the scroll step, so each tick moves exactly one line.
		height = Default.dip2px(34, context);
	}

	@Override
	public void SetInfo(JSONObject[] data) throws JSONException {
		// Keeps child 0 and removes the lines from the previous SetInfo.
		while (scrollview_content.getChildCount() > 1) {
			scrollview_content.removeViewAt(1);
		}
		tips_count = data.length;
		mess_url.clear();
		TextView tip = null;
		LinearLayout.LayoutParams tipParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, height);
		for (int i = 0; i < data.length; i++) {
			tip = new TextView(getContext());
			tip.setLayoutParams(tipParams);
			scrollview_content.addView(tip);

			tip.setText(data[i].getString("name"));
			tip.setTextSize(13);
			tip.setSingleLine(true);
			// The tag is the index into mess_url, equal to i.
			tip.setTag(mess_url.size());
			mess_url.add(data[i].getString("url"));
			tip.setTextColor(getResources().getColor(R.color.black));
			tip.setGravity(Gravity.CENTER_VERTICAL);

			tip.setOnClickListener(this);
		}
		// Cancels the old timer so two timers never advance the same ticker.
		if (main_time != null) {
			main_time.cancel();
			main_time = null;
		}
		if (tips_count >= 1) {
			// The Handler binds to the calling thread's Looper, so scrolling runs there instead of
			// on the Timer thread. SetInfo must be called from a thread that has a Looper.
			handler = new Handler() {

				@Override
				public void handleMessage(Message msg) {
					// Wraps to the start. With 3 tips, index goes 1, 2, 0, and the scroll y goes
					// 34dp, 68dp, 0. An index left past fewer new tips wraps too.
					tips_index++;
					if (tips_index >= tips_count)
						tips_index = 0;
					scrollview_tips.scrollToY(height * tips_index, true);
				}
			};
			// Advance to the next tip every 5 seconds
			main_time = new Timer(true);
			// Timer(true) runs on a daemon thread. The first tick comes 5 seconds after
			// scheduling.
			main_time.schedule(new TimerTask() {
				public void run() {
					Message message = new Message();
					message.what = 1;
					handler.sendMessage(message);
				}
			}, 5000, 5000);
		}
	}

	@Override
	public View getView() {
		return this;
	}

	/**
	 * A ticker attached again (its list scrolled back to it) steps on from its line.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (main_time == null && handler != null) {
			main_time = new Timer(true);
			main_time.schedule(new TimerTask() {
				public void run() {
					Message message = new Message();
					message.what = 1;
					handler.sendMessage(message);
				}
			}, 5000, 5000);
		}
	}

	/**
	 * A removed ticker (a refresh builds new ones, a scroll takes it off the list) stops its timer.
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
	public void onClick(View v) {
		GetBaseActivity().OpenLinkCheckIsInt(
				mess_url.get((Integer) v.getTag()), null, "");
	}
}
