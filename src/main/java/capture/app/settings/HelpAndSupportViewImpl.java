/*
 * Shows the help and support menu and forwards taps on its three entries to a binder created in
 * init. openInWebView, part of the view interface, swaps the activity's content container for an
 * ExternalWebViewFragment and adds the change to the back stack, so going back returns here. The
 * view's context must be a FragmentActivity.
 */
package capture.app.settings;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import capture.app.App;
import capture.app.R;
import capture.lib.views.settings.HelpAndSupportBinder;
import capture.lib.views.settings.HelpAndSupportView;

public class HelpAndSupportViewImpl extends FrameLayout implements HelpAndSupportView
{
    HelpAndSupportBinder helpAndSupportBinder;
    private FragmentActivity activity;

    public HelpAndSupportViewImpl(Context context)
    {
        super(context);
        init();
    }

    public HelpAndSupportViewImpl(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    public HelpAndSupportViewImpl(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    private void init()
    {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.view_help_and_support, this, true);
        // The cast runs during construction, so a context that is not a FragmentActivity fails as
        // soon as the view is built.
        activity = (FragmentActivity) getContext();

        helpAndSupportBinder = App.getServiceProvider(this).createHelpAndSupportBinder(this);

        // The up button goes straight to the activity's onNavigateUp instead of through the
        // binder.
        findViewById(R.id.toolbar_button_up).setOnClickListener(v -> activity.onNavigateUp());

        View customerService = findViewById(R.id.help_customer_service);
        View contactSupport = findViewById(R.id.help_contact_support);
        View feedback = findViewById(R.id.help_feedback);

        customerService.setOnClickListener(v -> helpAndSupportBinder.customerServiceWasPressed());
        contactSupport.setOnClickListener(v -> helpAndSupportBinder.contactSupportWasPressed());
        feedback.setOnClickListener(v -> helpAndSupportBinder.feedbackWasPressed());
    }

    @Override
    public void openInWebView(String url)
    {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        Fragment fragment = new ExternalWebViewFragment();
        Bundle bundle = new Bundle();
        // The URL travels in the fragment arguments under the key "url", which the web fragment
        // must read with the same key.
        bundle.putString("url", url);
        fragment.setArguments(bundle);
        // replace removes the current screen from the container, and addToBackStack lets back
        // restore it.
        fragmentManager.beginTransaction().replace(R.id.container_content, fragment).addToBackStack(null).commit();
    }
}
