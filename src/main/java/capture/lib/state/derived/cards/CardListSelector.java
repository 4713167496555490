/*
 * Derives the card sections for the cards list from application state through a chain of
 * selectors. Per-type card entry selectors are merged into one sparse array, split by the
 * persistent flag, and each half is sorted and de-duplicated by pickUniqueCards before becoming
 * the persistent section and the updates section. Backend cards and sections are sorted on their
 * own path. sectionsSelector joins backend sections, then the persistent section, then the updates
 * section. Side selectors give an unread count and whether the memories tooltip should show.
 */
package capture.lib.state.derived.cards;

import capture.lib.CaptureStrings;
import capture.lib.objectstore.objects.BackendCardObject;
import capture.lib.objectstore.objects.CardSectionObject;
import capture.lib.redux.CollectionSelectors;
import capture.lib.redux.MappingSelector;
import capture.lib.redux.MappingSelector2;
import capture.lib.redux.MappingSelector3;
import capture.lib.redux.MappingSelector4;
import capture.lib.redux.MappingSelector5;
import capture.lib.redux.Selector;
import capture.lib.redux.SparseArrayMergingSelector;
import capture.lib.redux.ValueRetainingSparseArraySelector;
import capture.lib.state.CardSectionState;
import capture.lib.state.CardState;
import capture.lib.state.SettingsState;
import capture.lib.state.derived.ClientExperiment;
import capture.lib.util.SparseArray;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Ordering;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * The selectors are static finals built in textual order, and each one only references selectors
 * declared above it or in other classes; moving a declaration below its user would hand that user
 * a null input at class initialization.
 */
public class CardListSelector {
  /**
   * A dismiss-all action is offered only when at least this many non-persistent entries exist.
   */
  private static final int MIN_DISMISSIBLE_TO_SHOW_DISMISS = 3;
  /**
   * Compared against the raw merged entry count, which includes persistent entries and is taken
   * before de-duplication.
   */
  private static final int CARD_THRESHOLD = 20;
  /**
   * Length the sorted updates list is cut to when limiting applies.
   */
  private static final int CARD_LIMIT = 15;

  // Persistent and non-dismissible cards come first, then newest first
  public static final Ordering ordering = new Ordering<CardEntry>() {
    @Override
    public int compare(CardEntry left, CardEntry right) {
      // A card counts as non-dismissible if it is persistent or its options explicitly set
      // dismissible to false; a missing key defaults to true, so it stays dismissible.
      final boolean leftNotDismissible =
          left.persistent || left.optionsWrapper != null && !left.optionsWrapper.getBoolean("dismissible", true);
      final boolean rightNotDismissible =
          right.persistent || right.optionsWrapper != null && !right.optionsWrapper.getBoolean("dismissible", true);

      if (leftNotDismissible && !rightNotDismissible) {
        return -1;
      } else if (!leftNotDismissible && rightNotDismissible) {
        return 1;
      } else {
        // Both sides in the same group sort newest first: timestamps 20 and 10 give 20 before 10.
        return Double.compare(right.timestamp, left.timestamp);
      }
    }
  };

  /**
   * Sorts all entries with ordering, then walks them in that order so the first kept entry wins
   * any header or image clash. Only entries of type 402 or 406 can be dropped, and they are
   * checked against every kept entry of any type. Entries of other types are always kept.
   */
  private static List<CardEntry> pickUniqueCards(final SparseArray<CardEntry> all) {
    final ImmutableList<CardEntry> allSorted = ordering.immutableSortedCopy(all.valueList());

    final SparseArray<CardEntry> topOfEachType = new SparseArray<>();

    // The label lets the inner loop skip the current entry outright instead of only ending the
    // inner scan.
    L1:
    for (final CardEntry entry : allSorted) {
      final ArrayList<CardEntry> alreadyInMap = topOfEachType.valueList();
      for (final CardEntry alreadyInMapEntry : alreadyInMap) {
        // Cards of these two types are skipped when one with the same header or image is already kept
        if (entry.type == 402 || entry.type == 406) {
          if (alreadyInMapEntry.headerText != null && alreadyInMapEntry.headerText.equals(entry.headerText)) {
            continue L1; // Same header already kept
          } else if (alreadyInMapEntry.imageUri != null && alreadyInMapEntry.imageUri.equals(entry.imageUri)) {
            continue L1; // Same image already kept
          }
        }
      }
      // Keyed by the entry's own id, so a later entry with the same id replaces the earlier one.
      topOfEachType.put(entry.getId(), entry);
    }

    // Sorted again so the result follows ordering whatever order the sparse array yields its
    // values in.
    return ordering.immutableSortedCopy(topOfEachType.values());
  }

