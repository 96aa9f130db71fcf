/*
 * A header row for the home list: the title is fixed at construction, while subtitle and footer
 * are optional text set afterwards by the adapter. It has no stations, key or favourite state, so
 * the adapter skips the station and icon binding for it.
 */
package app.home;

public class SectionHeaderItem extends HomeItem {

    private String title;
    private String footer;
    private String subtitle;

    public SectionHeaderItem(String title) {
        this.title = title;
    }

    @Override
    public String getArrival() {
        return null;
    }

    @Override
    public String getDeparture() {
        return null;
    }

    @Override
    public String getKey() {
        return null;
    }

    @Override
    public int getType() {
        // Type 100 is the value the adapter and HomeView check to treat a row as a header.
        return 100;
    }

    @Override
    public Boolean isFavourite() {
        return null;
    }

    public String getFooter() {
        return footer;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

}
