/*
 * Shows a full-screen message with a title, an optional HTML body, one or two call-to-action
 * buttons, a close button and one illustration, and forwards the close and button taps to a binder
 * from the service provider. setContent, performNavigation and close are the
 * GenericFullscreenMessage1View callbacks the binder works through. The binder listens for updates
 * between onResume and onPause or onDestroyView. After each content change, a global-layout
 * listener resizes the scroll view so the buttons fit on screen, and hasAdjustedLayoutForWidth
 * limits that adjustment to once per view width.
 */
package capture.app.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import capture.app.App;
import capture.app.R;
import capture.app.deeplink.AndroidNavigator;
import capture.app.util.ViewUtil;
import capture.lib.dataobject.FullScreenMessage;
import capture.lib.deeplink.Navigator;
import capture.lib.util.async.Consumer;
import capture.lib.views.onboarding.GenericFullscreenMessage1Binder;
import capture.lib.views.onboarding.GenericFullscreenMessage1View;

import com.google.common.base.Strings;

public class GenericFullscreenMessage1Fragment extends Fragment implements GenericFullscreenMessage1View {

    GenericFullscreenMessage1Binder binder;

    TextView closeButton;
    TextView titleTextView;
    TextView bodyTextView;

    Button primaryCtaButton;
    Button secondaryCtaButton;

    ScrollView scrollView;
    View contentView;
    View horizontalLine;

    ImageView illustrationWarning;
    ImageView illustrationPhotos;
    ImageView illustrationBackup;
    ImageView illustrationSubscriptions;
    ImageView illustrationInfo;

    private Navigator navigator;

