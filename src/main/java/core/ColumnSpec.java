package core;

/**
 * Plain holder of one column's flags and width limits, with fields open for direct change.
 */
public final class ColumnSpec {

    public byte kind;
    public boolean visible;
    public boolean sortable;
    public boolean resizable;
    public boolean editable;
    public boolean hidden;
    public int minWidth;
    public int maxWidth;
    public int preferredWidth;
    public int alignment;

    /**
     * The first hidden argument is ignored; the hidden field takes hidden2.
     */
    public ColumnSpec(byte kind, boolean hidden, boolean visible,
            boolean sortable, boolean resizable, boolean editable, boolean hidden2,
            int minWidth, int maxWidth, int preferredWidth,
            int alignment) {
        this.kind = kind;
        this.visible = visible;
        this.sortable = sortable;
        this.resizable = resizable;
        this.editable = editable;
        this.hidden = hidden2;
        this.minWidth = minWidth;
        this.maxWidth = maxWidth;
        this.preferredWidth = preferredWidth;
        this.alignment = alignment;
    }
}
