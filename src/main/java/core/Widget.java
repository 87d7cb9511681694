package core;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.DataInput;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Represents the data model for a single UI control (widget).
 * <p>
 * This class acts as a container for all the properties (attributes) of a UI element, such as its
 * position, size, text content, visibility, and style information. It loads the widget data from
 * a data stream and is used by the rendering system to display the widget.
 */
public final class Widget implements PropertyKeys {

    /** The UI panel that visually represents this widget. */
    public SkinnedPanel panel;

    /**
     * A hash table storing all the properties of the widget. The keys are attribute identifiers,
     * and the values are the corresponding attribute values.
     */
    private Hashtable properties;

    /** The listener that handles events of this widget. */
    public InputListener listener;

    /** The bounding rectangle of the widget. */
    public Rectangle bounds;

    public ScriptPlayer activeLayer = null;

    /** A cached image of the widget. */
    public Image image = null;

    /**
     * How the text is shown, read from the {@code typeCode13} property: as an image of its own
     * (mode -2 gif, any other jpg) or drawn.
     */
    public boolean textAsImage;
    public byte mode;

    // --- Text rendering related fields ---
    private String[] chars;
    private Color[] colors;
    private Font[] fonts;
    private boolean[] underlined;
    private boolean[] printable;
    private short[] ascents;
    private short[] baselines;
    private byte[] underlineThickness;
    private Rectangle[] charBounds;
    private SaveRecord[] targets;

    /** A flag indicating if the character sets its own color and font. */
    private boolean[] hasStyle;

    /** A reference to the parent widget, or {@code null} if there is none. */
    public Widget parent = null;

    /** A flag to indicate if the widget is in an expanded state. */
    public boolean expanded = false;

    /** A flag to indicate if the widget is visible. */
    public boolean visible = true;

    /** The text content of the widget as initially loaded. */
    private String text = "";

    /** The checked state of the widget (e.g., for a CheckBox) as initially loaded. */
    private boolean checked = false;

    /** Whether initial values were captured that {@link #commit()} restores. */
    private boolean dirty = false;

    // --- Script layer fields ---
    /** The script players of the 15 layers of this widget. */
    public ScriptPlayer[] layers;

    /** A flag array to indicate which layers are defined for this widget. */
    public boolean[] layerPresent;

    /**
     * Deserializes a widget from the given data input stream.
     *
     * @param in The data input stream to read from.
     * @throws IOException If an I/O error occurs during data loading.
     */
    public Widget(DataInput in) throws IOException {
        int propCount = in.readInt();
        // The count only sizes the table. Each readValue call reads its own key byte from the
        // stream.
        properties = new Hashtable(propCount);

        for (int i = 0; i < propCount; i++) {
            // A null key and a null type make readValue take the key from the stream and look up
            // its type. Values that come back null, such as typeCode12, typeCode13 and typeCode14,
            // set fields instead and are not stored.
            readValue(in, true, null, null, this);
        }

        // This is captured once, after all properties are read. setBounds writes only the
        // properties, not this field.
        bounds = getBounds();

        if (contains(PropertyKeys.attrId85)) {
            // The text and checked state are kept here before any edit so that commit can put them
            // back. dirty tells commit there is something to restore.
            text = getString(PropertyKeys.attrId85);
            dirty = true;
        }

        if (contains(PropertyKeys.attrId80)) {
            checked = getBoolean(PropertyKeys.attrId80);
            dirty = true;
        }

        if (contains(PropertyKeys.attrId79)) {
            dirty = true;
        }

        // This needs attrId1 to be present. It runs after the checked snapshot, so for kind 7 the
        // live value starts false while commit restores the loaded one.
        if (getCell(PropertyKeys.attrId1).kind == 7) {
            properties.put(PropertyKeys.attrId80, new Boolean(false));
        }

        listener = new InputListener(this);
    }

    /**
     * Refreshes the UI element associated with this widget. This typically involves telling the
     * panel to repaint itself.
     */
    public final void refresh() {
        if (panel != null) {
            panel.updateCacheFlags();
            panel.repaint();
        }
    }

    /**
     * Updates the bounds of the associated UI panel to match the widget's data.
     */
    public final void updateBounds() {
        if (panel != null) {
            // Both calls get a fresh Rectangle from getBounds. The panel is told of the new bounds
            // before it is resized.
            panel.onBoundsChanged(getBounds());
            panel.setBounds(getBounds());
        }
    }

