/*
 * Base of the home list rows: subclasses supply key, stations, type and favourite flag, and the
 * label and selectability are derived from them.
 */
package app.home;

/**
 * One row of the home list: a section header (type 100), a followed trip (101) or a recent
 * search (102).
 */
public abstract class HomeItem {

    public abstract String getKey();

    public abstract String getDeparture();

    public abstract String getArrival();

    public abstract int getType();

    public abstract Boolean isFavourite();

    /**
     * The label the remove dialogs show as their title.
     */
    public String getLabel() {
        return getDeparture() + " - " + getArrival();
    }

    public boolean isSelectable() {
        return getKey() != null;
    }
}
