// Stand-in for androidx.viewbinding.ViewBinding (androidx viewbinding is not served by any registry here).
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

/** A generated binding: it holds the views of one layout and hands out its root. */
public interface ViewBinding {
  @NonNull
  View getRoot();
}
