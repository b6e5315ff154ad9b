/*
 * Binds the six child views of the shield widget layout, among them a switch and a learn-more
 * text, to typed fields. inflate builds the view tree from the layout resource and passes it to
 * bind. bind checks each ID in turn and constructs the binding only when all six are found;
 * otherwise it throws with the name of the first missing ID.
 */
package com.mineno.shippedshield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mineno.shippedshield.R;

/**
 * Each instance belongs to one inflated widget tree, and its fields never change after bind
 * creates it.
 */
public final class ViewShieldWidgetBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView fee;

  @NonNull
  public final TextView learnMore;

  @NonNull
  public final SwitchCompat shieldSwitch;

  @NonNull
  public final TextView shippedShield;

  @NonNull
  public final TextView shippedShieldInfo;

  @NonNull
  public final ConstraintLayout switchLayout;

  /**
   * Private, so bind is the only place that creates a binding, and it passes only views it has
   * checked are not null.
   */
  private ViewShieldWidgetBinding(@NonNull ConstraintLayout rootView, @NonNull TextView fee,
      @NonNull TextView learnMore, @NonNull SwitchCompat shieldSwitch,
      @NonNull TextView shippedShield, @NonNull TextView shippedShieldInfo,
      @NonNull ConstraintLayout switchLayout) {
    this.rootView = rootView;
    this.fee = fee;
    this.learnMore = learnMore;
    this.shieldSwitch = shieldSwitch;
    this.shippedShield = shippedShield;
    this.shippedShieldInfo = shippedShieldInfo;
    this.switchLayout = switchLayout;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent, so the root gets no layout params from a parent and stays detached.
   */
  @NonNull
  public static ViewShieldWidgetBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewShieldWidgetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against the parent without attaching gives the root layout params that suit that
    // parent, and still returns the root rather than the parent; addView below attaches it only
    // when asked.
    View root = inflater.inflate(R.layout.view_shield_widget, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewShieldWidgetBinding bind(@NonNull View rootView) {
    // Stops at the first missing view; id then holds the ID that was not found.
    int id;
    missingId: {
      id = R.id.fee;
      // fee is checked first, so a missing fee is the one reported even when other IDs are missing
      // too.
      TextView fee = ViewBindings.findChildViewById(rootView, id);
      if (fee == null) {
        break missingId;
      }

      id = R.id.learn_more;
      TextView learnMore = ViewBindings.findChildViewById(rootView, id);
      if (learnMore == null) {
        break missingId;
      }

      id = R.id.shield_switch;
      SwitchCompat shieldSwitch = ViewBindings.findChildViewById(rootView, id);
      if (shieldSwitch == null) {
        break missingId;
      }

      id = R.id.shipped_shield;
      TextView shippedShield = ViewBindings.findChildViewById(rootView, id);
      if (shippedShield == null) {
        break missingId;
      }

      id = R.id.shipped_shield_info;
      TextView shippedShieldInfo = ViewBindings.findChildViewById(rootView, id);
      if (shippedShieldInfo == null) {
        break missingId;
      }

      id = R.id.switch_layout;
      ConstraintLayout switchLayout = ViewBindings.findChildViewById(rootView, id);
      if (switchLayout == null) {
        break missingId;
      }

      // The root itself must be a ConstraintLayout; a root of any other type throws
      // ClassCastException at this cast.
      return new ViewShieldWidgetBinding((ConstraintLayout) rootView, fee, learnMore, shieldSwitch,
          shippedShield, shippedShieldInfo, switchLayout);
    }
    // Turns the failed ID into its resource name for the message; the failure surfaces as a
    // NullPointerException carrying that name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
