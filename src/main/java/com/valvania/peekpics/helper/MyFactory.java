/*
 * Layout inflater factory that replaces each ResizingTextTextView tag with that view or with a
 * plain TextView, depending on resize, keeping the same attributes. Returning null for other tags
 * lets the inflater create them as usual.
 */
package com.valvania.peekpics.helper;

import android.content.Context;
import android.support.v4.view.LayoutInflaterFactory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.valvania.widget.ResizingTextTextView;

public class MyFactory implements LayoutInflaterFactory {
	
	final private boolean resize;
	
	public MyFactory(boolean resize) {
		this.resize = resize;
	}
	
	@Override
	public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
		View v = null;
		if (ResizingTextTextView.class.getName().equals(name)) {
			if (this.resize)
				v = new ResizingTextTextView(context, attrs);
			else
				v = new TextView(context, attrs);
		} 
		return v;
	}
}
