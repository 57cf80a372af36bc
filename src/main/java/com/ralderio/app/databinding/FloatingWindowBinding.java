/*
 * Binds the views of the floating_window layout to typed, non-null fields along the same path as
 * the other binding. inflate builds the tree, and bind looks up the eight child views by id and
 * only then builds an instance. Both bubbleCollapsed and panelExpanded are bound together whatever
 * their visibility, so either can be reached from one instance.
 */
package com.ralderio.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ralderio.app.R;

public final class FloatingWindowBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView btnFloatCollapse;

  @NonNull
  public final TextView btnFloatStop;

  @NonNull
  public final FrameLayout bubbleCollapsed;

  /**
   * Declared as plain View, so the view with this id may be of any class without causing a cast
   * failure in bind; the same holds for dotFloat.
   */
  @NonNull
  public final View dotBubble;

  @NonNull
  public final View dotFloat;

  @NonNull
  public final LinearLayout panelExpanded;

  @NonNull
  public final TextView tvFloatSub;

  @NonNull
  public final TextView tvFloatTitle;

  private FloatingWindowBinding(@NonNull FrameLayout rootView,
      @NonNull TextView btnFloatCollapse, @NonNull TextView btnFloatStop,
      @NonNull FrameLayout bubbleCollapsed, @NonNull View dotBubble, @NonNull View dotFloat,
      @NonNull LinearLayout panelExpanded, @NonNull TextView tvFloatSub,
      @NonNull TextView tvFloatTitle) {
    this.rootView = rootView;
    this.btnFloatCollapse = btnFloatCollapse;
    this.btnFloatStop = btnFloatStop;
    this.bubbleCollapsed = bubbleCollapsed;
    this.dotBubble = dotBubble;
    this.dotFloat = dotFloat;
    this.panelExpanded = panelExpanded;
    this.tvFloatSub = tvFloatSub;
    this.tvFloatTitle = tvFloatTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FloatingWindowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FloatingWindowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // As in the other binding, attaching happens after inflation, so parent must be non-null when
    // attachToParent is true or addView throws.
    View root = inflater.inflate(R.layout.floating_window, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FloatingWindowBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id for the error message.
    int id;
    missingId: {
      // Fixed lookup order: the first absent id in this sequence is the one reported. A view of
      // the wrong class fails with ClassCastException on assignment, before its null check is
      // reached.
      id = R.id.btnFloatCollapse;
      TextView btnFloatCollapse = ViewBindings.findChildViewById(rootView, id);
      if (btnFloatCollapse == null) {
        break missingId;
      }

      id = R.id.btnFloatStop;
      TextView btnFloatStop = ViewBindings.findChildViewById(rootView, id);
      if (btnFloatStop == null) {
        break missingId;
      }

      id = R.id.bubbleCollapsed;
      FrameLayout bubbleCollapsed = ViewBindings.findChildViewById(rootView, id);
      if (bubbleCollapsed == null) {
        break missingId;
      }

      id = R.id.dotBubble;
      View dotBubble = ViewBindings.findChildViewById(rootView, id);
      if (dotBubble == null) {
        break missingId;
      }

      id = R.id.dotFloat;
      View dotFloat = ViewBindings.findChildViewById(rootView, id);
      if (dotFloat == null) {
        break missingId;
      }

      id = R.id.panelExpanded;
      LinearLayout panelExpanded = ViewBindings.findChildViewById(rootView, id);
      if (panelExpanded == null) {
        break missingId;
      }

      id = R.id.tvFloatSub;
      TextView tvFloatSub = ViewBindings.findChildViewById(rootView, id);
      if (tvFloatSub == null) {
        break missingId;
      }

      id = R.id.tvFloatTitle;
      TextView tvFloatTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvFloatTitle == null) {
        break missingId;
      }

      // Casting the root requires the tree's root to be a FrameLayout; any other root class throws
      // ClassCastException here.
      return new FloatingWindowBinding((FrameLayout) rootView, btnFloatCollapse, btnFloatStop,
          bubbleCollapsed, dotBubble, dotFloat, panelExpanded, tvFloatSub, tvFloatTitle);
    }
    // The failing id is turned into its resource name, so the message shows which view is missing
    // rather than a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