    /**
     * Adds or updates a property in the widget's data model and triggers a UI update.
     *
     * @param name The name of the property (attribute ID).
     * @param o The new value of the property.
     */
    public final void putObject(Object name, Object o) {
        // The value is stored before the panel is notified, so onStateChange already reads the new
        // value. Every put method keeps this order.
        properties.put(name, o);
        if (panel != null) {
            panel.onStateChange(name);
        }
    }

    /**
     * Adds or updates a color property, replacing one specific color value with a nearby one.
     *
     * @param name The name of the property.
     * @param color The new color value.
     */
    public final void putColor(Object name, Color color) {
        // Only an exact match of the packed ARGB value is replaced. Every other color is stored as
        // given.
        if (color.getRGB() == -157187) {
            color = new Color(-157443);
        }

        properties.put(name, color);
        if (panel != null) {
            panel.onStateChange(name);
        }
    }

    /**
     * Adds or updates an integer property and triggers a UI update.
     *
     * @param name The name of the property.
     * @param i The new integer value.
     */
    public final void putInt(Object name, int i) {
        properties.put(name, new Integer(i));
        if (panel != null) {
            panel.onStateChange(name);
        }
    }

    /**
     * Adds or updates a byte property and triggers a UI update.
     *
     * @param name The name of the property.
     * @param b The new byte value.
     */
    public final void putByte(Object name, byte b) {
        properties.put(name, new Byte(b));
        if (panel != null) {
            panel.onStateChange(name);
        }
    }

    /**
     * Adds or updates a boolean property and triggers a UI update.
     *
     * @param name The name of the property.
     * @param b The new boolean value.
     */
    public final void putBoolean(Object name, boolean b) {
        properties.put(name, new Boolean(b));
        if (panel != null) {
            panel.onStateChange(name);
        }
    }

    /**
     * Checks if a property with the given name exists in the widget's data model.
     *
     * @param name The name of the property.
     * @return {@code true} if the property exists, {@code false} otherwise.
     */
    public final boolean contains(Object name) {
        return properties.containsKey(name);
    }

    /**
     * Retrieves a {@code Cell} property by its name. Returns null if the property does not exist.
     *
     * @param name The name of the property.
     * @return The {@code Cell} object associated with the given name.
     */
    public final Cell getCell(Object name) {
        return (Cell) properties.get(name);
    }

    /**
     * Retrieves a String property by its name.
     *
     * @param name The name of the property.
     * @return The String value of the property.
     */
    public final String getString(Object name) {
        return (String) properties.get(name);
    }

    /**
     * Retrieves an integer property by its name.
     *
     * @param name The name of the property.
     * @return The integer value of the property.
     */
    public final int getInt(Object name) {
        // A missing key, or a value of another type, makes the cast or the unboxing throw.
        // Optional properties therefore need a contains check first.
        return ((Integer) properties.get(name)).intValue();
    }

    /**
     * Retrieves a byte property by its name.
     *
     * @param name The name of the property.
     * @return The byte value of the property.
     */
    public final byte getByte(Object name) {
        return ((Byte) properties.get(name)).byteValue();
    }

    /**
     * Retrieves a {@code Vector} property by its name.
     *
     * @param name The name of the property.
     * @return The {@code Vector} object associated with the given name.
     */
    public final Vector getVector(Object name) {
        return (Vector) properties.get(name);
    }

    /**
     * Retrieves a boolean property by its name.
     *
     * @param name The name of the property.
     * @return The boolean value of the property.
     */
    public final boolean getBoolean(Object name) {
        return ((Boolean) properties.get(name)).booleanValue();
    }

    /**
     * Retrieves a {@code Color} property by its name.
     *
     * @param name The name of the property.
     * @return The {@code Color} object associated with the given name.
     */
    public final Color getColor(Object name) {
        return (Color) properties.get(name);
    }

    /**
     * Retrieves a {@code BorderStyle} property by its name.
     *
     * @param name The name of the property.
     * @return The {@code BorderStyle} object associated with the given name.
     */
    public final BorderStyle getBorder(Object name) {
        return (BorderStyle) properties.get(name);
    }

    /**
     * Retrieves a {@code ColumnSpec} property by its name.
     *
     * @param name The name of the property.
     * @return The {@code ColumnSpec} object associated with the given name.
     */
    public final ColumnSpec getDescriptor(Integer name) {
        return (ColumnSpec) properties.get(name);
    }

