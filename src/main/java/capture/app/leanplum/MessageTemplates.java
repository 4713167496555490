/*
 * Registers four Leanplum in-app message templates and renders each one as an Android dialog over
 * the current activity. `register` resolves four theme colors into static fields, then defines
 * each action with editable argument defaults built by `Args`. Each action callback queues a show
 * method to run once an activity is active. Every show method inflates a layout, wraps it in
 * `MessageDialog`, fills its views from the `ActionContext` through shared bind helpers, and shows
 * it. `register` must run before any message is displayed, because the show methods read the color
 * fields it sets as fallback text colors.
 */
package capture.app.leanplum;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.content.ContextCompat;

import capture.app.App;
import capture.app.R;
import capture.app.util.TextWatcherAdapter;
import capture.app.util.ViewUtil;
import capture.lib.logger.Logger;

import com.leanplum.ActionArgs;
import com.leanplum.ActionContext;
import com.leanplum.Leanplum;
import com.leanplum.LeanplumActivityHelper;
import com.leanplum.callbacks.ActionCallback;

import java.io.InputStream;

/**
 * Define Leanplum message templates available to use.
 */
public class MessageTemplates {

  /**
   * Static fallback colors shared by every dialog. They are zero until `register` assigns them,
   * and the show and bind methods use them whenever a color argument is absent from the action or
   * still holds the placeholder.
   */
  private static int primaryTextColor;
  private static int secondaryTextColor;
  private static int hintTextColor;
  private static int activeTextColor;

  /**
   * Template names passed to `Leanplum.defineAction`; each one identifies a template and its
   * callback.
   */
  private static final String MESSAGE = "Customizable message";
  private static final String IMPORTANT = "Important message";
  private static final String FEEDBACK = "Feedback prompt";
  private static final String RATING = "Rating prompt";

  /**
   * Colors are resolved before any template is defined, so they are already set by the time a
   * queued callback can render a dialog.
   */
  public static void register(Context context) {
    primaryTextColor = ContextCompat.getColor(context, R.color.TextPrimary);
    secondaryTextColor = ContextCompat.getColor(context, R.color.TextSecondary);
    hintTextColor = ContextCompat.getColor(context, R.color.TextHint);
    activeTextColor = ContextCompat.getColor(context, R.color.CaptureBlue500);

    defineCustomizableMessageAction(context);
    defineImportantMessageAction(context);
    defineRating(context);
    defineFeedback(context);
  }

  private static void defineCustomizableMessageAction(Context context) {
    // The argument list passed here supplies both the editable keys and their default values; the
    // show method later reads the same keys back from the `ActionContext`.
    Leanplum.defineAction(
        MESSAGE,
        3,
        new Args().withGraphic().withHeader().withDescription().withCTA1().withCTA2(),
        new ActionCallback() {
          @Override
          public boolean onResponse(ActionContext actionContext) {
            // Rendering is deferred until an activity is active, because the dialog is built on
            // `App.getApp(context).getCurrentActivity()`. Any exception thrown while building,
            // including a bad color string, is logged here and does not reach Leanplum. The
            // callback still reports the action as handled.
            LeanplumActivityHelper.queueActionUponActive(() -> {
              try {
                showMessageDialog(context, actionContext);
              } catch (Exception e) {
                Logger.exception(e, "Error showing leanplum message dialog");
              }
            });
            return true;
          }
        },
        null
    );
  }

  private static void defineImportantMessageAction(Context context) {
    // Uses `Args(false, false)`, so this template has no full-screen flag and no close-button
    // color. The keys are written as literals and must stay identical to the `Args` constants that
    // `showImportantMessageDialog` reads.
    Leanplum.defineAction(
        IMPORTANT,
        3,
        new Args(false, false)
            .withFile("Graphic.Image file", null)
            .with("Header.Text", "Message Header")
            .with("Header.Text color", "#AARRGGBB")
            .with("Header.Text size", 22)
            .with("Header.Bold", Boolean.TRUE)
            .with("Description.Text", "Message Description")
            .with("Description.Text color", "#AARRGGBB")
            .with("Description.Text size", 16)
            .with("Description.Bold", Boolean.FALSE)
            .withAction("CTA 1.Action", null)
            .with("CTA 1.Text", "Blue button")
            .with("CTA 1.Text color", "#AARRGGBB")
            .with("CTA 1.Text size", 18)
            .with("CTA 1.Bold", Boolean.TRUE)
            .withAction("CTA 2.Action", null)
            .with("CTA 2.Text", "White button")
            .with("CTA 2.Text color", "#AARRGGBB")
            .with("CTA 2.Text size", 18)
            .with("CTA 2.Bold", Boolean.TRUE),
        new ActionCallback() {
          @Override
          public boolean onResponse(ActionContext actionContext) {
            LeanplumActivityHelper.queueActionUponActive(() -> {
              try {
                showImportantMessageDialog(context, actionContext);
              } catch (Exception e) {
                Logger.exception(e, "Error showing leanplum important message dialog");
              }
            });
            return true;
          }
        },
        null
    );
  }

