/*
 * Same pass-through as the EditText variant, for a plain TextView: the three standard constructors
 * let layouts inflate it like any TextView.
 */
package it.peldatra.deagostini.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView usata nei layout.
 *
 */
public class AnyTextView extends TextView {

	public AnyTextView(Context context) {
		super(context);
	}

	public AnyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AnyTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
