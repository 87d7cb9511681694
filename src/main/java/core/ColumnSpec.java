package core;

/**
 * Plain holder of one input rule: its kind (1 integer range, 2 length, 3 e-mail), whether an empty
 * value fails, and which limits apply, with fields open for direct change.
 */
public final class ColumnSpec {

    public byte kind;
    public boolean required;
    public boolean useMin;
    public boolean useMax;
    public boolean useMinLength;
    public boolean useMaxLength;
    public int min;
    public int max;
    public int minLength;
    public int maxLength;

    /**
     * The first boolean is read with the rule but not kept.
     */
    public ColumnSpec(byte kind, boolean ignored, boolean required,
            boolean useMin, boolean useMax, boolean useMinLength, boolean useMaxLength,
            int min, int max, int minLength,
            int maxLength) {
        this.kind = kind;
        this.required = required;
        this.useMin = useMin;
        this.useMax = useMax;
        this.useMinLength = useMinLength;
        this.useMaxLength = useMaxLength;
        this.min = min;
        this.max = max;
        this.minLength = minLength;
        this.maxLength = maxLength;
    }
}
