/*
 * Gives typed, non-null references to the login layout's views, found once in an inflated tree
 * whose root must be a ScrollView. Both inflate overloads inflate activity_login without attaching
 * it, add it to the parent only when asked, and then pass the root to bind. bind looks up each
 * required child id in a fixed order, and the first one that is absent ends the lookup with a
 * NullPointerException naming that resource. Since the constructor is private and only bind calls
 * it, every field of a returned binding holds a view that was actually found.
 */
package com.ralderio.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ralderio.app.R;

public final class ActivityLoginBinding implements ViewBinding {
  /**
   * Kept private and handed out only through getRoot, which returns it typed as ScrollView rather
   * than plain View.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnLogin;

  @NonNull
  public final Button btnRegister;

  @NonNull
  public final TextView btnSendCode;

  @NonNull
  public final TextView btnSkip;

  @NonNull
  public final CheckBox cbAgree;

  @NonNull
  public final EditText etEmail;

  @NonNull
  public final EditText etPassword;

  @NonNull
  public final EditText etRegCode;

  @NonNull
  public final EditText etRegEmail;

  @NonNull
  public final EditText etRegPassword;

  @NonNull
  public final EditText etRegPassword2;

  @NonNull
  public final LinearLayout paneLogin;

  @NonNull
  public final LinearLayout paneRegister;

  @NonNull
  public final TextView tabLogin;

  @NonNull
  public final TextView tabRegister;

  @NonNull
  public final TextView tvBanner;

  @NonNull
  public final TextView tvMsg;

  @NonNull
  public final TextView tvPolicyLinks;

  @NonNull
  public final TextView tvServer;

  /**
   * Private, so every instance comes from bind and each argument is a view that was already
   * checked for null.
   */
  private ActivityLoginBinding(@NonNull ScrollView rootView, @NonNull Button btnLogin,
      @NonNull Button btnRegister, @NonNull TextView btnSendCode, @NonNull TextView btnSkip,
      @NonNull CheckBox cbAgree, @NonNull EditText etEmail, @NonNull EditText etPassword,
      @NonNull EditText etRegCode, @NonNull EditText etRegEmail, @NonNull EditText etRegPassword,
      @NonNull EditText etRegPassword2, @NonNull LinearLayout paneLogin,
      @NonNull LinearLayout paneRegister, @NonNull TextView tabLogin, @NonNull TextView tabRegister,
      @NonNull TextView tvBanner, @NonNull TextView tvMsg, @NonNull TextView tvPolicyLinks,
      @NonNull TextView tvServer) {
    // Plain field stores with no further lookups; the binding only keeps the views and never
    // changes them afterwards.
    this.rootView = rootView;
    this.btnLogin = btnLogin;
    this.btnRegister = btnRegister;
    this.btnSendCode = btnSendCode;
    this.btnSkip = btnSkip;
    this.cbAgree = cbAgree;
    this.etEmail = etEmail;
    this.etPassword = etPassword;
    this.etRegCode = etRegCode;
    this.etRegEmail = etRegEmail;
    this.etRegPassword = etRegPassword;
    this.etRegPassword2 = etRegPassword2;
    this.paneLogin = paneLogin;
    this.paneRegister = paneRegister;
    this.tabLogin = tabLogin;
    this.tabRegister = tabRegister;
    this.tvBanner = tvBanner;
    this.tvMsg = tvMsg;
    this.tvPolicyLinks = tvPolicyLinks;
    this.tvServer = tvServer;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Same as the three-argument form with no parent and no attaching, so the returned root is
   * detached and has no parent-supplied layout params.
   */
  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params for the root; attaching is
    // always done by hand below so that bind can run on the same root in both cases.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    // When attachToParent is true the parent has to be non-null, because addView is called on it
    // here.
    if (attachToParent) {
      parent.addView(root);
    }
    // Inflation and lookup share one path, so a layout missing any required id fails in the same
    // way whether it was inflated here or passed to bind directly.
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id for the error message.
    int id;
    // id is assigned before each lookup, so after a break it still holds the id that failed; if
    // btnSkip is absent, id equals R.id.btnSkip and none of the later lookups run.
    // findChildViewById searches the views below rootView.
    missingId: {
      id = R.id.btnLogin;
      Button btnLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnLogin == null) {
        break missingId;
      }

      id = R.id.btnRegister;
      Button btnRegister = ViewBindings.findChildViewById(rootView, id);
      if (btnRegister == null) {
        break missingId;
      }

      id = R.id.btnSendCode;
      TextView btnSendCode = ViewBindings.findChildViewById(rootView, id);
      if (btnSendCode == null) {
        break missingId;
      }

      id = R.id.btnSkip;
      TextView btnSkip = ViewBindings.findChildViewById(rootView, id);
      if (btnSkip == null) {
        break missingId;
      }

      id = R.id.cbAgree;
      CheckBox cbAgree = ViewBindings.findChildViewById(rootView, id);
      if (cbAgree == null) {
        break missingId;
      }

      id = R.id.etEmail;
      EditText etEmail = ViewBindings.findChildViewById(rootView, id);
      if (etEmail == null) {
        break missingId;
      }

      id = R.id.etPassword;
      EditText etPassword = ViewBindings.findChildViewById(rootView, id);
      if (etPassword == null) {
        break missingId;
      }

      id = R.id.etRegCode;
      EditText etRegCode = ViewBindings.findChildViewById(rootView, id);
      if (etRegCode == null) {
        break missingId;
      }

      id = R.id.etRegEmail;
      EditText etRegEmail = ViewBindings.findChildViewById(rootView, id);
      if (etRegEmail == null) {
        break missingId;
      }

      id = R.id.etRegPassword;
      EditText etRegPassword = ViewBindings.findChildViewById(rootView, id);
      if (etRegPassword == null) {
        break missingId;
      }

      id = R.id.etRegPassword2;
      EditText etRegPassword2 = ViewBindings.findChildViewById(rootView, id);
      if (etRegPassword2 == null) {
        break missingId;
      }

      id = R.id.paneLogin;
      LinearLayout paneLogin = ViewBindings.findChildViewById(rootView, id);
      if (paneLogin == null) {
        break missingId;
      }

      id = R.id.paneRegister;
      LinearLayout paneRegister = ViewBindings.findChildViewById(rootView, id);
      if (paneRegister == null) {
        break missingId;
      }

      id = R.id.tabLogin;
      TextView tabLogin = ViewBindings.findChildViewById(rootView, id);
      if (tabLogin == null) {
        break missingId;
      }

      id = R.id.tabRegister;
      TextView tabRegister = ViewBindings.findChildViewById(rootView, id);
      if (tabRegister == null) {
        break missingId;
      }

      id = R.id.tvBanner;
      TextView tvBanner = ViewBindings.findChildViewById(rootView, id);
      if (tvBanner == null) {
        break missingId;
      }

      id = R.id.tvMsg;
      TextView tvMsg = ViewBindings.findChildViewById(rootView, id);
      if (tvMsg == null) {
        break missingId;
      }

      id = R.id.tvPolicyLinks;
      TextView tvPolicyLinks = ViewBindings.findChildViewById(rootView, id);
      if (tvPolicyLinks == null) {
        break missingId;
      }

      id = R.id.tvServer;
      TextView tvServer = ViewBindings.findChildViewById(rootView, id);
      if (tvServer == null) {
        break missingId;
      }

      // The cast needs the root itself to be a ScrollView; any other root type fails here with
      // ClassCastException rather than the missing-view error below.
      return new ActivityLoginBinding((ScrollView) rootView, btnLogin, btnRegister, btnSendCode,
          btnSkip, cbAgree, etEmail, etPassword, etRegCode, etRegEmail, etRegPassword,
          etRegPassword2, paneLogin, paneRegister, tabLogin, tabRegister, tvBanner, tvMsg,
          tvPolicyLinks, tvServer);
    }
    // getResourceName gives the "package:type/entry" form, so the message names the missing id by
    // name instead of by its integer value.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
