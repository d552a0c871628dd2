/*
 * An EditText that adds no behaviour; its three constructors pass straight through, so it can be
 * created in code or inflated from XML, with or without a default style.
 */
package it.peldatra.deagostini.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * EditText usata nei layout.
 *
 */
public class AnyEditTextView extends EditText {

	public AnyEditTextView(Context context) {
		super(context);
	}

	public AnyEditTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AnyEditTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
