/*
 * Base for dialogs whose title, button text and icon come from the fragment arguments and whose
 * body comes from the subclass's getDialogContent, placed in a scroll view inside a shared wrapper
 * layout. The Builder collects those values, and the Builder constructor copies them into the
 * arguments bundle. onCreateView reads that bundle and hides each part whose key is absent. The
 * fragment can be shown as a normal dialog or, through showFullscreen, added over the activity
 * content and pushed on the back stack. The shownFullscreen flag set there makes dismiss pop that
 * back stack entry instead of closing a dialog.
 */
package net.bradalin.android.foundation.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import net.bradalin.android.foundation.R;
import net.bradalin.android.foundation.app.ABradalinApp;
import net.bradalin.android.foundation.util.BradalinDialogFragment;

public abstract class BradalinFullscreenDialogFragment<A extends ABradalinApp> extends BradalinDialogFragment<A> {
  /**
   * Argument keys for the wrapper's title, button text and icon resource.
   */
  public static String ARG_TITLE = BradalinDialogFragment.class.getName() + ".ARG_TITLE";
  public static String ARG_BUTTON = BradalinDialogFragment.class.getName() + ".ARG_BUTTON";
  public static String ARG_ICON = BradalinDialogFragment.class.getName() + ".ARG_ICON";

  /**
   * Set only by showFullscreen; it decides how dismiss closes the fragment.
   */
  boolean shownFullscreen = false;

  public BradalinFullscreenDialogFragment() {
    super();

    // An empty bundle is set up front so getArguments is non-null in the Builder constructor and
    // in onCreateView.
    setArguments(new Bundle());
  }

  public BradalinFullscreenDialogFragment(Builder builder) {
    this();
    Bundle arguments = getArguments();
    // A null title or button still stores its key, so onCreateView keeps that view visible with
    // empty text.
    arguments.putString(ARG_TITLE, builder.title);
    // The icon is stored only when one was set, so without one ARG_ICON is absent and the icon hidden.
    if (builder.iconId != 0) {
      arguments.putInt(ARG_ICON, builder.iconId);
    }
    arguments.putString(ARG_BUTTON, builder.button);
    setArguments(arguments);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflated without attaching; the framework attaches the returned view.
    ViewGroup wrapper = (ViewGroup) inflater.inflate(R.layout.dlg_wrapper, container, false);

    if (getArguments().containsKey(ARG_TITLE)) {
      TextView textView = wrapper.findViewById(R.id.dlg_title);
      textView.setText(getArguments().getString(ARG_TITLE));
    }
    else {
      wrapper.findViewById(R.id.dlg_title).setVisibility(View.GONE);
    }

    if (getArguments().containsKey(ARG_BUTTON)) {
      Button button = wrapper.findViewById(R.id.dlg_button);
      button.setText(getArguments().getString(ARG_BUTTON));
    }
    else {
      wrapper.findViewById(R.id.dlg_button).setVisibility(View.GONE);
    }
    // The listener is set even when the button is hidden; a click calls invokeActionHandler with
    // 0.
    wrapper.findViewById(R.id.dlg_button).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        invokeActionHandler(0);
      }
    });

    if (getArguments().containsKey(ARG_ICON)) {
      ImageView imageView = wrapper.findViewById(R.id.dlg_icon);
      imageView.setImageResource(getArguments().getInt(ARG_ICON));
    }
    else {
      wrapper.findViewById(R.id.dlg_icon).setVisibility(View.GONE);
    }

    ScrollView s = wrapper.findViewById(R.id.dlg_content);

    // The subclass view is inflated with the scroll view as parent and becomes its single child.
    s.addView(getDialogContent(inflater, s, savedInstanceState));

    return wrapper;
  }

  protected abstract View getDialogContent(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

  /**
   * Changes apply only once the view exists; earlier calls are dropped, not kept for later.
   */
  public void setTitle(String title) {
    if (getView() != null) {
      TextView titleTv = getView().findViewById(R.id.dlg_title);
      titleTv.setText(title);
    }
  }

  /**
   * A null subtitle hides the subtitle view; any other value shows it with that text.
   */
  public void setSubtitle(String subtitle) {
    if (getView() != null) {
      if (subtitle != null) {
        TextView subtitleTv = getView().findViewById(R.id.dlg_subtitle);
        subtitleTv.setText(subtitle);
        getView().findViewById(R.id.dlg_subtitle).setVisibility(View.VISIBLE);
      }
      else {
        getView().findViewById(R.id.dlg_subtitle).setVisibility(View.GONE);
      }
    }
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dialog = super.onCreateDialog(savedInstanceState);

    // The window title bar is removed because the wrapper layout draws its own title.
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

    return dialog;
  }


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Registered with this fragment as lifecycle owner, so back presses close it only while it is
    // at least started, going through dismiss for either display mode.
    OnBackPressedCallback callback = new OnBackPressedCallback(true) {
      @Override
      public void handleOnBackPressed() {
        dismiss();
      }
    };

    requireActivity().getOnBackPressedDispatcher().addCallback(this, callback);
  }

  public void showFullscreen(FragmentManager fragmentManager, String tag) {
    this.shownFullscreen = true;

    FragmentTransaction ft = fragmentManager.beginTransaction();
    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
    // Placed in the activity's content container instead of a dialog window and added to the back
    // stack under the given tag, so popping the stack removes the fragment.
    ft.add(android.R.id.content, this)
      .addToBackStack(tag)
      .commit();
  }

  @Override
  public void dismiss() {
    if (this.shownFullscreen) {
      // Popping the back stack undoes the transaction from showFullscreen, which removes the
      // fragment.
      getParentFragmentManager().popBackStack();
    } else {
      super.dismiss();
    }
  }

  @SuppressWarnings("unused")
  public static class Builder {
    Context ctx;
    String title;
    String button;
    int iconId;

    public Builder(Context ctx) {
      this.ctx = ctx;
    }

    public Builder setTitle(int resId) {
      title = ctx.getResources().getString(resId);

      return this;
    }

    public Builder setTitle(String title) {
      this.title = title;

      return this;
    }

    public Builder setButtonText(int resId) {
      button = ctx.getResources().getString(resId);

      return this;
    }

    public Builder setButtonText(String button) {
      this.button = button;

      return this;
    }

    public Builder setIcon(int iconId) {
      this.iconId = iconId;

      return this;
    }
  }
}
