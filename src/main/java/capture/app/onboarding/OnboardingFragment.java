/*
 * Builds the onboarding screen: a three-page swipeable pager whose page gradients fade as pages
 * move, a heading, a terms text with tappable links and a continue control that reports to a
 * binder. Page changes enable the secret-settings activator from the second page on, and the
 * activator is rebuilt on every resume from two buttons in the activity. When the binder asks for
 * login, LoginFragment replaces this fragment in the overlay container, and LoginFragment's
 * navigateBack puts a new instance of this fragment back. Custom tabs are warmed up when the view
 * is created, and their service connection is released when the view is destroyed.
 */
package capture.app.onboarding;

import android.content.Context;
import android.content.Intent;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import capture.app.App;
import capture.app.R;
import capture.app.libimpl.ServiceProviderImpl;
import capture.app.settings.secret.SecretSettingsActivator;
import capture.app.settings.secret.SecretSettingsActivity;
import capture.app.util.ChromeCustomTabs;
import capture.app.util.ViewUtil;
import capture.lib.CaptureStrings;
import capture.lib.logger.Logger;
import capture.lib.views.onboarding.OnboardingBinder;
import capture.lib.views.onboarding.OnboardingView;

public class OnboardingFragment extends Fragment implements OnboardingView {

    private OnboardingBinder binder;
    View view;
    SecretSettingsActivator secretSettingsActivator;

    /**
     * Replaces the overlay container's content with a new instance tagged onboardingFragment.
     */
    public static void navigateTo(FragmentManager fragmentManager) {
        fragmentManager
                .beginTransaction()
                .replace(R.id.container_overlay, new OnboardingFragment(), "onboardingFragment")
                .commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.fragment_onboarding, container, false);

        Logger.info("onCreateView OnboardingActivity");

        ViewPager viewPager = view.findViewById(R.id.view_pager);
        viewPager.setPageTransformer(false, new OnboardingPageTransformer());
        // With three pages, a limit of two keeps every page instantiated from any position, so
        // pages are not recreated while swiping.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(new OnboardingPagerAdapter());

        ServiceProviderImpl serviceProvider = App.getServiceProvider(this);
        binder = serviceProvider.createOnboardingBinder(this);
        serviceProvider.getPlatformDelegate();

        ViewUtil.setText((TextView) view.findViewById(R.id.message_heading), CaptureStrings.getString("Onboarding_Page_Heading"));
        ViewUtil.setText((TextView) view.findViewById(R.id.message_support_line), CaptureStrings.getString("Onboarding_Page_SupportLine"));

        Context context = getContext();

        view.findViewById(R.id.tap_to_continue_telenor).setOnClickListener(l -> binder.onTapToContinue());
        TextView textView = view.findViewById(R.id.telenor_id_description);