    /**
     * Retrieves an {@code ItemModel} property by its name.
     *
     * @param name The name of the property.
     * @return The {@code ItemModel} object associated with the given name.
     */
    public final ItemModel getGroup(Object name) {
        return (ItemModel) properties.get(name);
    }

    /**
     * Retrieves a {@code StringPairList} property by its name.
     *
     * @param name The name of the property.
     * @return The {@code StringPairList} object associated with the given name.
     */
    public final StringPairList getPairs(Object name) {
        return (StringPairList) properties.get(name);
    }

    /**
     * Creates a {@code Font} object based on the widget's style properties.
     *
     * @return A new {@code Font} object created from the widget's style.
     */
    public final Font createFont() {
        // This needs attrId31, attrId32, attrId33 and attrId34 to be present. The style is the sum
        // of two bit flags, so bold plus italic gives 1 + 2 = 3.
        return new Font(getString(PropertyKeys.attrId31),
                (getBoolean(PropertyKeys.attrId33) ? Font.BOLD : 0) +
                        (getBoolean(PropertyKeys.attrId34) ? Font.ITALIC : 0),
                getInt(PropertyKeys.attrId32));
    }

    /**
     * Sets the visibility of the widget and its associated UI panel.
     *
     * @param visible {@code true} to make the widget visible, {@code false} otherwise.
     */
    public final void setVisible(boolean visible) {
        this.visible = visible;
        if (panel != null) {
            panel.setVisible(this.visible);
        }
    }

    /**
     * Gets the bounding rectangle of the widget based on its properties.
     *
     * @return The {@code Rectangle} defining the widget's bounds.
     */
    public final Rectangle getBounds() {
        // Unless all four properties exist, the result is an empty rectangle at 0,0, never a
        // partial one.
        if (contains(PropertyKeys.attrId4) && contains(PropertyKeys.attrId5)
                && contains(PropertyKeys.attrId7) && contains(PropertyKeys.attrId8)) {
            return new Rectangle(getInt(PropertyKeys.attrId4), getInt(PropertyKeys.attrId5),
                    getInt(PropertyKeys.attrId7), getInt(PropertyKeys.attrId8));
        }

        return new Rectangle();
    }

    /**
     * Sets the bounding rectangle of the widget.
     *
     * @param r The new bounding rectangle.
     */
    public final void setBounds(Rectangle r) {
        putInt(PropertyKeys.attrId4, r.x);
        putInt(PropertyKeys.attrId5, r.y);
        putInt(PropertyKeys.attrId7, r.width);
        putInt(PropertyKeys.attrId8, r.height);
    }

    /**
     * Gets the padding values for the widget.
     *
     * @return An integer array containing the padding values in the order: top, left, bottom, right.
     */
    public final int[] getPadding() {
        BorderStyle border;
        int[] padding = new int[4];

        // This needs attrId18 to be present. Kind 4 takes each side's width from the border. Kind
        // 0 gives no padding, and every other kind gives 2 on each side, for example {2, 2, 2, 2}.
        if ((border = getBorder(PropertyKeys.attrId18)).kind == 4) {
            padding[3] = border.rightWidth;
            padding[2] = border.bottomWidth;
            padding[1] = border.leftWidth;
            padding[0] = border.topWidth;
        } else {
            int width = (border.kind == 0) ? 0 : 2;
            padding[3] = width;
            padding[2] = width;
            padding[1] = width;
            padding[0] = width;
        }

        return padding;
    }

