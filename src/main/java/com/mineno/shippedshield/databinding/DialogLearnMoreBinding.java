/*
 * Ties the views of the learn-more dialog layout to typed fields, so callers reach them without
 * doing their own lookups. Either inflate overload turns the layout resource into a view tree and
 * passes it to bind. bind looks up ten child views by ID and builds the binding only when every
 * one of them is found; otherwise it throws, naming the first ID it could not find. All fields are
 * final, so a binding keeps the same view objects from one tree for as long as it exists.
 */
package com.mineno.shippedshield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mineno.shippedshield.R;

public final class DialogLearnMoreBinding implements ViewBinding {
  /**
   * The root stays private and is reached only through getRoot, while each child view is a public
   * field.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final AppCompatButton shippedActionNext;

  @NonNull
  public final TextView shippedFeeInfoOne;

  @NonNull
  public final TextView shippedFeeInfoThree;

  @NonNull
  public final TextView shippedFeeInfoTwo;

  @NonNull
  public final TextView shippedFeeMessage;

  @NonNull
  public final TextView shippedFeeSubTitle;

  @NonNull
  public final TextView shippedFeeTitle;

  @NonNull
  public final ConstraintLayout shippedHeader;

  @NonNull
  public final FrameLayout shippedLogoLayout;

  /**
   * Private, so instances come only from bind, which passes a view here only after checking it is
   * not null.
   */
  private DialogLearnMoreBinding(@NonNull ConstraintLayout rootView, @NonNull ScrollView scrollView,
      @NonNull AppCompatButton shippedActionNext, @NonNull TextView shippedFeeInfoOne,
      @NonNull TextView shippedFeeInfoThree, @NonNull TextView shippedFeeInfoTwo,
      @NonNull TextView shippedFeeMessage, @NonNull TextView shippedFeeSubTitle,
      @NonNull TextView shippedFeeTitle, @NonNull ConstraintLayout shippedHeader,
      @NonNull FrameLayout shippedLogoLayout) {
    this.rootView = rootView;
    this.scrollView = scrollView;
    this.shippedActionNext = shippedActionNext;
    this.shippedFeeInfoOne = shippedFeeInfoOne;
    this.shippedFeeInfoThree = shippedFeeInfoThree;
    this.shippedFeeInfoTwo = shippedFeeInfoTwo;
    this.shippedFeeMessage = shippedFeeMessage;
    this.shippedFeeSubTitle = shippedFeeSubTitle;
    this.shippedFeeTitle = shippedFeeTitle;
    this.shippedHeader = shippedHeader;
    this.shippedLogoLayout = shippedLogoLayout;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * No parent is given, so the root gets no layout params from a parent and stays detached for the
   * caller to place.
   */
  @NonNull
  public static DialogLearnMoreBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogLearnMoreBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attachToRoot false lets the inflater build layout params that suit
    // that parent without adding the view. The result is the inflated root itself, not the parent,
    // which is what bind needs. Attaching, when asked for, is done separately below.
    View root = inflater.inflate(R.layout.dialog_learn_more, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts any inflated tree whose root is a ConstraintLayout; findChildViewById searches the
   * views below rootView, not rootView itself.
   */
  @NonNull
  public static DialogLearnMoreBinding bind(@NonNull View rootView) {
    // Stops at the first missing view; id then holds the ID that was not found.
    int id;
    missingId: {
      id = R.id.scroll_view;
      // Checks run in this fixed order, so when several IDs are absent the error names the
      // earliest one. For example, with both shipped_action_next and shipped_header missing, the
      // message reports shipped_action_next.
      ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.shipped_action_next;
      AppCompatButton shippedActionNext = ViewBindings.findChildViewById(rootView, id);
      if (shippedActionNext == null) {
        break missingId;
      }

      id = R.id.shipped_fee_info_one;
      TextView shippedFeeInfoOne = ViewBindings.findChildViewById(rootView, id);
      if (shippedFeeInfoOne == null) {
        break missingId;
      }

      id = R.id.shipped_fee_info_three;
      TextView shippedFeeInfoThree = ViewBindings.findChildViewById(rootView, id);
      if (shippedFeeInfoThree == null) {
        break missingId;
      }

      id = R.id.shipped_fee_info_two;
      TextView shippedFeeInfoTwo = ViewBindings.findChildViewById(rootView, id);
      if (shippedFeeInfoTwo == null) {
        break missingId;
      }

      id = R.id.shipped_fee_message;
      TextView shippedFeeMessage = ViewBindings.findChildViewById(rootView, id);
      if (shippedFeeMessage == null) {
        break missingId;
      }

      id = R.id.shipped_fee_sub_title;
      TextView shippedFeeSubTitle = ViewBindings.findChildViewById(rootView, id);
      if (shippedFeeSubTitle == null) {
        break missingId;
      }

      id = R.id.shipped_fee_title;
      TextView shippedFeeTitle = ViewBindings.findChildViewById(rootView, id);
      if (shippedFeeTitle == null) {
        break missingId;
      }

      id = R.id.shipped_header;
      ConstraintLayout shippedHeader = ViewBindings.findChildViewById(rootView, id);
      if (shippedHeader == null) {
        break missingId;
      }

      id = R.id.shipped_logo_layout;
      FrameLayout shippedLogoLayout = ViewBindings.findChildViewById(rootView, id);
      if (shippedLogoLayout == null) {
        break missingId;
      }

      // The cast requires the root to be a ConstraintLayout; any other root type fails here with
      // ClassCastException even after every child was found.
      return new DialogLearnMoreBinding((ConstraintLayout) rootView, scrollView,
          shippedActionNext, shippedFeeInfoOne, shippedFeeInfoThree, shippedFeeInfoTwo,
          shippedFeeMessage, shippedFeeSubTitle, shippedFeeTitle, shippedHeader,
          shippedLogoLayout);
    }
    // Reached only through a break, so id is the resource whose lookup failed; getResourceName
    // turns it into the full package:type/name form used in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
