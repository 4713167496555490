package capture.app.util;

import android.app.Activity;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
import androidx.core.app.NavUtils;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import capture.app.App;
import capture.app.R;
import capture.app.toolbar.ToolbarFragment;
import capture.app.transition.CanRipple;
import capture.lib.logger.Logger;

/**
 * Navigation-related UI utility methods.
 *
 */
public class NavigationUtil {
  /**
   * Initializes the given activity with standard Capture toolbar layout.
   *
   * @param activity the activity to set the toolbar layout on
   * @param title the toolbar caption
   * @param fragment the main content fragment that is contained underneath the toolbar
   */
  public static void initWithToolbarLayout(FragmentActivity activity, String title, Fragment fragment,
      boolean hasStartIcon) {
    // Builds a toolbar fragment without a back stack entry, so this sets up the activity's root
    // screen.
    ToolbarFragment tb = ToolbarFragment.newInstance(title, false, hasStartIcon, false);
    handleTransitionAndTransaction(activity, tb, fragment);
  }

  private static void handleTransitionAndTransaction(FragmentActivity activity, ToolbarFragment tb,
      Fragment fragment) {
    TransitionInflater inflater = TransitionInflater.from(activity);
    // The exit transition is set before the transaction so it is in place when the toolbar is
    // later replaced by a drill-down.
    Transition exitTransition = inflater.inflateTransition(R.transition.toolbar_drill_exit);
    tb.setExitTransition(exitTransition);

    // The content view must exist before the transaction, because the replace calls target
    // containers in that layout.
    activity.setContentView(R.layout.activity_toolbar_content);
    // Both fragments share one tag, so findFragmentByTag on it returns only one of them.
    activity.getSupportFragmentManager()
        .beginTransaction()
        .replace(R.id.container_content, fragment, "ToolbarFragment")
        .replace(R.id.container_toolbar, tb, "ToolbarFragment")
        .commit();
  }

  /**
   * Configures the back button found on the start of the toolbar with the default arrow icon and a backPressed action.
   */
  public static void configureUpNavigation(FragmentActivity activity, View toolbarView, String contentDesc) {
    configureUpNavigation(activity, toolbarView, R.id.toolbar_button_start, R.id.toolbar_icon_start,
        R.drawable.material_arrow_start, contentDesc);
  }

  /**
   * Configures a customizable startButton with a backPressed action.
   */
  public static void configureUpNavigation(FragmentActivity activity, View toolbarView,
      int startButtonId, int startIconId, @DrawableRes int startButtonIconId,
      String contentDesc) {
    configureUpNavigation(activity, toolbarView, startButtonId,
        startIconId, startButtonIconId, contentDesc, v -> activity.onBackPressed());
  }

  /**
   * Configures a customizable startButton with a specified onClickListener.
   */
  public static void configureUpNavigation(FragmentActivity activity, View toolbarView,
      int startButtonId, int startIconId, @DrawableRes int startButtonIconId,
      String contentDesc,
      View.OnClickListener onClickListener) {
    ImageView upbutton = (ImageView) toolbarView.findViewById(startIconId);
    upbutton.setImageDrawable(ViewUtil.getDrawable(activity, startButtonIconId));
    upbutton.setContentDescription(contentDesc);
    toolbarView.findViewById(startButtonId).setOnClickListener(onClickListener);
  }

  /**
   * Configures the back button found on the start of the toolbar with the given icon and an up navigation action.
   */
  public static void configureUpNavigation(Fragment frag, View view, @DrawableRes int startButtonIconId,
      String contentDesc) {
    // Up navigation is tried first; when the activity has no parent to navigate to, this falls
    // back to a back press.
    configureUpNavigation(frag.getActivity(), view, R.id.toolbar_button_start, R.id.toolbar_icon_start,
        startButtonIconId, contentDesc, v -> {
      // Enable the ripple on this fragment's enter transition before navigating up.
      Object apply = frag.getEnterTransition();
      // Set before navigating so the ripple plays when this fragment's enter transition runs
      // again.
      if (apply instanceof CanRipple) {
        ((CanRipple) apply).setDoRipple(true);
      }
      if (!frag.getActivity().onNavigateUp()) {
        frag.getActivity().onBackPressed();
      }
    });
  }

  /**
   * Adds fragment to the container, replacing all existing fragments. The backstack is configured with the previous
   * fragment.
   */
  public static void settingsDrillDown(FragmentActivity activity, ToolbarFragment tb,
      Fragment contentFragment) {

    FragmentManager fm = activity.getSupportFragmentManager();

    // Transitions must be set before commit so they apply to this transaction.
    configureEnterTransition(activity, tb, contentFragment);

    // Adding to the back stack lets a back press restore the previous content and toolbar
    // together.
    fm.beginTransaction()
        .replace(R.id.container_content, contentFragment)
        .replace(R.id.container_toolbar, tb)
        .addToBackStack(null)
        .commit();
  }

