/*
 * Shows upload statistics as the view half of an UploadsBinder. onCreateView inflates or reuses
 * the layout, gets a binder from the app's service provider with this fragment as its view, and
 * wires the failure toggle and the error list. The binder then drives the screen through the
 * UploadsView methods for the chart, counts, connection, error toggle and error list. It gets
 * updates only between onResume and onPause. Tapping an error row asks the hosting UploadsActivity
 * to open the errors of that row's lastError type.
 */
package capture.app.upload;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import capture.app.App;
import capture.app.R;
import capture.app.settings.ExpandableSettingsItem;
import capture.app.util.ViewUtil;
import capture.app.widget.BarChart;
import capture.app.widget.StatusText;
import capture.lib.CaptureStrings;
import capture.lib.logger.Logger;
import capture.lib.objectstore.objects.SyncObject;
import capture.lib.platform.NetworkConnectionType;
import capture.lib.util.MiscUtil;
import capture.lib.util.SparseArray;
import capture.lib.views.upload.UploadsBinder;
import capture.lib.views.upload.UploadsView;

import java.util.HashMap;

public class UploadsFragment extends Fragment implements UploadsView {
    public static final String TAG = "UploadsFragment";

    private BarChart barChart;
    private LinearLayout summaryView;

    private HorizontalScrollView statsView;

    private ExpandableSettingsItem errorToggle;
    private RecyclerView errorListView;
    private ErrorRecyclerViewAdapter errorRecyclerAdapter;

    private TextView onDevice;

    /**
     * Kept on the fragment instance, so a recreated view reuses the layout inflated earlier.
     */
    private LinearLayout rootView;

    private UploadsBinder binder;

    public UploadsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflates only on the first call; later calls reuse the same layout but still create a
        // new binder and look up and rewire every view.
        rootView = rootView == null ?
                (LinearLayout) inflater.inflate(R.layout.fragment_uploads, container, false): rootView;
        // The binder is given this fragment as its UploadsView, so it calls back into the methods
        // below.
        binder = App.getServiceProvider(getContext()).createUploadsBinder(this);


        statsView = rootView.findViewById(R.id.stats);
        summaryView = rootView.findViewById(R.id.summary);
        barChart = summaryView.findViewById(R.id.barChart);

        errorListView = rootView.findViewById(R.id.error_list);
        errorToggle = rootView.findViewById(R.id.failureToggle);

        onDevice = rootView.findViewById(R.id.onDevice);
        // The label comes from CaptureStrings by key, not from an Android string resource.
        ViewUtil.setText(onDevice, CaptureStrings.getString("Stats_On_Phone"));

        // The click changes no view directly; the binder decides the new state and calls
        // showErrorList.
        errorToggle.setOnClickListener(v -> binder.toggleShowErrorList());

        errorListView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // The click handler casts the host to UploadsActivity, so any other host activity throws
        // ClassCastException on tap; the row's lastError is passed on as the error type.
        errorRecyclerAdapter = new ErrorRecyclerViewAdapter((item) -> {
            UploadsActivity activity = (UploadsActivity)getActivity();
            activity.showErrorsOfType(item.lastError);
        });

        errorListView.setAdapter(errorRecyclerAdapter);

        // Bar style is set once, before any plot call from the binder.
        barChart.setRoundedBars();

