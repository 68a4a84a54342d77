/*
 * Search bar header: the keyboard's search key either runs a search in the current list screen or
 * opens a new list screen with the typed text. A layout listener also detects when the soft
 * keyboard opens or closes, and switches the cursor and hint colour to match.
 */
package com.fenvibex.yilu.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvibex.yilu.R;
import com.fenvibex.yilu.activity.ListActivity;
import com.fenvibex.yilu.base.BaseActivity;
import com.fenvibex.yilu.base.BaseView;

public class HomeHeadView extends BaseView {
	EditText txt_input;
	/**
	 * Last measured gap between the root view height and the visible window height; -1 means
	 * nothing has been measured yet.
	 */
	private int heightDifference = -1;

	public HomeHeadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		CreateView();
	}

	public HomeHeadView(Context context) {
		super(context);
		CreateView();
	}

	public void CreateView() {
		txt_input = (EditText) this.findViewById(R.id.txt_input);
		// isInEditMode is true in the layout tools preview, and there the editor listener is not
		// set.
		if (!isInEditMode())
			txt_input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {
					// 搜索键触发
					if (actionId == EditorInfo.IME_ACTION_SEARCH) {
						BaseActivity base = GetBaseActivity();
						InputMethodManager imm = (InputMethodManager) 
								base.getSystemService(Context.INPUT_METHOD_SERVICE);
						if (imm != null) {
							imm.hideSoftInputFromWindow(base.getWindow().getDecorView().getWindowToken(), 0);
						}
						// Inside ListActivity the search runs in place; elsewhere a ListActivity
						// opens with the text under the key extra, and the field is cleared.
						// Returning false leaves the event unconsumed.
						if (base instanceof ListActivity) {
							((ListActivity) base).searchGoods(txt_input
									.getText().toString());
						} else {
							Intent intent = new Intent();
							intent.putExtra("key", txt_input.getText()
									.toString());
							base.AddActivity(ListActivity.class, 0, intent);
							txt_input.setText("");
						}
					}
					return false;
				}
			});
		// Shows the cursor while the soft keyboard is up and hides it when it goes down
		txt_input.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						Rect r = new Rect();
						txt_input.getWindowVisibleDisplayFrame(r);
						int screenHeight = txt_input.getRootView().getHeight();
						// The gap grows when the keyboard takes screen space: a 1920 px root with
						// a 1845 px visible frame gives 75, and a keyboard leaving 1000 px gives
						// 920, so the cursor turns on.
						int heightDifference = screenHeight - (r.bottom - r.top);
						// The first callback only records a baseline, and an unchanged gap changes
						// nothing.
						if (HomeHeadView.this.heightDifference != -1)
							if (heightDifference > HomeHeadView.this.heightDifference) {
								txt_input.setCursorVisible(true);
								txt_input.setHintTextColor(getResources()
										.getColor(R.color.hit));
							} else if (heightDifference < HomeHeadView.this.heightDifference) {
								txt_input.setCursorVisible(false);
								txt_input.setHintTextColor(Color.WHITE);
							}
						HomeHeadView.this.heightDifference = heightDifference;
					}
				});
	}

	public void toFirst() {
	}
	public void SetKey(String key){
		txt_input.setText(key);
	}

	public void Change() {
	}
}
