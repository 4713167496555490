/*
 * Shows alert, text-input, error, bottom-sheet menu, radio-menu and progress dialogs in the
 * current activity, and reports choices through AsyncResult values or callbacks. Each method first
 * resolves an activity through getActivity. When there is none, or it is finishing, the dialog is
 * skipped with a warning and a false, null or no-op result. Bottom sheets and progress dialogs are
 * wrapped in MenuImpl, which joins showingMenus on creation and leaves it when Android reports the
 * dismissal, so dismiss and isShowing act on those still registered. Alert and error dialogs are
 * never registered there.
 */
package capture.app.libimpl;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.text.Editable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import capture.app.App;
import capture.app.R;
import capture.app.util.DialogUtils;
import capture.app.util.ExpandedBottomSheetDialog;
import capture.app.util.InAppReviewHelper;
import capture.app.util.TextWatcherAdapter;
import capture.app.util.ViewUtil;
import capture.lib.CaptureStrings;
import capture.lib.DialogDisplayer;
import capture.lib.logger.Logger;
import capture.lib.util.ExceptionUtil;
import capture.lib.util.MiscUtil;
import capture.lib.util.async.AsyncResult;
import capture.lib.util.async.CancellationToken;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;

/**
 * Dialogs go into the constructor's context when it is an Activity; otherwise they go into
 * whatever activity the App reports as current at call time.
 */
