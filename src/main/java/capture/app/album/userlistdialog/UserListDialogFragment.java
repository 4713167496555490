/*
 * Shows a list of users in a dialog whose content comes from a binder that the app's service
 * provider builds for the list kind passed to newInstance. The binder drives this fragment through
 * the UserListDialogView methods: it sets the header and replaces the items, and it can ask the
 * fragment to navigate back. It listens for updates only between onResume and onPause. The same
 * binder also acts as the factory for per-row item binders, so each row's content is bound by its
 * own item binder rather than by the adapter.
 */
package capture.app.album.userlistdialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import capture.app.App;
import capture.app.R;
import capture.app.util.ViewUtil;
import capture.lib.state.derived.UserListDialogSelector;
import capture.lib.views.album.userlistdialog.UserListDialogBinder;
import capture.lib.views.album.userlistdialog.UserListDialogItemBinder;
import capture.lib.views.album.userlistdialog.UserListDialogItemView;
import capture.lib.views.album.userlistdialog.UserListDialogView;

import com.google.common.collect.ImmutableList;

import java.util.List;

public class UserListDialogFragment extends Fragment implements UserListDialogView {


    private Adapter adapter;
    private UserListDialogBinder listBinder;
    private TextView headerLabel;
    private View dialog;
    /**
     * Kept from onCreateView so the Adapter can inflate rows later; it is set before the adapter
     * is created.
     */
    private LayoutInflater inflater;

    private static final String ARG_USER_LIST_KIND = "ARG_USER_LIST_KIND";

    /**
     * The kind goes into the fragment arguments so it is restored when the system recreates the
     * fragment; onCreateView reads it back.
     */
    public static UserListDialogFragment newInstance(int kind) {
        UserListDialogFragment fragment = new UserListDialogFragment();
        var args = new Bundle();
        args.putInt(ARG_USER_LIST_KIND, kind);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        this.inflater = inflater;

        super.onCreateView(inflater, container, savedInstanceState);
        int kind = getArguments().getInt(ARG_USER_LIST_KIND);
        // The binder must exist before the listeners and adapter below, which all call into it.
        listBinder = App.getServiceProvider(this).createUserListDialogBinder(this, kind);
        View view = inflater.inflate(R.layout.fragment_userlist, container, false);

        headerLabel = (TextView) view.findViewById(R.id.header_label);
        dialog = view.findViewById(R.id.dialog_content);
        view.findViewById(R.id.close_button).setOnClickListener(ViewUtil.delayed(v -> listBinder.onCloseClicked()));
        // A tap on the root view also closes, so tapping outside any child that handles its own
        // clicks dismisses the dialog.
        view.setOnClickListener(v -> listBinder.onCloseClicked());


        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.userlist_recyclerview);
        recyclerView.setHasFixedSize(false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        adapter = new Adapter();
        // Row ids come from each entry's getId, so ids must be unique across the list for
        // RecyclerView to match rows across full refreshes.
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);

        return view;
    }


    @Override
    public void setHeader(String header) {
        headerLabel.setText(header);
    }

    @Override
    public void setItems(List<UserListDialogSelector.UserListEntry> items) {
        // The whole list is swapped and every row is rebound; there is no diffing.
        adapter.items = items;
        adapter.notifyDataSetChanged();

        // The content is made visible once a non-empty list arrives; nothing in this class hides
        // it again when a later list is empty.
        if (items.size() > 0) {
            dialog.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pairs with stopListeningForUpdates in onPause, so updates arrive only while the fragment
        // is resumed.
        listBinder.startListeningForUpdates();
    }

    @Override
    public void onPause() {
        super.onPause();
        listBinder.stopListeningForUpdates();
    }

    @Override
    public void navigateBack() {
        // The manager is null when the fragment is not attached, in which case nothing happens;
        // otherwise the top back-stack entry is popped.
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            fragmentManager.popBackStack();
        }
    }

    /**
     * Each holder gets its own item binder, built from the holder itself as the view and its
     * user_icon view; onBindViewHolder then hands entries to that binder.
     */
    private static class ViewHolder extends RecyclerView.ViewHolder implements UserListDialogItemView {
        private final TextView usernameLabel;

        private final UserListDialogItemBinder binder;

        public ViewHolder(View view, UserListDialogItemBinderFactory binderFactory) {
            super(view);
            binder = binderFactory.createItemBinder(this, view.findViewById(R.id.user_icon));
            usernameLabel = (TextView) view.findViewById(R.id.username_label);
        }

        @Override
        public void setUserName(String userName) {
            usernameLabel.setText(userName);
        }
    }

    /**
     * A non-static inner class so it can reach the fragment's inflater and listBinder, which
     * serves as the item binder factory.
     */
    private class Adapter extends RecyclerView.Adapter<ViewHolder> {
        /**
         * Starts as an empty list, so getItemCount is 0 until the first setItems.
         */
        public List<UserListDialogSelector.UserListEntry> items = ImmutableList.of();

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.holder_userlist_dialog, parent, false);
            return new ViewHolder(view, listBinder);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            UserListDialogSelector.UserListEntry info = items.get(position);
            holder.binder.bind(info);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            return items.get(position).getId();
        }
    }
}