  /**
   * Every other card-entry selector in this class derives from this merge of the per-type entry
   * selectors.
   */
  private static final Selector<SparseArray<CardEntry>> cardEntrySelector =
      new SparseArrayMergingSelector<>(
          ValueRetainingSparseArraySelector.<CardEntry>retainValues(CardListTypeSelectors.albumCommentCardEntrySelector),
          ValueRetainingSparseArraySelector.<CardEntry>retainValues(CardListTypeSelectors.albumJoinedCardEntrySelector),
          ValueRetainingSparseArraySelector.<CardEntry>retainValues(CardListTypeSelectors.albumLoveCardEntrySelector),
          ValueRetainingSparseArraySelector.<CardEntry>retainValues(CardListTypeSelectors.albumPhotosAddedCardEntrySelector),

          ValueRetainingSparseArraySelector
              .<CardEntry>retainValues(CardListTypeSelectors.uploadFailureCardEntrySelector),
          ValueRetainingSparseArraySelector.<CardEntry>retainValues(CardListTypeSelectors.uploadOldCardEntrySelector),
          ValueRetainingSparseArraySelector.<CardEntry>retainValues(CardListTypeSelectors.uploadTipCardEntrySelector),

          ValueRetainingSparseArraySelector.<CardEntry>retainValues(CardListTypeSelectors.remoteCardEntrySelector),
          ValueRetainingSparseArraySelector.<CardEntry>retainValues(CardListTypeSelectors.iCloudIssueCardEntrySelector),

          ValueRetainingSparseArraySelector
              .<CardEntry>retainValues(CardListTypeSelectors.serviceMessageCardEntrySelector),
          ValueRetainingSparseArraySelector
              .<CardEntry>retainValues(CardListTypeSelectors.backgroundUploadingCardEntrySelector),
          ValueRetainingSparseArraySelector
              .<CardEntry>retainValues(CardListTypeSelectors.celebrateLocationBasedUploadingCardEntrySelector),
          ValueRetainingSparseArraySelector
              .<CardEntry>retainValues(CardListTypeSelectors.celebratePhotosPermissionsCardEntrySelector),
          ValueRetainingSparseArraySelector
              .<CardEntry>retainValues(CardListTypeSelectors.androidBatteryOptimizationCardEntrySelector),
          ValueRetainingSparseArraySelector
              .<CardEntry>retainValues(CardListTypeSelectors.androidUnusedAppRestrictionCardEntrySelector),

          ValueRetainingSparseArraySelector.<CardEntry>retainValues(CardListTypeSelectors.buyStorageCardEntrySelector),
          ValueRetainingSparseArraySelector
              .<CardEntry>retainValues(CardListTypeSelectors.optimizeUploadSpeedCardEntrySelector),

          ValueRetainingSparseArraySelector
              .<CardEntry>retainValues(CardListTypeSelectors.firstFavoritedPhotoCardEntrySelector),
          ValueRetainingSparseArraySelector
              .<CardEntry>retainValues(CardListTypeSelectors.importFavoritedPhotoCardEntrySelector),

          ValueRetainingSparseArraySelector
              .<CardEntry>retainValues(CardListTypeSelectors.finishDownloadCardEntrySelector),
          ValueRetainingSparseArraySelector
              .<CardEntry>retainValues(CardListTypeSelectors.finishDownloadWithErrorCardEntrySelector),
          ValueRetainingSparseArraySelector
              .<CardEntry>retainValues(CardListTypeSelectors.progressDownloadCardEntrySelector),

          ValueRetainingSparseArraySelector
              .<CardEntry>retainValues(CardListTypeSelectors.revisionsEnabledCardEntrySelector),

          ValueRetainingSparseArraySelector
              .<CardEntry>retainValues(CardListTypeSelectors.deletePhotosTutorialCardEntrySelector),
          ValueRetainingSparseArraySelector
              .<CardEntry>retainValues(CardListTypeSelectors.fullResolutionBackupTutorialCardEntrySelector),
          ValueRetainingSparseArraySelector
              .<CardEntry>retainValues(CardListTypeSelectors.tryFacialGroupingCardEntrySelector),
          ValueRetainingSparseArraySelector
              .<CardEntry>retainValues(CardListTypeSelectors.collectionsCardEntrySelector)
      );

