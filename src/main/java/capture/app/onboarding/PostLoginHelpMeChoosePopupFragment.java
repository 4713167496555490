/*
 * Shows an overlay that explains the subscription choices and closes only when the binder calls
 * dismiss. One argument selects the mode. Post-login mode, the default, uses a bundled font for
 * the header, description and button, and the other mode uses the system default typeface. The
 * subscription screen adds this popup over its overlay container, and it removes itself with a
 * fade.
 */
package capture.app.onboarding;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import capture.app.App;
import capture.app.R;
import capture.lib.ServiceProvider;
import capture.lib.logger.Logger;
import capture.lib.views.onboarding.PostLoginHelpMeChooseBinder;
import capture.lib.views.onboarding.PostLoginHelpMeChooseView;

public class PostLoginHelpMeChoosePopupFragment extends Fragment implements PostLoginHelpMeChooseView {
    /**
     * Optional boolean argument; when it is absent the fragment stays in post-login mode.
     */
    public static final String ARG_MODE_POSTLOGIN = "argModePostlogin";
    /**
     * Tag under which the popup is added, so the fragment manager can find it by tag.
     */
    public static final String FRAGMENT_TAG_HELP_ME_CHOOSE = "helpMeChooseFragment";
    private PostLoginHelpMeChooseBinder binder;
    private boolean isPostlogin = true;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ServiceProvider serviceProvider = App.getServiceProvider(this);
        binder = serviceProvider.createPostLoginHelpMeChooseBinder(this);

        View v = inflater.inflate(R.layout.fragment_help_me_choose_subscription, container, false);
        v.setOnClickListener(view -> {
            // Consume touch
        });

        Bundle args = getArguments();
        if(args != null) {
            // The containsKey check keeps the true default, because getBoolean alone would return
            // false for a missing key.
            if (args.containsKey(ARG_MODE_POSTLOGIN)) {
                isPostlogin = args.getBoolean(ARG_MODE_POSTLOGIN);
            }
        }

        // For example, passing false for ARG_MODE_POSTLOGIN gives Typeface.DEFAULT for all three
        // views.
        Typeface typeface = isPostlogin ? getResources().getFont(R.font.telenor_regular) : Typeface.DEFAULT;

        TextView header = v.findViewById(R.id.header);
        header.setTypeface(typeface);

        TextView description = v.findViewById(R.id.description);
        description.setTypeface(typeface);

        Button gotItButton = v.findViewById(R.id.got_it_button);
        // The tap is only forwarded, and the popup does not close itself here.
        gotItButton.setOnClickListener(view -> binder.onGotItPressed());
        gotItButton.setTypeface(typeface);

        return v;
    }

    @Override
    public void dismiss() {
        // requireActivity throws once the fragment is detached; that and any other failure during
        // removal are logged and swallowed.
        try {
            requireActivity().getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out)
                    .remove(this)
                    .commit();
        }
        catch(Exception e) {
            Logger.error("Failed to close the Help me choose dialog!");
        }
    }
}
