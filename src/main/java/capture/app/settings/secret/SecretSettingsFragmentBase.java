package capture.app.settings.secret;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;

import capture.app.R;
import capture.app.util.NavigationUtil;

/**
 * Base of the secret settings screens: the preference list under a toolbar showing getTitle()
 * with an up button.
 */
public abstract class SecretSettingsFragmentBase extends PreferenceFragmentCompat {

    abstract String getTitle();

    protected Context getPreferenceContext() {
        return getPreferenceManager().getContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View list = super.onCreateView(inflater, container, savedInstanceState);

        LinearLayout layout = new LinearLayout(inflater.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);

        View toolbar = inflater.inflate(R.layout.toolbar_centered, layout, false);
        ((TextView) toolbar.findViewById(R.id.toolbar_title)).setText(getTitle());
        NavigationUtil.configureUpNavigation(requireActivity(), toolbar, "toolbar_up");
        layout.addView(toolbar);
        layout.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        return layout;
    }
}
