// A small replacement for HtmlTextView (org.sufficientlysecure.htmltextview), which no registry here serves:
// a TextView showing HTML with clickable links.
package org.sufficientlysecure.htmltextview;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.widget.TextView;

public class HtmlTextView extends TextView {

	public HtmlTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setHtml(String html) {
		setText(html == null ? "" : Html.fromHtml(html));
		setMovementMethod(LinkMovementMethod.getInstance());
	}
}
