/*
 * Reads a banner description from the server JSON once and keeps it unchanged; optString leaves
 * missing text fields empty. createView shows only the text, in a plain TextView.
 */
package app.trip;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;

import util.JsonUtils;

/**
 * The banner the server asks for under the results: the default ad banner, or its own promotion
 * (id, campaign, text and link).
 */
public class PromoBanner {

    private final boolean defaultBanner;
    private final String id;
    private final String campaign;
    private final String text;
    private final String url;

    public PromoBanner(JSONObject json) {
        // A missing "def" reads as false, so the banner's own promotion is used.
        defaultBanner = json.optBoolean("def");
        id = JsonUtils.getString(json, "id");
        campaign = json.optString("cmp");
        text = json.optString("t");
        url = json.optString("u");
    }

    public boolean useDefaultBanner() {
        return defaultBanner;
    }

    public String getId() {
        return id;
    }

    public String getCampaign() {
        return campaign;
    }

    public String getUrl() {
        return url;
    }

    public View createView(Context context) {
        TextView view = new TextView(context);
        view.setText(text);
        return view;
    }
}
