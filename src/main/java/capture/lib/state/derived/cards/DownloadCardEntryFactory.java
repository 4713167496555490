/*
 * Builds the download cards: a persistent progress card while files download, and a finished card
 * for completion, cancellation or errors. The finished cards reuse the first stored card and take
 * their unread flag from any unread card whose id is 5018, the same number passed to the progress
 * card's cancel action.
 */
package capture.lib.state.derived.cards;

import capture.lib.CaptureStrings;
import capture.lib.objectstore.objects.CardObject;

import java.util.List;

public class DownloadCardEntryFactory {

  /**
   * The downloaded count rounds up. Example: 10 files at progress 0.35 gives ceil(3.5)=4, so the
   * header shows 4 of 10; progress 0 shows 0.
   */
  public static CardEntry.Builder downloadProgressCard(int numberOfFiles, double progress) {
    int numberDownloaded = (int)Math.ceil(numberOfFiles * progress);
    return CardEntry.Builder.download(502)
        .withHeader(CaptureStrings.formatString("Cards_Download_Title", numberDownloaded, numberOfFiles))
        .withSecondary(CaptureStrings.getString("Cards_Download_Text"))
        .withProgress(progress)
        .withAction(CaptureStrings.getString("Cards_Download_Cancel_Action"), 20, 5018L)
        .asPersistent()
        .withoutUnreadIndicator();
  }

  /**
   * Counts as canceled whenever completed differs from total. For a cancel, 0 completed gives an
   * empty secondary text, 1 gives the singular text and more gives the count. For a completion, a
   * total above 1 is formatted and otherwise the singular text is used. Example: 3 of 5 gives the
   * cancel header with a text counting 3. currentCards must be non-empty.
   */
  public static CardEntry downloadFinishedCard(List<CardObject> currentCards, int numberOfCompleted, int total) {
    CardObject downloadNoticeCard = currentCards.get(0);
    boolean canceled = total != numberOfCompleted;
    String header = canceled
        ? CaptureStrings.getString("Cards_Download_cancel")
        : CaptureStrings.getString("Cards_Download_complete");
    String secondary = canceled
        ?
          (numberOfCompleted > 0
              ? (numberOfCompleted > 1
                  ? CaptureStrings.formatString("Cards_Download_cancel_text", numberOfCompleted)
                  : CaptureStrings.getString("Cards_Download_cancel_text_singular"))
              : "")
        :(total > 1
              ? CaptureStrings.formatString("Cards_Download_complete_textPhone", total)
              : CaptureStrings.getString("Cards_Download_complete_text_singularPhone"));
    return new CardEntry.Builder(downloadNoticeCard, anyUnreadOfId(currentCards))
        .withHeader(header)
        .withSecondary(secondary)
        .withIcon(1)
        .build();
  }

  /**
   * currentCards must be non-empty; the secondary text is formatted with the error count and the
   * total.
   */
  public static CardEntry downloadFinishWithError(List<CardObject> currentCards, int errors, int total) {
    CardObject downloadNoticeCard = currentCards.get(0);
    return new CardEntry.Builder(downloadNoticeCard, anyUnreadOfId(currentCards))
        .withHeader(CaptureStrings.getString("Cards_Download_complete_error"))
        .withSecondary(CaptureStrings.formatString("Cards_Download_complete_error_text", errors, total))
        .withAction(CaptureStrings.getString("Cards_Download_complete_error_action"), 19)
        .build();
  }

  private static boolean anyUnreadOfId(List<CardObject> cards) {
    for (CardObject card : cards) {
      if (card.getId() == 5018L && card.unread) {
        return true;
      }
    }
    return false;
  }
}
