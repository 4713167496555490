/*
 * Static helpers for Android views and windows. They cover ARGB channel math and colour blending,
 * status-bar flags and screen sizes, padding and margins, the soft keyboard, and dp/px conversion.
 * The conversion helpers fall back to a neutral value when the Context is unusable. The text,
 * image and visibility setters ignore a null view and skip work when the value is unchanged. A
 * click listener defers its action and drops repeat clicks while one is pending. Share helpers
 * push an overlay fragment onto the back stack. The only shared mutable state is the lazily
 * created placeholder bitmap.
 */
package capture.app.util;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.DimenRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatDrawableManager;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import capture.app.R;
import capture.lib.logger.Logger;
import capture.lib.media.Image;
import capture.lib.util.MathUtil;
import capture.lib.util.serialize.SerializableRunnable;

import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.xml.sax.XMLReader;

public class ViewUtil {
  private static final String TAG = "ViewUtil";
  private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
  /**
   * Created on the first null image passed to setImageOrPlaceholder, then reused by every later
   * call, so all empty image views show the same 10x10 RGB_565 bitmap.
   */
  private static Bitmap placeholder;

  /**
   * Each channel is blended on its own, then repacked by shifting and OR-ing without masking, so
   * MathUtil.interpolate must return values within 0..255 or they spill into the neighbouring
   * channel.
   */
  @ColorInt
  public static int interpolateColor(float ratio, @ColorInt int c1, @ColorInt int c2) {
    int alpha = MathUtil.interpolate(ratio, getAlpha(c1), getAlpha(c2));
    int red   = MathUtil.interpolate(ratio, getRed(c1), getRed(c2));
    int green = MathUtil.interpolate(ratio, getGreen(c1), getGreen(c2));
    int blue  = MathUtil.interpolate(ratio, getBlue(c1), getBlue(c2));
    return alpha<<24 | red<<16 | green<<8 | blue;
  }

