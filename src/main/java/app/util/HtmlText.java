/*
 * Wraps Html.fromHtml with legacy mode, which needs API level 24 or above.
 */
package app.util;

import android.text.Html;
import android.text.Spanned;

/**
 * Turns the small HTML snippets of the app's texts (b, i, entities) into styled text.
 */
public class HtmlText {

    public static Spanned fromHtml(String html) {
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
    }
}