class AndroidDialogDisplayer
    implements DialogDisplayer
{
    /**
     * Returned for a progress dialog skipped for want of an activity: there is nothing to dismiss.
     */
    private static final Menu NOT_SHOWN = new Menu()
    {
        @Override
        public void dismiss()
        {
        }

        @Override
        public boolean isShowing()
        {
            // Reports false so a caller polling the handle treats the skipped dialog as already
            // gone.
            return false;
        }
    };

    /**
     * Either an Activity used directly or any context from which App.getApp finds the current
     * activity; the menus also read item heights and paddings from its resources.
     */
    private final Context context;
    /**
     * Holds the open menus and progress dialogs. MenuImpl adds itself on construction and removes
     * itself in onDismiss. It is reassigned by dismiss rather than cleared, so it is not final.
     */
    private ArrayList<Menu> showingMenus = new ArrayList<>(1);

    AndroidDialogDisplayer(Context context)
    {
        this.context = context;
    }

    @Override
    public void dismiss()
    {
        // Closes every registered dialog with no completion callback.
        dismiss(null);
    }

    /**
     * Asks each registered dialog to dismiss and then runs doneCallback on the calling thread
     * straight away. DialogUtils.dismissDelayed decides when each dialog actually closes, so
     * doneCallback is not tied to that moment.
     */
    public void dismiss(Runnable doneCallback)
    {
        ArrayList<Menu> menus = showingMenus;
        showingMenus = new ArrayList<>(1); // Replace array list to avoid concurrent modifications during iteration.
        for (Menu menu : menus)
        {
            menu.dismiss();
        }

        // TODO finish doneCallback after last dialog has been dismissed by Android.
        if (doneCallback != null)
        {
            doneCallback.run();
        }
    }

    @Override
    public AsyncResult<Boolean> showDialog(String title, String message, Button buttons, String okButtonLabel, String cancelButtonLabel, Runnable okClicked)
    {
        // Same as the full overload with no cancel callback.
        return showDialog(title, message, buttons, okButtonLabel, cancelButtonLabel, okClicked, null);
    }

    @Override
    public AsyncResult<Boolean> showDialog(
            String title,
            String message,
            Button buttons,
            String okButtonLabel,
            String cancelButtonLabel,
            Runnable okClicked,
            Runnable cancelClicked)
    {
        // With no live activity the result is settled to false, the same value a cancel gives.
        final Activity activity = getActivity();
        if (activity == null || activity.isFinishing())
        {
            Logger.warning("No current activity to show dialog in.");
            return AsyncResult.of(false);
        }

        // Only the builder is prepared here; create and show happen on the UI thread below.
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (title != null && !title.isEmpty())
        {
            builder.setTitle(title);
        }
        if (message != null && !message.isEmpty())
        {
            builder.setMessage(message);
        }

        final AsyncResult<Boolean> dialogResult = new AsyncResult<>();

        // Ok, OkCancel and DeleteCancel get a positive button. Its default label is the delete
        // string only for DeleteCancel; for example, DeleteCancel with a null okButtonLabel shows
        // Generic_Delete, while OkCancel shows Generic_Ok.
        if (buttons == Button.Ok || buttons == Button.OkCancel || buttons == Button.DeleteCancel)
        {
            if (okButtonLabel == null)
            {
                okButtonLabel = CaptureStrings.getString(buttons == Button.DeleteCancel ? "Generic_Delete" : "Generic_Ok");
            }

            // okClicked runs before the result is set to true, so its effects are in place when
            // waiters resume.
            builder.setPositiveButton(okButtonLabel, (dialog, which) ->
            {
                if (okClicked != null)
                {
                    okClicked.run();
                }
                dialogResult.trySetValue(true);
            });
        }

        // Any layout with a cancel-type button also lets back or an outside tap close the dialog,
        // which the cancel listener maps to false. With Button.Ok alone the dialog is made
        // non-cancelable, so the positive button is the only way out.
        if (buttons == Button.OkCancel || buttons == Button.Cancel || buttons == Button.DeleteCancel)
        {
            if (cancelButtonLabel == null)
            {
                cancelButtonLabel = CaptureStrings.getString("Generic_Cancel");
            }

            builder.setNegativeButton(cancelButtonLabel, (dialog, which) ->
            {
                if (cancelClicked != null)
                {
                    cancelClicked.run();
                }
                dialogResult.trySetValue(false);
            });

            builder.setOnCancelListener(v -> dialogResult.trySetValue(false));
        }
        else
        {
            builder.setCancelable(false);
        }

        // On the main thread the dialog shows at once. Otherwise it is posted, and the activity is
        // checked again because it can start finishing between the two checks.
        if (Looper.myLooper() == Looper.getMainLooper())
        {
            builder.create().show();
        }
        else
        {
            activity.runOnUiThread(() ->
            {
                if (activity.isFinishing())
                {
                    return;
                }

                AlertDialog dialog = builder.create();
                dialog.show();
            });
        }

        // Returned before any button is pressed; it becomes true for the positive button and false
        // for the negative button or a cancel.
        return dialogResult;
    }

    @Override
    public AsyncResult<String> showTextInputDialog(final String title, final String message, final String hint, final boolean cannotBeEmpty)
    {
        // With no activity the result is null, the same value Cancel gives.
        final Activity activity = getActivity();
        if (activity == null || activity.isFinishing())
        {
            Logger.warning("No current activity to show dialog in.");
            return AsyncResult.of(null);
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        if (message != null && !message.isEmpty())
        {
            builder.setMessage(message);
        }

        // The EditText is wrapped in a FrameLayout padded 16dp left and right before it becomes
        // the dialog's view.
        final FrameLayout frameLayout = new FrameLayout(activity);
        final int padding = ViewUtil.getPxFromDp(activity, 16);
        frameLayout.setPadding(padding, 0, padding, 0);
        final EditText editText = new EditText(activity);
        editText.setContentDescription("dialog_text_input");
        editText.setHint(hint);
        frameLayout.addView(editText);
        builder.setView(frameLayout);

        final AsyncResult<String> result = new AsyncResult<>();

        // When text is required, back and outside taps are disabled, so the user leaves only
        // through the buttons; Cancel still yields null.
        builder.setCancelable(!cannotBeEmpty);
        builder.setOnCancelListener(dialog -> result.setValue(null));

        builder.setPositiveButton(CaptureStrings.getString("Generic_Ok"), (dialog, which) ->
        {
            String text = String.valueOf(editText.getText());
            // An empty required input sets no value here; the positive button is also kept
            // disabled below until text exists.
            if (cannotBeEmpty && text.length() <= 0)
            {
                return;
            }
            result.setValue(text);
        });
        builder.setNegativeButton(CaptureStrings.getString("Generic_Cancel"), (dialog, which) -> result.setValue(null));

        if (Looper.myLooper() == Looper.getMainLooper())
        {
            // The positive button is fetched only after show, since AlertDialog creates its
            // buttons then.
            AlertDialog dialog = builder.create();
            dialog.show();
            if (cannotBeEmpty)
            {
                final android.widget.Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                // Starts disabled because the field starts empty. The watcher re-enables it for
                // any non-empty text; for example, typing one character enables it and deleting
                // that character disables it again.
                button.setEnabled(false);
                editText.addTextChangedListener(new TextWatcherAdapter()
                {
                    @Override
                    public void afterTextChanged(Editable s)
                    {
                        button.setEnabled(s.length() > 0);
                    }
                });
            }
        }
        else
        {
            // Same steps as the main-thread branch, except that a finishing activity settles the
            // result to null so the caller is not left waiting.
            activity.runOnUiThread(() ->
            {
                if (activity.isFinishing())
                {
                    result.setValue(null);
                    return;
                }

                AlertDialog dialog = builder.create();
                dialog.show();
                if (cannotBeEmpty)
                {
                    final android.widget.Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    button.setEnabled(false);
                    editText.addTextChangedListener(new TextWatcherAdapter()
                    {
                        @Override
                        public void afterTextChanged(Editable s)
                        {
                            button.setEnabled(s.length() > 0);
                        }
                    });
                }
            });
        }

        return result;
    }

    /**
     * The App's current activity may be null, so every caller that needs an activity checks for
     * null and isFinishing.
     */
    private Activity getActivity()
    {
        if (context instanceof Activity)
        {
            return (Activity)context;
        }
        else
        {
            final App app = App.getApp(context);
            return app.getCurrentActivity();
        }
    }

    @Override
    public void showErrorDialog(long errorId, Throwable exception, Runnable okClicked)
    {
        // Title and message both come from the exception through ExceptionUtil.
        final String errorTitle = ExceptionUtil.getErrorTitle(exception);
        final String errorMessage = ExceptionUtil.getErrorMessage(exception);
        showErrorDialog(errorTitle, errorId, errorMessage, okClicked);
    }

    @Override
    public void showErrorDialog(long errorId, String errorMessage, Runnable okClicked)
    {
        // With only a message, the title is the generic unexpected-error string.
        final String errorTitle = CaptureStrings.getString("Error_Unexpected");
        showErrorDialog(errorTitle, errorId, errorMessage, okClicked);
    }

    /**
     * Builds the user-facing text from the id and message, then goes through runOnUiThread, which
     * runs at once when already on the UI thread. With no live activity nothing is shown and
     * okClicked never runs.
     */
    private void showErrorDialog(String errorTitle, long errorId, String errorMessage, Runnable okClicked)
    {
        final String userErrorMessage = ExceptionUtil.getUserErrorMessage(errorId, errorMessage);
        final Activity activity = getActivity();
        if (activity != null && !activity.isFinishing())
        {
            activity.runOnUiThread(() ->
            {
                if (activity.isFinishing())
                {
                    return;
                }
                // This uses the framework AlertDialog rather than the AppCompat one used above. It
                // is not registered, so dismiss() on this class does not close it.
                new android.app.AlertDialog.Builder(activity)
                        .setTitle(errorTitle)
                        .setMessage(userErrorMessage)
                        .setPositiveButton(R.string.Generic_Ok, (dialog, which) ->
                        {
                            if (okClicked != null)
                            {
                                okClicked.run();
                            }
                        })
                        .show();
            });
        }
    }

    /**
     * True while any registered menu or progress dialog reports showing. A delayed progress dialog
     * still in its wait counts as not showing.
     */
    public boolean isShowing()
    {
        for (Menu menu : showingMenus)
        {
            if (menu.isShowing())
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public final void showMenu(String title, MenuItem.Handler handler, MenuItem... items)
    {
        showMenu(title, handler, null, items);
    }

    @Override
    public final void showMenu(String title, MenuItem.Handler handler, Runnable onCancel, MenuItem... items)
    {
        // Like the alert dialogs, the sheet is skipped with no live activity, and that counts as
        // a cancel.
        final Activity activity = getActivity();
        if (activity == null || activity.isFinishing())
        {
            Logger.warning("No current activity to show menu in.");
            if (onCancel != null)
            {
                onCancel.run();
            }
            return;
        }
        final BottomSheetDialog dialog = new ExpandedBottomSheetDialog(activity, R.style.BlueRippleAppBottomSheet);
        final LinearLayout menu = getMenuContainerView(dialog.getContext(), title);
        // MenuImpl registers the sheet and runs onCancel when it is dismissed, unless a row click
        // has cleared dismissIsCancel first.
        final MenuImpl impl = new MenuImpl(dialog, onCancel);

        ArrayList<View> deferredViews = new ArrayList<>();

        for (final MenuItem item : items)
        {
            // Null items and items with option flag 4 are left out entirely.
            if (item == null || MiscUtil.hasFlag(item.options, 4))
            {
                continue;
            }

            final Context context = menu.getContext();
            TextView view = new TextView(context);
            // Row height and padding come from this.context's resources, while colours and
            // drawables use the sheet's themed context.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewUtil.getPxSize(this.context,
                R.dimen.bottom_sheet_item_height));
            view.setLayoutParams(params);
            // Option flag 1 colours both text and icon red and sends the row to deferredViews.
            boolean isRed = MiscUtil.hasFlag(item.options, 1);
            @ColorInt int textColor = ContextCompat.getColor(context, isRed ? R.color.CaptureRed : R.color.TextPrimary);
            if (item.icon != null)
            {
                setIcon(view, item.icon, textColor);
            }
            view.setText(item.label);
            view.setTextColor(textColor);
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            view.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            view.setBackground(ContextCompat.getDrawable(context, R.drawable.rounded_rect_ripple));
            int padding = ViewUtil.getPxOffset(this.context, R.dimen.rounded_rect_ripple_padding);
            view.setPadding(padding, 0, padding, 0);

            // With option flag 2 the row is drawn disabled and gets no click listener, so it can
            // never be chosen.
            if (MiscUtil.hasFlag(item.options, 2))
            {
                ViewUtil.setEnabled(view, false);
            }
            else
            {
                view.setOnClickListener(v ->
                {
                    // Clearing dismissIsCancel first stops onDismiss from running onCancel for a
                    // real choice. The handler runs after the dismiss request, and any exception
                    // it throws is logged rather than escaping the click.
                    impl.setDismissIsCancel(false);
                    DialogUtils.dismissDelayed(dialog);

                    try
                    {
                        handler.onChoice(item.id);
                    }
                    catch (Exception e)
                    {
                        Logger.exception(e, "Failed to call menu callback:");
                    }
                });
            }

            // The view id matches the item id that handler.onChoice receives, and automationId
            // becomes the content description.
            view.setId(item.id);
            view.setContentDescription(item.automationId);

            if (isRed)
            {
                deferredViews.add(view); // Ensure any red views are added at the bottom of the menu.
            }
            else
            {
                menu.addView(view);
            }
        }

        // Red rows are appended after all others and keep their relative order; for example, items
        // A (red), B, C (red) render as B, A, C.
        for(View view : deferredViews)
        {
            menu.addView(view);
        }

        dialog.setContentView(menu);
        dialog.show();
    }

    /**
     * Tints the icon with the row's text colour and places it at the start of the row. A null
     * drawable leaves the row without an icon.
     */
    private static void setIcon(TextView view, int icon, @ColorInt int tint)
    {
        Context context = view.getContext();
        Drawable drawable = ContextCompat.getDrawable(context, getResId(icon));
        if (drawable == null)
        {
            return;
        }

        DrawableCompat.setTint(drawable, tint);
        view.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        view.setCompoundDrawablePadding(ViewUtil.getPxFromDp(context, 16));
    }

    /**
     * Any id outside 1 to 30 throws IllegalArgumentException, which propagates out of showMenu
     * through setIcon.
     */
    private static @DrawableRes int getResId(int icon)
    {
        // Maps menu icon ids to drawable resources.
        switch (icon)
        {
            case 1: return R.drawable.cptr_trash;
            case 2: return R.drawable.material_file_download;
            case 3: return R.drawable.material_add;
            case 4: return R.drawable.material_camera;
            case 5: return R.drawable.cptr_select;
            case 6: return R.drawable.cptr_layout;
            case 7: return R.drawable.material_edit;
            case 8: return R.drawable.material_circled_x;
            case 9: return R.drawable.material_cloud_download;
            case 10: return R.drawable.cptr_layout_options;
            case 11: return R.drawable.cptr_grid_view;
            case 12: return R.drawable.cptr_flow_view;
            case 13: return R.drawable.material_share;
            case 14: return R.drawable.cptr_select_all;
            case 15: return R.drawable.material_placeholder_image;
            case 16: return R.drawable.material_placeholder_sweep;
            case 17: return R.drawable.cptr_info;
            case 18: return R.drawable.material_sort;
            case 19: return R.drawable.material_cloud;
            case 20: return R.drawable.material_apps;
            case 21: return R.drawable.material_placeholder_image;
            case 22: return R.drawable.cptr_edit_photo;
            case 23: return R.drawable.free_up_space;
            case 24: return R.drawable.material_close;
            case 25: return R.drawable.orden_app_icon_bw_inverted_transparent;
            case 26: return R.drawable.see_full_collection;
            case 27: return R.drawable.icon_column3;
            case 28: return R.drawable.icon_column4;
            case 29: return R.drawable.material_filter;
            case 30: return R.drawable.material_sort_by_alpha;
            default: throw new IllegalArgumentException("Unknown menu icon id: " + icon);
        }
    }

    /**
     * Builds the vertical sheet container with 8dp padding. The top padding is dropped only when a
     * title row is added: a null title gives 8dp on all four sides, while a title gives 0 on top
     * with the header row filling that space.
     */
    private static LinearLayout getMenuContainerView(Context context, String title)
    {
        LinearLayout menu = new LinearLayout(context);
        menu.setOrientation(LinearLayout.VERTICAL);
        menu.setBackgroundResource(R.color.CaptureGrey50);
        final int listPadding = ViewUtil.getPxFromDp(context, 8);
        menu.setPadding(listPadding, title == null ? listPadding : 0, listPadding, listPadding);
        menu.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        if (title != null)
        {
            TextView view = new TextView(context);
            view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewUtil.getPxSize(context,
                R.dimen.bottom_sheet_header_height)));
            view.setText(title);
            view.setTextColor(ContextCompat.getColor(context, R.color.TextSecondary));
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            view.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            int padding = ViewUtil.getPxOffset(context, R.dimen.rounded_rect_ripple_padding);
            view.setPadding(padding, 0, padding, 0);
            menu.addView(view);
        }
        return menu;
    }

    @Override
    public final void showRadioButtonMenu(String title, MenuItem.Handler handler, int checkedId, RadioItem... items)
    {
        final Activity activity = getActivity();
        if (activity == null || activity.isFinishing())
        {
            Logger.warning("No current activity to show menu in.");
            return;
        }
        final BottomSheetDialog dialog = new ExpandedBottomSheetDialog(activity, R.style.BlueRippleAppBottomSheet);
        final ViewGroup menu = getMenuContainerView(dialog.getContext(), title);
        final RadioGroup radioGroup = new RadioGroup(dialog.getContext());

        for (RadioItem item : items)
        {
            if (item == null)
            {
                continue;
            }

            final Context context = radioGroup.getContext();
            RadioButton radioButton = new RadioButton(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewUtil.getPxSize(this.context,
                R.dimen.bottom_sheet_item_height));
            radioButton.setLayoutParams(params);
            radioButton.setText(item.label);
            radioButton.setTextColor(ContextCompat.getColor(context, R.color.TextPrimary));
            radioButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            radioButton.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

            int padding = ViewUtil.getPxOffset(this.context, R.dimen.rounded_rect_ripple_padding);
            radioButton.setPadding(padding, 0, padding, 0);

            radioButton.setContentDescription(item.automationId);

            radioButton.setId(item.id);

            radioGroup.addView(radioButton);
        }

        menu.addView(radioGroup);

        // check runs before the listener is attached, so preselecting checkedId is not reported as
        // a choice. Any later change dismisses the sheet and passes the newly checked button id to
        // the handler.
        radioGroup.check(checkedId);
        radioGroup.setOnCheckedChangeListener((group, rbid) ->
        {
            DialogUtils.dismissDelayed(dialog);

            handler.onChoice(rbid);
        });

        dialog.setContentView(menu);
        dialog.show();

        // Registers the dialog in showingMenus.
        new MenuImpl(dialog);
    }

    @Override
    public Menu showProgressDialog(final String title, final String message, final Runnable onCancel)
    {
        final Activity context = getActivity();
        if (context == null || context.isFinishing())
        {
            Logger.warning("No current activity to show progress dialog in.");
            return NOT_SHOWN;
        }
        final ProgressDialog dialog = new ProgressDialog(context);

        if(title != null)
            dialog.setTitle(title);
        if(message != null)
            dialog.setMessage(message);
        // With onCancel null, the dialog cannot be cancelled at all. Otherwise back, an outside
        // tap and the Cancel button all run onCancel. The returned MenuImpl has no onCancel of its
        // own, so a plain dismiss runs nothing.
        if (onCancel == null)
            dialog.setCancelable(false);
        else
        {
            dialog.setOnCancelListener(dialogInterface -> onCancel.run());
            dialog.setButton(android.app.ProgressDialog.BUTTON_NEGATIVE, context.getResources().getString(R.string.Generic_Cancel), (dialogInterface, i) -> onCancel.run());
        }
        dialog.setIndeterminate(true);
        dialog.show();
        // The returned handle is tracked in showingMenus and dismisses through
        // DialogUtils.dismissDelayed.
        return new MenuImpl(dialog);
    }

    @Override
    public Menu showDelayedProgressDialog(final String title, final String message, final CancellationToken token, final long delay)
    {
        final Activity context = getActivity();
        if (context == null || context.isFinishing())
        {
            Logger.warning("No current activity to show progress dialog in.");
            return NOT_SHOWN;
        }
        // Cancelling from the dialog cancels the token, and the token's listener below closes the
        // dialog, so both directions end in the same state.
        final Runnable onCancel = token::cancel;
        // Holds the pending show, so removing its callbacks stops a dialog already closed by the
        // token from appearing later. new Handler() binds to the calling thread's looper, so this
        // method must run on a thread that has one.
        final android.os.Handler gracePeriodHandler = new android.os.Handler();

        final ProgressDialog dialog = new ProgressDialog(context);
        if(title != null)
            dialog.setTitle(title);
        if(message != null)
            dialog.setMessage(message);

        // If the token fires before the dialog appears, the pending show is dropped and dismiss
        // acts on a hidden dialog. Once it is visible, it stays for 500 ms more; for example, with
        // delay 300 and the token firing at 1000 ms, it closes at about 1500 ms.
        token.addListener(tkn ->
        {
            if(!dialog.isShowing())
            {
                gracePeriodHandler.removeCallbacksAndMessages(null);
                dialog.dismiss();
            }
            else
            {
                // The dialog is already showing, so dismiss it after a short delay.
                new android.os.Handler().postDelayed(() ->
                {
                    gracePeriodHandler.removeCallbacksAndMessages(null);
                    dialog.dismiss();
                }, 500);
            }
        });

        dialog.setOnCancelListener(dialogInterface -> onCancel.run());
        dialog.setButton(android.app.ProgressDialog.BUTTON_NEGATIVE, context.getResources().getString(R.string.Generic_Cancel), (dialogInterface, i) -> onCancel.run());

        dialog.setIndeterminate(true);

        // show is always posted, even with delay 0, rather than run inline.
        gracePeriodHandler.postDelayed(dialog::show, delay);

        // The handle is registered before the dialog is visible, so its isShowing is false during
        // the wait.
        return new MenuImpl(dialog);
    }

    @Override
    public void launchInAppReview(final Runnable onDone, final Runnable onFailed)
    {
        // Unlike the other methods, no activity check happens here; the current activity, which
        // may be null, goes to InAppReviewHelper along with the stored context.
        InAppReviewHelper helper = new InAppReviewHelper(getActivity(), context);
        helper.review(onDone, onFailed);
    }

    /**
     * Wraps a dialog as a Menu and keeps it in showingMenus from construction until Android calls
     * onDismiss. That dismissal counts as a cancel unless setDismissIsCancel(false) was called
     * first.
     */
    private class MenuImpl implements Menu, DialogInterface.OnDismissListener
    {
        private final Dialog dialog;
        private final Runnable onCancel;
        private boolean dismissIsCancel = true;

        MenuImpl(final Dialog dialog)
        {
            this(dialog, null);
        }

        MenuImpl(final Dialog dialog, final Runnable onCancel)
        {
            this.dialog = dialog;

            // Setting the listener here replaces any dismiss listener set earlier on the same
            // dialog.
            dialog.setOnDismissListener(this);
            showingMenus.add(this);

            this.onCancel = onCancel;
        }

        @Override
        public void dismiss()
        {
            // Removal from showingMenus waits for the onDismiss that this eventually triggers.
            DialogUtils.dismissDelayed(dialog);
        }

        @Override
        public boolean isShowing()
        {
            return dialog.isShowing();
        }

        @Override
        public void onDismiss(DialogInterface dialog)
        {
            // Removing an entry that is already absent does nothing, as happens after dismiss()
            // has swapped in a fresh list.
            showingMenus.remove(this);
            if(dismissIsCancel && onCancel != null)
                onCancel.run();
        }

        public void setDismissIsCancel(boolean dismissIsCancel)
        {
            this.dismissIsCancel = dismissIsCancel;
        }
    }
}
