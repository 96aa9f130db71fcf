/*
 * Two-step review contract: requestReviewFlow yields a ReviewInfo asynchronously, and
 * launchReviewFlow takes that ReviewInfo together with an Activity.
 */
package review;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;

public interface ReviewManager {
  Task<ReviewInfo> requestReviewFlow();

  Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo);
}