  /**
   * Non-persistent entries, which feed the updates section.
   */
  private static final Selector<SparseArray<CardEntry>> regularCardEntrySelector = CollectionSelectors.filter(cardEntrySelector,
      (id, value) -> !value.persistent);

  /**
   * Persistent entries, which feed the persistent swimlane section.
   */
  private static final Selector<SparseArray<CardEntry>> persistedCardEntrySelector = CollectionSelectors.filter(cardEntrySelector,
      (id, value) -> value.persistent);

  /**
   * Counts entries flagged for an unread indicator among the merged entries, persistent ones
   * included, after pickUniqueCards has dropped duplicate headers or images; a logged-out user
   * always gets 0.
   */
  public static final Selector<Integer> unreadCardCountSelector =
      new MappingSelector2<SparseArray<CardEntry>, Boolean, Integer>(cardEntrySelector, SettingsState.isLoggedInSelector) {
        @Override
        public Integer map(final SparseArray<CardEntry> allDismissibleCards, final Boolean isLoggedIn) {
          if (!isLoggedIn) {
            return 0;
          }

          int count = 0;
          for (final CardEntry card : pickUniqueCards(allDismissibleCards)) {
            if (card.showUnreadIndicator) {
              ++count;
            }
          }
          return count;
        }
      };

  /**
   * Size of the merged array before any filtering or de-duplication, so persistent entries and
   * duplicates are counted.
   */
  public static final Selector<Integer> nonUploadCardCountSelector =
      CollectionSelectors.sparseArraySize(cardEntrySelector);

  private static final Selector<List<CardEntry>> dismissibleCardsSelector =
      new MappingSelector<SparseArray<CardEntry>, List<CardEntry>>(cardEntrySelector) {
        @Override
        public List<CardEntry> map(final SparseArray<CardEntry> cardSparseArray) {
          final ArrayList<CardEntry> dismissibleCards = new ArrayList<>(cardSparseArray.size());
          for (final CardEntry entry : cardSparseArray.values()) {
            // Only the persistent flag decides here; the dismissible option that the ordering
            // reads is not consulted.
            if (!entry.persistent) {
              dismissibleCards.add(entry);
            }
          }

          return ImmutableList.copyOf(dismissibleCards);
        }
      };

