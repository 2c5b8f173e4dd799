/*
 * Binds a subscription details layout. bind(view) looks up 24 child views by resource id in a
 * fixed order and stops at the first one that is missing. When all are found, it passes 11 of them
 * plus the root to the constructor, which keeps them in public final fields, and getRoot returns
 * that root. Thirteen of the lookups only check that the view is present, and their results are
 * then dropped. Use bind to create instances, because the constructor itself accepts nulls or
 * unrelated views without any check.
 */
package com.mirivan.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.mirivan.R;

public final class SubscriptionDetailsBinding implements ViewBinding {
    /**
     * Filled from R.id.appName by bind.
     */
    public final TextView appName;
    public final ConstraintLayout bypassStoreForm;
    public final TextView chargeAuto;
    public final CheckBox clearBypassStorePurchaseCheckBox;
    public final TextView fakeSkuName;
    /**
     * Filled from R.id.nami_bypass_error_button, so the field name does not match its id. In the
     * same way, errorGroup, progress, subscribeButton, subscribedGroup and duration come from
     * nami_bypass_error_group, nami_bypass_progress, namiBypassSubscribeBtn,
     * nami_bypass_subscribed_group and namiDuration.
     */
    public final Button errorButton;

    public final Group errorGroup;
    public final ProgressBar progress;
    public final Button subscribeButton;
    public final Group subscribedGroup;
    public final TextView duration;
    /**
     * The view handed to bind, cast to NestedScrollView. getRoot returns it.
     */
    public final NestedScrollView rootView;

    /**
     * Assigns each argument to its field with no validation. Several parameters share a type:
     * appName, chargeAuto, fakeSkuName and duration are TextViews, errorButton and subscribeButton
     * are Buttons, and errorGroup and subscribedGroup are Groups. Swapping two of them still
     * compiles and silently binds the wrong view, so direct callers must keep this exact order.
     */
    public SubscriptionDetailsBinding(NestedScrollView root, TextView appName, ConstraintLayout bypassStoreForm,
                                      TextView chargeAuto, CheckBox clearBypassStorePurchaseCheckBox, TextView fakeSkuName,
                                      Button errorButton, 
                                      Group errorGroup, ProgressBar progress, Button subscribeButton, Group subscribedGroup,
                                      TextView duration) {
        this.rootView = root;
        this.appName = appName;
        this.bypassStoreForm = bypassStoreForm;
        this.chargeAuto = chargeAuto;
        this.clearBypassStorePurchaseCheckBox = clearBypassStorePurchaseCheckBox;
        this.fakeSkuName = fakeSkuName;
        this.errorButton = errorButton;
        this.errorGroup = errorGroup;
        this.progress = progress;
        this.subscribeButton = subscribeButton;
        this.subscribedGroup = subscribedGroup;
        this.duration = duration;
    }

    /**
     * Returns the same NestedScrollView that bind received. It is never null when the binding came
     * from bind.
     */
    @Override
    public View getRoot() {
        return this.rootView;
    }

