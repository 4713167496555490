/*
 * Shows three storage plans for either a monthly or a yearly period, and switches between a
 * loading state, an error state with retry, and the plan list. setSubscriptions splits the
 * incoming plans into sorted monthly and yearly lists. Radio buttons pick which list the three
 * item views show, and item taps set selectedItemIndex, which the description, the start button
 * and getSelectedSubscription all read. User actions go to a ChooseSubscriptionDelegate.
 * onFinishInflate must have run before any other call, and updateView reads indexes 0 to 2 of
 * whichever list is shown, so a shown list needs at least three plans.
 */
package capture.app.service;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import capture.app.R;
import capture.app.inapppurchase.Subscription;
import capture.app.util.ViewUtil;
import capture.lib.CaptureStrings;
import capture.lib.views.inapppurchase.ChooseSubscriptionDelegate;
import capture.lib.views.inapppurchase.ChooseSubscriptionProvider;

import com.google.common.base.Strings;
import com.google.common.collect.Ordering;
import com.google.common.primitives.Longs;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

public class ChooseSubscriptionView extends FrameLayout {

  /**
   * Positions in a sorted per-period list: SMALL, MIDDLE and BIG are indexes 0, 1 and 2, so the
   * plan with the least storage fills the small item. NONE means nothing is selected, and tests
   * such as selectedItemIndex > NONE check whether any item is selected.
   */
  private static final int SMALL = 0;
  private static final int MIDDLE = 1;
  private static final int BIG = 2;
  private static final int NONE = -1;

  /**
   * Orders plans by period first and then by gigabytes. Example: period 0 plans of 100 GB and 20
   * GB sort as 20 then 100, and every period 0 plan sorts before every period 1 plan.
   */
  public static final Ordering<Subscription> smallFirstOrdering = new Ordering<Subscription>() {
    public int compare(Subscription left, Subscription right) {
      int cmp = Longs.compare(left.period, right.period);
      if (cmp != 0) return cmp;
      return Longs.compare(left.gigaBytes, right.gigaBytes);
    }
  };

  /**
   * Starts as true, so setMode(true) on a fresh view changes nothing and only setMode(false)
   * restyles it.
   */
  private boolean isPostlogin = true;
  private boolean isBrowseOnlyMode = false;
  private ChooseSubscriptionProvider provider;

  @Nullable private List<Subscription> monthSubscriptions;
  @Nullable private List<Subscription> yearSubscriptions;
  @Nullable private ChooseSubscriptionDelegate delegate;

  /**
   * Chooses whether the item views show the yearly list or the monthly list; it is flipped by the
   * radio buttons and by setSubscriptions when an active plan exists.
   */
  private boolean yearlyPlansSelected;
  /**
   * True when every plan in the yearly list has the same non-null trial text; computed in
   * setSubscriptions.
   */
  private boolean sameYearlyTrials;
  private boolean sameMonthlyTrials;
  /**
   * The index of the selected plan within the list that is currently shown, or NONE when nothing
   * is selected.
   */
  private int selectedItemIndex;

  private RadioButton monthlyPlans;
  private RadioButton yearlyPlans;
  private SubscriptionItemView bigItem;
  private SubscriptionItemView middleItem;
  private SubscriptionItemView smallItem;

  private LinearLayout progressContainer;
  private RelativeLayout subscriptionContainer;
  private Button retryButton;
  private Button helpMeChooseButton;
  private Button startButton;
  private TextView progressFetching;
  private TextView progressError;
  private TextView description;
  private ProgressBar progressSpinner;

  private Typeface unselectedRadioButtonFont;
  private Typeface selectedRadioButtonFont;
  private Drawable activeButtonBackground;
  private Drawable inactiveButtonBackground;

  public ChooseSubscriptionView(Context context) {
    super(context);
  }