  /**
   * Collects the numeric ids that a dismiss-all would cover: each local card's own id plus every
   * id in its compositeCardId, with the set merging repeats.
   */
  private static final Selector<ImmutableSet<Long>> dismissibleCardIdsSelector =
      new MappingSelector<List<CardEntry>, ImmutableSet<Long>>(dismissibleCardsSelector) {
        @Override
        public ImmutableSet<Long> map(final List<CardEntry> dismissibleCards) {
          final HashSet<Long> dismissibleCardIds = new HashSet<>(dismissibleCards.size());
          for (final CardEntry card : dismissibleCards) {
            if (card.remoteCardId != null) {
              // Exclude remote cards
              continue;
            }
            dismissibleCardIds.add(card.getId());
            // A composite card stands for several ids, so all of them are included, not just the
            // card's own id.
            for (final long id : card.compositeCardId) {
              dismissibleCardIds.add(id);
            }
          }

          return ImmutableSet.copyOf(dismissibleCardIds);
        }
      };

  /**
   * Remote cards are tracked by their string id in a separate set, complementing the numeric set
   * above.
   */
  private static final Selector<ImmutableSet<String>> dismissibleRemoteCardIdsSelector =
      new MappingSelector<List<CardEntry>, ImmutableSet<String>>(dismissibleCardsSelector) {
        @Override
        public ImmutableSet<String> map(final List<CardEntry> dismissibleCards) {
          final HashSet<String> dismissibleRemoteCardIds = new HashSet<>(dismissibleCards.size());
          for (final CardEntry card : dismissibleCards) {
            if (card.remoteCardId != null) {
              dismissibleRemoteCardIds.add(card.remoteCardId);
            }
          }

          return ImmutableSet.copyOf(dismissibleRemoteCardIds);
        }
      };

  private static final Selector<Boolean> needDismissOptionSelector =
      new MappingSelector<List<CardEntry>, Boolean>(dismissibleCardsSelector) {
        @Override
        public Boolean map(final List<CardEntry> dismissibleCards) {
          // For example 2 dismissible entries give false and 3 give true.
          return dismissibleCards.size() >= MIN_DISMISSIBLE_TO_SHOW_DISMISS;
        }
      };

  private static final Selector<Boolean> shouldLimitNumberOfCardsVisibleSelector
      = new MappingSelector2<Integer, Boolean, Boolean>(nonUploadCardCountSelector, CardState.showAllSelector) {
    @Override
    public Boolean map(final Integer nonUploadCardCount, final Boolean showAll) {
      // With showAll off and 20 merged entries this is true; with 19, or with showAll on, it is
      // false.
      return !showAll && nonUploadCardCount >= CARD_THRESHOLD;
    }
  };

  /**
   * Builds at most one control card, combining a dismiss-all action and a see-all action as
   * needed.
   */
  private static final Selector<Optional<CardEntry>> showAndDismissCardSelector =
      new MappingSelector4<Boolean, Boolean, ImmutableSet<Long>, ImmutableSet<String>, Optional<CardEntry>>(
          needDismissOptionSelector,
          shouldLimitNumberOfCardsVisibleSelector,
          dismissibleCardIdsSelector,
          dismissibleRemoteCardIdsSelector) {
        @Override
        public Optional<CardEntry> map(final Boolean needDismissOption,
                                       final Boolean showSeeAll,
                                       final ImmutableSet<Long> dismissibleCardIds,
                                       final ImmutableSet<String> dismissibleRemoteCardIds) {
          // Absent when neither action applies, so no control card is appended to the updates
          // section.
          if (!needDismissOption && !showSeeAll) {
            return Optional.absent();
          }
          // The control card is built with fixed id, type and timestamp arguments.
          final CardEntry.Builder cardEntryBuilder = new CardEntry.Builder(5005L, 401, 0.0);
          if (needDismissOption) {
            // The dismiss action carries both id sets so local and remote cards can be covered
            // together.
            cardEntryBuilder.withAction(CaptureStrings.getString("Cards_DismissAll"), 12,
                dismissibleCardIds, dismissibleRemoteCardIds);
          }
          if (showSeeAll) {
            // The see-all action is added only when the list is being limited.
            cardEntryBuilder.withSecondaryAction(CaptureStrings.getString("Cards_SeeAll"), 11);
          }
          return Optional.of(cardEntryBuilder.build());
        }
      };

