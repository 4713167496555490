/*
 * Shows the detailed error list for one error type. It creates an ErrorListBinder, passes it the
 * "errorType" argument when arguments exist, and hands each SparseArray the binder reports to a
 * DetailedErrorRecyclerViewAdapter. The binder listens only between onResume and onPause.
 */
package capture.app.upload;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import capture.app.App;
import capture.app.R;
import capture.lib.ServiceProvider;
import capture.lib.util.SparseArray;
import capture.lib.views.upload.ErrorListBinder;
import capture.lib.views.upload.ErrorListView;

public class ErrorListFragment extends Fragment implements ErrorListView {

  public static final String TAG = "ErrorListFragment";

  private RecyclerView errorList;

  private DetailedErrorRecyclerViewAdapter errorRecyclerAdapter;

  private ErrorListBinder errorListBinder;

  private LinearLayout view;

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    // The inflated layout is kept in a field and reused when the view is created again. The binder
    // and adapter are rebuilt each time.
    if (view == null) {
      view = (LinearLayout) inflater.inflate(R.layout.fragment_error_detailed_list, container, false);
    }

    errorList = view.findViewById(R.id.list);
    errorList.setLayoutManager(new LinearLayoutManager(getActivity()));

    ServiceProvider serviceProvider = App.getServiceProvider(getContext());
    errorListBinder = serviceProvider.createErrorListBinder(this);

    Bundle args = getArguments();
    if (args != null) {
      // When arguments are present they must carry an Integer under "errorType"; a missing entry
      // fails on unboxing.
      int type = (Integer) args.get("errorType");
      errorListBinder.setCurrentErrorType(type);
    }

    errorRecyclerAdapter = new DetailedErrorRecyclerViewAdapter(serviceProvider);

    errorList.setAdapter(errorRecyclerAdapter);

    return view;
  }

  @Override
  public void setErrorList(SparseArray items) {
    errorRecyclerAdapter.setItems(items);
  }

  @Override
  public void onResume() {
    super.onResume();
    errorListBinder.startListeningForUpdates();
  }

  @Override
  public void onPause() {
    super.onPause();
    errorListBinder.stopListeningForUpdates();
  }
}
