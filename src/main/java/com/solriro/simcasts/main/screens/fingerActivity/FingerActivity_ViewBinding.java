/*
 * Connects FingerActivity's two clickable views to its onViewClicked handler and later undoes that
 * link. The constructor finds tvThree and btnTurn_on under the given root, keeps each view in a
 * field and attaches a debouncing listener. unbind then clears those listeners and references.
 */
package com.solriro.simcasts.main.screens.fingerActivity;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.solriro.simcasts.R;

public class FingerActivity_ViewBinding implements Unbinder {
  private FingerActivity target;

  private View view7f090157;

  private View view7f090051;

  @UiThread
  public FingerActivity_ViewBinding(FingerActivity target) {
    // The root is the window's decor view, so both ids must be present in the inflated layout, or
    // findRequiredView throws.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public FingerActivity_ViewBinding(final FingerActivity target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.tvThree, "method 'onViewClicked'");
    view7f090157 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnTurn_on, "method 'onViewClicked'");
    view7f090051 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // A second call to unbind throws instead of passing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    view7f090157.setOnClickListener(null);
    view7f090157 = null;
    view7f090051.setOnClickListener(null);
    view7f090051 = null;
  }
}