  private static final Selector<List<CardEntry>> sortedSortableCardEntriesSelector =
      new MappingSelector<SparseArray<CardEntry>, List<CardEntry>>(regularCardEntrySelector) {
        @Override
        public List<CardEntry> map(final SparseArray<CardEntry> cardSparseArray) {
          return pickUniqueCards(cardSparseArray);
        }
      };
  private static final Selector<List<CardEntry>> sortedSortablePersistedCardEntriesSelector =
      new MappingSelector<SparseArray<CardEntry>, List<CardEntry>>(persistedCardEntrySelector) {
        @Override
        public List<CardEntry> map(final SparseArray<CardEntry> cardSparseArray) {
          return pickUniqueCards(cardSparseArray);
        }
      };

  /**
   * Prioritized cards come first, ordered by orderingIndex among themselves. Among the rest,
   * unseen cards precede seen ones, and ties fall back to orderingIndex. For example an unseen
   * card with index 5 sorts before a seen card with index 1.
   */
  private static final Ordering<BackendCardObject> cardsOrdering =
      Ordering.from(
          (BackendCardObject a, BackendCardObject b) -> {
            if (a.prioritized && b.prioritized) {
              return a.orderingIndex - b.orderingIndex;
            } else if (a.prioritized) {
              return -1;
            } else if (b.prioritized) {
              return 1;
            }

            final boolean aViewed = a.hasBeenSeen();
            final boolean bViewed = b.hasBeenSeen();
            if (aViewed != bViewed) {
              return aViewed ? 1 : -1;
            }

            return a.orderingIndex - b.orderingIndex;
          });

  /**
   * Sections are ordered by ascending sortOrder.
   */
  private static final Ordering<CardSectionObject> sectionOrdering =
      Ordering.from((CardSectionObject a, CardSectionObject b) -> a.sortOrder - b.sortOrder);

  /**
   * Every section is given the same full sorted card list; sections keep their sortOrder sequence.
   */
  public static final Selector<List<CardSection>> sectionsFromBackendSelector = MappingSelector.map(
      CardSectionState.cardSectionsSelector,
      CardSectionState.backendCardsSelector,
      (sections, cards) -> {
        final ImmutableList<BackendCardObject> sortedCards = cardsOrdering.immutableSortedCopy(cards.values());
        final List<CardSectionObject> sortedSections = sectionOrdering.immutableSortedCopy(sections.values());

        final ImmutableList.Builder<CardSection> cardSectionList = ImmutableList.builder();
        for (final CardSectionObject section : sortedSections) {
          cardSectionList.add(new CardSection(section, sortedCards));
        }

        return cardSectionList.build();
      });

  /**
   * Puts the service status card, when present, ahead of the sorted persistent entries in one
   * swimlane section.
   */
  public static final Selector<CardSection> sectionPersistentSelector = new MappingSelector2<Optional<CardEntry>, List<CardEntry>, CardSection>(
      ServiceStatusCard.selector, sortedSortablePersistedCardEntriesSelector) {
    @Override
    public CardSection map(final Optional<CardEntry> serviceMessageCard,
                           final List<CardEntry> regularCards) {
      final ImmutableList.Builder<CardEntry> cards = ImmutableList.builder();
      if (serviceMessageCard.isPresent()) {
        cards.add(serviceMessageCard.get());
      }

      cards.addAll(regularCards);

      return CardSectionFactory.createSwimlaneSection(505L,
          cards.build(), false);
    }
  };