    /**
     * This is the width the scroll-view adjustment last ran for; 0 means not yet adjusted, and
     * setContent resets it to force a new pass.
     */
    int hasAdjustedLayoutForWidth = 0;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             Bundle savedInstanceState) {
        binder = App.getServiceProvider(this)
                .createGenericFullscreenMessage1Binder(this);
        navigator = new AndroidNavigator(getActivity());

        View view = inflater.inflate(R.layout.fragment_generic_fullscreen_message_1, container, false);

        // A click listener makes the root clickable, so taps on empty areas are consumed here
        // rather than passing to views beneath it.
        view.setOnClickListener((v) -> {
            // NOP
        });

        titleTextView = view.findViewById(R.id.title);
        // The title and body stay empty until setContent supplies them.
        ViewUtil.setText(titleTextView, "");

        bodyTextView = view.findViewById(R.id.body);
        ViewUtil.setText(bodyTextView, "");

        primaryCtaButton = view.findViewById(R.id.primary_cta);
        primaryCtaButton.setOnClickListener((v) -> binder.onPrimaryButtonTap());

        secondaryCtaButton = view.findViewById(R.id.secondary_cta);
        secondaryCtaButton.setOnClickListener((v) -> binder.onSecondaryButtonTap());

        scrollView = view.findViewById(R.id.scrollview);
        contentView = view.findViewById(R.id.content_view);
        horizontalLine = view.findViewById(R.id.horizontal_line);

        illustrationWarning = view.findViewById(R.id.ill_warning);
        illustrationPhotos = view.findViewById(R.id.ill_photos);
        illustrationBackup = view.findViewById(R.id.ill_backup);
        illustrationSubscriptions = view.findViewById(R.id.ill_subscription);
        illustrationInfo = view.findViewById(R.id.ill_info);

        closeButton = view.findViewById(R.id.close);
        closeButton.setOnClickListener((v) -> binder.onCloseTap());
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            // Global layout fires on every layout pass, including the passes this listener
            // requests itself, so the width check stops it from adjusting again and again at the
            // same width.
            if (view.getWidth() != hasAdjustedLayoutForWidth) {
                hasAdjustedLayoutForWidth = view.getWidth();
                int margin = ViewUtil.getPxFromDp(scrollView.getContext(), 32);
                int scrollViewHeight = view.getHeight();
                // The height needed is 32dp of margin below the lowest visible button, which is
                // the secondary button unless it is GONE.
                int buttonScrollViewBottom = margin
                        + (secondaryCtaButton.getVisibility() == View.GONE
                        ? primaryCtaButton.getBottom()
                        : secondaryCtaButton.getBottom()
                );

                // If the buttons fit but the content is taller than the scroll view, the scroll
                // view grows by the smaller of the free space and the missing height. For example,
                // root 1000, buttons ending at 900, scroll view 600 and content 750 give 600 +
                // min(100, 150) = 700. When the scroll view and the content are the same height,
                // the horizontal line is hidden.
                ViewGroup.LayoutParams scrollViewLayoutParams = scrollView.getLayoutParams();

                // When the buttons overflow, the scroll view shrinks by the overflow: root 1000,
                // scroll view 600 and buttons ending at 1040 give 600 - 1040 + 1000 = 560.
                if (buttonScrollViewBottom > scrollViewHeight) {
                    // Button no longer at bottom, scrollview must be scrollable
                    scrollViewLayoutParams.height =
                            scrollView.getHeight()
                                    - buttonScrollViewBottom
                                    + scrollViewHeight;
                    view.requestLayout();
                    // The horizontal line is shown whenever the scroll view had to shrink.
                    horizontalLine.setVisibility(View.VISIBLE);
                } else if (scrollView.getHeight() < contentView.getHeight()) {
                    // Scrollview less tall than content
                    // Move up maximum available or move up enough to fit content
                    scrollViewLayoutParams.height =
                            scrollView.getHeight()
                                    + Math.min(
                                    scrollViewHeight - buttonScrollViewBottom,
                                    contentView.getHeight() - scrollView.getHeight());
                } else if (scrollView.getHeight() == contentView.getHeight()) {
                    // Scrollview not scrollable
                    horizontalLine.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listening starts before onDialogSeen is reported, and it is stopped in both onPause and
        // onDestroyView.
        binder.startListeningForUpdates();
        binder.onDialogSeen();
    }

    @Override
    public void onPause() {
        super.onPause();
        binder.stopListeningForUpdates();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        binder.stopListeningForUpdates();
    }

    @Override
    public void setContent(
            String titleText,
            String primaryCtaButtonText,
            String bodyText,
            String closeButtonText,
            String secondaryCtaButtonText,
            FullScreenMessage.Illustration illustrationType) {
        ViewUtil.setText(closeButton, closeButtonText);
        ViewUtil.setText(titleTextView, titleText);
        // A null or empty body hides the body view; otherwise the body is rendered as HTML.
        if (Strings.isNullOrEmpty(bodyText)) {
            bodyTextView.setVisibility(View.GONE);
        } else {
            ViewUtil.setTextFromHtml(bodyTextView, bodyText);
            bodyTextView.setVisibility(View.VISIBLE);
        }
        primaryCtaButton.setText(primaryCtaButtonText);
        // Hiding the secondary button makes the layout listener measure from the primary button's
        // bottom instead.
        if (Strings.isNullOrEmpty(secondaryCtaButtonText)) {
            secondaryCtaButton.setVisibility(View.GONE);
        } else {
            secondaryCtaButton.setText(secondaryCtaButtonText);
            secondaryCtaButton.setVisibility(View.VISIBLE);
        }

        // Of the four named illustrations, only the one matching the type is visible, and the
        // switch below shows the info illustration for any other type.
        illustrationWarning.setVisibility(
                illustrationType == FullScreenMessage.Illustration.WARNING
                        ? View.VISIBLE : View.GONE);
        illustrationBackup.setVisibility(
                illustrationType == FullScreenMessage.Illustration.BACKUP
                        ? View.VISIBLE : View.GONE);
        illustrationPhotos.setVisibility(
                illustrationType == FullScreenMessage.Illustration.PHOTOS
                        ? View.VISIBLE : View.GONE);
        illustrationSubscriptions.setVisibility(
                illustrationType == FullScreenMessage.Illustration.SUBSCRIPTIONS
                        ? View.VISIBLE : View.GONE);
        switch (illustrationType) {
            case WARNING:
            case BACKUP:
            case PHOTOS:
            case SUBSCRIPTIONS:
                illustrationInfo.setVisibility(View.GONE);
                break;
            default:
                illustrationInfo.setVisibility(View.VISIBLE);
                break;
        }

        // Resetting the width lets the layout listener measure again for the new texts, and
        // requestLayout triggers that pass when the view exists.
        hasAdjustedLayoutForWidth = 0;
        View view = getView();
        if (view != null) {
            view.requestLayout();
        }
    }

    @Override
    public void performNavigation(@NonNull Consumer navigationHandler) {
        // The handler receives this fragment's AndroidNavigator to navigate with.
        navigationHandler.call(navigator);
    }

    @Override
    public void close(@Nullable Runnable doAfterClose) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // When the fragment is detached, nothing happens, not even the callback. Otherwise the
            // removal is committed and doAfterClose runs straight away, before the asynchronous
            // commit has run.
            activity.getSupportFragmentManager()
                    .beginTransaction()
                    .remove(this)
                    .commit();
            if (doAfterClose != null) {
                doAfterClose.run();
            }
        }
    }
}
