package com.valvania.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.valvania.widget.resizingtexttextview.R;

/**
 * A TextView that shrinks its text size until the text fits its width on one line, down to
 * resizing_text_min_size (without that attribute the text keeps its size).
 */
public class ResizingTextTextView extends TextView {
	private final float mMaxSize;
	private final float mMinSize;

	public ResizingTextTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mMaxSize = getTextSize();
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ResizingText);
		mMinSize = a.getDimension(R.styleable.ResizingText_resizing_text_min_size, mMaxSize);
		a.recycle();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w != oldw)
			fit(getText(), w);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		fit(text, getWidth());
	}

	private void fit(CharSequence text, int width) {
		int available = width - getCompoundPaddingLeft() - getCompoundPaddingRight();
		// onTextChanged runs from TextView's constructor, before the sizes are set.
		if (mMaxSize == 0 || available <= 0)
			return;
		TextPaint paint = new TextPaint(getPaint());
		float size = mMaxSize;
		paint.setTextSize(size);
		while (size > mMinSize && paint.measureText(text.toString()) > available) {
			size = Math.max(mMinSize, size - 1);
			paint.setTextSize(size);
		}
		setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}
}
