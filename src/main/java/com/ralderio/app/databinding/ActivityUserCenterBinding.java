/*
 * Binds the views of the activity_user_center layout to typed, non-null fields so callers can
 * reach each view without repeated lookups. The static inflate methods build the view tree from
 * the layout and hand its root to bind. bind looks up all seventeen child views by id and only
 * then calls the private constructor. bind can also be called directly on a tree inflated
 * elsewhere. A lookup that finds nothing stops binding with an exception naming that id, so an
 * instance never holds a missing view.
 */
package com.ralderio.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ralderio.app.R;

public final class ActivityUserCenterBinding implements ViewBinding {
  /**
   * The layout's root, kept private and reached only through getRoot; bind requires it to be a
   * ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final FrameLayout avatarBox;

  @NonNull
  public final TextView btnBack;

  @NonNull
  public final TextView btnDelete;

  @NonNull
  public final Button btnLogout;

  @NonNull
  public final TextView btnPrivacy;

  @NonNull
  public final TextView btnRepo;

  @NonNull
  public final Button btnSaveNick;

  @NonNull
  public final TextView btnTerms;

  @NonNull
  public final EditText etNickname;

  @NonNull
  public final ImageView ivAvatar;

  @NonNull
  public final RadioButton rbDark;

  @NonNull
  public final RadioButton rbLight;

  @NonNull
  public final RadioButton rbSystem;

  @NonNull
  public final RadioGroup rgTheme;

  @NonNull
  public final TextView tvEmail;

  @NonNull
  public final TextView tvInitial;

  @NonNull
  public final TextView tvMsg;

  /**
   * Private so that bind is the only way in, which guarantees every argument was already
   * null-checked there.
   */
  private ActivityUserCenterBinding(@NonNull ScrollView rootView, @NonNull FrameLayout avatarBox,
      @NonNull TextView btnBack, @NonNull TextView btnDelete, @NonNull Button btnLogout,
      @NonNull TextView btnPrivacy, @NonNull TextView btnRepo, @NonNull Button btnSaveNick,
      @NonNull TextView btnTerms, @NonNull EditText etNickname, @NonNull ImageView ivAvatar,
      @NonNull RadioButton rbDark, @NonNull RadioButton rbLight, @NonNull RadioButton rbSystem,
      @NonNull RadioGroup rgTheme, @NonNull TextView tvEmail, @NonNull TextView tvInitial,
      @NonNull TextView tvMsg) {
    this.rootView = rootView;
    this.avatarBox = avatarBox;
    this.btnBack = btnBack;
    this.btnDelete = btnDelete;
    this.btnLogout = btnLogout;
    this.btnPrivacy = btnPrivacy;
    this.btnRepo = btnRepo;
    this.btnSaveNick = btnSaveNick;
    this.btnTerms = btnTerms;
    this.etNickname = etNickname;
    this.ivAvatar = ivAvatar;
    this.rbDark = rbDark;
    this.rbLight = rbLight;
    this.rbSystem = rbSystem;
    this.rgTheme = rgTheme;
    this.tvEmail = tvEmail;
    this.tvInitial = tvInitial;
    this.tvMsg = tvMsg;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Passes no parent and no attaching, so the inflater gives the root no layout params from a
   * container and the caller must add the root somewhere itself.
   */
  @NonNull
  public static ActivityUserCenterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityUserCenterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater build layout params from the parent
    // without adding the view yet; attaching is done below instead.
    View root = inflater.inflate(R.layout.activity_user_center, parent, false);
    // When attachToParent is true, parent must not be null, otherwise addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityUserCenterBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id for the error message.
    int id;
    missingId: {
      // Lookups run in this fixed order, so when several views are missing the error names the
      // earliest one: with btnBack and tvMsg both absent, the message names btnBack. Each
      // assignment also casts the found view to its declared type, so a view with the right id but
      // a different class fails with ClassCastException instead of the message below.
      id = R.id.avatarBox;
      FrameLayout avatarBox = ViewBindings.findChildViewById(rootView, id);
      if (avatarBox == null) {
        break missingId;
      }

      id = R.id.btnBack;
      TextView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnDelete;
      TextView btnDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnDelete == null) {
        break missingId;
      }

      id = R.id.btnLogout;
      Button btnLogout = ViewBindings.findChildViewById(rootView, id);
      if (btnLogout == null) {
        break missingId;
      }

      id = R.id.btnPrivacy;
      TextView btnPrivacy = ViewBindings.findChildViewById(rootView, id);
      if (btnPrivacy == null) {
        break missingId;
      }

      id = R.id.btnRepo;
      TextView btnRepo = ViewBindings.findChildViewById(rootView, id);
      if (btnRepo == null) {
        break missingId;
      }

      id = R.id.btnSaveNick;
      Button btnSaveNick = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveNick == null) {
        break missingId;
      }

      id = R.id.btnTerms;
      TextView btnTerms = ViewBindings.findChildViewById(rootView, id);
      if (btnTerms == null) {
        break missingId;
      }

      id = R.id.etNickname;
      EditText etNickname = ViewBindings.findChildViewById(rootView, id);
      if (etNickname == null) {
        break missingId;
      }

      id = R.id.ivAvatar;
      ImageView ivAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivAvatar == null) {
        break missingId;
      }

      id = R.id.rbDark;
      RadioButton rbDark = ViewBindings.findChildViewById(rootView, id);
      if (rbDark == null) {
        break missingId;
      }

      id = R.id.rbLight;
      RadioButton rbLight = ViewBindings.findChildViewById(rootView, id);
      if (rbLight == null) {
        break missingId;
      }

      id = R.id.rbSystem;
      RadioButton rbSystem = ViewBindings.findChildViewById(rootView, id);
      if (rbSystem == null) {
        break missingId;
      }

      id = R.id.rgTheme;
      RadioGroup rgTheme = ViewBindings.findChildViewById(rootView, id);
      if (rgTheme == null) {
        break missingId;
      }

      id = R.id.tvEmail;
      TextView tvEmail = ViewBindings.findChildViewById(rootView, id);
      if (tvEmail == null) {
        break missingId;
      }

      id = R.id.tvInitial;
      TextView tvInitial = ViewBindings.findChildViewById(rootView, id);
      if (tvInitial == null) {
        break missingId;
      }

      id = R.id.tvMsg;
      TextView tvMsg = ViewBindings.findChildViewById(rootView, id);
      if (tvMsg == null) {
        break missingId;
      }

      // The root cast throws ClassCastException if the tree's root is not a ScrollView.
      return new ActivityUserCenterBinding((ScrollView) rootView, avatarBox, btnBack, btnDelete,
          btnLogout, btnPrivacy, btnRepo, btnSaveNick, btnTerms, etNickname, ivAvatar, rbDark,
          rbLight, rbSystem, rgTheme, tvEmail, tvInitial, tvMsg);
    }
    // id still holds the last id tried, which is the missing one; getResourceName turns it into a
    // readable name so the message shows more than a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
