/*
 * Launches image editor activities for photos and videos with a custom set of tools and assets,
 * and stores their output back into the object store. The start methods record the source URI and
 * creation time before launching; the caller reads them back through the getters when the result
 * for PHOTO_EDITOR_SDK_RESULT or VIDEO_EDITOR_SDK_RESULT arrives. getEditedMediaUri pulls the
 * output URI from that result, and addEditedPhoto loads it into the main file collection and then
 * rewrites its creation time and asset id. editImage instead builds an ACTION_EDIT intent for an
 * outside editor and first fetches the file on the executor.
 */
package capture.app.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.CancellationSignal;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import capture.app.libimpl.AndroidAssetStore;
import capture.app.selectmedia.CaptureFileProvider;
import capture.lib.Asset;
import capture.lib.AssetLoader;
import capture.lib.AssetStore;
import capture.lib.objectstore.ObjectStore;
import capture.lib.objectstore.StoredObject;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.util.Either;
import capture.lib.util.MiscUtil;
import capture.lib.util.async.AsyncResult;
import capture.lib.util.async.CancellationToken;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import ly.img.android.pesdk.PhotoEditorSettingsList;
import ly.img.android.pesdk.VideoEditorSettingsList;
import ly.img.android.pesdk.assets.filter.basic.FilterPackBasic;
import ly.img.android.pesdk.assets.font.basic.FontPackBasic;
import ly.img.android.pesdk.assets.frame.basic.FramePackBasic;
import ly.img.android.pesdk.assets.overlay.basic.OverlayPackBasic;
import ly.img.android.pesdk.assets.sticker.emoticons.StickerPackEmoticons;
import ly.img.android.pesdk.assets.sticker.shapes.StickerPackShapes;
import ly.img.android.pesdk.backend.model.EditorSDKResult;
import ly.img.android.pesdk.backend.model.constant.OutputMode;
import ly.img.android.pesdk.backend.model.state.LoadSettings;
import ly.img.android.pesdk.backend.model.state.SaveSettings;
import ly.img.android.pesdk.backend.model.state.manager.SettingsList;
import ly.img.android.pesdk.ui.activity.EditorBuilder;
import ly.img.android.pesdk.ui.activity.VideoEditorBuilder;
import ly.img.android.pesdk.ui.model.state.UiConfigAdjustment;
import ly.img.android.pesdk.ui.model.state.UiConfigFilter;
import ly.img.android.pesdk.ui.model.state.UiConfigFrame;
import ly.img.android.pesdk.ui.model.state.UiConfigMainMenu;
import ly.img.android.pesdk.ui.model.state.UiConfigOverlay;
import ly.img.android.pesdk.ui.model.state.UiConfigSticker;
import ly.img.android.pesdk.ui.model.state.UiConfigText;
import ly.img.android.pesdk.ui.panels.item.AbstractIdItem;
import ly.img.android.pesdk.ui.panels.item.AdjustOption;
import ly.img.android.pesdk.ui.panels.item.OverlayItem;
import ly.img.android.pesdk.ui.panels.item.ToolItem;
import ly.img.android.pesdk.ui.utils.DataSourceIdItemList;

public class EditMediaHelper {

    /**
     * Intent extra keys filled in by editImage.
     */
    public final static String CREATION_DATE_IN_SECONDS = "CREATION_DATE_IN_SECONDS";
    public final static String IS_VIDEO = "IS_VIDEO";

    /**
     * Request codes for startActivityForResult; they differ so a result can be matched to the
     * editor that produced it.
     */
    public final static int PHOTO_EDITOR_SDK_RESULT = 100001;

    public final static int VIDEO_EDITOR_SDK_RESULT = 100002;

    private final Context context;
    private final AssetStore assetStore;
    private final ObjectStore objectStore;
    /**
     * Passed as is to AsyncResult for the background steps; it may be null.
     */
    private final Executor threadPoolExecutor;
    private final AssetLoader assetLoader;
    /**
     * Set by each start method and kept until the next launch, so the result handler can read the
     * values back.
     */
    private Uri sourceUri;
    private double editAssetCtime;

    public EditMediaHelper(@NonNull Context context,
                           @NonNull AssetStore assetStore,
                           @NonNull ObjectStore objectStore,
                           @Nullable Executor threadPoolExecutor,
                           @NonNull AssetLoader assetLoader) {

        this.context = context;
        this.assetStore = assetStore;
        this.objectStore = objectStore;
        this.threadPoolExecutor = threadPoolExecutor;
        this.assetLoader = assetLoader;
    }

