/*
 * Shows upload status: a set of condition indicators (auto upload, old-file sync, login, space,
 * Wi-Fi, network, downsynced timeline, mobile data for everything and for video) above a list of
 * upload items. The activity hands itself as the SecretUploadStatusView to a binder from the
 * service provider. State then arrives through the setters, each of which marks one indicator by
 * its selected state, and through setItems for the list. Each row gets its own item binder from
 * the activity's binder, with the row holder as that binder's view. The binder listens only
 * between onResume and onPause.
 */
package capture.app.upload;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import capture.app.App;
import capture.app.R;
import capture.app.util.ItemMarginDecoration;
import capture.app.util.NavigationUtil;
import capture.app.util.ViewUtil;
import capture.lib.media.Image;
import capture.lib.util.Identifiable;
import capture.lib.views.upload.SecretUploadStatusBinder;
import capture.lib.views.upload.SecretUploadStatusItemBinder;
import capture.lib.views.upload.SecretUploadStatusItemView;
import capture.lib.views.upload.SecretUploadStatusView;

import com.google.common.collect.ImmutableList;

import java.util.List;

public class SecretUploaderActivity extends AppCompatActivity implements SecretUploadStatusView {

  private SecretUploadStatusBinder binder;
  private SecretUploadStatusAdapter adapter;

  /**
   * Whether the expandable section is shown. It changes only through updateExpansionContent, which
   * keeps the toggle's selected state and the content's visibility in step.
   */
  private boolean expanded;
  private View expansionToggle;
  private View expandedContent;
  private View autoUpload;
  private View syncOld;
  private View loggedIn;
  private View availableSpace;
  private View hasWifi;
  private View hasNetwork;
  private View hasDownsynced;
  private View mobileEnabled;
  private View mobileEnabledForVideo;

  /**
   * Read by each SecretUploadHolder to inflate its row layout.
   */
  private LayoutInflater inflater;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Window features must be requested before setContentView, which is why this call comes first.
    this.getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
    setContentView(R.layout.activity_secret_upload_status);

    findViewById(R.id.toolbar_button_up)
        .setOnClickListener(
            v -> {
              // Up navigation returns to the parent task with a "resumedTab" extra of 1.
              NavigationUtil.navigateUpOrRecreateParentTask(
                  this,
                  intent -> {
                    intent.putExtra("resumedTab", 1);
                  });
            });

    expansionToggle = findViewById(R.id.expansion_toggle);
    expandedContent = findViewById(R.id.expandable_content);
    expansionToggle.setOnClickListener(
        v -> {
          updateExpansionContent(!expanded);
        });
    // Starts collapsed. This runs after both views are found because updateExpansionContent uses
    // them.
    updateExpansionContent(false);

    autoUpload = findViewById(R.id.auto_upload);
    syncOld = findViewById(R.id.sync_old);
    loggedIn = findViewById(R.id.logged_in);
    availableSpace = findViewById(R.id.available_space);
    hasWifi = findViewById(R.id.has_wifi);
    hasNetwork = findViewById(R.id.has_network);
    hasDownsynced = findViewById(R.id.has_downsynced);
    mobileEnabled = findViewById(R.id.mobile_enabled);
    mobileEnabledForVideo = findViewById(R.id.mobile_enabled_for_video);

    RecyclerView recyclerView = findViewById(R.id.upload_recycler);
    recyclerView.setAdapter(adapter = new SecretUploadStatusAdapter());
    recyclerView.setLayoutManager(new LinearLayoutManager(this));
    recyclerView.addItemDecoration(new ItemMarginDecoration(R.dimen.card_outer_margin));

    inflater = LayoutInflater.from(this);

