/*
 * Builds a toolbar fragment whose appearance is driven entirely by its argument Bundle: the static
 * newInstance factories pack a title, three flags and an optional end text or end image into the
 * arguments, and onCreateView reads them back after inflating the centered toolbar layout. When ID
 * generation is requested, the same IdTransposer instance is primed in the factory, applied to the
 * inflated toolbar_foreground view, and later answers getTransposedId, so the factory, view
 * creation and lookups all go through one fragment instance.
 */
package capture.app.toolbar;

import android.os.BaseBundle;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.fragment.app.Fragment;

import capture.app.R;
import capture.app.util.HasTransposedIds;
import capture.app.util.IdTransposer;
import capture.app.util.NavigationUtil;

import com.google.common.base.Strings;

/**
 * A {@link Fragment} handler of the top toolbar area of an activity.
 */
public class ToolbarFragment extends Fragment implements HasTransposedIds {
    public static final String TAG = "ToolbarFragment";

    /**
     * Bundle keys shared by the factories and onCreateView; a value written under one constant
     * must be read back with the same constant.
     */
    public static final String ARG_TITLE = "title";
    public static final String ARG_PAD_STATUS_BAR = "padStatusBar";
    public static final String ARG_UP_NAVIGATION = "upNavigation";
    public static final String ARG_GENERATE_IDS = "generateIds";
    public static final String ARG_END_TEXT = "endText";
    public static final String ARG_END_RESOURCE = "endResource";

    /**
     * Per-instance state linking the factory's preTransposeId call to the later transposeId and
     * getTransposedId calls.
     */
    private IdTransposer idTransposer = new IdTransposer();

    /**
     * Short form: no status bar padding, up navigation on, ID generation on.
     */
    public static ToolbarFragment newInstance(String title) {
        return newInstance(title, false, true, true);
    }

    public static ToolbarFragment newInstance(String title, boolean padStatusBar,
                                              boolean upNavigation, boolean generateIds) {
        ToolbarFragment toolbarFragment = new ToolbarFragment();

        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putBoolean(ARG_PAD_STATUS_BAR, padStatusBar);
        args.putBoolean(ARG_UP_NAVIGATION, upNavigation);
        args.putBoolean(ARG_GENERATE_IDS, generateIds);

        toolbarFragment.setArguments(args);

        if (generateIds) {
            toolbarFragment.idTransposer.preTransposeId(R.id.toolbar_foreground);
        }

        return toolbarFragment;
    }

    /**
     * Same as the four-flag factory but also stores end text, which onCreateView shows only when
     * it is non-null.
     */
    public static ToolbarFragment newInstance(String title, boolean padStatusBar,
                                              boolean upNavigation, boolean generateIds, String endText) {
        ToolbarFragment toolbarFragment = new ToolbarFragment();

        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putBoolean(ARG_PAD_STATUS_BAR, padStatusBar);
        args.putBoolean(ARG_UP_NAVIGATION, upNavigation);
        args.putBoolean(ARG_GENERATE_IDS, generateIds);
        args.putString(ARG_END_TEXT, endText);

        toolbarFragment.setArguments(args);

        if (generateIds) {
            toolbarFragment.idTransposer.preTransposeId(R.id.toolbar_foreground);
        }

        return toolbarFragment;
    }

    /**
     * Stores an end image resource; onCreateView treats -1 as absent, so passing -1 shows no
     * image.
     */
    public static ToolbarFragment newInstance(String title, boolean padStatusBar,
                                              boolean upNavigation, boolean generateIds, @DrawableRes int endResource) {
        ToolbarFragment toolbarFragment = new ToolbarFragment();

        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putBoolean(ARG_PAD_STATUS_BAR, padStatusBar);
        args.putBoolean(ARG_UP_NAVIGATION, upNavigation);
        args.putBoolean(ARG_GENERATE_IDS, generateIds);
        args.putInt(ARG_END_RESOURCE, endResource);

        toolbarFragment.setArguments(args);

        if (generateIds) {
            toolbarFragment.idTransposer.preTransposeId(R.id.toolbar_foreground);
        }

        return toolbarFragment;
    }

    public ToolbarFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.toolbar_centered, container, false);

        final Bundle args = getArguments();
        // With no arguments at all, padding is applied; with arguments, a missing padStatusBar key
        // also defaults to padding, so only an explicit false skips it.
        if (args == null || args.getBoolean(ARG_PAD_STATUS_BAR, true)) {
            ToolbarUtil.maybePadStatusBar(view);
        }
        if (args != null) {
            String title = args.getString(ARG_TITLE, "");
            // A null or empty title leaves whatever text the layout already holds.
            if (!Strings.isNullOrEmpty(title)) {
                TextView text = (TextView) view.findViewById(R.id.toolbar_title);
                if (text != null) {
                    text.setText(title);
                } else {
                    Log.w(TAG, "Could not find title text view with id toolbar_text");
                }
            }

            // Up navigation and ID generation default to off when their keys are missing, unlike
            // status bar padding.
            if (args.getBoolean(ARG_UP_NAVIGATION, false)) {
                NavigationUtil.configureUpNavigation(this, view, R.drawable.material_arrow_left, "toolbar_up");
            }

            if (args.getBoolean(ARG_GENERATE_IDS, false)) {
                idTransposer.transposeId(view, R.id.toolbar_foreground);
            }

            String endText = args.getString(ARG_END_TEXT);
            if (endText != null) {
                TextView endTextView = (TextView) view.findViewById(R.id.toolbar_text_end);
                endTextView.setBackgroundResource(R.color.Transparent);
                endTextView.setText(endText);
            }

            // -1 marks no end image, both when the key was never put and when the caller passed
            // -1.
            int endResourceId = args.getInt(ARG_END_RESOURCE, -1);
            if (endResourceId != -1) {
                ImageView endImageView = (ImageView) view.findViewById(R.id.toolbar_icon_end);
                endImageView.setImageResource(endResourceId);
            }
        }

        return view;
    }

    /**
     * Delegates to the transposer; meaningful for IDs registered through the generateIds path.
     */
    @Override
    public int getTransposedId(int id) {
        return idTransposer.getTransposedId(id);
    }
}