    /**
     * Reads a single property value from the input stream. This is a central method for
     * deserializing different data types.
     *
     * @param in The data input stream.
     * @param store A boolean flag to indicate whether the read value should be stored in the
     *            {@code properties} hash table.
     * @param key The key/attribute name, or null to read it from the stream.
     * @param valueType The value's type, or null to look it up by the key.
     * @param widget The widget that this property belongs to.
     * @return The read value.
     * @throws IOException If an I/O error occurs during data loading.
     */
    public static final Object readValue(DataInput in, boolean store, Object key, Object valueType, Widget widget) throws IOException {
        if (key == null) {
            // The key is a signed byte widened to Integer, which matches the Integer keys of
            // AppState.attributes.
            key = new Integer(in.readByte());
        }

        if (valueType == null) {
            valueType = AppState.attributes.get(key);
        }

        Object result = null;

        if (valueType == null) {
            System.out.println(key);
        }

        if (valueType.equals(PropertyKeys.typeCode0)) {
            result = new Cell(in);
        } else if (valueType.equals(PropertyKeys.typeCode1)) {
            String s = in.readUTF();

            // Only attrId65 strings are trimmed; all others keep their surrounding whitespace.
            if (key.equals(PropertyKeys.attrId65)) {
                s = s.trim();
            }

            result = s;
        } else if (valueType.equals(PropertyKeys.typeCode2)) {
            result = new Integer(in.readInt());
        } else if (valueType.equals(PropertyKeys.typeCode3)) {
            result = new Byte(in.readByte());
        } else if (valueType.equals(PropertyKeys.typeCode4)) {
            int count;

            // There are three layouts. -2 is followed by a commands flag and a length. -1 is
            // followed by a length, string values and selection flags. Any other count is itself
            // the number of plain label and value pairs, none of them selected.
            if ((count = in.readInt()) == -2) {
                boolean commands = in.readBoolean();
                int len = in.readInt();
                String[] labels = new String[len];
                Object[] values = new Object[len];
                boolean[] selected = new boolean[len];

                for (int i = 0; i < len; i++) {
                    labels[i] = in.readUTF();

                    if (commands) {
                        // With the commands flag set, each value is a SaveRecord read in place of
                        // the string.
                        values[i] = new SaveRecord(widget, in);
                    } else {
                        values[i] = in.readUTF();
                    }

                    selected[i] = in.readBoolean();
                }

                // Java evaluates arguments left to right, so the two trailing booleans are read
                // after all items, in this order.
                result = new ItemModel(labels, values, selected, in.readBoolean(), in.readBoolean(),
                        commands);
            } else if (count == -1) {
                int size = in.readInt();
                String[] labels = new String[size];
                Object[] values = new Object[size];
                boolean[] selected = new boolean[size];

                for (int i = 0; i < size; i++) {
                    labels[i] = in.readUTF();
                    values[i] = in.readUTF();
                    selected[i] = in.readBoolean();
                }

                result = new ItemModel(labels, values, selected, in.readBoolean(), in.readBoolean(),
                        false);
            } else {
                String[] labels = new String[count];
                Object[] values = new Object[count];
                boolean[] selected = new boolean[count];

                for (int i = 0; i < count; i++) {
                    labels[i] = in.readUTF();
                    values[i] = in.readUTF();
                    selected[i] = false;
                }

                result = new ItemModel(labels, values, selected, false, false, false);
            }
        } else if (valueType.equals(PropertyKeys.typeCode5)) {
            int len;
            result = new Vector(len = in.readInt());

            for (int i = 0; i < len; i++) {
                ((Vector) result).addElement(readColor(in));
            }
        } else if (valueType.equals(PropertyKeys.typeCode6)) {
            int len;
            result = new Vector(len = in.readInt());
            for (int i = 0; i < len; i++) {
                ((Vector) result).addElement(new SaveRecord(widget, in));
            }
        } else if (valueType.equals(PropertyKeys.typeCode7)) {
            result = new Boolean(in.readBoolean());
        } else if (valueType.equals(PropertyKeys.typeCode8)) {
            result = readColor(in);
        } else if (valueType.equals(PropertyKeys.typeCode9)) {
            // The stream order is a kind byte, eleven colors and four ints, kept by the
            // left-to-right evaluation of the arguments.
            result = new BorderStyle(in.readByte(), readColor(in), readColor(in), readColor(in),
                    readColor(in), readColor(in), readColor(in), readColor(in), readColor(in),
                    readColor(in), readColor(in), readColor(in), in.readInt(), in.readInt(),
                    in.readInt(), in.readInt());
        } else if (valueType.equals(PropertyKeys.typeCode10)) {
            result = new SaveRecord(widget, in);
        } else if (valueType.equals(PropertyKeys.typeCode11)) {
            // The stream order is a byte, six booleans and four ints.
            result = new ColumnSpec(in.readByte(), in.readBoolean(), in.readBoolean(),
                    in.readBoolean(), in.readBoolean(), in.readBoolean(), in.readBoolean(),
                    in.readInt(), in.readInt(), in.readInt(), in.readInt());
        } else if (valueType.equals(PropertyKeys.typeCode12)) {
            int m;

            // Any count but -1 is the font count of the first layout, which reads fonts, then
            // targets, then characters. The -1 marker switches to a second layout with its own
            // character count.
            if ((m = in.readInt()) != -1) {
                Font[] fonts = new Font[checkSize(m)];

                for (int i = 0; i < m; i++) {
                    fonts[i] = readFont(in);
                }

                int targetCount;
                SaveRecord[] targets = new SaveRecord[targetCount = checkSize(in.readInt())];

                for (int i = 0; i < targetCount; i++) {
                    targets[i] = new SaveRecord(widget, in);
                }

                // Zero characters give empty arrays, and paint then draws nothing.
                int size = checkSize(in.readInt());

                // The starting color, font and target are never used, because the first character
                // always reads all three. A first character without a baseline keeps -1.
                int curColor = -2;
                short curBaseline = -1;
                short curFont = -1;
                short curTarget = -1;
                boolean styled = false;
                boolean underline;
                int color;
                short fnt;
                short target;
                short baseline;
                short ascent;
                byte thickness;
                int height;
                char c;
                short x;

                widget.chars = new String[size];
                widget.colors = new Color[size];
                widget.fonts = new Font[size];
                widget.underlined = new boolean[size];
                widget.printable = new boolean[size];
                widget.ascents = new short[size];
                widget.baselines = new short[size];
                widget.underlineThickness = new byte[size];
                widget.charBounds = new Rectangle[size];
                widget.targets = new SaveRecord[size];
                widget.hasStyle = new boolean[size];

                FontMetrics fontMetrics = null;

                for (int i = 0; i < size; i++) {
                    c = in.readChar();
                    x = in.readShort();

                    if (in.readBoolean()) {
                        // A false flag keeps the previous character's baseline.
                        curBaseline = baseline = in.readShort();
                    } else {
                        baseline = curBaseline;
                    }

                    underline = in.readBoolean();
                    ascent = 0;
                    thickness = 0;

                    if (underline) {
                        ascent = in.readShort();
                        thickness = in.readByte();
                    }

                    // Unstyled characters inherit the color, font and target of the last styled
                    // one.
                    color = curColor;
                    fnt = curFont;
                    target = curTarget;
                    styled = in.readBoolean();

                    // The first character always carries color, font and target.
                    if ((i == 0) || styled) {
                        // The transparent value is swapped for the background color before it is
                        // stored.
                        if ((color = in.readInt()) == AppState.transparentColor) {
                            color = AppState.backgroundColor;
                        }

                        fnt = in.readShort();
                        target = in.readShort();
                        // Both indices are checked before use, so a bad index fails the load with
                        // an IOException.
                        checkIndex(fnt, fonts.length);
                        checkIndex(target, targets.length);
                        curColor = color;
                        curFont = fnt;
                        curTarget = target;
                        // Clearing the metrics makes the next step fetch them for the new font.
                        // Between style changes they are reused.
                        fontMetrics = null;
                    }

                    if (fontMetrics == null) {
                        fontMetrics = AppState.applet.getFontMetrics(fonts[fnt]);
                    }

                    height = fontMetrics.getHeight();
                    // The box runs from the top of the line down to baseline plus descent. For
                    // example, baseline 20, descent 4 and height 16 give y = 8 and a bottom edge
                    // at 24.
                    widget.charBounds[i] = new Rectangle(x, baseline +
                            fontMetrics.getDescent() - height, fontMetrics.stringWidth(c + ""), height);
                    // Newlines and tabs get bounds and can be hit-tested, but they are never
                    // drawn.
                    widget.printable[i] = (c != '\n') && (c != '\t');
                    widget.underlined[i] = underline;
                    widget.chars[i] = (c + "");
                    widget.hasStyle[i] = styled;

                    // Colors and fonts are kept only on styled characters. paint relies on the
                    // graphics state left by the last styled character before each one.
                    if (styled) {
                        widget.colors[i] = new Color(color);
                        widget.fonts[i] = fonts[fnt];
                    }

                    widget.targets[i] = targets[target];
                    widget.baselines[i] = baseline;
                    // The ascent is stored one higher than read, and paint adds one more. An
                    // ascent of 2 therefore puts the underline 4 pixels below the baseline.
                    widget.ascents[i] = ((short) (ascent + 1));
                    widget.underlineThickness[i] = thickness;
                }
            } else if ((m = in.readInt()) > 0) {
                // This layout reads the font and target counts as shorts, after the character
                // count.
                Font[] fonts = new Font[checkSize(in.readShort())];

                for (int i = 0; i < fonts.length; i++) {
                    fonts[i] = readFont(in);
                }

                SaveRecord[] targets = new SaveRecord[checkSize(in.readShort())];

                for (int i = 0; i < targets.length; i++) {
                    targets[i] = new SaveRecord(widget, in);
                }

                // curTarget and curFont start at -1, which indexes no array, so the first
                // character needs both the target bit and the font bit.
                int curColor = -2;
                short curBaseline = -1;
                short curFont = -1;
                short curTarget = -1;

                widget.chars = new String[m];
                widget.colors = new Color[m];
                widget.fonts = new Font[m];
                widget.underlined = new boolean[m];
                widget.printable = new boolean[m];
                widget.ascents = new short[m];
                widget.baselines = new short[m];
                widget.underlineThickness = new byte[m];
                widget.charBounds = new Rectangle[m];
                widget.targets = new SaveRecord[m];
                widget.hasStyle = new boolean[m];

                FontMetrics fontMetrics = null;

                for (int i = 0; i < m; i++) {
                    char c;
                    widget.printable[i] = (((c = in.readChar()) != '\n') &&
                            (c != '\t'));
                    widget.chars[i] = String.valueOf(c);

                    short x = in.readShort();
                    int code;

                    // Bit flags: 16 underline, 8 target, 4 color, 2 font, 1 baseline.
                    if ((code = in.readByte()) >= 16) {
                        code -= 16;
                        widget.underlined[i] = true;
                        // The ascent is stored here exactly as read.
                        widget.ascents[i] = in.readShort();
                        widget.underlineThickness[i] = in.readByte();
                    }

                    if (code >= 8) {
                        code -= 8;
                        curTarget = in.readShort();
                        checkIndex(curTarget, targets.length);
                    }

                    if (code >= 4) {
                        code -= 4;

                        if ((curColor = in.readInt()) == AppState.transparentColor) {
                            curColor = AppState.backgroundColor;
                        }

                        // A color or font change marks the character as styled. Both the current
                        // color and the current font are then stored with it.
                        widget.hasStyle[i] = true;
                    }

                    if (code >= 2) {
                        code -= 2;
                        curFont = in.readShort();
                        checkIndex(curFont, fonts.length);
                        widget.hasStyle[i] = true;
                        // The metrics change only with the font and carry over to the following
                        // characters.
                        fontMetrics = AppState.applet.getFontMetrics(fonts[curFont]);
                    }

                    if (code >= 1) {
                        curBaseline = in.readShort();
                    }

                    widget.baselines[i] = curBaseline;
                    widget.targets[i] = targets[curTarget];

                    if (widget.hasStyle[i]) {
                        widget.fonts[i] = fonts[curFont];
                        widget.colors[i] = new Color(curColor);
                    }

                    int height = fontMetrics.getHeight();
                    widget.charBounds[i] = new Rectangle(x, curBaseline +
                            fontMetrics.getDescent() - height, fontMetrics.stringWidth(c + ""), height);
                }
            }
        } else if (valueType.equals(PropertyKeys.typeCode13)) {
            byte type;

            // Type 3 reads textAsImage and mode explicitly. Other types set textAsImage when the
            // type is nonzero and set mode to -1.
            if ((type = in.readByte()) == 3) {
                widget.textAsImage = in.readBoolean();
                widget.mode = in.readByte();
            } else {
                widget.textAsImage = (type != 0);
                widget.mode = -1;
            }
        } else if (valueType.equals(PropertyKeys.typeCode14)) {
            byte i;
            // All 15 slots are always allocated. Slots whose presence flag is false stay null.
            widget.layers = new ScriptPlayer[15];
            widget.layerPresent = new boolean[15];

            i = 0;

            while (i < 15) {
                widget.layerPresent[i] = in.readBoolean();

                if (widget.layerPresent[i]) {
                    ScriptPlayer layer;
                    layer = new ScriptPlayer(i, widget);

                    int size;
                    layer.steps = new SkinElement[size = in.readInt()];

                    for (int j = 0; j < size; j++) {
                        byte type = in.readByte();
                        layer.steps[j] = new SkinElement(layer, j, type);

                        // Types not listed read nothing beyond the type byte and leave the step at
                        // its defaults.
                        switch (type) {
                            case 0:
                                layer.steps[j].target = new Cell(in);

                                int propertyCount;
                                layer.steps[j].properties = new Property[propertyCount = in.readInt()];

                                for (int k = 0; k < propertyCount; k++) {
                                    Object attrKey = widget.findKey(in.readByte());

                                    Object attrType = AppState.attributes.get(attrKey),
                                            value = null;

                                    byte index = in.readByte(),
                                            comparison = in.readByte();

                                    // For a color attribute, only comparisons 3 and 4 read a
                                    // color. Any other comparison reads the value as a plain int.
                                    if ((attrType.equals(PropertyKeys.typeCode8)) &&
                                            (comparison != 4) && (comparison != 3)) {
                                        attrType = PropertyKeys.typeCode2;
                                    }

                                    // store is false, so step values never overwrite the widget's
                                    // properties. The key and type are passed in, so nothing more
                                    // is read for them.
                                    value = readValue(in, false, attrKey, attrType, widget);
                                    layer.steps[j].properties[k] = new Property(attrKey, index, comparison, value);
                                }
                                break;
                            case 1:
                                layer.steps[j].target = new Cell(in);

                                int segmentCount = 0;
                                layer.steps[j].bounds = readRectangle(in);
                                layer.steps[j].relative = in.readBoolean();
                                layer.steps[j].frameDelays = new short[segmentCount = in.readInt()];
                                layer.steps[j].positions = new Rectangle[segmentCount];
                                layer.steps[j].frameCounts = new short[segmentCount];
                                layer.steps[j].offsets = new Rectangle[segmentCount];

                                for (int k = 0; k < segmentCount; k++) {
                                    layer.steps[j].positions[k] = readRectangle(in);
                                    // The offsets start as copies, so changing them leaves the
                                    // positions intact.
                                    layer.steps[j].offsets[k] = new Rectangle(layer.steps[j].positions[k]);
                                    layer.steps[j].frameCounts[k] = in.readShort();
                                    layer.steps[j].frameDelays[k] = in.readShort();
                                }
                                break;
                            case 2:
                                layer.steps[j].delay = in.readInt();
                                break;
                            case 5:
                                layer.steps[j].target = new Cell(in);
                                layer.steps[j].action = in.readByte();
                                break;
                            case 4:
                                layer.steps[j].command = new SaveRecord(widget, in);
                                break;
                            case 6:
                                layer.steps[j].target = new Cell(in);
                                break;
                            case 7:
                                // The data of this step is read and discarded.
                                byte format;
                                // A format of -60 is followed by two cells and a boolean. Any
                                // other value is the first field of a cell read field by field,
                                // followed by one more cell.
                                if ((format = in.readByte()) == -60) {
                                    new Cell(in);
                                    new Cell(in);
                                    in.readBoolean();
                                } else {
                                    new Cell(format, in.readInt(), in.readShort(),
                                            in.readShort());
                                    new Cell(in);
                                }
                                break;
                            case 8:
                                layer.steps[j].shopAction = in.readByte();
                                layer.steps[j].frame = in.readUTF();
                                break;
                            case 3:
                                layer.steps[j].jump = in.readInt();
                                layer.steps[j].repeats = in.readInt();
                                layer.steps[j].jumpMode = in.readByte();
                                break;
                        }
                    }

                    widget.layers[i] = layer;
                }
                // Fifteen fits in a byte, so the counter cannot wrap.
                i += 1;
            }
        } else if (valueType.equals(PropertyKeys.typeCode19)) {
            result = new StringPairList(in);
        }

        // Null results are never stored, so typeCode12, typeCode13, typeCode14 and unmatched types
        // leave the table unchanged.
        if ((store) && (result != null)) {
            widget.properties.put(key, result);
        }

        return result;
    }