    public void startPhotoEditor(Fragment fragment, Uri photoUri, double creationTime) {
        PhotoEditorSettingsList photoEditorSettingsList = null;
        try {
            // Recorded first, so the getters reflect this launch even if building the editor fails
            // later.
            sourceUri = photoUri;
            editAssetCtime = creationTime;
            photoEditorSettingsList = createPhotoEditorSDKSettingsList();

            // Runs after the packs are installed, so the filter and overlay lists being reordered
            // already hold them.
            rearrangeEditingTools(photoEditorSettingsList);

            photoEditorSettingsList
                    .getSettingsModel(LoadSettings.class)
                    .setSource(photoUri);


            new EditorBuilder(fragment.requireActivity())
                    .setSettingsList(photoEditorSettingsList)
                    .startActivityForResult(fragment, PHOTO_EDITOR_SDK_RESULT);
        } finally {
            // Release memory
            if (photoEditorSettingsList != null) {
                // The finally block releases the settings list after the launch returns or throws.
                photoEditorSettingsList.release();
            }
        }
    }

    /**
     * Same steps as startPhotoEditor, using the video settings and builder.
     */
    public void startVideoEditor(Fragment fragment, Uri videoUri, double creationTime) {
        VideoEditorSettingsList videoEditorSettingsList = null;
        try {
            sourceUri = videoUri;
            editAssetCtime = creationTime;
            videoEditorSettingsList = createVideoEditorSDKSettingsList();
            rearrangeEditingTools(videoEditorSettingsList);

            videoEditorSettingsList
                    .getSettingsModel(LoadSettings.class)
                    .setSource(videoUri);

            new VideoEditorBuilder(fragment.requireActivity())
                    .setSettingsList(videoEditorSettingsList)
                    .startActivityForResult(fragment, VIDEO_EDITOR_SDK_RESULT);
        } finally {
            // Release memory
            if (videoEditorSettingsList != null) {
                videoEditorSettingsList.release();
            }
        }
    }

    public AsyncResult<Intent> editImage(final long fileId, @NonNull CancellationToken canceller) {
        return objectStore
                .getObjectAsync(fileId)
                .then(object -> {
                    // The stored object must be a FileObject, otherwise this cast throws.
                    FileObject fileObject = (FileObject)object;

                    final Intent editIntent = new Intent();
                    editIntent.setAction(Intent.ACTION_EDIT);
                    // The read grant lets the receiving editor open the provider URI.
                    editIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    editIntent.setDataAndType(
                            CaptureFileProvider.uriForFile(assetStore,fileObject),
                            MiscUtil.getMimeTypeFromAssetType(fileObject.getAssetType())
                    );

                    // Creation time and video flag travel with the intent so the result handler
                    // can restore them.
                    editIntent.putExtra(CREATION_DATE_IN_SECONDS, fileObject.creationTime);
                    editIntent.putExtra(EditMediaHelper.IS_VIDEO, fileObject.isVideo());

                    CancellationSignal downloadSignal = new CancellationSignal();
                    // Cancelling the caller's token cancels the signal passed to the fetch below.
                    canceller.addListener(unused -> downloadSignal.cancel());

                    // Called before the intent is returned, so it has finished (or been cancelled)
                    // by the time the caller gets the intent.
                    CaptureFileProvider.getFileIfLocalOrCachedElseDownload(context, fileId, downloadSignal);
                    return editIntent;
                }, threadPoolExecutor);
    }

    public Uri getSourceUri() {
        return sourceUri;
    }

    public double getEditAssetCtime() {
        return editAssetCtime;
    }

    /**
     * Wraps the editor's result intent to read its output URI.
     */
    public Uri getEditedMediaUri(Intent data) {
        EditorSDKResult editorSDKResult = new EditorSDKResult(data);
        return editorSDKResult.getResultUri();
    }