  private static void defineFeedback(Context context) {
    // The feedback prompt has a header, a text input and a Next button, with no graphic,
    // description or call-to-action buttons.
    Leanplum.defineAction(
        FEEDBACK,
        3,
        new Args()
            .withHeader()
            .withFeedback()
            .withNext(),
        new ActionCallback() {
          @Override
          public boolean onResponse(ActionContext actionContext) {
            LeanplumActivityHelper.queueActionUponActive(() -> {
              try {
                showFeedbackDialog(context, actionContext);
              } catch (Exception e) {
                Logger.exception(e, "Error showing leanplum feedback dialog");
              }
            });
            return true;
          }
        },
        null
    );
  }

  private static void defineRating(Context context) {
    // The rating prompt has a header, a radio-button scale and a Next button; the score decides
    // which of two actions runs.
    Leanplum.defineAction(
        RATING,
        3,
        new Args()
            .withHeader()
            .withRating()
            .withNext(),
        new ActionCallback() {
          @Override
          public boolean onResponse(ActionContext actionContext) {
            LeanplumActivityHelper.queueActionUponActive(() -> {
              try {
                showRatingDialog(context, actionContext);
              } catch (Exception e) {
                Logger.exception(e, "Error showing leanplum rating dialog");
              }
            });
            return true;
          }
        },
        null
    );
  }

  /**
   * Builder for template arguments; each `with...` call adds keys and their default values. The
   * key constants are shared with the show and bind methods, so a renamed key here must also be
   * renamed where it is read. A key not added here is absent from the context, and the
   * `...IfDefined` helpers then leave the layout's own styling in place.
   */
  private static class Args extends ActionArgs {

    private static final String GENERAL_FULL_SCREEN = "General.Full screen";
    private static final String GENERAL_BACKGROUND_COLOR = "General.Background color";
    private static final String GENERAL_BACKGROUND_IMAGE_FILE = "General.Background image file";
    private static final String GENERAL_CLOSE_COLOR = "General.Close button color";
    private static final String GENERAL_HORIZONTAL_BUTTONS = "General.Horizontal buttons";

    private static final String GRAPHIC_IMAGE_FILE = "Graphic.Image file";

    private static final String HEADER_TEXT = "Header.Text";
    private static final String HEADER_TEXT_COLOR = "Header.Text color";
    private static final String HEADER_TEXT_SIZE = "Header.Text size";
    private static final String HEADER_BOLD = "Header.Bold";

    private static final String DESCRIPTION_TEXT = "Description.Text";
    private static final String DESCRIPTION_TEXT_COLOR = "Description.Text color";
    private static final String DESCRIPTION_TEXT_SIZE = "Description.Text size";
    private static final String DESCRIPTION_BOLD = "Description.Bold";

    private static final String CTA_1_ACTION = "CTA 1.Action";
    private static final String CTA_1_TEXT = "CTA 1.Text";
    private static final String CTA_1_TEXT_COLOR = "CTA 1.Text color";
    private static final String CTA_1_TEXT_SIZE = "CTA 1.Text size";
    private static final String CTA_1_BOLD = "CTA 1.Bold";
    private static final String CTA_1_BUTTON_COLOR = "CTA 1.Button color";

    private static final String CTA_2_ACTION = "CTA 2.Action";
    private static final String CTA_2_TEXT = "CTA 2.Text";
    private static final String CTA_2_TEXT_COLOR = "CTA 2.Text color";
    private static final String CTA_2_TEXT_SIZE = "CTA 2.Text size";
    private static final String CTA_2_BOLD = "CTA 2.Bold";
    private static final String CTA_2_BUTTON_COLOR = "CTA 2.Button color";

    private static final String FEEDBACK_BACKGROUND_COLOR = "Feedback.Background color";
    private static final String FEEDBACK_HINT_TEXT = "Feedback.Hint Text";
    private static final String FEEDBACK_HINT_COLOR = "Feedback.Hint color";
    private static final String FEEDBACK_TEXT_COLOR = "Feedback.Text color";
    private static final String FEEDBACK_TEXT_SIZE = "Feedback.Text size";
    private static final String FEEDBACK_EVENT = "Feedback.Event name for tracking data";

    private static final String RATING_MIN_LABEL = "Rating.Label min";
    private static final String RATING_MAX_LABEL = "Rating.Label max";
    private static final String RATING_EVENT = "Rating.Event name for tracking results";
    private static final String RATING_LOWEST_ACCEPTABLE = "Rating.Lowest score qualifying as good";
    private static final String RATING_LOW_ACTION = "Rating.Action for low rating";
    private static final String RATING_HIGH_ACTION = "Rating.Action for high rating";
    private static final String RATING_TEXT_COLOR = "Rating.Text color";
    private static final String RATING_TEXT_SIZE = "Rating.Text size";

