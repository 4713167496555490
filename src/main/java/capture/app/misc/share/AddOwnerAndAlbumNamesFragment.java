/*
 * Shows a form with owner-name and album-name fields and a continue button, and forwards every
 * edit and tap to a binder made by the app's service provider with the AsyncResult given at
 * construction. The binder drives the view back through navigateBack and setContinueButtonEnabled.
 * onCreateView must create the binder before onViewCreated wires the listeners that call it, and
 * the button starts in its inactive colour.
 */
package capture.app.misc.share;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import capture.app.App;
import capture.app.R;
import capture.app.util.TextWatcherAdapter;
import capture.app.util.ViewUtil;
import capture.lib.util.async.AsyncResult;
import capture.lib.views.misc.share.AddOwnerAndAlbumNamesBinder;
import capture.lib.views.misc.share.AddOwnerAndAlbumNamesView;

import java.util.Objects;

public class AddOwnerAndAlbumNamesFragment extends Fragment implements AddOwnerAndAlbumNamesView {

    private final AsyncResult result;
    private AddOwnerAndAlbumNamesBinder binder;
    Button continueToShareButton;
    int activeButtonColor;
    int inactiveButtonColor;

    public AddOwnerAndAlbumNamesFragment(AsyncResult result) {
        this.result = result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The binder is created before the layout is inflated, so every listener set in
        // onViewCreated already has a target; it receives this fragment as its view and the result
        // passed to the constructor.
        binder = App.getServiceProvider(this.requireActivity()).createAddOwnerAndAlbumNamesBinder(this, result);
        return inflater.inflate(R.layout.fragment_add_owner_and_album_names_overlay, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Context context = getContext();
        Objects.requireNonNull(context);
        Resources resources = context.getResources();
        Resources.Theme theme = context.getTheme();

        // Both colours are resolved once against the current theme, so setContinueButtonEnabled
        // only has to pick between two stored ints.
        activeButtonColor = resources.getColor(R.color.TelenorID_Background_PrimaryDefault, theme);
        inactiveButtonColor = resources.getColor(R.color.TelenorID_Background_PrimaryDisabled, theme);

        view.findViewById(R.id.toolbar_button_up).setOnClickListener(ViewUtil.delayed(v -> {
            binder.onCancelClicked();
        }));

        continueToShareButton = view.findViewById(R.id.continue_to_share);
        continueToShareButton.setOnClickListener(v -> {
            binder.onContinueClicked();
        });

        EditText ownerNameEditText = view.findViewById(R.id.owner_name);
        // Each change sends the whole current text, not the edit, so the binder always holds the
        // latest full value; clearing the field sends an empty string.
        ownerNameEditText.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable s) {
                binder.setOwnerName(s.toString());
            }
        });

        EditText albumNameEditText = view.findViewById(R.id.album_name);
        albumNameEditText.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable s) {
                binder.setAlbumName(s.toString());
            }
        });

        // Starts in the inactive colour until the binder calls back with a new state.
        setContinueButtonEnabled(false);
    }

    @Override
    public AsyncResult navigateBack() {
        // Pops only while attached, since the parent fragment manager is not available otherwise;
        // the returned result is already complete with null whether or not anything was popped.
        if (isAdded()) {
            getParentFragmentManager().popBackStack();
        }
        return AsyncResult.of(null);
    }

    @Override
    public void setContinueButtonEnabled(boolean enabled) {
        // Only the background colour changes here and the click listener stays set; it needs
        // onViewCreated to have run, because the button and both colours are assigned there.
        continueToShareButton.setBackgroundColor(enabled ? activeButtonColor : inactiveButtonColor);
    }
}
