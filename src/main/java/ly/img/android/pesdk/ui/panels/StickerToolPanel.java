/*
 * Sticker picker panel that shows a horizontal category list and, below it, either a grid of
 * stickers or a custom sticker fragment for the chosen category. Every selection path ends in
 * chooseSticker: grid clicks, gallery imports, custom fragments and metadata dialogs. It either
 * swaps the asset of the image sticker layer that was selected when the panel opened, or adds a
 * new sticker layer. Imported and fragment-supplied stickers are first registered as temporary
 * assets in AssetConfig, then chosen on the main thread. Metadata stickers park their asset in
 * UiStateSticker until the dialog calls setMetadata. onAttached must run before any click, because
 * it finds the views, builds both adapters and restores the saved category index.
 */
package ly.img.android.pesdk.ui.panels;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentContainerView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Map;

import kotlin.Unit;

import ly.img.android.PESDK;
import ly.img.android.SourceType;
import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.backend.model.config.ImageStickerAsset;
import ly.img.android.pesdk.backend.model.state.AbsLayerSettings;
import ly.img.android.pesdk.backend.model.state.AssetConfig;
import ly.img.android.pesdk.backend.model.state.CanvasSettings;
import ly.img.android.pesdk.backend.model.state.LayerListSettings;
import ly.img.android.pesdk.backend.model.state.layer.ImageStickerLayerSettings;
import ly.img.android.pesdk.backend.model.state.layer.SpriteLayerSettings;
import ly.img.android.pesdk.backend.model.state.manager.Settings;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.ui.activity.ImgLyActivity;
import ly.img.android.pesdk.ui.adapter.DataSourceInterface;
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter;
import ly.img.android.pesdk.ui.model.state.UiConfigSticker;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;
import ly.img.android.pesdk.ui.model.state.UiStateSticker;
import ly.img.android.pesdk.ui.panels.item.AbstractIdItem;
import ly.img.android.pesdk.ui.panels.item.CustomStickerCategoryItem;
import ly.img.android.pesdk.ui.panels.item.ImageStickerItem;
import ly.img.android.pesdk.ui.panels.item.MetadataImageStickerItem;
import ly.img.android.pesdk.ui.panels.item.PersonalStickerAddItem;
import ly.img.android.pesdk.ui.panels.item.StickerCategoryItem;
import ly.img.android.pesdk.ui.smart.MetadataProvider;
import ly.img.android.pesdk.ui.smart.StickerMetadataListener;
import ly.img.android.pesdk.ui.sticker.R;
import ly.img.android.pesdk.ui.sticker.custom.CustomStickerSelectedListener;
import ly.img.android.pesdk.ui.sticker.custom.CustomStickersFragment;
import ly.img.android.pesdk.ui.utils.IntentUtils;
import ly.img.android.pesdk.ui.widgets.DraggableExpandView;
import ly.img.android.pesdk.ui.widgets.HorizontalListView;
import ly.img.android.pesdk.utils.DataSourceArrayList;
import ly.img.android.pesdk.utils.SetHardwareAnimatedViews;
import ly.img.android.pesdk.utils.ThreadUtils;

/**
 * The panel is the click listener for both adapters and the change callback of the category list,
 * and it receives stickers from custom fragments and metadata dialogs, so one instance coordinates
 * all of them.
 */