    private static final String NEXT_TEXT = "Next.Text";
    private static final String NEXT_TEXT_COLOR = "Next.Text color";
    private static final String NEXT_TEXT_SIZE = "Next.Text size";
    private static final String NEXT_BOLD = "Next.Bold";
    private static final String NEXT_BUTTON_COLOR = "Next.Button color";
    private static final String FEEDBACK_NEXT_ACTION = "Next.Action";

    /**
     * Default for every color argument. `getColor` treats this exact string as unset and returns
     * its fallback, so the default value is never parsed as a color.
     */
    private static final String COLOR_PLACEHOLDER = "#AARRGGBB";

    Args() {
      this(true, true);
    }

    /**
     * Background color and background image keys are added for every template. The close-button
     * color key is added only when `withCloseButton` is true, and `bindCloseButton` tints the
     * close icon only when that key exists. The full-screen key is added only when `fullScreen` is
     * true; when it is missing, `booleanNamed` on it is what the show methods use for the dialog
     * style.
     */
    Args(boolean fullScreen, boolean withCloseButton) {
      with(GENERAL_BACKGROUND_COLOR, COLOR_PLACEHOLDER);
      withFile(GENERAL_BACKGROUND_IMAGE_FILE, null);
      if (withCloseButton) {
        with(GENERAL_CLOSE_COLOR, COLOR_PLACEHOLDER);
      }
      if (fullScreen) {
        with(GENERAL_FULL_SCREEN, Boolean.TRUE);
      }
    }

    /**
     * Also adds the horizontal-buttons flag, defaulting to vertical, so only templates with a
     * second button expose that choice. `applyButtonOrientation` reads it in `showMessageDialog`.
     */
    private Args withCTA2() {
      with(GENERAL_HORIZONTAL_BUTTONS, Boolean.FALSE)
          .withAction(CTA_2_ACTION, null)
          .with(CTA_2_TEXT, "Second button")
          .with(CTA_2_TEXT_COLOR, COLOR_PLACEHOLDER)
          .with(CTA_2_TEXT_SIZE, 18)
          .with(CTA_2_BOLD, Boolean.TRUE)
          .with(CTA_2_BUTTON_COLOR, COLOR_PLACEHOLDER);
      return this;
    }

    /**
     * The action key is added with a null default. `bindCTA1` hides the button whenever that key
     * has no value and no callback is given.
     */
    private Args withCTA1() {
      withAction(CTA_1_ACTION, null)
          .with(CTA_1_TEXT, "First button")
          .with(CTA_1_TEXT_COLOR, COLOR_PLACEHOLDER)
          .with(CTA_1_TEXT_SIZE, 18)
          .with(CTA_1_BOLD, Boolean.TRUE)
          .with(CTA_1_BUTTON_COLOR, COLOR_PLACEHOLDER);
      return this;
    }

    private Args withDescription() {
      with(DESCRIPTION_TEXT, "Message Description")
          .with(DESCRIPTION_TEXT_COLOR, COLOR_PLACEHOLDER)
          .with(DESCRIPTION_TEXT_SIZE, 16)
          .with(DESCRIPTION_BOLD, Boolean.FALSE);
      return this;
    }

    /**
     * No default image, so `bindGraphic` hides the graphic unless a file is supplied.
     */
    private Args withGraphic() {
      withFile(GRAPHIC_IMAGE_FILE, null);
      return this;
    }

    private Args withHeader() {
      with(HEADER_TEXT, "Message Header")
          .with(HEADER_TEXT_COLOR, COLOR_PLACEHOLDER)
          .with(HEADER_TEXT_SIZE, 22)
          .with(HEADER_BOLD, Boolean.TRUE);
      return this;
    }

    /**
     * Also defines the Next action, which the feedback dialog's Next button runs after tracking
     * the typed text under the event name set here.
     */
    private Args withFeedback() {
      with(FEEDBACK_BACKGROUND_COLOR, COLOR_PLACEHOLDER)
          .with(FEEDBACK_HINT_TEXT, "Message Header")
          .with(FEEDBACK_HINT_COLOR, COLOR_PLACEHOLDER)
          .with(FEEDBACK_TEXT_COLOR, COLOR_PLACEHOLDER)
          .with(FEEDBACK_TEXT_SIZE, 16)
          .with(FEEDBACK_EVENT, "Feedback")
          .withAction(FEEDBACK_NEXT_ACTION, null);
      return this;
    }

    /**
     * Any score equal to or above the lowest-acceptable value counts as good. With the default of
     * 7, a choice of 6 runs the low-rating action and a choice of 7 runs the high-rating action.
     */
    private Args withRating() {
      with(RATING_MIN_LABEL, "Not at all likely")
          .with(RATING_MAX_LABEL, "Extremely likely")
          .with(RATING_EVENT, "NPS")
          .with(RATING_LOWEST_ACCEPTABLE, 7)
          .withAction(RATING_LOW_ACTION, null)
          .withAction(RATING_HIGH_ACTION, null)
          .with(RATING_TEXT_COLOR, COLOR_PLACEHOLDER)
          .with(RATING_TEXT_SIZE, 16);
      return this;
    }