  /**
   * Only FLAG_FULLSCREEN decides the answer; FLAG_FORCE_NOT_FULLSCREEN is not consulted.
   */
  public static boolean getStatusBarVisible(@NonNull FragmentActivity activity) {
    Window win = activity.getWindow();
    int flags = win.getAttributes().flags;
    return (flags&WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0;
  }

  public static void setStatusBarColor(@NonNull FragmentActivity activity, @ColorInt int color) {
    activity.getWindow().setStatusBarColor(color);
  }

  /**
   * The flags are read once. Showing acts only when FORCE_NOT_FULLSCREEN is not yet set, and
   * hiding acts only when FULLSCREEN is not yet set. Each branch sets one of the two flags and
   * clears the other, so the window never holds both after a change.
   */
  public static void setStatusBarVisible(@NonNull FragmentActivity activity, boolean visible) {
    Window win = activity.getWindow();
    int flags = win.getAttributes().flags;
    if (visible && (flags&WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN) == 0) {
      win.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
      win.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
    else if (!visible && (flags&WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0) {
      win.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
      win.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    }
  }

  /**
   * getIdentifier returns 0 when the platform dimen is not found, and the app's own
   * statusbar_height dimen is then used instead.
   */
  public static int getStatusBarHeight(Context context) {
    Resources resources = context.getResources();
    int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
    return resourceId > 0 ? resources.getDimensionPixelSize(resourceId)
                          : resources.getDimensionPixelSize(R.dimen.statusbar_height);
  }

  /**
   * The bar size is the gap between the real display and the app-usable area, with the width gap
   * checked first. For example, real 2400x1080 and usable 2270x1080 give (130, 1080), a side bar.
   * Real 1080x2400 and usable 1080x2280 give (1080, 120). No gap gives (0, 0).
   */
  public static @NonNull Point getNavigationBarSize(@NonNull Context context) {
    Point appUsableSize = getAppUsableScreenSize(context);
    Point realScreenSize = getRealScreenSize(context);

    if (appUsableSize.x < realScreenSize.x) {
      return new Point(realScreenSize.x - appUsableSize.x, appUsableSize.y);
    }

    if (appUsableSize.y < realScreenSize.y) {
      return new Point(appUsableSize.x, realScreenSize.y - appUsableSize.y);
    }

    return new Point();
  }

  /**
   * Returns 0 for a null view or when no root insets are available, such as before the view is
   * attached.
   */
  public static int getBottomSafeAreaInset(@Nullable View window) {
    if (window == null) {
      return 0;
    }
    WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(window);
    if (insets == null) {
      return 0;
    }
    return insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom;
  }

  /**
   * getSize reports the area available to the app without system decorations, unlike getRealSize
   * below, which reports the whole display.
   */
  public static @NonNull Point getAppUsableScreenSize(@NonNull Context context) {
    WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();
    Point size = new Point();
    display.getSize(size);
    return size;
  }

  public static @NonNull Point getRealScreenSize(@NonNull Context context) {
    WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();
    Point size = new Point();
    display.getRealSize(size);
    return size;
  }

	/**
	 * Skipping an unchanged value avoids the layout request that setPadding triggers. The same
	 * holds for the bottom and end variants.
	 */
	public static void setTopPadding(View view, int padding) {
		if (view != null && view.getPaddingTop() != padding) {
	    view.setPadding(view.getPaddingLeft(), padding,
	                    view.getPaddingRight(), view.getPaddingBottom());
		}
	}

	public static void setBottomPadding(View view, int padding) {
		if (view != null && view.getPaddingBottom() != padding) {
			view.setPadding(view.getPaddingLeft(), view.getPaddingTop(),
                      view.getPaddingRight(), padding);
		}
	}

  /**
   * Only views whose layout params carry margins are touched; any other view is silently left
   * alone. setLayoutParams is needed so the parent lays out again with the new margin.
   */
  public static void setBottomMargin(View view, int bottomMargin) {
    if (view != null) {
      ViewGroup.LayoutParams params = view.getLayoutParams();
      if (params instanceof ViewGroup.MarginLayoutParams) {
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)params;
        if (mlp.bottomMargin != bottomMargin) {
          mlp.bottomMargin = bottomMargin;
          view.setLayoutParams(mlp);
        }
      }
    }
  }

	/**
	 * Relative padding is used, so "end" means the right side in LTR layouts and the left side in
	 * RTL layouts.
	 */
	public static void setEndPadding(View view, int padding) {
	  if (view != null && view.getPaddingEnd() != padding) {
	    view.setPaddingRelative(view.getPaddingStart(), view.getPaddingTop(),
	                            padding,                view.getPaddingBottom());
    }
  }

  public static void hideKeyboardFrom(@NonNull View view) {
    InputMethodManager imm = (InputMethodManager)view.getContext().getSystemService(
        Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
  }

  /**
   * The view only supplies a Context. The call toggles the keyboard for the whole window rather
   * than targeting this view, so if the keyboard is already showing, this may hide it.
   */
  public static void showKeyboard(@NonNull View view) {
		InputMethodManager imm = (InputMethodManager)view.getContext().getSystemService(
																			Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

  /**
   * When no focusable view lies in that direction, focus stays where it is.
   */
  public static void passOnFocus(@NonNull View view, int direction) {
    view = view.focusSearch(direction);
    if (view != null) {
      view.requestFocus(direction);
    }
  }

  public static boolean isRtl(Context context) {
    return context.getResources().getConfiguration().getLayoutDirection() ==
            View.LAYOUT_DIRECTION_RTL;
  }

  public static int generateViewId() {
	  return View.generateViewId();
  }

  /**
   * Returns 0 when the context cannot supply resources. getDimensionPixelSize rounds the value,
   * while getPxOffset below truncates it.
   */
  public static int getPxSize(Context context, @DimenRes int id) {
    if (unusableForResources(context)) {
      return 0;
    }
    return context.getResources().getDimensionPixelSize(id);
  }

  public static int getPxOffset(Context context, @DimenRes int id) {
    if (unusableForResources(context)) {
      return 0;
    }
    return context.getResources().getDimensionPixelOffset(id);
  }

  @SuppressLint("ResourceType")
  public static int getPxFromDp(Context context, int dp) {
    if (unusableForResources(context)) {
      return dp;
    }
    return (int)(dp * context.getResources().getDisplayMetrics().density);
  }

  @SuppressLint("ResourceType")
  public static float getDpFromPx(Context context, int px) {
    if (unusableForResources(context)) {
      return px;
    }
    return ((float)px) / context.getResources().getDisplayMetrics().density;
  }

  /**
   * Straight-line distance between the first two pointers; pointers at (0,0) and (3,4) give 5.
   * With fewer than two pointers the result is 0.
   */
  public static float distance(MotionEvent event) {
    if (event.getPointerCount() >= 2) {
      float x = event.getX(0) - event.getX(1);
      float y = event.getY(0) - event.getY(1);
      return (float)Math.sqrt((x * x) + (y * y));
    }
    return 0;
  }

  /**
   * Logs the problem through Logger instead of throwing, so each caller can return its fallback
   * value.
   */
  private static boolean unusableForResources(Context context) {
    if (context == null) {
      Logger.exception(new NullPointerException("Context was null"),
                       "Calling ViewUtil with null context!");
      return true;
    }
    if (context.getResources() == null) {
      Logger.exception(new NullPointerException("Resources was null"),
                       "Calling ViewUtil with a context whose resources is null!");
      return true;
    }
    return false;
  }

  /**
   * Unlike most setters here, a null view is not checked.
   */
  public static void setPadding(View view, int padding) {
	  view.setPadding(padding, padding, padding, padding);
  }

  /**
   * horiz is applied to left and right, and vert to top and bottom. Views without margin params
   * are ignored.
   */
  public static void setMargins(View view, int horiz, int vert) {
	  ViewGroup.LayoutParams params = view.getLayoutParams();
	  if (params instanceof ViewGroup.MarginLayoutParams) {
	  	ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)params;
		  mlp.setMargins(horiz, vert, horiz, vert);
	  	view.setLayoutParams(params);
	  }
  }

  public static void setMargins(View view, int margins) {
	  setMargins(view, margins, margins);
  }

	/**
	 * Sums getTop of the view and of each ancestor until the stopper is reached. The starting
	 * view's own top is included and the stopper's is not. For example, a view at top 10 inside a
	 * parent at top 40 that sits directly in the stopper gives 50.
	 */
	public static int getRelativeTop(View view, View stopper) {
		int relativeTop = 0;
		do {
			relativeTop += view.getTop();
			view = (View)view.getParent();
		} while (view != null && view != stopper);
		return relativeTop;
	}

	/**
	 * ObjectAnimator finds setElevation by the property name and runs a 50 ms animation from the
	 * current elevation to the converted pixel value.
	 */
	public static void animateToElevationInDp(View view, int dpElevation) {
		ObjectAnimator.ofFloat(view, "Elevation", getPxFromDp(view.getContext(), dpElevation))
                  .setDuration(50)
                  .start();
	}

  public static void setElevationInDp(View view, int dpElevation) {
	  view.setElevation(getPxFromDp(view.getContext(), dpElevation));
  }

  /**
   * With a null outline provider no shadow is cast, so the elevation only changes drawing order.
   */
  public static void setInvisibleElevationInDp(View view, int dpElevation) {
  	view.setOutlineProvider(null);
	  view.setElevation(getPxFromDp(view.getContext(), dpElevation));
  }

  /**
   * The image's native object must be a Bitmap, otherwise the cast throws. A null image clears the
   * view.
   */
  public static void setImage(@Nullable ImageView view, @Nullable Image image) {
    if (view == null) return;
    if (image == null) {
      view.setImageBitmap(null);
    } else {
      view.setImageBitmap((Bitmap)image.getNativeObject());
    }
  }

  public static void setImageOrPlaceholder(@Nullable ImageView view, @Nullable Image image) {
    if (view == null) return;
    if (image == null) {
      if (placeholder == null) placeholder = Bitmap.createBitmap(10, 10, Bitmap.Config.RGB_565);
      view.setImageBitmap(placeholder);
    } else {
      view.setImageBitmap((Bitmap)image.getNativeObject());
    }
  }

  /**
   * Returns true only when the text was applied. The comparison uses the plain string, so a change
   * in spans alone counts as unchanged. A null text never equals the current text, so it is always
   * applied and reported as a change.
   */
  public static boolean setText(@Nullable TextView view, String text) {
    if (view == null) return false;
    CharSequence currentText = view.getText();
    if (currentText != null && currentText.toString().equals(text)) return false;
    view.setText(text);
    return true;
  }

  /**
   * Picks an overload by type. Spanned text is already styled and bypasses HTML parsing, null
   * clears the view, and any other sequence is parsed as an HTML string.
   */
  public static void setTextFromHtml(@Nullable TextView view, CharSequence text) {
    if (view == null) return;
    if (text instanceof Spanned) {
      setTextFromHtml(view, (Spanned)text);
    } else if (text == null) {
      setText(view, null);
    } else {
      setTextFromHtml(view, text.toString());
    }
  }

  /**
   * Seeding Random with the string's hashCode makes the same string always give the same colour.
   * The hue spans 0..360, the saturation 0.3..0.9 and the lightness 0.3..0.8. A null or empty
   * string gives black.
   */
  @ColorInt
  public static int getColorFromString(@Nullable String text) {
    if (text == null || text.isEmpty()) return Color.BLACK;
    Random random = new Random(text.hashCode());
    return ColorUtils.HSLToColor(new float[] {
      random.nextFloat() * 360f,
      random.nextFloat() * 0.6f + 0.3f,
      random.nextFloat() * 0.5f + 0.3f});
  }

  public static Drawable getSelectableItemBackgroundDrawable(Context context, boolean borderless) {
    int style = borderless ? android.R.attr.selectableItemBackgroundBorderless
                           : android.R.attr.selectableItemBackground;
    // The theme attribute is resolved through a one-element TypedArray, which is recycled once the
    // drawable has been taken out.
    TypedArray array = context.obtainStyledAttributes(new int[] {style});
    Drawable drawable = array.getDrawable(0);
    array.recycle();
    return drawable;
  }

  /**
   * A disabled view is also dimmed to 30% opacity.
   */
  public static void setEnabled(View view, boolean enabled) {
    if (view == null) return;
    view.setEnabled(enabled);
    view.setAlpha(enabled ? 1f : 0.3f);
  }

  /**
   * True when any of the three flags lets the content draw under the status bar. A missing window
   * gives false.
   */
  public static boolean doesActivityRequireStatusbarPadding(
      @NonNull Activity activity) {
    Window win = activity.getWindow();
    if (win == null) return false;
    int flags = win.getAttributes().flags;
    // Layout spans the whole screen
    if ((flags&WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN) != 0)
      return true;
    // Translucent status bar
    if ((flags&WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0)
      return true;
    // Window draws the system bar backgrounds itself
    return (flags&WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS) != 0;
  }

  /**
   * Color.parseColor throws IllegalArgumentException for an unknown format, and that case returns
   * the default, as null does.
   */
  public static int parseColor(String colorString, int defaultColor) {
    try {
      if (colorString == null) return defaultColor;
      return Color.parseColor(colorString);
    } catch (IllegalArgumentException e) {
      return defaultColor;
    }
  }

  public static void setTextColor(@Nullable TextView view, String colorString) {
    if (view == null) return;
    // Passing the current colour as the default means an invalid string leaves the colour
    // unchanged.
    view.setTextColor(parseColor(colorString, view.getCurrentTextColor()));
  }

  public static void setFontSize(@Nullable TextView view, float sp) {
    if (view == null) return;
    // The single-argument setTextSize treats the value as sp.
    view.setTextSize(sp);
  }

  public static void setTextAlignment(@Nullable TextView view, int converted) {
    if (view == null) return;
    view.setTextAlignment(converted);
  }

  public static void setScaleType(@Nullable ImageView view, ImageView.ScaleType scaleType) {
    if (view == null) return;
    view.setScaleType(scaleType);
  }

  public static void setImageResource(@Nullable ImageView view, @DrawableRes int resId) {
    if (view == null) return;
    view.setImageResource(resId);
  }

  /**
   * Starts or stops the animation only when its running state differs from the one requested.
   * Drawables of any other type are ignored.
   */
  public static void toggleAnimatedDrawable(Drawable drawable, boolean toggled) {
    if (drawable instanceof AnimatedVectorDrawable) {
      AnimatedVectorDrawable animation = (AnimatedVectorDrawable)drawable;
      if (animation.isRunning() != toggled) {
        if (toggled) animation.start();
        else         animation.stop();
      }
    } else if (drawable instanceof AnimationDrawable) {
      AnimationDrawable animation = (AnimationDrawable)drawable;
      if (animation.isRunning() != toggled) {
        if (toggled) animation.start();
        else         animation.stop();
      }
    }
  }

  /**
   * A null html clears the text unconditionally. Otherwise the result is applied only when its
   * plain string differs from the current one.
   */
  public static void setTextFromHtml(@Nullable TextView textView, @Nullable String html) {
    if (textView == null) return;
    CharSequence currentText = textView.getText();
    if (html == null) {
      textView.setText(null);
    } else {
      // The newlines become <br> because HTML parsing folds raw newlines into spaces; "a\nb"
      // therefore still renders on two lines.
      CharSequence newText = Html.fromHtml(html.replace("\n", "<br>"), Html.FROM_HTML_MODE_LEGACY);
      // Trailing line breaks produced by parsing, such as those after a closing block tag, are cut
      // one at a time. The result is copied into a SpannableStringBuilder once so it can be edited
      // while its spans are kept.
      while (newText != null && newText.length() > 0 && newText.charAt(newText.length() - 1) == '\n') {
        if (!(newText instanceof SpannableStringBuilder)) {
          newText = new SpannableStringBuilder(newText);
        }
        ((SpannableStringBuilder) newText).delete(newText.length() - 1, newText.length());
      }
      if (currentText == null || !currentText.toString().equals(newText.toString())) {
        textView.setText(newText);
      }
    }
  }

  /**
   * Neither argument is null-checked. Only the plain string is compared, so a change in styling
   * alone is not applied.
   */
  public static boolean setTextFromHtml(TextView view, Spanned text) {
    CharSequence currentText = view.getText();
    if (currentText != null && currentText.toString().equals(text.toString())) return false;
    view.setText(text);
    return true;
  }

  /**
   * Only a count of exactly 1 takes the singular string, which is not formatted. Any other count,
   * 0 included, is formatted into the plural string. Unchanged text is skipped through setText.
   */
  public static void setPluralText(TextView view, int count, int oneRsc, int manyRsc) {
    Context context = view.getContext();
    setText(view, count == 1 ? context.getString(oneRsc)
                             : context.getString(manyRsc, count));
  }

  /**
   * AppCompatDrawableManager is restricted API, which the lint suppression covers. Loading through
   * it lets vector resources work as well.
   */
  @SuppressLint("RestrictedApi")
  public static Drawable getDrawable(@NonNull Context context, @DrawableRes int drawableRes) {
    return AppCompatDrawableManager.get().getDrawable(context, drawableRes);
  }

  /**
   * getResourceId returns the -1 default when the attribute is absent, and null is then returned.
   * SRC_ATOP replaces the colour of drawn pixels while keeping their transparency.
   */
  public static Drawable getPossibleVectorWithTint(Context context, TypedArray attrs, int attribute, @ColorInt int tint) {
    @DrawableRes int res = attrs.getResourceId(attribute, -1);
    if (res < 0) return null;
    Drawable drawable = getDrawable(context, res);
    drawable.setColorFilter(tint, PorterDuff.Mode.SRC_ATOP);
    return drawable;
  }

  public static boolean isVisible(@Nullable View view) {
    if (view == null) return false;
    return view.getVisibility() == View.VISIBLE;
  }

  /**
   * Hiding uses GONE, so the view also gives up its layout space. An unchanged state is skipped.
   */
  public static void setVisible(@Nullable View view, boolean val) {
    if (view == null) return;
    int visibility = val ? View.VISIBLE : View.GONE;
    if (view.getVisibility() == visibility) return;
    view.setVisibility(visibility);
  }

  /**
   * Removing the view and re-adding it at index 0 makes it draw first, behind its siblings. A view
   * without a parent is left alone.
   */
  public static void sendViewToBack(View view) {
    ViewGroup parent = (ViewGroup)view.getParent();
    if (parent != null) {
      parent.removeView(view);
      parent.addView(view, 0);
    }
  }

  @FunctionalInterface
  public interface DelayedClickAction {
    void onDelayedClick(final View view);
  }

  /**
   * Uses a default delay of 250 ms.
   */
  public static View.OnClickListener delayed(@NonNull DelayedClickAction action) {
    return new DelayedClickListener(250, action);
  }

  public static View.OnClickListener delayed(long ms, @NonNull DelayedClickAction action) {
    return new DelayedClickListener(ms, action);
  }

  /**
   * One instance serves as both the click listener and the Runnable posted to the view. A non-null
   * delayedClickView marks a pending action, so every click before it runs is dropped, including
   * clicks on other views sharing this listener.
   */
  private static final class DelayedClickListener implements View.OnClickListener, Runnable {

    private final long delayMillis;
    private final DelayedClickAction delayed;
    private View delayedClickView;

    DelayedClickListener(long delayMillis, @NonNull DelayedClickAction delayed) {
      this.delayMillis = delayMillis;
      this.delayed = delayed;
    }

    @Override
    public final void onClick(View v) {
      if (delayedClickView == null) {
        delayedClickView = v;
        v.postDelayed(this, delayMillis);
      }
    }

    @Override
    public final void run() {
      delayed.onDelayedClick(delayedClickView);
      // Cleared only after the action runs, so the next click is accepted only after the previous
      // one has fired.
      delayedClickView = null;
    }
  }

  /**
   * A null id array is sent as an empty one. The cancel callback goes into the Bundle as a
   * Serializable. The overlay is added over container_overlay and put on the back stack, so Back
   * removes it. requireFragmentManager throws if the calling fragment is not attached.
   */
  public static void shareFilesByIds(long[] fileIdsToShare,
                                     @NonNull Fragment fragment,
                                     boolean doShareAsAttachments,
                                     @Nullable SerializableRunnable onCancel) {
    Fragment frag = new ShareMediaFragment();
    Bundle args = new Bundle();
    args.putLongArray("fileIdsToShare", fileIdsToShare == null ? new long[]{} : fileIdsToShare);
    args.putBoolean("doShareAsAttachments", doShareAsAttachments);
    args.putSerializable("onCancelKey", onCancel);
    frag.setArguments(args);
    fragment.requireFragmentManager().beginTransaction()
                  .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                  .add(R.id.container_overlay, frag)
                  .addToBackStack("ShareMediaFragment")
                  .commit();
  }

  /**
   * Opens the same overlay with the same transaction, but the arguments carry only the album id.
   */
  public static void shareAlbum(long albumIdToShare, @NonNull Fragment fragment) {
    Fragment frag = new ShareMediaFragment();
    Bundle args = new Bundle();
    args.putLong("albumIdToShare", albumIdToShare);
    frag.setArguments(args);
    fragment.requireFragmentManager().beginTransaction()
                  .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                  .add(R.id.container_overlay, frag)
                  .addToBackStack("ShareMediaFragment")
                  .commit();
  }

  /**
   * The unsigned shift plus mask pulls out one byte. For example, 0x80FF4000 gives alpha 0x80, red
   * 0xFF, green 0x40 and blue 0x00.
   */
  public static int getAlpha(@ColorInt int color) { return (color >>> 24) & 0xFF; }
  public static int getRed(@ColorInt int color)   { return (color >>> 16) & 0xFF; }
  public static int getGreen(@ColorInt int color) { return (color >>> 8) & 0xFF; }
  public static int getBlue(@ColorInt int color)  { return (color) & 0xFF; }

  /**
   * The HTML parser calls this handler for tags it does not handle itself. Each opening li starts
   * a new line with a tab and a bullet, and a closing ul ends the list with a line break.
   */
  private static class UlTagHandler implements Html.TagHandler {
    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
      if (tag.equals("ul") && !opening) output.append("\n");
      if (tag.equals("li") && opening) output.append("\n\t•");
    }
  }
}