  /**
   * Configures the enter transition to the toolbar and the content
   */
  public static void configureEnterTransition(Context context, ToolbarFragment tb, Fragment contentFragment) {
    TransitionInflater inflater = TransitionInflater.from(context);

    contentFragment.setEnterTransition(inflater.inflateTransition(R.transition.content_drill_enter));

    Transition foreground = inflater.inflateTransition(R.transition.toolbar_drill_enter);
    // Targets the transposed id from the toolbar fragment, not the raw resource id, so the
    // transition finds that fragment's view.
    foreground.addTarget(tb.getTransposedId(R.id.toolbar_foreground));

    tb.setEnterTransition(foreground);
  }

  public static void configureEnterTransition(Context context, Fragment contentFragment) {
    TransitionInflater inflater = TransitionInflater.from(context);
    contentFragment.setEnterTransition(inflater.inflateTransition(R.transition.content_drill_enter));
  }

  /**
   * Configures what action is performed if button on end of toolbar is pressed
   */
  public static void setOnEndClickListener(FragmentActivity activity, View.OnClickListener onClickListener) {
    activity.findViewById(R.id.toolbar_button_end).setOnClickListener(onClickListener);
  }

  /**
   * Configures what action is performed if button on start of toolbar is pressed
   */
  public static void setOnUpClickListener(FragmentActivity activity, View.OnClickListener onClickListener) {
    activity.findViewById(R.id.toolbar_button_start).setOnClickListener(onClickListener);
  }

  public static void openUrlFromResource(FragmentActivity activity, @StringRes int urlStringResId) {
    openUri(activity, Uri.parse(activity.getResources().getString(urlStringResId)));
  }

  public static void openUri(FragmentActivity activity, Uri uri) {
    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    // Started from the Application context, which has no task of its own, so
    // FLAG_ACTIVITY_NEW_TASK is required.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    activity.getApplication().startActivity(intent);
  }

  /**
   * Shows the fragment as an overlay which will remain visible across activities until popped off the backstack.
   *
   * @param fm the FragmentManager
   * @param overlayFragment the fragment to show as an overlay
   * @param tag A string tag which should identify the fragment type, and be unique for any fragment. Used to prevent
   * the same overlay being added multiple times.
   */
  public static void showOverlayFragment(FragmentManager fm, Fragment overlayFragment, String tag) {
    // An existing fragment with this tag makes the call a no-op, so repeated calls add the overlay
    // once.
    if (fm.findFragmentByTag(tag) != null) {
      return;
    }
    fm.beginTransaction()
        .setReorderingAllowed(true)
        .add(R.id.container_overlay, overlayFragment, tag)
        .addToBackStack(null)
        .commit();
  }

  /**
   * Performs up navigation as specified by activity. Builds and processes upIntent along with intent processor, before
   * either starting new activities with built UP task stack, or invoking navigateUpTo(upIntent.)
   *
   * @param activity The activity in which the UP navigation should occur.
   * @param upIntentProcessor instance of IntentProcessor, used to add extras to upIntent before usage.
   */
  public static void navigateUpOrRecreateParentTask(Activity activity, IntentProcessor upIntentProcessor) {
    // A null activity or one with no declared parent ends here with a warning and no navigation.
    Intent upIntent = activity == null ? null : NavUtils.getParentActivityIntent(activity);
    if (upIntent == null) {
      Logger.warning("upIntent is null!");
      return;
    }
    // Extras are added before the decision below so both the rebuilt stack and navigateUpTo get
    // the processed intent.
    upIntentProcessor.handle(upIntent);
    if (shouldUpRecreateTask(activity, upIntent)) {
      TaskStackBuilder.create(activity)
          .addNextIntentWithParentStack(upIntent)
          .startActivities();
    } else {
      NavUtils.navigateUpTo(activity, upIntent);
    }
  }

  /**
   * Special case for Huawei devices: the parent task is recreated whenever the activity was started with an action
   * other than ACTION_MAIN. Other devices use NavUtils.
   *
   * @return true if new parent task should be created, false otherwise
   */
  private static boolean shouldUpRecreateTask(Activity activity, Intent upIntent) {
    // On this manufacturer any launch with a non-null action other than ACTION_MAIN rebuilds the
    // parent task; a null action does not.
    if (App.getServiceProvider(activity).getPlatformDelegate().getManufacturer().equals("HUAWEI")) {
      String action = activity.getIntent().getAction();
      return action != null && !action.equals(Intent.ACTION_MAIN);
    }
    return NavUtils.shouldUpRecreateTask(activity, upIntent);
  }
}
