/*
 * Hosts the free-up-space category screen. On view creation it takes the shared delete-media
 * helper from the service provider, registers itself with it and returns a new category view. When
 * the view is destroyed it unregisters from that helper again.
 */
package capture.app.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import capture.app.App;
import capture.app.util.DeleteMediaHelper;

public class FreeUpSpaceCategoriesFragment extends Fragment {
    private DeleteMediaHelper deleteMediaHelper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        deleteMediaHelper = App.getServiceProvider(this).getDeleteMediaHelper();
        deleteMediaHelper.registerFragment(this);
        return new FreeUpSpaceCategoriesViewImpl(getActivity());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The null check skips unregistering when onCreateView never assigned the helper.
        if (deleteMediaHelper != null) {
            deleteMediaHelper.unregisterFragment(this);
        }
    }
}