    // Created last, so every view field and the adapter that the setters touch are already
    // assigned if the binder reports state right away.
    binder = App.getServiceProvider(this).createSecretUploadStatusBinder(this);
  }

  private void updateExpansionContent(boolean expanded) {
    this.expanded = expanded;
    expansionToggle.setSelected(expanded);
    ViewUtil.setVisible(expandedContent, this.expanded);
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

  @Override
  public void setItems(List<Identifiable> items) {
    // The whole list is replaced and redrawn; stable ids let the RecyclerView match rows across
    // the change.
    adapter.items = items;
    adapter.notifyDataSetChanged();
  }

  @Override
  public void setAutoUploadEnabled(boolean enabled) {
    // Each indicator setter only toggles selected state; how a selected view looks is left to the
    // layout.
    autoUpload.setSelected(enabled);
  }

  @Override
  public void setShouldSyncOldFiles(boolean shouldSyncOldFiles) {
    syncOld.setSelected(shouldSyncOldFiles);
  }

  @Override
  public void setIsLoggedIn(boolean loggedIn) {
    this.loggedIn.setSelected(loggedIn);
  }

  @Override
  public void setHasAvailableSpace(boolean hasAvailableSpace) {
    availableSpace.setSelected(hasAvailableSpace);
  }

  @Override
  public void setHasWiFi(boolean hasWiFi) {
    hasWifi.setSelected(hasWiFi);
  }

  @Override
  public void setHasNetwork(boolean hasNetwork) {
    this.hasNetwork.setSelected(hasNetwork);
  }

  @Override
  public void setHasDownsyncedTimeline(boolean hasDownsyncedTimeline) {
    hasDownsynced.setSelected(hasDownsyncedTimeline);
  }

  @Override
  public void setMobileEnabled(boolean mobileEnabled) {
    this.mobileEnabled.setSelected(mobileEnabled);
  }

  @Override
  public void setMobileEnabledForVideo(boolean mobileEnabledForVideo) {
    this.mobileEnabledForVideo.setSelected(mobileEnabledForVideo);
  }

  private class SecretUploadStatusAdapter extends RecyclerView.Adapter<SecretUploadHolder> {

    /**
     * Starts empty rather than null, so getItemCount works before the first setItems.
     */
    private List<Identifiable> items = ImmutableList.of();

    SecretUploadStatusAdapter() {
      // Ids come from getItemId, which uses each Identifiable's id.
      setHasStableIds(true);
    }

    @Override
    public int getItemCount() {
      return items.size();
    }

    @NonNull
    @Override
    public SecretUploadHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
      return new SecretUploadHolder(parent);
    }

    @Override
    public void onBindViewHolder(@NonNull SecretUploadHolder holder, int position) {
      // The holder's own item binder receives the item for this position. The holder implements
      // SecretUploadStatusItemView, the view that binder was created with.
      holder.itemBinder.bind(items.get(position));
    }

    @Override
    public long getItemId(int position) {
      // A null entry gets id -1 instead of throwing; an item whose id is 7 reports 7.
      Identifiable item = items.get(position);
      if (item == null) {
        return -1;
      } else {
        return item.getId();
      }
    }
  }

  private class SecretUploadHolder extends RecyclerView.ViewHolder
      implements SecretUploadStatusItemView {

    private final View status;
    private final View contentContainer;
    private final ImageView thumb;
    private final TextView nameLabel;
    private final TextView objectId;
    private final TextView sizeLabel;
    private final TextView timestampLabel;
    private final TextView attemptsLabel;
    private final TextView errorLabel;
    private final SecretUploadStatusItemBinder itemBinder;

    SecretUploadHolder(ViewGroup parent) {
      super(inflater.inflate(R.layout.holder_secret_upload_item, parent, false));
      status = itemView.findViewById(R.id.status);
      contentContainer = itemView.findViewById(R.id.container_content);
      thumb = itemView.findViewById(R.id.thumb);
      nameLabel = itemView.findViewById(R.id.filename);
      objectId = itemView.findViewById(R.id.objectid);
      sizeLabel = itemView.findViewById(R.id.size);
      timestampLabel = itemView.findViewById(R.id.timestamp);
      attemptsLabel = itemView.findViewById(R.id.attempts);
      errorLabel = itemView.findViewById(R.id.error_code);
      // Made from the activity's binder with this holder as its view, so each row keeps one binder
      // across rebinds to different items.
      itemBinder = binder.createItemBinder(this);
    }

    @Override
    public void setStyle(int statusStyle) {
      // Style codes 0 to 5 each set a status colour. Only 5 also dims the content to half opacity,
      // and the others restore full opacity because holders are reused. Any other code leaves the
      // previous colour and alpha in place.
      switch (statusStyle) {
        case 0:
          status.setBackgroundResource(R.color.CaptureGreen500);
          contentContainer.setAlpha(1f);
          break;
        case 1:
          status.setBackgroundResource(R.color.CaptureGreen200);
          contentContainer.setAlpha(1f);
          break;
        case 2:
          status.setBackgroundResource(R.color.CaptureGrey700);
          contentContainer.setAlpha(1f);
          break;
        case 3:
          status.setBackgroundResource(R.color.CaptureYellow);
          contentContainer.setAlpha(1f);
          break;
        case 4:
          status.setBackgroundResource(R.color.CaptureRed);
          contentContainer.setAlpha(1f);
          break;
        case 5:
          status.setBackgroundResource(R.color.CaptureGreen200);
          contentContainer.setAlpha(0.5f);
          break;
      }
    }

    @Override
    public void setImage(Image image) {
      ViewUtil.setImage(thumb, image);
    }

    @Override
    public void setNameLabel(String label) {
      nameLabel.setText(label);
    }

    @Override
    public void setIdLabel(String id) {
      objectId.setText(id);
    }

    @Override
    public void setSizeLabel(String sizeLabel) {
      this.sizeLabel.setText(sizeLabel);
    }

    @Override
    public void setTimestampLabel(String timestampLabel) {
      this.timestampLabel.setText(timestampLabel);
    }

    @Override
    public void setAttemptsLabel(String label) {
      attemptsLabel.setText(label);
    }

    @Override
    public void setErrorLabel(String errorLabel) {
      this.errorLabel.setText(errorLabel);
    }
  }
}