  public ChooseSubscriptionView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ChooseSubscriptionView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  /**
   * Child views only exist once inflation is done, so every view field is null before this runs.
   * The view starts with yearly plans chosen and no item selected.
   */
  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    this.provider = new ChooseSubscriptionProvider();
    progressContainer = findViewById(R.id.progress_container);
    progressFetching = findViewById(R.id.progress_fetching);
    progressError = findViewById(R.id.progress_error);
    progressSpinner = findViewById(R.id.progress_spinner);
    retryButton = findViewById(R.id.retry);
    // The button listeners read delegate when tapped, so setDelegate has to be called before the
    // user can press anything.
    retryButton.setOnClickListener(ignored -> delegate.onRetryPressed());
    subscriptionContainer = findViewById(R.id.subscriptions_container);
    helpMeChooseButton = findViewById(R.id.help_me_choose);
    helpMeChooseButton.setOnClickListener(ignored -> delegate.onHelpMeChoosePressed());
    startButton = findViewById(R.id.start);
    startButton.setOnClickListener(ignored -> delegate.onStartPressed());
    Resources res = getResources();
    activeButtonBackground = ResourcesCompat.getDrawable(res, R.drawable.telenor_blue_rounded_background, null);
    inactiveButtonBackground = ResourcesCompat.getDrawable(res, R.drawable.gray_rounded_background, null);
    startButton.setBackground(inactiveButtonBackground);
    description = findViewById(R.id.description);
    unselectedRadioButtonFont = getResources().getFont(R.font.telenor_light);
    selectedRadioButtonFont = getResources().getFont(R.font.telenor_regular);
    yearlyPlansSelected = true;
    monthlyPlans = findViewById(R.id.monthly_plans);
    monthlyPlans.setTypeface(unselectedRadioButtonFont);
    // The index is kept across a period switch, so a monthly MIDDLE selection becomes the yearly
    // MIDDLE plan. maybeResetSelectedItemIndex clears it when that plan is active, and this
    // happens before updateView redraws.
    monthlyPlans.setOnClickListener(ignored -> { yearlyPlansSelected = false; maybeResetSelectedItemIndex(); updateView(); });
    yearlyPlans = findViewById(R.id.yearly_plans);
    monthlyPlans.setTypeface(selectedRadioButtonFont);
    yearlyPlans.setOnClickListener(ignored -> { yearlyPlansSelected = true; maybeResetSelectedItemIndex(); updateView(); });

    bigItem = findViewById(R.id.big_subscription_item);
    middleItem = findViewById(R.id.middle_subscription_item);
    smallItem = findViewById(R.id.small_subscription_item);

    // One listener serves all three items and maps the tapped view to its index by comparing it
    // with the item fields.
    OnClickListener clicked = view -> {
      int itemIndex;
      if (view.equals(bigItem)) {
        itemIndex = BIG;
      } else if (view.equals(middleItem)) {
        itemIndex = MIDDLE;
      } else if (view.equals(smallItem)) {
        itemIndex = SMALL;
      } else {
        throw new RuntimeException("Unknown subscription item tapped!");
      }

      // Taps on an item whose plan is active are ignored. In post-login mode a tap always selects
      // the item; otherwise tapping the selected item again clears the selection, so with MIDDLE
      // selected a tap on middleItem gives NONE.
      Consumer<SubscriptionItemView> subscriptionViewClicked =
          subscriptionItemView -> {
            if (subscriptionItemView.isActive()) return;
        if (isPostlogin) {
          selectedItemIndex = itemIndex;
        } else {
          selectedItemIndex = (selectedItemIndex == itemIndex) ? NONE : itemIndex;
        }
          };

      switch (itemIndex) {
        case BIG: subscriptionViewClicked.accept(bigItem); break;
        case MIDDLE: subscriptionViewClicked.accept(middleItem); break;
        case SMALL: subscriptionViewClicked.accept(smallItem); break;
      }
      // The selected state is written to all three items so that at most one shows as selected.
      // The view is then redrawn and the delegate is told.
      bigItem.setSelected(selectedItemIndex == BIG);
      middleItem.setSelected(selectedItemIndex == MIDDLE);
      smallItem.setSelected(selectedItemIndex == SMALL);
      updateView();
      delegate.onItemSelected();
    };

