/*
 * Posts one news notification from a message map whose texts may come in several languages. It
 * picks the title, body and link for the device language when that title is present. It then
 * builds a notification on the "news" channel whose tap and single action both open the link, and
 * posts it under a time-based ID.
 */
package app.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import eu.ralmetix.oraritrenitalia.R;

import java.util.HashMap;
import java.util.Locale;

public abstract class NewsNotifications {

    /**
     * Expects string values under title, message and url, or under the same keys followed by an
     * underscore and a language code.
     */
    public static void showNews (Context context, HashMap message) {

        String title=null, body=null, url=null;
        String key_title="title", key_body="message", key_url="url";

        // Prefer the texts in the device language when they are present.
        String language = Locale.getDefault().getLanguage();
        // Only the title key decides: with a device language of "en" and a "title_en" entry, all
        // three keys switch to their "_en" forms, even if "message_en" or "url_en" is absent.
        if (message.get("title_"+language) != null) {
            key_title = "title_"+language;
            key_body = "message_"+language;
            key_url = "url_"+language;
        }
        title = (String) message.get(key_title);
        body = (String) message.get(key_body);
        url = (String) message.get(key_url);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        // Request code 0 is shared by all news items; PendingIntents whose intents differ only in
        // URL are still distinct, because intent data takes part in intent matching.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        String moreInfoText = context.getResources().getString(R.string.notification_click_for_more_infos);
        Uri defaultSoundUri= RingtoneManager.getDefaultUri (RingtoneManager.TYPE_NOTIFICATION);

        // The channel ID must match the "news" channel registered in NotificationChannels.
        NotificationCompat.Builder notBuilder = new NotificationCompat.Builder(context, "news")
                .setSmallIcon(R.drawable.notification_icon) // notification icon
                .setAutoCancel(false)
                .setContentIntent(pendingIntent)
                .setStyle (new NotificationCompat.BigTextStyle()
                        .bigText (body)
                )
                .addAction(R.drawable.ic_notification_link, moreInfoText, pendingIntent)
        ;
        notBuilder
                .setColor(ContextCompat.getColor(context, R.color.evidence_color))
                .setSubText("news")
                .setContentTitle(title)
                .setContentText(body)
        ;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager !=null) {
            // An ID taken from the millisecond clock means calls made at different milliseconds
            // post separate notifications instead of replacing the previous news item.
            notificationManager.notify((int) System.currentTimeMillis() , notBuilder.build());
        }
    }

}