    /**
     * Three stages: build the asset list on the executor, load it into the main file collection,
     * then update the stored object. The returned value is the stored file id.
     */
    public AsyncResult<Long> addEditedPhoto(Uri ledgerEditedUri, double creationTimeSeconds) {
        return AsyncResult.onExecutor(threadPoolExecutor, () -> {
            // Get the asset and add to main file collection
            List<Either> assets = new ArrayList<>();
            // A null URI leaves the list empty.
            if (ledgerEditedUri != null) {
                // assetStore must be an AndroidAssetStore, otherwise this cast throws.
                Asset asset = ((AndroidAssetStore) assetStore).getAsset(ledgerEditedUri);
                assets.add(Either.left(asset));
            }
            return assets;
        }).thenAsync(assetLoader::loadManuallyToMainFileCollection)
          .thenAsync(loadResult -> {
              // Takes the first stored id and assumes the load produced at least one.
              long fileIdStored = (Long) loadResult.fileIds.get(0);
              //Update the creationTime and the assetId in the edited file.
              AsyncResult<?> result = objectStore
                      .runTransactionOnExecutor(
                        () -> objectStore.getObject(fileIdStored),
                        "Getting of the object of the edited item")
                      .then(object -> {
                          // Copy of the stored object carrying the requested creation time.
                          FileObject fileObject = FileObject.withCreationTime((FileObject)object,
                            creationTimeSeconds);

                          String newAssetId = null;
                          if (fileObject.assetId != null) {
                              Asset asset = assetStore.getAsset(fileObject.assetId);
                              // fixCreationTime returns an Either whose value is used as the
                              // replacement asset id.
                              newAssetId = (String) assetStore.fixCreationTime(asset, fileObject).getValue();
                          }

                          // Both results are carried into the write transaction below.
                          return new Pair<>(fileObject, newAssetId);
                      })
                      .then(pair -> objectStore.runTransactionOnExecutor(
                        () -> objectStore.modifyObject(
                          fileIdStored,
                          object -> {
                              FileObject.Builder builder = new FileObject.Builder();
                              // Starts from the copy that carries the new creation time, so the
                              // write keeps it.
                              builder.reset(pair.first);
                              if (pair.second != null) {
                                  // The old asset id is kept when no replacement was produced.
                                  builder.assetId = pair.second;
                              }
                              return builder.createObject();
                          }),
                        "Updating the edited item's asset ID"));
              // The update chain is not awaited; a failure there is only logged.
              result.logException("Failed to store the edited photo!");
              // Resolves with the id as soon as loading is done, without waiting for the update.
              return AsyncResult.of(fileIdStored);
          });
    }

    private PhotoEditorSettingsList createPhotoEditorSDKSettingsList() {
        // Installs the basic filter, font, frame, overlay and two sticker packs into a fresh
        // settings list.
        PhotoEditorSettingsList settingsList = new PhotoEditorSettingsList(true);
        settingsList
                .getSettingsModel(UiConfigFilter.class)
                .setFilterList(FilterPackBasic.getFilterPack());

        settingsList
                .getSettingsModel(UiConfigText.class)
                .setFontList(FontPackBasic.getFontPack());

        settingsList
                .getSettingsModel(UiConfigFrame.class)
                .setFrameList(FramePackBasic.getFramePack());

        settingsList
                .getSettingsModel(UiConfigOverlay.class)
                .setOverlayList(OverlayPackBasic.getOverlayPack());

        settingsList
                .getSettingsModel(UiConfigSticker.class)
                .setStickerLists(
                        StickerPackEmoticons.getStickerCategory(),
                        StickerPackShapes.getStickerCategory()
                );

        // EXPORT_IF_NECESSARY is passed as the output mode.
        settingsList.getSettingsModel(SaveSettings.class)
                .setOutputMode(OutputMode.EXPORT_IF_NECESSARY);

        return settingsList;
    }

    private VideoEditorSettingsList createVideoEditorSDKSettingsList() {
        // Same configuration as the photo list, built on the video settings type.
        VideoEditorSettingsList settingsList = new VideoEditorSettingsList(true);
        settingsList
                .getSettingsModel(UiConfigFilter.class)
                .setFilterList(FilterPackBasic.getFilterPack());

        settingsList
                .getSettingsModel(UiConfigText.class)
                .setFontList(FontPackBasic.getFontPack());

        settingsList
                .getSettingsModel(UiConfigFrame.class)
                .setFrameList(FramePackBasic.getFramePack());

        settingsList
                .getSettingsModel(UiConfigOverlay.class)
                .setOverlayList(OverlayPackBasic.getOverlayPack());

        settingsList
                .getSettingsModel(UiConfigSticker.class)
                .setStickerLists(
                        StickerPackEmoticons.getStickerCategory(),
                        StickerPackShapes.getStickerCategory()
                );

        settingsList.getSettingsModel(SaveSettings.class)
                .setOutputMode(OutputMode.EXPORT_IF_NECESSARY);

        return settingsList;
    }

    /**
     * Each step replaces one menu list with a filtered, reordered copy of it.
     */
    private void rearrangeEditingTools(SettingsList settingsList) {
        rearrangeToolList(settingsList);
        rearrangeAdjustments(settingsList);
        rearrangeFilters(settingsList);
        rearrangeOverlays(settingsList);
    }