    /**
     * Returns `ActionArgs` rather than `Args`, so no `Args`-specific builder method can follow it;
     * both callers put it last in the chain.
     */
    private ActionArgs withNext() {
      with(NEXT_TEXT, "Next")
          .with(NEXT_TEXT_COLOR, COLOR_PLACEHOLDER)
          .with(NEXT_TEXT_SIZE, 18)
          .with(NEXT_BOLD, Boolean.TRUE)
          .with(NEXT_BUTTON_COLOR, COLOR_PLACEHOLDER);
      return this;
    }
  }

  /**
   * The full-screen flag is read before the dialog is built, because `MessageDialog` picks its
   * layout mode in its constructor.
   */
  private static void showMessageDialog(Context context, ActionContext actionContext) {
    boolean isFullscreen = actionContext.booleanNamed(Args.GENERAL_FULL_SCREEN);

    Activity currentActivity = App.getApp(context).getCurrentActivity();
    LayoutInflater inflater = getLayoutInflater(context);
    View dialogView = inflater.inflate(R.layout.message_template, null, false);
    MessageDialog dialog = new MessageDialog(currentActivity, isFullscreen, dialogView);

    ImageView backgroundView = dialogView.findViewById(R.id.background);
    ImageView graphicView = dialogView.findViewById(R.id.graphic);
    TextView headerView = dialogView.findViewById(R.id.header_text);
    TextView descriptionView = dialogView.findViewById(R.id.description_text);
    TextView cta1View = dialogView.findViewById(R.id.cta_1);
    TextView cta2View = dialogView.findViewById(R.id.cta_2);

    bindCloseButton(actionContext, dialogView, dialog);
    bindBackground(actionContext, backgroundView);
    bindGraphic(actionContext, graphicView);
    // A default of -1 is the int form of 0xFFFFFFFF, which is opaque white. It applies only when
    // the color key exists but holds the placeholder or is empty.
    bindHeader(actionContext, headerView, -1);
    bindDescription(actionContext, descriptionView, -1);
    // No callback is passed, so each button's visibility depends only on whether its action
    // argument has a value.
    bindCTA1(actionContext, cta1View, null, dialog, activeTextColor);
    bindCTA2(actionContext, cta2View, null, dialog, primaryTextColor);

    // Orientation is applied after binding, so it works on whatever buttons the bind step left
    // visible.
    boolean buttonsHorizontal = actionContext.booleanNamed(Args.GENERAL_HORIZONTAL_BUTTONS);
    applyButtonOrientation(dialogView, buttonsHorizontal);
    dialog.show();
  }

  /**
   * This template is always laid out full screen, whatever its arguments say, and no close button
   * is bound.
   */
  private static void showImportantMessageDialog(Context context, ActionContext actionContext) {
    LayoutInflater inflater = getLayoutInflater(context);
    View dialogView = inflater.inflate(R.layout.message_template_important, null, false);
    Dialog dialog = new MessageDialog(App.getApp(context).getCurrentActivity(), true, dialogView);
    // Must follow construction, because the `MessageDialog` constructor sets cancelable to true.
    // In this code the dialog is dismissed only from the button click handlers.
    dialog.setCancelable(false);

    ImageView backgroundView = dialogView.findViewById(R.id.background);
    ImageView graphicView = dialogView.findViewById(R.id.graphic);
    TextView headerView = dialogView.findViewById(R.id.header_text);
    TextView descriptionView = dialogView.findViewById(R.id.description_text);
    TextView cta1View = dialogView.findViewById(R.id.cta_1);
    TextView cta2View = dialogView.findViewById(R.id.cta_2);

    bindBackground(actionContext, backgroundView);
    bindGraphic(actionContext, graphicView);
    bindHeader(actionContext, headerView, primaryTextColor);
    bindDescription(actionContext, descriptionView, secondaryTextColor);
    // White is the fallback text for the first button and primary text color for the second;
    // either applies only when the color key holds the placeholder.
    bindCTA1(actionContext, cta1View, null, dialog, Color.WHITE);
    bindCTA2(actionContext, cta2View, null, dialog, primaryTextColor);
    dialog.show();
  }