        int telenorBlueColor = ContextCompat.getColor(context, R.color.TelenorIDBlue);
        Drawable openDialogIconDrawable = AppCompatResources.getDrawable(context, R.drawable.cptr_open_link);
        int iconSideLength = this.getResources().getDimensionPixelSize(R.dimen.learn_more_icon_side);
        openDialogIconDrawable.setBounds(
            0,
            0,
            iconSideLength,
            iconSideLength);
        DrawableCompat.setTint(openDialogIconDrawable, telenorBlueColor);
        textView.setText(getString(R.string.TelenorID_Details));

        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (secretSettingsActivator != null) {
                    // The activator is enabled on every page but the first; the null check covers
                    // page events that arrive before the first onResume creates it.
                    secretSettingsActivator.setEnabled(position > 0);
                }
            }
        });

        TextView termsAndPrivacyPolicyText = view.findViewById(R.id.terms_and_privacy_text);
        String termsAndPrivacyPolicyTextValue = getString(R.string.Onboarding_TosAcceptTextWithLinkBrief);
        ViewUtil.setTextFromHtml(termsAndPrivacyPolicyText, termsAndPrivacyPolicyTextValue);
        // LinkMovementMethod makes the links in the HTML text respond to taps.
        termsAndPrivacyPolicyText.setMovementMethod(LinkMovementMethod.getInstance());

        if (ChromeCustomTabs.isChromeCustomTabsSupported(getActivity())) {
            // The warm-up is requested here, ahead of LoginFragment opening its URLs.
            serviceProvider.getChromeCustomTabs().warmupChrome(getActivity());
        }

        binder.onOnboardingOpened();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (ChromeCustomTabs.isChromeCustomTabsSupported(getActivity())) {
            // This pairs with the warm-up in onCreateView and uses the same support check.
            App.getServiceProvider(this).getChromeCustomTabs().maybeUnbindCustomTabsServiceConnected(getActivity());
        }
    }

    @Override
    public void startLogin() {
        // Requests are ignored unless the fragment is resumed, so no fragment transaction is
        // committed after the state may have been saved, which would throw.
        if (!isResumed()) {
            return;
        }
        LoginFragment.navigateTo(getActivity().getSupportFragmentManager());
    }

    @Override
    public void showSecretSettings() {
        final FragmentActivity activity = getActivity();
        Intent intent = new Intent(activity, SecretSettingsActivity.class);
        // Starts the activity with scene-transition options, and no_fade is used for both the
        // enter and exit animations.
        final Bundle bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(activity).toBundle();
        activity.startActivity(intent, bundle);
        activity.overridePendingTransition(R.anim.no_fade, R.anim.no_fade);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The background is put back to full opacity on each resume.
        view.findViewById(R.id.background).setAlpha(1.0f);

        // Each resume builds a new activator that replaces the previous one and reports activation
        // to the binder.
        secretSettingsActivator = new SecretSettingsActivator(
                getActivity().findViewById(R.id.secret_button_0),
                getActivity().findViewById(R.id.secret_button_1),
                () -> binder.onSecretSettingsActivated());

        // Disabled on first page
        secretSettingsActivator.setEnabled(false);

        binder.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private static void initGradient(Context context, View view, int gradientTopColor, int gradientBottomColor) {
        // ShapeDrawable calls resize with the drawable's size, so the gradient is rebuilt when the
        // bounds change. The gradient is centred on the bottom-right corner with a radius equal to
        // the diagonal, so it just reaches the top-left corner; a 300 by 400 view gives radius
        // 500. gradientTopColor sits at the centre and gradientBottomColor at the radius, and
        // CLAMP holds the end colour beyond it.
        ShapeDrawable.ShaderFactory shaderFactory = new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                float radius = (float) Math.sqrt(width * width + height * height);
                return new RadialGradient(width, height, radius,
                        ContextCompat.getColor(context, gradientTopColor),
                        ContextCompat.getColor(context, gradientBottomColor),
                        Shader.TileMode.CLAMP);
            }
        };

        PaintDrawable paintDrawable = new PaintDrawable();
        paintDrawable.setShape(new RectShape());
        paintDrawable.setShaderFactory(shaderFactory);
        view.setBackground(paintDrawable);
    }

    private static class OnboardingPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key, so an identity comparison
            // is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            Context context = collection.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.view_onboarding_page, collection, false);
            View gradientBackground = view.findViewById(R.id.page_gradient);
            // Page 0 keeps the gradient view as inflated, while pages 1 and 2 get radial
            // gradients; the Bottom colour is passed as the gradientTopColor argument.
            switch (position) {
                case 1:
                    initGradient(context, gradientBackground, R.color.OnboardingGradientBottom2,
                            R.color.OnboardingGradientTop2);
                    break;
                case 2:
                    initGradient(context, gradientBackground, R.color.OnboardingGradientBottom3,
                            R.color.OnboardingGradientTop3);
                    break;
            }
            // The page is added to the container here and removed again in destroyItem.
            collection.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            collection.removeView((View) view);
        }
    }

    private static class OnboardingPageTransformer implements ViewPager.PageTransformer {

        @Override
        public void transformPage(View view, float position) {
            final int width = view.getWidth();

            if (position <= -1) {        // [-Infinity,-1]
                view.setAlpha(0f);
            } else if (position < 1) {   // (-1,1)
                view.setAlpha(1f);
                // Translating by the negative offset cancels the pager's scroll, so visible pages
                // stay in place and sit on top of each other instead of sliding.
                view.setTranslationX(-position * width);
                View background = view.findViewById(R.id.page_gradient);
                float f = Math.abs(position);
                // The gradient fades with the square of the offset: 0.5 gives alpha 0.75 and 0.9
                // gives 0.19.
                background.setAlpha(1 - f * f);
            } else {                     // [1,+Infinity]
                view.setAlpha(0f);
            }
        }
    }
}