        return rootView;
    }

    @Override
    public void populateChart(HashMap<String, Object> chartProperties) {
        // The properties map is passed unchanged to BarChart.plot.
        barChart.plot(chartProperties);
    }

    /**
     * Adds one StatusText per entry to textSummaries and keeps existing children, so each call
     * adds to earlier rows; every entry must be a SyncObject or the cast throws.
     */
    public void populateStickyErrors(SparseArray stickyErrors) {
        LinearLayout textSummaries = summaryView.findViewById(R.id.textSummaries);

        for (int i = 0; i < stickyErrors.size(); i++) {
            SyncObject syncObject = (SyncObject)stickyErrors.get(i);
            StatusText statusText = new StatusText(getActivity());
            statusText.setStatus(syncObject);
            textSummaries.addView(statusText);
        }
    }

    @Override
    public void populateErrorList(SparseArray items, SparseArray keys) {
        // Both arrays go unchanged to the adapter, which rebuilds the rows from them.
        errorRecyclerAdapter.setItems(items, keys);
    }

    @Override
    public void showErrorToggle(int stickyErrorsCount, int errorsVariation) {
        // A count of zero hides the toggle and skips the text; any other value, negative included,
        // shows it.
        if (stickyErrorsCount == 0) {
            errorToggle.setVisibility(View.GONE);
            return;
        }

        // Picks the plural key above one: a count of 1 formats "Uploads_Failure" with 1, a count
        // of 3 formats "Uploads_Failures" with 3.
        String header = stickyErrorsCount > 1 ?
                CaptureStrings.formatString("Uploads_Failures", stickyErrorsCount) :
                CaptureStrings.formatString("Uploads_Failure", stickyErrorsCount);

        // A description appears only for two or more kinds: 2 formats "Uploads_Failure_Kinds" with
        // 2, while 0 or 1 passes null.
        String description = errorsVariation > 1 ?
                CaptureStrings.formatString("Uploads_Failure_Kinds", errorsVariation) :
                null;

        errorToggle.setHeader(header);
        errorToggle.setDescription(description);
        errorToggle.setVisibility(View.VISIBLE);
    }

    @Override
    public void showNoErrorCelebration() {
        // Only writes a debug log line; no view changes.
        Logger.debug("Show a message and illustration that conveys that everything is running smoothly");
    }

    @Override
    public void showErrorList(boolean isShowingErrorList) {
        // List visibility and the toggle's expanded state change together, so they stay in step.
        if (isShowingErrorList) {
            errorListView.setVisibility(View.VISIBLE);
            errorToggle.setExpanded();
        } else {
            errorListView.setVisibility(View.GONE);
            errorToggle.setContracted();
        }
    }

    /**
     * Each count setter finds its TextView in statsView on every call and formats the value with
     * MiscUtil.formatAsString.
     */
    @Override
    public void setNumberOfItemsOnDevice(Integer numOnDevice) {
        ((TextView)statsView.findViewById(R.id.numOnDevice)).setText( MiscUtil.formatAsString(numOnDevice));
    }

    @Override
    public void setNumberOfItemsUploaded(Integer numUploaded) {
        ((TextView)statsView.findViewById(R.id.numOfUploads)).setText( MiscUtil.formatAsString(numUploaded));
    }

    @Override
    public void setNumberOfItemsQueued(Integer numQueued) {
        ((TextView)statsView.findViewById(R.id.numQueued)).setText( MiscUtil.formatAsString(numQueued));
    }

    @Override
    public void setConnection(NetworkConnectionType connectionType) {
        String connectionText;
        ImageView connectionIcon = statsView.findViewById(R.id.connectionIcon);
        TextView connection = statsView.findViewById(R.id.connection);

        int drawableId;

        // A null connectionType throws NullPointerException at the switch; every value other than
        // WIFI and MOBILE gets the wifi-off icon and the no-connection text.
        switch (connectionType) {
            case WIFI:
                drawableId = R.drawable.material_network_wifi;
                connectionText = CaptureStrings.formatString(
                        "Stats_Connection",
                        CaptureStrings.getString("Generic_Wifi")
                );
                break;

            case MOBILE:
                drawableId = R.drawable.material_network_cell;
                connectionText = CaptureStrings.formatString(
                        "Stats_Connection",
                        CaptureStrings.getString("Generic_Mobile")
                );
                break;

            default:
                drawableId = R.drawable.cptr_wifi_off;
                connectionText = CaptureStrings.getString("Stats_No_Connection");
                break;
        }

        // The icon is loaded through ViewUtil with the fragment's context, which is null while
        // detached.
        connectionIcon.setImageDrawable(ViewUtil.getDrawable(getContext(), drawableId));
        connection.setText(connectionText);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with stopListeningForUpdates in onPause, so the binder pushes updates only while
        // the fragment is resumed.
        binder.startListeningForUpdates();
    }

    @Override
    public void onPause() {
        super.onPause();
        binder.stopListeningForUpdates();
    }

}
