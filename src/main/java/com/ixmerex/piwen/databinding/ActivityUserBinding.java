/*
 * Binds the activity_user layout to a typed holder of its ConstraintLayout root and 31 required
 * child views: thirteen ImageViews, fourteen TextViews and four EditTexts. inflate builds the
 * layout detached and optionally adds it to a parent. bind then looks up every view by ID and
 * builds the holder only when all are present. The constructor just stores references, so bind is
 * the one place where presence is checked.
 */
package com.ixmerex.piwen.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixmerex.piwen.R;

public final class ActivityUserBinding implements ViewBinding {
  /**
   * Same object as the view passed to bind, held with the ConstraintLayout type that getRoot
   * returns.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * fpImage0 through fpImage9 are ten ImageViews checked in index order, so a failure names the
   * lowest-numbered one missing.
   */
  @NonNull
  public final ImageView fpImage0;

  @NonNull
  public final ImageView fpImage1;

  @NonNull
  public final ImageView fpImage2;

  @NonNull
  public final ImageView fpImage3;

  @NonNull
  public final ImageView fpImage4;

  @NonNull
  public final ImageView fpImage5;

  @NonNull
  public final ImageView fpImage6;

  @NonNull
  public final ImageView fpImage7;

  @NonNull
  public final ImageView fpImage8;

  @NonNull
  public final ImageView fpImage9;

  /**
   * leftHand and rightHand are checked right after fpImage9.
   */
  @NonNull
  public final ImageView leftHand;

  @NonNull
  public final ImageView rightHand;

  /**
   * tvCaption20 through tvCaption29 come before tvCaption4 through tvCaption7 in lookup order; if
   * both tvCaption4 and tvCaption20 are absent, the error names tvCaption20.
   */
  @NonNull
  public final TextView tvCaption20;

  @NonNull
  public final TextView tvCaption21;

  @NonNull
  public final TextView tvCaption22;

  @NonNull
  public final TextView tvCaption23;

  @NonNull
  public final TextView tvCaption24;

  @NonNull
  public final TextView tvCaption25;

  @NonNull
  public final TextView tvCaption26;

  @NonNull
  public final TextView tvCaption27;

  @NonNull
  public final TextView tvCaption28;

  @NonNull
  public final TextView tvCaption29;

  @NonNull
  public final TextView tvCaption4;

  @NonNull
  public final TextView tvCaption5;

  @NonNull
  public final TextView tvCaption6;

  @NonNull
  public final TextView tvCaption7;

  /**
   * txImg, the thirteenth ImageView, is checked after all fourteen TextViews.
   */
  @NonNull
  public final ImageView txImg;

  /**
   * The four EditTexts are checked last, in the order xwbsd, xwname, xwpho, xwsex.
   */
  @NonNull
  public final EditText xwbsd;

  @NonNull
  public final EditText xwname;

  @NonNull
  public final EditText xwpho;

  @NonNull
  public final EditText xwsex;

