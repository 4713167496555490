/*
 * Requests and shows the Play in-app review. review first asks the ReviewManager for a ReviewInfo.
 * On success it launches the flow on the stored activity and runs onDone when that flow completes,
 * whatever its outcome. On failure it logs the ReviewException error code and runs onFailure.
 * Either callback may be null and is then skipped.
 */
package capture.app.util;

import android.app.Activity;
import android.content.Context;

import capture.lib.logger.Logger;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewException;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.util.Objects;

public class InAppReviewHelper  {
  private final Activity activity;
  private final Context context;

  public InAppReviewHelper(Activity activity, Context context) {
    this.activity = activity;
    this.context = context;
  }

  public void review(Runnable onDone, Runnable onFailure) {
    Logger.info("Requesting in-app review");

    ReviewManager manager = ReviewManagerFactory.create(context);

    Task<ReviewInfo> request = manager.requestReviewFlow();
    request.addOnCompleteListener(task -> {
      if (task.isSuccessful()) {
        ReviewInfo reviewInfo = task.getResult();
        Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
        flow.addOnCompleteListener(task1 -> {
          Logger.info("In-app review finished.");
          if (onDone != null) {
            onDone.run();
          }
        });
      } else {
        // A failed request's exception is cast to ReviewException, and a null exception makes
        // requireNonNull throw.
        int reviewErrorCode = ((ReviewException) Objects.requireNonNull(task.getException())).getErrorCode();
        Logger.error("In-app review failed on request! ReviewErrorCode: " + reviewErrorCode);
        if (onFailure != null) {
          onFailure.run();
        }
      }
    });
  }
}
