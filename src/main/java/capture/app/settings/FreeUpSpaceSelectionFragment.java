package capture.app.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import capture.app.App;
import capture.app.util.DeleteMediaHelper;

/**
 * Fragment hosting the selection grid of the free-up-space flow; like the category fragment, it
 * keeps the delete helper registered while its view exists, as this screen runs the deletion.
 */
public class FreeUpSpaceSelectionFragment extends Fragment {
    private DeleteMediaHelper deleteMediaHelper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        deleteMediaHelper = App.getServiceProvider(this).getDeleteMediaHelper();
        deleteMediaHelper.registerFragment(this);
        return new FreeUpSpaceSelectionViewImpl(getActivity());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (deleteMediaHelper != null) {
            deleteMediaHelper.unregisterFragment(this);
        }
    }
}