public class StickerToolPanel extends AbstractToolPanel implements
    DataSourceListAdapter.OnItemClickListener<AbstractIdItem>, DataSourceArrayList.Callback,
    CustomStickerSelectedListener, StickerMetadataListener {

  public final static String TOOL_ID = "imgly_tool_sticker_selection";
  /**
   * Custom sticker fragments are tagged with this prefix plus the category item id, so each custom
   * category keeps its own fragment. Removal and hiding match any tag that contains the prefix.
   */
  private static final String CUSTOM_STICKERS_FRAGMENT_TAG = "CUSTOM_STICKERS_FRAGMENT_TAG";
  /**
   * The metadata dialog is shown under this exact tag, so findFragmentByTag returns at most the
   * one registered under it.
   */
  private static final String CUSTOM_METADATA_FRAGMENT_TAG = "CUSTOM_METADATA_FRAGMENT_TAG";
  private static final int LAYOUT = R.layout.imgly_panel_tool_sticker;

  /**
   * Static and shared by all panel instances. onAttached sets its data, type and MIME extra on
   * every attach, and the gallery action launches a copy rather than the shared object.
   */
  public static Intent STICKER_PICKER_INTENT = IntentUtils.getImagePickerIntent(false);

  private DataSourceListAdapter gridAdapter;
  private RecyclerView gridView;
  private HorizontalListView listView;
  private DataSourceListAdapter categoryListAdapter;
  private AssetConfig assetConfig;
  private LayerListSettings layerSettings;
  private UiConfigSticker uiConfigSticker;
  private UiStateSticker uiStateSticker;
  /**
   * Captured in onAttached; when non-null, chosen stickers replace this layer's asset instead of
   * adding a new layer.
   */
  private ImageStickerLayerSettings selectedSticker;
  private DraggableExpandView expandView;
  private FragmentContainerView customStickersContainer;
  /**
   * Blocks a second sticker click from being handled while one is in progress. It is cleared when
   * an existing layer's asset is replaced, when the metadata dialog reaches onCreate, when
   * creating that dialog fails, and in onDetached.
   */
  private boolean clickedOnSticker = false;

  @Keep
  public StickerToolPanel(StateHandler stateHandler) {
    super(stateHandler);

    assetConfig = stateHandler.getSettingsModel(AssetConfig.class);
    layerSettings = stateHandler.getSettingsModel(LayerListSettings.class);
    uiConfigSticker = stateHandler.getSettingsModel(UiConfigSticker.class);
    uiStateSticker = stateHandler.getStateModel(UiStateSticker.class);
  }

  @Override
  protected int getLayoutResource() {
    return LAYOUT;
  }

  @Override
  protected Animator createShowAnimator(@NonNull View panelView) {
    // The category list slides up by its full height and the expand view by half its height, while
    // both fade in over 300 ms.
    AnimatorSet set = new AnimatorSet();
    set.playTogether(
        ObjectAnimator.ofFloat(listView, "alpha", 0, 1),
        ObjectAnimator.ofFloat(expandView, "alpha", 0, 1),
        ObjectAnimator.ofFloat(listView, "translationY", listView.getHeight(), 0),
        ObjectAnimator.ofFloat(expandView, "translationY", expandView.getHeight() / 2f, 0)
    );

    set.addListener(new SetHardwareAnimatedViews(listView, expandView));
    set.setDuration(300);
    return set;
  }

  @Override
  protected Animator createExitAnimator(@NonNull View panelView) {
    // Fades the whole panel out and moves it down by the category list's height over 300 ms.
    AnimatorSet set = new AnimatorSet();
    set.playTogether(
        ObjectAnimator.ofFloat(panelView, "alpha", 1, 0),
        ObjectAnimator.ofFloat(panelView, "translationY", 0, listView.getHeight())
    );

    set.addListener(new SetHardwareAnimatedViews(panelView));
    set.setDuration(300);
    return set;
  }

  @Override
  protected void onAttached(Context context, @NonNull View view) {
    super.onAttached(context, view);

    // remove leftover custom sticker fragments
    findAndRemoveAllCustomStickerFragments(CUSTOM_STICKERS_FRAGMENT_TAG);
    // reattach the metadata listener to an already shown metadata dialog
    DialogFragment customMetadataFragment = findCustomMetadataFragment();
    if (customMetadataFragment != null) {
      ((MetadataProvider) customMetadataFragment).setStickerMetadataListener(this);
    }

    // Reapplied on each attach so the shared picker intent always asks for images from external
    // media storage.
    STICKER_PICKER_INTENT.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
    STICKER_PICKER_INTENT.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*"});

    // Read before any click can arrive, so chooseSticker knows whether to replace an existing
    // layer's asset or add a new layer.
    selectedSticker = getStickerLayerSettings();

    gridView = view.findViewById(R.id.grid);
    listView = view.findViewById(ly.img.android.pesdk.ui.R.id.optionList);
    expandView = view.findViewById(R.id.expandView);
    customStickersContainer = view.findViewById(R.id.custom_stickers_container);

    // The panel listens to the category list so it can reselect a category when the selected one
    // is removed; onDetached unregisters this callback.
    DataSourceArrayList categoryItems = uiConfigSticker.getStickerLists();
    categoryItems.addCallback(this);

    if (listView != null) {
      categoryListAdapter = new DataSourceListAdapter();
      categoryListAdapter.setData(categoryItems);
      categoryListAdapter.setOnItemClickListener(this);
      listView.setAdapter(categoryListAdapter);
    }
    if (gridView != null) {
      gridAdapter = new DataSourceListAdapter();
      gridAdapter.setOnItemClickListener(this);
      gridView.setAdapter(gridAdapter);
    }


    // Restores the saved category index. If the entry there is neither kind of category item,
    // entries are scanned from index 0 until one is found. Example: saved index 2 holds a
    // non-category entry, index 0 also does, index 1 is a StickerCategoryItem, so the loop stops
    // on index 1. A null entry at the saved index skips the restore.
    DataSourceInterface entity = categoryListAdapter.getEntityAt(uiStateSticker.getSelectedCategory());
    int position = 0;
    while (entity != null && !(entity instanceof StickerCategoryItem) && !(entity instanceof CustomStickerCategoryItem) && position < categoryListAdapter.getItemCount()) {
      entity = categoryListAdapter.getEntityAt(position);
      position++;
    }

    // Dispatching the click fills the grid or shows the custom fragment; setSelection only
    // highlights the entry in the list.
    if (entity != null) {
      categoryListAdapter.dispatchOnItemClick(entity);
      categoryListAdapter.setSelection(entity);
    }
  }


  /**
   * Does nothing when the panel has no activity. Otherwise it launches the picker and handles the
   * result through the activity's result callback.
   */
  protected void useGalleryUploadAction() {
    ImgLyActivity ctx = getActivity();
    if (ctx == null) return;

    Intent pickImageIntent = new Intent(STICKER_PICKER_INTENT);
    try {
      ctx.getActivityResult(pickImageIntent, (resultCode, result) -> {
        // A cancelled or failed pick is ignored without any message.
        if (resultCode != Activity.RESULT_OK) return;

        // A successful result without a data URI gets the same toast as an unsupported source.
        if (result == null || result.getData() == null) {
          ThreadUtils.runOnMainThread(() -> {
            Toast.makeText(PESDK.getAppContext(), ly.img.android.R.string.imgly_unknown_source_from_gallery, Toast.LENGTH_LONG).show();
            return Unit.INSTANCE;
          });
          return;
        }

        // Only URIs detected as images become stickers; anything else shows a toast.
        if (SourceType.detectTypeSafe(result.getData()) == SourceType.IMAGE) {
          // The temporary asset is registered in AssetConfig and added to the personal sticker
          // list before chooseSticker, so the new layer and the personal list can both refer to
          // it.
          final ImageStickerAsset stickerConfig = ImageStickerAsset.createTemporaryStickerAsset(result.getData());
          StateHandler stateHandler = getStateHandler();
          stateHandler.get(AssetConfig.class).addAsset(stickerConfig);
          stateHandler.get(UiConfigSticker.class).addToPersonalStickerList(ImageStickerItem.createFromAsset(stickerConfig));
          // UI and layer changes are posted to the main thread, since this code does not rely on
          // the result callback running there.
          ThreadUtils.runOnMainThread(() -> {
            chooseSticker(stickerConfig);
            return Unit.INSTANCE;
          });
        } else {
          ThreadUtils.runOnMainThread(() -> {
            Toast.makeText(PESDK.getAppContext(), ly.img.android.R.string.imgly_unknown_source_from_gallery, Toast.LENGTH_LONG).show();
            return Unit.INSTANCE;
          });
        }
      });
    } catch (ActivityNotFoundException e) {
      ThreadUtils.runOnMainThread(() -> {
        Toast.makeText(PESDK.getAppContext(), ly.img.android.R.string.imgly_no_gallery_found, Toast.LENGTH_LONG).show();
        return Unit.INSTANCE;
      });
    }
  }

  @Override
  protected Class<? extends Settings<?>>[] getHistorySettings() {
    // Only LayerListSettings is tracked for history, so adding or changing sticker layers is what
    // this panel records.
    return new Class[]{LayerListSettings.class};
  }

  @Override
  protected int onBeforeDetach(View panelView, boolean backup) {
    // When the state is backed up on leaving, the selected layer is deselected first.
    if (backup) {
      layerSettings.setSelected(null);
    }
    return super.onBeforeDetach(panelView, backup);
  }

  @Override
  protected void onDetached() {
    // Pairs with addCallback in onAttached, and resets the click guard so the next attach accepts
    // sticker clicks again.
    uiConfigSticker.getStickerLists().removeCallback(this);
    clickedOnSticker = false;
  }

  @Override
  public void onDetach() {
    // Fragments are told the panel closed before they are removed, so they still exist to receive
    // the call.
    dispatchPanelClosedToCustomStickerFragments();
    findAndRemoveAllCustomStickerFragments(CUSTOM_STICKERS_FRAGMENT_TAG);
    findAndRemoveAllCustomStickerFragments(CUSTOM_METADATA_FRAGMENT_TAG);
  }


  private void dispatchPanelClosedToCustomStickerFragments() {
    FragmentManager fragmentManager = getSupportFragmentManager();
    if (fragmentManager != null) {
      List<Fragment> fragmentList = fragmentManager.getFragments();
      for (Fragment fragment : fragmentList) {
        if (fragment instanceof CustomStickersFragment) {
          ((CustomStickersFragment) fragment).onStickerPanelClosed();
        }
      }
    }
  }


  /**
   * Removes every fragment whose tag contains the given text in a single transaction, created only
   * when something matches. commitNow finishes the removal before returning, so fragments added
   * afterwards do not meet stale ones.
   */
  private void findAndRemoveAllCustomStickerFragments(String tag) {
    FragmentManager fragmentManager = getSupportFragmentManager();
    if (fragmentManager != null) {
      List<Fragment> fragmentList = fragmentManager.getFragments();
      FragmentTransaction transaction = null;
      for (Fragment fragment : fragmentList) {
        if (fragment.getTag() != null && fragment.getTag().contains(tag)) {
          if (transaction == null) transaction = fragmentManager.beginTransaction();
          transaction.remove(fragment);
        }
      }
      if (transaction != null) transaction.commitNow();
    }
  }

  /**
   * Hides every custom sticker fragment except the excluded one; passing null hides all of them.
   * Uses an asynchronous commit.
   */
  private void findAndHideAllCustomStickerFragments(Fragment excludedFragment) {
    FragmentManager fragmentManager = getSupportFragmentManager();
    if (fragmentManager != null) {
      List<Fragment> fragmentList = fragmentManager.getFragments();
      FragmentTransaction transaction = null;
      for (Fragment fragment : fragmentList) {
        if (fragment != excludedFragment && fragment.getTag() != null && fragment.getTag().contains(CUSTOM_STICKERS_FRAGMENT_TAG)) {
          if (transaction == null) transaction = fragmentManager.beginTransaction();
          transaction.hide(fragment);
        }
      }
      if (transaction != null) transaction.commit();
    }
  }

  /**
   * Looks up the fragment of one custom category by prefix plus item id, and casts whatever is
   * stored under that tag.
   */
  private CustomStickersFragment findCustomStickersFragment(String itemId) {
    FragmentManager fragmentManager = getSupportFragmentManager();
    if (fragmentManager == null) return null;
    Fragment f = fragmentManager.findFragmentByTag(CUSTOM_STICKERS_FRAGMENT_TAG + itemId);
    if (f == null)
      return null;
    else
      return (CustomStickersFragment) f;
  }

  /**
   * Lets onAttached and setMetadata reach a metadata dialog that is already showing, including one
   * restored by the fragment manager.
   */
  private DialogFragment findCustomMetadataFragment() {
    FragmentManager fragmentManager = getSupportFragmentManager();
    if (fragmentManager == null) return null;
    Fragment f = fragmentManager.findFragmentByTag(CUSTOM_METADATA_FRAGMENT_TAG);
    if (f == null)
      return null;
    else
      return (DialogFragment) f;
  }


  /**
   * Returns null when nothing is selected or the selected layer is not an image sticker, such as a
   * text layer.
   */
  private ImageStickerLayerSettings getStickerLayerSettings() {
    AbsLayerSettings selectedSprite = layerSettings.getSelected();
    if (selectedSprite instanceof ImageStickerLayerSettings) {
      return (ImageStickerLayerSettings) selectedSprite;
    } else {
      return null;
    }
  }

  /**
   * Public entry used by the main-thread callbacks. With no selected sticker layer, a new layer is
   * attached; otherwise the selected layer gets the new asset.
   */
  public void chooseSticker(ImageStickerAsset stickerConfig) {
    if (selectedSticker == null) {
      attachSticker(stickerConfig);
    } else {
      selectedSticker.setStickerConfig(stickerConfig);
      // Assets without options must not keep a tint from the previous sticker, so both colors are
      // reset to 0.
      if (ImageStickerAsset.OPTION_MODE.NO_OPTIONS.equals(stickerConfig.getOptionMode())) {
        selectedSticker.setStickerSolidColor(0);
        selectedSticker.setStickerColorizeColor(0);
      }
      // Cleared here only on the replace path; after attachSticker the guard stays set until
      // detach or another reset.
      clickedOnSticker = false;
    }

    // The expand view is closed after either path, whether a layer was added or replaced.
    if (expandView != null) expandView.close();
  }

  private void chooseSticker(ImageStickerItem item) {
    // Resolves the list item to its asset through the registered image sticker asset map.
    final ImageStickerAsset stickerConfig = item.getData(assetConfig.getAssetMap(ImageStickerAsset.class));
    if (item instanceof MetadataImageStickerItem) {
      MetadataImageStickerItem metaDataItem = (MetadataImageStickerItem) item;
      Class<? extends DialogFragment> fragmentClass = metaDataItem.getFragmentClass();
      try {
        // The dialog class is created by reflection, so a failure here lands in the catch block,
        // which also clears the click guard.
        DialogFragment customMetadataFragment = fragmentClass.newInstance();
        ((MetadataProvider) customMetadataFragment).setStickerMetadataListener(this);

        // The asset is parked in UI state rather than a field, so setMetadata can find it even
        // when the listener was reattached by onAttached.
        uiStateSticker.setSelectedMetadataImageStickerAsset(stickerConfig);

        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager != null) {
          customMetadataFragment.show(fragmentManager, CUSTOM_METADATA_FRAGMENT_TAG);
          // Clears the click guard once the dialog reaches onCreate, so another sticker can be
          // clicked after it has opened.
          customMetadataFragment.getLifecycle().addObserver(new DefaultLifecycleObserver() {
            @Override
            public void onCreate(@NonNull LifecycleOwner owner) {
              clickedOnSticker = false;
            }
          });
        }
      } catch (Exception e) {
        e.printStackTrace();
        clickedOnSticker = false;
      }
    } else {
      chooseSticker(stickerConfig);
    }
  }

  @Override
  public void onItemClick(AbstractIdItem item) {
    // The guard applies only to sticker items. A sticker click while the guard is set is not
    // handled as a sticker, while category and add items are always handled.
    if (!clickedOnSticker && item instanceof ImageStickerItem) {
      clickedOnSticker = true;
      chooseSticker((ImageStickerItem) item);
    } else if (item instanceof PersonalStickerAddItem) {
      useGalleryUploadAction();
    } else if (item instanceof StickerCategoryItem) {
      // For a standard category the grid is shown and the custom container and every custom
      // fragment are hidden.
      gridView.setVisibility(View.VISIBLE);
      customStickersContainer.setVisibility(View.GONE);
      findAndHideAllCustomStickerFragments(null);

      final int position = categoryListAdapter.getPosition(item);
      // The category position is stored so onAttached and the removal callbacks can restore it.
      uiStateSticker.setSelectedCategory(position);

      // Each category change starts the grid at its first item.
      gridView.scrollToPosition(0);

      StickerCategoryItem stickerCategoryItem = (StickerCategoryItem) item;
      gridAdapter.setData(stickerCategoryItem.getStickerList());

      if (expandView != null) {
        // Posted so the expand view opens after the current layout pass.
        expandView.post(() -> expandView.open());
      }
    } else if (item instanceof CustomStickerCategoryItem) {
      // A custom category reuses the fragment already registered for its id; otherwise it creates,
      // wires and adds a new one.
      CustomStickersFragment customStickersFragment = findCustomStickersFragment(item.getId());
      gridView.setVisibility(View.GONE);
      customStickersContainer.setVisibility(View.VISIBLE);
      final int position = categoryListAdapter.getPosition(item);
      uiStateSticker.setSelectedCategory(position);

      FragmentManager fragmentManager = getSupportFragmentManager();
      if (customStickersFragment == null) {
        CustomStickerCategoryItem customStickerCategoryItem = (CustomStickerCategoryItem) item;
        Class<? extends CustomStickersFragment> fragmentClass = customStickerCategoryItem.getFragmentClass();
        try {
          customStickersFragment = fragmentClass.newInstance();
          customStickersFragment.setStickerSelectedListener(this);
          if (fragmentManager != null) {
            fragmentManager
                .beginTransaction()
                .add(R.id.custom_stickers_container,
                    customStickersFragment,
                    CUSTOM_STICKERS_FRAGMENT_TAG + item.getId())
                .commitAllowingStateLoss();
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      } else {
        if (fragmentManager != null) {
          fragmentManager
              .beginTransaction()
              .show(customStickersFragment)
              .commitAllowingStateLoss();
        }
      }
      // Runs after adding or showing this category's fragment and hides all other custom
      // fragments. If creation failed, the fragment is null and every custom fragment is hidden.
      findAndHideAllCustomStickerFragments(customStickersFragment);

      if (expandView != null) {
        expandView.post(() -> expandView.open());
      }
    }
  }

  /**
   * Creates an image sticker layer for the asset. With auto-select on, the layer is added and
   * selected; otherwise it is only added and the menu steps back without selecting it.
   */
  public void attachSticker(ImageStickerAsset stickerConfig) {
    StateHandler stateHandler = getStateHandler();
    SpriteLayerSettings layerSettings =
        stateHandler.createLayerSettingsModel(ImageStickerLayerSettings.class, stickerConfig);

    if (stateHandler.getStateModel(CanvasSettings.class).getAutoSelectSprites()) {
      this.layerSettings.addAndSelectLayer(layerSettings);
    } else {
      this.layerSettings.addLayer(layerSettings);
      stateHandler.getStateModel(UiStateMenu.class).goBackwards(false);
    }
  }

  @Override
  public void listItemsAdded(List reference, int startIndex, int endIndex) {

  }

  @Override
  public void listItemsRemoved(List reference, int startIndex, int endIndex) {
    // Deferred by 100 ms through the list view. If the selected index fell inside the removed
    // range [startIndex, endIndex), the click is redispatched at that same index. Example:
    // selected 3, removed 2..5, so index 3 is clicked again and shows whatever category now sits
    // there.
    listView.postDelayed(() -> {
      if (uiStateSticker.getSelectedCategory() >= startIndex && uiStateSticker.getSelectedCategory() < endIndex) {
        categoryListAdapter.dispatchOnItemClick(uiStateSticker.getSelectedCategory());
        categoryListAdapter.setSelection(uiStateSticker.getSelectedCategory());
      }
    }, 100);
  }

  @Override
  public void listItemAdded(List reference, int position) {

  }

  @Override
  public void listItemRemoved(List reference, int position) {
    // Same deferred reselection for a single removal, triggered only when the removed position
    // equals the selected index.
    listView.postDelayed(() -> {
      if (uiStateSticker.getSelectedCategory() == position) {
        categoryListAdapter.dispatchOnItemClick(position);
        categoryListAdapter.setSelection(position);
      }
    }, 100);
  }

  @Override
  public void listItemChanged(List reference, int position) {

  }

  @Override
  public void beforeListItemsRemoved(List reference, int startIndex, int endIndex) {

  }

  @Override
  public void beforeListItemRemoved(List reference, int position) {

  }

  @Override
  public void listInvalid(List reference) {

  }

  @Override
  public void onStickerSelected(ImageSource sticker) {
    // A sticker from a custom fragment becomes a temporary asset registered in AssetConfig. Unlike
    // gallery imports, it is not added to the personal sticker list.
    final ImageStickerAsset stickerAsset = ImageStickerAsset.createTemporaryStickerAsset(sticker);
    StateHandler stateHandler = getStateHandler();
    stateHandler.get(AssetConfig.class).addAsset(stickerAsset);
    ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
      @Override
      public void run() {
        chooseSticker(stickerAsset);
      }
    });
  }

  @Override
  public void setMetadata(Map<String, String> metadata) {
    // get selected sticker from state
    ImageStickerAsset temporaryAsset = uiStateSticker.getSelectedMetadataImageStickerAsset();
    uiStateSticker.setSelectedMetadataImageStickerAsset(null);
    // create a new asset with attached metadata
    ImageStickerAsset asset = ImageStickerAsset.createWithMetadata(temporaryAsset, metadata);

    // The sticker is chosen on the main thread, and the metadata dialog is dismissed only after
    // the sticker has been applied.
    ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
      @Override
      public void run() {
        chooseSticker(asset);
        DialogFragment customMetadataFragment = findCustomMetadataFragment();
        if (customMetadataFragment != null) {
          customMetadataFragment.dismiss();
        }
      }
    });
  }
}