    /**
     * Returns the given value unchanged.
     *
     * @param main The name of the property.
     * @param value The value to pass through.
     * @param register The widget reference.
     * @return The original value.
     */
    public static final Object passThrough(Object main, Object value, Widget register) {
        return value;
    }

    /**
     * Reads a font definition from the input stream.
     *
     * @param in The data input stream to read from.
     * @return The {@code Font} object.
     * @throws IOException If an I/O error occurs during data loading.
     */
    private static Font readFont(DataInput in) throws IOException {
        // The stream order is name, style, size.
        return new Font(in.readUTF(), in.readInt(), in.readInt());
    }

    /**
     * Reads a {@code Rectangle} from the input stream.
     *
     * @param in The data input stream to read from.
     * @return The {@code Rectangle} object.
     * @throws IOException If an I/O error occurs during data loading.
     */
    public static final Rectangle readRectangle(DataInput in) throws IOException {
        // The stream order is x, y, width, height.
        return new Rectangle(in.readInt(), in.readInt(), in.readInt(), in.readInt());
    }

    /**
     * Reads a {@code Color} from the input stream, replacing the transparent color value with the
     * background color.
     *
     * @param in The data input stream to read from.
     * @return The {@code Color} object.
     * @throws IOException If an I/O error occurs during data loading.
     */
    private static Color readColor(DataInput in) throws IOException {
        int index;

        if ((index = in.readInt()) == AppState.transparentColor) {
            index = AppState.backgroundColor;
        }

        return new Color(index);
    }