  private static void showFeedbackDialog(Context context, ActionContext actionContext) {
    boolean isFullscreen = actionContext.booleanNamed(Args.GENERAL_FULL_SCREEN);

    Activity currentActivity = App.getApp(context).getCurrentActivity();
    LayoutInflater inflater = getLayoutInflater(context);
    View dialogView = inflater.inflate(R.layout.message_template_feedback, null, false);
    MessageDialog dialog = new MessageDialog(currentActivity, isFullscreen, dialogView);

    bindCloseButton(actionContext, dialogView, dialog);
    ImageView backgroundView = dialogView.findViewById(R.id.background);
    bindBackground(actionContext, backgroundView);

    TextView headerView = dialogView.findViewById(R.id.header_text);
    bindHeader(actionContext, headerView, -1);

    // The configured Next text color, or the theme's active color when unset, together with a
    // half-alpha copy used while the button is disabled.
    int activeNextTextColor = getColor(actionContext, Args.NEXT_TEXT_COLOR, activeTextColor);
    int disabledNextTextColor = getDisabledColor(activeNextTextColor);

    Button nextButton = dialogView.findViewById(R.id.next);
    EditText textInput = dialogView.findViewById(R.id.text_input);
    setBackgroundColorIfDefined(actionContext, textInput, Args.FEEDBACK_BACKGROUND_COLOR);
    setTextColorIfDefined(actionContext, textInput, Args.FEEDBACK_TEXT_COLOR, secondaryTextColor);
    textInput.setTextSize(getFloat(actionContext, Args.FEEDBACK_TEXT_SIZE));
    textInput.setHint(actionContext.stringNamed(Args.FEEDBACK_HINT_TEXT));
    textInput.setHintTextColor(getColor(actionContext, Args.FEEDBACK_HINT_COLOR, hintTextColor));
    // Enables Next only while the input holds at least one character. Deleting all text disables
    // it again with dimmed alpha and the faded text color.
    textInput.addTextChangedListener(new TextWatcherAdapter() {
      @Override
      public void afterTextChanged(Editable editable) {
        boolean hasText = editable.length() > 0;
        nextButton.setEnabled(hasText);
        nextButton.setAlpha(hasText ? 1.0f : 0.5f); // Dim the button when disabled
        nextButton.setTextColor(
            hasText ? activeNextTextColor : disabledNextTextColor
        ); // Disable text color if necessary
      }
    });

    // Initial disabled styling matches the listener's empty branch; the listener does not fire
    // until the text first changes.
    nextButton.setEnabled(false);
    nextButton.setAlpha(0.5f);
    setBackgroundColorIfDefined(actionContext, nextButton, Args.NEXT_BUTTON_COLOR);
    nextButton.setTextColor(disabledNextTextColor);
    nextButton.setTextSize(getFloat(actionContext, Args.NEXT_TEXT_SIZE));
    nextButton.setText(actionContext.stringNamed(Args.NEXT_TEXT));
    nextButton.setTypeface(actionContext.booleanNamed(Args.NEXT_BOLD)
        ? Typeface.DEFAULT_BOLD
        : Typeface.DEFAULT);
    // Tracks the feedback event with value 0 and the typed text as info, then runs the Next
    // action, then dismisses. The action runs before dismissal, so it starts while the dialog is
    // still showing.
    nextButton.setOnClickListener(view -> {
      CharSequence text = textInput.getText();
      actionContext.trackMessageEvent(actionContext.stringNamed(Args.FEEDBACK_EVENT),
          0, text.toString(), null);
      actionContext.runActionNamed(Args.FEEDBACK_NEXT_ACTION);
      dialog.dismiss();
    });
    dialog.show();
  }

