/*
 * Holds typed references to the views of the bottom_sheet_dialog_layout layout, so callers reach
 * them without their own lookups. Either inflate overload inflates the layout and hands the new
 * root to bind. Bind looks up each required child by id and builds the binding through the private
 * constructor; callers then use the public fields and getRoot. No state is kept beyond the final
 * fields. A layout that lacks any required view makes bind throw rather than return a partial
 * binding.
 */
package com.ixderex.corekmsutils.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixderex.corekmsutils.R;

public final class BottomSheetDialogLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button idCancel;

  @NonNull
  public final LinearLayout idL1;

  @NonNull
  public final LinearLayout idL2;

  @NonNull
  public final LinearLayout idL3;

  @NonNull
  public final LinearLayout idL31;

  @NonNull
  public final LinearLayout idL4;

  @NonNull
  public final TextView idSubtitle;

  @NonNull
  public final TextView idTitle;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final TextView textView;

  /**
   * Only bind calls this, and only after every view has been found, so none of the fields is ever
   * null.
   */
  private BottomSheetDialogLayoutBinding(@NonNull LinearLayout rootView, @NonNull Button idCancel,
      @NonNull LinearLayout idL1, @NonNull LinearLayout idL2, @NonNull LinearLayout idL3,
      @NonNull LinearLayout idL31, @NonNull LinearLayout idL4, @NonNull TextView idSubtitle,
      @NonNull TextView idTitle, @NonNull ImageView imageView, @NonNull TextView textView) {
    this.rootView = rootView;
    this.idCancel = idCancel;
    this.idL1 = idL1;
    this.idL2 = idL2;
    this.idL3 = idL3;
    this.idL31 = idL31;
    this.idL4 = idL4;
    this.idSubtitle = idSubtitle;
    this.idTitle = idTitle;
    this.imageView = imageView;
    this.textView = textView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent, so the returned root is attached to nothing until the caller adds
   * it.
   */
  @NonNull
  public static BottomSheetDialogLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomSheetDialogLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false returns the inflated root itself, which bind needs.
    // Adding the root to the parent by hand still gives the parent's layout parameters. parent
    // must be non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.bottom_sheet_dialog_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomSheetDialogLayoutBinding bind(@NonNull View rootView) {
    // Any missing view breaks out with its id, which is reported below.
    int id;
    // Each step stores the id before searching, so a break leaves id holding the first missing
    // view in this order. The block returns only when all ten views are found.
    missingId: {
      id = R.id.idCancel;
      Button idCancel = ViewBindings.findChildViewById(rootView, id);
      if (idCancel == null) {
        break missingId;
      }

      id = R.id.idL1;
      LinearLayout idL1 = ViewBindings.findChildViewById(rootView, id);
      if (idL1 == null) {
        break missingId;
      }

      id = R.id.idL2;
      LinearLayout idL2 = ViewBindings.findChildViewById(rootView, id);
      if (idL2 == null) {
        break missingId;
      }

      id = R.id.idL3;
      LinearLayout idL3 = ViewBindings.findChildViewById(rootView, id);
      if (idL3 == null) {
        break missingId;
      }

      id = R.id.idL31;
      LinearLayout idL31 = ViewBindings.findChildViewById(rootView, id);
      if (idL31 == null) {
        break missingId;
      }

      id = R.id.idL4;
      LinearLayout idL4 = ViewBindings.findChildViewById(rootView, id);
      if (idL4 == null) {
        break missingId;
      }

      id = R.id.idSubtitle;
      TextView idSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (idSubtitle == null) {
        break missingId;
      }

      id = R.id.idTitle;
      TextView idTitle = ViewBindings.findChildViewById(rootView, id);
      if (idTitle == null) {
        break missingId;
      }

      id = R.id.imageView;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.textView;
      TextView textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      // The root itself must be a LinearLayout; otherwise this cast throws ClassCastException.
      return new BottomSheetDialogLayoutBinding((LinearLayout) rootView, idCancel, idL1, idL2, idL3,
          idL31, idL4, idSubtitle, idTitle, imageView, textView);
    }
    // Reached only through a break. The stored id is turned into its full resource name for the
    // message, so a missing idTitle is reported by its package-qualified id/idTitle name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