  /**
   * Combines the tooltip-shown flag, backend sections, a boolean setting, the tutorial experiment
   * group and read-only status.
   */
  public static final Selector<Boolean> doShowMemoriesTooltipSelector
      = new MappingSelector5<Boolean, List<CardSection>, Boolean, Boolean, Boolean, Boolean>(
      SettingsState.appSetting("tooltipMemoriesShown", false),
      sectionsFromBackendSelector,
      MappingSelector.map(SettingsState.selector,
          state -> state.getSettingAsBoolean(1130L)),
      ClientExperiment.FEATURE_TUTORIAL.isExperimentalGroupSelector,
      SettingsState.isReadOnlyUserSelector) {
    @Override
    public Boolean map(final Boolean memoriesTooltipShown,
                       final List<CardSection> backendSections,
                       final Boolean tooltipSettingEnabled,
                       final Boolean isTutorialEnabled,
                       final Boolean isReadOnlyUser) {
      // Any one of these conditions suppresses the tooltip before the sections are inspected.
      if (isReadOnlyUser || !isTutorialEnabled || memoriesTooltipShown || !tooltipSettingEnabled) {
        return false;
      }
      // True only if some instants section has at least one card.
      for (final CardSection section : backendSections) {
        if (section.isInstantsSection() && !section.cards.isEmpty()) {
          return true;
        }
      }

      return false;
    }
  };

  /**
   * Builds the updates section from the sorted non-persistent entries plus the optional control
   * card.
   */
  public static final Selector<CardSection> sectionUpdatesSelector = new MappingSelector3<List<CardEntry>,
      Optional<CardEntry>, Boolean, CardSection>(
      sortedSortableCardEntriesSelector,
      showAndDismissCardSelector,
      shouldLimitNumberOfCardsVisibleSelector) {
    @Override
    public CardSection map(final List<CardEntry> sortedSortableCardEntries,
                           final Optional<CardEntry> showAndDismissCard,
                           final Boolean shouldLimitNumberOfCardsVisible) {
      final String title = CaptureStrings.getString("Me_Heading_Updates");
      final ImmutableList.Builder<CardEntry> sectionCardEntries = ImmutableList.builder();

      final List<CardEntry> allCards;
      // Trimming needs both the limit flag and more than CARD_LIMIT entries: with the flag on, 18
      // sorted entries become the first 15. The flag uses the raw count, so 20 raw entries that
      // de-duplicate to 14 are not trimmed.
      if (shouldLimitNumberOfCardsVisible && sortedSortableCardEntries.size() > CARD_LIMIT) {
        allCards = sortedSortableCardEntries.subList(0, CARD_LIMIT);
      } else {
        allCards = sortedSortableCardEntries;
      }

      sectionCardEntries.addAll(allCards);

      // The control card goes after the regular cards, so it is last in the section.
      if (showAndDismissCard.isPresent()) {
        sectionCardEntries.add(showAndDismissCard.get());
      }

      final ImmutableList<CardEntry> sectionCardList = sectionCardEntries.build();
      // A present control card alone makes the list non-empty, so the heading section is used even
      // with no regular cards.
      if (sectionCardList.size() > 0) {
        return CardSectionFactory.createSectionWithHeading(506L, sectionCardList,
            true, title);
      }
      // With nothing to show, a section holding a single no-updates message is returned under the
      // same title.
      return CardSectionFactory.createSectionWithHeading(507L,
          CardEntryFactory.createNoUpdatesMessage(), false, title);
    }
  };

  /**
   * Backend sections come first in their sorted order, then the persistent section, then the
   * updates section.
   */
  public static final Selector<List<CardSection>> sectionsSelector
      = new MappingSelector3<List<CardSection>, CardSection, CardSection, List<CardSection>>(
      sectionsFromBackendSelector,
      sectionPersistentSelector,
      sectionUpdatesSelector) {
    @Override
    public List<CardSection> map(final List<CardSection> backendSections,
                                 final CardSection persistentSection,
                                 final CardSection updatesSection) {
      final ImmutableList.Builder<CardSection> list = ImmutableList.builder();
      for (final CardSection section : backendSections) {
        list.add(section);
      }
      // The persistent and updates sections are always appended, even when backend sections are
      // empty.
      list.add(persistentSection);
      list.add(updatesSection);

      return list.build();
    }
  };
}
