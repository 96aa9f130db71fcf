package review;

import android.app.Activity;

import com.google.android.play.core.review.ReviewInfo;

import y4.e_2;

public interface ReviewManager {
  e_2 requestReviewFlow();

  /**
   * Needs a ReviewInfo, so requestReviewFlow has to complete first.
   */
  e_2 launchReviewFlow(Activity activity, ReviewInfo reviewInfo);
}