    /**
     * Ensures that a count read from the stream is not negative.
     *
     * @param size The count read from the stream.
     * @return The count.
     * @throws IOException If the count is negative.
     */
    private static int checkSize(int size) throws IOException {
        // Zero is accepted and yields empty arrays.
        if (size < 0) {
            throw new IOException("Invalid count: " + size);
        }

        return size;
    }

    /**
     * Ensures that an index read from the stream lies within an array of the given length.
     *
     * @param index The index read from the stream.
     * @param length The length of the array.
     * @throws IOException If the index is out of range.
     */
    private static void checkIndex(int index, int length) throws IOException {
        if ((index < 0) || (index >= length)) {
            throw new IOException("Invalid index: " + index);
        }
    }

    /**
     * A helper method to find the key (attribute name) associated with a given index from the
     * {@code AppState.attributes} map.
     *
     * @param index The index of the key to find.
     * @return The key object, or {@code null} if none matches.
     */
    private Object findKey(byte index) {
        Enumeration keys = AppState.attributes.keys();
        Integer key;

        while (keys.hasMoreElements()) {
            // Integer keys are unique by value, so at most one key matches and the enumeration
            // order does not matter. A negative byte matches a negative key.
            if ((key = (Integer) keys.nextElement()).intValue() == index) {
                return key;
            }
        }

        return null;
    }

