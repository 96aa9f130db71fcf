/*
 * Gives three R.id resource ids plain int constant names.
 */
package app.resources;

import eu.ralmetix.oraritrenitalia.R;

public abstract class ViewIds
{
    public static final int getBookmarksActionId = R.id.action_get_bookmarks;
    public static final int helpActionId = R.id.action_help;
    public static final int cleanHistoryActionId = R.id.action_clean_history;

}
