/*
 * Stateless static helpers that each build one Intent and start it right away, returning nothing;
 * the mail and page helpers throw ActivityNotFoundException when no app takes the intent.
 */
package trains;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Hands texts and contacts over to other apps: the share sheet, the mail app and the social pages.
 */
public class ShareHelper {

    private static final String FACEBOOK_URL = "https://www.facebook.com/";
    private static final String TWITTER_URL = "https://twitter.com/";

    public static void share(Activity activity, String subject, String text, String chooserTitle) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // The chooser shows the app picker every time, titled with chooserTitle.
        activity.startActivity(Intent.createChooser(intent, chooserTitle));
    }

    /**
     * A null body leaves the mail text empty.
     */
    public static void sendEmail(Context context, String to, String subject, String body) {
        // SENDTO with a mailto address is answered only by mail apps; the subject goes in an
        // extra.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (body != null) {
            intent.putExtra(Intent.EXTRA_TEXT, body);
        }
        context.startActivity(intent);
    }

    public static void openFacebook(Activity activity) {
        // VIEW on an https address opens it in an app registered for that link.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(FACEBOOK_URL)));
    }

    public static void openTwitter(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(TWITTER_URL)));
    }
}