  private static void showRatingDialog(Context context, ActionContext actionContext) {
    // Same set-up as the feedback dialog, except that the input is a radio group whose selected
    // label becomes the tracked score.
    boolean isFullscreen = actionContext.booleanNamed(Args.GENERAL_FULL_SCREEN);

    Activity currentActivity = App.getApp(context).getCurrentActivity();
    LayoutInflater inflater = getLayoutInflater(context);
    View dialogView = inflater.inflate(R.layout.message_template_rating, null, false);
    MessageDialog dialog = new MessageDialog(currentActivity, isFullscreen, dialogView);

    bindCloseButton(actionContext, dialogView, dialog);

    ImageView backgroundView = dialogView.findViewById(R.id.background);
    bindBackground(actionContext, backgroundView);

    TextView headerView = dialogView.findViewById(R.id.header_text);
    bindHeader(actionContext, headerView, -1);

    TextView minLabel = dialogView.findViewById(R.id.min_label);
    minLabel.setText(actionContext.stringNamed(Args.RATING_MIN_LABEL));
    TextView maxLabel = dialogView.findViewById(R.id.max_label);
    maxLabel.setText(actionContext.stringNamed(Args.RATING_MAX_LABEL));

    // The two-argument overload falls back to white when the rating text color is unset. The same
    // color and size are shared by both labels and every radio button.
    int textColor = getColor(actionContext, Args.RATING_TEXT_COLOR);
    float textSize = getFloat(actionContext, Args.RATING_TEXT_SIZE);
    minLabel.setTextColor(textColor);
    minLabel.setTextSize(textSize);
    maxLabel.setTextColor(textColor);
    maxLabel.setTextSize(textSize);

    int activeNextTextColor = getColor(actionContext, Args.NEXT_TEXT_COLOR, activeTextColor);
    Button nextButton = dialogView.findViewById(R.id.next);
    RadioGroup radioGroup = dialogView.findViewById(R.id.rating_radio_group);
    // Only children that are `AppCompatRadioButton` are styled; any other child of the group keeps
    // its layout styling.
    for (int i = 0; i < radioGroup.getChildCount(); i++) {
      View child = radioGroup.getChildAt(i);
      if (child instanceof AppCompatRadioButton) {
        AppCompatRadioButton radioButton = (AppCompatRadioButton) child;
        radioButton.setTextColor(textColor);
        radioButton.setTextSize(textSize);
      }
    }
    // The first selection enables Next. Nothing here disables it again, so a later change of
    // selection keeps it enabled.
    radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
      nextButton.setEnabled(true);
      nextButton.setAlpha(1.0f); // Full opacity when one option is selected
      nextButton.setTextColor(activeNextTextColor); // Active color as it is enabled
    });

    nextButton.setEnabled(false);
    nextButton.setAlpha(0.5f);
    setBackgroundColorIfDefined(actionContext, nextButton, Args.NEXT_BUTTON_COLOR);
    nextButton.setTextColor(getDisabledColor(activeNextTextColor)); // Initially disabled color
    nextButton.setTextSize(getFloat(actionContext, Args.NEXT_TEXT_SIZE));
    nextButton.setText(actionContext.stringNamed(Args.NEXT_TEXT));
    nextButton.setTypeface(actionContext.booleanNamed(Args.NEXT_BOLD)
        ? Typeface.DEFAULT_BOLD
        : Typeface.DEFAULT);
    // Enabled only after a selection, so a radio button is always checked when this runs. The
    // score is tracked as the event value before branching; for example, a score of 5 with a
    // threshold of 7 tracks 5 and runs the low-rating action.
    nextButton.setOnClickListener(clickedView -> {
      int selectedRating = getValueOfChecked(radioGroup);
      float lowestPositiveRatingScore = actionContext.numberNamed(
          Args.RATING_LOWEST_ACCEPTABLE).floatValue();

      actionContext.track(actionContext.stringNamed(Args.RATING_EVENT), selectedRating, null);

      if (selectedRating < lowestPositiveRatingScore) {
        actionContext.runActionNamed(Args.RATING_LOW_ACTION);
      } else {
        actionContext.runActionNamed(Args.RATING_HIGH_ACTION);
      }
      dialog.dismiss();
    });
    dialog.show();
  }

  /**
   * Expects the close view to be a `ViewGroup` whose first child is the X image; the tint applies
   * only when the close-color key exists. The click cancels rather than dismisses, so any cancel
   * listener on the dialog also runs.
   */
  private static void bindCloseButton(ActionContext actionContext, View dialogView,
      MessageDialog dialog) {
    View closeView = dialogView.findViewById(R.id.close_button);
    if (actionContext.objectNamed(Args.GENERAL_CLOSE_COLOR) != null) {
      int color = getColor(actionContext, Args.GENERAL_CLOSE_COLOR);
      ImageView xImage = (ImageView) ((ViewGroup) closeView).getChildAt(0);
      xImage.setColorFilter(color);
    }
    closeView.setOnClickListener(view -> dialog.cancel());
  }

  /**
   * Layouts may omit the background view, hence the null check. The color is set as the view
   * background and the image as its bitmap content, so a partly transparent image shows the color
   * through it.
   */
  private static void bindBackground(ActionContext actionContext, ImageView backgroundView) {
    if (backgroundView != null) {
      setBackgroundColorIfDefined(actionContext, backgroundView, Args.GENERAL_BACKGROUND_COLOR);
      maybeApplyImage(actionContext, backgroundView, Args.GENERAL_BACKGROUND_IMAGE_FILE);
    }
  }

  /**
   * Keeps the red, green and blue channels and halves alpha with integer division. For example,
   * 0xFF2196F3 has alpha 255, which becomes 127, giving 0x7F2196F3.
   */
  private static int getDisabledColor(int enabledTextColor) {
    return Color.argb(Color.alpha(enabledTextColor) / 2,  // Half the original alpha
        Color.red(enabledTextColor),
        Color.green(enabledTextColor),
        Color.blue(enabledTextColor));
  }

  /**
   * The score comes from parsing the checked button's label, so every option in the rating layout
   * must be labelled with plain digits, or `parseInt` throws.
   */
  private static int getValueOfChecked(RadioGroup radioGroup) {
    int id = radioGroup.getCheckedRadioButtonId();
    RadioButton radioButton = radioGroup.findViewById(id);
    String textValue = radioButton.getText().toString();
    return Integer.parseInt(textValue);
  }

  /**
   * Horizontal mode shows the leading spacer and draws no dividers. Vertical mode hides the spacer
   * and puts dividers between stacked buttons. Layouts without a button container are left as they
   * are.
   */
  private static void applyButtonOrientation(View dialogView, boolean buttonsHorizontal) {
    LinearLayout buttonContainer = dialogView.findViewById(R.id.button_container);
    if (buttonContainer != null) {
      if (buttonsHorizontal) {
        buttonContainer.findViewById(R.id.startPadding).setVisibility(View.VISIBLE);
        buttonContainer.setOrientation(LinearLayout.HORIZONTAL);
        buttonContainer.setShowDividers(LinearLayout.SHOW_DIVIDER_NONE);
      } else {
        buttonContainer.findViewById(R.id.startPadding).setVisibility(View.GONE);
        buttonContainer.setOrientation(LinearLayout.VERTICAL);
        buttonContainer.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
      }
    }
  }

  /**
   * Returns true only when a stream exists and decoding and assignment did not throw. Callers use
   * false to hide the view; a failure is logged with the argument name.
   */
  private static boolean maybeApplyImage(ActionContext actionContext, ImageView imageView,
      String imageFieldName) {
    InputStream stream = actionContext.streamNamed(imageFieldName);
    if (stream != null) {
      // Have an image to set
      try {
        imageView.setImageBitmap(BitmapFactory.decodeStream(stream));
        return true;
      } catch (Exception e) {
        Logger.exception(e, "Leanplum: Error loading image: " + imageFieldName);
        return false;
      }
    }
    return false;
  }

  /**
   * The dialog window copies the host activity's full-screen state: the bitwise AND isolates
   * `FLAG_FULLSCREEN`, and only when it is set does the dialog use the full-screen translucent
   * theme.
   */
  private static int getTheme(Activity activity) {
    boolean isFullScreen = (activity.getWindow().getAttributes().flags
        & WindowManager.LayoutParams.FLAG_FULLSCREEN)
        == WindowManager.LayoutParams.FLAG_FULLSCREEN;
    if (isFullScreen) {
      return android.R.style.Theme_Translucent_NoTitleBar_Fullscreen;
    }
    return android.R.style.Theme_Translucent_NoTitleBar;
  }

  /**
   * Inflates with the current activity rather than the passed context, so the activity's theme
   * resolves the layout's attributes.
   */
  private static LayoutInflater getLayoutInflater(Context context) {
    Activity currentActivity = App.getApp(context).getCurrentActivity();
    return LayoutInflater.from(currentActivity);
  }

  /**
   * Unboxes the stored number, so the argument must have a numeric value; each size key has one
   * from its `Args` default.
   */
  private static float getFloat(ActionContext actionContext, String fieldName) {
    return actionContext.numberNamed(fieldName).floatValue();
  }

  private static int getColor(ActionContext actionContext, String fieldName) {
    return getColor(actionContext, fieldName, Color.WHITE);
  }

  /**
   * Null, empty and placeholder strings fall back to `defaultColor`; anything else goes through
   * `Color.parseColor`. For example, "#80FF0000" gives semi-transparent red, while a malformed
   * string throws `IllegalArgumentException`, which the action callback's catch then logs.
   */
  private static int getColor(ActionContext actionContext, String fieldName, int defaultColor) {
    String colorString = actionContext.stringNamed(fieldName);
    return (colorString != null && !colorString.isEmpty() && !colorString.equals(
        Args.COLOR_PLACEHOLDER)) ? Color.parseColor(colorString) : defaultColor;
  }

  /**
   * An image that is missing or fails to load removes the graphic from layout (`GONE`), so it
   * takes no space.
   */
  private static void bindGraphic(ActionContext actionContext, ImageView graphicView) {
    if (graphicView != null) {
      if (!maybeApplyImage(actionContext, graphicView, Args.GRAPHIC_IMAGE_FILE)) {
        graphicView.setVisibility(View.GONE); // Nothing set so probably should hide it
      }
    }
  }

  /**
   * Text color changes only when its key exists; size, text and bold are always applied from the
   * arguments.
   */
  private static void bindHeader(ActionContext actionContext, TextView headerView, int defaultTextColor) {
    if (headerView == null) {
      return;
    }
    setTextColorIfDefined(actionContext, headerView, Args.HEADER_TEXT_COLOR, defaultTextColor);

    float textSize = getFloat(actionContext, Args.HEADER_TEXT_SIZE);
    headerView.setTextSize(textSize);
    headerView.setText(actionContext.stringNamed(Args.HEADER_TEXT));
    headerView.setTypeface(actionContext.booleanNamed(Args.HEADER_BOLD)
        ? Typeface.DEFAULT_BOLD
        : Typeface.DEFAULT);
  }

  private static void bindDescription(ActionContext actionContext, TextView descriptionView,
      int defaultTextColor) {
    if (descriptionView == null) {
      return;
    }

    setTextColorIfDefined(actionContext, descriptionView, Args.DESCRIPTION_TEXT_COLOR,
        defaultTextColor);

    float textSize = getFloat(actionContext, Args.DESCRIPTION_TEXT_SIZE);
    descriptionView.setTextSize(textSize);
    descriptionView.setText(actionContext.stringNamed(Args.DESCRIPTION_TEXT));
    descriptionView.setTypeface(actionContext.booleanNamed(Args.DESCRIPTION_BOLD)
        ? Typeface.DEFAULT_BOLD
        : Typeface.DEFAULT);
  }

  /**
   * There are two fallback levels. If the key is absent, the layout's color is kept untouched. If
   * it is present but still "#AARRGGBB" or empty, `defaultTextColor` is used instead.
   */
  private static void setTextColorIfDefined(ActionContext actionContext, TextView textView,
      String color, int defaultTextColor) {
    if (actionContext.objectNamed(color) == null) {
      return;
    }

    int textColor = getColor(actionContext, color, defaultTextColor);
    textView.setTextColor(textColor);
  }

  /**
   * If the key is absent, the layout background stays. If it holds the placeholder, the background
   * becomes white through the two-argument `getColor`.
   */
  private static void setBackgroundColorIfDefined(ActionContext actionContext, View view, String color) {
    if (actionContext.objectNamed(color) == null) {
      return;
    }

    int backgroundColor = getColor(actionContext, color);
    view.setBackgroundColor(backgroundColor);
  }

  /**
   * The button is hidden only when both the action argument and the callback are missing. On
   * click, the action runs first, then the callback, then the dialog is dismissed, so the callback
   * still runs while the dialog is showing.
   */
  private static void bindCTA1(ActionContext actionContext, TextView cta, Runnable callback,
      Dialog dialog, int defaultTextColor) {
    if (cta == null) {
      return;
    }

    // Button will only be visible if defined
    if (actionContext.objectNamed(Args.CTA_1_ACTION) == null && callback == null) {
      cta.setVisibility(View.GONE);
    } else {
      setBackgroundColorIfDefined(actionContext, cta, Args.CTA_1_BUTTON_COLOR);
      setTextColorIfDefined(actionContext, cta, Args.CTA_1_TEXT_COLOR, defaultTextColor);
      float textSize = getFloat(actionContext, Args.CTA_1_TEXT_SIZE);
      cta.setTextSize(textSize);
      cta.setText(actionContext.stringNamed(Args.CTA_1_TEXT));
      cta.setTypeface(actionContext.booleanNamed(Args.CTA_1_BOLD)
          ? Typeface.DEFAULT_BOLD
          : Typeface.DEFAULT);
      cta.setOnClickListener(view -> {
        actionContext.runActionNamed(Args.CTA_1_ACTION);
        if (callback != null) {
          callback.run();
        }
        dialog.dismiss();
      });
    }
  }

  /**
   * Mirrors `bindCTA1` but uses the second button's keys, so changes to one binder usually need
   * the same change in the other.
   */
  private static void bindCTA2(
      ActionContext actionContext, TextView cta, Runnable callback, Dialog dialog, int defaultTextColor) {
    if (cta == null) {
      return;
    }

    // Button will only be visible if defined
    if (actionContext.objectNamed(Args.CTA_2_ACTION) == null && callback == null) {
      cta.setVisibility(View.GONE);
    } else {
      setBackgroundColorIfDefined(actionContext, cta, Args.CTA_2_BUTTON_COLOR);
      setTextColorIfDefined(actionContext, cta, Args.CTA_2_TEXT_COLOR, defaultTextColor);

      float textSize = getFloat(actionContext, Args.CTA_2_TEXT_SIZE);
      cta.setTextSize(textSize);
      cta.setText(actionContext.stringNamed(Args.CTA_2_TEXT));
      cta.setTypeface(actionContext.booleanNamed(Args.CTA_2_BOLD)
          ? Typeface.DEFAULT_BOLD
          : Typeface.DEFAULT);
      cta.setOnClickListener(view -> {
        actionContext.runActionNamed(Args.CTA_2_ACTION);
        if (callback != null) {
          callback.run();
        }
        dialog.dismiss();
      });
    }
  }

  /**
   * Dialog window for every template, with two layouts: edge to edge when full screen, or a
   * centered card over a dimmed backdrop.
   */
  private static class MessageDialog extends Dialog {

    MessageDialog(Activity activity, boolean isFullscreen, View dialogView) {
      // The theme comes from the host activity's window flags through `getTheme`, not from the
      // template's full-screen argument.
      super(activity, getTheme(activity));

      if (isFullscreen) {
        dialogView.setLayoutParams(
            new ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        setContentView(dialogView, dialogView.getLayoutParams());
      } else {
        // Card-style dialog: centered with margins over a dimmed backdrop.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(MATCH_PARENT,
            WRAP_CONTENT, Gravity.CENTER);
        // The 24dp margin is converted to pixels for the screen density and applied on all four
        // sides of the card.
        int padding = ViewUtil.getPxFromDp(activity, 24);
        params.setMargins(padding, padding, padding, padding);

        dialogView.setLayoutParams(params);
        ViewUtil.setElevationInDp(dialogView, 12);

        // The full-size container supplies the dimmed backdrop behind the card and hosts it with
        // the centered layout params set above.
        FrameLayout container = new FrameLayout(activity);
        container.setBackgroundColor(ContextCompat.getColor(activity, R.color.Transparent40));
        container.setLayoutParams(new ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        container.addView(dialogView, dialogView.getLayoutParams());

        setContentView(container, container.getLayoutParams());
      }
      // Back-press and the close button can dismiss by default; `showImportantMessageDialog` turns
      // this off after construction.
      setCancelable(true);
      getWindow().setWindowAnimations(R.style.DialogTheme);
    }
  }
}
