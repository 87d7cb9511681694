/*
 * Holds parallel arrays of labels, values and selection flags for a list. The selection is copied
 * at construction so that restoreSelection can return to it later. The saveSelected argument is
 * read but not kept.
 */
package core;

public final class ItemModel {

    public String[] labels;
    public Object[] values;
    public boolean[] selected,  savedSelected;
    public boolean activateOnSelect;
    public boolean multiSelect;

    public ItemModel(String[] labels, Object[] values, boolean[] selected,
            boolean multiSelect, boolean saveSelected, boolean activateOnSelect) {
        this.labels = labels;
        this.values = values;
        this.selected = selected;
        this.multiSelect = multiSelect;
        this.activateOnSelect = activateOnSelect;
        // This is a copy, not a shared reference, so later changes to selected leave the snapshot
        // as it was.
        this.savedSelected = new boolean[selected.length];

        System.arraycopy(selected, 0, this.savedSelected, 0, selected.length);
    }

    /**
     * Returns the first selected position, or -1 when nothing is selected or the list is empty.
     */
    public final int selectedIndex() {
        for (int i = 0; i < selected.length; i++) {
            if (selected[i]) {
                return i;
            }
        }

        return -1;
    }

    public final boolean hasSelection() {
        for (int i = 0; i < selected.length; i++) {
            if (selected[i]) {
                return true;
            }
        }

        return false;
    }

    /**
     * Every flag is cleared before the write, so an out-of-range index throws only after the
     * selection has already been cleared.
     */
    public final void select(int index) {
        for (int i = 0; i < selected.length; i++) {
            selected[i] = false;
        }

        selected[index] = true;
    }

    public final void restoreSelection() {
        System.arraycopy(this.savedSelected, 0, this.selected, 0,
                this.savedSelected.length);
    }
}
