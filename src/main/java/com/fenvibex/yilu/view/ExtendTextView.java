/*
 * TextView helpers that restyle ranges of the current text, usable on this view or, through the
 * static forms, on any TextView.
 */
package com.fenvibex.yilu.view;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StrikethroughSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.fenvibex.yilu.base.Default;

public class ExtendTextView extends TextView {

	public ExtendTextView(Context context) {
		super(context);		
	}

	public ExtendTextView(Context context,AttributeSet attrs) {
		super(context,attrs);
	}

	public ExtendTextView(Context context,AttributeSet attrs,int defStyle) {
		super(context,attrs,defStyle);
	}

	public void setFontSize(int[] infos)
	{
		setFontSize(this,infos);
	}
	
	public void setStrikethrough(int[] infos)
	{
		setStrikethrough(this,infos);
	}
	
	/**
	 * infos holds pairs of length and size in sp, applied from index 0 in order. For example,
	 * {2,14,3,10} makes characters 0 to 1 14sp and characters 2 to 4 10sp. The array length must
	 * be even, and the lengths must fit within the text.
	 */
	public static void setFontSize(TextView view,int[] infos)
	{
		Spannable sp=new SpannableString(view.getText());
		int start=0;
		for(int i=0;i<infos.length;i+=2)
		{
			AbsoluteSizeSpan span=new AbsoluteSizeSpan(Default.sp2px(infos[i+1], view.getContext()));
			sp.setSpan(span, start, start+infos[i], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			start+=infos[i];
		}
		view.setText(sp);
	}
	
	/**
	 * infos[0] is the start index and infos[1] the length of the struck-out range.
	 */
	public static void setStrikethrough(TextView view,int[] infos)
	{
		Spannable sp=new SpannableString(view.getText());
		sp.setSpan(new StrikethroughSpan(), infos[0], infos[0]+infos[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		view.setText(sp);
	}

}
