/*
 * Lists failed downloads in a two-column grid. onCreate builds a DownloadErrorsBinder with this
 * activity as its view and gives it to the adapter; the binder then pushes rows through
 * populateErrorImages and the title through setTitle. Updates are listened for only between
 * onResume and onPause, and Retry asks the binder to retry before closing, while Dismiss and Up
 * simply close.
 */
package capture.app.download;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import capture.app.App;
import capture.app.R;
import capture.app.util.ViewUtil;
import capture.lib.views.download.DownloadErrorsBinder;
import capture.lib.views.download.DownloadErrorsView;

import java.util.List;

public class DownloadErrorsDisplayActivity extends AppCompatActivity implements DownloadErrorsView {

    private DetailedDownloadErrorRecyclerViewAdapter errorRecyclerAdapter;
    private DownloadErrorsBinder binder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_downloads);
        RecyclerView downloadedRecyclerView = findViewById(R.id.download_recyclerview);
        downloadedRecyclerView.setHasFixedSize(true);
        downloadedRecyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        // The binder must exist before the adapter, whose view holders ask it for item binders.
        binder = App.getServiceProvider(this).createDownloadsErrorBinder(this);
        errorRecyclerAdapter = new DetailedDownloadErrorRecyclerViewAdapter(binder);
        downloadedRecyclerView.setAdapter(errorRecyclerAdapter);

        findViewById(R.id.toolbar_icon_up).setOnClickListener(v -> finish());
        findViewById(R.id.button_dismiss).setOnClickListener(v -> finish());
        // Retries first, then finishes, so the retry request is made while the binder is still in
        // use.
        findViewById(R.id.button_retry).setOnClickListener(v -> {
            binder.retryDownloads();
            finish();
        });
    }

    @Override
    public void populateErrorImages(List<Long> ids, List<String> errors) {
        // An empty id list returns early and leaves the previous rows in place, so an update down
        // to zero errors does not clear the grid.
        if(ids.size()<1)
        {
            return;
        }
        errorRecyclerAdapter.setItems(ids,errors);
    }

    @Override
    public void setTitle(String text) {
        ViewUtil.setText((TextView) findViewById(R.id.toolbar_title), text);
    }

    @Override
    protected void onResume() {
        super.onResume();
        binder.startListeningForUpdates();
    }

    @Override
    protected void onPause() {
        super.onPause();
        binder.stopListeningForUpdates();
    }
}