    bigItem.setOnClickListener(clicked);
    middleItem.setOnClickListener(clicked);
    smallItem.setOnClickListener(clicked);

    selectedItemIndex = NONE;
  }

  public void setDelegate(ChooseSubscriptionDelegate delegate) {
    this.delegate = delegate;
  }

  /**
   * Restyles only when the mode actually changes. Post-login mode uses the bundled light and
   * regular fonts and 32 dp side margins; the other mode uses the platform default and bold fonts
   * and 20 dp margins. The radio fonts are only stored here and take effect at the next
   * updateView.
   */
  public void setMode(boolean isPostlogin) {
    if (this.isPostlogin != isPostlogin) {
      this.isPostlogin = isPostlogin;
      Typeface typeface = (isPostlogin) ? getResources().getFont(R.font.telenor_light) : Typeface.DEFAULT;
      Typeface boldTypeface = (isPostlogin) ? getResources().getFont(R.font.telenor_regular) : Typeface.DEFAULT_BOLD;
      progressFetching.setTypeface(typeface);
      progressError.setTypeface(typeface);
      unselectedRadioButtonFont = typeface;
      selectedRadioButtonFont = boldTypeface;
      bigItem.setMode(isPostlogin);
      middleItem.setMode(isPostlogin);
      smallItem.setMode(isPostlogin);
      // update margin
      int margin = ViewUtil.getPxFromDp(getContext(), isPostlogin ? 32 : 20);
      // The casts assume that the three items are children of a RelativeLayout.
      RelativeLayout.LayoutParams bigItemParams = (RelativeLayout.LayoutParams)bigItem.getLayoutParams();
      bigItemParams.setMarginStart(margin);
      bigItemParams.setMarginEnd(margin);
      RelativeLayout.LayoutParams middleItemParams = (RelativeLayout.LayoutParams)middleItem.getLayoutParams();
      middleItemParams.setMarginStart(margin);
      middleItemParams.setMarginEnd(margin);
      RelativeLayout.LayoutParams smallItemParams = (RelativeLayout.LayoutParams)smallItem.getLayoutParams();
      smallItemParams.setMarginStart(margin);
      smallItemParams.setMarginEnd(margin);
      helpMeChooseButton.setTypeface(typeface);
      description.setTypeface(typeface);
      startButton.setTypeface(typeface);
    }
  }

  /**
   * Works on a copy, so the caller's list is never changed. Null entries are dropped before
   * sorting. Period 0 plans go to the monthly list and period 1 plans to the yearly list; a plan
   * with any other period lands in neither list.
   */
  public void setSubscriptions(List<Subscription> subscriptions) {
    List<Subscription> list = new ArrayList<>(subscriptions);
    list.removeIf(Objects::isNull);
    list.sort(smallFirstOrdering);
    monthSubscriptions = list.stream().filter(s -> s.period == 0).collect(Collectors.toList());
    yearSubscriptions = list.stream().filter(s -> s.period == 1).collect(Collectors.toList());
    boolean hasActiveYearlySubscription = yearSubscriptions.stream().anyMatch(s -> s.isActive);
    boolean hasActiveMonthlySubscriiption = monthSubscriptions.stream().anyMatch(s -> s.isActive);
    // When an active plan exists, the view switches to its period and clears the selection, and
    // yearly wins if both periods have one. With no active plan, the current period and selection
    // are kept.
    if (hasActiveYearlySubscription) {
      yearlyPlansSelected = true;
      selectedItemIndex = NONE;
    } else if (hasActiveMonthlySubscriiption) {
      yearlyPlansSelected = false;
      selectedItemIndex = NONE;
    }

    // True when every plan in the list has the same trial text and none is null. Example: "1
    // month" three times gives true, while "1 month" and null gives false. An empty list gives a
    // distinct count of 0 and a noneMatch of true, so the result is true.
    Function<List<Subscription> , Boolean> sameTrials = subscriptions1 -> {
      return subscriptions1.stream().map(s -> s.trial).distinct().count() <= 1 &&
          subscriptions1.stream().map(s -> s.trial).noneMatch(Objects::isNull);
    };
    sameYearlyTrials = sameTrials.apply(yearSubscriptions);
    sameMonthlyTrials = sameTrials.apply(monthSubscriptions);
  }

  public boolean areYearlyPlansSelected() {
    return yearlyPlansSelected;
  }

  public boolean areSameYearlyTrials() {
    return sameYearlyTrials;
  }

  public boolean areSameMonthlyTrials() {
    return sameMonthlyTrials;
  }

  /**
   * Runs on the UI thread, so callers may be on any thread. The context is cast to Activity, so
   * the view must be hosted with an Activity context.
   */
  public void showLoading() {
    ((Activity)getContext()).runOnUiThread(() -> {
      ViewUtil.setVisible(subscriptionContainer, false);
      ViewUtil.setVisible(progressContainer, true);
      retryButton.setVisibility(View.GONE);
      progressError.setVisibility(View.GONE);
      progressSpinner.setVisibility(View.VISIBLE);
      progressFetching.setVisibility(View.VISIBLE);
    });
  }
  /**
   * Replaces the spinner and the fetching text with the error text and the retry button; retry
   * calls delegate.onRetryPressed.
   */
  public void showError() {
    ((Activity)getContext()).runOnUiThread(() -> {
      ViewUtil.setVisible(subscriptionContainer, false);
      ViewUtil.setVisible(progressContainer, true);
      ViewUtil.setVisible(progressSpinner, false);
      ViewUtil.setVisible(progressFetching, false);
      ViewUtil.setVisible(progressError, true);
      ViewUtil.setVisible(retryButton, true);
    });
  }

  /**
   * Calls updateView after the list becomes visible, so the items reflect the current
   * subscriptions and selection.
   */
  public void showSubscriptions() {
    ((Activity)getContext()).runOnUiThread(() -> {
      ViewUtil.setVisible(progressContainer, false);
      ViewUtil.setVisible(subscriptionContainer, true);
      updateView();
    });
  }

  /**
   * Reads the selected index from the list of the period that is shown, so switching periods
   * changes what this returns without a new tap.
   */
  @Nullable
  public Subscription getSelectedSubscription() {
    if (selectedItemIndex > NONE) {
      return yearlyPlansSelected ? yearSubscriptions.get(selectedItemIndex) : monthSubscriptions.get(selectedItemIndex);
    } else {
      return null;
    }
  }

  /**
   * Falls back to the trial text shared by the whole shown list, so a common trial can be shown
   * before any plan is picked. Returns null when nothing is selected and the trials differ.
   */
  @Nullable
  public String getTrialText() {
    Subscription selected = getSelectedSubscription();
    if (selected != null) {
      return selected.trial;
    } else if (yearlyPlansSelected && sameYearlyTrials) {
      return yearSubscriptions.get(0).trial;
    } else if (!yearlyPlansSelected && sameMonthlyTrials) {
      return monthSubscriptions.get(0).trial;
    } else {
      return null;
    }
  }

  public void enableStartButton(boolean enabled) {
    ViewUtil.setEnabled(startButton, enabled);
  }

  public void setBrowseOnlyMode(boolean isBrowseOnlyMode) {
    this.isBrowseOnlyMode = isBrowseOnlyMode;
    updateView();
  }

  /**
   * RadioButton.toggle only checks a button that is unchecked, so calling it on every redraw keeps
   * the chosen button checked. Items are filled only once the matching list has been set.
   */
  public void updateView() {
    if (yearlyPlansSelected) {
      yearlyPlans.toggle();
      yearlyPlans.setTypeface(selectedRadioButtonFont);
      monthlyPlans.setTypeface(unselectedRadioButtonFont);
      if (yearSubscriptions != null) {
        updateSubscriptionItem(bigItem, yearSubscriptions.get(BIG));
        updateSubscriptionItem(middleItem, yearSubscriptions.get(MIDDLE));
        updateSubscriptionItem(smallItem, yearSubscriptions.get(SMALL));
      }
    } else {
      monthlyPlans.toggle();
      monthlyPlans.setTypeface(selectedRadioButtonFont);
      yearlyPlans.setTypeface(unselectedRadioButtonFont);
      if (monthSubscriptions != null) {
        updateSubscriptionItem(bigItem, monthSubscriptions.get(BIG));
        updateSubscriptionItem(middleItem, monthSubscriptions.get(MIDDLE));
        updateSubscriptionItem(smallItem, monthSubscriptions.get(SMALL));
      }
    }

    // In browse-only mode the help button, the description and the start button are all hidden.
    ViewUtil.setVisible(helpMeChooseButton, !isBrowseOnlyMode);
    updateDescription();
    updateStartButton();
  }

  /**
   * Active plans cannot be selected because taps on them are ignored, so an index that now points
   * at an active plan after a period switch is cleared.
   */
  private void maybeResetSelectedItemIndex() {
    if (selectedItemIndex > -1) {
      Subscription current = getSelectedSubscription();
      if (current.isActive) {
        selectedItemIndex = NONE;
      }
    }
  }

  /**
   * Shows HTML text for the selected plan of the shown period, and hides the text when nothing is
   * selected.
   */
  private void updateDescription() {
    if (isBrowseOnlyMode) {
      ViewUtil.setVisible(description, false);
      return;
    }
    if (selectedItemIndex > NONE) {
      if (yearlyPlansSelected) {
        ViewUtil.setTextFromHtml(description, getDescription(yearSubscriptions.get(selectedItemIndex)));
      } else {
        ViewUtil.setTextFromHtml(description, getDescription(monthSubscriptions.get(selectedItemIndex)));
      }
      ViewUtil.setVisible(description, true);
    } else {
      ViewUtil.setVisible(description, false);
    }
  }

  /**
   * Converts micros to whole currency units, so 99000000 becomes 99.0. A non-empty trial sets the
   * trial flag, and period 1 is passed as the yearly flag.
   */
  private String getDescription(Subscription subscription) {
    return provider.getSubscriptionDescription(!Strings.isNullOrEmpty(subscription.trial),
        subscription.priceAmountMicros / 1000000f, subscription.currencyCode, subscription.period == 1);
  }

  /**
   * Background and title follow the selection: the active background with a title built from the
   * plan's trial text, or the inactive background with the proceed-to-pay text. Enabling the
   * button is handled separately by enableStartButton.
   */
  private void updateStartButton() {
    if (isBrowseOnlyMode) {
      ViewUtil.setVisible(startButton, false);
      return;
    }

    ViewUtil.setVisible(startButton, true);
    if (selectedItemIndex > NONE) {
      startButton.setBackground(activeButtonBackground);
      String trial = yearlyPlansSelected ? yearSubscriptions.get(selectedItemIndex).trial : monthSubscriptions.get(selectedItemIndex).trial;
      ViewUtil.setText(startButton, provider.getStartButtonTitle(trial));
    } else {
      startButton.setBackground(inactiveButtonBackground);
      ViewUtil.setText(startButton, CaptureStrings.getString("PostLogin_ChooseSubscription_ProceedToPay"));
    }
  }

  /**
   * Yearly prices are shown per month. Example: a yearly priceAmountMicros of 120000000 divided by
   * 12 is 10000000, which becomes 10.0 after dividing by one million. Monthly prices are shown as
   * they are.
   */
  private void updateSubscriptionItem(SubscriptionItemView itemView, Subscription subscription) {
    itemView.setStorageSpace(provider.getStorageSpaceString(subscription.gigaBytes));
    float amount = (subscription.period == 1) ? (subscription.priceAmountMicros / 12f) : subscription.priceAmountMicros;
    itemView.setAmount(provider.getAmountString(provider.getFormattedAmount(amount / 1000000f), subscription.currencyCode, false));
    itemView.setActive(subscription.isActive);
  }
}