    /**
     * Returns a binding only when every one of the 24 lookups is non-null. Any null result skips
     * all the deeper nested checks and falls through to the throw at the end. For example, if
     * appIcon and appName exist but bypassStoreForm is missing, i still holds R.id.bypassStoreForm
     * when the chain stops, and the exception names that id.
     */
    public static SubscriptionDetailsBinding bind(View view) {
        // i is set to each id just before it is searched, so when the chain breaks, i names the
        // first missing view and not a later one.
        int i = R.id.appIcon;
        // appIcon is checked for presence only, and no field keeps it.
        ImageView imageView = ViewBindings.findChildViewById(view, R.id.appIcon);
        // A null result from findChildViewById means the id was not found. Each check wraps the
        // next, so the first absence ends the search.
        if (imageView != null) {
            i = R.id.appName;
            TextView textView = ViewBindings.findChildViewById(view, R.id.appName);
            if (textView != null) {
                i = R.id.bypassStoreForm;
                ConstraintLayout constraintLayout = ViewBindings.findChildViewById(view, R.id.bypassStoreForm);
                if (constraintLayout != null) {
                    i = R.id.chargeAuto;
                    TextView textView2 = ViewBindings.findChildViewById(view, R.id.chargeAuto);
                    if (textView2 != null) {
                        i = R.id.clearBypassStorePurchaseCheckBox;
                        // findChildViewById is generic. A view of another class under this id
                        // therefore fails with ClassCastException at this assignment instead of
                        // being reported as missing.
                        CheckBox checkBox = ViewBindings.findChildViewById(view, R.id.clearBypassStorePurchaseCheckBox);
                        if (checkBox != null) {
                            // conditionsDivider and conditionsView are required to exist but are
                            // not stored.
                            i = R.id.conditionsDivider;
                            View divider = ViewBindings.findChildViewById(view, R.id.conditionsDivider);
                            if (divider != null) {
                                i = R.id.conditionsView;
                                LinearLayout linearLayout = ViewBindings.findChildViewById(view, R.id.conditionsView);
                                if (linearLayout != null) {
                                    i = R.id.fakeSkuName;
                                    TextView textView3 = ViewBindings.findChildViewById(view, R.id.fakeSkuName);
                                    if (textView3 != null) {
                                        // The error body text must exist, but only the error
                                        // button and error group are kept.
                                        i = R.id.nami_bypass_error_body;
                                        TextView textView4 = ViewBindings.findChildViewById(view, R.id.nami_bypass_error_body);
                                        if (textView4 != null) {
                                            i = R.id.nami_bypass_error_button;
                                            Button button = ViewBindings.findChildViewById(view, R.id.nami_bypass_error_button);
                                            if (button != null) {
                                                i = R.id.nami_bypass_error_group;
                                                Group group = ViewBindings.findChildViewById(view, R.id.nami_bypass_error_group);
                                                if (group != null) {
                                                    i = R.id.nami_bypass_progress;
                                                    ProgressBar progressBar = ViewBindings.findChildViewById(view, R.id.nami_bypass_progress);
                                                    if (progressBar != null) {
                                                        i = R.id.namiBypassSubscribeBtn;
                                                        Button button2 = ViewBindings.findChildViewById(view, R.id.namiBypassSubscribeBtn);
                                                        if (button2 != null) {
                                                            i = R.id.nami_bypass_subscribed_group;
                                                            Group group2 = ViewBindings.findChildViewById(view, R.id.nami_bypass_subscribed_group);
                                                            if (group2 != null) {
                                                                // The subscribed image and label are presence checks
                                                                // only, and only the subscribed group is stored.
                                                                i = R.id.nami_bypass_subscribed_image;
                                                                ImageView imageView2 = ViewBindings.findChildViewById(view, R.id.nami_bypass_subscribed_image);
                                                                if (imageView2 != null) {
                                                                    i = R.id.nami_bypass_subscribed_label;
                                                                    TextView textView5 = ViewBindings.findChildViewById(view, R.id.nami_bypass_subscribed_label);
                                                                    if (textView5 != null) {
                                                                        i = R.id.namiDuration;
                                                                        TextView textView6 = ViewBindings.findChildViewById(view, R.id.namiDuration);
                                                                        if (textView6 != null) {
                                                                            // nami_switch3 and nami_textview10 must be present
                                                                            // but are discarded after the check.
                                                                            i = R.id.nami_switch3;
                                                                            SwitchMaterial switchMaterial = ViewBindings.findChildViewById(view, R.id.nami_switch3);
                                                                            if (switchMaterial != null) {
                                                                                i = R.id.nami_textview10;
                                                                                TextView textView7 = ViewBindings.findChildViewById(view, R.id.nami_textview10);
                                                                                if (textView7 != null) {
                                                                                    // npay, paymentCard, paymentCardDivider and
                                                                                    // paymentCardView are all checked and none of them
                                                                                    // is stored.
                                                                                    i = R.id.npay;
                                                                                    ImageView imageView3 = ViewBindings.findChildViewById(view, R.id.npay);
                                                                                    if (imageView3 != null) {
                                                                                        i = R.id.paymentCard;
                                                                                        TextView textView8 = ViewBindings.findChildViewById(view, R.id.paymentCard);
                                                                                        if (textView8 != null) {
                                                                                            i = R.id.paymentCardDivider;
                                                                                            View divider2 = ViewBindings.findChildViewById(view, R.id.paymentCardDivider);
                                                                                            if (divider2 != null) {
                                                                                                i = R.id.paymentCardView;
                                                                                                ConstraintLayout constraintLayout2 = ViewBindings.findChildViewById(view, R.id.paymentCardView);
                                                                                                if (constraintLayout2 != null) {
                                                                                                    // The last lookup. Reaching it means every earlier
                                                                                                    // id was found.
                                                                                                    i = R.id.skuDetailsDivider;
                                                                                                    View divider3 = ViewBindings.findChildViewById(view, R.id.skuDetailsDivider);
                                                                                                    if (divider3 != null) {
                                                                                                        // The NestedScrollView cast runs only after all
                                                                                                        // lookups pass, so a root of another type throws
                                                                                                        // ClassCastException here rather than the
                                                                                                        // missing-view message. textView6, found under
                                                                                                        // namiDuration, becomes the duration field.
                                                                                                        return new SubscriptionDetailsBinding((NestedScrollView) view, textView, constraintLayout, textView2, checkBox, textView3, button, group, progressBar, button2, group2, textView6);
                                                                                                    }
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached whenever any lookup returned null. getResourceName turns the id in i into its
        // package:type/entry name for the message, and the exception type is NullPointerException.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(i)));
    }
}
