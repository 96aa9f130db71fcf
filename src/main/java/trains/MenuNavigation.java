/*
 * Turns a selected menu item into a navigation action. The constructor maps the item id to an
 * activity class and sets requestCode to 100, and navigate then starts that activity from the
 * given context. navigate also handles requestCode 200 by opening url with ACTION_VIEW.
 */
package trains;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;

import eu.ralmetix.oraritrenitalia.R;
import eu.ralmetix.oraritrenitalia.basicactivities.AboutActivity;
import eu.ralmetix.oraritrenitalia.basicactivities.ContactsActivity;
import eu.ralmetix.oraritrenitalia.basicactivities.InAppPurchaseActivity;
import eu.ralmetix.oraritrenitalia.basicactivities.NextStrikesActivity;
import eu.ralmetix.oraritrenitalia.basicactivities.SettingsActivity;
import eu.ralmetix.oraritrenitalia.basicactivities.TicketsInfoActivity;

public class MenuNavigation {
    Class target;
    String url;
    /**
     * 100 means start target, 200 means open url, and any other value, such as the default 0,
     * makes navigate do nothing.
     */
    int requestCode;

    public MenuNavigation(MenuItem item) {
        int id=item.getItemId();

        // An id not listed here leaves requestCode at 0 and target null, so navigate ignores such
        // items.
        switch(id) {
            case R.id.action_about:
                requestCode=100;
                target=AboutActivity.class;
                break;
            case R.id.action_settings:
                requestCode=100;
                target=SettingsActivity.class;
                break;
            case R.id.action_nextstrikes:
                requestCode=100;
                target=NextStrikesActivity.class;
                break;
            case R.id.action_tickets:
                requestCode=100;
                target=TicketsInfoActivity.class;
                break;
            case R.id.action_contacts:
                requestCode=100;
                target=ContactsActivity.class;
                break;
            case R.id.action_fullversion:
                requestCode=100;
                target=InAppPurchaseActivity.class;
                break;
        }
    }

    public void navigate(Context context) {
        // No FLAG_ACTIVITY_NEW_TASK is added, so context is expected to be an Activity.
        if (requestCode==100)
            context.startActivity(new Intent(context, target));
        else if (requestCode==200) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(intent);
        }
    }
}