    private void rearrangeToolList(SettingsList settingsList) {
        // Display order of the main menu; tools missing from this list are dropped.
        ImmutableList<String> toolsChosen = ImmutableList.of(
                "imgly_tool_trim",
                "imgly_tool_transform",
                "imgly_tool_adjustment",
                "imgly_tool_focus",
                "imgly_tool_filter",
                "imgly_tool_overlay",
                "imgly_tool_text",
                "imgly_tool_text_design",
                "imgly_tool_sticker_selection",
                "imgly_tool_frame",
                "imgly_tool_brush"
        );

        UiConfigMainMenu uiConfigMainMenu = settingsList.getSettingsModel(UiConfigMainMenu.class);
        // This is the list held by the settings model, and the loop below removes items from it.
        ArrayList<ToolItem> toolsAll = uiConfigMainMenu.getToolList();
        ArrayList<ToolItem> tools = new ArrayList<>();
        // For each chosen id in order, the first matching tool is moved over. Example: existing
        // [A, B, C] with chosen [C, A] gives [C, A], and B is dropped.
        for (int i = 0; i < toolsChosen.size(); i++) {
            for (int j = 0; j < toolsAll.size(); j++) {
                ToolItem tool = toolsAll.get(j);
                if (tool.getId().equals(toolsChosen.get(i))) {
                    tools.add(tool);
                    // break right after remove, so the inner loop never reads the shifted list.
                    toolsAll.remove(tool);
                    break;
                }
            }
        }
        // Chosen ids that match no existing tool are skipped.
        uiConfigMainMenu.setToolList(tools);
    }

    private void rearrangeAdjustments(SettingsList settingsList) {
        // Adjust options are matched by numeric id and come out in this order.
        List<Integer> adjustOptionsChosen = ImmutableList.of(
                14,
                10,
                5,
                9,
                11,
                7,
                13,
                12,
                8,
                6,
                4,
                15,
                3
        );

        UiConfigAdjustment uiConfigAdjustment = settingsList.getSettingsModel(UiConfigAdjustment.class);
        ArrayList<AdjustOption> adjustOptionsAll = uiConfigAdjustment.getOptionList();
        ArrayList<AdjustOption> adjustOptions = new ArrayList<>();
        for (int i = 0; i < adjustOptionsChosen.size(); i++) {
            for (int j = 0; j < adjustOptionsAll.size(); j++) {
                AdjustOption adjustOption = adjustOptionsAll.get(j);
                if (adjustOption.getId() == adjustOptionsChosen.get(i)) {
                    adjustOptions.add(adjustOption);
                    adjustOptionsAll.remove(adjustOption);
                    break;
                }
            }
        }
        // Options whose ids are not listed are dropped.
        uiConfigAdjustment.setOptionList(adjustOptions);
    }

    private void rearrangeFilters(SettingsList settingsList) {
        // Filter or category ids in display order; other entries are dropped.
        List<String> filtersChosen = ImmutableList.of(
                "imgly_filter_none",
                "imgly_filter_category_warm",
                "imgly_filter_category_cold",
                "imgly_filter_category_smooth",
                "imgly_filter_category_bw",
                "imgly_filter_category_legacy",
                "imgly_filter_category_vintage",
                "imgly_filter_category_duotone"
        );

        UiConfigFilter uiConfigFilter = settingsList.getSettingsModel(UiConfigFilter.class);
        DataSourceIdItemList<AbstractIdItem> filtersAll = uiConfigFilter.getFilterList();
        // Fresh list that gets only the chosen entries, in the chosen order.
        DataSourceIdItemList<AbstractIdItem> filters = new DataSourceIdItemList<>();
        for (int i = 0; i < filtersChosen.size(); i++) {
            for (int j = 0; j < filtersAll.size(); j++) {
                AbstractIdItem filter = filtersAll.get(j);
                if (filter.getId().equals(filtersChosen.get(i))) {
                    filters.add(filter);
                    filtersAll.remove(filter);
                    break;
                }
            }
        }
        // Replaces the installed basic pack with the reordered subset.
        uiConfigFilter.setFilterList(filters);
    }

    private void rearrangeOverlays(SettingsList settingsList) {
        // Overlay ids in display order; unlisted overlays are dropped.
        List<String> overlaysChosen = ImmutableList.of(
                "imgly_overlay_none",
                "imgly_overlay_vintage",
                "imgly_overlay_golden",
                "imgly_overlay_lightleak1",
                "imgly_overlay_rain",
                "imgly_overlay_paper",
                "imgly_overlay_mosaic"
        );

        UiConfigOverlay uiConfigOverlay = settingsList.getSettingsModel(UiConfigOverlay.class);
        DataSourceIdItemList<OverlayItem> overlaysAll = uiConfigOverlay.getOverlayList();
        // Filled by the same move-and-break loop as the tool list.
        DataSourceIdItemList<OverlayItem> overlays = new DataSourceIdItemList<>();
        for (int i = 0; i < overlaysChosen.size(); i++) {
            for (int j = 0; j < overlaysAll.size(); j++) {
                OverlayItem overlay = overlaysAll.get(j);
                if (overlay.getId().equals(overlaysChosen.get(i))) {
                    overlays.add(overlay);
                    overlaysAll.remove(overlay);
                    break;
                }
            }
        }
        // Replaces the overlay list in the settings model.
        uiConfigOverlay.setOverlayList(overlays);
    }
}
