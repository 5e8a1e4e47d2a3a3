/*
 * A row of a sectioned list: the divider label of its section, its index, and whether it closes
 * its section.
 */
package se.dalnetro.mymmxtc.base;

public class SectionedListItem {
    private String dividerLabel = "";
    private int index = -1;
    private boolean lastItemInSection = false;

    public SectionedListItem(String dividerLabel, int index) {
        super();
        this.dividerLabel = dividerLabel;
        this.index = index;
    }

    public String getDividerLabel() {
        return this.dividerLabel;
    }

    public int getIndex() {
        return this.index;
    }

    public boolean isLastItemInSection() {
        return lastItemInSection;
    }

    /**
     * The flag only switches on; nothing here clears it.
     */
    public void setLastItemInSection() {
        lastItemInSection = true;
    }
}