    /**
     * Restores the initially loaded text, checked state and selection, then refreshes the panel.
     */
    public final void commit() {
        // Nothing happens unless the constructor captured an initial value. When it did, panel
        // must be set, because onReset is called without a null check.
        if (dirty) {
            if (contains(PropertyKeys.attrId85)) {
                // Only properties that still exist are restored. The put methods notify the panel,
                // so a CheckBox panel fires its handler for the restored state.
                putObject(PropertyKeys.attrId85, text);
            }

            if (contains(PropertyKeys.attrId80)) {
                putBoolean(PropertyKeys.attrId80, checked);
            }

            if (contains(PropertyKeys.attrId79)) {
                getGroup(PropertyKeys.attrId79).restoreSelection();
            }

            panel.onReset();
            refresh();
        }
    }

    /**
     * Paints the widget's text to the provided graphics context.
     *
     * @param g The graphics context to draw to.
     */
    public final void paint(Graphics g) {
        if (chars == null) {
            return;
        }

        // A null clip means every character is drawn.
        Rectangle rect = g.getClipBounds();

        for (int i = 0; i < chars.length; i++) {
            // Color and font are set even for characters outside the clip, so skipped characters
            // still pass their style on to later ones.
            if (hasStyle[i]) {
                g.setColor(colors[i]);
                g.setFont(fonts[i]);
            }

            if ((printable[i]) && ((rect == null) || (rect.intersects(charBounds[i])))) {
                g.drawString(chars[i], charBounds[i].x, baselines[i]);

                if (underlined[i]) {
                    int width;
                    int baseline = this.baselines[i] + ascents[i] + 1;
                    width = charBounds[i].width;

                    // Extend the underline to the next character on the same line.
                    if ((i < chars.length - 1) && (charBounds[i].y == charBounds[(i + 1)].y)) {
                        width = charBounds[(i + 1)].x - charBounds[i].x;
                    }

                    g.fillRect(charBounds[i].x, baseline, width, underlineThickness[i]);
                }
            }
        }
    }

    /**
     * Determines which character, if any, contains the given point. This is used for hit testing on
     * the widget's text.
     *
     * @param point The point to test.
     * @return The {@code SaveRecord} of the hit character, or {@code null} if no character was hit.
     */
    public final SaveRecord hitTest(Point point) {
        if (chars != null) {
            for (int i = 0; i < chars.length; i++) {
                // The first box in array order that contains the point wins, including the boxes
                // of newlines and tabs.
                if (charBounds[i].contains(point)) {
                    return targets[i];
                }
            }

            return null;
        }

        return null;
    }
}