  /**
   * Parameters follow field order one for one. bind's final call must list the views in this same
   * order, since swapping two of the same type still compiles.
   */
  private ActivityUserBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView fpImage0,
      @NonNull ImageView fpImage1, @NonNull ImageView fpImage2, @NonNull ImageView fpImage3,
      @NonNull ImageView fpImage4, @NonNull ImageView fpImage5, @NonNull ImageView fpImage6,
      @NonNull ImageView fpImage7, @NonNull ImageView fpImage8, @NonNull ImageView fpImage9,
      @NonNull ImageView leftHand, @NonNull ImageView rightHand, @NonNull TextView tvCaption20,
      @NonNull TextView tvCaption21, @NonNull TextView tvCaption22, @NonNull TextView tvCaption23,
      @NonNull TextView tvCaption24, @NonNull TextView tvCaption25, @NonNull TextView tvCaption26,
      @NonNull TextView tvCaption27, @NonNull TextView tvCaption28, @NonNull TextView tvCaption29,
      @NonNull TextView tvCaption4, @NonNull TextView tvCaption5, @NonNull TextView tvCaption6,
      @NonNull TextView tvCaption7, @NonNull ImageView txImg, @NonNull EditText xwbsd,
      @NonNull EditText xwname, @NonNull EditText xwpho, @NonNull EditText xwsex) {
    // No checks happen here; bind has already verified every argument as non-null.
    this.rootView = rootView;
    this.fpImage0 = fpImage0;
    this.fpImage1 = fpImage1;
    this.fpImage2 = fpImage2;
    this.fpImage3 = fpImage3;
    this.fpImage4 = fpImage4;
    this.fpImage5 = fpImage5;
    this.fpImage6 = fpImage6;
    this.fpImage7 = fpImage7;
    this.fpImage8 = fpImage8;
    this.fpImage9 = fpImage9;
    this.leftHand = leftHand;
    this.rightHand = rightHand;
    this.tvCaption20 = tvCaption20;
    this.tvCaption21 = tvCaption21;
    this.tvCaption22 = tvCaption22;
    this.tvCaption23 = tvCaption23;
    this.tvCaption24 = tvCaption24;
    this.tvCaption25 = tvCaption25;
    this.tvCaption26 = tvCaption26;
    this.tvCaption27 = tvCaption27;
    this.tvCaption28 = tvCaption28;
    this.tvCaption29 = tvCaption29;
    this.tvCaption4 = tvCaption4;
    this.tvCaption5 = tvCaption5;
    this.tvCaption6 = tvCaption6;
    this.tvCaption7 = tvCaption7;
    this.txImg = txImg;
    this.xwbsd = xwbsd;
    this.xwname = xwname;
    this.xwpho = xwpho;
    this.xwsex = xwsex;
  }

  /**
   * Returns the root stored by the constructor, which is the view that bind received.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityUserBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent with attachToParent false returns a binding whose root is attached nowhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityUserBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with a parent but without attaching applies the parent's layout params and still
    // returns the layout's own root, which bind needs; attachToParent true with a null parent
    // throws at addView.
    View root = inflater.inflate(R.layout.activity_user, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up each required view in a fixed order and stops at the first one missing. The exception
   * message names that view by its full resource name; if xwname is absent, for example, it ends
   * with "com.ixmerex.piwen:id/xwname".
   */
  @NonNull
  public static ActivityUserBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block to the exception below.
    int id;
    // id is reassigned before every lookup, so after a break it still holds the ID that failed.
    missingId: {
      id = R.id.fpImage0;
      // findChildViewById searches only below rootView, never rootView itself, so a root that is
      // not a ViewGroup fails at this first check.
      ImageView fpImage0 = ViewBindings.findChildViewById(rootView, id);
      if (fpImage0 == null) {
        break missingId;
      }

      id = R.id.fpImage1;
      ImageView fpImage1 = ViewBindings.findChildViewById(rootView, id);
      if (fpImage1 == null) {
        break missingId;
      }

      id = R.id.fpImage2;
      ImageView fpImage2 = ViewBindings.findChildViewById(rootView, id);
      if (fpImage2 == null) {
        break missingId;
      }

      id = R.id.fpImage3;
      ImageView fpImage3 = ViewBindings.findChildViewById(rootView, id);
      if (fpImage3 == null) {
        break missingId;
      }

      id = R.id.fpImage4;
      ImageView fpImage4 = ViewBindings.findChildViewById(rootView, id);
      if (fpImage4 == null) {
        break missingId;
      }

      id = R.id.fpImage5;
      ImageView fpImage5 = ViewBindings.findChildViewById(rootView, id);
      if (fpImage5 == null) {
        break missingId;
      }

      id = R.id.fpImage6;
      ImageView fpImage6 = ViewBindings.findChildViewById(rootView, id);
      if (fpImage6 == null) {
        break missingId;
      }

      id = R.id.fpImage7;
      ImageView fpImage7 = ViewBindings.findChildViewById(rootView, id);
      if (fpImage7 == null) {
        break missingId;
      }

      id = R.id.fpImage8;
      ImageView fpImage8 = ViewBindings.findChildViewById(rootView, id);
      if (fpImage8 == null) {
        break missingId;
      }

      id = R.id.fpImage9;
      ImageView fpImage9 = ViewBindings.findChildViewById(rootView, id);
      if (fpImage9 == null) {
        break missingId;
      }

      id = R.id.leftHand;
      ImageView leftHand = ViewBindings.findChildViewById(rootView, id);
      if (leftHand == null) {
        break missingId;
      }

      id = R.id.rightHand;
      ImageView rightHand = ViewBindings.findChildViewById(rootView, id);
      if (rightHand == null) {
        break missingId;
      }

      // The TextViews start here; a failure from this point means all twelve ImageViews before it
      // were found.
      id = R.id.tvCaption20;
      TextView tvCaption20 = ViewBindings.findChildViewById(rootView, id);
      if (tvCaption20 == null) {
        break missingId;
      }

      id = R.id.tvCaption21;
      TextView tvCaption21 = ViewBindings.findChildViewById(rootView, id);
      if (tvCaption21 == null) {
        break missingId;
      }

      id = R.id.tvCaption22;
      TextView tvCaption22 = ViewBindings.findChildViewById(rootView, id);
      if (tvCaption22 == null) {
        break missingId;
      }

      id = R.id.tvCaption23;
      TextView tvCaption23 = ViewBindings.findChildViewById(rootView, id);
      if (tvCaption23 == null) {
        break missingId;
      }

      id = R.id.tvCaption24;
      TextView tvCaption24 = ViewBindings.findChildViewById(rootView, id);
      if (tvCaption24 == null) {
        break missingId;
      }

      id = R.id.tvCaption25;
      TextView tvCaption25 = ViewBindings.findChildViewById(rootView, id);
      if (tvCaption25 == null) {
        break missingId;
      }

      id = R.id.tvCaption26;
      TextView tvCaption26 = ViewBindings.findChildViewById(rootView, id);
      if (tvCaption26 == null) {
        break missingId;
      }

      id = R.id.tvCaption27;
      TextView tvCaption27 = ViewBindings.findChildViewById(rootView, id);
      if (tvCaption27 == null) {
        break missingId;
      }

      id = R.id.tvCaption28;
      TextView tvCaption28 = ViewBindings.findChildViewById(rootView, id);
      if (tvCaption28 == null) {
        break missingId;
      }

      id = R.id.tvCaption29;
      TextView tvCaption29 = ViewBindings.findChildViewById(rootView, id);
      if (tvCaption29 == null) {
        break missingId;
      }

      // From here the lookups continue with the four lower-numbered captions; a failure here means
      // tvCaption20 through tvCaption29 were all found.
      id = R.id.tvCaption4;
      TextView tvCaption4 = ViewBindings.findChildViewById(rootView, id);
      if (tvCaption4 == null) {
        break missingId;
      }

      id = R.id.tvCaption5;
      TextView tvCaption5 = ViewBindings.findChildViewById(rootView, id);
      if (tvCaption5 == null) {
        break missingId;
      }

      id = R.id.tvCaption6;
      TextView tvCaption6 = ViewBindings.findChildViewById(rootView, id);
      if (tvCaption6 == null) {
        break missingId;
      }

      id = R.id.tvCaption7;
      TextView tvCaption7 = ViewBindings.findChildViewById(rootView, id);
      if (tvCaption7 == null) {
        break missingId;
      }

      // Reached only after all fourteen TextViews were found.
      id = R.id.txImg;
      ImageView txImg = ViewBindings.findChildViewById(rootView, id);
      if (txImg == null) {
        break missingId;
      }

      id = R.id.xwbsd;
      // The declared type sets the generic type of findChildViewById, so a view of another class
      // under this ID fails with ClassCastException instead of reaching the null check.
      EditText xwbsd = ViewBindings.findChildViewById(rootView, id);
      if (xwbsd == null) {
        break missingId;
      }

      id = R.id.xwname;
      EditText xwname = ViewBindings.findChildViewById(rootView, id);
      if (xwname == null) {
        break missingId;
      }

      id = R.id.xwpho;
      EditText xwpho = ViewBindings.findChildViewById(rootView, id);
      if (xwpho == null) {
        break missingId;
      }

      // Last lookup: passing it means all 31 views were found.
      id = R.id.xwsex;
      EditText xwsex = ViewBindings.findChildViewById(rootView, id);
      if (xwsex == null) {
        break missingId;
      }

      // The cast needs the layout root to be a ConstraintLayout; any other root type throws
      // ClassCastException here instead of the missing-view error.
      return new ActivityUserBinding((ConstraintLayout) rootView, fpImage0, fpImage1, fpImage2,
          fpImage3, fpImage4, fpImage5, fpImage6, fpImage7, fpImage8, fpImage9, leftHand, rightHand,
          tvCaption20, tvCaption21, tvCaption22, tvCaption23, tvCaption24, tvCaption25, tvCaption26,
          tvCaption27, tvCaption28, tvCaption29, tvCaption4, tvCaption5, tvCaption6, tvCaption7,
          txImg, xwbsd, xwname, xwpho, xwsex);
    }
    // Reached only through a break; the NullPointerException passes out of bind and both inflate
    // methods to their caller.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
