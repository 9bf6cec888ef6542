/*
 * Shows a settings entry as one button labelled from the android:title attribute. onCreateView
 * inflates the button, and onBindView fills in its label, enabled state and click listener. Each
 * setter stores its value in a field and also updates the button once it exists, so calls made
 * before or after the view is built both take effect.
 */
package net.bradalin.android.foundation.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import net.bradalin.android.foundation.R;

public class ButtonPreference extends Preference {

	private static final String TAG = "net.bradalin.android.foundation.ui.ButtonPreference";

	String title;

	View.OnClickListener onClickListener;

	Button button;

	public ButtonPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, new int[] {
			android.R.attr.title
		});

		// Only one attribute is requested, so it sits at index 0; title stays null when the
		// attribute is absent.
		title = a.getString(0);

		a.recycle();
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		// The row view is the button itself, because onCreateView returns the inflated Button.
		button = (Button) view;

		button.setText(title);
		button.setEnabled(this.isEnabled());

		button.setOnClickListener(onClickListener);
	}

	@SuppressLint("MissingSuperCall")
	@Override
	protected View onCreateView(ViewGroup parent) {
		LayoutInflater layoutInflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		button = (Button) layoutInflater.inflate(R.layout.button_preference,
				parent, false);

		return button;
	}

	@Override
	public View getView(View convertView, ViewGroup parent) {
		// Passing null instead of convertView makes the base class build a new view rather than
		// reuse the one offered.
		return super.getView(null, parent);
	}

	public void setTitle(String title) {
		this.title = title;

		if (button != null) {
			button.setText(title);
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);

		if (button != null) {
			button.setEnabled(enabled);
		}
	}

	public void setOnClickListener(View.OnClickListener onClickListener) {
		this.onClickListener = onClickListener;

		if (button != null) {
			button.setOnClickListener(onClickListener);
		}
	}
}
