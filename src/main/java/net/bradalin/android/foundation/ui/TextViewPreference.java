/*
 * Shows a settings entry as one text view with an optional left icon, text from android:title and
 * an optional click listener. Values set before the view exists are kept in fields and applied in
 * onCreateView, and later setter calls also update the live view. Unless the entry is marked
 * clickable, the view gets a transparent background; the background it was inflated with is kept
 * so setClickable(true) can bring it back.
 */
package net.bradalin.android.foundation.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.bradalin.android.foundation.R;

public class TextViewPreference extends Preference {

	private static final String TAG = "net.bradalin.android.foundation.ui.TextViewPreference";
	
	String content;

	boolean clickable;
	
	View.OnClickListener onClickListener;

	TextView text;

	Drawable icon;
	Drawable originalBg;

	public TextViewPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, new int[] {
			android.R.attr.title
		});

		// Index 0 matches the single attribute requested; content is null when the title is
		// absent.
		content = a.getString(0);
		// Entries start non-clickable, so onCreateView clears the background unless
		// setClickable(true) is called first.
		clickable = false;

		a.recycle();
	}

	@SuppressLint("MissingSuperCall")
	@Override
	protected View onCreateView(ViewGroup parent) {
		LayoutInflater layoutInflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		text = (TextView) layoutInflater.inflate(R.layout.textview_preference,
				parent, false);
		
		text.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
		text.setText(content);
		text.setOnClickListener(onClickListener);
		// This is read before the transparent background is applied, so it holds the layout's own
		// background.
		originalBg = text.getBackground();
		
		if (!clickable) {
			text.setBackgroundResource(android.R.color.transparent);
		}

		return text;
	}

	@Override
	public void setIcon(Drawable icon) {
		this.icon = icon;
		
		if (text != null) {
			// The drawable is drawn at its intrinsic size, as one loaded from resources has no
			// bounds set.
			text.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
		}
	}
	
	public void setText(String text) {
		this.content = text;
		
		if (this.text != null) {
			this.text.setText(text);
		}
	}
	
	public void setOnClickListener(View.OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
		
		if (this.text != null) {
			this.text.setOnClickListener(onClickListener);
		}
	}
	
	public void setClickable(boolean clickable) {
		this.clickable = clickable;
		
		if (clickable) {
			if (this.text != null) {
				// originalBg and text are both assigned in onCreateView, so this branch runs only
				// after the background has been captured.
				this.text.setBackground(originalBg);
			}
		} else {
			if (this.text != null) {
				this.text.setBackgroundResource(android.R.color.transparent);
			}
		}
	}
}
